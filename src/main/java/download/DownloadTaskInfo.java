/*
 * Holds the state of one downloaded program: its identity and paths, the OfflineTask doing the
 * work, the speed extremes, the playback position and two traffic counters. The owner calls
 * updateSpeedRange to sample speed, and DownloadReporter splits the task's cumulative byte total
 * between trafficBytes and pendingTraffic through updateTraffic. The reporter then reads these
 * values into its report parameters.
 */
package download;

import androidx.annotation.NonNull;

import com.jaldelio.playProxy.OfflineTask;

/**
 * 下载节目信息。
 */
public class DownloadTaskInfo {

    public String contentId;           //内容ID
    public String title;               //节目名称
    public String taskId;              //OfflineTask生成的任务id
    public String fileName;            //文件名
    public String path;                //需要下载的URL
    public String url;                 //原始URL地址
    public String quality;             //下载的节目质量
    public long fileSize;
    public long downloadedBytes;       //已下载的字节数
    public long startTime = 0;         //下载开始时间
    public long lastTime = 0;          //最近一次下载时间
    public long duration = 0;          //时长
    /**
     * A value of 0 means no positive speed has been sampled yet; updateSpeedRange uses that to
     * seed it.
     */
    public long maxSpeed = 0;          //最大速度
    public long minSpeed = 0;          //最小速度
    public long playStart = 0;         //播放开始时间
    public long positionSeconds = 0;   //播放位置
    /**
     * trafficBytes and pendingTraffic are two parts of one cumulative total; updateTraffic keeps
     * their sum equal to the latest total it was given.
     */
    public long trafficBytes = 0;      //流量消耗
    public long pendingTraffic = 0;    //流量反馈

    /**
     * getBitrateIndex returns -1 while this is unset, and setTask keeps taskId in step with it.
     */
    public OfflineTask task;

    /**
     * Overwrites taskId with the task's own id, so task must be non-null.
     */
    public void setTask(OfflineTask task) {
        this.task = task;
        this.taskId = task.getTaskId();
    }

    /**
     * Reads the task's current speed and ignores zero or negative samples. The first positive
     * sample sets both bounds; after that, only a new high or a new low changes a bound. For
     * example, samples of 100, 300 and 50 leave max 300 and min 50.
     */
    public void updateSpeedRange() {
        long speed = task.getDownloadSpeed();
        if (speed > 0) {
            if (maxSpeed == 0) maxSpeed = speed;
            if (minSpeed == 0) minSpeed = speed;
            if (speed > maxSpeed) {
                maxSpeed = speed;
            }else if (speed < minSpeed) {
                minSpeed = speed;
            }
        }
    }

    /**
     * value is the cumulative byte total. Type 1 sets trafficBytes to value minus pendingTraffic,
     * and any other type sets pendingTraffic to value minus trafficBytes. For example, with
     * pendingTraffic at 1,000, a type 1 total of 5,000 sets trafficBytes to 4,000; a later type 2
     * total of 6,000 then sets pendingTraffic to 2,000.
     */
    public void updateTraffic(int type, long value) {
        if (type == 1) {
            this.trafficBytes = value - pendingTraffic;
        } else {
            this.pendingTraffic = value - trafficBytes;
        }
    }

    public int getBitrateIndex() {
        if (task != null) {
            return task.getBitrateIndex();
        }
        return -1;
    }

    /**
     * Joins five fields with pipes; unset fields appear as the text null.
     */
    @NonNull
    public String toString() {
        return title + "|" + taskId + "|" + fileName + "|" + path + "|" + quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setTrafficBytes(long trafficBytes) {
        this.trafficBytes = trafficBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPendingTraffic(long pendingTraffic) {
        this.pendingTraffic = pendingTraffic;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Takes milliseconds but stores whole seconds, truncating: 12,999 becomes 12.
     */
    public void setPositionSeconds(long positionMillis) {
        this.positionSeconds = positionMillis / 1000;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setPlayStart(long playStart) {
        this.playStart = playStart;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getContentId() {
        return contentId;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public String getQuality() {
        return quality;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public long getMinSpeed() {
        return minSpeed;
    }

    public long getTrafficBytes() {
        return trafficBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTaskUri() {
        return "taskid://" + taskId;
    }

    public long getPendingTraffic() {
        return pendingTraffic;
    }

    public String getUrl() {
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPath() {
        return path;
    }

    public long getPositionSeconds() {
        return positionSeconds;
    }

    public long getLastTime() {
        return lastTime;
    }

    public long getPlayStart() {
        return playStart;
    }

    public OfflineTask getTask() {
        return task;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
