/*
 * Shows a reminder notification when an alarm broadcast arrives, and re-arms weekly and monthly
 * reminders. onReceive reads the alarm extras, makes sure the notification channel exists, and
 * posts the notification through showNotification. For a repeating alarm it then asks
 * DailyReminderNativeScheduler for the next trigger time and schedules it with the same extras.
 * The alarm id is reused as the notification id and the PendingIntent request code.
 */
package com.peltenor.ls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.autostart.DailyReminderNativeScheduler
import app.autostart.DailyReminderNativeScheduler.Companion.CHANNEL_ID
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_ALARM_ID
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_BODY
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_HOUR
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_MINUTE
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_MONTH_DAY
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_REPEAT_TYPE
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_TITLE
import app.autostart.DailyReminderNativeScheduler.Companion.EXTRA_WEEKDAY
import app.autostart.DailyReminderNativeScheduler.Companion.REPEAT_MONTHLY
import app.autostart.DailyReminderNativeScheduler.Companion.REPEAT_NONE
import app.autostart.DailyReminderNativeScheduler.Companion.REPEAT_WEEKLY
import androidx.core.app.NotificationCompat
import java.util.Date

/**
 * 闹钟触发时展示提醒通知，并为每周/每月循环的提醒重新调度下次触发。
 */
class DailyReminderAlarmReceiver : BroadcastReceiver() {

    /**
     * A one-off reminder (REPEAT_NONE or any other type) is posted and not rescheduled. A weekly
     * or monthly reminder is rescheduled only when both hour and minute are present.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(EXTRA_ALARM_ID, -1)
        // -1 is the getIntExtra default, so it means the id extra was absent.
        if (id == -1) {
            Log.w(TAG, "收到无效闹钟广播，缺少 alarm_id")
            return
        }

        // A missing title or body ends the broadcast with no notification and no reschedule, so a
        // repeating reminder stops here.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(EXTRA_BODY) ?: return
        val hour = intent.getIntExtra(EXTRA_HOUR, -1)
        val minute = intent.getIntExtra(EXTRA_MINUTE, -1)
        val repeatType = intent.getStringExtra(EXTRA_REPEAT_TYPE) ?: REPEAT_NONE
        // hasExtra keeps "absent" (null) apart from a stored value. A stored non-int value still
        // reads as -1.
        val weekday = if (intent.hasExtra(EXTRA_WEEKDAY)) intent.getIntExtra(EXTRA_WEEKDAY, -1) else null
        val monthDay = if (intent.hasExtra(EXTRA_MONTH_DAY)) intent.getIntExtra(EXTRA_MONTH_DAY, -1) else null

        Log.d(TAG, "触发闹钟 id=$id repeatType=$repeatType")

        val scheduler = DailyReminderNativeScheduler(context)
        // The channel is created before posting so that CHANNEL_ID exists when notify runs.
        scheduler.createNotificationChannel()

        // 显示通知
        showNotification(context, id, title, body)

        // 循环任务：使用 setAlarmClock() 重新调度下次触发
        if (hour != -1 && minute != -1 && (repeatType == REPEAT_WEEKLY || repeatType == REPEAT_MONTHLY)) {
            // The next run gets the same hour, minute, repeat type, weekday and month day, so each
            // firing schedules the one after it.
            val nextTime = scheduler.computeTriggerTime(hour, minute, repeatType, weekday, monthDay)
            scheduler.setAlarmClock(id, title, body, hour, minute, repeatType, weekday, monthDay, nextTime)
            Log.d(TAG, "已重调度下次触发 id=$id at ${Date(nextTime)}")
        }
    }

    fun showNotification(context: Context, id: Int, title: String, body: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // 打开主应用的 PendingIntent
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("from_notification", true)
        }
        // Using the id as the request code keeps each alarm's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same id.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 拼接自定义提示音 URI
        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/tip_voice")

        // 构建通知
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.layout1)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setSound(soundUri) // 自定义提示音
            .setVibrate(longArrayOf(0, 300, 200, 300))
            .setContentIntent(pendingIntent)
            .build()

        // A second firing with the same id replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(id, notification)
        Log.d(TAG, "已展示通知 id=$id title=$title")
    }

    companion object {
        const val TAG = "DailyReminderReceiver"
    }
}
