package site.synoria.gestures.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Turns the 21 hand landmarks of each camera frame into a dot position and gestures. Pure Java:
 * the service feeds frames in and carries out what comes out through {@link Listener}.
 */
public final class GestureEngine {

    /** What a gesture can do. Stored by name(), so renaming a constant changes stored settings. */
    public enum Action { NONE, SELECT, BACK, HOME, SCROLL_LEFT, SCROLL_RIGHT, SCROLL_UP, SCROLL_DOWN, APPS, SCREENSHOT }

    /** Every action a gesture can be set to; custom gestures accept only these. */
    public static final List<Action> CHOICES = Collections.unmodifiableList(Arrays.asList(Action.values()));

    /** The gesture boxes of the main screen, stored as "g_" + name(); the extras start off. */
    public enum Group {
        TAP, LONG_PRESS, DRAG, PALM, SWIPE_LEFT, SWIPE_RIGHT, SWIPE_DOWN, SWIPE_UP, THUMB_LEFT, FIST,
        THUMB(false), THREE(false), SHAKA(false);
        public final boolean defaultOn;
        Group() { this(true); }
        Group(boolean defaultOn) { this.defaultOn = defaultOn; }
    }

    /** A gesture whose action the user picks; the defaults are those the Onboarding text names. */
    public enum Slot {
        PINCH(Group.TAP, Action.NONE), FIST(Group.FIST, Action.SELECT), PALM(Group.PALM, Action.HOME),
        SWIPE_LEFT(Group.SWIPE_LEFT, Action.SCROLL_LEFT), SWIPE_RIGHT(Group.SWIPE_RIGHT, Action.SCROLL_RIGHT),
        SWIPE_DOWN(Group.SWIPE_DOWN, Action.SCROLL_DOWN), SWIPE_UP(Group.SWIPE_UP, Action.SCROLL_UP),
        THUMB_LEFT(Group.THUMB_LEFT, Action.BACK), THUMB(Group.THUMB, Action.APPS),
        THREE(Group.THREE, Action.SCREENSHOT), SHAKA(Group.SHAKA, Action.HOME);
        public final Group group;
        public final Action def;
        Slot(Group group, Action def) { this.group = group; this.def = def; }
        public String prefKey() { return "a_" + name(); }
        /** The slot of a group, null for LONG_PRESS and DRAG, which have no action to pick. */
        public static Slot forGroup(Group g) {
            for (Slot s : values()) if (s.group == g) return s;
            return null;
        }
    }

    /** Kinds of {@link Listener#onTouch}. */
    public static final int LONG_PRESS = 0, DRAG_START = 1, DRAG_MOVE = 2, DRAG_END = 3;
    /** States of {@link Listener#onCursor}. */
    public static final int MOVING = 0, STILL = 1, PRESSED = 2;

    /** What the engine asks of the service; x and y are in 0..1 of the screen. */
    public interface Listener {
        /** Where the dot is and whether it is moving, still or pressed (pinch held). */
        void onCursor(float x, float y, int state);
        /** A long press, or a drag's start, move or end. */
        void onTouch(int kind, float x, float y);
        /** A gesture fired: do its action at x, y (SELECT taps there). */
        void onAction(Action a, float x, float y);
    }

    /** Everything the user can set, plus calibration; new Config() holds the defaults. */
    public static final class Config {
        public int sensitivity = 5, tapSensitivity = 5, customStrictness = 5;
        public float cursorSpeed = 1.2f, smoothing = 0.7f;
        public boolean flipX = false, learn = true, recenter = true, thumbFlick = true;
        public final boolean[] enabled = new boolean[Group.values().length];
        public final Action[] map = new Action[Slot.values().length];
        public List<CustomGestures.Template> custom = new ArrayList<>();
        // Calibration from Teach: NaN (or -1 for the fist) means not calibrated.
        public float calPinchOn, calSwipe, calPointerOut, calFlickIn, calFlickOut;
        public long calFistMaxMs;
        public PoseNet.Personal personal;
        public PointDepth.Samples depth;
        /** Index of the custom gesture being tested, -1 when not testing. */
        public volatile int testIndex = -1;

        public Config() {
            for (Group g : Group.values()) enabled[g.ordinal()] = g.defaultOn;
            resetMap();
            resetCalibration();
        }

        public void set(Slot s, Action a) { map[s.ordinal()] = a; }
        public Action get(Slot s) { return map[s.ordinal()]; }
        public void resetMap() { for (Slot s : Slot.values()) map[s.ordinal()] = s.def; }
        public void resetCalibration() {
            calPinchOn = calSwipe = calPointerOut = calFlickIn = calFlickOut = Float.NaN;
            calFistMaxMs = -1;
        }
    }

    /** One frame recorded while teaching, as Teach reads it. */
    public static final class TeachFrame {
        public long t;
        public float ext, gap, hx, hy, thumb;
        public HandPose.Pose rule;
        public float[] feat, depth;
    }

    private final Config config;
    private final Listener out;

    public GestureEngine(Config config, Listener out) { this.config = config; this.out = out; }

    public Config config() { return config; }

    // ---- static helpers the screens call ----

    /** CHOICES less what the SDK lacks: the screenshot action needs API 28. */
    public static List<Action> choicesFor(int sdk) {
        List<Action> l = new ArrayList<>(CHOICES);
        if (sdk < 28) l.remove(Action.SCREENSHOT);
        return l;
    }

    public static String label(Action a) {
        switch (a) {
            case SELECT: return "Select (tap under the dot)";
            case BACK: return "Back";
            case HOME: return "Home";
            case SCROLL_LEFT: return "Scroll left";
            case SCROLL_RIGHT: return "Scroll right";
            case SCROLL_UP: return "Scroll up";
            case SCROLL_DOWN: return "Scroll down";
            case APPS: return "App launcher";
            case SCREENSHOT: return "Screenshot";
            default: return "Nothing";
        }
    }

    /** A stored name, or the slot's default when it is null or unknown. */
    public static Action parse(String stored, Slot s) {
        if (stored != null) for (Action a : Action.values()) if (a.name().equals(stored)) return a;
        return s.def;
    }

    /** True when stored still holds what 1.5 defaulted the slot to: pinch selected, fist did nothing. */
    public static boolean old15Default(Slot s, String stored) {
        if (s == Slot.PINCH) return Action.SELECT.name().equals(stored);
        if (s == Slot.FIST) return Action.NONE.name().equals(stored);
        return false;
    }

    public static String poseName(HandPose.Pose p) {
        switch (p) {
            case POINT: return "one finger";
            case PINCH: return "pinch";
            case TWO: return "two-finger pointer";
            case THREE: return "three fingers";
            case PALM: return "open palm";
            case FIST: return "fist";
            case THUMB: return "thumb up/down";
            case SHAKA: return "thumb and pinky";
            case THUMB_LEFT: return "thumb left";
            case OTHER: return "other shape";
            default: return "none";
        }
    }

    // ---- frames in ----

    // Times in ms at sensitivity 5; see hold(). The fist default is the Guide's "about half a second".
    private static final long PALM_MS = 1000, THUMB_LEFT_MS = 400, EXTRA_MS = 600, LONG_MS = 600, FIST_MS = 550;
    /** A fist or pinch lands where the dot was this long before the hand closed. */
    private static final long PRE_MS = 200, RECENTER_MS = 500, FLICK_MAX_MS = 800;
    /** Swipe travel is measured over Teach.calibrateSwipes' 330 ms window. */
    private static final long SWIPE_MS = 330;
    // SWIPE: hand-centre travel (frame fractions); DRAG_SLOP: dot travel (screen fractions) that
    // turns a pinch into a drag; WANDER: hand spans a hold may wander; GAIN: dot travel per hand
    // travel at cursorSpeed 1; SURE: net probability that counts as clearly recognised.
    private static final float SWIPE = 0.18f, DRAG_SLOP = 0.04f, WANDER = 0.5f, GAIN = 2.5f, SURE = 0.8f;
    /** TeachActivity's flick thresholds, used until Teach.calibrateFlick sets the user's own. */
    private static final float FLICK_OUT = 0.47f, FLICK_IN = 0.38f;
    @SuppressWarnings("unchecked")
    private static final BiFunction<Integer, Integer, Integer> SUM = new IntegerSum();

    private long now;
    private boolean quiet, clear;
    // The dot as shown and where it is heading (smoothing runs between them), the last point that
    // drove it and by which pose, and a trail of {t, x, y} to look back PRE_MS.
    private float dotX = 0.5f, dotY = 0.5f, tgtX = 0.5f, tgtY = 0.5f, prevX, prevY;
    private HandPose.Pose driver;
    private final ArrayDeque<float[]> trail = new ArrayDeque<>(), swipe = new ArrayDeque<>();
    private long idleSince = -1, lastTwoAt = -1, fistAt = -1, pinchAt, holdAt, flickAt = -1;
    private float fistX, fistY, pinchX, pinchY, holdHx, holdHy;
    private float[] fistFeat, fistProbs, pinchFeat, pinchProbs;
    private boolean pinched, pressed, dragging, thumbIn;
    /** The pose that last fired: it fires no more until the hand changes shape. */
    private HandPose.Pose spent;
    private Slot holding;
    private int customIdx = -1, customSpent = -1;
    private long customAt, customFiredAt = Long.MIN_VALUE / 2;
    private final CustomGestures.Match match = new CustomGestures.Match();
    private long captureMs = -1, captureAt, teachMs = -1, teachAt;
    private final List<float[]> captured = new ArrayList<>();
    private final Map<HandPose.Pose, Integer> counts = new EnumMap<>(HandPose.Pose.class);
    private final List<TeachFrame> taught = new ArrayList<>();
    private volatile String status = "none", blocked;
    private volatile int pct = -1;
    private boolean learned;

    /** One hand: 21 landmarks in 0..1 of the W x H frame, which is already mirrored. */
    public synchronized void onHand(float[] x, float[] y, float[] z, long tsMs, int w, int h) {
        float aspect = h > 0 ? (float) w / h : 1f;
        begin(tsMs);
        float[] feat = PoseNet.features(x, y, z, aspect), plain = PoseNet.predict(feat);
        float[] probs = config.personal == null ? plain : PoseNet.predict(feat, config.personal);
        HandPose.Pose pose = pose(x, y, z, aspect, plain, probs);
        float hx = (x[0] + x[5] + x[9] + x[13] + x[17]) / 5, hy = (y[0] + y[5] + y[9] + y[13] + y[17]) / 5;
        record(x, y, z, aspect, pose, feat, hx, hy);
        int best = 0;
        for (int k = 1; k < PoseNet.C; k++) if (probs[k] > probs[best]) best = k;
        HandPose.Pose shown = PoseNet.CLASSES[best] == HandPose.Pose.THUMB && pose == HandPose.Pose.THUMB_LEFT ? pose : PoseNet.CLASSES[best];
        status = poseName(shown) + " (" + Math.round(probs[best] * 100) + "%)";
        int ti = config.testIndex;
        List<CustomGestures.Template> custom = config.custom;
        pct = ti >= 0 && ti < custom.size() ? CustomGestures.percent(CustomGestures.distance(feat, custom.get(ti))) : -1;
        blocked = claims(pose) ? poseName(pose) : null;
        if (spent != null && pose != spent) spent = null;

        // Two fingers (or a held pinch, for dragging) move the dot by how far the hand moved, not
        // to where it is, so after recentering the pointer carries on from the middle.
        boolean drive = pose == HandPose.Pose.TWO || pose == HandPose.Pose.PINCH;
        float px = pose == HandPose.Pose.TWO ? (x[8] + x[12]) / 2 : (x[4] + x[8]) / 2;
        float py = pose == HandPose.Pose.TWO ? (y[8] + y[12]) / 2 : (y[4] + y[8]) / 2;
        if (config.flipX) px = 1 - px;
        if (drive && driver == pose) {
            float gain = config.cursorSpeed * GAIN;
            tgtX = clamp01(tgtX + (px - prevX) * gain);
            tgtY = clamp01(tgtY + (py - prevY) * gain);
        }
        driver = drive ? pose : null;
        prevX = px; prevY = py;
        float a = Math.max(0f, Math.min(0.9f, config.smoothing)), ox = dotX, oy = dotY;
        dotX = dotX * a + tgtX * (1 - a);
        dotY = dotY * a + tgtY * (1 - a);
        if (pose == HandPose.Pose.TWO) lastTwoAt = tsMs;

        // Quick fist: closed straight from two fingers, fires when the hand opens again in time.
        if (pose == HandPose.Pose.FIST) {
            if (fistAt < 0 && clear && lastTwoAt >= 0 && tsMs - lastTwoAt <= 2 * PRE_MS) {
                fistAt = tsMs;
                float[] at = back();
                fistX = at[0]; fistY = at[1];
            }
            if (fistAt >= 0) { fistFeat = feat; fistProbs = probs; dotX = tgtX = fistX; dotY = tgtY = fistY; }
        } else if (fistAt >= 0) {
            // Opening into a thumb shape is thumb left (or thumb up) coming, not a quick fist.
            long max = config.calFistMaxMs > 0 ? config.calFistMaxMs : FIST_MS;
            if (pose != HandPose.Pose.THUMB && pose != HandPose.Pose.THUMB_LEFT && tsMs - fistAt <= max)
                fire(Group.FIST, config.get(Slot.FIST), fistX, fistY, HandPose.Pose.FIST, fistFeat, fistProbs);
            fistAt = -1;
        }

        // Pinch: still = long press, moved = drag, let go quickly = the PINCH slot.
        if (pose == HandPose.Pose.PINCH) {
            if (!pinched) {
                pinched = true; pressed = dragging = false; pinchAt = tsMs;
                float[] at = back();
                pinchX = dotX = tgtX = at[0]; pinchY = dotY = tgtY = at[1];
            }
            pinchFeat = feat; pinchProbs = probs;
            boolean moved = Math.hypot(tgtX - pinchX, tgtY - pinchY) > DRAG_SLOP;
            if (dragging) touch(DRAG_MOVE, dotX, dotY);
            else if (!pressed && moved && on(Group.DRAG)) {
                dragging = true;
                touch(DRAG_START, pinchX, pinchY);
            } else if (!pressed && !moved && tsMs - pinchAt >= hold(LONG_MS) && on(Group.LONG_PRESS)) {
                pressed = true;
                touch(LONG_PRESS, pinchX, pinchY);
            }
        } else if (pinched) {
            release();
        }

        // Thumb flick while pointing: in, out past flickOut, back under flickIn within FLICK_MAX_MS.
        if (pose == HandPose.Pose.POINT && config.thumbFlick) {
            float t = HandPose.thumbOut(x, y, aspect);
            float out = Float.isNaN(config.calFlickOut) ? FLICK_OUT : config.calFlickOut;
            float in = Float.isNaN(config.calFlickIn) ? FLICK_IN : config.calFlickIn;
            if (t > out) {
                if (thumbIn) flickAt = tsMs;
                thumbIn = false;
            } else if (t < in) {
                if (flickAt >= 0 && tsMs - flickAt <= FLICK_MAX_MS)
                    fire(null, Action.SELECT, dotX, dotY, HandPose.Pose.POINT, feat, probs);
                flickAt = -1;
                thumbIn = true;
            }
        } else {
            flickAt = -1;
            thumbIn = false;
        }

        // Fast open-hand swipes: hand-centre travel within SWIPE_MS.
        float dir = config.flipX ? -1 : 1;
        if (pose == HandPose.Pose.PALM) swipe.add(new float[] {tsMs, hx, hy});
        else swipe.clear();
        while (!swipe.isEmpty() && swipe.peekFirst()[0] < tsMs - SWIPE_MS) swipe.removeFirst();
        if (swipe.size() >= 2 && spent == null) {
            float dx = (hx - swipe.peekFirst()[1]) * dir, dy = hy - swipe.peekFirst()[2];
            if (Math.hypot(dx, dy) >= (Float.isNaN(config.calSwipe) ? SWIPE : config.calSwipe)) {
                Slot s = Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? Slot.SWIPE_LEFT : Slot.SWIPE_RIGHT)
                    : (dy < 0 ? Slot.SWIPE_UP : Slot.SWIPE_DOWN);
                fire(s.group, config.get(s), dotX, dotY, pose, feat, probs);
                swipe.clear();
            }
        }

        // Held shapes: clear, and the hand no further than STILL spans from where the hold began.
        Slot hs = clear ? heldSlot(pose) : null;
        boolean wandered = Math.hypot((hx - holdHx) * aspect, hy - holdHy) > WANDER * HandPose.scale(x, y, aspect);
        if (hs != holding || wandered) {
            holding = hs; holdAt = tsMs; holdHx = hx; holdHy = hy;
        } else if (hs != null && spent == null && tsMs - holdAt >= hold(hs == Slot.PALM ? PALM_MS
                : hs == Slot.THUMB_LEFT ? THUMB_LEFT_MS : EXTRA_MS)) {
            fire(hs.group, config.get(hs), dotX, dotY, pose, feat, probs);
        }

        // Custom shapes, when no switched-on built-in claims the hand.
        int ci = claims(pose) || custom.isEmpty() ? -1
            : CustomGestures.nearest(feat, custom, config.customStrictness, match).index;
        if (customSpent >= 0 && ci != customSpent) customSpent = -1;
        if (ci != customIdx) {
            customIdx = ci; customAt = tsMs;
        } else if (ci >= 0 && customSpent < 0 && tsMs - customAt >= CustomGestures.HOLD_MS
                && tsMs - customFiredAt >= CustomGestures.COOLDOWN_MS) {
            customSpent = ci; customFiredAt = tsMs;
            fire(null, custom.get(ci).action, dotX, dotY, null, null, null);
        }

        // Any gesture's shape, a custom one included, holds the dot; only other shapes let it glide.
        boolean active = pose != HandPose.Pose.OTHER || ci >= 0;
        glide(active);
        trail.add(new float[] {tsMs, dotX, dotY});
        while (trail.size() > 2 && trail.peekFirst()[0] < tsMs - 4 * PRE_MS) trail.removeFirst();
        boolean moving = Math.abs(dotX - ox) + Math.abs(dotY - oy) > 1e-4f;
        out.onCursor(dotX, dotY, pinched ? PRESSED : moving ? MOVING : STILL);
    }

    public synchronized void onNoHand(long tsMs) {
        begin(tsMs);
        if (pinched) release();
        fistAt = flickAt = -1;
        thumbIn = false;
        driver = null; spent = null; holding = null;
        customIdx = customSpent = -1;
        swipe.clear();
        status = "none"; pct = -1; blocked = null;
        float ox = dotX, oy = dotY;
        glide(false);
        if (ox != dotX || oy != dotY) out.onCursor(dotX, dotY, STILL);
    }

    /** Per frame: the clock, capture and teach timeouts, and whether actions are held back. */
    private void begin(long ts) {
        now = ts;
        if (captureMs >= 0 && captureAt >= 0 && ts - captureAt >= captureMs) captureMs = -1;
        if (teachMs >= 0 && teachAt >= 0 && ts - teachAt >= teachMs) teachMs = -1;
        quiet = captureMs >= 0 || teachMs >= 0 || config.testIndex >= 0;
    }

    /**
     * The frame's pose, with PINCH (held until the gap opens past the off threshold) and
     * THUMB_LEFT; sets clear (HandPose.isClear, or a shape the user's own samples make sure of).
     */
    private HandPose.Pose pose(float[] x, float[] y, float[] z, float a, float[] plain, float[] probs) {
        // Pinch sensitivity 1 (firm) .. 10 (light) moves the onset around the default or calibration.
        float on = (Float.isNaN(config.calPinchOn) ? HandPose.PINCH_ON : config.calPinchOn) + (config.tapSensitivity - 5) * 0.02f;
        clear = true;
        if (pinched ? HandPose.pinchGap(x, y, z, a) < on + HandPose.PINCH_OFF - HandPose.PINCH_ON
                : HandPose.pinchCandidate(x, y, a, on)) return HandPose.Pose.PINCH;
        HandPose.Pose p = HandPose.classify(x, y, a);
        if (p == HandPose.Pose.THUMB && HandPose.thumbLeft(x, y, a)) p = HandPose.Pose.THUMB_LEFT;
        if (p == HandPose.Pose.FIST && PointDepth.pointing(PointDepth.features(x, y, z, a), config.depth)) {
            // Pointing at the camera shortens the finger in the picture; the depth samples tell it from a fist.
            p = HandPose.Pose.POINT;
        } else if (p == HandPose.Pose.FIST || p == HandPose.Pose.OTHER || p == HandPose.Pose.POINT) {
            // Fingers tilted toward the camera read short: the looser pointer thresholds (with
            // depth where there is some) keep the pointer.
            float po = Float.isNaN(config.calPointerOut) ? HandPose.POINTER_OUT : config.calPointerOut;
            float[] r = new float[4];
            for (int i = 0; i < 4; i++) r[i] = HandPose.fingerRatio3(x, y, z, i, a);
            boolean rest = r[2] <= HandPose.CLEAR_CURLED && r[3] <= HandPose.CLEAR_CURLED;
            if (rest && r[0] >= po && r[1] >= po) p = HandPose.Pose.TWO;
            else if (rest && r[1] <= HandPose.CLEAR_CURLED && r[0] >= HandPose.POINTER_INDEX_ONLY) p = HandPose.Pose.POINT;
        }
        clear = HandPose.isClear(p, x, y, a);
        int k = 0;
        for (int i = 1; i < PoseNet.C; i++) if (probs[i] > probs[k]) k = i;
        // Only the user's samples may settle a shape the rules leave unclear.
        if ((p == HandPose.Pose.OTHER || !clear) && probs[k] >= SURE && plain[k] < SURE) {
            p = PoseNet.CLASSES[k];
            if (p == HandPose.Pose.THUMB && HandPose.thumbLeft(x, y, a)) p = HandPose.Pose.THUMB_LEFT;
            clear = true;
        }
        return p;
    }

    private void record(float[] x, float[] y, float[] z, float a, HandPose.Pose pose, float[] feat, float hx, float hy) {
        if (captureMs >= 0) {
            if (captureAt < 0) captureAt = now;
            captured.add(CustomGestures.features(x, y, a));
            counts.merge(pose, 1, SUM);
        }
        if (teachMs >= 0) {
            if (teachAt < 0) teachAt = now;
            TeachFrame f = new TeachFrame();
            f.t = now; f.ext = HandPose.fingerRatio3(x, y, z, 0, a); f.gap = HandPose.pinchGap(x, y, z, a);
            f.hx = hx; f.hy = hy; f.thumb = HandPose.thumbOut(x, y, a); f.rule = pose; f.feat = feat;
            f.depth = PointDepth.features(x, y, z, a);
            taught.add(f);
        }
    }

    /** The pinch opened or the hand left: end a drag, or fire a quick pinch. */
    private void release() {
        pinched = false;
        if (dragging) touch(DRAG_END, dotX, dotY);
        else if (!pressed && now - pinchAt < hold(LONG_MS) && Math.hypot(tgtX - pinchX, tgtY - pinchY) <= DRAG_SLOP)
            fire(Group.TAP, config.get(Slot.PINCH), pinchX, pinchY, HandPose.Pose.PINCH, pinchFeat, pinchProbs);
    }

    /** Where the dot was PRE_MS ago (the oldest point kept when the trail is shorter). */
    private float[] back() {
        float[] first = trail.peekFirst();
        float[] at = first == null ? new float[] {dotX, dotY} : new float[] {first[1], first[2]};
        for (float[] e : trail) {
            if (e[0] > now - PRE_MS) break;
            at[0] = e[1]; at[1] = e[2];
        }
        return at;
    }

    /** After RECENTER_MS without a gesture, the dot glides to the middle. */
    private void glide(boolean active) {
        if (active) { idleSince = -1; return; }
        if (idleSince < 0) idleSince = now;
        if (!config.recenter || now - idleSince < RECENTER_MS) return;
        tgtX += (0.5f - tgtX) * 0.3f;
        tgtY += (0.5f - tgtY) * 0.3f;
        if (Math.abs(tgtX - 0.5f) + Math.abs(tgtY - 0.5f) < 2e-3f) tgtX = tgtY = 0.5f;
        dotX = tgtX; dotY = tgtY;
    }

    /** Hold times scale with sensitivity: 1 (calm) waits 1.4 times as long, 10 (quick) half as long. */
    private long hold(long ms) {
        return (long) (ms * (1.5f - 0.1f * Math.max(1, Math.min(10, config.sensitivity))));
    }

    private boolean on(Group g) { return config.enabled[g.ordinal()]; }

    private static Slot heldSlot(HandPose.Pose p) {
        switch (p) {
            case PALM: case THUMB_LEFT: case THUMB: case THREE: case SHAKA: return Slot.valueOf(p.name());
            default: return null;
        }
    }

    /** True when a switched-on built-in uses this pose, so it wins over custom shapes. */
    private boolean claims(HandPose.Pose p) {
        switch (p) {
            case TWO: return true;
            case PINCH: return on(Group.TAP) || on(Group.LONG_PRESS) || on(Group.DRAG);
            case PALM: return on(Group.PALM) || on(Group.SWIPE_LEFT) || on(Group.SWIPE_RIGHT)
                || on(Group.SWIPE_DOWN) || on(Group.SWIPE_UP);
            case FIST: case THUMB_LEFT: case THUMB: case THREE: case SHAKA: return on(Slot.valueOf(p.name()).group);
            default: return false;
        }
    }

    /** A gesture fired (g null: no box of its own); pose p must change before it fires again. */
    private void fire(Group g, Action a, float x, float y, HandPose.Pose p, float[] feat, float[] probs) {
        if (g != null && !on(g)) return;
        if (p != null) spent = p;
        if (idleSince >= 0) idleSince = now;
        if (quiet || a == Action.NONE) return;
        learn(p, feat, probs);
        out.onAction(a, x, y);
    }

    private void touch(int kind, float x, float y) {
        if (kind == DRAG_START || kind == LONG_PRESS) learn(HandPose.Pose.PINCH, pinchFeat, pinchProbs);
        if (!quiet) out.onTouch(kind, x, y);
    }

    /** Keep learning: a clearly recognised gesture that did something adds its features to auto. */
    private void learn(HandPose.Pose p, float[] feat, float[] probs) {
        int k = p == null ? -1 : PoseNet.indexOf(p);
        if (quiet || !config.learn || k < 0 || probs[k] < SURE) return;
        if (config.personal == null) config.personal = new PoseNet.Personal();
        config.personal.addAuto(k, feat);
        learned = true;
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ---- capture for custom gestures ----

    public synchronized void startCapture(long ms) {
        captured.clear(); counts.clear();
        captureAt = -1; captureMs = ms;
    }
    public synchronized boolean isCapturing() { return captureMs >= 0; }
    public synchronized int capturedFrames() { return captured.size(); }
    public synchronized List<float[]> capturedFeatures() { return new ArrayList<>(captured); }
    /** The switched-on built-in that most captured frames look like, or null. */
    public synchronized HandPose.Pose capturedBuiltin() {
        HandPose.Pose best = null;
        int n = 0;
        // Pinch has its own warning (capturedPinchShare); at least half the frames must agree.
        for (Map.Entry<HandPose.Pose, Integer> e : counts.entrySet())
            if (e.getKey() != HandPose.Pose.PINCH && claims(e.getKey()) && e.getValue() > n) { best = e.getKey(); n = e.getValue(); }
        return n > 0 && 2 * n >= captured.size() ? best : null;
    }
    public synchronized float capturedPinchShare() { return capturedShare(HandPose.Pose.PINCH); }
    public synchronized float capturedShare(HandPose.Pose p) {
        return captured.isEmpty() ? 0 : counts.getOrDefault(p, 0) / (float) captured.size();
    }
    public synchronized void cancelCapture() { captureMs = -1; }

    // ---- teaching ----

    public synchronized void startTeach(long ms) {
        taught.clear();
        teachAt = -1; teachMs = ms;
    }
    public synchronized boolean isTeaching() { return teachMs >= 0; }
    public synchronized List<TeachFrame> teachFrames() { return new ArrayList<>(taught); }
    public synchronized void cancelTeach() { teachMs = -1; }
    /** "none" without a hand, else the pose and how sure, e.g. "open palm (93%)". */
    public String netStatus() { return status; }

    // ---- test mode and learning, read by the service after each frame ----

    /** Match percent of the tested custom gesture for the last frame, -1 when none. */
    public int testPct() { return pct; }
    /** The built-in gesture that would win over the tested one right now, or null. */
    public String testBlocked() { return blocked; }
    /** True once after keep-learning added samples to config().personal, so they get saved. */
    public synchronized boolean takeLearned() {
        boolean r = learned;
        learned = false;
        return r;
    }
}
