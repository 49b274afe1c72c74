/*
 * Writes a display cutout mode straight into a window's layout params.
 */
package site.synoria.gestures;

public abstract class DisplayCutoutHelper {
    public static void setCutoutMode(android.view.WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
