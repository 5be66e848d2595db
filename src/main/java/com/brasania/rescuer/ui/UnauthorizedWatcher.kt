/*
 * Collects every unauthorized AI event into an UnauthorizedCollector bound to the given auth store
 * and login visibility flag.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiEvents
import com.brasania.rescuer.data.AuthStore
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun watchUnauthorized(authStore: AuthStore, showAuth: MutableState<Boolean>) {
    AiEvents.unauthorized.collect(UnauthorizedCollector(authStore, showAuth))
}

/** A refused login token: log out and show the login. */
internal class UnauthorizedCollector(
    private val authStore: AuthStore,
    private val showAuth: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Logout is called before the flag is raised, so the login appears only after the session
        // is cleared.
        authStore.logout()
        showAuth.value = true
    }
}
