/*
 * Drives the app end to end under Robolectric through a Launch helper. Each test starts
 * MainActivity, calls the reminder and autostart channels as the Dart side would, fires an alarm
 * or simulates a restart, and then checks what the device holds: alarms by request code, posted
 * notifications, started activities and permission answers. Channel names come from the production
 * constants, so a rename is followed. The tests assume a reminder's id is also its alarm's request
 * code.
 */
package com.peltenor.ls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.PowerManager;
import app.autostart.DailyReminderNativeScheduler;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** One test a job of JOBS.md, each started where the job starts: at MainActivity, an alarm or a restart. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final String REMINDER = DailyReminderNativeScheduler.CHANNEL;
    static final String AUTOSTART = MainActivity.AUTOSTART_CHANNEL;

    final Launch launch = new Launch();

    /**
     * Weekday 7 and month day 31 are fixed here. Map.of is immutable, so a caller that wants
     * another weekday has to copy the map first, as RulesTest does.
     */
    static Map<String, Object> reminder(int id, String repeatType, int hour, int minute) {
        return Map.of("id", id, "title", "Words " + id, "body", "Ten new words", "hour", hour, "minute", minute,
                "repeatType", repeatType, "weekday", 7, "monthDay", 31);
    }

    /**
     * Converts through the JVM's default zone, the same local clock that LocalDateTime.now reads
     * in these tests.
     */
    static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void startAnswersOnBothChannels() {
        launch.start();
        // Before any grant, the exact-alarm flag that Launch.grant sets is off, so the scheduler
        // reports false.
        assertEquals(false, launch.call(REMINDER, "canScheduleExact", null));
        assertTrue(launch.call(AUTOSTART, "getPermissionStatus", null) instanceof Map);
        assertEquals("notImplemented", launch.call(AUTOSTART, "somethingElse", null));
    }

    @Test
    public void reminderCallsStoreSetAndCancelAlarms() {
        launch.start();
        launch.grant(Manifest.permission.SCHEDULE_EXACT_ALARM);
        assertEquals(true, launch.call(REMINDER, "canScheduleExact", null));
        assertNull(launch.call(REMINDER, "requestExactAlarmPermission", null));
        // The permission request answers success with null and starts the system's exact-alarm
        // request screen by its action.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(launch.app).getNextStartedActivity().getAction());

        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        // Seconds are zeroed, so this reminder is for the minute already under way. That minute
        // counts as passed, so the alarm goes to the same time tomorrow. At 14:05:40 the reminder
        // is for 14:05, and the trigger lands at 14:05 the next day.
        assertNull(launch.call(REMINDER, "scheduleAlarm", reminder(5, "none", now.getHour(), now.getMinute())));
        // getAlarmClockInfo is non-null only for an alarm set through setAlarmClock, so this also
        // checks that path is taken once exact alarms are allowed.
        assertEquals(millis(now.plusDays(1)), launch.alarms().get(5).getAlarmClockInfo().getTriggerTime());
        // Arguments that are a list instead of a map, or a string id instead of an int, are
        // refused with INVALID_ARGS.
        assertEquals("error INVALID_ARGS: 参数无效", launch.call(REMINDER, "scheduleAlarm", List.of(5)));

        launch.call(REMINDER, "scheduleAlarm", reminder(6, "weekly", 9, 0));
        assertEquals("error INVALID_ARGS: 参数无效", launch.call(REMINDER, "cancelAlarm", "5"));
        assertNull(launch.call(REMINDER, "cancelAlarm", 5));
        assertEquals(Set.of(6), launch.alarms().keySet());
        assertNull(launch.call(REMINDER, "cancelAllAlarms", null));
        assertTrue(launch.alarms().isEmpty());
        assertEquals("notImplemented", launch.call(REMINDER, "somethingElse", null));
    }

    @Test
    public void firedReminderPostsNotificationAndIsSetAgain() {
        launch.start();
        launch.call(REMINDER, "scheduleAlarm", reminder(7, "weekly", 8, 30));
        launch.fire(7);

        NotificationChannel channel = launch.notificationManager.getNotificationChannel("daily_reminder_channel_v2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The notification id equals the reminder id, and its title and text come straight from
        // the scheduled map.
        Notification posted = shadowOf(launch.notificationManager).getNotification(7);
        assertEquals("daily_reminder_channel_v2", posted.getChannelId());
        assertEquals("Words 7", shadowOf(posted).getContentTitle());
        assertEquals("Ten new words", shadowOf(posted).getContentText());
        assertEquals(R.drawable.layout1, posted.getSmallIcon().getResId());
        assertEquals(Uri.parse("android.resource://com.peltenor.ls/raw/tip_voice"), channel.getSound());
        // The weekly reminder is set again after it fires, so its alarm is still present.
        assertNotNull(launch.alarms().get(7));
    }

    @Test
    public void restartSetsStoredRemindersAgain() {
        launch.start();
        launch.call(REMINDER, "scheduleAlarm", reminder(8, "monthly", 21, 0));
        // Launch.boot cancels every alarm before the broadcast, so the alarm found afterwards
        // comes only from restoring, and it must keep the same trigger time.
        long trigger = launch.alarms().get(8).triggerAtTime;
        launch.boot();
        assertEquals(trigger, launch.alarms().get(8).triggerAtTime);
    }

    @Test
    public void autoStartSettingsOpensVendorScreen() {
        launch.start();
        // The vendor screen is registered as an installed activity; the call must answer true and
        // start exactly that component.
        launch.device("Xiaomi", List.of("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"));
        assertEquals(true, launch.call(AUTOSTART, "openAutoStartSettings", null));
        assertEquals("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(launch.app).getNextStartedActivity().getComponent().flattenToString());
    }

    @Test
    public void permissionStatusReportsEachState() {
        launch.start();
        // With nothing granted, all four flags are false; each grant below turns its own key true.
        assertEquals(Map.of("notification", false, "batteryIgnored", false, "overlay", false, "exactAlarm", false),
                launch.call(AUTOSTART, "getPermissionStatus", null));
        launch.grant(Manifest.permission.POST_NOTIFICATIONS);
        launch.grant(Manifest.permission.SCHEDULE_EXACT_ALARM);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(launch.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.peltenor.ls", true);
        assertEquals(Map.of("notification", true, "batteryIgnored", true, "overlay", true, "exactAlarm", true),
                launch.call(AUTOSTART, "getPermissionStatus", null));
    }
}
