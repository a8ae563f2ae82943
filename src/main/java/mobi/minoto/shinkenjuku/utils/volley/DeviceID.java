package mobi.minoto.shinkenjuku.utils.volley;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id sent with every request.
 */
public class DeviceID {
    public static String getDeviceID(Context context) {
        return "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
