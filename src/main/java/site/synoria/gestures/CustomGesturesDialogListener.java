/*
 * Forwards a dialog button click for one custom gesture row to either the action-picked or the
 * delete-confirmed handler, with the row index and the button index.
 */
package site.synoria.gestures;

import android.content.DialogInterface;

/** Dialog listener for a custom gesture row; mode selects the handler. */
public final class CustomGesturesDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final CustomGesturesActivity activity;
    public final int index;

    public CustomGesturesDialogListener(CustomGesturesActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: CustomGesturesActivity.onActionPicked(activity, index, dialog, which); break;
            // Every mode other than 0 treats the click as a delete confirmation.
            default: CustomGesturesActivity.onDeleteConfirmed(activity, index, dialog, which); break;
        }
    }
}
