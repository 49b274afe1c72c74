/*
 * Sends a click on the custom gestures screen to its stop, add or back handler, chosen by the
 * constructor's mode and given the activity and the view.
 */
package site.synoria.gestures;

import android.view.View;

/** Click listener for the custom gestures screen's own buttons; mode selects the action. */
public final class CustomGesturesActionListener implements View.OnClickListener {

    public final int mode;
    public final CustomGesturesActivity activity;

    public CustomGesturesActionListener(CustomGesturesActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: CustomGesturesActivity.onStopClick(activity, view); break;
            case 1: CustomGesturesActivity.onAddClick(activity, view); break;
            // Any mode other than 0 or 1 acts as back.
            default: CustomGesturesActivity.onBackClick(activity, view); break;
        }
    }
}
