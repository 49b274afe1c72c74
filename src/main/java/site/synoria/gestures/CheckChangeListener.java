package site.synoria.gestures;

import android.widget.CompoundButton;

/**
 * Routes checkbox changes in MainActivity. "kind" selects the dispatch target; "target" is
 * the context object (the BoolSink or the MainActivity, depending on kind).
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final Object target;

    public CheckChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean checked) {
        // Kind 0 casts target to BoolSink and any other kind casts it to MainActivity, so a
        // mismatched target throws ClassCastException on the first change.
        switch (kind) {
            case 0: MainActivity.dispatchToggle((MainActivity.BoolSink) target, b, checked); break;
            default: MainActivity.onMasterToggled((MainActivity) target, b, checked); break;
        }
    }
}
