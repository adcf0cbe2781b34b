/*
 * Checks the rules the jobs rest on, through the same Launch helper. It covers when a reminder's
 * next trigger falls, that refused exact alarms still leave an alarm, which fired reminders are
 * set again, that cancelled reminders stay gone after a restart, and which screen
 * openAutoStartSettings opens for a brand. Expected trigger times are worked out here with
 * java.time from the current minute and compared with what AlarmManager holds.
 */
package com.peltenor.ls;

import static com.peltenor.ls.JobsTest.AUTOSTART;
import static com.peltenor.ls.JobsTest.REMINDER;
import static com.peltenor.ls.JobsTest.millis;
import static com.peltenor.ls.JobsTest.reminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules that the jobs rest on: when reminders go off, what is set again, which screen opens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Launch launch = new Launch();

    /**
     * Schedules with reminder()'s fixed weekday 7 and month day 31, takes only hour and minute
     * from time, and returns the trigger held for id.
     */
    long triggerOf(int id, String repeatType, LocalDateTime time) {
        launch.call(REMINDER, "scheduleAlarm", reminder(id, repeatType, time.getHour(), time.getMinute()));
        return launch.alarms().get(id).triggerAtTime;
    }

    @Test
    public void nextOccurrenceIsTheFirstOneAfterNow() {
        launch.start();
        // This minute has begun, so it counts as passed; two minutes on is still to come.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        // At 10:15 the reminder is for 10:17 today. Near midnight the two minutes run into
        // tomorrow, and the expected value follows because plusMinutes carries the date.
        assertEquals(millis(now.plusMinutes(2)), triggerOf(1, "none", now.plusMinutes(2)));
        // Weekly: ISO weekday 7 is Sunday; today's weekday at a passed time moves a week on.
        assertEquals(millis(now.with(TemporalAdjusters.next(DayOfWeek.SUNDAY))), triggerOf(2, "weekly", now));
        // Map.of is immutable, so the map is copied before its weekday is set to today's.
        Map<String, Object> today = new HashMap<>(reminder(3, "weekly", now.getHour(), now.getMinute()));
        today.put("weekday", now.getDayOfWeek().getValue());
        launch.call(REMINDER, "scheduleAlarm", today);
        assertEquals(millis(now.plusWeeks(1)), launch.alarms().get(3).triggerAtTime);
        // Monthly: day 31 falls on the last day of a shorter month.
        LocalDateTime monthly = now.with(TemporalAdjusters.lastDayOfMonth());
        // The last day of this month at the current minute has passed only when today is that day;
        // then the last day of next month is expected. plusMonths can land on a shorter month's
        // end, so the adjuster is applied after it.
        if (!monthly.isAfter(now)) {
            monthly = now.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
        }
        assertEquals(millis(monthly), triggerOf(4, "monthly", now));
    }

    /** Android 12 and up without the exact-alarm permission: every exact alarm is refused. */
    @Implements(AlarmManager.class)
    public static class ExactAlarmsRefused extends ShadowAlarmManager {
        /**
         * Only the two exact calls are replaced, so every other AlarmManager setter keeps
         * ShadowAlarmManager's recording behaviour.
         */
        @Implementation
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            throw new SecurityException("SCHEDULE_EXACT_ALARM");
        }

        @Implementation
        protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
            throw new SecurityException("SCHEDULE_EXACT_ALARM");
        }
    }

    @Test
    @Config(shadows = ExactAlarmsRefused.class)
    public void withoutExactAlarmPermissionReminderIsStillSet() {
        launch.start();
        // scheduleAlarm must still answer success and leave an alarm for id 1. That alarm can only
        // come through a setter this shadow leaves alone.
        assertNull(launch.call(REMINDER, "scheduleAlarm", reminder(1, "weekly", 7, 0)));
        assertEquals(Set.of(1), launch.alarms().keySet());
    }

    @Test
    public void onlyRepeatingRemindersAreSetAgainWhenFired() {
        launch.start();
        for (String repeatType : List.of("none", "weekly", "monthly")) {
            // Ids come from the repeat type's length (none 4, weekly 6, monthly 7), so each
            // reminder gets its own id.
            launch.call(REMINDER, "scheduleAlarm", reminder(repeatType.length(), repeatType, 7, 0));
            launch.fire(repeatType.length());
        }
        // Firing removes an alarm from the shadow, so 6 and 7 are present only because they were
        // set again, and 4 was not.
        assertEquals(Set.of("weekly".length(), "monthly".length()), launch.alarms().keySet());
    }

    @Test
    public void cancelledRemindersAreNotRestoredOnRestart() {
        launch.start();
        for (int id = 1; id <= 3; id++) {
            launch.call(REMINDER, "scheduleAlarm", reminder(id, "weekly", 7, 0));
        }
        launch.call(REMINDER, "cancelAlarm", 1);
        // boot clears AlarmManager, so what comes back shows what the scheduler still keeps: the
        // cancelled id 1 stays gone.
        launch.boot();
        assertEquals(Set.of(2, 3), launch.alarms().keySet());
        launch.call(REMINDER, "cancelAllAlarms", null);
        // cancelAllAlarms must also clear what would be restored, or this boot would bring 2 and 3
        // back.
        launch.boot();
        assertTrue(launch.alarms().isEmpty());
    }

    /**
     * Answers the call's result and what it started: a component as package/activity, an implicit
     * intent as its action and data, or null when nothing started, as in "false null".
     */
    String openedScreen(String brand, String... screens) {
        launch.device(brand, List.of(screens));
        Object opened = launch.call(AUTOSTART, "openAutoStartSettings", null);
        Intent started = shadowOf(launch.app).getNextStartedActivity();
        return opened + " " + (started == null ? null : started.getComponent() != null
                ? started.getComponent().flattenToString() : started.getAction() + " " + started.getData());
    }

    @Test
    public void autoStartTriesVendorScreensInOrderThenAppDetails() {
        launch.start();
        String huaweiProtect = "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity";
        String honorStartup = "com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
        // The first call registers huaweiProtect alone, so that screen opens.
        assertEquals("true " + huaweiProtect, openedScreen("HONOR", huaweiProtect));
        // Screens stay registered, so this second call has both. honorStartup opening means it is
        // tried before huaweiProtect for this brand.
        assertEquals("true " + honorStartup, openedScreen("HONOR", honorStartup));
        String coloros = "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity";
        assertEquals("true " + coloros, openedScreen("OnePlus", coloros));
        // The brand picks the vendor list. None of the registered screens is tried for this brand,
        // so the app's details page opens through its action and a package: URI.
        assertEquals("true android.settings.APPLICATION_DETAILS_SETTINGS package:com.peltenor.ls", openedScreen("samsung"));
        // With the details activity removed, nothing can be started, so the call answers false and
        // no activity is recorded.
        shadowOf(launch.app.getPackageManager()).removeActivity(
                new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"));
        assertEquals("false null", openedScreen("acme"));
    }
}
