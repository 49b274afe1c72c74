/*
 * Builds the setup screen entirely in code: a scrolling column with a live checklist card, cards
 * that explain the gestures and install warnings, a hint line and two buttons. The checklist runs
 * only between onResume and onPause, and calls update() whenever one of its rows changes, so the
 * primary button's label follows Setup.ready. Pressing that button either starts the gesture
 * service and closes the screen, or shows which step to fix first. Regaining focus and receiving
 * permission results both re-check the checklist, because the user may have changed settings in
 * another screen.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class OnboardingActivity extends Activity {

    private Checklist checklist;
    private Button done;
    private TextView hint;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Written as soon as the screen is created, before any step is done, so the flag means the
        // screen was shown, not that setup finished.
        Prefs.put(this, "onboarded", true);

        ScrollView sv = new ScrollView(this);
        LinearLayout root = Ui.col(this);
        int p = Ui.dp(this, 18);
        root.setPadding(p, Ui.dp(this, 28), p, Ui.dp(this, 40));
        sv.addView(root);
        setContentView(sv);
        root.addView(Ui.text(this, "Set up hand gestures", 24, true));
        root.addView(Ui.text(this, Setup.version(this), 13, false));
        root.addView(Ui.text(this,
                "Fix each \u2717 below. This screen updates by itself when you come back. The camera only runs while gestures are switched on.",
                15, false));

        // the checklist calls back whenever one of its rows changes
        ViewGroup steps = Ui.card(this);
        // The field is assigned inside the expression. The checklist is first started in onResume,
        // after done has been created further down.
        steps.addView((checklist = new Checklist(this, this::update)).view);
        root.addView(steps);

        ViewGroup gestures = Ui.card(this);
        gestures.addView(Ui.text(this, "The gestures", 16, true));
        gestures.addView(Ui.text(this,
                "\u270c\ufe0f Two fingers: move the dot\n\u270a Quick fist (close and open): select\n\ud83e\udd0f Pinch and hold: long press \u00b7 pinch and move: drag\n\u270b Open palm, hold: Home\n\u270b Quick hand swipe left / right / up / down: scroll that way\n\ud83d\udc48 Fist with thumb sticking out left, hold: Back\nChange what each one does, or turn on extras, in settings.",
                13, false));
        root.addView(gestures);

        ViewGroup restricted = Ui.card(this);
        restricted.addView(Ui.text(this, "Accessibility switch greyed out?", 16, true));
        restricted.addView(Ui.text(this,
                "Android 13 and newer does this for apps installed from a download. 1) Tap Fix and tap Airhand Controls once (it says \"Restricted setting\", tap OK). 2) Tap \"Allow restricted settings\", then \u22ee at the top right \u203a Allow restricted settings. 3) Tap Fix again and switch it on.",
                13, false));
        root.addView(restricted);

        ViewGroup install = Ui.card(this);
        install.addView(Ui.text(this, "About installing from airhand.example", 16, true));
        install.addView(Ui.text(this,
                "Because this app comes from airhand.example and not the Play Store, Google Play Protect may show \"unsafe app\" or \"app scan\" warnings. Choose \"More details\" then \"Install anyway\", or tap \"Scan app\". The app has no internet permission, so it can't send anything anywhere.",
                13, false));
        root.addView(install);

        // Starts empty and is filled only by primary() when setup is not ready yet.
        hint = Ui.text(this, "", 14, false);
        hint.setPadding(0, Ui.dp(this, 10), 0, 0);
        root.addView(hint);

        // Created with an empty label; update() sets it on the first onResume.
        root.addView(done = Ui.button(this, "", true, v -> primary()));
        root.addView(Ui.button(this, "Back", false, v -> finish()));
    }

    private void update() {
        done.setText(Setup.ready(this) ? "Done, turn gestures on" : "Fix the next step");
    }

    private void primary() {
        if (Setup.ready(this)) {
            // Clears any earlier problem the service recorded, so the fresh start does not report
            // a stale one.
            GestureService.lastProblem = null;
            GestureService.start(this);
            finish();
        } else {
            hint.setText(Setup.fixFirst(this));
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Settings are migrated before the checklist starts, so its first check sees the migrated
        // values.
        Setup.migrate(this);
        Setup.continueAfterRestricted(this);
        checklist.start();
        // Runs after start() so the label matches the state the checklist just read.
        update();
    }

    @Override public void onPause() {
        super.onPause();
        // Stopped while paused, so the checklist's callbacks reach update() only while the screen
        // is in front.
        checklist.stop();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            // Focus can come back without a pause, for example after a system dialog closes, so
            // the checklist is refreshed here too.
            checklist.refresh();
            update();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        // The codes and results are not read; the checklist re-checks every step itself.
        checklist.refresh();
        update();
    }

    // Entry points of OnboardingClickListener and ActivityRelay: each hands on.
    public void onDoneClicked(View v) { primary(); }
    public void onCloseClicked(View v) { finish(); }
    public void refreshDoneLabel() { update(); }
}
