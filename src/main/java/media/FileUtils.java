package media;

import java.io.File;

/**
 * File checks of the video cache.
 */
public class FileUtils {

    /**
     * True when dir is a directory holding at least one entry.
     */
    public static boolean isNotEmpty(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
