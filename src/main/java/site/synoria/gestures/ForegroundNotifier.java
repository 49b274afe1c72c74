package site.synoria.gestures;

import android.app.Notification;
import android.content.pm.ServiceInfo;

/** Starts the service in the foreground as a camera service, notification id 7. */
public abstract class ForegroundNotifier {
    public static void startForegroundCompat(GestureService svc, Notification n) {
        // The three-argument startForeground needs API 29. Any later notify must reuse id 7.
        svc.startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
    }
}
