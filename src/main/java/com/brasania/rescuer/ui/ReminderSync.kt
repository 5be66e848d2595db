/*
 * Reschedules the reminder from the current settings snapshot.
 */
package com.brasania.rescuer.ui

import android.content.Context

import androidx.compose.runtime.State

import com.brasania.rescuer.notify.ReminderScheduler
import com.brasania.rescuer.settings.AppSettings

/** 应用提醒设置并重新调度提醒。 */
internal suspend fun syncReminder(context: Context, settings: State<AppSettings>) {
    // Values are read once at call time, so a later settings change needs another call.
    ReminderScheduler.sync(context, settings.value.remindEnabled, settings.value.remindHour, settings.value.remindMinute)
}
