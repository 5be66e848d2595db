/*
 * Pushes the current settings snapshot to SettingsHub.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.State

import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsHub

/** 把当前设置推送到 SettingsHub。 */
internal suspend fun publishSettings(settings: State<AppSettings>) {
    // Sends the value as read at call time.
    SettingsHub.update(settings.value)
}
