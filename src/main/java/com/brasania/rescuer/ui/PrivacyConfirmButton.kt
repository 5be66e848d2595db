/*
 * Button that records the AI privacy notice as shown, closes the notice and runs the AI action
 * that was waiting on it.
 */
package com.brasania.rescuer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PrivacyConfirmButton(
    scope: CoroutineScope,
    settingsStore: SettingsStore,
    settings: State<AppSettings>,
    replayPendingAiAction: () -> Unit,
    showPrivacy: MutableState<Boolean>,
) {
    TextButton({
        // Saving is launched in the background, so the dialog closes and the action replays
        // without waiting for the save to finish.
        scope.launch { settingsStore.saveSettings(settings.value.copy(aiPrivacyShown = true)) }
        showPrivacy.value = false
        replayPendingAiAction()
    }) { Text("我已了解，开始使用") }
}
