/*
 * Drives HomePageActivity against the local API server and checks which fragment fills
 * R.id.container. It covers the first-run tutorial, the report with the kid's counts and promo
 * image, the lock-apps password dialog, the menu's screens, and answers that arrive after a
 * rotation. Each test logs in through AppTest first, so a session is stored before the activity is
 * built. shown and text always read the current fragment only after the main looper has run
 * pending fragment transactions.
 */
package mobi.minoto.shinkenjuku.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.minoto.shinkenjuku.AppTest;
import mobi.minoto.shinkenjuku.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomePageActivityTest extends AppTest {
    /**
     * Each test sets this field before calling shown or text, since both read through it.
     */
    HomePageActivity home;

    Fragment shown() {
        // Fragment transactions are committed through the main looper. Idling first lets
        // findFragmentById see the latest replacement rather than the previous fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String text(int id) {
        // The id is looked up in the shown fragment's view, so this throws if that fragment has no
        // view or the id is missing there.
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunShowsTheTutorialWhoseSevenStepsLeadToTheReport() throws Exception {
        logIn(newUser(), "password1");
        // logIn clears isFirstTime, so it is set back to true to make the activity open on the
        // tutorial.
        prefs().edit().putBoolean("isFirstTime", true).commit();
        home = Robolectric.setupActivity(HomePageActivity.class);
        // The tutorial's root view is kept for the button clicks, while text re-reads the fragment
        // through shown on each call.
        View tutorial = shown().getView();
        assertTrue(shown() instanceof TutorialFragment);

        // Six forward clicks from step 1 reach step 7, where the forward button is expected to
        // turn invisible.
        for (int i = 0; i < 6; i++) {
            tutorial.findViewById(R.id.btnKanan).performClick();
        }
        assertEquals("Step 7", text(R.id.titleText));
        assertEquals(home.getString(R.string.tutorial_desc7), text(R.id.descTutorial));
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.btnKanan).getVisibility());
        // Going back to step 6 shows the finish button hidden there. The following forward click
        // returns to step 7 so btnSelesai can be pressed.
        tutorial.findViewById(R.id.btnKiri).performClick();
        assertEquals("Step 6", text(R.id.titleText));
        assertEquals(View.GONE, tutorial.findViewById(R.id.btnSelesai).getVisibility());
        tutorial.findViewById(R.id.btnKanan).performClick();

        tutorial.findViewById(R.id.btnSelesai).performClick();
        assertTrue(shown() instanceof ReportFragment);
        // Finishing the tutorial must both switch the container to the report and clear the
        // first-run flag.
        assertFalse(prefs().getBoolean("isFirstTime", true));
    }

    @Test
    public void reportShowsKidCountsAndAdThenLockAppsAsksThePasswordAgain() throws Exception {
        // The demo account is one the server already holds, with a kid named Demo Kid, counts of 7
        // passed and 2 not passed, and a promo image.
        logIn("demo@example.com", "password1");
        home = Robolectric.setupActivity(HomePageActivity.class);
        final ImageView ad = shown().getView().findViewById(R.id.imagepromosi);
        // All four conditions are polled together, so the wait ends only once every one of these
        // values has been applied.
        waitFor(() -> text(R.id.txtName).equals("Demo Kid") && text(R.id.scorePassed).equals("7")
                && text(R.id.scoreNotPassed).equals("2") && prefs().contains("jsonMe"));
        // The promo image's drawable is awaited separately before the click, which must start a
        // VIEW intent for the promo address.
        waitFor(() -> ad.getDrawable() != null);
        ad.performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/promo", browser.getDataString());

        shown().getView().findViewById(R.id.action_lock_apps).performClick();
        // The same Dialog object serves both attempts, so it must still be showing after the wrong
        // password and closed after the right one.
        final Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.editTextDialogUserInput)).setText("wrong-password");
        password.findViewById(R.id.action_btn_enter).performClick();
        // A wrong password is reported as a toast while the dialog stays open. Only the right
        // password replaces the report with MainFragment.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(password.isShowing());

        ((EditText) password.findViewById(R.id.editTextDialogUserInput)).setText("password1");
        password.findViewById(R.id.action_btn_enter).performClick();
        waitFor(() -> shown() instanceof MainFragment);
        assertFalse(password.isShowing());
    }

    @Test
    public void reportAnswersThatArriveAfterARotationAreLeftAlone() throws Exception {
        logIn(newUser(), "password1");
        // The controller is built but not yet set up. rotateBeforeTheAnswers stops the request
        // queue, runs setup so the report's requests wait, recreates the activity, and only then
        // restarts the queue.
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class);
        rotateBeforeTheAnswers(controller, controller::setup);
        // controller.get now returns the recreated instance, which must still have loaded the new
        // user's kid name.
        home = controller.get();
        assertEquals("Kid", text(R.id.txtName));

        // and again while the password is being checked
        shown().getView().findViewById(R.id.action_lock_apps).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.editTextDialogUserInput)).setText("password1");
        // The password check is sent from the recreated screen and answered only after a further
        // recreate. The test passes if that late answer is handled without an exception and no
        // progress dialog is left showing.
        rotateBeforeTheAnswers(controller, () -> password.findViewById(R.id.action_btn_enter).performClick());
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        logIn(newUser(), "password1");
        home = Robolectric.setupActivity(HomePageActivity.class);
        // A new user opens on the report, since logIn cleared the first-run flag.
        assertTrue(shown() instanceof ReportFragment);
        // clickMenuItem hands the item straight to the activity's menu handling, so no menu has to
        // be opened on screen.
        shadowOf(home).clickMenuItem(R.id.menu_edit_profile);
        assertTrue(shown() instanceof EditFragment);
        shadowOf(home).clickMenuItem(R.id.menu_choose_grade);
        assertTrue(shown() instanceof ChooseLevelFragment);
        shadowOf(home).clickMenuItem(R.id.menu_tutorial);
        assertTrue(shown() instanceof TutorialFragment);
    }
}
