package site.synoria.gestures;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

/**
 * The single source of truth for what is set up. Everything else asks here.
 */
final class Setup {

    /**
     * Static helpers only; never instantiated.
     */
    private Setup() {}

    /** The hint for a service that is switched on but not started; GestureService's start gives it too. */
    static final String NOT_STARTED = "Accessibility is on but Android hasn't started it. Switch it off and on once.";

    /**
     * Reports only whether the grant is held now. It says nothing about whether the user has been
     * asked.
     */
    public static boolean camera(Context c) {
        return c.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The flattened form of this component is what the settings screens and the isUs matching work
     * with.
     */
    public static ComponentName a11yComponent(Context c) {
        return new ComponentName(c, GestureAccessibilityService.class);
    }

    /**
     * Accessibility counts as on when our service is running or when the
     * system settings list it as enabled.
     */
    public static boolean accessibility(Context c) {
        // This check is not read-only: whenever it passes, the setup markers are wiped. Callers
        // that read those markers must do so before calling it.
        boolean on = a11yRunning() || a11yEnabledInSettings(c);
        if (on) clearSetupFlags(c); // done — clear the setup markers
        return on;
    }

    public static boolean a11yEnabledInSettings(Context c) {
        // Either source is enough. The secure setting and the manager can disagree, so both are
        // consulted.
        return a11yInSecureSetting(c) || a11yInManager(c);
    }

    /** Removes the "waiting for the user to come back" markers, if any are set. */
    public static void clearSetupFlags(Context c) {
        SharedPreferences sp = Prefs.sp(c);
        // Only writes when a marker is actually set, so the common "already on" path skips the
        // edit.
        if (sp.getBoolean("restricted_opened", false) || sp.getBoolean("a11y_opened", false)
                || sp.getBoolean("restricted_done", false)) {
            sp.edit().remove("restricted_opened").remove("a11y_opened").remove("restricted_done").apply();
        }
    }

    /** POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33). */
    public static boolean notifications(Context c) {
        // Below API 33 there is nothing to grant, so this always reports true.
        if (Build.VERSION.SDK_INT < 33) return true;
        return c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The overlay permission is not needed, so it is always reported as satisfied. */
    public static boolean overlay(Context c) { return true; }

    /** True only when both the camera and accessibility are switched on. */
    public static boolean ready(Context c) {
        // Notifications and a running service are not required here. An enabled-but-unbound
        // service still counts as ready.
        return camera(c) && accessibility(c);
    }

    /** True while our accessibility service is actually bound and running. */
    public static boolean a11yRunning() {
        // Counts as running whenever get() hands back a non-null instance.
        return GestureAccessibilityService.get() != null;
    }

    /** Looks for our service in the ENABLED_ACCESSIBILITY_SERVICES secure setting. */
    public static boolean a11yInSecureSetting(Context c) {
        String enabled = enabledServicesRaw(c);
        // An unset setting comes back null, so no services means no match.
        if (TextUtils.isEmpty(enabled)) return false;
        // The setting is a colon-separated list of flattened components, e.g. "a.b/.X:c.d/e.Y".
        for (String comp : enabled.split(":")) {
            if (isUs(c, comp)) return true;
        }
        return false;
    }

    /** The secure setting exactly as recorded, for the help info. */
    public static String enabledServicesRaw(Context c) {
        try {
            return Settings.Secure.getString(
                    c.getContentResolver(), "enabled_accessibility_services");
        } catch (Throwable t) {
            // Returns text instead of throwing. Its package part never equals ours, so isUs
            // rejects it.
            return "error: " + t;
        }
    }

    /** Asks AccessibilityManager whether our service is among the enabled ones. */
    public static boolean a11yInManager(Context c) {
        try {
            // A null manager or list throws and is caught below, reporting false.
            AccessibilityManager am = (AccessibilityManager)
                    c.getSystemService(Context.ACCESSIBILITY_SERVICE);
            for (AccessibilityServiceInfo info
                    : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                if (isUs(c, info.getId())) return true;
                // Fall back to the component the resolve info carries.
                try {
                    // getResolveInfo() may be null. The resulting exception is swallowed and the
                    // loop moves on to the next service.
                    ServiceInfo si = info.getResolveInfo().serviceInfo;
                    if (si != null && isUs(c, si.packageName + "/" + si.name)) return true;
                } catch (Throwable ignored) {}
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Is THIS component us? Accepts a bare class name, "package/.Class",
     * "package/Class" and "package/full.Class", ignoring case and any inner
     * class suffix.
     */
    public static boolean isUs(Context c, String comp) {
        // Example with package p: "p/.GestureAccessibilityService",
        // "p/GestureAccessibilityService" and "P/p.GestureAccessibilityService$1" all expand to
        // p.GestureAccessibilityService before comparison.
        if (comp == null) return false;
        comp = comp.trim();
        if (comp.isEmpty()) return false;

        String pkg = c.getPackageName();
        String svc = GestureAccessibilityService.class.getName();

        // No package part at all: compare the class name directly.
        int slash = comp.indexOf('/');
        // A bare name must be the fully qualified class name to match.
        if (slash < 0) return comp.equalsIgnoreCase(svc);

        // Only the first slash splits, so any later slash stays in the class part.
        String cpkg = comp.substring(0, slash);
        String cls  = comp.substring(slash + 1);
        if (!cpkg.equalsIgnoreCase(pkg)) return false;

        // Expand a relative class name against the component's package.
        if (cls.startsWith(".")) cls = cpkg + cls;
        else if (cls.indexOf('.') < 0) cls = cpkg + "." + cls;

        // Strip an inner class suffix.
        int dollar = cls.indexOf('$');
        // Example: "p.GestureAccessibilityService$Inner" becomes "p.GestureAccessibilityService".
        if (dollar >= 0) cls = cls.substring(0, dollar);

        return cls.equalsIgnoreCase(svc);
    }

    /** Clears the setup markers whenever the installed version code changes. */
    public static void migrate(Context c) {
        try {
            long vc = versionCode(c);
            SharedPreferences sp = Prefs.sp(c);
            // A missing key reads as -1, so the first run always clears. If versionCode fails it
            // records 0, and the next successful read clears again.
            if (sp.getLong("last_vc", -1) != vc) {
                sp.edit()
                  .remove("restricted_opened").remove("a11y_opened").remove("restricted_done")
                  .putLong("last_vc", vc)
                  .apply();
            }
        } catch (Throwable ignored) {}
    }

    public static long versionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode needs API 28; older devices fall back to the int field.
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    public static String version(Context c) {
        // Produces e.g. "Version 1.4 (27)"; any failure yields an empty string.
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return new StringBuilder("Version ").append(pi.versionName).append(" (")
                    .append(Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode)
                    .append(")").toString();
        } catch (Throwable t) { return ""; }
    }

    /** Fixes the first missing piece and returns a hint for the user, or null when all is set. */
    public static String fixFirst(Activity a) {
        // Fixes at most one thing per call, in a fixed order: camera, then accessibility, then the
        // bound service. Call again after each return.
        if (!camera(a)) {
            fixCamera(a);
            return "Allow the camera so the app can see your hand.";
        }
        if (!accessibility(a)) {
            openAccessibility(a);
            return "Switch on Palmline in Accessibility, then come back.";
        }
        // Enabled in settings but never bound; reopening the page is the only nudge offered.
        if (!a11yRunning()) {
            openAccessibilityQuiet(a, null);
            return NOT_STARTED;
        }
        return null;
    }

    /** Asks for the camera once; after a permanent denial, sends the user to App info. */
    public static void fixCamera(Activity a) {
        // cam_asked plus no rationale is read as a permanent denial. Before the first request the
        // rationale is also false, which is why the marker is needed.
        if (Prefs.sp(a).getBoolean("cam_asked", false)
                && !a.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            openAppInfo(a, "Tap Permissions \u203a Camera \u203a Allow only while using the app.");
        } else {
            // Marked before requesting, so even a dismissed dialog counts as asked.
            Prefs.put(a, "cam_asked", true);
            // Request code 1; the result arrives in the activity's onRequestPermissionsResult.
            a.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    public static void fixNotifications(Activity a) {
        boolean asked = Prefs.sp(a).getBoolean("notif_asked", false);
        // Below API 33 this always opens the notification settings. From 33 it requests (code 2)
        // until a denial without rationale.
        if (Build.VERSION.SDK_INT >= 33
                && (!asked || a.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            Prefs.put(a, "notif_asked", true);
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
        } else {
            Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", a.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            go(a, i, "Switch notifications on.");
        }
    }

    /** Picks the flow up again after the user returns from the restricted-settings screen. */
    public static boolean continueAfterRestricted(Activity a) {
        SharedPreferences sp = Prefs.sp(a);
        // The marker is consumed once, so returning twice does not reopen settings.
        if (!sp.getBoolean("restricted_opened", false)) return false;
        sp.edit().remove("restricted_opened").putBoolean("restricted_done", true).apply();
        // If accessibility is already on, this call also clears the restricted_done just written.
        if (accessibility(a)) return false;
        openAccessibilityQuiet(a, "Now tap Palmline and switch it on.");
        return true;
    }

    // ---------------------------------------------------------------------
    // Deep links
    // ---------------------------------------------------------------------

    /** Opens the accessibility settings with instructions for the user. */
    public static void openAccessibility(final Activity a) {
        openAccessibilityQuiet(a, "Tap Palmline (under Installed or Downloaded apps) "
                + "and switch it on.");
    }

    /**
     * Opens our service's accessibility page directly on Android 13+, else the
     * accessibility list with our component highlighted.
     */
    public static void openAccessibilityQuiet(Activity a, String toast) {
        // Set before launching, so the marker exists even if the launch fails.
        Prefs.put(a, "a11y_opened", true);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Intent i = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS");
                i.putExtra("android.intent.extra.COMPONENT_NAME", a11yComponent(a).flattenToString());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                a.startActivity(i);
                // Only whether a toast was given matters here. The shown text is fixed and ignores
                // the argument.
                if (toast != null) {
                    Toast.makeText(a, "Switch Palmline on.", Toast.LENGTH_LONG).show();
                }
                return;
            } catch (Throwable ignored) {}
        }
        Intent i = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        String comp = a11yComponent(a).flattenToString();
        Bundle args = new Bundle();
        // The key goes both directly on the intent and inside the args bundle, so the list can
        // scroll to and highlight our entry.
        args.putString(":settings:fragment_args_key", comp);
        i.putExtra(":settings:fragment_args_key", comp);
        i.putExtra(":settings:show_fragment_args", args);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // NO_HISTORY keeps the settings page from lingering in the back stack after the user
        // leaves it.
        go(a, i, toast);
    }

    public static void openAppInfo(Activity a, String toast) {
        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + a.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        go(a, i, toast);
    }

    /** Sends the user to App info to allow restricted settings, unless accessibility is already on. */
    public static void openRestricted(Activity a) {
        // No marker is written when nothing needs allowing.
        if (accessibility(a)) return;
        // Written before leaving, so continueAfterRestricted can resume on return.
        Prefs.put(a, "restricted_opened", true);
        openAppInfo(a, "Tap \u22ee (top right) \u203a Allow restricted settings, then come back here.");
    }

    /** Starts the intent, falling back to the main Settings screen, then shows the toast. */
    private static void go(Activity a, Intent i, String toast) {
        // If even the main Settings screen fails, nothing opens, but the toast is still shown.
        try {
            a.startActivity(i);
        } catch (Throwable t) {
            try {
                a.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {}
        }
        if (toast != null) {
            Toast.makeText(a, toast, Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------------
    // Help info
    // ---------------------------------------------------------------------

    public static void copyInfo(Activity a) {
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Palmline setup info", info(a)));
            Toast.makeText(a, "Setup info copied. Paste it into your message.", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            // getMessage() may be null, giving "Couldn't copy: null".
            Toast.makeText(a, "Couldn't copy: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** A plain-text report of the device and of every setup check. */
    public static String info(Context c) {
        // ready is computed inline rather than through ready(), so building the report never
        // clears the setup markers it prints.
        StringBuilder sb = new StringBuilder("Palmline ").append(version(c))
                .append("\nAndroid SDK ").append(Build.VERSION.SDK_INT).append(" (").append(Build.VERSION.RELEASE)
                .append(") ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\ncamera=").append(camera(c)).append(" notifications=").append(notifications(c))
                .append("\na11yRunning=").append(a11yRunning())
                .append(" inSecureSetting=").append(a11yInSecureSetting(c))
                .append(" inManager=").append(a11yInManager(c))
                .append(" ready=").append(camera(c) && (a11yRunning() || a11yEnabledInSettings(c)))
                .append("\ngesturesRunning=").append(GestureService.running)
                .append(" lastProblem=").append(GestureService.lastProblem).append('\n');
        String enabledFlag = "error";
        try {
            // -1 when the value is unset; "error" stays when reading throws.
            enabledFlag = String.valueOf(
                    Settings.Secure.getInt(c.getContentResolver(), "accessibility_enabled", -1));
        } catch (Throwable ignored) {}
        sb.append("ACCESSIBILITY_ENABLED=").append(enabledFlag)
          .append("\nENABLED_ACCESSIBILITY_SERVICES=").append(enabledServicesRaw(c)).append('\n');
        StringBuilder ids = new StringBuilder();
        try {
            AccessibilityManager am = (AccessibilityManager)
                    c.getSystemService(Context.ACCESSIBILITY_SERVICE);
            for (AccessibilityServiceInfo s
                    : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                ids.append(s.getId());
                ids.append(' ');
            }
        } catch (Throwable t) {
            ids.append("error ");
            ids.append(t);
        }
        // trim() drops the trailing separator space.
        sb.append("managerEnabled=").append(ids.toString().trim())
          .append("\nourComponent=").append(a11yComponent(c).flattenToString())
          .append("\nflags restricted_opened=");
        SharedPreferences sp = Prefs.sp(c);
        return sb.append(sp.getBoolean("restricted_opened", false))
                .append(" restricted_done=").append(sp.getBoolean("restricted_done", false))
                .append(" a11y_opened=").append(sp.getBoolean("a11y_opened", false))
                .append('\n').toString();
    }

}
