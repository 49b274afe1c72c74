/*
 * Routes a view click to one of three static GestureAccessibilityService handlers, chosen by the
 * mode fixed at construction and given the stored service and the clicked view.
 */
package site.synoria.gestures;

import android.view.View;

/** Click listener for the accessibility service's views; mode selects the action. */
public final class AccessibilityClickListener implements View.OnClickListener {

    public final int mode;
    public final GestureAccessibilityService service;

    public AccessibilityClickListener(GestureAccessibilityService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override public final void onClick(View view) {
        // Any mode other than 0 or 1 falls through to the page-forward handler.
        switch (mode) {
            case 0: GestureAccessibilityService.invokePageBack(service, view); break;
            case 1: GestureAccessibilityService.invokeCloseLauncher(service, view); break;
            default: GestureAccessibilityService.invokePageForward(service, view); break;
        }
    }
}
