/*
 * Caches downloaded files on disk, one file per URL, and fetches missing ones through a queue of
 * DownloadTask objects. A file's name is CodeHasher.hash(url) plus the URL's suffix, placed in a
 * given directory or in folderName under the root cache directory, and every lookup, write and
 * delete rebuilds the name the same way. loadAsyncInDir answers at once on a cache hit; otherwise
 * it queues a task, and processQueue hands tasks to DownloadScheduler. A finishing task stores the
 * bytes with writeToCache, which trims the folder toward maxCacheSize first, then leaves the
 * queue, posts its callback to the main thread and calls processQueue again.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import hashing.CodeHasher;
import util.StringUtils;
import download.DownloadScheduler;

public class DownloadCache {
    /**
     * Receives a file already in the cache; a cache hit calls it on the thread that called
     * loadAsyncInDir, a download calls it on the main thread through handler.
     */
    public static abstract interface FileCallback {
        public abstract void onFileReady(File file);
    }
    /**
     * Does nothing with the file; passing it still downloads and caches the URL, since
     * loadAsyncInDir only rejects a null callback.
     */
    public static final FileCallback EMPTY_CALLBACK = new FileCallback() {
        public void onFileReady(File file) {
        }
    };

    /**
     * Upper bound on scheduled tasks; processQueue starts nothing while this many scheduled tasks
     * precede the first unscheduled one.
     */
    public static final int MAX_CONCURRENT = 3;

    /**
     * Created when the class loads; ensureInstance only recreates it if this public field has been
     * set to null.
     */
    public static DownloadCache sInstance = new DownloadCache();

    public static void ensureInstance()
    {
        if(sInstance==null)
            sInstance = new DownloadCache();
    }

    public static DownloadCache getInstance() {
        return sInstance;
    }

    public File cacheDir = null;
    public String folderName = "download";
    /**
     * 64 MiB, 67,108,864 bytes; trimToSize can leave the folder somewhat above it, because the
     * file that crosses the limit is kept.
     */
    public long maxCacheSize = 1024 * 1024 * 64;
    /**
     * Queue of waiting and running downloads in arrival order; compound steps (search, remove,
     * add, iterate) lock the list itself, as loadAsyncInDir, processQueue and DownloadTask.run do.
     */
    public final List<DownloadTask> tasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A non-null cacheDir here makes getRootDir ignore the context's cache directory from then on.
     */
    public void configure(File cacheDir, String folderName, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.folderName = folderName;
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Only folderName under the root is trimmed, not directories passed as dir elsewhere. A null
     * context does nothing; any exception ends the pass silently, and deletions already made stay.
     */
    public void trimToSize(Context context) {
        if(context==null)
            return;
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        try {
            File dir = new File(getRootDir(context),folderName);
            List<File> files = listFilesRecursively(dir);
            // newest first
            Collections.sort(files,new Comparator<File>(){
                public int compare(File file1, File file2) {
                    return Long.compare(file2.lastModified(), file1.lastModified());
                }
            });

            // Files are taken newest first and kept while the running total is within the limit;
            // the file that pushes it over is kept too, and every later one is deleted. With a 64
            // MB limit and files of 40, 30 and 10 MB, size goes 0, 40, 70, so the 10 MB file is
            // deleted.
            long size = 0;
            for (File f:files)
            {
                if(size<=maxCacheSize)
                {
                    size+= f.length();
                }
                else
                    f.delete();
            }

        }catch (Exception e){}

    }

    /**
     * Deletes every file under folderName but leaves all directories, nested ones included; unlike
     * trimToSize it does not catch exceptions.
     */
    public void clearCache(Context context) {
        File dir = new File(getRootDir(context),folderName);
        List<File> files = listFilesRecursively(dir);
        for (File f:files)
        {
            f.delete();
        }
    }


    /**
     * Collects plain files only, recursing into subfolders; directories themselves are never
     * added.
     */
    public static List<File> listFilesRecursively(File folder) {
        List<File> files = new ArrayList<File>();
        if (folder == null)
            return files;

        // A folder that is not both readable and writable, or a path that does not exist, yields
        // an empty list, and its whole subtree is skipped.
        if (!folder.canWrite() || !folder.canRead())
            return files;

        // A file passed directly comes back as a one-element list.
        if (folder.isFile()) {
            files.add(folder);
            return files;
        }

        String[] list = folder.list();

        for (String name : list) {
            File f = new File(folder, name);
            if (f.isFile())
                files.add(f);
            else
                files.addAll(listFilesRecursively(f));
        }

        return files;
    }

    /**
     * Looks in dir, or in folderName under the root when dir is null or empty; nothing happens if
     * no such file exists.
     */
    public void deleteCachedFileInDir(Context context, String url,String dir){
        if(context==null || url==null || StringUtils.isEmpty(url))
        {
            return;
        }
        File dirFile = getDirectory(context,dir);
        if(dirFile==null)
            return;

        // The suffix runs from the last '.' to the end, and is empty when there is no dot or it
        // would contain a '/'. For
        // example, "b.png?x=1" gives ".png?x=1". The same name rule is repeated in every lookup
        // and must stay identical.
        String suffix = suffixOf(url);
        String cachePath = CodeHasher.hash(url)+suffix;

        File file = new File(dirFile, cachePath);
        if(file.exists())
            file.delete();

    }

    private static String suffixOf(String url) {
        int dot = url.lastIndexOf('.');
        if (dot < 0)
            return "";
        String suffix = url.substring(dot);
        if (suffix.indexOf('/') >= 0)
            return "";
        return suffix;
    }

    public void deleteCachedFile(Context context, String url){
        deleteCachedFileInDir(context,url,null);
    }

    /**
     * Resolves the root once: afterwards, or after configure, the stored directory is returned for
     * any context, and mkdirs runs only when the directory comes from the context.
     */
    public final File getRootDir(Context context) {
        if (cacheDir != null)
            return cacheDir;
        cacheDir = context.getCacheDir();
        cacheDir.mkdirs();
        return cacheDir;
    }

    public File getDefaultDirectory(Context context) {
        return getDirectory(context,null);
    }

    /**
     * A non-empty dir is used as the path given, not under the root; in both cases mkdirs is tried
     * and the File is returned whether or not it succeeded.
     */
    public File getDirectory(Context context,String dir) {
        File dirFile = null;
        if(StringUtils.isEmpty(dir))
            dirFile = new File(getRootDir(context), folderName);
        else
            dirFile = new File(dir);

        dirFile.mkdirs();
        return dirFile;
    }


    public void loadAsync(Context context, String url, FileCallback callback) {
        loadAsyncInDir(context,url,null,callback);
    }

    /**
     * A null context, blank url or null callback drops the request without any callback.
     */
    public void loadAsyncInDir(Context context, String url,String dir, FileCallback callback) {
        if (context == null)
            return;
        if (url == null || url.trim().length() == 0)
            return;
        if (callback == null)
            return;

        File file = getExistingFile(context, url,dir);

        // A cached file of zero length counts as missing and is downloaded again.
        if (file != null && file.exists() && file.length() > 0) {
            callback.onFileReady(file);
            return;
        }

        DownloadTask task = new DownloadTask();
        task.callback = callback;
        task.context = context;
        task.url = url;
        task.dirName = dir;

        // Tasks are equal by url alone, so an earlier task for the same url, even for another dir,
        // is cancelled and replaced; only the newest callback for a url fires.
        synchronized (tasks) {
            int index = tasks.indexOf(task);
            if (index >= 0) {
                DownloadTask oldTask = tasks.remove(index);
                if (oldTask != null)
                    oldTask.cancel();
            }

            // Appending at the tail keeps scheduled tasks ahead of unscheduled ones, which the
            // count in processQueue relies on.
            tasks.add(task);
            processQueue();
        }

    }

    /**
     * Looks in dir as given, without creating it or falling back to the default folder; returns
     * null for an empty url or a missing or unreadable file.
     */
    public synchronized File getCachedFile(String dir,String url) {

        if(StringUtils.isEmpty(url))
            return null;

        File dirFile = new File(dir);
        String suffix = suffixOf(url);
        String cachePath = CodeHasher.hash(url)+suffix;

        File file = new File(dirFile, cachePath);
        if (file.exists() && file.canRead()) {
            return file;
        }

        return null;
    }

    /**
     * Same name rule against getDirectory, which creates the directory if needed; a readable file
     * is returned whatever its length.
     */
    public synchronized File getExistingFile(Context context, String url,String dir) {
        if (context == null)
            return null;
        if (url == null || StringUtils.isEmpty(url))
            return null;

        File dirFile = getDirectory(context,dir);
        if(dirFile==null)
            return null;

        String suffix = suffixOf(url);
        String cachePath = CodeHasher.hash(url)+suffix;

        File file = new File(dirFile, cachePath);
        if (file.exists() && file.canRead()) {
            return file;
        }

        return null;
    }

    /**
     * Returns the written file, null on bad input, or the old file when it could not be deleted.
     * On a write error the partial file is deleted but the File is still returned, so callers must
     * check exists().
     */
    public final synchronized File writeToCache(Context context, String url,String dir, byte[] bytes) {
        if (context == null)
            return null;
        if (url == null || StringUtils.isEmpty(url))
            return null;
        if (bytes == null)
            return null;

        File dirFile = getDirectory(context,dir);
        if(dirFile==null)
            return null;

        // Trimming runs before the write, so the new file is not counted and cannot be removed by
        // this call.
        trimToSize(context);

        String suffix = suffixOf(url);
        String cachePath = CodeHasher.hash(url)+suffix;

        File f = new File(dirFile, cachePath);
        f.delete();
        // The old file could not be deleted, so it is returned as is and not overwritten.
        if (f.exists())
            return f;

        FileOutputStream os = null;
        try {
            f.createNewFile();
            os = new FileOutputStream(f);
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            f.delete();
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
        }
        return f;
    }

    /**
     * Drops cancelled tasks, then starts at most one task per call; further starts come from later
     * loadAsyncInDir calls and from each finishing task calling this again.
     */
    public final void processQueue() {
        DownloadTask task = null;

        synchronized (tasks) {
            // Cancelled tasks are gathered first and removed afterwards, since removing inside the
            // for-each loop would throw ConcurrentModificationException.
            List<DownloadTask> list = new ArrayList<DownloadTask>();
            for (DownloadTask task2 : tasks) {
                if (task2.isCancelled())
                    list.add(task2);
            }

            for (DownloadTask task2 : list) {
                tasks.remove(task2);
            }
            list.clear();

            // first task not yet scheduled, counting the scheduled ones before it
            int count = 0;
            // Scheduled tasks sit at the head of the list, so count is the number scheduled. With
            // two scheduled and one waiting, count is 2, below 3, and the waiting task starts;
            // with three scheduled it waits.
            for (DownloadTask task2 : tasks) {
                if (!task2.scheduled) {
                    task = task2;
                    break;
                }
                count++;
            }

            if (task == null || count >= MAX_CONCURRENT)
                return;

            // Marked before the handover so a later call skips this task.
            task.scheduled = true;
            new DownloadScheduler(task).execute();
        }

    }

    /**
     * One download; equality uses url only, and any two null-url tasks are equal, which includes
     * cancelled ones since cancel clears url.
     */
    public class DownloadTask implements Runnable {

        public Context context = null;
        public String url = null;
        public String dirName = null;
        public File cachedFile = null;
        public FileCallback callback = null;
        public HttpURLConnection connection = null;
        public boolean scheduled = false;


        /**
         * Clearing callback and url makes isCancelled true, so later checks in run skip reading,
         * writing and posting, and processQueue drops the task; an open connection is disconnected
         * to stop a transfer in progress. A second call returns at once.
         */
        public void cancel() {
            try {
                if (isCancelled()) {
                    return;
                }

                this.callback = null;
                url = null;
                cachedFile = null;
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            } catch (Exception e) {
            }
        }

        /**
         * True for a task created without a callback or with a blank url, as well as after cancel.
         */
        public boolean isCancelled() {
            return this.callback == null || this.url == null || this.url.trim().length() == 0;
        }

        @Override
        public boolean equals(Object o) {
            DownloadTask task = (DownloadTask) o;
            if (task.url == null && this.url == null)
                return true;
            if (task.url != null && this.url != null)
                return task.url.equals(this.url);
            return false;
        }

        @Override
        public void run() {

            // Checks the cache again at run time, since another task may have written the file
            // while this one waited.
            if(!isCancelled() && !StringUtils.isEmpty(url))
            {
                cachedFile = getExistingFile(context, url,dirName);

                if (cachedFile == null) {
                    InputStream is = null;
                    ByteArrayOutputStream baos = null;
                    BufferedInputStream bis = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();

                        // Connect timeout 1 s, read timeout 5 s; a timeout throws, and the catch
                        // below cancels the task.
                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(5000);
                        connection.setUseCaches(false);
                        connection.setDoInput(true);

                        connection.connect();

                        is = connection.getInputStream();
                        // A cancel between connecting and here skips reading the body.
                        if (!isCancelled() && is != null) {
                            bis = new BufferedInputStream(is, 8192);
                            baos = new ByteArrayOutputStream();

                            // The whole response is buffered in memory and written in one call, so
                            // the cache only ever gets a complete body from this path.
                            byte[] buffer = new byte[1024];
                            int r = -1;
                            while ((r = bis.read(buffer)) != -1) {
                                baos.write(buffer, 0, r);
                            }
                            byte[] bytes = baos.toByteArray();
                            if (bytes != null)
                                cachedFile = DownloadCache.this.writeToCache(context, url, dirName,bytes);
                        }

                    } catch (Exception e) {
                        // Any failure, including an HTTP error status thrown by getInputStream,
                        // cancels the task so no callback is posted.
                        cancel();
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        if (baos != null)
                            try {
                                baos.close();
                            } catch (IOException e) {
                            }
                        if (bis != null)
                            try {
                                bis.close();
                            } catch (IOException e) {
                            }
                    }
                }
            }
            // Runs for every outcome, skipped and failed runs included, so the task always leaves
            // the queue and frees its slot.
            synchronized (tasks) {
                tasks.remove(this);
                if (!isCancelled() && cachedFile != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, since the task may be cancelled
                            // between posting and running.
                            if (isCancelled())
                                return;
                            if (cachedFile != null && cachedFile.exists())
                                callback.onFileReady(cachedFile);
                        }
                    });
                }
                // Starts the next waiting task now that this one has left the list.
                processQueue();
            }
        }
    }
}
