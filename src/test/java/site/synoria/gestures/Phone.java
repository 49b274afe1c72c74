/*
 * Brings the Robolectric phone to a set-up state: the camera and notification permissions are
 * granted, one front-facing camera is registered under id "1", and the gesture accessibility
 * service is built and connected. ready returns that service so a test can read the global actions
 * it performed and destroy it when done.
 */
package site.synoria.gestures;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The phone as a user has it once set up: camera granted, a front camera, the service connected. */
final class Phone {
    private Phone() {}

    static GestureAccessibilityService ready() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        GestureAccessibilityService a11y = Robolectric.setupService(GestureAccessibilityService.class);
        a11y.onServiceConnected();
        return a11y;
    }
}
