/*
 * Rebuilds the seeded catalog for the given textbook key, then saves a settings copy holding that
 * key.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.State

import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore

import kotlinx.coroutines.CoroutineScope

internal suspend fun rebuildTextbookAndSave(
    repo: Repository,
    textbook: String,
    settings: State<AppSettings>,
    scope: CoroutineScope,
    store: SettingsStore,
) {
    // The rebuild is awaited first, so the textbook is saved only after it returns; if it throws,
    // nothing is saved.
    Seeder.rebuild(repo, textbook)
    saveSettings(scope, store, settings.value.copy(textbook = textbook))
}
