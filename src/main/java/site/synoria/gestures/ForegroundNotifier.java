package site.synoria.gestures;

import android.app.Notification;

/** Starts the service in the foreground as a camera service (type 64), notification id 7. */
public abstract class ForegroundNotifier {
    public static void startForegroundCompat(GestureService svc, Notification n) {
        // The three-argument startForeground needs API 29. Any later notify must reuse id 7.
        svc.startForeground(7, n, 64);
    }
}
