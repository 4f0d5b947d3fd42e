package unnamed;

/**
 * Plain stand-in for the settings class of the SMS billing SDK, which cannot be had. It holds
 * only the address the game opens from its "more games" item. The address is read at start
 * from the system property unnamed.requestUrl and defaults to this machine.
 */
public class Config {

    public static String requestUrl;

    static {
        requestUrl = System.getProperty("unnamed.requestUrl");
        if (requestUrl == null) {
            requestUrl = "http://127.0.0.1/";
        }
    }
}
