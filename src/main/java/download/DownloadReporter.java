/*
 * Turns playback and download events into report URLs and keeps them in a shared queue that is
 * saved to a JSON file so it outlasts restarts. A repeating scheduled task sends the reports one
 * at a time. buildReport reads a DownloadTaskInfo and device settings into parameters, builds the
 * URL and appends it to the queue. start picks the save file, restores earlier reports once and
 * schedules run, while stop saves the queue and cancels the task. Each run tick marks the queue
 * head in currentReport and submits it without removing it: a successful response removes it, and
 * an error only clears the mark so the same head is retried.
 */
package download;

import android.content.Context;
import android.os.Environment;

import okhttp3.ResponseBody;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.RequestApi;

import com.jaldelio.playProxy.OfflineTask;

import config.AppConfig;

import controller.LiveController;

import app.device.NetworkUtils;
import app.device.SystemInfo;

import files.FileBytesUtils;

import handler.MessageHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import json.JsonArray;
import json.Json;

import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import app.player.PlayQualityReport;

import retrofit2.Retrofit;

import util.DomainUtils2;
import util.StringUtils;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class DownloadReporter implements Runnable {

    /**
     * Single instance used by all the static entry points, so every report shares one queue and
     * one send loop.
     */
    public static final DownloadReporter INSTANCE = new DownloadReporter();
    public static final String LOG_TAG = "itvapp.report";

    /**
     * Holds fully built report URLs in arrival order. The head is the next one sent, and it leaves
     * the queue only after a successful response.
     */
    public final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    /**
     * File that holds the queue as a JSON array. It is set once by the first start that has a
     * context.
     */
    public String savePath;
    /**
     * Cached by run the first time ItvContext returns a non-empty domain.
     */
    public String reportDomain;
    /**
     * URL currently being sent, as stored in the queue; empty or cleared means nothing is in
     * flight. It is volatile because the io-thread callbacks write it while run reads it.
     */
    public volatile String currentReport = "";
    /**
     * Queue size at the last save, so run rewrites the file only when the size changes.
     */
    public int lastQueueSize = 0;
    public MessageHandler scheduler;
    /**
     * Stops a second start from creating another loop. It is cleared by stop, or by run when no
     * report domain is available.
     */
    public static boolean started = false;

    /**
     * Adds the task's downloaded M3U8 and TS byte counts into one cumulative total and hands it to
     * updateTraffic. For example, 2,000 plus 50,000 gives 52,000. It does nothing if the info or
     * its task is null.
     */
    public static void updateDownloadedBytes(DownloadTaskInfo taskInfo) {
        if (taskInfo == null) return;
        OfflineTask task = taskInfo.getTask();
        if (task == null) return;
        // 已下载的M3U8文件大小
        long m3u8FileSize = task.getDownloadedM3u8Bytes();
        // 已下载的TS文件大小
        long tsFileSize = task.getDownloadedTsBytes();
        // 总大小
        long totalSize = m3u8FileSize + tsFileSize;
        // AppConfig.netAreaType is the type argument. A value of 1 updates trafficBytes, and any
        // other value updates pendingTraffic.
        taskInfo.updateTraffic(AppConfig.netAreaType, totalSize);
    }

    /**
     * Builds one report for an action and only queues it; nothing is sent until a run tick. The
     * action becomes the numeric at code, for example downloadStart gives 9 and pause gives 6.
     */
    public static void buildReport(Context context, DownloadTaskInfo taskInfo, PlayQualityReport.PlayAction action) {
        Map<String, String> params = new HashMap<>();

        // Any action not listed in the switch keeps -1, which is below 9, so it still gets the
        // playback parameters.
        int at = -1;

        switch (action) {
            case start:
                // Only start records spos, the current Unix time in whole seconds.
                params.put("spos", String.valueOf(System.currentTimeMillis() / 1000));
                at = 0;
                break;
            case stop:
                at = 2;
                break;
            case seek:
                at = 5;
                break;
            case pause:
                at = 6;
                break;
            case resume:
                at = 7;
                break;
            case downloadStart:
                at = 9;
                break;
            case downloadFinish:
                at = 10;
                break;
            case downloadPause:
                at = 11;
                break;
            case downloadResume:
                at = 12;
                break;
            case downloadExit:
                at = 13;
                break;
            case downloadDelete:
                at = 14;
                break;
        }
        params.put("at", String.valueOf(at));

        // With a null context the nt key is left out entirely, not sent as -1.
        if (context != null) {
            switch (NetworkUtils.getConnectionType(context)) {
                case LINE_CONNECTED:
                    params.put("nt", "0");
                    break;
                case WIFI_CONNECTED:
                    params.put("nt", "1");
                    break;
                case MOBILE:
                    params.put("nt", "2");
                    break;
                default:
                    params.put("nt", "-1");
            }
        }

        // Refreshes the traffic counters first, so the trafficBytes and pendingTraffic values read
        // below are current.
        updateDownloadedBytes(taskInfo);
        params.put("nat", String.valueOf(AppConfig.netAreaType));

        params.put("pt", AppConfig.getClientType());
        params.put("dt", AppConfig.getDeviceId());
        params.put("dm", AppConfig.getDeviceName());
        params.put("mac", AppConfig.macAddress);
        params.put("ul", String.valueOf(AppConfig.userLevel));

        params.put("oid", ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID"));

        params.put("id", taskInfo.getTitle());

        // 下载类动作（at >= 9）不带播放相关参数
        if (at < 9) {
            // Sends a fixed et of 60 with every playback action.
            params.put("et", "60");
            if (taskInfo.getPlayStart() > 0) {
                // Gives the whole seconds since playback began; for example, a playStart 90,500 ms
                // ago gives 90. It is skipped while playStart is 0.
                params.put("d", String.valueOf((System.currentTimeMillis() - taskInfo.getPlayStart()) / 1000));
            }
            params.put("pos", String.valueOf(taskInfo.getPositionSeconds()));
            // st is 3 when NetworkUtils reports internet access and 4 otherwise.
            if (NetworkUtils.hasInternet(context)) {
                params.put("st", "3");
            } else {
                params.put("st", "4");
            }
        }

        String path = DomainUtils2.getFileName(taskInfo.getPath());
        // Keeps the file name from getFileName up to its first dot, so a name like abc.m3u8 gives
        // abc.
        params.put("dp", path.substring(0, path.indexOf(".")));

        OfflineTask task = taskInfo.getTask();

        // 最大下载速度
        long maxSpeed = taskInfo.getMaxSpeed();

        // Example: a maxSpeed of 131,072 gives 131,072 * 8 / 1024 = 1,024.
        params.put("maxs", String.valueOf(maxSpeed * 8 / 1024));
        params.put("mins", String.valueOf(taskInfo.getPendingTraffic()));
        // 下载视频码率
        long bitrate = task.getBitrate();
        params.put("rate", String.valueOf(bitrate));
        // 总流量
        params.put("traffic", String.valueOf(taskInfo.getTrafficBytes()));

        // Available space on the /data partition, as returned by FileBytesUtils.
        long fileDSize = FileBytesUtils.getAvailableSpace("/data");
        // 内部存储的可用容量
        params.put("fd", String.valueOf(fileDSize));

        String fmSize = SystemInfo.getAvailableMemory(context);
        // 当前内存的可用大小
        params.put("fm", String.valueOf(fmSize));

        System.out.println("downloadreport::" + AbsRetrofitRequest.getParamsByMap(params));
        DownloadReportRequest request = new DownloadReportRequest(params);

        // Stores the finished URL rather than the map, so the queue can be saved as plain strings
        // and rebased onto the live domain in run.
        String url = request.buildRequestUrl();

        INSTANCE.queue.add(url);
    }

    /**
     * Is synchronized with stop, so concurrent calls cannot create two schedulers. It returns at
     * once for a null context or when the loop is already running.
     */
    public static synchronized void start(Context context) {
        if (context == null) {
            return;
        }

        if (started) {
            return;
        }

        // Because savePath is set only once, the file is restored only on the first start in a
        // process. Later starts would otherwise add the same reports to the queue again.
        if (StringUtils.isEmpty((INSTANCE.savePath))) {
            INSTANCE.savePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/itv" + "/DownloadReport";
            // Creates only the parent directory; the DownloadReport file itself is written later
            // by saveReports.
            File itvPath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/itv");
            if (!itvPath.exists()) {
                itvPath.mkdirs();
            }
            INSTANCE.restoreReports();
        }

        // Cancels any earlier scheduler so only one loop ever calls run.
        if (INSTANCE.scheduler != null) {
            INSTANCE.scheduler.cancel(INSTANCE);
            INSTANCE.scheduler = null;
        }

        INSTANCE.scheduler = new MessageHandler();
        // The first tick runs after AppConfig.getTimeoutSeconds() seconds, and run reschedules
        // itself at that same interval.
        INSTANCE.scheduler.schedule(INSTANCE, AppConfig.getTimeoutSeconds() * 1000L);
        started = true;
    }

    /**
     * Saves the queue before cancelling, so unsent reports reach the file. The scheduler field
     * stays set, and the next start cancels it again before replacing it.
     */
    public static synchronized void stop() {
        started = false;
        if (INSTANCE.scheduler != null) {
            INSTANCE.saveReports();
            INSTANCE.scheduler.cancel(INSTANCE);
        }
    }


    /**
     * Appends each string of the saved JSON array to the queue. Restored reports land behind any
     * that buildReport queued before start, and a null or empty array adds nothing.
     */
    public final void restoreReports() {
        String data = FileBytesUtils.readFile(savePath);
        JsonArray arr = Json.parseArray(data);
        if (arr != null && arr.size() > 0) {
            Logger.i(LOG_TAG, "retore " + arr.size() + " report");
            for (int i = 0; i < arr.size(); i++) {
                String item = arr.getString(i);
                queue.add(item);
            }
        }
    }

    /**
     * Writes the whole queue as a JSON array. An empty queue writes an empty string, so a file
     * left from earlier does not restore sent reports.
     */
    public final void saveReports() {
        JsonArray arr = new JsonArray();
        arr.addAll(queue);
        if (arr.size() > 0) {
            Logger.i(LOG_TAG, "save " + arr.size() + " report");
            FileBytesUtils.writeFile(arr.toString(), savePath);
        } else {
            FileBytesUtils.writeFile("", savePath);
        }
    }


    /**
     * Sends one report with a Retrofit client built for each call, using the app's shared HTTP
     * client and the current report domain.
     */
    public final void submitReport(String request) {
        Logger.i(LOG_TAG, "submit download report " + request);
        RequestApi api = new Retrofit.Builder()
                .baseUrl(ItvContext.getReportDomain())
                .client(AppConfig.getHttpClient())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build().create(RequestApi.class);
        // Subscribing, the request and the callbacks all run on the io scheduler. The callbacks
        // below therefore touch queue and currentReport while run may also be using them.
        api.getGetData(request).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            // Any response body counts as success. The stored URL in currentReport, not the
            // rebased request, is removed, so it matches the queued entry; remove drops only one
            // entry if duplicates exist.
            @Override
            public void onNext(ResponseBody body) {
                if (!StringUtils.isEmpty((currentReport))) {
                    queue.remove(currentReport);
                    currentReport = null;
                }
            }

            @Override
            public void onComplete() {
            }

            // Clears the mark but leaves the report at the head, so the next tick sends the same
            // URL again.
            @Override
            public void onError(Throwable e) {
                currentReport = null;
            }
        });

    }

    /**
     * One send-loop tick. It resolves the report domain, submits the queue head if nothing is in
     * flight, saves the queue when its size changed, and then reschedules itself or ends the loop.
     */
    @Override
    public void run() {
        try {
            if (StringUtils.isEmpty(reportDomain)) {
                reportDomain = ItvContext.getReportDomain();
            }

            if (!StringUtils.isEmpty(reportDomain)) {
                // Allows only one request in flight; a new one starts only after the callback
                // clears currentReport.
                if (StringUtils.isEmpty((currentReport))) {
                    if (!queue.isEmpty()) {
                        // Uses peek rather than poll, so the report stays queued and saved until a
                        // response confirms it was sent.
                        currentReport = queue.peek();
                        // Swaps the DEFAULT_DOMAIN text in the stored URL for the live domain, so
                        // URLs queued or restored before the domain was known can still be sent.
                        String request = currentReport.replace("http://download.report", reportDomain);
                        System.out.println("download report::" + request);
                        submitReport(request);
                    }
                }
            }

            // Additions by buildReport and removals by onNext both change the size, and each
            // change is written to the file on the next tick.
            if (lastQueueSize != queue.size()) {
                lastQueueSize = queue.size();
                saveReports();
            }
        } catch (Exception e) {
            // Exceptions are only logged; the finally block still decides whether to schedule the
            // next tick.
            Logger.debugOnly(LiveController.class.getSimpleName(), e.getMessage(), e);
        } finally {
            // If the report domain is empty, the loop ends here and started is cleared, so the
            // next start() begins it again.
            if (!StringUtils.isEmpty(ItvContext.getReportDomain())) {
                scheduler.schedule(this, AppConfig.getTimeoutSeconds() * 1000L);
            } else {
                started = false;
            }
        }
    }

}
