/*
 * Turns 21 hand landmarks into a 55-value shape vector and matches it against stored gesture
 * templates. features rotates and scales the hand so only its shape remains, and adds finger-bend
 * angles. The distance methods compare vectors by RMS and also try the mirror image. build reduces
 * a recorded burst of frames to a few representative samples, which encode and decode store as
 * text. nearest, threshold and percent turn distances into a match decision and a score, while
 * similarity and tooSimilarTo check a new recording against the other templates.
 */
package site.synoria.gestures.core;

import java.util.ArrayList;
import java.util.List;

/** Shape-based offline custom gestures. Finger curl features plus hand-relative spatial features. */
public final class CustomGestures {
    private CustomGestures() {}

    /**
     * 40 values come from landmarks 1 to 20, with x and y each. The 15 angle values come from 5
     * chains with 3 joints each, which gives FEAT = 55.
     */
    public static final int COORDS = 40;
    public static final int FEAT = 55;
    static final float ANGLE_W = 1.0f;
    public static final int MAX_SAMPLES = 10;
    public static final int MAX_GESTURES = 8;
    public static final int MIN_FRAMES = 12;
    public static final long CAPTURE_MS = 2500;
    public static final float ZERO_PCT = 0.60f;
    public static final long HOLD_MS = 400;
    public static final long COOLDOWN_MS = 700;

    public static final class Template {
        public String id;
        public String name;
        public GestureEngine.Action action = GestureEngine.Action.NONE;
        public boolean on = true;
        public float[][] samples = new float[0][];
        public Template() {}
        public Template(String id, String name, GestureEngine.Action action, float[][] samples) {
            this.id = id; this.name = name; this.action = action; this.samples = samples;
        }
    }

    /**
     * Each row runs from the wrist through the four landmarks of one finger, so a row has three
     * interior joints to measure.
     */
    private static final int[][] CHAINS = {
        {0, 1, 2, 3, 4}, {0, 5, 6, 7, 8}, {0, 9, 10, 11, 12}, {0, 13, 14, 15, 16}, {0, 17, 18, 19, 20}
    };

    /**
     * Expects at least 21 entries in x and y. Multiplying x by aspect puts horizontal and vertical
     * offsets in the same units before any length is taken.
     */
    public static float[] features(float[] x, float[] y, float aspect) {
        float[] px = new float[21], py = new float[21];
        for (int i = 0; i < 21; i++) { px[i] = (x[i] - x[0]) * aspect; py[i] = y[i] - y[0]; }
        // The 1e-4 floor keeps the division finite when landmark 9 lands on the wrist.
        float scale = (float) Math.max(1.0e-4, Math.hypot(px[9], py[9]));
        // Rotates the hand so that landmark 9 ends at (0, -1), straight up in y-down image
        // coordinates. For example, if landmark 9 lies straight right of the wrist, atan2 gives 0
        // and the hand turns by -π/2.
        double ang = -Math.PI / 2 - Math.atan2(py[9], px[9]);
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float[] rx = new float[21], ry = new float[21];
        for (int i = 0; i < 21; i++) {
            float nx = px[i] / scale, ny = py[i] / scale;
            rx[i] = nx * ca - ny * sa; ry[i] = nx * sa + ny * ca;
        }
        float[] f = new float[FEAT];
        // The wrist is left out because it is always (0,0) after translation. Landmark i fills
        // slots 2(i-1) and 2(i-1)+1.
        for (int i = 1; i < 21; i++) { f[(i - 1) * 2] = rx[i]; f[(i - 1) * 2 + 1] = ry[i]; }
        int fi = COORDS;
        for (int[] ch : CHAINS) {
            for (int k = 1; k <= 3; k++) {
                float ax = rx[ch[k]] - rx[ch[k - 1]], ay = ry[ch[k]] - ry[ch[k - 1]];
                float bx = rx[ch[k + 1]] - rx[ch[k]], by = ry[ch[k + 1]] - ry[ch[k]];
                // This is the angle between successive bones. The 1e-9 term avoids dividing by
                // zero on a zero-length bone, and the clamp keeps rounding from pushing acos
                // outside ±1. Dividing by π maps a straight joint to 0 and a fully folded joint to
                // 1.
                double cos = (ax * bx + ay * by) / (Math.hypot(ax, ay) * Math.hypot(bx, by) + 1e-9);
                f[fi++] = (float) (Math.acos(Math.max(-1.0, Math.min(1.0, cos))) / Math.PI);
            }
        }
        return f;
    }

    /**
     * Each part is averaged over its own count, so the 40 coordinates do not outweigh the 15
     * angles. Mirroring negates only the even slots, which hold x. Bend angles do not change under
     * mirroring.
     */
    private static float mirroredDistance(float[] v, float[] t, boolean mirrorX) {
        double coord = 0;
        for (int i = 0; i < COORDS; i++) {
            float a = mirrorX && ((i & 1) == 0) ? -v[i] : v[i];
            double d = a - t[i]; coord += d * d;
        }
        double angle = 0;
        for (int i = COORDS; i < FEAT; i++) { double d = v[i] - t[i]; angle += d * d; }
        double coordRms = Math.sqrt(coord / COORDS);
        double angleRms = Math.sqrt(angle / (FEAT - COORDS));
        return (float) (coordRms + ANGLE_W * angleRms);
    }

    /**
     * Taking the smaller of the plain and mirrored distances lets a shape match its left-right
     * mirror image.
     */
    public static float distance(float[] v, float[] t) {
        return Math.min(mirroredDistance(v, t, false), mirroredDistance(v, t, true));
    }

    /**
     * A template with no samples yields Float.MAX_VALUE.
     */
    public static float distance(float[] v, Template g) {
        float best = Float.MAX_VALUE;
        for (float[] s : g.samples) best = Math.min(best, distance(v, s));
        return best;
    }

    /**
     * Values are rounded to three decimals, so 0.12345 becomes 0.123. Samples are separated by ';'
     * and values by ','.
     */
    public static String encode(float[][] samples) {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < samples.length; s++) {
            if (s > 0) sb.append(';');
            for (int i = 0; i < samples[s].length; i++) {
                if (i > 0) sb.append(',');
                sb.append(Math.round(samples[s][i] * 1000f) / 1000f);
            }
        }
        return sb.toString();
    }

    public static float[][] decode(String s) {
        if (s == null || s.isEmpty()) return new float[0][];
        String[] groups = s.split(";");
        List<float[]> out = new ArrayList<>();
        for (String g : groups) {
            String[] parts = g.split(",");
            // A group without exactly FEAT values, or with an unparsable number, is dropped on its
            // own instead of failing the whole string.
            if (parts.length != FEAT) continue;
            float[] v = new float[FEAT]; boolean ok = true;
            for (int i = 0; i < FEAT; i++) {
                try { v[i] = Float.parseFloat(parts[i]); } catch (NumberFormatException e) { ok = false; break; }
            }
            if (ok) out.add(v);
        }
        return out.toArray(new float[0][]);
    }

    /**
     * Returns null below MIN_FRAMES. It ranks frames by unmirrored distance to the mean and keeps
     * the closest 80%, or at least 6. It then spreads up to MAX_SAMPLES picks evenly over the kept
     * frames in capture order. For example, 20 frames keep 16, and the picks are indices
     * 0,1,3,4,6,8,9,11,12,14.
     */
    public static float[][] build(List<float[]> captured) {
        if (captured == null || captured.size() < MIN_FRAMES) return null;
        float[] mean = new float[FEAT];
        for (float[] v : captured) for (int i = 0; i < FEAT; i++) mean[i] += v[i] / captured.size();
        ArrayList<float[]> ranked = new ArrayList<>(captured);
        ranked.sort((a, b) -> Float.compare(mirroredDistance(a, mean, false), mirroredDistance(b, mean, false)));
        int keep = Math.max(6, (int) Math.ceil(ranked.size() * 0.8));
        List<float[]> core = ranked.subList(0, Math.min(keep, ranked.size()));
        ArrayList<float[]> kept = new ArrayList<>();
        // contains compares arrays by reference. Walking captured rather than ranked restores the
        // original order.
        for (float[] v : captured) if (core.contains(v)) kept.add(v);
        int n = Math.min(MAX_SAMPLES, kept.size());
        float[][] out = new float[n][];
        // The long product avoids int overflow. clone keeps the returned samples separate from the
        // captured arrays.
        for (int i = 0; i < n; i++) out[i] = kept.get((int) ((long) i * kept.size() / n)).clone();
        return out;
    }

    public static final class Match {
        public int index = -1;
        public float distance = Float.MAX_VALUE;
    }

    /**
     * Reuses the caller's Match when one is given and resets it first. Disabled or empty templates
     * are skipped. On equal distances the earlier template wins, because the test is a strict <.
     */
    public static Match nearest(float[] v, List<Template> gestures, int level, Match reuse) {
        Match m = reuse != null ? reuse : new Match();
        m.index = -1; m.distance = Float.MAX_VALUE;
        float cap = threshold(level);
        for (int i = 0; i < gestures.size(); i++) {
            Template g = gestures.get(i);
            if (!g.on || g.samples.length == 0) continue;
            float d = distance(v, g);
            if (d < m.distance) { m.distance = d; m.index = i; }
        }
        // The best distance is kept even when it fails the cap, so a caller can still show how
        // close the frame came.
        if (m.distance >= cap) m.index = -1;
        return m;
    }

    /**
     * Sensitivity is clamped to 1..10. The cap falls from 0.44 at 1 to 0.17 at 10, so higher
     * sensitivity demands a closer match.
     */
    public static float threshold(int sensitivity) {
        int s = sensitivity < 1 ? 1 : (sensitivity > 10 ? 10 : sensitivity);
        return 0.47f - s * 0.03f;
    }

    /**
     * The score is linear: distance 0 gives 100, and ZERO_PCT (0.60) or more gives 0. A distance
     * of 0.30 gives 50.
     */
    public static int percent(float distance) {
        float p = (1f - distance / ZERO_PCT) * 100f;
        if (p < 0) p = 0; else if (p > 100) p = 100;
        return Math.round(p);
    }

    /**
     * For example, sensitivity 5 gives a threshold of 0.32, and (1 - 0.32/0.60) × 100 rounds to
     * 47.
     */
    public static int neededPercent(int sensitivity) { return percent(threshold(sensitivity)); }

    /**
     * Takes the median of the per-sample distances, using the upper middle for an even count. Null
     * or empty input gives Float.MAX_VALUE.
     */
    public static float similarity(float[][] a, Template b) {
        if (a == null || a.length == 0) return Float.MAX_VALUE;
        float[] d = new float[a.length];
        for (int i = 0; i < a.length; i++) d[i] = distance(a[i], b);
        java.util.Arrays.sort(d);
        return d[d.length / 2];
    }

    /**
     * Returns the closest template whose median distance is under the cap, or -1. exceptIndex
     * skips one entry, and disabled templates are still checked.
     */
    public static int tooSimilarTo(float[][] a, List<Template> existing, int exceptIndex, int sensitivity) {
        float cap = threshold(sensitivity);
        int hit = -1; float best = Float.MAX_VALUE;
        for (int i = 0; i < existing.size(); i++) {
            if (i == exceptIndex) continue;
            float d = similarity(a, existing.get(i));
            if (d < cap && d < best) { best = d; hit = i; }
        }
        return hit;
    }
}
