/* Stand-in for MediaPipe tasks-vision, which no registry reached here serves: only the members
 * HandTracker calls. It has no model, so it finds no hand. */
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public class HandLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final long timestampMs;

    public HandLandmarkerResult(List<List<NormalizedLandmark>> landmarks, long timestampMs) {
        this.landmarks = landmarks; this.timestampMs = timestampMs;
    }

    public List<List<NormalizedLandmark>> landmarks() { return landmarks; }
    public long timestampMs() { return timestampMs; }
}
