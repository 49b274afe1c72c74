/*
 * Click listener that forwards the click and its view to one MainActivity action chosen by kind,
 * so a single class serves every button.
 */
package site.synoria.gestures;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public ActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 5 each open a screen or run one action; any other value, negative included,
        // calls onResetDefaults.
        switch (kind) {
            case 0:
                MainActivity.openGuide(activity, view);
                return;
            case 1:
                MainActivity.openOnboarding(activity, view);
                return;
            case 2:
                MainActivity.openCustomGestures(activity, view);
                return;
            case 3:
                MainActivity.openTeach(activity, view);
                return;
            case 4:
                MainActivity.retrainGesture(activity, view);
                return;
            case 5:
                MainActivity.showResetDialog(activity, view);
                return;
            default:
                MainActivity.onResetDefaults(activity, view);
                return;
        }
    }

    public final int kind;
    public final MainActivity activity;
}
