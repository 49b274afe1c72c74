/*
 * Adjusts window layout params so the window fits no inset types or sides and ignores inset
 * visibility when fitting.
 */
package site.synoria.gestures;

public abstract class WindowInsetsHelper {

    public static void clearFitInsetsTypes(android.view.WindowManager.LayoutParams attrs) {
        attrs.setFitInsetsTypes(0);
    }

    public static void clearFitInsetsSides(android.view.WindowManager.LayoutParams attrs) {
        attrs.setFitInsetsSides(0);
    }

    public static void ignoreFitInsetsVisibility(android.view.WindowManager.LayoutParams attrs) {
        attrs.setFitInsetsIgnoringVisibility(true);
    }
}
