package mobi.minoto.shinkenjuku.utils.volley;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.minoto.shinkenjuku.R;

/**
 * A multipart/form-data request: the text fields and the file parts of getByteData(). It sends
 * the same headers, shows the same progress dialog and toasts an HTTP 400 message the same way
 * as VolleyRequestMF.
 */
public class VolleymultipartrequestMF extends Request<NetworkResponse> {
    private final String boundary = "shinkenjuku-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;
    private final HashMap<String, String> parameter;
    private final VolleyRequestMF plain;
    private ProgressDialog pDialog;

    public VolleymultipartrequestMF(Context context, HashMap<String, String> parameter, boolean dialog, int method,
                                    String url, Response.Listener<NetworkResponse> listener,
                                    Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.parameter = parameter;
        // a request of the plain kind, never queued, that gives the headers and the error toast
        this.plain = new VolleyRequestMF(context, parameter, false, method, url, null, errorListener);
        if (dialog) {
            pDialog = new ProgressDialog(context, R.style.DialogTheme);
            pDialog.setMessage("Loading..");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * The file parts, by field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return plain.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (parameter != null) {
                for (Map.Entry<String, String> field : parameter.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            Map<String, DataPart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, DataPart> file : files.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                            + "\"; filename=\"" + file.getValue().getFileName()
                            + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    out.write(file.getValue().getContent());
                    out.write("\r\n".getBytes("UTF-8"));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            throw new AuthFailureError("multipart body: " + e.getMessage());
        }
        return out.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        dismissDialog();
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        dismissDialog();
        plain.deliverError(error);
    }

    private void dismissDialog() {
        if (pDialog != null) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * One picture of the form: its file name and its JPEG bytes.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }
    }
}
