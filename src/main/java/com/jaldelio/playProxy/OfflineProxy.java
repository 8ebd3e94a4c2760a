/*
 * Static entry point for offline HLS downloads. Loading the class starts the HLS proxy and hands
 * two Base64-decoded keys to M3u8Utils. addTask fetches the chosen variant playlist and derives an
 * offline copy from it. It fills in an OfflineTask, and under LOCK it checks the task for problems
 * and saves both playlists before registering it. The other synchronous operations call
 * ensureStarted first, which loads saved tasks and starts DownloadCore. The async variants run the
 * same work on an AsyncTask and report to an optional listener from onPostExecute.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import error.ProxyException;
import app.playback.AbiType;
import app.proxy.Logger2;
import app.proxy.NetworkUtils;
import util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 离线下载接口
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "ConstantConditions"})
public class OfflineProxy {
    // Held around the duplicate check and the saving and registering in addTask, so two concurrent
    // addTask calls for the same task id cannot both pass hasTask.
    public static final Object LOCK = new Object();
    // Decoded once in the static initializer and left null if initialization fails before the
    // decode.
    public static byte[] keyHttp;
    public static byte[] keyHttps;

    static {
        final String tag = "m3u8";
        try {
            // Runs once, when the class is first used; any failure is only logged, and the public
            // methods stay callable.
            ProxyManager.getInstance().initOnlyHls(null, AbiType.automatic);
            LocalKeyParser parser = new LocalKeyParser();
            // Both keys are decoded before either is handed to M3u8Utils, so a decode failure
            // leaves M3u8Utils without either key.
            keyHttp = Base64.decode(parser.getKeyHttp(), Base64.DEFAULT);
            keyHttps = Base64.decode(parser.getKeyHttps(), Base64.DEFAULT);
            M3u8Utils.setPrimaryKey(keyHttp);
            M3u8Utils.setSecondaryKey(keyHttps);
            Logger2.logDebug(tag, "init offline ok");
        } catch (Exception e) {
            Logger2.logError(tag, "init offline failed: " + e.toString());
        }
    }

    // Blocking network work, so the caller must not be on the main thread (addTaskAsync handles
    // that). Always returns a task. Success leaves proxyError null and status ready. -8001 means
    // the fetch or parse failed, -8003 means the playlist has no segments and -8002 means the task
    // id already exists.
    public static OfflineTask addTask(Context context, String m3u8Url, int bitrateIndex, String saveDir) {
        final String tag = "m3u8";
        Logger2.logDebug(tag, String.format(Locale.US, "received addTask m3u8Url:%s, bitrateIndex:%d, saveDir:%s",
                m3u8Url, bitrateIndex, saveDir));
        ensureStarted(context);
        OfflineTask task = new OfflineTask();

        // 解析m3u8
        int netDownloadBytes = 0;
        String m3u8IndexUrl = "";
        String m3u8Online = "";
        String m3u8Offline = "";
        int bitrate = 0;
        try {
            // The variant is chosen by bitrateIndex; the second value of the pair is a byte count
            // that is added to the traffic total.
            Pair<String, Integer> m3u8IndexResult = M3u8Utils.getStreamVariant(m3u8Url, bitrateIndex);
            m3u8IndexUrl = m3u8IndexResult.first;
            // The index URL must carry a numeric bitrate parameter. A bad value leaves the playlist
            // strings empty, so the task comes back with -8001.
            bitrate = Integer.parseInt(StringUtils.getQueryParam(m3u8IndexUrl, "bitrate"));
            netDownloadBytes += PlayerConfig.httpHeaderBytes + m3u8IndexResult.second;
            Pair<String, Integer> m3u8Result = M3u8Utils.loadPlaylist(m3u8IndexUrl, PlayerConfig.userToken);
            m3u8Online = m3u8Result.first;
            netDownloadBytes += PlayerConfig.httpHeaderBytes + m3u8Result.second;
            m3u8Offline = M3u8Utils.toOfflinePlaylist(m3u8Online, PlayerConfig.userToken);
        } catch (ProxyException e) {
            Logger2.logDebug(tag, "request m3u8 failed, http status code: " + String.valueOf(e.getCode()));
        } catch (Exception e) {
            Logger2.logDebug(tag, "request m3u8 or parse m3u8 failed: " + e.toString());
        }

        // If any of the three strings is still empty, an exception occurred somewhere above, and
        // the task gets -8001 instead of being filled in.
        if (!StringUtils.isEmpty(m3u8IndexUrl) && !StringUtils.isEmpty(m3u8Online)
                && !StringUtils.isEmpty(m3u8Offline)) {
            // The resource id is a hash of the index URL's path, and the task id joins it with the
            // bitrate, e.g. "<hash>|800000", so each bitrate of the same resource is a separate
            // task.
            String resourceId = StringUtils.hash(StringUtils.getPath(m3u8IndexUrl));
            List<String> segmentUrls = M3u8Utils.parseSegmentUrls(m3u8Online);
            task.setTaskId(String.format(Locale.US, "%s|%d", resourceId, bitrate));
            task.setM3u8MasterUrl(m3u8Url);
            task.setM3u8IndexUrl(m3u8IndexUrl);
            task.setResourceId(resourceId);
            task.setBitrateIndex(bitrateIndex);
            task.setBitrate(bitrate);
            task.setCreatedDate(new Date());
            task.setFinishedDate(null);
            task.setTsTotalNum(segmentUrls.size());
            task.setTsDownloadedNum(0);
            task.setDownloadedM3u8Bytes(netDownloadBytes);
            // Traffic is also counted as mobile only if a mobile connection is active at the
            // moment the task is added.
            if (NetworkUtils.isMobileConnected(context))
                task.setDownloadedM3u8BytesMobile(netDownloadBytes);
            Logger2.logVerbose(tag, String.format(Locale.US, "download traffic m3u8 size: %d, total:%d",
                    netDownloadBytes, task.getDownloadedM3u8Bytes()));
            task.setStatus(OfflineTaskStatus.ready);
            task.setSaveDir(saveDir);
            task.setProxyError(null);
            task.setTsTasks(null);
        } else {
            if (task.getProxyError() == null)
                task.setProxyError(ProxyError.Create(-8001));
        }

        // Zero segments is checked before duplicates, and each check runs only while no error is
        // set, so only the first error found is kept.
        synchronized (LOCK) {
            if (task.getProxyError() == null) {
                if (task.getTsTotalNum() == 0) {
                    task.setProxyError(ProxyError.Create(-8003));
                } else if (OfflineTaskManager.hasTask(context, task.getTaskId())) {
                    task.setProxyError(ProxyError.Create(-8002));
                }
            }

            if (task.getProxyError() == null) {
                // Both playlists are written into the task directory before the task is
                // registered, so a registered task already has its files.
                String taskDir = OfflineTaskManager.getTaskDir(task);
                OfflineTaskManager.saveString(m3u8Online, taskDir + "/online");
                OfflineTaskManager.saveString(m3u8Offline, taskDir + "/offline");
                OfflineTaskManager.addTask(context, task);
            }
        }

        Logger2.logDebug(tag, String.format(Locale.US,
                "received addTask m3u8Url(finished):%s, bitrateIndex:%d, error:%d",
                m3u8Url, bitrateIndex, task.getProxyError() != null ? task.getProxyError().getErrorCode() : 0));
        return task;
    }

    public static void addTaskAsync(final Context context, final String m3u8Url,
                                    final int bitrateIndex, final String saveDir,
                                    final AddTaskListener listener) {
        // doInBackground runs addTask off the main thread, and onPostExecute delivers the result
        // on the main thread. The "" argument is not read.
        new AsyncTask<String, Integer, OfflineTask>() {
            @Override
            public OfflineTask doInBackground(String... params) {
                return OfflineProxy.addTask(context, m3u8Url, bitrateIndex, saveDir);
            }

            @Override
            public void onPostExecute(OfflineTask task) {
                if (listener != null) listener.completionHandler(task);
            }
        }.execute("");
    }

    public static List<OfflineTask> listTasks(Context context) {
        OfflineProxy.ensureStarted(context);
        return OfflineTaskManager.getTasks(context);
    }

    public static OfflineTask getTask(Context context, String taskId) {
        OfflineProxy.ensureStarted(context);
        return OfflineTaskManager.getTaskById(context, taskId);
    }

    public static void pauseTask(Context context, String taskId) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "received pauseTask:%s", taskId));
        OfflineProxy.ensureStarted(context);
        OfflineTaskManager.pauseTask(context, OfflineTaskManager.getTaskById(context, taskId));
    }

    public static void removeAllTasks(Context context) {
        Logger2.logDebug("m3u8", "received removeAllTasks");
        OfflineProxy.ensureStarted(context);
        OfflineTaskManager.removeAllTasks(context);
    }

    public static void removeAllTasksAsync(final Context context, final TaskOperationListener listener) {
        // The work is delegated to OfflineApi.removeAllTasks and not to this class's
        // removeAllTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                OfflineApi.removeAllTasks(context);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                if (listener != null) listener.completionHandler();
            }
        }.execute();
    }

    public static void removeTask(Context context, String taskId) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "received removeTask:%s", taskId));
        OfflineProxy.ensureStarted(context);
        OfflineTaskManager.removeTask(context, OfflineTaskManager.getTaskById(context, taskId));
    }

    public static void removeTaskAsync(final Context context, final String taskId,
                                       final TaskOperationListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                OfflineApi.removeTask(context, taskId);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                if (listener != null) listener.completionHandler();
            }
        }.execute();
    }

    // Loads the saved tasks before starting DownloadCore. setSettings calls it directly, and the
    // other synchronous operations reach it through ensureStarted.
    public static void startService(Context context, Bundle args) {
        OfflineTaskManager.ensureLoaded(context);
        DownloadCore.getInstance().start(context);
    }

    public static void resumeTask(Context context, String taskId) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "received resumeTask:%s", taskId));
        OfflineProxy.ensureStarted(context);
        OfflineTaskManager.resumeTask(context, OfflineTaskManager.getTaskById(context, taskId));
    }

    // A maxSpeed of zero or less becomes Integer.MAX_VALUE, e.g. 0 → 2147483647. DownloadCore
    // receives the settings before startService runs.
    public static void setSettings(Context context, boolean allowsCellularAccess, int maxSpeed) {
        if (maxSpeed <= 0) maxSpeed = Integer.MAX_VALUE;
        Bundle bundle = new Bundle();
        bundle.putBoolean("allowsCellularAccess", allowsCellularAccess);
        bundle.putInt("maxSpeed", maxSpeed);
        DownloadCore.getInstance().setSettings(allowsCellularAccess, maxSpeed);
        OfflineProxy.startService(context, bundle);
    }


    public static void ensureStarted(Context context) {
        startService(context, null);
    }


    // region Event

    public interface AddTaskListener {
        /**
         * Called on the main thread from onPostExecute; check the task's proxyError to tell
         * success from failure.
         */
        void completionHandler(final OfflineTask task);
    }


    public interface TaskOperationListener {
        /**
         * Called on the main thread after the background removal returns.
         */
        void completionHandler();
    }

    // endregion

}
