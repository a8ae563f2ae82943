package mobi.minoto.shinkenjuku.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * UTF-8 text to Base64 without line breaks, and back. The soal table keeps image names this way.
 * A missing value (an option a question doesn't have) stays null both ways.
 */
public class StringUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encodeBase64(String text) {
        if (text == null) return null;
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64(String base64) {
        if (base64 == null) return null;
        return new String(Base64.decode(base64, Base64.NO_WRAP), UTF_8);
    }
}
