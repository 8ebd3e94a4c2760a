/*
 * Holds the shared counters of a byte-copying task and turns them into progress strings. A
 * subclass adds each chunk to downloadedBytes and bytesInWindow and polls cancelled between reads.
 * A periodic caller reads the speed text before the remaining time: getSpeedText empties the
 * window and sets speedKb, and getRemainingTimeText then rescales speedKb to bytes per second.
 * prepare() and stop() reset or raise the stop flag around a run.
 */
package app.update.download;

import android.widget.ProgressBar;

import callback.DownloadListener;
import config2.AppState;
import upgrade.UpgradeLog;
import util.NumberUtils;

/**
 * 下载器抽象类
 */
public abstract class AbsLoader {
    // 已处理的字节数
    public int downloadedBytes = 0;
    public boolean cancelled = false;
    public ProgressBar progressBar = null;
    public DownloadListener listener = null;
    public String packageName = null;
    /**
     * 速度限制（KB/s）：-1 表示不限速
     */
    public int speedLimit = -1;
    // 当前统计周期内读取的字节数
    public int bytesInWindow = 0;
    // 每秒的速度，单位KB
    public int speedKb = 1;
    // 解密文件的总大小MB
    public String totalSizeMb = "0.0";
    // 解密文件的总大小B
    public int totalBytes = 0;

    public final String padTwoDigits(int value) {
        return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    public String getPercentText() {
        // Progress is rounded to three decimals before scaling, so 1234 of 5000 bytes gives
        // 0.2468, then 0.247, then 24.7, and the result gets a "%" suffix.
        float decompressedRadio = (float) downloadedBytes / totalBytes;
        double radio = Math.round(decompressedRadio * 1000) / 1000.0;
        double percentValue = radio * 100;
        return NumberUtils.oneDecimalFormat.format(percentValue) + "%";
    }

    public String getSpeedText() {
        // 计算每秒的下载速度
        speedKb = bytesInWindow / 1024;
        bytesInWindow = 0;
        // Example: 2,097,152 bytes in the window gives speedKb 2048, shown as "2.0 MB/s". 5000
        // bytes gives speedKb 4, which takes the B/s branch as "4096.0 B/s", because the byte
        // figure is rebuilt from whole kilobytes.
        if (speedKb > 850) {
            //大于850KB/S ==> 0.8MB/S
            double valueM = Math.round(speedKb / 1024.0 * 10.0) / 10.0;
            return String.valueOf(valueM) + " MB/s";
        } else if (speedKb <= 8) {
            //不大于8KB/S 时以 B/s 显示
            double valueK = Math.round(speedKb * 1024 * 10) / 10.0;
            return String.valueOf(valueK) + " B/s";
        }
        return speedKb + " KB/s";
    }

    public String getRemainingTimeText() {
        int remaining = totalBytes - downloadedBytes;
        int speed = speedKb;
        // A window under 1024 bytes makes speedKb zero, so this guard returns a zero time instead
        // of dividing by zero.
        if (speed == 0) {
            return "00:00:00";
        }
        // speedKb 在下次 getSpeedText 之前以 B/s 计
        speedKb = speed * 1024;
        remaining = remaining / speedKb;
        int minute = remaining / 60;

        int second = remaining % 60;
        // Only 1 to 59 minutes use the short form: 90 seconds shows "00:01:30". Thirty seconds
        // (minute zero) and 4000 seconds (66 minutes) go to formatHms and show as "00:00:30" and
        // "01:06:40".
        if (minute > 0 && minute < 60) {
            return formatMs(minute, second);
        }
        return formatHms(minute, second);
    }

    /**
     * 格式化秒，格式:"00:00:00"
     *
     * @param minute 分钟
     * @param second 秒
     * @return "00:00:00"
     */
    public final String formatHms(int minute, int second) {
        // The minute count is split into hours, so minute 125 with second 5 becomes "02:05:05".
        // Hours are not capped at two digits.
        int realSecond = (second % 60);
        int hour = minute / 60;
        int realMinute = minute % 60;
        String secondText = padTwoDigits(realSecond);
        String minuteText = padTwoDigits(realMinute);
        String hourText = padTwoDigits(hour);
        return hourText + ":" + minuteText + ":" + secondText;

    }

    public final String formatMs(int minute, int second) {
        int realSecond = second % 60;
        return "00:" + padTwoDigits(minute) + ":" + padTwoDigits(realSecond);
    }

    public void clearSpeedLimit() {
        speedLimit = -1;
        UpgradeLog.info("itv.upgrade.AbsLoader", "decrypt speend full");
    }

    public void applySpeedLimit() {
        speedLimit = AppState.Settings2.speedLimitKb;
        UpgradeLog.info("itv.upgrade.AbsLoader", "decrypt speend limit : " + String.valueOf(speedLimit) + "KB/s");
    }

    public void setOnDownloadListener(DownloadListener listener) {
        // The first listener set is kept, and later calls are ignored while the field is non-null.
        if (this.listener != null) {
            return;
        }
        this.listener = listener;
    }

    /**
     * 获取文件总大小
     *
     * @return 总大小，单位B
     */
    public int getTotalSize() {
        return totalBytes;
    }

    /**
     * 获取文件总大小
     *
     * @return 总大小，单位MB
     */
    public String getSizeText() {
        return totalSizeMb + "MB";
    }

    /**
     * 设置进度条
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * 为新一轮处理做准备：清零已处理的字节数，清除停止标记
     */
    public void prepare() {
        cancelled = false;
        downloadedBytes = 0;
        bytesInWindow = 0;
    }

    /**
     * 停止下载，下载线程准备释放
     */
    public void stop() {
        cancelled = true;
    }
}
