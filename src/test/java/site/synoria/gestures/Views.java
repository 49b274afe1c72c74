package site.synoria.gestures;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views of a screen the way a user sees them: by type and by the text they show. */
final class Views {
    private Views() {}

    static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    /** The visible TextView (or Button, Switch) whose text starts with the given words. */
    static TextView text(Activity a, String start) {
        for (TextView t : all(a, TextView.class))
            if (t.isShown() && t.getText().toString().startsWith(start)) return t;
        throw new AssertionError("no view showing \"" + start + "\"");
    }

    static void click(Activity a, String start) { text(a, start).performClick(); }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }
}
