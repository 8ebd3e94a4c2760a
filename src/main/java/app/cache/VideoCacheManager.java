/*
 * Lazily builds one process-wide video cache under the app cache directory, then answers whether
 * any cache data exists or whether a given source is stored. Each query first calls getCache so
 * the shared static field is set before use. release shuts the cache down and clears the field, so
 * the next query builds a fresh cache.
 */
package app.cache;

import android.content.Context;

import java.io.File;

import media.FileUtils;
import media.VideoCache;

public class VideoCacheManager{

    public static VideoCache cache;


    public static boolean hasCache(Context context){
        getCache(context);
        return FileUtils.isNotEmpty(cache.getCacheDir());
    }

    public static boolean isCached(Context context, String videoSrc) {
        getCache(context);
        File fileSource = cache.getCacheFile(videoSrc);
        File fileProxy = cache.getTempCacheFile(videoSrc);
        return FileUtils.exists(fileSource.getAbsolutePath()) ||
                        FileUtils.exists(fileProxy.getAbsolutePath());
    }

    public static VideoCache buildCache(Context context) {
        // 设置缓存路径
        File videoCache = new File(context.getCacheDir(), "video_cache");
    return new VideoCache.VideoCacheBuilder(context)
            .maxCacheSize(512L * 1024 * 1024)
            .cacheDirectory(videoCache)
            .build();
    }

    public static void release(){
        cache.shutdown();
        cache=null;
    }

    public static VideoCache getCache(Context context) {
        if (cache == null) {
            // The application context is used because the cache outlives any single caller.
            cache = buildCache(context.getApplicationContext());
        }
        return cache;
    }
}
