/*
 * Forwards two callbacks to one held activity by casting it: checklist changes refresh an
 * onboarding screen's done label, and preview frames go to a teach screen.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.graphics.Bitmap;

/** Passes service events on to the open screen. */
public final class ActivityRelay implements Checklist.Changed, GestureService.TeachSink {
    public final Activity activity;

    public ActivityRelay(Activity activity) { this.activity = activity; }

    @Override public void run() {
        ((OnboardingActivity) activity).refreshDoneLabel();
    }

    @Override public void onFrame(Bitmap rgba, float[] px, float[] py, String[] labels, float margin) {
        ((TeachActivity) activity).showPreviewFrame(rgba, px, py, labels, margin);
    }
}
