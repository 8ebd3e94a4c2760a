package app.cache2;

import java.io.File;

/**
 * Decides which files a disk cache keeps when it is trimmed.
 */
public abstract class CacheLimitPolicy {

    /**
     * Whether to keep cacheFile, given the total size and count of the cache files still there
     * (this one included).
     */
    public abstract boolean shouldKeep(File cacheFile, long cacheSize, int cacheCount);
}
