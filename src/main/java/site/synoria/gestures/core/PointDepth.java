/*
 * Builds an 8-value, depth-aware feature vector from landmarks with z. pointing compares it by RMS
 * with recorded point and fist samples. A frame counts as pointing only when its nearest point
 * sample is close in absolute terms and clearly closer than any fist sample. Samples holds both
 * recordings, and setCapped and pick trim them.
 */
package site.synoria.gestures.core;

import java.util.ArrayList;
import java.util.List;

/** Point-vs-fist disambiguator comparing a frame with the nearest recorded point and fist samples. */
public final class PointDepth {
    private PointDepth() {}

    /**
     * N is the feature length dist reads, and MAX is the cap applied by setCapped.
     */
    public static final int N = 8;
    public static final int MAX = 12;
    /**
     * NEAR is an absolute RMS cutoff. MARGIN requires the point distance to stay below 75% of the
     * fist distance.
     */
    static final float NEAR = 0.16f, MARGIN = 0.75f;

    public static final class Samples {
        public final List<float[]> point = new ArrayList<>(), fist = new ArrayList<>();
        public boolean ready() { return !point.isEmpty() && !fist.isEmpty(); }

        /**
         * An empty list gives Float.MAX_VALUE.
         */
        public static float nearest(List<float[]> list, float[] f) {
            float best = Float.MAX_VALUE;
            for (float[] s : list) best = Math.min(best, PointDepth.dist(f, s));
            return best;
        }

        /** Replaces the target with at most the last {@link #MAX} entries of the source. */
        public static void setCapped(List<float[]> target, List<float[]> source) {
            target.clear();
            // With 20 source entries, indices 8 to 19 are kept. The same array references are
            // stored, without copying.
            for (int i = Math.max(0, source.size() - MAX); i < source.size(); i++) target.add(source.get(i));
        }
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static float[] features(float[] x, float[] y, float[] z, float aspect) {
        // Returns null without 21 depth values, or when any feature comes out NaN.
        if (z == null || z.length < 21) return null;
        // Scaled by the wrist-to-middle-knuckle span, in 3D and in 2D.
        float s = Math.max(1e-4f, HandPose.d3(x, y, z, 0, 9, aspect));
        float s2d = Math.max(1e-4f, HandPose.dist(x, y, 0, 9, aspect));

        float index = HandPose.d3(x, y, z, 8, 0, aspect)
            / Math.max(1e-4f, HandPose.d3(x, y, z, 5, 0, aspect));
        float middle = HandPose.d3(x, y, z, 12, 0, aspect)
            / Math.max(1e-4f, HandPose.d3(x, y, z, 9, 0, aspect));
        // Depth offsets are clamped to ±2 spans and then halved below, giving [-1, 1]. The capped
        // ratios are divided by their cap, giving [0, 1].
        float indexDepth = clamp((z[8] - z[5]) * aspect / s, -2f, 2f);
        float middleDepth = clamp((z[12] - z[9]) * aspect / s, -2f, 2f);
        float spread2d = HandPose.dist(x, y, 8, 5, aspect) / s2d;
        float spread3d = HandPose.d3(x, y, z, 8, 5, aspect) / s;
        float indexArc = HandPose.d3(x, y, z, 8, 6, aspect)
            / Math.max(1e-4f, HandPose.d3(x, y, z, 6, 5, aspect));
        float pinch = HandPose.pinchGap(x, y, z, aspect);

        float[] f = new float[] {
            Math.min(3f, index) / 3f,
            Math.min(3f, middle) / 3f,
            indexDepth / 2f,
            middleDepth / 2f,
            Math.min(2f, spread2d) / 2f,
            Math.min(2f, spread3d) / 2f,
            Math.min(3f, indexArc) / 3f,
            Math.min(2f, pinch) / 2f
        };
        for (float v : f) if (Float.isNaN(v)) return null;
        return f;
    }

    public static boolean pointing(float[] f, Samples s) {
        if (f == null || s == null || !s.ready()) return false;
        float point = Samples.nearest(s.point, f), fist = Samples.nearest(s.fist, f);
        // A point distance of 0.10 against a fist distance of 0.12 fails, since 0.10 is not below
        // 0.09.
        return point < NEAR && point < fist * MARGIN;
    }

    public static float dist(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < N; i++) { double d = a[i] - b[i]; sum += d * d; }
        return (float) Math.sqrt(sum / N);
    }

    /**
     * Takes each pick from the middle of its stretch. For example, 10 entries with n = 4 give
     * indices 1, 3, 6 and 8, each cloned.
     */
    public static List<float[]> pick(List<float[]> all, int n) {
        ArrayList<float[]> out = new ArrayList<>();
        if (all.isEmpty()) return out;
        int target = Math.min(n, all.size());
        for (int i = 0; i < target; i++) {
            out.add(all.get(Math.min(all.size() - 1,
                (int) ((i + 0.5) * all.size() / target))).clone());
        }
        return out;
    }
}
