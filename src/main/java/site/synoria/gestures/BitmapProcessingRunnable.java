/*
 * Carries a bitmap and two float arrays into one of two static GestureService handlers when run;
 * which constructor overload is used fixes the mode, and the overloads differ only in argument
 * order.
 */
package site.synoria.gestures;

import android.graphics.Bitmap;

/** Hands a bitmap and two float arrays to the gesture service; the
 *  constructor used picks the handler. */
public final class BitmapProcessingRunnable implements Runnable {

    public final int mode;
    public final GestureService service;
    public final Bitmap frame;
    public final float[] x;
    public final float[] y;

    /**
     * The frame-first argument order sets mode 0, so run() calls handleFrame.
     */
    public BitmapProcessingRunnable(GestureService service, Bitmap frame, float[] x, float[] y) {
        this.mode = 0;
        this.service = service;
        this.frame = frame;
        this.x = x;
        this.y = y;
    }

    /**
     * The arrays-first order sets mode 1, which run() sends to handleFrameResult; both handlers
     * get the arguments in the same order.
     */
    public BitmapProcessingRunnable(GestureService service, float[] x, Bitmap frame, float[] y) {
        this.mode = 1;
        this.service = service;
        this.x = x;
        this.frame = frame;
        this.y = y;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                GestureService.handleFrame(service, frame, x, y);
                break;
            }
            default: {
                GestureService.handleFrameResult(service, frame, x, y);
                break;
            }
        }
    }
}
