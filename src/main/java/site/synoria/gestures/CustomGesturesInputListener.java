/*
 * Forwards a dialog click for one row to the rename or record-again handler, along with one extra
 * untyped value that handler takes.
 */
package site.synoria.gestures;

import android.content.DialogInterface;
import android.widget.EditText;

/** Dialog listener carrying an extra value: the EditText (mode 0) or a
 *  String (mode 1). */
public final class CustomGesturesInputListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final CustomGesturesActivity activity;
    public final int index;
    /**
     * Must be an EditText when mode is 0 and a String for any other mode; a mismatch makes the
     * cast in onClick throw ClassCastException.
     */
    public final Object value;

    public CustomGesturesInputListener(CustomGesturesActivity activity, int index, Object value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
        this.value = value;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                CustomGesturesActivity.applyRename(activity, index, (EditText) value, dialog, which);
                break;
            }
            default: {
                CustomGesturesActivity.onRecordAgainClick(activity, index, (String) value, dialog, which);
                break;
            }
        }
    }
}
