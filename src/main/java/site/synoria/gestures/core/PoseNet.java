package site.synoria.gestures.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scores a hand against each pose class from a 61-value feature vector. There are no trained
 * weights: its fixed parameters come from HandPose's own thresholds, and Personal samples pull the
 * scores toward the way this user makes each pose.
 */
public final class PoseNet {
    private PoseNet() {}

    /** The pose of each output; index 1 is FIST. THUMB_LEFT shares THUMB's class. */
    public static final HandPose.Pose[] CLASSES = {
        HandPose.Pose.PALM, HandPose.Pose.FIST, HandPose.Pose.TWO, HandPose.Pose.POINT,
        HandPose.Pose.PINCH, HandPose.Pose.THUMB, HandPose.Pose.THREE, HandPose.Pose.SHAKA
    };
    public static final int C = CLASSES.length;
    public static final int FEAT = 61;

    /** The class of a pose, -1 when it has none. */
    public static int indexOf(HandPose.Pose p) {
        if (p == HandPose.Pose.THUMB_LEFT) p = HandPose.Pose.THUMB;
        for (int i = 0; i < C; i++) if (CLASSES[i] == p) return i;
        return -1;
    }

    /**
     * The FEAT-long feature vector of a hand: CustomGestures.features (55 shape values) + the four
     * finger ratios (HandPose.fingerRatio, index..pinky) + thumbReach + pinchRatio. z is not used.
     */
    public static float[] features(float[] x, float[] y, float[] z, float aspect) {
        float[] f = Arrays.copyOf(CustomGestures.features(x, y, aspect), FEAT);
        for (int i = 0; i < 4; i++) f[CustomGestures.FEAT + i] = HandPose.fingerRatio(x, y, i, aspect);
        f[FEAT - 2] = HandPose.thumbReach(x, y, aspect);
        f[FEAT - 1] = HandPose.pinchRatio(x, y, aspect);
        return f;
    }

    /**
     * Per class, what each cue must read: index, middle, ring, pinky out ('1') or curled ('0'), the
     * thumb out or tucked, and thumb on the index tip; '.' means it does not matter.
     */
    private static final String[] PATTERN = {
        "1111.0", "000000", "1100.0", "1000.0", ".....1", "000010", "1110.0", "000110"
    };
    // Soft edges from HandPose's thresholds: a finger is half out at EXT and the width spans
    // CLEAR_CURLED..CLEAR_OUT; the thumb is half out between THUMB_TUCKED and THUMB_OUT; a pinch is
    // half on at PINCH_ON, with the index open as in pinchCandidate.
    private static final float FINGER_W = (HandPose.CLEAR_OUT - HandPose.CLEAR_CURLED) / 2,
        THUMB_MID = (HandPose.THUMB_TUCKED + HandPose.THUMB_OUT) / 2,
        THUMB_W = (HandPose.THUMB_OUT - HandPose.THUMB_TUCKED) / 4,
        PINCH_W = (HandPose.PINCH_OFF - HandPose.PINCH_ON) / 2;
    /** A personal sample this close (CustomGestures.distance) adds up to BOOST to its class. */
    private static final float NEAR = CustomGestures.threshold(10), BOOST = 6f;

    /** C probabilities that sum to 1. */
    public static float[] predict(float[] feat) { return predict(feat, null); }

    /** predict, with each class pulled up by the nearest of the user's samples for it. */
    static float[] predict(float[] feat, Personal personal) {
        int r = CustomGestures.FEAT;
        float[] cue = new float[6];
        for (int i = 0; i < 4; i++) cue[i] = sig((feat[r + i] - HandPose.EXT) / FINGER_W);
        cue[4] = sig((feat[FEAT - 2] - THUMB_MID) / THUMB_W);
        cue[5] = sig((HandPose.PINCH_ON - feat[FEAT - 1]) / PINCH_W) * sig((feat[r] - 0.95f) / FINGER_W);
        float[] logit = new float[C];
        float max = -Float.MAX_VALUE;
        for (int k = 0; k < C; k++) {
            for (int j = 0; j < 6; j++) {
                char want = PATTERN[k].charAt(j);
                if (want == '.') continue;
                float m = Math.max(1e-4f, Math.min(1 - 1e-4f, want == '1' ? cue[j] : 1 - cue[j]));
                logit[k] += (float) Math.log(m);
            }
            if (personal != null) {
                float d = Float.MAX_VALUE;
                for (float[] s : personal.taught.get(k)) d = Math.min(d, CustomGestures.distance(feat, s));
                for (float[] s : personal.auto.get(k)) d = Math.min(d, CustomGestures.distance(feat, s));
                logit[k] += BOOST * Math.max(0, 1 - d / NEAR);
            }
            max = Math.max(max, logit[k]);
        }
        float sum = 0;
        for (int k = 0; k < C; k++) sum += logit[k] = (float) Math.exp(logit[k] - max);
        for (int k = 0; k < C; k++) logit[k] /= sum;
        return logit;
    }

    private static float sig(float v) { return (float) (1 / (1 + Math.exp(-v))); }

    /** The user's own samples per class: taught in the walkthrough, auto learned while in use. */
    public static final class Personal {
        /** How many learned samples each class keeps; the oldest go first. */
        public static final int AUTO_MAX = 6;
        public final List<List<float[]>> taught = new ArrayList<>(), auto = new ArrayList<>();

        public Personal() {
            for (int k = 0; k < C; k++) { taught.add(new ArrayList<>()); auto.add(new ArrayList<>()); }
        }

        public void setTaught(int k, List<float[]> samples) {
            taught.get(k).clear();
            taught.get(k).addAll(samples);
        }

        public void addAuto(int k, float[] v) {
            List<float[]> l = auto.get(k);
            l.add(v);
            while (l.size() > AUTO_MAX) l.remove(0);
        }
    }
}
