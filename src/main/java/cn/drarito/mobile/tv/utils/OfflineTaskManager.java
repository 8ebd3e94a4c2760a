/*
 * Coordinates offline video downloads run by OfflineProxy and keeps app-side metadata for each
 * one. Play info first enters taskMap through addUrlInfo, keyed by program id. addTaskAsync then
 * hands the stored path to the proxy; when the proxy returns a task, its task id is linked to the
 * program id in urlMap and the data is saved as a taskData JSON file. loadTasks joins the proxy's
 * live task list with these two maps and removes proxy tasks that have no record here. A
 * MessageHandler polls once a second while a task is running, following the current task, updating
 * its speed and reporting finished downloads.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Message;

import androidx.annotation.NonNull;

import app.player.PlayQualityReport;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.VideoException;

import com.jaldelio.playProxy.OfflineProxy;
import com.jaldelio.playProxy.OfflineTask;
import com.jaldelio.playProxy.OfflineTaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import content.ContentType;
import download.DownloadReporter;
import download.DownloadTaskInfo;
import files.FileBytesUtils;
import json.JsonArray;
import json.JsonObject;
import json.Json;
import handler.MessageHandler;
import util.StringUtils;

public class OfflineTaskManager {
    public static final String TAG = "itvapp.OfflineTaskManager";
    /**
     * Shared instance; getInstance also replaces context with the caller's context on every call.
     */
    public static OfflineTaskManager instance;
    /**
     * Directory of the taskData file, under the app's external movies folder.
     */
    public final String dataDir;
    public MessageHandler handler;
    public Context context;
    /**
     * Only the most recent callback is kept, so a result still pending from an earlier
     * addTaskAsync is delivered to the later caller's callback.
     */
    public OfflineTaskCallback callback;
    /**
     * Task the poll loop is following; null when no task is running.
     */
    public DownloadTaskInfo currentTask;

    /**
     * Program id to task metadata. Each entry's title holds the same id, and deleteTask uses it to
     * remove the entry.
     */
    public Map<String, DownloadTaskInfo> taskMap = new HashMap<>();
    // taskId -> 节目id
    public Map<String, String> urlMap = new HashMap<>();
    /**
     * Filled by collectPendingTasks and consumed and cleared by resumePendingTasks.
     */
    public List<String> pendingTaskIds;

    public interface OfflineTaskCallback{
        void exists(DownloadTaskInfo data);
        void success(DownloadTaskInfo data);
        void fail(VideoException e);
    }

    /**
     * Creation is guarded by the class lock. After that, every call sets context to ctx, so later
     * proxy calls and reports use the most recent caller's context.
     */
    public static OfflineTaskManager getInstance(@NonNull Context ctx) {
        if (instance == null) {
            synchronized (OfflineTaskManager.class) {
                if (instance == null) {
                    instance = new OfflineTaskManager(ctx);
                }
            }
        }
        instance.setContext(ctx);
        return instance;
    }
    /**
     * addUrlInfo must have stored an entry for this id first; otherwise the call fails at once
     * with VideoException(653, 0).
     */
    public void addTaskAsync(@NonNull VideoBaseInfo data, int bitrateIndex, OfflineTaskCallback callback){
        final String id = data.getId();
        final DownloadTaskInfo taskInfo = taskMap.get(id);
        Logger.i(TAG,"add Task Async " + id + " ,bitrateIndex=" + bitrateIndex + " ,taskData==" + taskInfo);
        this.callback = callback;
        if (taskInfo != null) {
            if (taskInfo.getStartTime() != 0 && taskInfo.getStartTime() < System.currentTimeMillis()) {
                VideoException exception = VideoException.createException(655, 2, 2057);
                exception.setPk(PlayUrl.PlayKindType.DOWNLOAD.value);
                callback.fail(exception);
            } else {
                // An entry whose bitrate index is not -1 is reported as an existing download
                // without contacting the proxy.
                if (taskInfo.getBitrateIndex() != -1) {
                    callback.exists(taskInfo);
                } else {
                    // The proxy answers asynchronously; onAddTaskResult receives the id and the
                    // entry looked up now.
                    OfflineProxy.addTaskAsync(context, taskInfo.getPath(), bitrateIndex, dataDir, offlineTask -> onAddTaskResult(id, taskInfo, offlineTask));
                }
            }
        } else {
            callback.fail(new VideoException(653, 0));
        }
    }

    /**
     * The entry is fetched again because it may have changed or been removed while the proxy
     * worked; if it is gone, success and the report receive null.
     */
    private void onAddTaskResult(String id, DownloadTaskInfo taskInfo, OfflineTask offlineTask) {
        if (offlineTask.getProxyError() == null) {
            DownloadTaskInfo taskData = taskMap.get(id);
            if (taskData != null) {
                taskData.setTask(offlineTask);
                // The current time goes into fileSize, which saveTaskData writes as "CreateTime".
                taskData.setFileSize(System.currentTimeMillis());
            }
            urlMap.put(offlineTask.getTaskId(), id);
            saveTaskData();
            // Starts the one-second poll only if one is not already queued, so polls do not pile
            // up.
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 1000);
            }
            if (callback != null) {
                callback.success(taskData);
            }
            DownloadReporter.buildReport(context, taskData, PlayQualityReport.PlayAction.downloadStart);
            Logger.d(TAG, String.format("add taskId:%s", offlineTask.getTaskId()));
        } else if (offlineTask.getProxyError().getErrorCode() == -8002) {
            callback.exists(taskInfo);
        } else {
            // For any other error nothing is stored, and the proxy's code is wrapped in the
            // exception.
            callback.fail(VideoException.createException(653, 1, offlineTask.getProxyError().getErrorCode()));
            Logger.d(TAG, String.format(Locale.ENGLISH, "add taskId:%s, errCode:%d", offlineTask.getTaskId(), offlineTask.getProxyError().getErrorCode()));
        }
    }

    public OfflineTaskManager(Context context) {
        //初始化设置：是否允许移动网络下载和下载速度
        OfflineProxy.setSettings(context, !AppPreferences.getInstance(context).getBoolean(AppPreferences.KEY_WIFI_ONLY, false), 1024 * 1024);
        dataDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/itv/OfflineData";
        // Maps are loaded before the handler is created, so the first poll can match proxy tasks
        // to entries.
        loadTaskData();
        handler = new MessageHandler(this::onHandlerMessage);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    public void release() {
    }

    /**
     * The current task is kept while it is still running. Otherwise a finished task is reported,
     * and loadTasks is searched for a running one; because loadTasks removes proxy tasks with no
     * record, each such search also trims the proxy list. Polling stops when no task is running,
     * and resumeTask and onAddTaskResult start it again.
     */
    private boolean onHandlerMessage(Message msg) {
        if (currentTask == null || currentTask.getTask().getStatus() != OfflineTaskStatus.running) {
            if (currentTask != null && currentTask.getTask().getStatus() == OfflineTaskStatus.finished) {
                DownloadReporter.buildReport(context, currentTask, PlayQualityReport.PlayAction.downloadFinish);
            }
            currentTask = null;
            List<DownloadTaskInfo> taskDataList = loadTasks();
            if (taskDataList != null && taskDataList.size() > 0) {
                // The loop does not break, so if several tasks are running the last one in the
                // list is chosen.
                for (DownloadTaskInfo item : taskDataList) {
                    if (item.getTask().getStatus() == OfflineTaskStatus.running) {
                        currentTask = item;
                    }
                }
            }
        }
        if (currentTask != null) {
            // Called once per poll, which is about once a second while a download runs.
            currentTask.updateSpeedRange();
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        return false;
    }

    public void pauseTask(@NonNull DownloadTaskInfo data) {
        String taskId = data.getTaskId();
        // Entries without a task id are skipped and produce no pause report.
        if (!StringUtils.isEmpty(taskId)) {
            OfflineProxy.pauseTask(context, taskId);
            DownloadReporter.buildReport(context, data, PlayQualityReport.PlayAction.downloadPause);
        }
    }

    /**
     * Pauses every proxy task and remembers which were ready or running, so resumePendingTasks
     * restarts only those, with running ones first. For example, [ready A, running B, paused C]
     * gives [B, A], and all three are paused.
     */
    public void collectPendingTasks(Context ctx) {
        List<OfflineTask> offlineTasks = OfflineProxy.listTasks(ctx);
        pendingTaskIds = new ArrayList<>(offlineTasks.size());
        for (OfflineTask t : offlineTasks) {
            if (t.getStatus() == OfflineTaskStatus.ready) {
                pendingTaskIds.add(t.getTaskId());
            } else if (t.getStatus() == OfflineTaskStatus.running) {
                pendingTaskIds.add(0, t.getTaskId());
            }
            OfflineProxy.pauseTask(ctx, t.getTaskId());
        }
    }

    public void resumePendingTasks(Context ctx) {
        if (pendingTaskIds != null && pendingTaskIds.size() > 0) {
            for (String taskId : pendingTaskIds) {
                OfflineProxy.resumeTask(ctx, taskId);
            }
        }
        // Cleared even when empty, so a second call does nothing until collectPendingTasks runs
        // again.
        pendingTaskIds = null;
    }

    public void addUrlInfo(@NonNull String playKey, @NonNull VideoDetailInfo videoInfo, @NonNull PlayUrl.UrlInfo urlInfo) {
        Logger.i(TAG, "add url info " + videoInfo.getName() + "(" + videoInfo.getType() + ") urlInfo:" + urlInfo.toString());
        // Only these three content types are recorded; any other type is ignored.
        if (videoInfo.getType() == ContentType.VOD || videoInfo.getType() == ContentType.LINK_VOD || videoInfo.getType() == ContentType.LINK_VOD_CHILD) {
            DownloadTaskInfo taskData = taskMap.get(videoInfo.getId());
            if (taskData == null) {
                // An existing entry is reused, so a second call for the same program overwrites
                // its fields.
                taskData = new DownloadTaskInfo();
            }
            taskData.setUrl(playKey);
            taskData.setTitle(videoInfo.getId());
            taskData.setFileName(videoInfo.getName());
            taskData.setContentId(videoInfo.getDesc());
            if (StringUtils.isEmpty(videoInfo.getImageUrl())){
                try {
                    // Falls back to the parent's image; any exception, for example when there is
                    // no parent, is swallowed and quality is left unchanged.
                    taskData.setQuality(videoInfo.getParent().getImageUrl());
                } catch (Exception e) {
                }
            }else {
                taskData.setQuality(videoInfo.getImageUrl());
            }
            // Without both a main domain and a url the entry is not stored; a new entry is
            // dropped, but an existing one keeps the fields set above.
            if (!StringUtils.isEmpty(urlInfo.getMainDomain()) && !StringUtils.isEmpty(urlInfo.getUrl())) {
                taskData.setPath(urlInfo.getMainDomain() + urlInfo.getUrl());
                if (urlInfo.getCopyrightEnd()>0 && urlInfo.getPlayTimeOut() > 0){
                    taskData.setStartTime(Math.min(urlInfo.getCopyrightEnd(),urlInfo.getPlayTimeOut()));
                }else {
                    taskData.setStartTime(Math.max(urlInfo.getCopyrightEnd(),urlInfo.getPlayTimeOut()));
                }
                taskMap.put(videoInfo.getId(), taskData);
                Logger.i(TAG, "add url info success " + taskMap.size());
            }
        }
    }

    /**
     * data is a JSON array whose elements 0, 1 and 2 each carry a numeric "totalSize" string;
     * these go to downloadedBytes, lastTime and duration in that order. A parse failure stops at
     * that point and keeps the values already set. Nothing is saved here; the next saveTaskData
     * writes them.
     */
    public void updateSizes(String id, String data) {
        if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(data)) {
            DownloadTaskInfo task = taskMap.get(id);
            if (task != null) {
                try {
                    JsonArray sizeArr = Json.parseArray(data);
                    JsonObject json = sizeArr.getJsonObject(0);
                    if (json != null) {
                        task.setDownloadedBytes(Long.parseLong(json.getString("totalSize")));
                    }
                    json = sizeArr.getJsonObject(1);
                    if (json != null) {
                        task.setLastTime(Long.parseLong(json.getString("totalSize")));
                    }
                    json = sizeArr.getJsonObject(2);
                    if (json != null) {
                        task.setDuration(Long.parseLong(json.getString("totalSize")));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void removeTaskById(String id) {
        DownloadTaskInfo task = taskMap.get(id);
        if (task != null) {
            deleteTask(task);
        }
    }

    /**
     * The entry must already have a proxy task attached. Both maps are cleared, by task id and by
     * title (the program id), before the list is saved again.
     */
    public void deleteTask(DownloadTaskInfo data) {
        OfflineProxy.removeTask(context, data.getTask().getTaskId());
        urlMap.remove(data.getTask().getTaskId());
        taskMap.remove(data.getTitle());
        DownloadReporter.buildReport(context, data, PlayQualityReport.PlayAction.downloadDelete);
        saveTaskData();
    }

    public void resumeTask(@NonNull DownloadTaskInfo data) {
        String taskId = data.getTaskId();
        if (!StringUtils.isEmpty(taskId)) {
            OfflineProxy.resumeTask(context, taskId);
            DownloadReporter.buildReport(context, data, PlayQualityReport.PlayAction.downloadResume);
        }
        // Restarts polling even when there is no task id to resume.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * A missing or empty file leaves both maps empty. The JSON keys pair with the same fields as
     * in saveTaskData, for example "EcoSize" with downloadedBytes, and the two methods must stay
     * in step.
     */
    public final void loadTaskData() {
        String taskData = FileBytesUtils.readFile(dataDir + "/taskData");
        if (!StringUtils.isEmpty(taskData)) {
            JsonArray jsonArr = Json.parseArray(taskData);
            for (int i = 0; i < jsonArr.size(); i++) {
                JsonObject item = jsonArr.getJsonObject(i);
                DownloadTaskInfo t = new DownloadTaskInfo();
                t.setUrl(item.getString("owner"));
                t.setTitle(item.getString("guid"));
                t.setTaskId(item.getString("taskID"));
                t.setFileName(item.getString("name"));
                t.setContentId(item.getString("desc"));
                t.setPath(item.getString("playUrl"));
                t.setQuality(item.getString("imageUrl"));
                t.setStartTime(item.getLongValue("playTimeOut"));
                t.setDownloadedBytes(item.getLongValue("EcoSize"));
                t.setLastTime(item.getLongValue("SdSize"));
                t.setDuration(item.getLongValue("HdSize"));
                t.setFileSize(item.getLongValue("CreateTime"));
                t.setTrafficBytes(item.getLongValue("MobileTraffic"));
                t.setPendingTraffic(item.getLongValue("OtherTraffic"));
                taskMap.put(item.getString("guid"), t);
                urlMap.put(item.getString("taskID"), item.getString("guid"));
            }
        }
    }

    /**
     * Only tasks returned by loadTasks are written, so entries without a proxy task are not
     * persisted; the call also removes proxy tasks with no record.
     */
    public final void saveTaskData() {
        JsonArray jsonArr = new JsonArray();
        List<DownloadTaskInfo> taskInfos = loadTasks();
        for (DownloadTaskInfo item : taskInfos) {
            JsonObject itemJson = new JsonObject();
            itemJson.put("owner", item.getUrl());
            itemJson.put("guid", item.getTitle());
            itemJson.put("taskID", item.getTaskId());
            itemJson.put("name", item.getFileName());
            itemJson.put("desc", item.getContentId());
            itemJson.put("playUrl", item.getPath());
            itemJson.put("imageUrl", item.getQuality());
            itemJson.put("playTimeOut", item.getStartTime());
            itemJson.put("EcoSize", item.getDownloadedBytes());
            itemJson.put("SdSize", item.getLastTime());
            itemJson.put("HdSize", item.getDuration());
            itemJson.put("CreateTime", item.getFileSize());
            itemJson.put("MobileTraffic", item.getTrafficBytes());
            itemJson.put("OtherTraffic", item.getPendingTraffic());
            jsonArr.add(itemJson);
        }
        FileBytesUtils.writeFile(jsonArr.toString(), dataDir + "/taskData");
    }

    public List<DownloadTaskInfo> loadTasks() {
        // Iterates over a copy, so removeTask inside the loop does not change the list being read.
        List<OfflineTask> offlineTasks = new ArrayList<>(OfflineProxy.listTasks(context));
        List<DownloadTaskInfo> downloadTaskList = new ArrayList<>();
        for (OfflineTask item : offlineTasks) {
            System.out.print(item.getTaskId());
            // An entry is found by going from task id through urlMap to program id, and then
            // through taskMap; the live OfflineTask is attached to it before it is returned.
            String taskName = urlMap.get(item.getTaskId());
            if (!StringUtils.isEmpty(taskName)) {
                DownloadTaskInfo t = taskMap.get(taskName);
                t.setTask(item);
                downloadTaskList.add(t);
                System.out.print("(" + t.getTitle() + ")");
            } else {
                OfflineProxy.removeTask(context, item.getTaskId());
            }
        }
        System.out.println();
        return downloadTaskList;
    }

    public DownloadTaskInfo getCurrentTask() {
        return currentTask;
    }

    public String buildTaskUri(String id) {
        return "taskid://" + id;
    }

    /**
     * The key is the program id used by taskMap.
     */
    public DownloadTaskInfo getTask(String url) {
        return taskMap.get(url);
    }
}
