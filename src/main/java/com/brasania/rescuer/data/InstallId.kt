package com.brasania.rescuer.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * The delegate gives one DataStore per process for the "brasania_install" file.
 */
internal val Context.installDataStore by preferencesDataStore(name = "brasania_install")

/**
 * Persistent anonymous install ID.
 *
 * One UUID per app install, without dashes. Lives in DataStore and is
 * created on first access.
 */
object InstallId {
    private val KEY = stringPreferencesKey("install_id")

    suspend fun get(context: Context): String {
        val ds = context.installDataStore
        val existing = ds.data.first()[KEY]
        // A blank stored value counts as missing, so a fresh ID is generated and saved over it.
        if (!existing.isNullOrBlank()) return existing
        // Removing the dashes leaves 32 hex characters.
        val fresh = UUID.randomUUID().toString().replace("-", "")
        // Read again inside the edit, which DataStore runs one at a time, so concurrent first
        // calls all keep the ID that was stored first.
        var id = fresh
        ds.edit { prefs ->
            val stored = prefs[KEY]
            if (stored.isNullOrBlank()) prefs[KEY] = fresh else id = stored
        }
        return id
    }
}
