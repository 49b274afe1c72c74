/*
 * Unit-tests GestureEngine without Android by feeding synthetic hands from Hands.make on a fake
 * clock t that advances 50 ms per frame. The listener appends each action or touch to got as "NAME
 * x,y @t" and keeps the last cursor in x, y and state, so tests compare exact timings and
 * positions. show, feed, move and none are the only way frames reach the engine. cfg is the same
 * object the engine reads, so tests change settings midway and the next frames use them.
 */
package site.synoria.gestures.core;

import static org.junit.Assert.*;
import static site.synoria.gestures.core.HandPose.Pose.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import site.synoria.gestures.core.GestureEngine.Action;
import site.synoria.gestures.core.GestureEngine.Config;
import site.synoria.gestures.core.GestureEngine.Group;
import site.synoria.gestures.core.GestureEngine.Slot;

public class GestureEngineTest {
    /**
     * Shared with the engine, so any field changed in a test takes effect on the following frame.
     */
    private final Config cfg = new Config();
    private final List<String> got = new ArrayList<>();
    private float x, y;
    private int state;
    /**
     * Fake time in ms. It is read by at() when a callback fires, so logged times are the frame
     * times.
     */
    private long t;
    private final GestureEngine e = new GestureEngine(cfg, new GestureEngine.Listener() {
        public void onCursor(float cx, float cy, int s) { x = cx; y = cy; state = s; }
        public void onTouch(int kind, float tx, float ty) { got.add("touch" + kind + at(tx, ty)); }
        public void onAction(Action a, float ax, float ay) { got.add(a + at(ax, ay)); }
    });

    private String at(float ax, float ay) { return String.format(" %.2f,%.2f @%d", ax, ay, t); }

    /** Shows pose p at (cx, cy) every 50 ms for ms (at least one frame). */
    private void show(HandPose.Pose p, float cx, float cy, long ms) { feed(Hands.make(p, cx, cy, 0.25f), ms); }

    /**
     * The do-while sends at least one frame, so ms = 0 still gives one frame. ms = 150 gives
     * frames at t, t+50 and t+100.
     */
    private void feed(float[][] h, long ms) {
        long end = t + ms;
        do { e.onHand(h[0], h[1], h[2], t, 480, 480); t += 50; } while (t < end);
    }

    /**
     * Sends ms / 50 no-hand frames, and none when ms is 0.
     */
    private void none(long ms) { for (long end = t + ms; t < end; t += 50) e.onNoHand(t); }

    /** Moves pose p from (x0, y0) to (x1, y1) in frames 50 ms apart over ms. */
    private void move(HandPose.Pose p, float x0, float y0, float x1, float y1, long ms) {
        // Sends ms / 50 + 1 frames evenly spaced from start to end. Over 50 ms that is two frames:
        // one at the start point and one at the end point.
        for (long i = 0; i <= ms / 50; i++) show(p, x0 + (x1 - x0) * i * 50 / ms, y0 + (y1 - y0) * i * 50 / ms, 0);
    }

    @Test public void twoFingersMoveTheDotOtherShapesLeaveIt() {
        cfg.smoothing = 0; cfg.cursorSpeed = 1;
        move(TWO, 0.5f, 0.5f, 0.54f, 0.48f, 50);
        assertEquals(0.6f, x, 1e-3f); // 2.5 x the hand's travel at speed 1
        assertEquals(0.45f, y, 1e-3f);
        assertEquals(GestureEngine.MOVING, state);
        // POINT, PALM and FIST frames leave the dot at 0.6.
        show(POINT, 0.1f, 0.9f, 450); show(PALM, 0.8f, 0.2f, 0); show(FIST, 0.3f, 0.3f, 0);
        assertEquals(0.6f, x, 1e-3f);
        cfg.cursorSpeed = 2;
        move(TWO, 0.5f, 0.5f, 0.54f, 0.5f, 50);
        // At speed 2 a travel of 0.04 moves the dot by 0.2, taking it from 0.6 to 0.8.
        assertEquals(0.8f, x, 1e-3f);
        cfg.flipX = true; cfg.smoothing = 0.5f;
        // The palm frame moves the new TWO stroke's start without moving the dot.
        show(PALM, 0.5f, 0.5f, 0);
        move(TWO, 0.5f, 0.5f, 0.54f, 0.5f, 50);
        assertEquals(0.7f, x, 1e-3f); // half way to 0.6 with smoothing 0.5
        assertTrue(got.isEmpty());
    }

    /**
     * TWO is held until t 350 and dips at 400, the fist runs from 450 to 550, and TWO returns at
     * 600. SELECT therefore fires at 600, at 0.50,0.50, where the dot was before the dip.
     */
    @Test public void quickFistSelectsWhereTheDotWasAndAHeldFistDoesNothing() {
        show(TWO, 0.5f, 0.5f, 400);
        show(TWO, 0.55f, 0.55f, 0); // the fingertips dip while closing
        show(FIST, 0.5f, 0.55f, 150);
        show(TWO, 0.5f, 0.5f, 0);
        assertEquals(Arrays.asList("SELECT 0.50,0.50 @600"), got);
        got.clear();
        // A fist of 650 ms is too long by default, but counts once calFistMaxMs is 800.
        show(FIST, 0.5f, 0.5f, 650);
        show(TWO, 0.5f, 0.5f, 0);
        assertTrue(got.isEmpty());
        cfg.calFistMaxMs = 800; // calibrated longer
        show(FIST, 0.5f, 0.5f, 650);
        show(TWO, 0.5f, 0.5f, 0);
        assertEquals(1, got.size());
        got.clear();
        // pointing at the camera reads as a fist in 2D; the depth samples say it points
        float[][] f = Hands.make(FIST, 0.5f, 0.5f, 0.25f);
        // The only point sample is taken from this same fist hand, and the fist sample is all
        // ones, so depth reads the 2D fist as a point and no select fires.
        cfg.depth = new PointDepth.Samples();
        cfg.depth.point.add(PointDepth.features(f[0], f[1], f[2], 1f));
        cfg.depth.fist.add(new float[] {1, 1, 1, 1, 1, 1, 1, 1});
        show(TWO, 0.5f, 0.5f, 100);
        feed(f, 150);
        show(TWO, 0.5f, 0.5f, 0);
        assertTrue(got.isEmpty());
    }

    /**
     * The pinch at 300–400 followed by TWO at 450 taps the PINCH slot's BACK. The held pinch from
     * 500 gives touch0 at 1100, 600 ms in. The moving pinch starts a drag at 1600 from the pinch
     * point, moves at 1650 and 1700, and releases when TWO returns at 1750.
     */
    @Test public void pinchTapsLongPressesAndDrags() {
        cfg.set(Slot.PINCH, Action.BACK);
        show(TWO, 0.5f, 0.5f, 300);
        show(PINCH, 0.5f, 0.5f, 150);
        assertEquals(GestureEngine.PRESSED, state);
        show(TWO, 0.5f, 0.5f, 0);
        assertEquals(Arrays.asList("BACK 0.50,0.50 @450"), got);
        got.clear();
        show(PINCH, 0.5f, 0.5f, 1000);
        show(TWO, 0.5f, 0.5f, 0);
        assertEquals(Arrays.asList("touch0 0.50,0.50 @1100"), got); // held still 600 ms, once
        got.clear();
        cfg.smoothing = 0;
        move(PINCH, 0.5f, 0.5f, 0.56f, 0.5f, 150);
        show(TWO, 0.6f, 0.5f, 0);
        assertEquals(Arrays.asList("touch1 0.50,0.50 @1600", "touch2 0.62,0.50 @1650",
            "touch2 0.68,0.50 @1700", "touch3 0.68,0.50 @1750"), got);
    }

    @Test public void palmHoldFiresOnceAndFastSwipesByDirection() {
        // Home fires once, at 1000 ms, however long the palm stays.
        show(PALM, 0.5f, 0.5f, 2000);
        assertEquals(Arrays.asList("HOME 0.50,0.50 @1000"), got);
        show(FIST, 0.5f, 0.5f, 0); // a change of shape re-arms it
        show(PALM, 0.5f, 0.5f, 1100);
        assertEquals(2, got.size());
        got.clear(); none(100);
        move(PALM, 0.7f, 0.5f, 0.4f, 0.5f, 200);
        show(PALM, 0.4f, 0.5f, 1100); // stopping after a swipe is no palm hold
        none(100);
        move(PALM, 0.5f, 0.7f, 0.5f, 0.4f, 200);
        none(100);
        move(PALM, 0.5f, 0.4f, 0.5f, 0.7f, 200);
        none(100);
        move(PALM, 0.3f, 0.5f, 0.6f, 0.5f, 200);
        // Each swipe maps to the direction the hand moves: right to left gives SCROLL_LEFT, and a
        // falling y gives SCROLL_UP.
        assertEquals("[SCROLL_LEFT, SCROLL_UP, SCROLL_DOWN, SCROLL_RIGHT]", names());
        got.clear(); none(100);
        move(PALM, 0.7f, 0.5f, 0.4f, 0.5f, 2000); // slow: neither a swipe nor a still palm
        assertTrue(got.isEmpty());
    }

    /**
     * By default, of these shapes only THUMB_LEFT fires, giving BACK. After ticking the three
     * extras and unticking THUMB_LEFT, the same sequence gives APPS, SCREENSHOT and HOME, while
     * the BACK from the first run stays in the log.
     */
    @Test public void thumbLeftAndTheExtrasOnlyWhenTicked() {
        show(THUMB_LEFT, 0.5f, 0.5f, 500);
        none(50);
        for (HandPose.Pose p : new HandPose.Pose[] {THUMB, THREE, SHAKA}) { show(p, 0.5f, 0.5f, 800); none(50); }
        assertEquals("[BACK]", names());
        for (Group g : new Group[] {Group.THUMB, Group.THREE, Group.SHAKA}) cfg.enabled[g.ordinal()] = true;
        cfg.enabled[Group.THUMB_LEFT.ordinal()] = false;
        for (HandPose.Pose p : new HandPose.Pose[] {THUMB_LEFT, THUMB, THREE, SHAKA}) { show(p, 0.5f, 0.5f, 800); none(50); }
        assertEquals("[BACK, APPS, SCREENSHOT, HOME]", names());
    }

    @Test public void thumbFlickWhilePointingSelects() {
        float[][] out = Hands.pointThumbOut(0.5f, 0.5f, 0.25f);
        show(POINT, 0.5f, 0.5f, 100); feed(out, 100); show(POINT, 0.5f, 0.5f, 0);
        assertEquals("[SELECT]", names());
        cfg.thumbFlick = false;
        show(POINT, 0.5f, 0.5f, 100); feed(out, 100); show(POINT, 0.5f, 0.5f, 0);
        // With flicks off, the second flick adds nothing, so the log keeps only the first SELECT.
        assertEquals(1, got.size());
    }

    /**
     * A template made from a single feature vector of pose p, named after it.
     */
    private static CustomGestures.Template shape(HandPose.Pose p, Action a) {
        float[][] h = Hands.make(p, 0.5f, 0.5f, 0.25f);
        return new CustomGestures.Template(p.name(), p.name(), a, new float[][] {CustomGestures.features(h[0], h[1], 1f)});
    }

    /**
     * SHAKA fires at 400. THREE starts at 450 but fires only at 1100. Once the SHAKA group is
     * ticked, its built-in HOME fires instead of the custom SCREENSHOT.
     */
    @Test public void customShapeHeldFiresAfterCooldownAndABuiltInWins() {
        cfg.custom = Arrays.asList(shape(SHAKA, Action.SCREENSHOT), shape(THREE, Action.BACK));
        show(SHAKA, 0.5f, 0.5f, 450);
        show(THREE, 0.5f, 0.5f, 900);
        assertEquals(Arrays.asList("SCREENSHOT 0.50,0.50 @400", "BACK 0.50,0.50 @1100"), got);
        got.clear();
        cfg.enabled[Group.SHAKA.ordinal()] = true;
        show(SHAKA, 0.5f, 0.5f, 1000);
        assertEquals("[HOME]", names());
    }

    @Test public void recenterGlidesTheDotToTheMiddleAfterHalfASecond() {
        cfg.smoothing = 0;
        move(TWO, 0.5f, 0.5f, 0.6f, 0.5f, 50);
        // A held shape, such as an open palm for Home, leaves the dot where it is.
        show(PALM, 0.5f, 0.5f, 1500);
        // The 0.1 move at speed 1 put the dot at 0.8, and the held palm keeps it there.
        assertEquals(0.8f, x, 1e-3f);
        none(450);
        assertEquals(0.8f, x, 1e-3f);
        none(1000);
        // The dot does not move for 450 ms without a hand, then glides back to the centre within
        // the next second.
        assertEquals(0.5f, x, 1e-3f);
        cfg.recenter = false;
        move(TWO, 0.5f, 0.5f, 0.6f, 0.5f, 50);
        none(1500);
        assertEquals(0.8f, x, 1e-3f);
    }

    @Test public void captureTeachAndTestModeFireNothing() {
        e.startCapture(2000);
        show(PALM, 0.5f, 0.5f, 1500);
        assertTrue(e.isCapturing());
        // 1500 ms at 50 ms per frame gives 30 captured frames.
        assertEquals(30, e.capturedFrames());
        assertEquals(CustomGestures.FEAT, e.capturedFeatures().get(0).length);
        assertEquals(PALM, e.capturedBuiltin());
        assertEquals(1f, e.capturedShare(PALM), 0);
        assertEquals(0f, e.capturedPinchShare(), 0);
        none(600);
        // The no-hand frames take time past the 2000 ms capture, which then ends.
        assertFalse(e.isCapturing());

        e.startTeach(1000);
        show(PINCH, 0.5f, 0.5f, 900);
        assertTrue(e.netStatus().startsWith("pinch ("));
        show(PINCH, 0.5f, 0.5f, 150);
        assertFalse(e.isTeaching());
        List<GestureEngine.TeachFrame> fr = e.teachFrames();
        // The 1000 ms teach window holds 20 frames, even though 21 pinch frames were sent.
        assertEquals(20, fr.size());
        GestureEngine.TeachFrame f = fr.get(0);
        assertEquals(PINCH, f.rule);
        assertEquals(PoseNet.FEAT, f.feat.length);
        assertNotNull(f.depth);
        assertEquals(0.06f, f.gap, 0.01f);
        assertEquals(0.5f, f.hy, 0.1f);
        assertTrue(Teach.good(f, PoseNet.indexOf(PINCH)));
        none(50);
        assertEquals("none", e.netStatus());

        cfg.custom = Arrays.asList(shape(THREE, Action.BACK));
        cfg.testIndex = 0;
        show(THREE, 0.5f, 0.5f, 1000);
        // Testing template 0 with its own shape scores 100, with nothing blocking it. Ticking the
        // built-in THREE makes the test report that group as the blocker, and neither run fires
        // any action.
        assertEquals(100, e.testPct());
        assertNull(e.testBlocked());
        cfg.enabled[Group.THREE.ordinal()] = true;
        show(THREE, 0.5f, 0.5f, 1000);
        assertEquals("three fingers", e.testBlocked());
        assertTrue(got.isEmpty());
    }

    @Test public void keepLearningAddsClearGesturesUpToTheCap() {
        cfg.personal = new PoseNet.Personal();
        // Each 1050 ms palm fires HOME once, and the learned palm samples stop growing at
        // AUTO_MAX.
        for (int i = 0; i < 8; i++) { show(PALM, 0.5f, 0.5f, 1050); none(50); }
        assertEquals(8, got.size());
        assertEquals(PoseNet.Personal.AUTO_MAX, cfg.personal.auto.get(0).size());
        // takeLearned reports new samples once and then resets.
        assertTrue(e.takeLearned());
        assertFalse(e.takeLearned());
        cfg.learn = false;
        show(THUMB_LEFT, 0.5f, 0.5f, 500);
        assertTrue(cfg.personal.auto.get(PoseNet.indexOf(THUMB_LEFT)).isEmpty());
    }

    @Test public void personalSamplesSettleAShapeTheRulesLeaveUnclear() {
        float[][] h = Hands.make(PALM, 0.5f, 0.5f, 0.25f);
        h[1][20] = 0.5f + (-1.3f + 0.5f) * 0.25f; // pinky half bent: neither palm nor three
        feed(h, 1500);
        assertTrue(got.isEmpty());
        cfg.personal = new PoseNet.Personal();
        // One taught sample of this exact hand as class 0 lets the same frames fire the palm's
        // HOME.
        cfg.personal.setTaught(0, Arrays.asList(PoseNet.features(h[0], h[1], h[2], 1f)));
        none(50);
        feed(h, 1500);
        assertEquals("[HOME]", names());
    }

    /**
     * Keeps only the first word of each log entry, for example "[BACK, APPS]".
     */
    private String names() {
        List<String> n = new ArrayList<>();
        for (String s : got) n.add(s.split(" ")[0]);
        return n.toString();
    }
}
