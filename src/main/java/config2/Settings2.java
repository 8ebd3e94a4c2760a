package config2;

/**
 * Process-wide mutable statics: region and host stay null, and retryCount stays 5, until they are
 * assigned.
 */
public class Settings2 {
    public static String region = null;
    public static String host = null;
    public static int retryCount = 5;
    public static String token;

}
