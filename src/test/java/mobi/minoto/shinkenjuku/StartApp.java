/*
 * Launches the app's launcher activity under Robolectric, then prints the API address, the
 * screen's title and the text of its visible text views. start resolves the launcher class from
 * the package manager's launch intent and drives it through setup. It then hands the window's
 * decor view to print, which walks the view tree depth first.
 */
package mobi.minoto.shinkenjuku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would: the manifest's launcher activity, talking
 * to the API named by -Dshinkenjuku.api. Prints what its screen shows. Run it with the README's
 * start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent only names the class, so the class is loaded by name, and the
        // unchecked cast is why the method suppresses that warning.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through its create, start, resume and visible steps, so its
        // views exist before print reads them.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The fallback text only changes what is printed when the property is unset. It does not
        // choose a server.
        System.out.println("API: " + System.getProperty("shinkenjuku.api", "(the development server)"));
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), activity);
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, so children of a
     * hidden group are never printed even when they are visible themselves.
     */
    static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are skipped because getResourceEntryName would throw for NO_ID.
        // Buttons extend TextView, so they are printed too.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " " + activity.getResources().getResourceEntryName(view.getId())
                    + ": \"" + text.getText() + "\"" + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
