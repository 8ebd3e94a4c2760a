/*
 * Maps each url to a file in one cache directory through the FileNameGenerator, with a temp name
 * that adds a .download suffix. shutdown trims the directory. The builder supplies the defaults: a
 * video_cache folder under the app cache directory, an ExtensionFileNamer, and a SizeLimitPolicy
 * capped at maxCacheSize. shutdown hands every file, oldest first, to the limit policy together
 * with the running total size and count, so each decision sees the totals already reduced by
 * earlier deletes.
 */
package media;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.cache2.CacheLimitPolicy;
import app.cache2.ExtensionFileNamer;
import app.cache2.FileNameGenerator;
import app.cache2.SizeLimitPolicy;

/**
 * Disk cache of videos: one file per url in the cache directory (a ".download" file while it is
 * being fetched), kept within maxCacheSize.
 */
public class VideoCache {
    public final File cacheDir;
    public final FileNameGenerator fileNamer;
    public final CacheLimitPolicy limitPolicy;

    public VideoCache(File cacheDir, FileNameGenerator fileNamer, CacheLimitPolicy limitPolicy) {
        this.cacheDir = cacheDir;
        this.fileNamer = fileNamer;
        this.limitPolicy = limitPolicy;
        // Creates the directory and any missing parents up front; an existing directory is left as
        // it is.
        cacheDir.mkdirs();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public File getCacheFile(String url) {
        return new File(cacheDir, fileNamer.generateName(url));
    }

    public File getTempCacheFile(String url) {
        return new File(cacheDir, fileNamer.generateName(url) + ".download");
    }

    /**
     * Trims the cache to its limit, oldest files first.
     */
    public void shutdown() {
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the directory is missing or cannot be read; nothing is trimmed
        // then.
        if (files == null) {
            return;
        }
        List<File> list = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Ascending lastModified, so the oldest files are offered to the policy first.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long totalSize = 0;
        for (File file : list) {
            totalSize += file.length();
        }
        int totalCount = list.size();
        for (File file : list) {
            if (!limitPolicy.shouldKeep(file, totalSize, totalCount)) {
                long size = file.length();
                // Totals shrink only when delete succeeds, so a file that stays on disk still
                // counts against the limit for later files.
                if (file.delete()) {
                    totalSize -= size;
                    totalCount--;
                }
            }
        }
    }

    public static class VideoCacheBuilder {
        private File cacheDirectory;
        /**
         * 512 MiB: 512 × 1024 × 1024 = 536,870,912 bytes; the long literal keeps the product from
         * overflowing int.
         */
        private long maxCacheSize = 512L * 1024 * 1024;

        public VideoCacheBuilder(Context context) {
            this.cacheDirectory = new File(context.getCacheDir(), "video_cache");
        }

        public VideoCacheBuilder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public VideoCacheBuilder cacheDirectory(File cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public VideoCache build() {
            return new VideoCache(cacheDirectory, new ExtensionFileNamer(), new SizeLimitPolicy(maxCacheSize));
        }
    }
}
