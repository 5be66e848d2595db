/*
 * Persists the login token and username in a preferences DataStore and exposes them as a flow of
 * AuthState. The suspend readers take the first emitted value, save writes both keys in one edit,
 * and logout removes both.
 */
package com.brasania.rescuer.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore allows one active instance per file, so "brasania_auth" is opened only through this
 * delegate.
 */
internal val Context.authDataStore by preferencesDataStore(name = "brasania_auth")

class AuthStore(private val context: Context) {
    private val dataStore = context.authDataStore

    // Missing keys become empty strings, so a cleared store emits an AuthState whose loggedIn is
    // false.
    val state: Flow<AuthState> = dataStore.data.map { preferences ->
        AuthState(
            token = preferences[KEY_TOKEN].orEmpty(),
            username = preferences[KEY_USERNAME].orEmpty(),
        )
    }

    // Returns an empty string when no token is stored, unlike load, which returns null.
    suspend fun token(): String = state.first().token

    /** The saved login, or null when logged out. */
    suspend fun load(): AuthState? = state.first().takeIf { it.loggedIn }

    suspend fun save(token: String, username: String) {
        dataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_USERNAME] = username
        }
    }

    suspend fun logout() {
        dataStore.edit {
            it.remove(KEY_TOKEN)
            it.remove(KEY_USERNAME)
        }
    }

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_USERNAME = stringPreferencesKey("auth_username")
    }
}
