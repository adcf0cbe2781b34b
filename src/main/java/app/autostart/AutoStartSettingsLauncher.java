/*
 * Opens a screen where the user can let this app start automatically or keep running in the
 * background, and falls back to the system app details screen when no such screen opens.
 * openAutoStartSettings lowercases the device brand and manufacturer and picks one group of
 * candidate intents by keyword match. It passes that ordered list to startFirstResolvable, which
 * checks each candidate through canResolve and starts only the first one that resolves. The two
 * create helpers build the candidates, either explicit by component or implicit by action. No
 * state is kept, so the methods can be called in any order.
 */
package app.autostart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AutoStartSettingsLauncher {
    /**
     * Package and activity class names of vendor screens, paired in openAutoStartSettings; a pair
     * that is not installed on the device simply fails to resolve and is skipped.
     */
    public static final String ASUS_AUTOSTART_ACTIVITY = "com.asus.mobilemanager.autostart.AutoStartActivity";
    public static final String ASUS_PACKAGE = "com.asus.mobilemanager";
    public static final String ASUS_POWER_SAVER_SETTINGS = "com.asus.mobilemanager.powersaver.PowerSaverSettings";
    public static final String BACKGROUND_OPTIMIZE_ACTION = "com.android.settings.action.BACKGROUND_OPTIMIZE";
    public static final String COLOROS_PACKAGE = "com.coloros.safecenter";
    public static final String COLOROS_STARTUPAPP_ACTIVITY = "com.coloros.safecenter.startupapp.StartupAppListActivity";
    public static final String COLOROS_STARTUP_ACTIVITY = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    public static final String EVENWELL_EXCEPTION_ACTIVITY = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";
    public static final String EVENWELL_PACKAGE = "com.evenwell.powersaving.g3";
    public static final String HONOR_PACKAGE = "com.hihonor.systemmanager";
    public static final String HONOR_STARTUP_ACTIVITY = "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
    public static final String HUAWEI_APP_CONTROL_ACTIVITY = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
    public static final String HUAWEI_PACKAGE = "com.huawei.systemmanager";
    public static final String HUAWEI_PROTECT_ACTIVITY = "com.huawei.systemmanager.optimize.process.ProtectActivity";
    public static final String HUAWEI_STARTUP_ACTIVITY = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
    /**
     * Shared instance; the class has no fields besides constants, so every call behaves the same
     * through it.
     */
    public static final AutoStartSettingsLauncher INSTANCE = new AutoStartSettingsLauncher();
    public static final String IQOO_BGSTARTUP_ACTIVITY = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager";
    public static final String IQOO_PACKAGE = "com.iqoo.secure";
    public static final String IQOO_WHITELIST_ACTIVITY = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
    public static final String LETV_AUTOBOOT_ACTIVITY = "com.letv.android.letvsafe.AutobootManageActivity";
    public static final String LETV_PACKAGE = "com.letv.android.letvsafe";
    public static final String MIUI_AUTOSTART_ACTIVITY = "com.miui.permcenter.autostart.AutoStartManagementActivity";
    public static final String MIUI_PACKAGE = "com.miui.securitycenter";
    public static final String OPLUS_PACKAGE = "com.oplus.safecenter";
    public static final String OPLUS_STARTUPAPP_ACTIVITY = "com.oplus.safecenter.startupapp.StartupAppListActivity";
    public static final String ONEPLUS_CHAINLAUNCH_ACTIVITY = "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity";
    public static final String ONEPLUS_PACKAGE = "com.oneplus.security";
    public static final String OPPO_PACKAGE = "com.oppo.safe";
    public static final String OPPO_STARTUP_ACTIVITY = "com.oppo.safe.permission.startup.StartupAppListActivity";
    public static final String SAMSUNG_BATTERY_ACTIVITY = "com.samsung.android.sm.battery.ui.BatteryActivity";
    public static final String SAMSUNG_BATTERY_UI_ACTIVITY = "com.samsung.android.sm.ui.battery.BatteryActivity";
    public static final String SAMSUNG_PACKAGE = "com.samsung.android.lool";
    public static final String SAMSUNG_USAGE_ACTIVITY = "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity";
    public static final String VIVO_BGSTARTUP_ACTIVITY = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
    public static final String VIVO_PACKAGE = "com.vivo.permissionmanager";

    /**
     * Builds an implicit intent that any activity declaring the action can answer, so canResolve
     * may find zero, one or several matches; FLAG_ACTIVITY_NEW_TASK lets it start from a
     * non-Activity Context, where starting without that flag throws.
     */
    public final Intent createActionIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds an explicit intent that resolves only when that exact package and class are
     * installed; the same NEW_TASK flag is added for non-Activity callers.
     */
    public final Intent createComponentIntent(String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the same rule
     * startActivity applies to implicit intents, so a positive answer here matches what a start
     * would find.
     */
    public final boolean canResolve(Context context, Intent intent) {
        // An empty result means starting the intent would throw ActivityNotFoundException.
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !matches.isEmpty();
    }

    /**
     * Returns true when any keyword occurs as a substring of either string, so keyword "abc" also
     * matches brand "xabcx". Matching is case-sensitive, so callers pass lowercased values and
     * lowercase keywords. An empty keyword array returns false.
     */
    public final boolean matchesBrand(String brand, String manufacturer, String... values) {
        for (String value : values) {
            if (brand.contains(value) || manufacturer.contains(value)) {
                return true;
            }
        }
        return false;
    }

    public final boolean openAutoStartSettings(Context context) {
        boolean launched;
        // Locale.ROOT keeps lowercasing independent of the device language, so keyword matches
        // don't change with the user's locale.
        String brand = Build.BRAND.toLowerCase(Locale.ROOT);
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Groups are tested top to bottom and the first match wins, so a device whose brand
        // matches one group and whose manufacturer matches a later group takes the earlier one.
        if (matchesBrand(brand, manufacturer, "xiaomi", "redmi", "poco")) {
            launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(MIUI_PACKAGE, MIUI_AUTOSTART_ACTIVITY)));
        } else if (matchesBrand(brand, manufacturer, "oppo", "realme")) {
            // Four candidates across three packages are tried in order, and this group adds its
            // own app-details attempt before reaching the shared fallback at the end.
            launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(COLOROS_PACKAGE, COLOROS_STARTUP_ACTIVITY), createComponentIntent(OPPO_PACKAGE, OPPO_STARTUP_ACTIVITY), createComponentIntent(COLOROS_PACKAGE, COLOROS_STARTUPAPP_ACTIVITY), createComponentIntent(OPLUS_PACKAGE, OPLUS_STARTUPAPP_ACTIVITY))) || openAppDetails(context);
        } else {
            // The condition is negated: the remaining groups are handled inside this block and
            // return from there, while a match on this test skips the block and reaches the
            // candidate list after it.
            if (!matchesBrand(brand, manufacturer, "vivo", "iqoo")) {
                if (matchesBrand(brand, manufacturer, "huawei")) {
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(HUAWEI_PACKAGE, HUAWEI_STARTUP_ACTIVITY), createComponentIntent(HUAWEI_PACKAGE, HUAWEI_PROTECT_ACTIVITY), createComponentIntent(HUAWEI_PACKAGE, HUAWEI_APP_CONTROL_ACTIVITY)));
                } else if (matchesBrand(brand, manufacturer, "honor")) {
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(HONOR_PACKAGE, HONOR_STARTUP_ACTIVITY), createComponentIntent(HUAWEI_PACKAGE, HUAWEI_STARTUP_ACTIVITY), createComponentIntent(HUAWEI_PACKAGE, HUAWEI_PROTECT_ACTIVITY)));
                } else if (matchesBrand(brand, manufacturer, "oneplus")) {
                    // Two passes: the second list is tried only when the first returns false,
                    // which also happens when a resolvable candidate in the first list throws on
                    // start.
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(ONEPLUS_PACKAGE, ONEPLUS_CHAINLAUNCH_ACTIVITY), createActionIntent(BACKGROUND_OPTIMIZE_ACTION))) || startFirstResolvable(context, Arrays.asList(createComponentIntent(COLOROS_PACKAGE, COLOROS_STARTUP_ACTIVITY), createComponentIntent(OPLUS_PACKAGE, OPLUS_STARTUPAPP_ACTIVITY)));
                } else if (matchesBrand(brand, manufacturer, "samsung")) {
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(SAMSUNG_PACKAGE, SAMSUNG_BATTERY_UI_ACTIVITY), createComponentIntent(SAMSUNG_PACKAGE, SAMSUNG_USAGE_ACTIVITY), createComponentIntent(SAMSUNG_PACKAGE, SAMSUNG_BATTERY_ACTIVITY)));
                } else if (matchesBrand(brand, manufacturer, "letv", "leeco")) {
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(LETV_PACKAGE, LETV_AUTOBOOT_ACTIVITY)));
                } else if (matchesBrand(brand, manufacturer, "asus")) {
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(ASUS_PACKAGE, ASUS_POWER_SAVER_SETTINGS), createComponentIntent(ASUS_PACKAGE, ASUS_AUTOSTART_ACTIVITY)));
                } else if (matchesBrand(brand, manufacturer, "nokia")) {
                    launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(EVENWELL_PACKAGE, EVENWELL_EXCEPTION_ACTIVITY)));
                } else {
                    // No keyword matched, so no vendor screen is tried and the result comes from
                    // the app details screen alone.
                    launched = false;
                }
                // Every group inside the block returns here with the app-details fallback, so it
                // never reaches the shared return at the end.
                return launched || openAppDetails(context);
            }
            // Three candidates from two packages; if none opens, the shared fallback below runs.
            launched = startFirstResolvable(context, Arrays.asList(createComponentIntent(IQOO_PACKAGE, IQOO_WHITELIST_ACTIVITY), createComponentIntent(VIVO_PACKAGE, VIVO_BGSTARTUP_ACTIVITY), createComponentIntent(IQOO_PACKAGE, IQOO_BGSTARTUP_ACTIVITY)));
        }
        // Fall back to the app details screen when no vendor screen could be opened.
        return launched || openAppDetails(context);
    }

    /**
     * Opens this app's page in system settings and returns whether it started; a missing handler
     * or any exception while building or starting the intent yields false instead of propagating.
     */
    public final boolean openAppDetails(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The "package:" scheme with this app's own package name is what points the settings
            // screen at this app rather than another.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolving first avoids ActivityNotFoundException on devices with no activity for
            // this action.
            if (!canResolve(context, intent)) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the first candidate that resolves, so list order sets priority. If starting that
     * candidate throws, the method returns false without trying later ones. An empty list, or one
     * where nothing resolves, also returns false.
     */
    public final boolean startFirstResolvable(Context context, List<? extends Intent> intents) {
        for (Intent candidate : intents) {
            if (canResolve(context, candidate)) {
                try {
                    context.startActivity(candidate);
                    return true;
                } catch (Exception error) {
                    return false;
                }
            }
        }
        return false;
    }
}
