/*
 * Reacts to the boot-completed broadcast by building a DailyReminderNativeScheduler on the
 * receiving context and calling restoreAlarms on it.
 */
package com.peltenor.ls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.autostart.DailyReminderNativeScheduler

/**
 * 开机完成后恢复所有已保存的提醒闹钟（系统重启会清空 AlarmManager 中的闹钟）。
 */
class DailyReminderBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, so only a boot leads to restoring.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Log.d(TAG, "收到开机广播，恢复闹钟")
        DailyReminderNativeScheduler(context).restoreAlarms()
    }

    companion object {
        const val TAG = "DailyReminderBoot"
    }
}
