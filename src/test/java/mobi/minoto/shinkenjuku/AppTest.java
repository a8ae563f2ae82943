package mobi.minoto.shinkenjuku;

import android.os.Looper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the API stand-in, started once, as the test class loads, and named by
 * the "shinkenjuku.api" property before the app reads it; helpers at the stand-in; a wait that
 * runs the main looper meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public abstract class AppTest {
    public static final ApiServer SERVER = start();

    private static ApiServer start() {
        try {
            ApiServer server = new ApiServer(0, new File("stubs/server"));
            server.start();
            System.setProperty("shinkenjuku.api", "http://localhost:" + server.getPort() + "/api/");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each test has a new application; Glide's singleton would outlive the last one. */
    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /** Registers a new user straight at the stand-in (password "password1") and returns its email. */
    public static String newUser() throws Exception {
        String email = "user" + System.nanoTime() + "@example.com";
        call("register", null, "parent_name=Parent&email=" + email + "&city_id=1&password=password1"
                + "&confirm_password=password1&kid_name=Kid&kid_class=3");
        return email;
    }

    /** Logs in straight at the stand-in and keeps the session where the app keeps it. */
    public static String logIn(String email, String password) throws Exception {
        String session = call("login", null, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).getString("session");
        prefs().edit().putString("sessionid", session).putBoolean("isFirstTime", false).commit();
        return session;
    }

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);
    }

    /** One API call at the stand-in: a form POST, or a GET without a form. */
    public static JSONObject call(String path, String session, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("shinkenjuku.api") + path).openConnection();
        if (session != null) connection.setRequestProperty("MFSESSID", session);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Types the start of a name and picks the one suggestion it leaves, as a user would. */
    public static void pick(final AutoCompleteTextView field, String typed) throws Exception {
        field.setText(typed);
        waitFor(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : "" + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /**
     * Runs send, rotates the screen before the requests it sent are answered (they wait in the
     * app's queue meanwhile, as on a slow network), then waits for the answers.
     */
    public static void rotateBeforeTheAnswers(ActivityController<?> controller, Runnable send) throws Exception {
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        queue.stop();
        send.run();
        controller.recreate();
        queue.start();
        waitForAnswers();
    }

    /** Waits until every request has been answered: each one shows a progress dialog until then. */
    public static void waitForAnswers() throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
