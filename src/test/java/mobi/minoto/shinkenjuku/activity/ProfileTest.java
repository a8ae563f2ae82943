/*
 * Exercises the choose-grade and edit-profile screens of HomePageActivity against the local API
 * server. Each save is checked in the app and also by reading the account back with AppTest.call.
 * open sets up a new activity, waits for jsonMe, opens a menu screen and returns its view, keeping
 * controller and home for the rotation helper. The media picker and crop round trips are driven by
 * hand, with picture writing a small PNG for each.
 */
package mobi.minoto.shinkenjuku.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import mobi.minoto.shinkenjuku.AppTest;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.volley.AppHelper;

import net.alhazmy13.mediapicker.Image.ImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
    /**
     * Kept from open so rotateBeforeTheAnswers can recreate the same activity. After a recreate,
     * home still names the old instance unless it is reassigned.
     */
    ActivityController<HomePageActivity> controller;
    HomePageActivity home;

    View open(int menuItem) throws Exception {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
        // Waiting for jsonMe means the menu screen is opened only after the profile answer has
        // been stored.
        waitFor(() -> prefs().contains("jsonMe"));
        shadowOf(home).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void chooseGradePreselectsTheServersAndSavesTheNewOneOnBothSides() throws Exception {
        String session = logIn(newUser(), "password1");
        final Spinner spinner = open(R.id.menu_choose_grade).findViewById(R.id.spinnerKidsLevel);
        // The new user registered with kid_class 3, shown at position 2, so position p stands for
        // grade p + 1. Position 3 saves "4", and position 5 saves "6".
        waitFor(() -> spinner.getSelectedItemPosition() == 2);
        spinner.setSelection(3);
        home.findViewById(R.id.action_choose).performClick();
        waitFor(() -> "The grade was saved".equals(dialogMessage()));
        // The new grade is checked in the preferences and on the server, read with the session
        // that logIn returned.
        assertEquals("4", prefs().getString("kid_class", null));
        assertEquals("4", call("me", session, null).getJSONObject("data").getString("kid_class"));

        // the screen rotates before the server answers
        spinner.setSelection(5);
        // The save is sent from the old instance and answered after recreate. The server must
        // still have stored grade 6.
        rotateBeforeTheAnswers(controller, () -> home.findViewById(R.id.action_choose).performClick());
        assertEquals("6", call("me", session, null).getJSONObject("data").getString("kid_class"));
    }

    @Test
    public void editProfileSavesTheFieldsWithThePickedAndCroppedPicture() throws Exception {
        final String email = newUser();
        String session = logIn(email, "password1");
        final View form = open(R.id.menu_edit_profile);
        final AutoCompleteTextView city = form.findViewById(R.id.AutoTextKota);
        assertEquals("Parent", ((EditText) form.findViewById(R.id.editTextParentName)).getText().toString());
        assertEquals(email, ((EditText) form.findViewById(R.id.editTextEmail)).getText().toString());
        assertEquals("Jakarta", city.getText().toString());
        final EditFragment edit = (EditFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The test waits for the server's avatar bitmap and for the city field's adapter. The
        // bitmap is kept so assertNotSame can later show that the crop replaced it.
        waitFor(() -> edit.bitmapPP != null && city.getAdapter() != null);
        Bitmap serverAvatar = edit.bitmapPP;

        // once the server's avatar is loaded: pick a picture, then crop it
        form.findViewById(R.id.editPP).performClick();
        // The picker must be started for a result with exactly this request code.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(42141, picker.requestCode);
        // The picker activity is built from the intent the fragment started. The activity it
        // starts in turn gets a result carrying a freshly written PNG file.
        ImageActivity pick = Robolectric.buildActivity(ImageActivity.class, picker.intent).setup().get();
        shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(File.createTempFile("picked", ".png")))));
        // The picker's result is handed back to home by hand, which must then start the crop for a
        // result.
        shadowOf(home).receiveResult(picker.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // The crop is told where to write through EXTRA_OUTPUT. The test writes a PNG there itself
        // and returns the same URI.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()));
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        // A different bitmap object shows the cropped picture replaced the server's avatar.
        assertNotSame(serverAvatar, edit.bitmapPP);
        ((EditText) form.findViewById(R.id.editTextKidsName)).setText("Kid Two");
        ((EditText) form.findViewById(R.id.editTextPassword)).setText("newpass123");
        ((EditText) form.findViewById(R.id.editTextConfirmPassword)).setText("newpass123");
        ((Spinner) form.findViewById(R.id.spinnerKidsLevelEdit)).setSelection(4);
        // Typing "Sur" must leave a single suggestion, which pick clicks. The server later reports
        // Surabaya, and spinner position 4 is saved as kid_class "5".
        pick(city, "Sur");
        form.findViewById(R.id.action_register).performClick();
        waitFor(() -> "The profile was saved".equals(dialogMessage()));

        JSONObject me = call("me", session, null).getJSONObject("data");
        assertEquals("Kid Two", me.getString("kid_name"));
        assertEquals("Surabaya", me.getString("city"));
        assertEquals("5", me.getString("kid_class"));
        // The uploaded avatar must equal, byte for byte, what AppHelper.getFileFromBitmap makes
        // from the cropped bitmap.
        try (InputStream avatar = new URL(me.getString("avatar")).openStream()) {
            assertArrayEquals(AppHelper.getFileFromBitmap(home, edit.bitmapPP), avatar.readAllBytes());
        }
        // Logging in with the new password shows the password change reached the server.
        assertEquals("OK", call("login", null, "email=" + email + "&password=newpass123").getString("result"));

        // a city typed in full, with no suggestion picked
        city.setText("Bandung");
        // No suggestion was picked, so the test waits for the progress dialogs to close rather
        // than for a message, and the server must have stored the typed city.
        form.findViewById(R.id.action_register).performClick();
        waitForAnswers();
        assertEquals("Bandung", call("me", session, null).getJSONObject("data").getString("city"));
    }

    @Test
    public void editAnswersThatArriveAfterARotationAreLeftAlone() throws Exception {
        logIn(newUser(), "password1");
        // The tutorial is opened first, so the edit screen is reached by a menu click inside the
        // rotation.
        open(R.id.menu_tutorial);
        // The edit screen is opened while the queue is stopped, so its requests are answered only
        // after recreate.
        rotateBeforeTheAnswers(controller, () -> {
            shadowOf(home).clickMenuItem(R.id.menu_edit_profile);
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The recreated activity must show the edit form filled again, for example with the city
        // Jakarta.
        home = controller.get();
        View form = home.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Jakarta", ((EditText) form.findViewById(R.id.AutoTextKota)).getText().toString());

        // and again while the profile is being saved
        ((EditText) form.findViewById(R.id.editTextKidsName)).setText("Kid Two");
        // form belongs to the old instance, yet its save must reach the server, which is read back
        // with the stored session.
        rotateBeforeTheAnswers(controller, () -> form.findViewById(R.id.action_register).performClick());
        assertEquals("Kid Two", call("me", prefs().getString("sessionid", ""), null).getJSONObject("data").getString("kid_name"));
    }

    @Test
    public void editProfileChecksShowTheirMessagesAndTheServersRefusal() throws Exception {
        logIn(newUser(), "password1");
        View form = open(R.id.menu_edit_profile);
        final AutoCompleteTextView city = form.findViewById(R.id.AutoTextKota);
        final EditFragment edit = (EditFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> edit.bitmapPP != null && city.getAdapter() != null);
        EditText email = form.findViewById(R.id.editTextEmail);
        EditText password = form.findViewById(R.id.editTextPassword);
        EditText confirmation = form.findViewById(R.id.editTextConfirmPassword);
        TextView save = form.findViewById(R.id.action_register);

        // Each check below is refused on the screen with a toast that is read at once, without
        // waiting. In turn they are an empty field, an unknown city, mismatched passwords, and a
        // five-letter password outside 8 to 16.
        email.setText("");
        save.performClick();
        assertEquals("Mohon masukan seluruh data..", ShadowToast.getTextOfLatestToast());
        email.setText("demo@example.com");
        city.setText("Atlantis");
        save.performClick();
        assertEquals("Kota Tidak Ditemukan..", ShadowToast.getTextOfLatestToast());
        // Lower-case "jakarta" gets past the city check, since the next message is about the
        // passwords.
        city.setText("jakarta");
        password.setText("password1");
        confirmation.setText("password2");
        save.performClick();
        assertEquals("Password dan Konfirmasi Password tidak sama..", ShadowToast.getTextOfLatestToast());
        password.setText("short");
        confirmation.setText("short");
        save.performClick();
        assertEquals("Password minimal 8 maksimal 16 karakter..", ShadowToast.getTextOfLatestToast());

        // a taken email passes the screen's checks; the server refuses it with HTTP 400
        password.setText("");
        // With both password fields empty, the form passes the screen's checks, so the demo
        // account's email reaches the server.
        confirmation.setText("");
        save.performClick();
        // The HTTP 400 answer must show the server's message as a toast and also a general error
        // dialog.
        waitFor(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Terjadi kesalahan", dialogMessage());

        // the server answers 200 with a refusal when the session has expired
        prefs().edit().putString("sessionid", "expired").commit();
        // With the session replaced, the server answers 200 with a refusal, which is shown as its
        // own toast.
        save.performClick();
        waitFor(() -> "Session expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Writes a 30 by 20 PNG into the given file and returns that file, so it serves both the
     * picker's temp file and the crop's output path.
     */
    static File picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
