package mobi.minoto.shinkenjuku.utils.volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives an API answer, on the main thread.
 */
public interface DataCallback {
    JSONObject onSuccess(JSONObject result) throws JSONException;
}
