/*
 * Cache limit rule that keeps a file only while the cache size passed in is at most maxSize; zero
 * or negative limits are rejected.
 */
package app.cache2;

import java.io.File;

public class SizeLimitPolicy extends CacheLimitPolicy {

    public final long maxSize;

    public SizeLimitPolicy(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive number!");
        }
        this.maxSize = maxSize;
    }

    @Override
    public boolean shouldKeep(File cacheFile, long cacheSize, int cacheCount) {
        return cacheSize <= maxSize;
    }
}
