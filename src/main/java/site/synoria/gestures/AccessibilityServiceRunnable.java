/*
 * Runs one of three GestureAccessibilityService tasks when posted, picked by the mode fixed at
 * construction.
 */
package site.synoria.gestures;

/** Runnable posted by the accessibility service; mode selects the task. */
public final class AccessibilityServiceRunnable implements Runnable {

    public final int mode;
    public final GestureAccessibilityService service;

    public AccessibilityServiceRunnable(GestureAccessibilityService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override public final void run() {
        // Mode 0 calls an instance method; any mode besides 0 and 1 runs the screenshot action.
        switch (mode) {
            case 0: service.hidePreview(); break;
            case 1: GestureAccessibilityService.invokeHideOverlays(service); break;
            default: GestureAccessibilityService.invokeScreenshotAction(service); break;
        }
    }
}
