/*
 * Routes one view's clicks to an onboarding activity: mode 0 calls its done handler and any other
 * mode calls its close handler.
 */
package site.synoria.gestures;

import android.view.View;

/** Click listener for onboarding; mode selects the action. */
public final class OnboardingClickListener implements View.OnClickListener {
    public final int mode;
    public final OnboardingActivity activity;

    public OnboardingClickListener(OnboardingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.onDoneClicked(view);
                break;
            // Every mode other than 0, negatives included, takes the close action.
            default:
                activity.onCloseClicked(view);
                break;
        }
    }
}
