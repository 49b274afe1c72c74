package site.synoria.gestures;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/** Draws the dot and the overlays, and performs the gestures' taps, swipes and global actions. */
public class GestureAccessibilityService extends AccessibilityService {

    private static volatile GestureAccessibilityService instance;

    /** The connected service, or null. */
    public static GestureAccessibilityService get() { return instance; }

    /** The dot. */
    public static final class CursorView extends View {
        public CursorView(Context c) { super(c); }
    }

    /** Camera frame with the hand points and status lines. */
    public static final class PreviewView extends View {
        public PreviewView(Context c) { super(c); }
        public void setShowFps(boolean show) {}
        public void set(Bitmap frame, float[] x, float[] y, float value, boolean hand, String[] labels) {}
        public void flash(int color, long ms) {}
    }

    public void hidePreview() {}

    static void invokeHideOverlays(GestureAccessibilityService s) {}
    static void invokeScreenshotAction(GestureAccessibilityService s) {}
    static void invokePageBack(GestureAccessibilityService s, View v) {}
    static void invokeCloseLauncher(GestureAccessibilityService s, View v) {}
    static void invokePageForward(GestureAccessibilityService s, View v) {}

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}
}
