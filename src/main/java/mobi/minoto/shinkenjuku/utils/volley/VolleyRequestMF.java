/*
 * Wraps a Volley string request so that it can show a blocking progress dialog while in flight,
 * sends form parameters from a map the caller supplies, and adds headers with a user agent, the
 * device location, a device ID and a stored session ID. Each of the three constructors reads the
 * location once from a GPSTracker and copies it into both the instance strings and the static
 * CONSTANT fields, using 0.0 when no fix is available. On success or error the dialog is dismissed
 * before the caller's listener runs. On an HTTP 400 response, the JSON "message" field is shown as
 * a toast first.
 */
package mobi.minoto.shinkenjuku.utils.volley;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyLogShow;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequestMF extends StringRequest {

	private Response.Listener<String> listener;
	private Response.ErrorListener errorListener;
	private HashMap<String, String> parameter;
	private int method;
	private String url;
	private Context context;
	/**
	 * Read again at delivery time, so a dismissal is attempted only when this request created a
	 * dialog.
	 */
	private boolean dialog;
	ProgressDialog pDialog;

	private String latitude, longitude;
	GPSTracker gpsTracker;
	
	/**
	 * Set from the session argument of the third constructor and left true by the other two.
	 */
	boolean ses = true;

	public VolleyRequestMF(Context context, HashMap<String, String> parameter,
			boolean dialog, int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// The dialog is shown right away, so the request has to be built on a thread that can show
		// dialogs, normally the UI thread. It stays up until deliverResponse or deliverError
		// dismisses it.
		super(method, url, listener, errorListener);
		this.context = context;
		this.parameter = parameter;
		this.dialog = dialog;
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.errorListener = errorListener;
		gpsTracker = new GPSTracker(context);
		if (dialog) {
			pDialog = new ProgressDialog(context, R.style.DialogTheme);
			pDialog.setMessage("Loading..");
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		// With a fix, the coordinates are kept as strings for the MFLATLON header and also copied
		// to CONSTANT for other code. Without one, both become 0.0, so the header reads "0.0,0.0".
		if(gpsTracker.canGetLocation()){
            latitude = String.valueOf(gpsTracker.latitude);
            longitude = String.valueOf(gpsTracker.longitude);
            
    		if (latitude != null){
    			latitude = ""+gpsTracker.latitude;
    			longitude = ""+gpsTracker.longitude;
    			
    			CONSTANT.latitude = gpsTracker.latitude;
    	    	CONSTANT.longitude = gpsTracker.longitude;
    		}else{
    			CONSTANT.latitude = 0.00;
    	    	CONSTANT.longitude = 0.00;
    	    	latitude = "0.0";
    			longitude = "0.0";
    		}
        }else{
        	CONSTANT.latitude = 0.00;
	    	CONSTANT.longitude = 0.00;
	    	latitude = "0.0";
			longitude = "0.0";
        }
	}
	
	public VolleyRequestMF(Context context, HashMap<String, String> parameter,
			boolean dialog, int method, String url, String pesanDialog, 
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// Same as the first constructor, except the dialog shows the caller's message and uses the
		// default dialog theme.
		super(method, url, listener, errorListener);
		this.context = context;
		this.parameter = parameter;
		this.dialog = dialog;
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.errorListener = errorListener;
		gpsTracker = new GPSTracker(context);
		if (dialog) {
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(pesanDialog);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		if(gpsTracker.canGetLocation()){
            latitude = String.valueOf(gpsTracker.latitude);
            longitude = String.valueOf(gpsTracker.longitude);
            
    		if (latitude != null){
    			latitude = ""+gpsTracker.latitude;
    			longitude = ""+gpsTracker.longitude;
    			
    			CONSTANT.latitude = gpsTracker.latitude;
    	    	CONSTANT.longitude = gpsTracker.longitude;
    		}else{
    			CONSTANT.latitude = 0.00;
    	    	CONSTANT.longitude = 0.00;
    	    	latitude = "0.0";
    			longitude = "0.0";
    		}
        }else{
        	CONSTANT.latitude = 0.00;
	    	CONSTANT.longitude = 0.00;
	    	latitude = "0.0";
			longitude = "0.0";
        }
	}
	
	public VolleyRequestMF(Context context, HashMap<String, String> parameter,
			boolean dialog, int method, String url, boolean session, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// Same as the first constructor, plus the session flag stored in ses.
		super(method, url, listener, errorListener);
		this.context = context;
		this.parameter = parameter;
		this.dialog = dialog;
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.errorListener = errorListener;
		gpsTracker = new GPSTracker(context);
		this.ses = session;
		if (dialog) {
			pDialog = new ProgressDialog(context, R.style.DialogTheme);
			pDialog.setMessage("Loading..");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		if(gpsTracker.canGetLocation()){
            latitude = String.valueOf(gpsTracker.latitude);
            longitude = String.valueOf(gpsTracker.longitude);
            
    		if (latitude != null){
    			latitude = ""+gpsTracker.latitude;
    			longitude = ""+gpsTracker.longitude;
    			
    			CONSTANT.latitude = gpsTracker.latitude;
    	    	CONSTANT.longitude = gpsTracker.longitude;
    		}else{
    			CONSTANT.latitude = 0.00;
    	    	CONSTANT.longitude = 0.00;
    	    	latitude = "0.0";
    			longitude = "0.0";
    		}
        }else{
        	CONSTANT.latitude = 0.00;
	    	CONSTANT.longitude = 0.00;
	    	latitude = "0.0";
			longitude = "0.0";
        }
	}

	@Override
	protected void deliverResponse(String response) {
		// Any exception from dismiss is swallowed, so a dialog whose window is already gone cannot
		// keep the listener below from being called.
		if (dialog) {
			if(pDialog != null){
				try{
					pDialog.dismiss();
				}catch(Exception e){}
			}
		}
		listener.onResponse(response);
	}

	@Override
	public void deliverError(VolleyError error) {
		NetworkResponse networkResponse = error.networkResponse;
		// A server error that has a body is decoded with the charset from the response headers, or
		// UTF-8 if none is declared. The body is logged only if it parses as a JSON object; decode
		// and parse failures are just printed.
		if (error instanceof ServerError && networkResponse != null) {
			try {
				String res = new String(networkResponse.data,
						HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
				JSONObject obj = new JSONObject(res);
				MyLogShow.e("REssss , ", ""+obj.toString());
			} catch (UnsupportedEncodingException e1) {
				// Couldn't properly decode data to string
				e1.printStackTrace();
			} catch (JSONException e2) {
				// returned data is not JSONObject?
				e2.printStackTrace();
			}
		}

		// Only status 400 produces a toast. For example, the body {"message":"Invalid code"} shows
		// "Invalid code", while a body that is not JSON, or lacks that key, shows nothing.
		if (networkResponse != null && networkResponse.data != null) {
			switch (networkResponse.statusCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST:
				String json = new String(networkResponse.data);
				json = trimMessage(json, "message");
				if (json != null)
					displayMessage(json);
				break;
			}
		}
		if (dialog) {
			if(pDialog != null){
				try{
					pDialog.dismiss();
				}catch(Exception e){}
			}
		}
		// The caller's error listener always runs last, after any toast and after the dialog
		// dismissal.
		errorListener.onErrorResponse(error);
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// Returned unchanged, so deliverError still finds the networkResponse it reads.
		return volleyError;
	}


	@Override
    protected Map<String, String> getParams() throws AuthFailureError {
		return parameter;
    }
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		int currentapiVersion = Build.VERSION.SDK_INT;
		String appName = "shinkenjuku".replace(" ", "_");

		String userAgent = appName+"/1.1.0 Android/"+currentapiVersion;
		SharedPreferences myState = this.context.getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<>();
		params.put("User-Agent", userAgent);
		params.put("MFLATLON", latitude+","+longitude);
		
		params.put("MFDEVID", DeviceID.getDeviceID(this.context));
		params.put("MFSESSID", myState.getString("sessionid", ""));
		
		MyLogShow.e("User-Agent", ""+params.get("User-Agent")); 
		MyLogShow.e("MFLATLON", ""+params.get("MFLATLON")); 
		MyLogShow.e("MFDEVID", ""+params.get("MFDEVID")); 
		return params;
	}

	/**
	 * Returns the value stored under key in a JSON object text, with non-string values converted
	 * to text by getString. Returns null when the text is not a JSON object or the key is missing,
	 * since getString throws in that case.
	 */
	public String trimMessage(String json, String key){
		String trimmedString = null;

		try{
			JSONObject obj = new JSONObject(json);
			trimmedString = obj.getString(key);
		} catch(JSONException e){
			e.printStackTrace();
			return null;
		}

		return trimmedString;
	}

	/**
	 * Uses the context given at construction, and is called from deliverError on Volley's delivery
	 * thread.
	 */
	public void displayMessage(String toastString){
		Toast.makeText(context, toastString, Toast.LENGTH_LONG).show();
	}
}
