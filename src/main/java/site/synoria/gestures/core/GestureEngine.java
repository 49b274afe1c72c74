package site.synoria.gestures.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

    /** One hand: 21 landmarks in 0..1 of the W x H frame, which is already mirrored. */
    public void onHand(float[] x, float[] y, float[] z, long tsMs, int w, int h) {
    }

    public void onNoHand(long tsMs) {
    }

    // ---- capture for custom gestures ----

    public void startCapture(long ms) {}
    public boolean isCapturing() { return false; }
    public int capturedFrames() { return 0; }
    public List<float[]> capturedFeatures() { return new ArrayList<>(); }
    /** The switched-on built-in that most captured frames look like, or null. */
    public HandPose.Pose capturedBuiltin() { return null; }
    public float capturedPinchShare() { return 0; }
    public float capturedShare(HandPose.Pose p) { return 0; }
    public void cancelCapture() {}

    // ---- teaching ----

    public void startTeach(long ms) {}
    public boolean isTeaching() { return false; }
    public List<TeachFrame> teachFrames() { return new ArrayList<>(); }
    public void cancelTeach() {}
    /** "none" without a hand, else the pose and how sure, e.g. "open palm (93%)". */
    public String netStatus() { return "none"; }

    // ---- test mode and learning, read by the service after each frame ----

    /** Match percent of the tested custom gesture for the last frame, -1 when none. */
    public int testPct() { return -1; }
    /** The built-in gesture that would win over the tested one right now, or null. */
    public String testBlocked() { return null; }
    /** True once after keep-learning added samples to config().personal, so they get saved. */
    public boolean takeLearned() { return false; }
}
