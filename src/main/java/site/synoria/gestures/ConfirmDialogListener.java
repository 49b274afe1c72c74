/*
 * Serves dialog button clicks for several screens, casting the untyped target to what the mode's
 * handler expects and passing the dialog and button index along.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.content.DialogInterface;

/** Dialog listener shared by several screens; mode selects the target and handler. */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object target;

    public ConfirmDialogListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            // The target must fit the mode: a Runnable for 0, the custom gestures activity for 1,
            // the main activity for 2, any Activity otherwise, or the cast throws.
            case 0: CustomGesturesActivity.runSaveAnyway((Runnable) target, dialog, which); break;
            case 1: CustomGesturesActivity.hidePanelOnDismiss((CustomGesturesActivity) target, dialog, which); break;
            case 2: MainActivity.onTeachReset((MainActivity) target, dialog, which); break;
            default: TeachActivity.onRetrainItemClick((Activity) target, dialog, which); break;
        }
    }
}
