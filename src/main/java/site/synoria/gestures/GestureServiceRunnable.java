/*
 * Runs one of two GestureService static tasks when posted: mode 0 runs the scheduled one, any
 * other mode the deferred one.
 */
package site.synoria.gestures;

/** Runnable posted by the gesture service; mode selects the task. */
public final class GestureServiceRunnable implements Runnable {

    public final int mode;
    public final GestureService service;

    public GestureServiceRunnable(GestureService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: GestureService.runScheduled(service); break;
            default: GestureService.runDeferred(service); break;
        }
    }
}
