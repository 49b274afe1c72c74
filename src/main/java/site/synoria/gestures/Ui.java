/*
 * Builds the views the screens share, sizing everything in density-independent pixels through dp
 * so it scales with screen density; card and button attach LinearLayout margins, which take effect
 * inside a LinearLayout parent.
 */
package site.synoria.gestures;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view factories used by the screens. */
final class Ui {

    private Ui() {}

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel: at density 2.75, dp(c, 16) is 44
     * and dp(c, 1) is 2.75, rounded to 3.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        GradientDrawable bg = new GradientDrawable();
        // Colors are ARGB ints, so the fill and the one-dp stroke are partly transparent.
        bg.setColor(0x1FFFFFFF);
        bg.setStroke(dp(c, 1), 0x33FFFFFF);
        bg.setCornerRadius(dp(c, 20));
        l.setBackground(bg);
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        // Full parent width, height wrapping content, with 12 dp above to separate stacked cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 12);
        l.setLayoutParams(lp);
        return l;
    }

    public static TextView text(Context c, CharSequence s, float sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        // Bold text is opaque white; regular text uses a slightly translucent tint.
        t.setTextColor(bold ? 0xFFFFFFFF : 0xDDE6EBFF);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    /** Primary actions get the gradient; everything else sits on glass. */
    public static Button button(Context c, String label, boolean primary, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16f);
        b.setTextColor(0xFFFFFFFF);
        // Primary buttons shade left to right between two opaque colors; others look flat because
        // both stops are the same translucent color.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                primary ? new int[]{0xFF1E5BFF, 0xFF7C3AED}
                        : new int[]{0x33FFFFFF, 0x33FFFFFF});
        bg.setCornerRadius(dp(c, 14));
        b.setBackground(bg);
        b.setOnClickListener(click);
        // Keeps each button at least 52 dp tall whatever the label size.
        b.setMinHeight(dp(c, 52));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 10);
        b.setLayoutParams(lp);
        b.setGravity(Gravity.CENTER);
        return b;
    }
}
