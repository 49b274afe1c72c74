/*
 * Runs a camera hand-tracking loop on its own handler thread. start builds a MediaPipe hand
 * landmarker, GPU first if asked and CPU otherwise, then opens a camera2 YUV stream. Each frame
 * passes a throttle and a one-in-flight gate, is subsampled, rotated upright and mirrored into a
 * shared ARGB bitmap, and is submitted asynchronously. onResult copies the first hand's 21
 * landmarks into a reused ring slot and reports hand, no-hand, preview and per-second stats to the
 * Callback. stop tears everything down on that run's thread, and the next start joins that thread
 * before touching the shared fields.
 */
package site.synoria.gestures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** Camera2 YUV -> ARGB bitmap -> MediaPipe Tasks hand landmarker (LIVE_STREAM, GPU or CPU). */
final class HandTracker {
    private static final String TAG = "UGestures";

    /**
     * onHand gets coordinates as the landmarker normalizes them against the rotated, mirrored
     * output bitmap, with W and H being that bitmap's size in pixels.
     */
    public interface Callback {
        void onHand(float[] x, float[] y, float[] z, long tsMs, int W, int H); // single hand; arrays are reused from a ring buffer
        void onNoHand(long tsMs);
        void onPreview(Bitmap rgba, float[] x, float[] y); // control preview (post-flip)
        void onStats(float fps, float msAvg, boolean gpu);
        void onError(String msg);
    }

    private final Context ctx; private final Callback cb;
    /**
     * onImage accepts a frame once 4 ms short of this spacing, so the default 66 admits frames 62
     * ms apart.
     */
    private volatile long intervalMs = 66;        // ~15 fps inference
    private volatile boolean wantPreview = false, teachPreview = false;
    /**
     * Set on submit and cleared by the result listener, the error listener or a failed submit, so
     * at most one frame waits on the landmarker and frames arriving meanwhile are dropped.
     */
    private volatile boolean busy = false;        // backpressure: 1 frame in flight

    private HandLandmarker lm;
    private boolean usingGpu;
    private HandlerThread thread; private Handler handler;
    /** The last run's thread, which the next start waits out: both use the fields below. */
    private HandlerThread last;
    /** Set while an open is pending; touched only on the camera threads, one run after another. */
    private boolean opening;
    private CameraDevice camera; private CameraCaptureSession session; private ImageReader reader;

    /**
     * step is the integer subsampling factor; outW and outH are the subsampled size with axes
     * swapped for rotation 90 or 270.
     */
    private int srcW, srcH, step = 1, outW, outH, rotation;
    /**
     * Reused for every frame and rebuilt only by setupFrames; the bitmap given to the landmarker
     * and to onPreview is this same object.
     */
    private int[] argb; private Bitmap bitmap;
    /**
     * Copies of the three image planes, grown when a plane needs more room and never shrunk.
     */
    private byte[] yBuf, uBuf, vBuf;

    /**
     * lastTs keeps submitted timestamps strictly increasing; submitAt marks when the frame now in
     * flight was submitted.
     */
    private long lastProcessed = 0, lastTs = 0, submitAt = 0;
    /**
     * Stats window: frames and summed inference milliseconds since statT0, reported and reset
     * about once a second.
     */
    private int statFrames = 0; private long statT0 = 0; private float infSum = 0;
    private long lastPreview = 0;
    // no-copy single-hand landmark ring (6 slots, reused in turn)
    private static final int RING = 6;
    /**
     * Each slot holds 21 values; an array kept by a caller is overwritten six hand results later.
     */
    private final float[][] ringX = new float[RING][21], ringY = new float[RING][21], ringZ = new float[RING][21];
    private int ring = 0;
    private boolean gpuConfirmed = false;

    /**
     * The application context is kept rather than the passed one.
     */
    public HandTracker(Context c, Callback cb) { this.ctx = c.getApplicationContext(); this.cb = cb; }

    public void setIntervalMs(long ms) { intervalMs = ms; }
    public void setPreview(boolean p) { wantPreview = p; }
    public void setTeachPreview(boolean p) { teachPreview = p; }
    /**
     * True from start until stop is called, whether or not the camera has opened yet.
     */
    public boolean isRunning() { return thread != null; }

    @SuppressLint("MissingPermission")
    public void start(boolean preferGpu) {
        // A second start while running is ignored, including its preferGpu choice.
        if (thread != null) return;
        // Captured here because a later stop reassigns last.
        final HandlerThread prev = last;
        thread = new HandlerThread("gesture-cam"); thread.start();
        handler = new Handler(thread.getLooper());
        // Landmarker and camera setup run on the new thread, and any failure there is reported
        // once through onError.
        handler.post(() -> {
            try {
                // The last run's teardown must not close or null what this run creates.
                if (prev != null) prev.join();
                createLandmarker(preferGpu);
                openCamera();
            } catch (Throwable t) {
                Log.e(TAG, "start failed", t);
                // Falls back to toString so onError never gets a null message.
                cb.onError(t.getMessage() != null ? t.getMessage() : t.toString());
            }
        });
    }

    public void stop() {
        if (thread == null) return;
        // The old handler is kept so teardown is queued on this run's thread, behind frames
        // already posted there.
        final HandlerThread h = thread; final Handler hd = handler;
        // Cleared before teardown, so isRunning turns false at once, and a camera callback that
        // arrives late sees it is not on the current thread and closes its camera.
        last = h; thread = null; handler = null;
        hd.post(() -> {
            // Each close is guarded on its own so one failure does not skip the rest.
            try { if (session != null) session.close(); } catch (Throwable ignored) {}
            try { if (camera != null) camera.close(); } catch (Throwable ignored) {}
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (lm != null) lm.close(); } catch (Throwable ignored) {}
            // With lm null, an image callback still queued returns early; busy is reset so the
            // next run is not blocked.
            session = null; camera = null; reader = null; lm = null;
            bitmap = null; argb = null; yBuf = uBuf = vBuf = null; busy = false;
            // quitSafely lets messages already queued finish before the looper ends. A quit looper
            // would drop a pending open's callback, leaving its camera held, so stale() quits then.
            if (!opening) h.quitSafely();
        });
    }

    // ---- MediaPipe ----

    private HandLandmarker build(Delegate d) {
        // The model is loaded from the app assets under this name.
        BaseOptions bo = BaseOptions.builder().setModelAssetPath("hand_landmarker.task").setDelegate(d).build();
        // Tracks one hand; results go to onResult, and an error clears busy so the next frame can
        // be submitted.
        HandLandmarker.HandLandmarkerOptions opts = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(bo)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumHands(1)
                .setMinHandDetectionConfidence(0.5f)
                .setMinHandPresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setResultListener((result, input) -> onResult(result, input))
                .setErrorListener(e -> { busy = false; Log.w(TAG, "landmarker error", e); })
                .build();
        // Throws when the delegate cannot be created, which createLandmarker uses to fall back to
        // the CPU.
        return HandLandmarker.createFromOptions(ctx, opts);
    }

    private void createLandmarker(boolean preferGpu) {
        // gpu_trying stays true until onResult sees the first GPU result, so it remains set if
        // none ever arrives.
        if (preferGpu) {
            // Set the marker; the GPU delegate's first result clears it again.
            Prefs.put(ctx, "gpu_trying", true);
            try {
                // gpuConfirmed is reset so onResult clears the marker once for this landmarker.
                lm = build(Delegate.GPU); usingGpu = true; gpuConfirmed = false;
                return;
            } catch (Throwable t) {
                Log.w(TAG, "GPU delegate unavailable, using CPU", t);
                // On a GPU build failure the marker is cleared and the failure recorded before the
                // CPU attempt.
                Prefs.put(ctx, "gpu_trying", false);
                Prefs.put(ctx, "gpu_failed", true);
            }
        }
        // A CPU build failure is not caught here; it reaches start's catch and onError.
        lm = build(Delegate.CPU); usingGpu = false;
    }

    // ---- Camera ----

    @SuppressLint("MissingPermission")
    private void openCamera() throws CameraAccessException {
        // This run's own thread: after a stop and a quick start, the field names the next run's.
        final Handler handler = new Handler(Looper.myLooper());
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        String chosen = null;
        // The first front-facing camera wins; otherwise the first listed id, and an empty list
        // ends start with an error.
        for (String id : cm.getCameraIdList()) {
            Integer f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == CameraCharacteristics.LENS_FACING_FRONT) { chosen = id; break; }
        }
        if (chosen == null) {
            String[] ids = cm.getCameraIdList();
            if (ids.length == 0) throw new IllegalStateException("No camera found");
            chosen = ids[0];
        }
        CameraCharacteristics cc = cm.getCameraCharacteristics(chosen);
        Integer so = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing orientation is taken as 270.
        sensorOrientation = so != null ? so : 270;
        Integer lf = cc.get(CameraCharacteristics.LENS_FACING);
        // A missing facing value counts as front, so setupFrames adds the display rotation instead
        // of subtracting it.
        isFront = (lf == null || lf == CameraCharacteristics.LENS_FACING_FRONT);
        StreamConfigurationMap sm = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size size = pickSize(sm != null ? sm.getOutputSizes(ImageFormat.YUV_420_888) : null);
        srcW = size.getWidth(); srcH = size.getHeight();
        // Examples: 1280x960 gives min(4,4)=4 and 320x240; 640x480 gives step 2; 320x240 or any
        // narrower size gives step 1.
        step = Math.max(1, Math.min(srcW / 320, srcH / 240)); // reduced frame stays >= 320x240
        // Provisional; setupFrames overwrites outW and outH with the rotated size.
        outW = srcW / step; outH = srcH / step;
        displayRot = readDisplayRotation();
        setupFrames();
        // Two buffers; onImage takes the newest image and closes it promptly so the camera does
        // not stall.
        reader = ImageReader.newInstance(srcW, srcH, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(r -> onImage(r), handler);
        Range<Integer> fpsRange = pickFps(cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
        Log.i(TAG, "camera " + chosen + " " + srcW + "x" + srcH + " step " + step
                + " -> " + outW + "x" + outH + " rot " + rotation + " fps " + fpsRange);
        // Marks the open as pending so a stop before the device callback leaves this looper
        // running for stale to quit.
        opening = true;
        cm.openCamera(chosen, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice c) {
                // Every device callback goes through stale first, which clears opening and bails
                // out if this run was stopped.
                if (stale(c)) return;
                camera = c;
                try {
                    c.createCaptureSession(Collections.singletonList(reader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            // camera is null when teardown already ran or the device disconnected,
                            // so the new session is closed at once.
                            if (camera == null) { s.close(); return; }
                            session = s;
                            try {
                                CaptureRequest.Builder b = c.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                b.addTarget(reader.getSurface());
                                // When no range reaches 15 fps pickFps returns null and the device
                                // default range stays.
                                if (fpsRange != null) b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                                b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF); // autofocus off
                                s.setRepeatingRequest(b.build(), null, handler);
                            } catch (Throwable t) { cb.onError("Camera: " + t.getMessage()); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            cb.onError("Camera setup failed");
                        }
                    }, handler);
                } catch (Throwable t) { cb.onError("Camera: " + t.getMessage()); }
            }
            @Override public void onDisconnected(CameraDevice c) {
                if (stale(c)) return;
                // Only the device is released here; the session and reader stay until stop.
                c.close(); camera = null; cb.onError("Camera is in use by another app");
            }
            @Override public void onError(CameraDevice c, int e) {
                if (stale(c)) return;
                c.close(); camera = null; cb.onError("Camera error " + e);
            }
        }, handler);
    }

    /**
     * True when stop ran while the open was pending: the device is closed instead of kept, and the
     * looper that the teardown left for this callback ends.
     */
    private boolean stale(CameraDevice c) {
        // Cleared on every device callback, so stop's teardown in a later run sees no pending
        // open.
        opening = false;
        // stop nulls thread and a new start replaces it, so a mismatch means this run was stopped;
        // the device is then closed and this looper, which teardown left alive, is quit.
        if (thread == Thread.currentThread()) return false;
        c.close(); Looper.myLooper().quitSafely();
        return true;
    }

    /**
     * Null input gives null. Example: from [7,30], [15,15], [15,30] the result is [15,15]; if
     * every upper end is below 15 the result is null.
     */
    public static Range<Integer> pickFps(Range<Integer>[] ranges) {
        if (ranges == null) return null;
        Range<Integer> best = null;
        for (Range<Integer> r : ranges) {
            if (r.getUpper() < 15) continue;
            if (best == null || r.getUpper() < best.getUpper()
                    || (r.getUpper().equals(best.getUpper()) && r.getLower() < best.getLower())) best = r;
        }
        return best; // lowest upper end >= 15, on a tie the smaller lower end
    }

    /**
     * Sizes under 320x240 in either side are skipped, and an empty or null list gives 320x240.
     */
    public static Size pickSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) return new Size(320, 240);
        Size best = null;
        for (Size s : sizes) {
            if (s.getWidth() < 320 || s.getHeight() < 240) continue;
            // Within 8 of exact 4:3, e.g. 640x480 gives 1920-1920=0 and 1280x720 gives 960.
            boolean want = Math.abs(s.getWidth() * 3 - s.getHeight() * 4) < 8;   // prefer 4:3
            boolean bWant = best != null && Math.abs(best.getWidth() * 3 - best.getHeight() * 4) < 8;
            long area = (long) s.getWidth() * s.getHeight();
            long bArea = best == null ? 0 : (long) best.getWidth() * best.getHeight();
            boolean better;
            if (best == null) better = true;                     // no candidate yet
            else if (want && !bWant) better = area <= 640L * 480; // 4:3 up to VGA beats other aspect ratios
            else if (want == bWant) better = area < bArea;       // otherwise: the smaller one
            else better = false;
            if (better) best = s;
        }
        // If every size is too small, the last listed size is used.
        return best != null ? best : sizes[sizes.length - 1];
    }

    private boolean isFront = true;
    private int sensorOrientation, displayRot;

    // Display rotation in degrees (0 if it cannot be read).
    private int readDisplayRotation() {
        try {
            Display d = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            switch (d.getRotation()) {
                case Surface.ROTATION_90: return 90;
                case Surface.ROTATION_180: return 180;
                case Surface.ROTATION_270: return 270;
                default: return 0;
            }
        } catch (Throwable ignored) { return 0; }
    }

    private void setupFrames() {
        // ow and oh are the unrotated subsampled size. Example: front camera, sensor 270, display
        // 0 gives rotation 270, so 320x240 becomes a 240x320 output.
        int ow = srcW / step, oh = srcH / step;
        // Camera orientation so the output is upright: front usually +sensor, back usually -sensor.
        rotation = isFront ? ((sensorOrientation + displayRot) % 360)
                           : ((sensorOrientation - displayRot + 360) % 360);
        if (rotation == 90 || rotation == 270) { outW = oh; outH = ow; } else { outW = ow; outH = oh; }
        // Buffers are allocated afresh for the new orientation on each call.
        argb = new int[outW * outH];
        bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
    }

    // ---- Frames ----

    private void onImage(ImageReader r) {
        Image img = null;
        try {
            // Older buffered images are discarded, so a slow loop always converts the newest
            // frame.
            img = r.acquireLatestImage();
            if (img == null) return;
            long now = SystemClock.uptimeMillis();
            // A skipped image is still closed in finally, freeing its reader buffer.
            if (busy || lm == null || now - lastProcessed < intervalMs - 4) return; // backpressure/throttle
            lastProcessed = now;
            if (now - lastRotCheck > 1000) { // check display rotation at most once per second
                lastRotCheck = now;
                int dr = readDisplayRotation();
                // A rotation change rebuilds the buffers before this frame is converted into them.
                if (dr != displayRot) { displayRot = dr; setupFrames(); }
            }
            convert(img);
            // Closed right after conversion, since the pixels now live in the plane copies and the
            // bitmap.
            img.close(); img = null;
            // LIVE_STREAM needs increasing timestamps; two frames at uptime 1000 are sent as 1000
            // and 1001.
            long ts = Math.max(now, lastTs + 1); lastTs = ts;
            busy = true; submitAt = now;
            // The result arrives later in onResult, which clears busy.
            lm.detectAsync(new BitmapImageBuilder(bitmap).build(), ts);
        } catch (Throwable t) {
            // A failed conversion or submit clears busy so the next frame can try.
            busy = false; Log.w(TAG, "frame failed", t);
        } finally {
            if (img != null) img.close();
        }
    }

    private long lastRotCheck = 0;

    /** YUV_420_888 -> ARGB bitmap (sparse sampling + rotation in 90-degree steps + horizontal mirror). */
    private void convert(Image img) {
        Image.Plane[] pl = img.getPlanes();
        ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
        int yRS = pl[0].getRowStride(), yPS = pl[0].getPixelStride();
        int uRS = pl[1].getRowStride(), uPS = pl[1].getPixelStride();
        int vRS = pl[2].getRowStride(), vPS = pl[2].getPixelStride();
        if (yBuf == null || yBuf.length < yb.remaining()) yBuf = new byte[yb.remaining()];
        if (uBuf == null || uBuf.length < ub.remaining()) uBuf = new byte[ub.remaining()];
        if (vBuf == null || vBuf.length < vb.remaining()) vBuf = new byte[vb.remaining()];
        // Lengths of this frame's planes, which bound the index checks below since the copies may
        // be longer.
        int yLen = yb.remaining(), uLen = ub.remaining(), vLen = vb.remaining();
        yb.get(yBuf, 0, yLen); ub.get(uBuf, 0, uLen); vb.get(vBuf, 0, vLen);
        // W and H are the unrotated subsampled size; the loops walk the rotated output and look up
        // each pixel's source.
        int W = srcW / step, H = srcH / step;   // reduced source size (step reduction)
        int outWd = outW, outHd = outH;
        for (int oy = 0; oy < outHd; oy++) {
            for (int ox = 0; ox < outWd; ox++) {
                // Output is mirrored horizontally.
                int ex = outWd - 1 - ox;
                int x, y;
                switch (rotation) {                   // output pixel -> reduced source pixel
                    // Example at rotation 90 with W=320, H=240 and a 240x320 output: row oy reads
                    // source column oy, and column ex reads source row 239-ex.
                    case 90:  x = oy;             y = H - 1 - ex;   break;
                    case 180: x = W - 1 - ex;     y = H - 1 - oy;   break;
                    case 270: x = W - 1 - oy;     y = ex;           break;
                    default:  x = ex;             y = oy;           break;
                }
                // Scales back to full-resolution coordinates, so only every step-th pixel is
                // sampled.
                x *= step; y *= step;                  // map back to YUV pixel
                int yi = y * yRS + x * yPS;
                // Chroma has half resolution on both axes, so x and y are halved and each plane's
                // own strides are used.
                int ui = (y >> 1) * uRS + (x >> 1) * uPS;
                int vi = (y >> 1) * vRS + (x >> 1) * vPS;
                // Indices past a plane's end read as black luma and neutral chroma rather than
                // throwing.
                int Y = ((yi < yLen ? (yBuf[yi] & 0xff) : 0) - 16);
                int U = ((ui < uLen ? (uBuf[ui] & 0xff) : 128) - 128);
                int V = ((vi < vLen ? (vBuf[vi] & 0xff) : 128) - 128);
                if (Y < 0) Y = 0;
                // Integer BT.601 limited-range conversion in 8.8 fixed point, +128 rounding;
                // Y=235, U=V=128 gives (298*219+128)>>8=255, full white.
                int r = (298 * Y + 409 * V + 128) >> 8;
                int g = (298 * Y - 100 * U - 208 * V + 128) >> 8;
                int b = (298 * Y + 516 * U + 128) >> 8;
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;
                argb[oy * outWd + ox] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        // All output pixels are written into the bitmap in one call.
        bitmap.setPixels(argb, 0, outWd, 0, 0, outWd, outHd);
    }

    // ---- result ----

    private void onResult(HandLandmarkerResult res, MPImage input) {
        long now = SystemClock.uptimeMillis();
        // busy allows one frame in flight, so submitAt belongs to this result's frame.
        long inferMs = now - submitAt;
        if (usingGpu && !gpuConfirmed) { // a callback came back -> the GPU works
            gpuConfirmed = true;
            // Cleared only if still set, and only once per landmarker because gpuConfirmed stops
            // further checks.
            if (Prefs.sp(ctx).getBoolean("gpu_trying", false)) Prefs.put(ctx, "gpu_trying", false);
        }
        float[] px = null, py = null;
        List<List<NormalizedLandmark>> all = res.landmarks();
        // All 21 landmarks are required; anything less is reported as no hand.
        if (all != null && !all.isEmpty() && all.get(0).size() >= 21) {
            List<NormalizedLandmark> lms = all.get(0);
            // Advances before writing, so the slot filled now stays intact through the next five
            // hand results.
            ring = (ring + 1) % RING;                 // no alloc: reuse ring slot
            float[] ax = ringX[ring], ay = ringY[ring], az = ringZ[ring];
            for (int i = 0; i < 21; i++) {
                ax[i] = lms.get(i).x(); ay[i] = lms.get(i).y(); az[i] = lms.get(i).z();
            }
            px = ax; py = ay;
            // Passes the landmarker's timestamp, the ts chosen in onImage, along with the output
            // bitmap size.
            cb.onHand(ax, ay, az, res.timestampMs(), outW, outH);
        } else {
            cb.onNoHand(res.timestampMs());
        }
        // preview: control (throttled) OR teach (more frequently for live feedback)
        if ((wantPreview || teachPreview) && bitmap != null
                && now - lastPreview > (teachPreview ? 60 : 120)) {
            lastPreview = now;
            // px and py are null when no hand was found.
            cb.onPreview(bitmap, px, py);
        }
        statFrames++; infSum += inferMs;
        if (statT0 == 0) statT0 = now;
        if (now - statT0 >= 1000) {
            // Example: 14 results over 1000 ms give 14 fps and the mean of their inference times.
            cb.onStats(statFrames * 1000f / (now - statT0), infSum / Math.max(1, statFrames), usingGpu);
            statFrames = 0; infSum = 0; statT0 = now;
        }
        // Cleared last so onImage cannot convert into the bitmap while the preview and callbacks
        // above are using it.
        busy = false;
    }

    /** Entry point of ServiceTask: stops the given tracker; its thread ends with the teardown. */
    static void stopTracker(HandTracker tracker, HandlerThread thread) { tracker.stop(); }
}
