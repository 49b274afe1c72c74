/*
 * Posted to redraw the cursor view or refresh the main screen's status; the target's type must fit
 * the mode.
 */
package site.synoria.gestures;

import android.view.KeyEvent;

/** Redraws the cursor view (mode 0) or refreshes the main screen's status. */
public final class CursorRefreshRunnable implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;

    public CursorRefreshRunnable(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void run() {
        switch (mode) {
            // The cast throws ClassCastException if a mode 0 target is not a CursorView.
            case 0: ((GestureAccessibilityService.CursorView) target).invalidate(); break;
            default: MainActivity.refreshStatus((MainActivity) target); break;
        }
    }
}
