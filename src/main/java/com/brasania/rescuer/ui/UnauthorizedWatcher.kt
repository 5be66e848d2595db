package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiEvents
import com.brasania.rescuer.data.AuthStore

/**
 * Suspends while collecting; cancel the calling coroutine to stop watching.
 */
internal suspend fun watchUnauthorized(authStore: AuthStore, showAuth: MutableState<Boolean>) {
    AiEvents.unauthorized.collect(UnauthorizedCollector(authStore, showAuth))
}
