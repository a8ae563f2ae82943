/*
 * Static helpers: e logs msg at error level, where "" + msg makes a null msg print as "null", and
 * toast shows msg briefly.
 */
package mobi.minoto.shinkenjuku.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class MyLogShow {
    public static void e(String title, String msg) {
        Log.e(title, "" + msg);
    }

    public static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
