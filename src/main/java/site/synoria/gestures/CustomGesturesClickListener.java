/*
 * Binds a row index to a click so the custom gestures activity knows which row to rename, delete
 * or test; the mode picks which.
 */
package site.synoria.gestures;

import android.view.View;

/** Click listener for a custom gesture row; mode selects the row action. */
public final class CustomGesturesClickListener implements View.OnClickListener {

    public final int mode;
    public final CustomGesturesActivity activity;
    /**
     * The row's position, fixed when the listener is made and passed unchanged to each handler.
     */
    public final int index;

    public CustomGesturesClickListener(CustomGesturesActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: CustomGesturesActivity.onRowRenameClick(activity, index, view); break;
            case 1: CustomGesturesActivity.onRowDeleteClick(activity, index, view); break;
            default: CustomGesturesActivity.onRowTestClick(activity, index, view); break;
        }
    }
}
