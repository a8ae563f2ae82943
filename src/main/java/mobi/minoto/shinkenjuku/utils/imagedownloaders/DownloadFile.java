package mobi.minoto.shinkenjuku.utils.imagedownloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.StringUtil;
import mobi.minoto.shinkenjuku.utils.volley.URLApiGG;

/**
 * Downloads the question images named in execute(...) from the API's image address and stores
 * each through ImageStorage under the Base64 form of its name. Null names are skipped. When all
 * are done, onProgressUpdate(boolean) runs on the main thread with true if every download worked.
 */
public class DownloadFile extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "DownloadFile";
    private final String imageUrl;
    private final ArrayList<String> data;

    public DownloadFile(Context context, ArrayList<String> data) {
        this.imageUrl = URLApiGG.BaseUrl + context.getString(R.string.api_image);
        this.data = data;
    }

    @Override
    protected Boolean doInBackground(String... names) {
        boolean allDone = true;
        MyLogShow.e(TAG, "images queued: " + data.size());
        for (String name : names) {
            if (name == null) {
                continue;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl + URLEncoder.encode(name, "UTF-8")).openConnection();
                InputStream in = connection.getInputStream();
                try {
                    ImageStorage.saveImage(in, StringUtil.encodeBase64(name));
                } finally {
                    in.close();
                    connection.disconnect();
                }
            } catch (Exception e) {
                MyLogShow.e(TAG, name + ": " + e);
                allDone = false;
            }
        }
        return allDone;
    }

    @Override
    protected void onPostExecute(Boolean allDone) {
        try {
            onProgressUpdate(allDone.booleanValue());
        } catch (Exception e) {
            MyLogShow.e(TAG, "" + e);
        }
    }

    /**
     * Called on the main thread once every image was tried.
     */
    protected void onProgressUpdate(boolean values) throws Exception {
    }
}
