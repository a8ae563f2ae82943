package mobi.minoto.shinkenjuku;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import mobi.minoto.shinkenjuku.utils.MyLogShow;

/**
 * The app's process-wide state: one Volley queue for every request, the image loader, and the
 * screen and event tracking. No analytics library is bundled, so the tracking calls only log the
 * hit (a stand-in for the analytics service).
 */
public class MyApplication extends Application {
    private static final String TAG = "Analytics";
    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void trackScreenView(String screenName) {
        MyLogShow.e(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        MyLogShow.e(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
