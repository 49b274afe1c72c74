/*
 * Builds the setup status panel: one row each for accessibility, camera, notifications and overlay
 * permission, plus a link that copies setup info, with a Fix button on rows that are not
 * satisfied. refresh reads the current state from Setup and Prefs and rebuilds the panel only when
 * that state differs from the last one shown. start registers settings observers and an
 * accessibility-state listener that call refresh, and stop removes them, so the owner pairs the
 * two. Button clicks are handed to Setup helpers.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Setup status list with fix buttons, kept in sync with accessibility and settings changes. */
final class Checklist {
    private final Activity activity;
    private final Changed onChange;
    /**
     * Container filled by refresh; the owner places it in its layout, and each rebuild empties and
     * refills it.
     */
    final LinearLayout view;
    /**
     * Handler on the main looper, so settings-change callbacks run refresh on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver observer;
    private AccessibilityManager.AccessibilityStateChangeListener amListener;
    /**
     * Last state string painted, compared in refresh to skip rebuilds that would show the same
     * thing.
     */
    private String signature = "";

    public Checklist(Activity activity, Changed onChange) {
        this.activity = activity;
        this.onChange = onChange;
        this.view = Ui.col(activity);
    }

    private void openAccessibilityQuiet(View unused) {
        Setup.openAccessibilityQuiet(activity, null);
    }

    /**
     * Adds one status row as the newest child of view: a check or cross label that takes the spare
     * width, a 96dp action button only when the item is not ok and an action is given, and an
     * optional smaller detail line below.
     */
    private void row(String title, boolean ok, String action,
                     View.OnClickListener click, String detail) {
        LinearLayout row = Ui.col(activity);
        row.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 4));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = Ui.text(activity, (ok ? "✓  " : "✗  ") + title, 16, true);
        label.setTextColor(ok ? 0xFF7CF0B0 : 0xFFFFB4A8);
        top.addView(label, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!ok && action != null) {
            Button b = Ui.button(activity, action, true, click);
            b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(activity, 96),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            top.addView(b);
        }
        row.addView(top);
        if (detail != null) {
            TextView sub = Ui.text(activity, detail, 13, false);
            sub.setAlpha(0.9f);
            row.addView(sub);
        }
        view.addView(row);
    }

    private void fixNotifications(View unused) { Setup.fixNotifications(activity); }

    private void fixCamera(View unused) { Setup.fixCamera(activity); }

    private void openAccessibility(View unused) { Setup.openAccessibility(activity); }

    private void openRestricted(View unused) { Setup.openRestricted(activity); }

    private void copyInfo(View unused) { Setup.copyInfo(activity); }

    // Entry points of ChecklistClickListener: each hands on to the fix above.
    public static void onOpenAccessibilityQuiet(Checklist c, View v) { c.openAccessibilityQuiet(v); }
    public static void onOpenAccessibility(Checklist c, View v) { c.openAccessibility(v); }
    public static void onOpenRestricted(Checklist c, View v) { c.openRestricted(v); }
    public static void onFixCamera(Checklist c, View v) { c.fixCamera(v); }
    public static void onFixNotifications(Checklist c, View v) { c.fixNotifications(v); }
    public static void onCopyInfo(Checklist c, View v) { c.copyInfo(v); }

    /**
     * Secondary button for extra actions, with a 44dp minimum height as a touch target.
     */
    private Button small(String label, View.OnClickListener onClick) {
        Button b = Ui.button(activity, label, false, onClick);
        b.setTextSize(14);
        b.setMinHeight(Ui.dp(activity, 44));
        return b;
    }

    /** Rebuild the list; repaint only when the displayed state changed. */
    public void refresh() {
        boolean a11ySecure = Setup.a11yEnabledInSettings(activity);
        boolean a11yRunning = Setup.a11yRunning();
        boolean camera = Setup.camera(activity);
        boolean notifications = Setup.notifications(activity);
        // Runs on every refresh, even one that repaints nothing, as soon as either check finds
        // accessibility enabled.
        if (a11ySecure || a11yRunning) Setup.clearSetupFlags(activity);
        boolean restrictedAllowed = Prefs.sp(activity).getBoolean("restricted_opened", false)
                || Prefs.sp(activity).getBoolean("restricted_done", false);
        boolean a11yOpened = Prefs.sp(activity).getBoolean("a11y_opened", false);
        // Six booleans joined with bars, for example true|false|true|true|false|false; a change in
        // any one of them forces a full rebuild. It always contains bars, so it never equals the
        // empty starting value.
        String sig = a11ySecure + "|" + a11yRunning + "|" + camera + "|"
                + notifications + "|" + restrictedAllowed + "|" + a11yOpened;
        // Equal state means no rebuild and no onChange call.
        if (sig.equals(signature)) return;
        signature = sig;
        view.removeAllViews();
        view.addView(Ui.text(activity, "Status", 17, true));

        // Accessibility
        if (!a11yRunning && !a11ySecure) {
            // Three hints: restricted settings already allowed; on API 33 and up once the
            // accessibility screen was opened before, point to the restricted-settings button;
            // otherwise the basic steps.
            String hint = restrictedAllowed
                    ? "Restricted settings are allowed. Tap Fix and switch "
                        + "Example App on."
                    : (Build.VERSION.SDK_INT >= 33 && a11yOpened)
                    ? "Switch greyed out or \"Restricted setting\"? Tap "
                        + "\"Allow restricted settings\" below, then Fix again."
                    : "Tap Fix \u203a Example App (under Installed or "
                        + "Downloaded apps) \u203a switch it on.";
            row("Accessibility is off", false, "Fix", this::openAccessibility, hint);
            if (Build.VERSION.SDK_INT >= 33 && !restrictedAllowed) {
                // The extra button goes into the row just added, which row left as the last child
                // of view.
                LinearLayout last = (LinearLayout) view.getChildAt(view.getChildCount() - 1);
                last.addView(small("Allow restricted settings", this::openRestricted));
            }
        } else {
            // Enabled in settings but not running counts as not ok yet passes no action, so no Fix
            // button shows; a separate button below opens the accessibility screen quietly
            // instead.
            row(a11yRunning ? "Accessibility on" : "Accessibility on, not started yet",
                    a11yRunning, null, null,
                    a11yRunning ? null : Setup.NOT_STARTED);
            if (!a11yRunning) {
                LinearLayout last = (LinearLayout) view.getChildAt(view.getChildCount() - 1);
                last.addView(small("Open Example App in Accessibility",
                        this::openAccessibilityQuiet));
            }
        }
        // row adds the Fix button only when the item is not ok, so a granted item shows just the
        // check.
        row(camera ? "Camera allowed" : "Camera not allowed", camera,
                "Fix", this::fixCamera,
                camera ? null : "Tap Fix and choose \"While using the app\".");
        row(notifications ? "Notifications on" : "Notifications off (optional)",
                notifications, "Fix", this::fixNotifications,
                notifications ? null : "Shows a notification with Pause and Turn off "
                    + "while gestures run.");
        row("Display over apps: not needed", true, null, null,
                "Nothing to allow here. This app never asks for it; the cursor "
                    + "comes with Accessibility.");
        LinearLayout foot = new LinearLayout(activity);
        foot.setGravity(Gravity.END);
        TextView copy = Ui.text(activity, "Copy setup info", 13, false);
        copy.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), 0, Ui.dp(activity, 4));
        copy.setPaintFlags(copy.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        copy.setOnClickListener(this::copyInfo);
        foot.addView(copy);
        view.addView(foot);
        // Fires only after a real rebuild.
        if (onChange != null) onChange.run();
    }

    /** Observe secure-setting + state changes and repaint the list. */
    public void start() {
        // Calls refresh for any change to either watched secure setting.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                refresh();
            }
        };
        // Registration failures are swallowed; the panel still paints once below, just without
        // live updates.
        try {
            activity.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                    false, observer);
            activity.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED),
                    false, observer);
        } catch (Throwable ignored) {
        }
        try {
            AccessibilityManager am = (AccessibilityManager)
                    activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Any accessibility on/off change triggers refresh, whose signature check drops
            // repeats.
            amListener = enabled -> refresh();
            am.addAccessibilityStateChangeListener(amListener);
        } catch (Throwable ignored) {
        }
        // Force a full repaint.
        signature = "";
        refresh();
    }

    /**
     * Unregisters whatever start registered; the null checks make stop a no-op before start or on
     * a second call.
     */
    public void stop() {
        try {
            if (observer != null) activity.getContentResolver().unregisterContentObserver(observer);
        } catch (Throwable ignored) {
        }
        try {
            if (amListener != null) {
                AccessibilityManager am = (AccessibilityManager)
                        activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                am.removeAccessibilityStateChangeListener(amListener);
            }
        } catch (Throwable ignored) {
        }
        observer = null;
        amListener = null;
    }

    /**
     * Callback run after each rebuild that changed the panel.
     */
    public interface Changed {
        void run();
    }

}
