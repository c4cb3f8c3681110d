/*
 * Holds static helpers only, with no shared state, that read power and maker info from the system
 * and open the matching settings screens. Every system call sits in a try block, so a failure is
 * logged and the caller sees false, null or simply no screen opening.
 */
package com.zenrorio.lfm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * Battery optimisation and OEM autostart helpers for the settings sheet (SettingsDialogFragment):
 * whether the system still optimises the app, which maker's autostart manager the device has,
 * and opening either system screen.
 */
final class BatteryAndAutoStartSettings {

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private BatteryAndAutoStartSettings() {
    }

    /** True while battery optimisation still applies to this app; false on error or below API 23. */
    static boolean isBatteryOptimizationEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The system reports whether the app is exempt, so the result is negated: true means
            // the app is not exempt and optimisation still applies.
            return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // An error reads the same as an exempt app.
            return false;
        }
    }

    static void openBatteryOptimizationSettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            // This opens the system list of apps under battery optimisation, not a prompt for this
            // app alone. NEW_TASK lets a context that is not an activity start it.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /** The maker's name as the settings rows show it, or null when the device has no known autostart manager. */
    static String getOemBrandName() {
        // Lowercased with Locale.US so matching does not follow the device locale. Under Turkish
        // rules, for example, "XIAOMI" would become "xıaomı" and miss its case. A null
        // manufacturer becomes "", which ends in the default branch.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        switch (m) {
            case "xiaomi": return "Xiaomi";
            case "huawei": return "Huawei";
            case "honor": return "Honor";
            case "oppo": return "OPPO";
            case "oneplus": return "OnePlus";
            case "realme": return "realme";
            case "vivo": return "vivo";
            case "asus": return "ASUS";
            case "letv": return "LeEco";
            default: return null;
        }
    }

    /** What the maker's settings call the autostart permission. */
    static String getOemAutoStartPermissionName(Context context) {
        // A null brand matches none of the equals calls, because each call is made on the literal,
        // so it gets the generic "Auto-start" label.
        String brand = getOemBrandName();
        if ("Xiaomi".equals(brand)) return "Autostart";
        if ("Huawei".equals(brand) || "Honor".equals(brand)) return "App launch";
        if ("OPPO".equals(brand) || "realme".equals(brand) || "OnePlus".equals(brand)) return "Auto launch";
        if ("vivo".equals(brand)) return "Background startup";
        return "Auto-start";
    }

    /** Opens the maker's autostart screen, trying the known components in turn; else the app's details page. */
    static void openOemAutoStartSettings(Context context) {
        // Entries are tried from top to bottom whatever brand getOemBrandName reports. The first
        // one that resolves is opened, so the order sets which screen wins when several exist on a
        // device.
        String[][] components = {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
                {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
                {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
        };
        for (String[] c : components) {
            Intent intent = new Intent().setComponent(new ComponentName(c[0], c[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A null result means no such activity is installed, so the entry is skipped
                // without trying to start it.
                if (intent.resolveActivity(context.getPackageManager()) == null) continue;
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                // A start that throws is logged, and the loop goes on to the next entry.
                Logger.printStackTrace(e);
            }
        }
        try {
            // Reached only when no entry resolved or every start threw. It opens this app's
            // details page, addressed by a "package" URI built from the package name.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }
}
