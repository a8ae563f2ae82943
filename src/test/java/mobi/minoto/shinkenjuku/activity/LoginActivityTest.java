/*
 * Drives the login and forgot-password screens against the local API server. logInOnScreen sets up
 * a new LoginActivity, fills the form and presses login, then returns at once, and callers wait
 * for the outcome with waitFor. The tests check the manifest's launcher and what a successful
 * login stores in the preferences, the soal table and image storage. They also check the messages
 * shown for empty fields, a wrong password, and known or unknown emails.
 */
package mobi.minoto.shinkenjuku.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import mobi.minoto.shinkenjuku.AppTest;
import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyDatabase;
import mobi.minoto.shinkenjuku.utils.StringUtil;
import mobi.minoto.shinkenjuku.utils.imagedownloaders.ImageStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * Each call sets up a new activity, so a second attempt in one test starts from a fresh form.
     * The click only sends the request, and the answer comes later.
     */
    static LoginActivity logInOnScreen(String email, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.action_login).performClick();
        return activity;
    }

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity is resolved through the package manager, so the test checks the manifest's
        // launcher entry rather than naming the class itself.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // This is an identity check: the activity's Application must be the very instance that
        // MyApplication.getInstance returns.
        assertTrue(MyApplication.getInstance() == activity.getApplication());
        // isShown also requires every ancestor to be visible, so each of these five views must
        // really be on screen.
        for (int id : new int[]{R.id.editTextEmail, R.id.editTextPassword, R.id.action_login, R.id.action_register, R.id.forget_pwd}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void loginKeepsTheSessionFillsSoalDownloadsImagesAndOpensHome() throws Exception {
        final LoginActivity activity = logInOnScreen("demo@example.com", "password1");
        // peek leaves the intent queued, so getNextStartedActivity can still take it on the next
        // line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(36, prefs().getString("sessionid", "").length());
        // The demo account's kid class, last test id and counts end up in the preferences as
        // strings. The counts match the 7 and 2 of the report test.
        assertEquals("2", prefs().getString("kid_class", null));
        assertEquals("12", prefs().getString("last_test_id", null));
        assertEquals("7", prefs().getString("pass", null));
        assertEquals("2", prefs().getString("dont_pass", null));

        // The app's own database is opened with the activity as context, after the login flow has
        // filled it.
        SQLiteDatabase db = new MyDatabase(activity).getReadableDatabase();
        Cursor cursor = db.rawQuery("select id, soal, jawaban_4, question_type from soal order by id", null);
        // The demo account yields five questions in id order. Row 1 is an image question whose
        // text is stored as the Base64 of its file name, and row 4 has no fourth answer, so that
        // column is NULL.
        assertEquals(5, cursor.getCount());
        cursor.moveToPosition(1);
        assertEquals(StringUtil.encodeBase64("soal_2.png"), cursor.getString(1));
        cursor.moveToPosition(4);
        assertNull(cursor.getString(2));
        cursor.close();
        db.close();
        // Each image the questions refer to must be stored under "/" plus the Base64 of its file
        // name and be non-empty.
        for (String image : new String[]{"soal_2.png", "opsi_3a.png", "opsi_3d.png", "soal_4.png", "opsi_4c.png"}) {
            assertTrue(image, ImageStorage.getImage("/" + StringUtil.encodeBase64(image)).length() > 0);
        }
    }

    @Test
    public void emptyFieldAsksForBothAndWrongPasswordShowsTheServerMessage() throws Exception {
        // An empty password is refused on the screen before any request, so the dialog is there
        // without waiting.
        logInOnScreen("demo@example.com", "");
        assertEquals("Mohon masukkan email dan password", dialogMessage());

        final LoginActivity activity = logInOnScreen("demo@example.com", "wrong-password");
        // A wrong password goes to the server and its message comes back in a dialog, so it must
        // be awaited. No activity may be started.
        waitFor(() -> "Wrong email or password".equals(dialogMessage()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordAnswersForKnownAndUnknownEmail() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The link only records an intent. That same intent is then used to build ForgotPassword,
        // as Robolectric does not start activities itself.
        login.findViewById(R.id.forget_pwd).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
        EditText email = activity.findViewById(R.id.editTextEmail);

        // Pressing send with the email empty shows the screen's own message without any request.
        activity.findViewById(R.id.action_send).performClick();
        assertEquals(activity.getString(R.string.forgot_password_empty), dialogMessage());

        email.setText("demo@example.com");
        activity.findViewById(R.id.action_send).performClick();
        // For a known email only the start of the server's message is checked.
        waitFor(() -> dialogMessage().startsWith("A link to reset the password"));

        email.setText("nobody@example.com");
        activity.findViewById(R.id.action_send).performClick();
        waitFor(() -> "No account has this email".equals(dialogMessage()));
    }
}
