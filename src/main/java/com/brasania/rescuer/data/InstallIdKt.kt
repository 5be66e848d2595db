@file:JvmName("InstallIdKt")

package com.brasania.rescuer.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for the "brasania_install" file.
 */
internal val Context.installDataStore by preferencesDataStore(name = "brasania_install")
