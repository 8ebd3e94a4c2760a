/*
 * Cache limit rule that keeps a file only while the cache count passed in is at most maxCount;
 * zero or negative limits are rejected.
 */
package app.cache2;

import java.io.File;

public class CountLimitPolicy extends CacheLimitPolicy {

    public final int maxCount;

    public CountLimitPolicy(int maxCount) {
        if (maxCount <= 0) {
            throw new IllegalArgumentException("Max count must be positive number!");
        }
        this.maxCount = maxCount;
    }

    @Override
    public boolean shouldKeep(File cacheFile, long cacheSize, int cacheCount) {
        return cacheCount <= maxCount;
    }
}
