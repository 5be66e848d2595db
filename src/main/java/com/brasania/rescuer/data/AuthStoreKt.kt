@file:JvmName("AuthStoreKt")

package com.brasania.rescuer.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore allows one active instance per file, so "brasania_auth" is opened only through this
 * delegate.
 */
internal val Context.authDataStore by preferencesDataStore(name = "brasania_auth")
