/*
 * Reports four independent permission and settings states for this app and collects them into a
 * map under the fixed keys notification, batteryIgnored, overlay and exactAlarm. Each check asks
 * the matching system service or compat helper. Checks that need a grant only on newer API levels
 * return true on older ones.
 */
package app.autostart;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class PermissionChecker {
    public static final PermissionChecker INSTANCE = new PermissionChecker();

    public final boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public final boolean hasExactAlarmPermission(Context context) {
        // Before Android 12 (API 31) exact alarms need no special grant, so the check reports true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        // The instanceof test also covers a null service, which makes the result false instead of
        // throwing.
        return systemService instanceof AlarmManager && ((AlarmManager) systemService).canScheduleExactAlarms();
    }

    /**
     * Each check runs once per call, so the map is a snapshot and goes stale if the user changes a
     * setting afterwards.
     */
    public final Map<String, Boolean> getPermissionStatus(Context context) {
        return MapsKt.mapOf(
                TuplesKt.to("notification", hasNotificationPermission(context)),
                TuplesKt.to("batteryIgnored", isBatteryIgnored(context)),
                TuplesKt.to("overlay", hasOverlayPermission(context)),
                TuplesKt.to("exactAlarm", hasExactAlarmPermission(context))
        );
    }

    public final boolean isBatteryIgnored(Context context) {
        Object systemService = context.getSystemService(Context.POWER_SERVICE);
        return systemService instanceof PowerManager && ((PowerManager) systemService).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public final boolean hasNotificationPermission(Context context) {
        // Notifications turned off for the app count as not granted whatever the runtime
        // permission says, so this test comes first.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33); below that,
        // notifications being enabled is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
