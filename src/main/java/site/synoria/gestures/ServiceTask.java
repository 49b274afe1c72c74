/*
 * Runnable that carries a deferred call: kind 0 stops a HandTracker with its HandlerThread, any
 * other kind passes a String message to GestureService.
 */
package site.synoria.gestures;

import android.os.HandlerThread;

public final class ServiceTask implements Runnable {
    public ServiceTask(Object subject, Object argument, int kind) {
        this.kind = kind;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Casts happen only here, so a subject or argument of the wrong type throws
        // ClassCastException when the task runs, not when it is built.
        switch (kind) {
            case 0:
                HandTracker.stopTracker((HandTracker) subject, (HandlerThread) argument);
                return;
            default:
                GestureService.handleMessage((GestureService) subject, (String) argument);
                return;
        }
    }

    public final int kind;
    public final Object subject;
    public final Object argument;
}
