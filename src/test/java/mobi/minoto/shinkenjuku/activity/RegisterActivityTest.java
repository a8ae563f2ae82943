package mobi.minoto.shinkenjuku.activity;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import mobi.minoto.shinkenjuku.AppTest;
import mobi.minoto.shinkenjuku.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegisterActivityTest extends AppTest {
    RegisterActivity activity;
    AutoCompleteTextView city;

    @Before
    public void openWithCities() throws Exception {
        activity = Robolectric.setupActivity(RegisterActivity.class);
        city = activity.findViewById(R.id.AutoTextKota);
        waitFor(() -> city.getAdapter() != null);
    }

    void fill(String email, String password, String confirmation) throws Exception {
        ((EditText) activity.findViewById(R.id.editTextParentName)).setText("Parent");
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextConfirmPassword)).setText(confirmation);
        ((EditText) activity.findViewById(R.id.editTextKidsName)).setText("Kid");
        ((Spinner) activity.findViewById(R.id.spinnerKidsClassLevel)).setSelection(4);
        pick(city, "Ban");
    }

    @Test
    public void registeredUserCanLogIn() throws Exception {
        String email = "new" + System.nanoTime() + "@example.com";
        fill(email, "password1", "password1");
        activity.findViewById(R.id.action_register).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("Registration succeeded, please log in", ShadowToast.getTextOfLatestToast());

        JSONObject login = call("login", null, "email=" + email + "&password=password1");
        assertEquals("OK", login.getString("result"));
        JSONObject me = call("me", login.getString("session"), null).getJSONObject("data");
        assertEquals("Bandung", me.getString("city"));
        assertEquals("5", me.getString("kid_class"));
    }

    @Test
    public void cityTypedAfterThePickIsTheOneSent() throws Exception {
        String email = "typed" + System.nanoTime() + "@example.com";
        fill(email, "password1", "password1");
        city.setText("surabaya");
        activity.findViewById(R.id.action_register).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("Surabaya", call("me", logIn(email, "password1"), null).getJSONObject("data").getString("city"));
    }

    @Test
    public void eachCheckShowsItsMessageAndTakenEmailTheServers() throws Exception {
        fill("", "password1", "password1");
        activity.findViewById(R.id.action_register).performClick();
        assertEquals(activity.getString(R.string.register_emptypopup_message), dialogMessage());

        fill("x@example.com", "short", "short");
        activity.findViewById(R.id.action_register).performClick();
        assertEquals(activity.getString(R.string.register_pwdformat_message), dialogMessage());

        fill("x@example.com", "12345678901234567", "12345678901234567");
        activity.findViewById(R.id.action_register).performClick();
        assertEquals(activity.getString(R.string.register_pwdformat_message), dialogMessage());

        fill("x@example.com", "password1", "password2");
        activity.findViewById(R.id.action_register).performClick();
        assertEquals(activity.getString(R.string.register_passconfdiffpopup), dialogMessage());

        fill("x@example.com", "password1", "password1");
        city.setText("Atlantis");
        activity.findViewById(R.id.action_register).performClick();
        assertEquals(activity.getString(R.string.register_citynotfoundpopup), dialogMessage());

        fill("demo@example.com", "password1", "password1");
        activity.findViewById(R.id.action_register).performClick();
        waitFor(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
