@file:JvmName("SettingsStoreKt")

package com.brasania.rescuer.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore allows one active instance per file, so "brasania_settings" is opened only through this
 * delegate.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "brasania_settings")
