/*
 * Hosts the sign-in screen over the full screen and routes its outcome into UI state owned by the
 * caller. Finishing hides the screen, then either opens the AI privacy notice or replays the
 * pending AI action. Cancelling hides it and clears the pending action.
 */
package com.brasania.rescuer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.ui.screens.AuthScreen

class AuthSection(
    private val cloudApi: CloudApi,
    private val authStore: AuthStore,
    private val settings: State<AppSettings>,
    private val replayPendingAiAction: () -> Unit,
    private val showAuth: MutableState<Boolean>,
    private val pendingAiAction: MutableState<String?>,
    private val showPrivacy: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // On done, privacy opens only when aiPrivacyShown is false and an action is pending.
            // Any other combination calls replayPendingAiAction, even when nothing is pending.
            AuthScreen(
                api = cloudApi,
                authStore = authStore,
                onDone = {
                    showAuth.value = false
                    if (!settings.value.aiPrivacyShown && pendingAiAction.value != null) showPrivacy.value = true else replayPendingAiAction()
                },
                onCancel = {
                    showAuth.value = false
                    pendingAiAction.value = null
                },
            )
        }
    }
}
