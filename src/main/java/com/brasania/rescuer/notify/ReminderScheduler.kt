package com.brasania.rescuer.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.brasania.rescuer.MainActivity
import com.brasania.rescuer.R
import java.util.Calendar

/** 每日复习提醒：按设置排一个每天重复的闹钟，闹钟到点由 [DailyReminderReceiver] 发通知。 */
object ReminderScheduler {
    fun sync(context: Context, enabled: Boolean, hour: Int, minute: Int) {
        // On Android 13+ without notification permission, the alarm is neither scheduled nor
        // cancelled, so any earlier alarm stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        // Scheduling again with the same PendingIntent replaces the previous alarm.
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (enabled) {
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, DailyReminderReceiver.nextTriggerMillis(hour, minute),
                AlarmManager.INTERVAL_DAY, DailyReminderReceiver.pending(context))
        } else {
            mgr.cancel(DailyReminderReceiver.pending(context))
        }
    }
}

class DailyReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "每日复习提醒", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(NOTIFICATION_ID, Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("今天的错题复习时间到了，来刷几道吧。")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val CHANNEL = "daily_reminder"
        private const val NOTIFICATION_ID = 1001

        /** The next [hour]:[minute] in local time: today if it is still ahead, else tomorrow. */
        fun nextTriggerMillis(hour: Int, minute: Int): Long {
            val now = Calendar.getInstance()
            val at = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            if (!at.after(now)) at.add(Calendar.DAY_OF_YEAR, 1)
            return at.timeInMillis
        }

        fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(context, 0,
            Intent(context, DailyReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
