package site.synoria.gestures;

import android.graphics.Bitmap;

/** Hands a bitmap and two float arrays to the gesture service; the
 *  constructor used picks the handler. */
public final class BitmapProcessingRunnable implements Runnable {

    public final int mode;
    public final GestureService service;
    public final Bitmap cropped;
    public final float[] palmX;
    public final float[] palmY;

    public BitmapProcessingRunnable(GestureService service, Bitmap cropped, float[] palmX, float[] palmY) {
        this.mode = 0;
        this.service = service;
        this.cropped = cropped;
        this.palmX = palmX;
        this.palmY = palmY;
    }

    /**
     * Same types as the first constructor with the first two values swapped. That argument order
     * selects handleFrameResult, so swapping arguments changes the handler.
     */
    public BitmapProcessingRunnable(GestureService service, float[] palmX, Bitmap cropped, float[] palmY) {
        this.mode = 1;
        this.service = service;
        this.palmX = palmX;
        this.cropped = cropped;
        this.palmY = palmY;
    }

    /**
     * Both branches pass the same fields; only the target method differs.
     */
    @Override public final void run() {
        switch (mode) {
            case 0: {
                Bitmap c = cropped;
                GestureService.handleFrame(service, c, palmX, palmY);
                break;
            }
            default: {
                Bitmap c = cropped;
                GestureService.handleFrameResult(service, c, palmX, palmY);
                break;
            }
        }
    }
}
