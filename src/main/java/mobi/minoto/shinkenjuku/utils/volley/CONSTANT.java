package mobi.minoto.shinkenjuku.utils.volley;

/**
 * Shared names and values of the request layer.
 */
public class CONSTANT {
    /** The preferences file of the session and the cached profile. */
    public static final String USER_CREDIT = "mobi.minoto.shinkenjuku.USER_CREDIT";

    /** The last known coordinates, refreshed by every request. */
    public static double latitude = 0.0;
    public static double longitude = 0.0;
}
