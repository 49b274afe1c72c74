/*
 * Checks that PoseNet scores each synthetic hand highest for its own pose class, with scores
 * summing to 1. It also pins GestureEngine's name parsing, the choice lists for 27 and 28,
 * old15Default and the slot–group mapping.
 */
package site.synoria.gestures.core;

import static org.junit.Assert.*;

import org.junit.Test;

import site.synoria.gestures.core.GestureEngine.Action;
import site.synoria.gestures.core.GestureEngine.Group;
import site.synoria.gestures.core.GestureEngine.Slot;

public class PoseNetTest {
    @Test public void predictRanksTheCanonicalHandOfEachClassFirst() {
        HandPose.Pose[] hands = {HandPose.Pose.PALM, HandPose.Pose.FIST, HandPose.Pose.TWO, HandPose.Pose.POINT,
            HandPose.Pose.PINCH, HandPose.Pose.THUMB, HandPose.Pose.THUMB_LEFT, HandPose.Pose.THREE, HandPose.Pose.SHAKA};
        for (HandPose.Pose p : hands) {
            // Hands builds hands for a square frame, so 1f is passed as the aspect below.
            float[][] h = Hands.make(p, 0.4f, 0.6f, 0.3f);
            float[] f = PoseNet.features(h[0], h[1], h[2], 1f);
            assertEquals(PoseNet.FEAT, f.length);
            float[] pr = PoseNet.predict(f);
            int best = 0;
            float sum = 0;
            // The strict > keeps the lower index on a tie, so a tied top score passes only if that
            // index is the expected class.
            for (int k = 0; k < PoseNet.C; k++) { sum += pr[k]; if (pr[k] > pr[best]) best = k; }
            assertEquals(p.name(), PoseNet.indexOf(p), best);
            assertEquals(1f, sum, 1e-4f);
        }
        // OTHER has no output class.
        assertEquals(-1, PoseNet.indexOf(HandPose.Pose.OTHER));
    }

    @Test public void actionsSlotsAndGroups() {
        // A null or unknown name gives an action that depends on the slot: HOME for PALM, BACK for
        // THUMB_LEFT.
        assertEquals(Action.HOME, GestureEngine.parse(null, Slot.PALM));
        assertEquals(Action.BACK, GestureEngine.parse("gone", Slot.THUMB_LEFT));
        assertEquals(Action.APPS, GestureEngine.parse("APPS", Slot.PALM));
        assertFalse(GestureEngine.choicesFor(27).contains(Action.SCREENSHOT));
        assertEquals(GestureEngine.CHOICES, GestureEngine.choicesFor(28));
        assertTrue(GestureEngine.old15Default(Slot.PINCH, "SELECT"));
        assertTrue(GestureEngine.old15Default(Slot.FIST, "NONE"));
        assertFalse(GestureEngine.old15Default(Slot.FIST, "SELECT"));
        assertFalse(GestureEngine.old15Default(Slot.PALM, "NONE"));
        assertNull(Slot.forGroup(Group.DRAG));
        assertEquals(Slot.PINCH, Slot.forGroup(Group.TAP));
    }
}
