package app.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.AppConfig;
import media.VideoCache;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Preloads the start of short videos into the video cache (VideoCacheManager), one download at a
 * time in the background, so the next item of a feed starts quickly. The head of a video goes to
 * its partial cache file (VideoCache.getTempCacheFile).
 */
public class VideoPreloader {

    private static final long MB = 1024L * 1024L;

    private static VideoPreloader instance;

    private final VideoCache cache;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    private VideoPreloader(Context context) {
        cache = VideoCacheManager.getCache(context);
    }

    /**
     * @return null when there is no context to build the cache with
     */
    public static synchronized VideoPreloader getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new VideoPreloader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Downloads at most maxMb megabytes from the start of url, unless it is cached, being
     * preloaded, or null.
     */
    public void preload(String url, int maxMb) {
        if (url == null || url.isEmpty() || !pending.add(url)) {
            return;
        }
        executor.execute(() -> {
            try {
                if (!cache.getCacheFile(url).exists() && !cache.getTempCacheFile(url).exists()) {
                    download(url, cache.getTempCacheFile(url), maxMb * MB);
                }
            } catch (Exception ignored) {
                // A failed preload leaves at most a partial head; the player loads the video itself.
            } finally {
                pending.remove(url);
            }
        });
    }

    private void download(String url, File target, long limit) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = AppConfig.getHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return;
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while (total < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
            }
        }
    }

    /**
     * Bytes held in the video cache directory.
     */
    public long getSize() {
        File[] files = cache.getCacheDir().listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }
}
