/*
 * Starts the app's launch activity under Robolectric on a phone prepared by Phone.ready, then
 * prints what its window shows as plain text. start asks the package manager for the launch
 * intent, builds and sets up that activity, and passes its decor view to print, which walks the
 * view tree depth first.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, the way the launcher does, and prints the main screen.
 * Not a test: run it with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Phone.ready();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The activity class comes from the resolved launch intent, so whichever activity the
        // package manager returns for launching is the one shown.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("\n==== " + launch.getComponent().flattenToShortString() + " ====");
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // Returning here also skips every child, so a hidden layout hides its whole subtree from
        // the printout.
        if (v.getVisibility() != View.VISIBLE) return;
        // Compound buttons are tested before TextView because they are TextViews too, and they
        // print with a mark, such as "[x] " followed by the label when checked.
        if (v instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) v;
            System.out.println((b.isChecked() ? "[x] " : "[ ] ") + b.getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
