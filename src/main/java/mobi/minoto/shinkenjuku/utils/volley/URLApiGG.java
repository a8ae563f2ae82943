package mobi.minoto.shinkenjuku.utils.volley;

/**
 * The API's address. It is the development server unless the system property
 * "shinkenjuku.api" names another, such as the stand-in on this machine.
 */
public class URLApiGG {
    public static final String BaseUrl = System.getProperty("shinkenjuku.api", "http://api.dev01.example/api/");
}
