/*
 * Adapts the platform thermal status callback by passing each new status code, with the stored
 * service, to a static GestureService handler.
 */
package site.synoria.gestures;

import android.os.PowerManager;

/** Forwards thermal status changes to the gesture service. */
public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {

    public final GestureService service;

    public ThermalStatusListener(GestureService service) {
        this.service = service;
    }

    @Override public final void onThermalStatusChanged(int status) {
        GestureService.handleThermalStatus(service, status);
    }
}
