/**
 * Holds a version string and two service URLs as static, overwritable fields.
 */
public final class Config {
    public static String version = "1.5.1";
    public static String url = "http://www.cardservice.example";
    public static String baseUrl = "http://www.cardservice.example";

    public Config() {
    }
}
