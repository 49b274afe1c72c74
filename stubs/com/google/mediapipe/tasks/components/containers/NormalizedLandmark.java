/* Stand-in for MediaPipe tasks-vision, which no registry reached here serves: only the members
 * HandTracker calls. It has no model, so it finds no hand. */
package com.google.mediapipe.tasks.components.containers;

public class NormalizedLandmark {
    private final float x, y, z;

    public NormalizedLandmark(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
}
