/*
 * Exercises GestureAccessibilityService directly under Robolectric: get() while connected, the
 * cursor dot overlay, how Actions and touch events become a dispatched stroke or a global action,
 * the screenshot's hiding of overlays, the paged app launcher and the camera preview view.
 * connect() builds and connects a fresh service before each test and reads the full display size
 * into w and h, which turn the service's 0 to 1 screen fractions into pixels. Overlays are read
 * back from the shadow window manager's view list, and strokes from the shadow's list of
 * dispatched gestures, of which the helpers look at the last.
 */
package site.synoria.gestures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.GestureEngine.Action;

@RunWith(RobolectricTestRunner.class)
public class GestureAccessibilityServiceTest {
    private ServiceController<GestureAccessibilityService> ctl;
    private GestureAccessibilityService s;
    private ShadowAccessibilityService sh;
    /**
     * Full display size in pixels; a fraction passed to the service maps to fraction times this,
     * so x 0.25 is expected at w / 4.
     */
    private float w, h;

    @Before public void connect() {
        ctl = Robolectric.buildService(GestureAccessibilityService.class).create();
        s = ctl.get();
        // Connects the service by hand, as the system does after binding; get() and
        // Setup.a11yRunning() depend on it, as the first test shows.
        s.onServiceConnected();
        sh = shadowOf(s);
        DisplayMetrics m = new DisplayMetrics();
        // getRealMetrics gives the whole display, system bars included.
        wm().getDefaultDisplay().getRealMetrics(m);
        w = m.widthPixels;
        h = m.heightPixels;
    }

    private WindowManager wm() { return (WindowManager) s.getSystemService(Context.WINDOW_SERVICE); }
    /**
     * Every view added to the window manager, one per overlay window.
     */
    private List<View> windows() { return ((ShadowWindowManagerImpl) Shadow.extract(wm())).getViews(); }
    /**
     * Runs each task already due on the main looper without moving its clock.
     */
    private static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    /**
     * Fails unless the latest dispatch has exactly one stroke; with nothing dispatched, get(-1)
     * throws instead.
     */
    private GestureDescription.StrokeDescription last() {
        List<ShadowAccessibilityService.GestureDispatch> d = sh.getGesturesDispatched();
        GestureDescription g = d.get(d.size() - 1).description();
        assertEquals(1, g.getStrokeCount());
        return g.getStroke(0);
    }

    /** Start and end point of the last dispatched stroke. */
    private float[] ends() {
        // The shadow keeps the points the path was built from; the first and last are where the
        // finger starts and lifts.
        List<ShadowPath.Point> p = shadowOf(last().getPath()).getPoints();
        ShadowPath.Point a = p.get(0), b = p.get(p.size() - 1);
        return new float[]{a.getX(), a.getY(), b.getX(), b.getY()};
    }

    /**
     * A tap or press is a path whose bounds have zero width and whose left and top lie within 1 px
     * of x, y; the duration must fall in minMs to maxMs inclusive.
     */
    private void assertPointStroke(float x, float y, long minMs, long maxMs) {
        RectF r = new RectF();
        last().getPath().computeBounds(r, true);
        assertEquals(x, r.left, 1); assertEquals(y, r.top, 1); assertEquals(0, r.width(), 0);
        long ms = last().getDuration();
        assertTrue(ms + " ms", ms >= minMs && ms <= maxMs);
    }

    @Test public void getReturnsServiceOnlyWhileConnected() {
        assertSame(s, GestureAccessibilityService.get());
        assertTrue(Setup.a11yRunning());
        ctl.unbind();
        assertNull(GestureAccessibilityService.get());
        assertFalse(Setup.a11yRunning());
    }

    @Test public void dotWindowIsDrawnWhereAndAsTheEngineSays() {
        // One overlay of the accessibility type that lets touches through to the apps below.
        s.showCursor(true);
        assertEquals(1, windows().size());
        GestureAccessibilityService.CursorView dot = (GestureAccessibilityService.CursorView) windows().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dot.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type);
        assertNotEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        HashSet<Integer> colors = new HashSet<>();
        // The same point is drawn for each of the three engine states, each in its own colour; a
        // set of three colours proves they all differ.
        for (int st : new int[]{GestureEngine.MOVING, GestureEngine.STILL, GestureEngine.PRESSED}) {
            // Fractions 0.5, 0.25 put the dot at w / 2, h / 4.
            s.moveCursor(0.5f, 0.25f, st);
            // The shadow canvas records draw calls rather than pixels, so a 10 by 10 bitmap is
            // enough to read the circle's centre.
            Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            dot.draw(c);
            ShadowCanvas.CirclePaintHistoryEvent e = shadowOf(c).getDrawnCircle(0);
            assertEquals(w / 2, e.centerX, 1);
            assertEquals(h / 4, e.centerY, 1);
            colors.add(e.paint.getColor());
        }
        assertEquals(3, colors.size());
        s.showCursor(false);
        assertTrue(windows().isEmpty());
    }

    @Test public void selectTapsAtTheDot() {
        s.perform(Action.SELECT, 0.25f, 0.75f);
        // SELECT at 0.25, 0.75 is a tap at w / 4, 0.75 h lasting 1 to 100 ms.
        assertPointStroke(w / 4, h * 0.75f, 1, 100);
    }

    @Test public void longPressHoldsAtThePoint() {
        s.touch(GestureEngine.LONG_PRESS, 0.5f, 0.5f);
        // A long press stays in place for 500 to 1000 ms.
        assertPointStroke(w / 2, h / 2, 500, 1000);
    }

    @Test public void dragStrokesFromStartToEnd() {
        s.touch(GestureEngine.DRAG_START, 0.2f, 0.3f);
        s.touch(GestureEngine.DRAG_MOVE, 0.5f, 0.5f);
        // Start and move dispatch nothing; the whole drag goes out as one stroke at DRAG_END, from
        // the start point to the end point.
        assertTrue(sh.getGesturesDispatched().isEmpty());
        s.touch(GestureEngine.DRAG_END, 0.8f, 0.6f);
        assertArrayEquals(new float[]{w * 0.2f, h * 0.3f, w * 0.8f, h * 0.6f}, ends(), 1);
    }

    @Test public void scrollsSwipeTheFingerAgainstTheScroll() {
        // The finger moves opposite to the scroll: SCROLL_DOWN starts lower than it ends,
        // SCROLL_RIGHT starts further right, each keeping the other axis fixed.
        s.perform(Action.SCROLL_DOWN, 0, 0);
        float[] e = ends();
        assertTrue(e[1] > e[3] && e[0] == e[2]);
        s.perform(Action.SCROLL_UP, 0, 0);
        e = ends();
        assertTrue(e[1] < e[3] && e[0] == e[2]);
        s.perform(Action.SCROLL_RIGHT, 0, 0);
        e = ends();
        assertTrue(e[0] > e[2] && e[1] == e[3]);
        s.perform(Action.SCROLL_LEFT, 0, 0);
        e = ends();
        assertTrue(e[0] < e[2] && e[1] == e[3]);
    }

    @Test public void backAndHomeAreGlobalActions() {
        s.perform(Action.BACK, 0, 0);
        s.perform(Action.HOME, 0, 0);
        // Global actions are performed in the order asked.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
                sh.getGlobalActionsPerformed());
    }

    @Test public void screenshotHidesOverlaysFirstThenBringsThemBack() {
        s.showCursor(true);
        View dot = windows().get(0);
        // The dot is hidden at once while the screenshot waits, so the capture is taken after the
        // overlay is hidden.
        s.perform(Action.SCREENSHOT, 0, 0);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertTrue(sh.getGlobalActionsPerformed().isEmpty());
        // Within 400 ms the screenshot is taken while the dot is still hidden; within a further 2
        // s the dot is shown again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT), sh.getGlobalActionsPerformed());
        assertEquals(View.INVISIBLE, dot.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    /**
     * Adds v and then all its descendants depth first, parents before children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The clickable launcher view whose text (or whose child's text) is label. */
    private View find(String label) {
        List<View> all = new ArrayList<>();
        collect(windows().get(0), all);
        for (View v : all) {
            if (!v.isClickable()) continue;
            List<View> in = new ArrayList<>();
            collect(v, in);
            // contentEquals compares characters, so styled text matches as well as a plain String.
            for (View t : in) if (t instanceof TextView && label.contentEquals(((TextView) t).getText())) return v;
        }
        return null;
    }

    /**
     * Aims SELECT at the view's centre as screen fractions: a view at x 100 and 200 wide on a 1000
     * px screen gives 0.2.
     */
    private void selectOn(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        s.perform(Action.SELECT, (at[0] + v.getWidth() / 2f) / w, (at[1] + v.getHeight() / 2f) / h);
    }

    @Test public void launcherPagesTilesAndOpensTheSelectedApp() {
        // One app more than a page holds, so the last in label order sits alone on page two.
        int per = GestureAccessibilityService.COLS * GestureAccessibilityService.ROWS;
        for (int i = 0; i < per + 1; i++) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "p" + i;
            ri.activityInfo.name = "p" + i + ".Main";
            // nonLocalizedLabel gives each app a label without resources; the letters after Zz app
            // set the sort order.
            ri.nonLocalizedLabel = "Zz app " + (char) ('a' + i);
            shadowOf(s.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
        s.perform(Action.APPS, 0, 0);
        idle();
        assertEquals(1, windows().size());
        assertNull(find("Zz app " + (char) ('a' + per)));   // sorted last: on the last page
        // While the launcher is open, SCROLL_RIGHT turns to the next page instead of swiping.
        s.perform(Action.SCROLL_RIGHT, 0, 0);
        idle();
        View tile = find("Zz app " + (char) ('a' + per));
        assertNotNull(tile);
        assertTrue(sh.getGesturesDispatched().isEmpty());   // the swipe turned the page, nothing else
        selectOn(find("\u2039 Page back"));
        idle();
        assertNull(find("Zz app " + (char) ('a' + per)));
        s.perform(Action.SCROLL_RIGHT, 0, 0);
        idle();
        selectOn(find("Zz app " + (char) ('a' + per)));
        // Starting an app from a service needs FLAG_ACTIVITY_NEW_TASK, and the launcher closes
        // once the app starts.
        Intent started = shadowOf(s).getNextStartedActivity();
        assertEquals("p" + per + ".Main", started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(windows().isEmpty());
        // Both BACK and APPS close an open launcher, and neither reaches the system as a global
        // action, as the last check shows.
        for (Action close : new Action[]{Action.BACK, Action.APPS}) {
            s.perform(Action.APPS, 0, 0);
            s.perform(close, 0, 0);
            assertTrue(windows().isEmpty());
        }
        assertTrue(sh.getGlobalActionsPerformed().isEmpty());
    }

    @Test public void previewOverlayShowsFramePointsAndLinesUntilHidden() {
        float[] xs = new float[21], ys = new float[21];
        // 21 points all at 0, 0 over a 40 by 30 frame, with one label line.
        s.showPreview(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), xs, ys, new String[]{"hand: open palm"});
        assertEquals(1, windows().size());
        GestureAccessibilityService.PreviewView v = (GestureAccessibilityService.PreviewView) windows().get(0);
        // Gives the view a 100 by 100 size before drawing.
        v.layout(0, 0, 100, 100);
        Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        v.draw(c);
        // One circle per point.
        assertEquals(21, shadowOf(c).getCirclePaintHistoryCount());
        // The label is the last text drawn.
        assertEquals("hand: open palm", shadowOf(c).getDrawnTextEvent(shadowOf(c).getTextHistoryCount() - 1).text);
        s.hidePreview();
        assertTrue(windows().isEmpty());
    }

    @Test public void embeddedPreviewOwnsItsFramesAndFlashes() {
        // A preview view made directly, outside any window, to test its own frame handling and
        // flash.
        GestureAccessibilityService.PreviewView v = new GestureAccessibilityService.PreviewView(s);
        v.setShowFps(false);
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        v.set(first, null, null, 30f, false, new String[]{"a"});
        // Handing over a new frame recycles the previous one, so the view owns each bitmap it is
        // given and the caller must not reuse it.
        v.set(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null, null, 30f, false, new String[]{"a"});
        assertTrue(first.isRecycled());
        v.layout(0, 0, 100, 100);
        // A flash in the given colour lasting 300 ms draws a rect over the frame.
        v.flash(0xFF22C55E, 300);
        Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        v.draw(c);
        assertEquals(1, shadowOf(c).getTextHistoryCount());   // no fps line
        // Just RGB is compared, with alpha masked off.
        assertEquals(0x22C55E, shadowOf(c).getLastDrawnRect().paint.getColor() & 0xFFFFFF);
        // After 400 ms the 300 ms flash has ended, so no rect is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        v.draw(c);
        assertEquals(0, shadowOf(c).getRectPaintHistoryCount());
    }
}
