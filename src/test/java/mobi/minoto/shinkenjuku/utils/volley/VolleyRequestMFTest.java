package mobi.minoto.shinkenjuku.utils.volley;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import mobi.minoto.shinkenjuku.AppTest;
import mobi.minoto.shinkenjuku.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VolleyRequestMFTest extends AppTest {
    Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void requestsCarryAgentLocationDeviceAndSession() throws Exception {
        String session = logIn(newUser(), "password1");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-6.2);
        location.setLongitude(106.8);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);

        final AtomicReference<JSONObject> me = new AtomicReference<>();
        new SKFunctions(activity).getMe(false, result -> {
            me.set(result);
            return result;
        });
        waitFor(() -> me.get() != null);

        assertEquals("OK", me.get().getString("result"));
        assertEquals("shinkenjuku/1.1.0 Android/35", SERVER.lastHeaders.getFirst("User-Agent"));
        assertEquals("-6.2,106.8", SERVER.lastHeaders.getFirst("MFLATLON"));
        assertEquals("device-42", SERVER.lastHeaders.getFirst("MFDEVID"));
        assertEquals(session, SERVER.lastHeaders.getFirst("MFSESSID"));
    }

    @Test
    public void http400ToastsTheServersMessage() throws Exception {
        HashMap<String, String> withoutPassword = new HashMap<>();
        withoutPassword.put("email", "demo@example.com");
        final AtomicReference<VolleyError> error = new AtomicReference<>();
        MyApplication.getInstance().addToRequestQueue(new VolleyRequestMF(activity, withoutPassword, true,
                Request.Method.POST, URLApiGG.BaseUrl + "login", response -> { }, error::set));
        waitFor(() -> error.get() != null);

        assertEquals(400, error.get().networkResponse.statusCode);
        assertEquals("password is required", ShadowToast.getTextOfLatestToast());
    }
}
