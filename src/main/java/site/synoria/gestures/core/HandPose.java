/*
 * Provides pose tests over 21 hand landmarks, with x scaled by aspect. Most thresholds are ratios
 * to the wrist-to-landmark-9 span, so they do not depend on how large the hand looks. classify
 * builds a coarse pose from per-finger extension and a thumb test. isClear then applies stricter
 * margins for a chosen pose, using fingerRatio bounds and thumb distances. The remaining helpers
 * measure pinch gaps and thumb direction, some with optional depth.
 */
package site.synoria.gestures.core;

/** Scale-invariant hand pose helpers. */
public final class HandPose {
    private HandPose() {}

    /**
     * fingerRatio between CLEAR_CURLED and CLEAR_OUT counts as neither clearly curled nor clearly
     * out in allCurled and isClear.
     */
    static final float EXT = 1.42f, CLEAR_CURLED = 1.36f, CLEAR_OUT = 1.5f;
    public static final float PINCH_ON = 0.28f, PINCH_OFF = 0.42f;
    /**
     * These are thumbReach bounds: clearFist needs below 0.62 and clearThumbOut needs above 0.90.
     */
    public static final float THUMB_TUCKED = 0.62f, THUMB_OUT = 0.90f;
    public static final float POINTER_INDEX_ONLY = 1.32f;
    public static final float POINTER_OUT = 1.25f;

    public enum Pose { NONE, POINT, PINCH, TWO, THREE, PALM, FIST, THUMB, SHAKA, OTHER, THUMB_LEFT }

    /**
     * Fingers 0 to 3 are index to pinky, and the thumb is not checked here.
     */
    public static boolean allCurled(float[] x, float[] y, float aspect) {
        for (int i = 0; i < 4; i++) if (fingerRatio(x, y, i, aspect) > CLEAR_CURLED) return false;
        return true;
    }

    /**
     * The order of tests matters, since each return assumes the earlier patterns failed. Any other
     * mix of fingers falls through to OTHER. This method returns NONE only for null or short
     * input, and never returns PINCH or THUMB_LEFT.
     */
    public static Pose classify(float[] x, float[] y, float aspect) {
        if (x == null || x.length < 21) return Pose.NONE;
        boolean index = fingerExtended(x, y, 0, aspect);
        boolean middle = fingerExtended(x, y, 1, aspect);
        boolean ring = fingerExtended(x, y, 2, aspect);
        boolean pinky = fingerExtended(x, y, 3, aspect);
        boolean thumb = thumbExtended(x, y, aspect);
        if (index && middle && ring && pinky) return Pose.PALM;
        if (!index && !middle && !ring && !pinky) return thumb ? Pose.THUMB : Pose.FIST;
        if (index && !middle && !ring && !pinky) return Pose.POINT;
        if (index && middle && !ring && !pinky) return Pose.TWO;
        if (index && middle && ring && !pinky) return Pose.THREE;
        if (pinky && thumb && !index && !middle && !ring) return Pose.SHAKA;
        return Pose.OTHER;
    }

    /**
     * Needs every finger curled, a short thumb reach, and the thumb tip within 0.6 hand spans of
     * landmark 5.
     */
    public static boolean clearFist(float[] x, float[] y, float aspect) {
        float scale = scale(x, y, aspect);
        return allCurled(x, y, aspect)
            && thumbReach(x, y, aspect) < THUMB_TUCKED
            && dist(x, y, 4, 5, aspect) < scale * 0.60f;
    }

    /**
     * Mirrors clearFist: the fingers are curled, while the thumb must pass thumbExtended, reach
     * past THUMB_OUT and sit more than 0.6 spans from landmark 5.
     */
    public static boolean clearThumbOut(float[] x, float[] y, float aspect) {
        float scale = scale(x, y, aspect);
        return allCurled(x, y, aspect)
            && thumbExtended(x, y, aspect)
            && thumbReach(x, y, aspect) > THUMB_OUT
            && dist(x, y, 4, 5, aspect) > scale * 0.60f;
    }

    /**
     * Finger 0 maps to landmarks 5 to 8, finger 1 to 9 to 12, and so on. A tip 0.30 from the wrist
     * over a knuckle at 0.20 gives 1.5, which just meets CLEAR_OUT.
     */
    public static float fingerRatio(float[] x, float[] y, int finger, float aspect) {
        int mcp = 5 + finger * 4, tip = mcp + 3;
        return dist(x, y, tip, 0, aspect) / Math.max(1e-4f, dist(x, y, mcp, 0, aspect));
    }

    /** 2D extension ratio, raised to the 3D ratio when plausible depth values are present. */
    public static float fingerRatio3(float[] x, float[] y, float[] z, int finger, float aspect) {
        float r2 = fingerRatio(x, y, finger, aspect);
        if (z == null || z.length < 21) return r2;
        int mcp = 5 + finger * 4, tip = mcp + 3;
        float r3 = d3(x, y, z, tip, 0, aspect) / Math.max(1e-4f,
            d3(x, y, z, mcp, 0, aspect));
        // A NaN result or a ratio above 3 is treated as bad depth and falls back to 2D. Otherwise
        // the larger ratio is used, so depth can only make a finger look more extended.
        if (Float.isNaN(r3) || r3 > 3.0f) return r2;
        return Math.max(r2, r3);
    }

    /**
     * Three conditions apply. The tip must pass the knuckle by the EXT ratio and lie 5% beyond the
     * PIP joint, so it is not folded back. It must also sit at least 0.55 spans from its knuckle.
     */
    public static boolean fingerExtended(float[] x, float[] y, int finger, float aspect) {
        int mcp = 5 + finger * 4, pip = mcp + 1, tip = mcp + 3;
        float tipW = dist(x, y, tip, 0, aspect);
        float mcpW = dist(x, y, mcp, 0, aspect);
        float pipW = dist(x, y, pip, 0, aspect);
        float tipBase = dist(x, y, tip, mcp, aspect);
        return tipW > mcpW * EXT && tipW > pipW * 1.05f && tipBase > scale(x, y, aspect) * 0.55f;
    }

    public static boolean thumbExtended(float[] x, float[] y, float aspect) {
        float scale = scale(x, y, aspect);
        float tipBase = dist(x, y, 4, 5, aspect);
        float tipWrist = dist(x, y, 4, 9, aspect);
        float ipWrist = dist(x, y, 3, 9, aspect);
        // Distances are taken to landmarks 5 and 9 rather than the wrist. The last test needs the
        // tip to lie 8% past the IP joint.
        return tipBase > scale * 0.52f && tipWrist > scale * 0.80f && tipWrist > ipWrist * 1.08f;
    }

    public static float thumbReach(float[] x, float[] y, float aspect) {
        return dist(x, y, 4, 9, aspect) / scale(x, y, aspect);
    }

    /**
     * Takes the smallest gap from the thumb tip to landmarks 5, 6 and 10, in hand spans.
     */
    public static float thumbOut(float[] x, float[] y, float aspect) {
        float a = dist(x, y, 4, 5, aspect), b = dist(x, y, 4, 6, aspect), c = dist(x, y, 4, 10, aspect);
        return Math.min(a, Math.min(b, c)) / scale(x, y, aspect);
    }

    /** True when the thumb tip lies clearly left of landmark 2, mostly horizontally and far enough for the hand size. */
    public static boolean thumbLeft(float[] x, float[] y, float aspect) {
        float dx = (x[4] - x[2]) * aspect, dy = y[4] - y[2];
        // A negative dx means the tip is toward smaller x. With a span of 0.2, the tip must be
        // more than 0.07 left.
        return dx < 0 && -dx > Math.abs(dy) * 1.30f && -dx > scale(x, y, aspect) * 0.35f;
    }

    /** Broader thumb-left test than {@link #thumbLeft}. */
    public static boolean thumbLeftish(float[] x, float[] y, float aspect) {
        float dx = (x[4] - x[2]) * aspect, dy = y[4] - y[2];
        // There is no length floor, and the horizontal part only has to exceed 0.7 of the vertical
        // one. A thumb up to about 55° from horizontal still passes.
        return dx < 0 && -dx > Math.abs(dy) * 0.70f;
    }

    public static boolean pinchCandidate(float[] x, float[] y, float aspect, float openThreshold) {
        float scale = scale(x, y, aspect);
        float pinch = dist(x, y, 4, 8, aspect) / scale;
        // The gap is measured in hand spans, and openThreshold uses the same unit.
        if (pinch >= openThreshold) return false;

        float indexOpen = dist(x, y, 8, 0, aspect)
            / Math.max(1e-4f, dist(x, y, 5, 0, aspect));
        float pointerReach = dist(x, y, 8, 5, aspect) / scale;
        // This rejects an index finger curled into the palm. The tip must pass its knuckle's
        // distance from the wrist by the 0.95 ratio, or lie 0.30 spans from the knuckle.
        return indexOpen > 0.95f || pointerReach > 0.30f;
    }

    /** Thumb-to-index tip distance, with depth when available, normalized by hand size. */
    public static float pinchGap(float[] x, float[] y, float[] z, float aspect) {
        float dx = (x[4] - x[8]) * aspect, dy = y[4] - y[8];
        // Depth is scaled by aspect like x, but the divisor is still the 2D span.
        float dz = z == null ? 0 : (z[4] - z[8]) * aspect;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / scale(x, y, aspect);
    }

    /** 2D thumb-to-index pinch ratio. */
    public static float pinchRatio(float[] x, float[] y, float aspect) {
        return dist(x, y, 4, 8, aspect) / scale(x, y, aspect);
    }

    public static boolean isClear(Pose pose, float[] x, float[] y, float aspect) {
        switch (pose) {
            case FIST: return clearFist(x, y, aspect);
            // Excluding thumbLeftish keeps a clear THUMB from also being read as THUMB_LEFT.
            case THUMB: return clearThumbOut(x, y, aspect) && !thumbLeftish(x, y, aspect);
            case THUMB_LEFT: return clearThumbOut(x, y, aspect);
            case PALM:
                for (int i = 0; i < 4; i++) if (fingerRatio(x, y, i, aspect) < CLEAR_OUT) return false;
                return true;
            case THREE:
                return fingerRatio(x, y, 0, aspect) >= CLEAR_OUT
                    && fingerRatio(x, y, 1, aspect) >= CLEAR_OUT
                    && fingerRatio(x, y, 2, aspect) >= CLEAR_OUT
                    && fingerRatio(x, y, 3, aspect) <= CLEAR_CURLED;
            case SHAKA:
                return fingerRatio(x, y, 3, aspect) >= CLEAR_OUT
                    && fingerRatio(x, y, 0, aspect) <= CLEAR_CURLED
                    && fingerRatio(x, y, 1, aspect) <= CLEAR_CURLED
                    && fingerRatio(x, y, 2, aspect) <= CLEAR_CURLED;
            // Poses without a stricter test, such as POINT or TWO, pass unchanged.
            default:
                return true;
        }
    }

    public static float scale(float[] x, float[] y, float aspect) {
        // The floor keeps every ratio that divides by the span finite.
        return Math.max(1e-4f, dist(x, y, 0, 9, aspect));
    }

    public static float dist(float[] x, float[] y, int a, int b, float aspect) {
        float dx = (x[a] - x[b]) * aspect, dy = y[a] - y[b];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float d3(float[] x, float[] y, float[] z, int a, int b, float aspect) {
        float dx = (x[a] - x[b]) * aspect, dy = y[a] - y[b], dz = (z[a] - z[b]) * aspect;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
