package site.synoria.gestures;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A launcher entry that doesn't take you anywhere: starts or stops the
 * gesture service where you stand, with no screen in the way.
 */
public class ToggleActivity extends Activity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before the ready check, so markers left by another version are cleared first.
        Setup.migrate(this);

        // A running service is always stopped, even if setup has since been lost.
        if (GestureService.running) {
            GestureService.stop(this);
        } else if (Setup.ready(this)) {
            GestureService.start(this);
        } else {
            // Not set up yet — there's nothing sensible to toggle blind.
            startActivity(new Intent(this, OnboardingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Finishes in every branch; this activity never shows a screen.
        finish();
    }
}
