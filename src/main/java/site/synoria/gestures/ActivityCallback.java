/*
 * Routes a settings control's value to the matching MainActivity handler, with kind picking which
 * one. It serves as a boolean sink for switches, an int sink for sliders and a Checklist change
 * callback, so one class covers many controls. The same kind number means different settings in
 * the two put methods.
 */
package site.synoria.gestures;

public final class ActivityCallback implements MainActivity.BoolSink, Checklist.Changed, MainActivity.IntSink {
    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * As Checklist.Changed this runs after each checklist rebuild, refreshing the activity's UI.
     */
    @Override
    public void run() {
        MainActivity.refreshUi(activity);
    }

    @Override
    public void put(int progress) {
        // Kinds 8, 9 and 10 have their own setters; every other kind falls through to pointer
        // smoothing.
        switch (kind) {
            case 8:
                MainActivity.setSensitivity(activity, progress);
                return;
            case 9:
                MainActivity.setTapSensitivity(activity, progress);
                return;
            case 10:
                MainActivity.setSpeed(activity, progress);
                return;
            default:
                MainActivity.setPointerSmoothing(activity, progress);
                return;
        }
    }

    @Override
    public void put(boolean on) {
        // Kinds not listed here, for example 3 or 11, reach setThumbFlick.
        switch (kind) {
            case 0:
                MainActivity.setFlipX(activity, on);
                return;
            case 1:
                MainActivity.setPreview(activity, on);
                return;
            case 2:
                MainActivity.setPauseScreenOff(activity, on);
                return;
            case 4:
                MainActivity.setPauseSaver(activity, on);
                return;
            case 5:
                MainActivity.setLowPower(activity, on);
                return;
            case 6:
                MainActivity.setGpu(activity, on);
                return;
            case 7:
                MainActivity.setKeepLearning(activity, on);
                return;
            case 12:
                MainActivity.setRecenter(activity, on);
                return;
            default:
                MainActivity.setThumbFlick(activity, on);
                return;
        }
    }

    public final int kind;
    public final MainActivity activity;
}
