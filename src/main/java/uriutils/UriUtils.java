package uriutils;

/**
 * Tells URI texts apart from local paths.
 */
public class UriUtils {

    /**
     * True for a "content://" URI (e.g. from the media picker), false for a path or null.
     */
    public static boolean isContentUri(String uri) {
        return uri != null && uri.startsWith("content://");
    }

    /**
     * True for an http or https URL, false for a local path or null.
     */
    public static boolean isUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
