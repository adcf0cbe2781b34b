/*
 * Plays both the Dart side and the device around a real MainActivity under Robolectric. start must
 * run first, because call reaches the channels through the activity's engine. fire, boot, device
 * and grant change the device, alarms reads AlarmManager by request code, and show prints what the
 * device holds. The run test reads a steps file, turns each line into one of these actions or a
 * channel call, and prints the state after each step.
 */
package com.peltenor.ls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start command: Android launches MainActivity under Robolectric, then the steps in the file
 * named by -Dsteps play the Dart side and the device (README.md says how to write them).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Read from the Robolectric environment when this object is made, so a Launch has to be built
     * inside a Robolectric test, as the test classes do through a field.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    MainActivity activity;

    /** Android launches the app on a device whose settings app shows each app's details page. */
    MainActivity start() {
        // Registers a settings activity that resolves the app-details action for package: URIs, so
        // opening that screen finds a target. RulesTest removes this activity to test the case
        // where nothing resolves.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails");
        IntentFilter filter = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        // setup runs create, start and resume. FlutterActivity's onCreate makes an engine and
        // calls configureFlutterEngine, which registers both channels.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** A call from the Dart side; the answer is the success value, "error CODE: message" or "notImplemented". */
    Object call(String channel, String method, Object argument) {
        Object[] answer = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, argument), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // An error becomes one string: code INVALID_ARGS with message M gives "error
                // INVALID_ARGS: M".
                answer[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        // Running the main looper's pending work lets anything the handler posted finish first. If
        // no Result method was called by then, the answer is null, the same as for success(null).
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    /** The alarms that AlarmManager holds, by request code. */
    Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms() {
        // A fresh map on each call, keyed by the PendingIntent's request code. If two alarms
        // shared a code, the later one in the shadow's list would win.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return alarms;
    }

    /** The alarm held for that request code goes off now. */
    void fire(int id) {
        // alarms() is read again here, so id must belong to an alarm that is still held. Idling
        // then delivers the fired intent to its receiver.
        shadowOf(alarmManager).fireAlarm(alarms().get(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device restarts: AlarmManager forgets its alarms, then BOOT_COMPLETED is broadcast. */
    void boot() {
        // alarms() returns a new map, so cancelling during the loop does not change what is being
        // walked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().values()) {
            alarmManager.cancel(alarm.operation);
        }
        // The idle after the broadcast runs its receivers before boot returns, so callers already
        // see the restored alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's brand and manufacturer, and the vendor screens installed on it ("package/activity"). */
    void device(String brand, List<String> screens) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        for (String screen : screens) {
            // Screens are only added as installed activities, without intent filters. They stay
            // registered for later calls in the same test.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(screen));
        }
    }

    /** The user grants a permission; SCHEDULE_EXACT_ALARM allows exact alarms. */
    void grant(String permission) {
        // The exact-alarm permission is set through ShadowAlarmManager's static flag rather than
        // granted, because that flag decides whether exact alarms may be scheduled here.
        if (permission.equals(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
        } else {
            shadowOf(app).grantPermissions(permission);
        }
    }

    /** What the device shows now: the alarms set, the notifications posted, the activities started. */
    void show() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", Locale.ROOT);
        for (Map.Entry<Integer, ShadowAlarmManager.ScheduledAlarm> alarm : alarms().entrySet()) {
            System.out.println("  alarm " + alarm.getKey() + " at " + format.format(new Date(alarm.getValue().triggerAtTime)));
        }
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            System.out.println("  notification " + posted.getId() + " on " + posted.getNotification().getChannelId() + ": "
                    + posted.getNotification().extras.getCharSequence("android.title") + " / "
                    + posted.getNotification().extras.getCharSequence("android.text"));
        }
        // getNextStartedActivity removes what it returns, so each started activity is printed once
        // and later reads see only newer ones.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + (started.getComponent() != null ? started.getComponent().flattenToString() : started.getAction()));
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("now " + new Date());
        start();
        // -Dsteps names the steps file. Blank lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The split is limited to three words, so a JSON argument keeps its spaces:
            // "com.peltenor.ls/autostart getPermissionStatus" calls that method with a null
            // argument.
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "fire":
                    fire(Integer.parseInt(words[1]));
                    break;
                case "boot":
                    boot();
                    break;
                case "device":
                    // device is split again without a limit, because the three-word split would
                    // leave all its screens in one word.
                    String[] parts = line.split("\\s+");
                    device(parts[1], List.of(parts).subList(2, parts.length));
                    break;
                case "grant":
                    grant(words[1]);
                    break;
                default:
                    // Any other first word is taken as a channel name, the second as a method and
                    // the rest as JSON.
                    Object argument = words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null;
                    System.out.println("  answer " + call(words[0], words[1], argument));
            }
            show();
        }
    }

    /** JSON objects become maps, as the Dart side's codec hands them over. */
    static Object plain(Object json) throws Exception {
        // Recursive: {"id":5,"note":null} becomes a HashMap with id 5 and note null, because
        // JSONObject.NULL turns into null and HashMap allows null values. Arrays and other values
        // pass through unchanged.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            // The method reference turns the keys iterator into an Iterable so it can drive a
            // for-each loop.
            for (String key : (Iterable<String>) ((JSONObject) json)::keys) {
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
