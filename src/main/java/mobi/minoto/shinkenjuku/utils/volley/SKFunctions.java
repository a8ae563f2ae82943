package mobi.minoto.shinkenjuku.utils.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyLogShow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's API calls. Each one queues a VolleyRequestMF and hands the answer, parsed as a
 * JSONObject, to the callback on the main thread. A failed request reaches no callback:
 * VolleyRequestMF has already shown the server's message where there was one.
 */
public class SKFunctions {
    private static final String TAG = "SKFunctions";
    private final Context context;

    public SKFunctions(Context context) {
        this.context = context;
    }

    public void postLogin(String email, String password, boolean dialog, DataCallback callback) {
        post(R.string.api_login, form("email", email, "password", password), dialog, callback);
    }

    public void postLoginNotSession(String email, String password, boolean dialog, DataCallback callback) {
        send(new VolleyRequestMF(context, form("email", email, "password", password), dialog, Request.Method.POST,
                url(R.string.api_login), false, listener(callback), errorListener()));
    }

    public void getMasterData(String message, boolean dialog, DataCallback callback) {
        send(new VolleyRequestMF(context, null, dialog, Request.Method.GET,
                url(R.string.api_master_data), message, listener(callback), errorListener()));
    }

    public void postRegister(String parentName, String email, String cityId, String password, String confirmPassword,
                             String kidName, String kidClass, boolean dialog, DataCallback callback) {
        post(R.string.api_register, form("parent_name", parentName, "email", email, "city_id", cityId, "password", password,
                "confirm_password", confirmPassword, "kid_name", kidName, "kid_class", kidClass), dialog, callback);
    }

    public void postForgotPassword(String email, boolean dialog, DataCallback callback) {
        post(R.string.api_forgot_password, form("email", email), dialog, callback);
    }

    public void getMe(boolean dialog, DataCallback callback) {
        get(R.string.api_me, dialog, callback);
    }

    public void getGrade(String kidClass, boolean dialog, DataCallback callback) {
        post(R.string.api_grade, form("kid_class", kidClass), dialog, callback);
    }

    public void getResult(boolean dialog, DataCallback callback) {
        get(R.string.api_result, dialog, callback);
    }

    public void getAds(boolean dialog, DataCallback callback) {
        get(R.string.api_ads, dialog, callback);
    }

    private void get(int path, boolean dialog, DataCallback callback) {
        send(new VolleyRequestMF(context, null, dialog, Request.Method.GET, url(path), listener(callback), errorListener()));
    }

    private void post(int path, HashMap<String, String> params, boolean dialog, DataCallback callback) {
        send(new VolleyRequestMF(context, params, dialog, Request.Method.POST, url(path), listener(callback), errorListener()));
    }

    /** The form fields, given as name, value, name, value... */
    private static HashMap<String, String> form(String... fields) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        return params;
    }

    private String url(int path) {
        return URLApiGG.BaseUrl + context.getString(path);
    }

    private void send(VolleyRequestMF request) {
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private Response.Listener<String> listener(final DataCallback callback) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    callback.onSuccess(new JSONObject(response));
                } catch (JSONException e) {
                    MyLogShow.e(TAG, "" + e.getMessage());
                }
            }
        };
    }

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyLogShow.e(TAG, "" + error);
            }
        };
    }
}
