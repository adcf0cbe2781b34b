/*
 * Bridges Flutter method-channel calls to Android AlarmManager reminders, with one-shot, weekly
 * and monthly repeat options. Each scheduled reminder is saved as a JSON string in private
 * SharedPreferences under "alarm_<id>", and its id is added to a comma-joined id list;
 * restoreAlarms reads both back to re-arm every reminder after a reboot. The next trigger time
 * comes from computeTriggerTime, which picks the daily, weekly or monthly calculation. The
 * reminder id is the request code of its broadcast PendingIntent, so scheduling an existing id
 * replaces that alarm and cancelAlarm can find it again.
 */
package app.autostart

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.peltenor.ls.DailyReminderAlarmReceiver
import com.peltenor.ls.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * 原生 AlarmManager 定时提醒调度器
 *
 * 使用 AlarmManager.setAlarmClock() 调度，权限不足时降级为无需该权限的 setAndAllowWhileIdle。
 */
class DailyReminderNativeScheduler(private val context: Context) {

    companion object {
        const val CHANNEL = "com.peltenor.ls/daily_reminder"

        const val CHANNEL_ID = "daily_reminder_channel_v2"
        private const val CHANNEL_NAME = "慢学英语学习计划提醒"
        private const val CHANNEL_DESCRIPTION = "学习计划每日提醒通知"
        private const val PREFS_NAME = "daily_reminder_native_prefs"
        private const val ALL_ALARM_IDS_KEY = "all_alarm_ids"

        // 闹钟 Intent Extra keys
        const val EXTRA_ALARM_ID = "alarm_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_HOUR = "hour"
        const val EXTRA_MINUTE = "minute"
        const val EXTRA_REPEAT_TYPE = "repeat_type"  // "none" | "weekly" | "monthly"
        const val EXTRA_WEEKDAY = "weekday"       // ISO 格式 1（周一）到 7（周日）
        const val EXTRA_MONTH_DAY = "month_day"  // 1-31

        const val REPEAT_NONE = "none"
        const val REPEAT_WEEKLY = "weekly"
        const val REPEAT_MONTHLY = "monthly"

        private const val LOG_TAG = "DailyReminderNative"
    }

    /**
     * Opened on first use. Holds one JSON record per reminder plus the id list, and
     * cancelAllAlarms clears the whole file.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** 处理来自 Flutter 的 MethodChannel 调用 */
    fun handleMethodCall(method: String, arg: Any?, result: MethodChannel.Result) {
        // Any exception thrown in a branch is reported to Flutter as NATIVE_ERROR with its
        // message, so every call gets exactly one reply.
        try {
            when (method) {
                "canScheduleExact" -> result.success(canScheduleExactAlarms())
                "requestExactAlarmPermission" -> {
                    openExactAlarmSettings()
                    result.success(null)
                }
                "scheduleAlarm" -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = arg as? Map<String, Any?> ?: run {
                        result.error("INVALID_ARGS", "参数无效", null)
                        return
                    }
                    // scheduleAlarm returns without saving or scheduling when id, title, body,
                    // hour or minute is missing or of the wrong type, and this branch still
                    // replies success.
                    scheduleAlarm(args)
                    result.success(null)
                }
                "cancelAlarm" -> {
                    // Number accepts both the Int and the Long forms a Dart integer can arrive as.
                    // Anything else, including null, gets INVALID_ARGS.
                    val id = (arg as? Number)?.toInt() ?: run {
                        result.error("INVALID_ARGS", "参数无效", null)
                        return
                    }
                    cancelAlarm(id)
                    result.success(null)
                }
                "cancelAllAlarms" -> {
                    cancelAllAlarms()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "MethodChannel 处理异常: ${e.message}", e)
            result.error("NATIVE_ERROR", e.message, null)
        }
    }

    /** 检查是否可以调度精确闹钟 */
    fun canScheduleExactAlarms(): Boolean {
        // Before Android 12 exact alarms need no special permission, so the answer there is always
        // true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    /** 打开系统精确闹钟权限设置页 */
    private fun openExactAlarmSettings() {
        // On older versions nothing opens, and the caller still receives success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    /** 调度一个提醒闹钟，并持久化到 Prefs */
    private fun scheduleAlarm(args: Map<String, Any?>) {
        val id = (args["id"] as? Number)?.toInt() ?: return
        val title = args["title"] as? String ?: return
        val body = args["body"] as? String ?: return
        val hour = (args["hour"] as? Number)?.toInt() ?: return
        val minute = (args["minute"] as? Number)?.toInt() ?: return
        // A missing repeatType becomes "none", which computeTriggerTime treats like daily: the
        // next occurrence of hour:minute.
        val repeatType = args["repeatType"] as? String ?: REPEAT_NONE
        val weekday = (args["weekday"] as? Number)?.toInt()
        val monthDay = (args["monthDay"] as? Number)?.toInt()

        // 持久化提醒数据，供开机重启后恢复
        saveAlarm(id, title, body, hour, minute, repeatType, weekday, monthDay)

        // The record is saved before the alarm is set, so if setting fails the record stays and
        // restoreAlarms will try it again.
        val targetAt = computeTriggerTime(hour, minute, repeatType, weekday, monthDay)
        setAlarmClock(id, title, body, hour, minute, repeatType, weekday, monthDay, targetAt)
        Log.d(LOG_TAG, "已调度原生闹钟 id=$id repeatType=$repeatType triggerAt=${Date(targetAt)}")
    }

    fun computeTriggerTime(
        hour: Int,
        minute: Int,
        repeatType: String,
        weekday: Int?,
        monthDay: Int?
    ): Long {
        // A weekly reminder with no weekday defaults to 1 (Monday), and a monthly one with no
        // monthDay defaults to day 1. Every other string, including "none" and unknown values,
        // takes the daily path.
        return when (repeatType) {
            REPEAT_WEEKLY -> nextWeeklyTrigger(hour, minute, weekday ?: 1)
            REPEAT_MONTHLY -> nextMonthlyTrigger(hour, minute, monthDay ?: 1)
            else -> nextDailyTrigger(hour, minute)
        }
    }

    /** 使用 setAlarmClock 调度，权限不足时降级为 setAndAllowWhileIdle */
    fun setAlarmClock(
        id: Int,
        title: String,
        body: String,
        hour: Int,
        minute: Int,
        repeatType: String,
        weekday: Int?,
        monthDay: Int?,
        triggerAt: Long
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // FLAG_UPDATE_CURRENT with the reminder id as request code means that re-scheduling the
        // same id overwrites the extras, and AlarmManager replaces the earlier alarm that used an
        // equal PendingIntent.
        val pendingIntent = createAlarmPendingIntent(id, title, body, hour, minute, repeatType, weekday, monthDay)

        // setAlarmClock throws SecurityException when exact-alarm scheduling is not permitted. In
        // that case the same PendingIntent is set as an inexact alarm, which needs no permission.
        val canSetAlarmClock = try {
            // The system shows triggerAt as an upcoming alarm clock, and the showIntent opens
            // MainActivity when the user taps that indicator.
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAt, createOpenAppPendingIntent()),
                pendingIntent
            )
            true
        } catch (e: SecurityException) {
            Log.w(LOG_TAG, "精确闹钟权限不足，降级为 setAndAllowWhileIdle: ${e.message}")
            false
        }

        if (!canSetAlarmClock) {
            // This alarm may fire later than triggerAt but can still wake the device while idle.
            // The receiver gets the same PendingIntent either way.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } else {
            Log.d(LOG_TAG, "使用 setAlarmClock 调度 id=$id")
        }
    }

    /** AlarmClockInfo 需要一个 showIntent（点击闹钟通知打开的界面） */
    private fun createOpenAppPendingIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 is shared by every reminder, so all AlarmClockInfo entries point to one
        // PendingIntent.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** 创建闹钟通知触发时的 PendingIntent */
    private fun createAlarmPendingIntent(
        id: Int,
        title: String,
        body: String,
        hour: Int,
        minute: Int,
        repeatType: String,
        weekday: Int?,
        monthDay: Int?
    ): PendingIntent {
        // The extras carry the full schedule with the alarm, and weekday and monthDay are only
        // present when they are non-null.
        val intent = Intent(context, DailyReminderAlarmReceiver::class.java).apply {
            putExtra(EXTRA_ALARM_ID, id)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_HOUR, hour)
            putExtra(EXTRA_MINUTE, minute)
            putExtra(EXTRA_REPEAT_TYPE, repeatType)
            if (weekday != null) putExtra(EXTRA_WEEKDAY, weekday)
            if (monthDay != null) putExtra(EXTRA_MONTH_DAY, monthDay)
        }
        // PendingIntent matching ignores extras. That lets cancelAlarm rebuild a matching one from
        // a bare intent with the same receiver class and id.
        return PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** 计算下一个每日触发时间：今天的目标时间，如果已过则顺延到明天 */
    private fun nextDailyTrigger(hour: Int, minute: Int): Long {
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val now = Calendar.getInstance()
        // The check is strictly after, so a target equal to now moves to tomorrow. For 08:00
        // checked at 09:15 the result is tomorrow 08:00, and at 07:59 it is today. Adding
        // DAY_OF_YEAR also rolls correctly across month and year ends.
        if (target.time.after(now.time)) {
            return target.timeInMillis
        } else {
            target.add(Calendar.DAY_OF_YEAR, 1)
            return target.timeInMillis
        }
    }

    /**
     * 计算下一个每周触发时间
     * @param weekday ISO 格式 1（周一）到 7（周日）
     */
    private fun nextWeeklyTrigger(hour: Int, minute: Int, weekday: Int): Long {
        // 转换为 Calendar.DAY_OF_WEEK（1=周日, 2=周一, ..., 7=周六）
        val calDay = if (weekday == 7) 1 else weekday + 1
        // Only the time of day is replaced, so target still falls on today's date.
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val now = Calendar.getInstance()
        // 计算距离目标星期几还差多少天
        val currentDay = target.get(Calendar.DAY_OF_WEEK)
        // Example: weekday 1 (Monday) gives calDay 2, and on a Wednesday (4) that is (2-4+7)%7 = 5
        // days ahead. The +7 keeps the result in 0..6.
        var daysUntil = (calDay - currentDay + 7) % 7
        if (daysUntil == 0 && target.time.after(now.time)) {
            // 今天就是该天且时间未过，当天触发
            return target.timeInMillis
        }
        // Today is the right weekday but the time has passed, so the alarm goes a full week ahead.
        if (daysUntil == 0) daysUntil = 7
        target.add(Calendar.DAY_OF_YEAR, daysUntil)
        return target.timeInMillis
    }

    /**
     * 计算下一个每月触发时间
     * @param monthDay 1-31，超出当月天数则用该月最后一天
     */
    private fun nextMonthlyTrigger(hour: Int, minute: Int, monthDay: Int): Long {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Clamps to the current month's length. For example, monthDay 31 in April gives the
            // 30th, and in February it gives the 28th or 29th.
            val maxDay = getActualMaximum(Calendar.DAY_OF_MONTH)
            val day = minOf(monthDay, maxDay)
            set(Calendar.DAY_OF_MONTH, day)
        }
        // This check is strict as well, so a target equal to now moves to the next month.
        if (target.time.after(now.time)) {
            return target.timeInMillis
        }
        // 下个月
        target.add(Calendar.MONTH, 1)
        // The day is reset to 1 before reading the next month's length, then clamped again. For
        // example, monthDay 31 whose April 30 trigger has passed becomes May 31.
        target.set(Calendar.DAY_OF_MONTH, 1)
        val maxDay = target.getActualMaximum(Calendar.DAY_OF_MONTH)
        target.set(Calendar.DAY_OF_MONTH, minOf(monthDay, maxDay))
        return target.timeInMillis
    }

    /** 取消指定 id 的闹钟 */
    private fun cancelAlarm(id: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, DailyReminderAlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The alarm is removed from AlarmManager and the PendingIntent itself is invalidated. Then
        // removeAlarm drops the saved record so restoreAlarms no longer re-arms it.
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
        removeAlarm(id)
        Log.d(LOG_TAG, "已取消原生闹钟 id=$id")
    }

    /** 取消所有闹钟 */
    private fun cancelAllAlarms() {
        // The id list is read once before the loop, while each cancelAlarm call rewrites the
        // stored list as it goes.
        val alarmIds = getAlarmIds()
        for (id in alarmIds) {
            cancelAlarm(id)
        }
        // Clearing removes every key in this preferences file, including any record whose id was
        // missing from the list.
        prefs.edit().clear().apply()
        Log.d(LOG_TAG, "已取消所有原生闹钟，共 ${alarmIds.size} 个")
    }

    private fun saveAlarm(
        id: Int,
        title: String,
        body: String,
        hour: Int,
        minute: Int,
        repeatType: String,
        weekday: Int?,
        monthDay: Int?
    ) {
        val json = JSONObject().apply {
            put("title", title)
            put("body", body)
            put("hour", hour)
            put("minute", minute)
            put("repeatType", repeatType)
            if (weekday != null) put("weekday", weekday)
            if (monthDay != null) put("monthDay", monthDay)
        }
        // apply writes to disk in the background, but the in-memory value is visible at once, so
        // addAlarmId sees consistent data.
        prefs.edit().putString("alarm_$id", json.toString()).apply()
        addAlarmId(id)
    }

    private fun addAlarmId(id: Int) {
        // The contains check keeps the list free of duplicates when the same id is scheduled
        // again.
        val ids = getAlarmIds().toMutableList()
        if (!ids.contains(id)) {
            ids.add(id)
            prefs.edit().putString(ALL_ALARM_IDS_KEY, ids.joinToString(",")).apply()
        }
    }

    private fun removeAlarm(id: Int) {
        prefs.edit().remove("alarm_$id").apply()
        removeAlarmId(id)
    }

    private fun removeAlarmId(id: Int) {
        val ids = getAlarmIds().toMutableList()
        // This removes the element equal to id, not the one at that index. An id that is not in
        // the list leaves it unchanged, though the list is still rewritten.
        ids.remove(id)
        prefs.edit().putString(ALL_ALARM_IDS_KEY, ids.joinToString(",")).apply()
    }

    private fun getAlarmIds(): List<Int> {
        // An empty or absent value splits into a single "" which toIntOrNull drops, giving an
        // empty list. Non-numeric entries are skipped the same way.
        val raw = prefs.getString(ALL_ALARM_IDS_KEY, "") ?: ""
        return raw.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
    }

    private fun getAlarmJson(id: Int): JSONObject? {
        val raw = prefs.getString("alarm_$id", null) ?: return null
        // Unparsable JSON is treated the same as a missing record.
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            null
        }
    }

    /** 开机重启后恢复所有之前调度的闹钟 */
    fun restoreAlarms() {
        val alarmIds = getAlarmIds()
        Log.d(LOG_TAG, "开机恢复闹钟，共 ${alarmIds.size} 个")
        for (id in alarmIds) {
            // Listed ids that have no record are skipped without a log entry.
            val json = getAlarmJson(id) ?: continue
            try {
                val title = json.getString("title")
                val body = json.getString("body")
                val hour = json.getInt("hour")
                val minute = json.getInt("minute")
                // getString and getInt throw when a key is missing. The catch below handles each
                // id on its own, so one bad record does not stop the others.
                val repeatType = json.getString("repeatType")
                val weekday = if (json.has("weekday")) json.getInt("weekday") else null
                val monthDay = if (json.has("monthDay")) json.getInt("monthDay") else null
                // Trigger times are recomputed from the current time, so a reminder whose time
                // passed while the device was off is set for its next occurrence.
                val triggerAt = computeTriggerTime(hour, minute, repeatType, weekday, monthDay)
                setAlarmClock(id, title, body, hour, minute, repeatType, weekday, monthDay, triggerAt)
                Log.d(LOG_TAG, "恢复闹钟 id=$id 成功")
            } catch (e: Exception) {
                Log.e(LOG_TAG, "恢复闹钟 id=$id 失败: ${e.message}")
            }
        }
    }

    /** 创建通知渠道（高重要性，自定义提示音） */
    fun createNotificationChannel() {
        // Notification channels only exist from Android 8. Below that this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is only created when absent. An existing channel with this id keeps its
            // sound and importance, because the system does not let an app change those after
            // creation.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = CHANNEL_DESCRIPTION
                    enableVibration(true)
                    // The sound is the raw resource tip_voice packaged in this app, addressed
                    // through an android.resource URI built from the package name.
                    setSound(
                        Uri.parse("android.resource://${context.packageName}/raw/tip_voice"),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                }
                notificationManager.createNotificationChannel(channel)
                Log.d(LOG_TAG, "已创建原生通知渠道")
            }
        }
    }
}
