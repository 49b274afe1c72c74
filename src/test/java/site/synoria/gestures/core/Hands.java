package site.synoria.gestures.core;

import static site.synoria.gestures.core.HandPose.Pose;

/**
 * Builds synthetic 21-landmark hands {x, y, z} for a square frame (aspect 1). The hand is drawn
 * upright, one span (wrist to middle knuckle) tall = size, with (cx, cy) halfway up that span.
 * Every shape is checked against HandPose when built, so a test never runs on a wrong hand.
 */
public final class Hands {
    private Hands() {}

    // Knuckles 5, 9, 13, 17 in spans from the wrist, y pointing down the frame.
    private static final float[][] MCP = {{-0.35f, -0.95f}, {0f, -1f}, {0.3f, -0.95f}, {0.55f, -0.85f}};
    // Thumb joints 3 and 4 for a tucked, upright, left-pointing, sideways and pinching thumb.
    private static final float[][] TUCK = {{-0.4f, -0.65f}, {-0.15f, -0.75f}}, UP = {{-0.6f, -1.05f}, {-0.7f, -1.7f}},
        LEFT = {{-0.9f, -0.45f}, {-1.3f, -0.5f}}, SIDE = {{-0.75f, -0.6f}, {-1f, -0.8f}},
        PINCHING = {{-0.55f, -0.95f}, {-0.5f, -1.4f}};

    /** A hand of pose p; PINCH touches thumb and index tips, the rest curled. */
    public static float[][] make(Pose p, float cx, float cy, float size) {
        switch (p) {
            case PALM: return build(p, cx, cy, size, "1111", SIDE);
            case FIST: return build(p, cx, cy, size, "0000", TUCK);
            case TWO: return build(p, cx, cy, size, "1100", TUCK);
            case POINT: return build(p, cx, cy, size, "1000", TUCK);
            case PINCH: return build(p, cx, cy, size, "p000", PINCHING);
            case THUMB: return build(p, cx, cy, size, "0000", UP);
            case THUMB_LEFT: return build(p, cx, cy, size, "0000", LEFT);
            case THREE: return build(p, cx, cy, size, "1110", TUCK);
            case SHAKA: return build(p, cx, cy, size, "0001", SIDE);
            // Index and pinky out: a shape no built-in uses, for custom gestures.
            case OTHER: return build(p, cx, cy, size, "1001", TUCK);
            default: throw new IllegalArgumentException(p.name());
        }
    }

    /** Pointing with the thumb flicked out (HandPose.thumbOut well over 0.47). */
    public static float[][] pointThumbOut(float cx, float cy, float size) {
        return build(Pose.POINT, cx, cy, size, "1000", SIDE);
    }

    private static float[][] build(Pose p, float cx, float cy, float size, String fingers, float[][] thumb) {
        float[] u = new float[21], v = new float[21];
        u[1] = -0.3f; v[1] = -0.2f; u[2] = -0.5f; v[2] = -0.4f;
        u[3] = thumb[0][0]; v[3] = thumb[0][1]; u[4] = thumb[1][0]; v[4] = thumb[1][1];
        for (int f = 0; f < 4; f++) {
            int m = 5 + 4 * f;
            float mu = MCP[f][0], mv = MCP[f][1];
            char s = fingers.charAt(f);
            // Joints 1..3 above the knuckle: straight out, curled back toward the palm, or bent onto the thumb.
            float[] du = s == 'p' ? new float[] {0f, -0.07f, -0.12f} : new float[3];
            float[] dv = s == '1' ? new float[] {-0.45f, -0.75f, -1f}
                : s == 'p' ? new float[] {-0.4f, -0.6f, -0.5f} : new float[] {-0.3f, -0.05f, 0.15f};
            u[m] = mu; v[m] = mv;
            for (int j = 0; j < 3; j++) { u[m + 1 + j] = mu + du[j]; v[m + 1 + j] = mv + dv[j]; }
        }
        float[][] h = new float[3][21];
        for (int i = 0; i < 21; i++) { h[0][i] = cx + u[i] * size; h[1][i] = cy + (v[i] + 0.5f) * size; }
        check(p, h[0], h[1]);
        return h;
    }

    private static void check(Pose p, float[] x, float[] y) {
        boolean pinch = HandPose.pinchCandidate(x, y, 1f, HandPose.PINCH_ON);
        Pose c = HandPose.classify(x, y, 1f);
        boolean ok = p == Pose.PINCH ? pinch
            : !HandPose.pinchCandidate(x, y, 1f, HandPose.PINCH_OFF) && (p == Pose.THUMB_LEFT
                ? c == Pose.THUMB && HandPose.thumbLeft(x, y, 1f) && HandPose.isClear(p, x, y, 1f)
                : c == p && HandPose.isClear(p, x, y, 1f) && !HandPose.thumbLeft(x, y, 1f));
        if (!ok) throw new IllegalStateException("synthetic " + p + " reads as " + c);
    }
}
