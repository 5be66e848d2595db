/*
 * Initialises practice navigation with the first exam draft base the settings store emits,
 * suspending until one arrives.
 */
package com.brasania.rescuer.ui

import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.screens.PracticeNavState
import kotlinx.coroutines.flow.first

internal suspend fun restoreExamDraft(practiceNav: PracticeNavState, settingsStore: SettingsStore) {
    practiceNav.init(settingsStore.examDraftBase.first())
}
