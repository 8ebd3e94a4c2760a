/*
 * Holds the saved state of one offline download of an m3u8 playlist and its ts segments. It keeps
 * IDs, playlist URLs, bitrate, segment counts, byte counters (each a total plus a mobile part),
 * status, dates and an optional ProxyError. Plain setters and getters carry most values, while
 * progress, wifi byte counts and the current speed are computed when read. The class is
 * Serializable, but the speed, its timestamp and the ts task list are transient. After
 * deserialization the speed therefore reads 0 and getTsTasks returns null until set again.
 */
package com.jaldelio.playProxy;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OfflineTask implements Serializable {
    private static final long serialVersionUID = 1L;
    private Date _createdDate;
    private String _taskId;
    private String _resourceId;
    private String _m3u8MasterUrl;
    private String _m3u8IndexUrl;
    private long _downloadedTsBytes;
    private long _downloadedTsBytesMobile;
    private int _downloadedM3u8Bytes;
    private int _downloadedM3u8BytesMobile;
    private int _tsTotalNum;
    private int _tsDownloadedNum;
    private int _bitrate;
    private int _bitrateIndex;
    /**
     * Transient, so it comes back as 0 after deserialization.
     */
    private transient int _downloadSpeed;
    /**
     * Elapsed-realtime milliseconds of the last setDownloadSpeed call; 0 means none since creation
     * or deserialization, and getDownloadSpeed then skips its staleness check.
     */
    private transient long _lastSetDownloadSpeedTimestamp = 0;
    private String _saveDir;
    private OfflineTaskStatus _status;
    /**
     * Transient, so it is null after deserialization until setTsTasks is called again.
     */
    private transient List<String> _tsTasks;
    private Date _finishedDate;
    private ProxyError _proxyError;

    /**
     * Treats the stored speed as stale after one second without an update: set at 5000 ms and read
     * at 6200 ms gives 0, read at 5800 ms gives the stored value.
     */
    public int getDownloadSpeed() {
        if (_lastSetDownloadSpeedTimestamp != 0) {
            if (SystemClock.elapsedRealtime() - _lastSetDownloadSpeedTimestamp > 1000) {
                return 0;
            }
        }
        return _downloadSpeed;
    }

    public double getProgress() {
        if (getTsTotalNum() < 1) {
            return 0;
        }

        // Multiplying by 1F forces floating division, so 3 of 4 segments gives 0.75 rather than
        // integer 0; the guard above avoids dividing by a total of 0 or less.
        return getTsDownloadedNum() * 1F / getTsTotalNum();
    }

    public void setDownloadSpeed(int value) {
        _lastSetDownloadSpeedTimestamp = SystemClock.elapsedRealtime();
        _downloadSpeed = value;
    }

    /**
     * Any status other than running goes through setDownloadSpeed(0), which also refreshes the
     * timestamp, so the speed reads 0 at once instead of lingering for a second.
     */
    public void setStatus(OfflineTaskStatus value) {
        if (value != OfflineTaskStatus.running) {
            setDownloadSpeed(0);
        }
        _status = value;
    }

    public int getBitrate() {
        return _bitrate;
    }

    public int getBitrateIndex() {
        return _bitrateIndex;
    }

    public Date getCreatedDate() {
        return _createdDate;
    }

    public int getDownloadedM3u8Bytes() {
        return _downloadedM3u8Bytes;
    }

    public int getDownloadedM3u8BytesMobile() {
        return _downloadedM3u8BytesMobile;
    }

    public int getDownloadedM3u8BytesWifi() {
        // Derived rather than stored: total 1000 and mobile 300 give 700; a mobile value above the
        // total yields a negative result.
        return _downloadedM3u8Bytes - _downloadedM3u8BytesMobile;
    }

    public long getDownloadedTsBytes() {
        return _downloadedTsBytes;
    }

    public long getDownloadedTsBytesMobile() {
        return _downloadedTsBytesMobile;
    }

    public long getDownloadedTsBytesWifi() {
        // Same subtraction as the m3u8 counters, on long values: total 5000 and mobile 2000 give
        // 3000.
        return _downloadedTsBytes - _downloadedTsBytesMobile;
    }

    public Date getFinishedDate() {
        return _finishedDate;
    }

    public String getM3u8IndexUrl() {
        return _m3u8IndexUrl;
    }

    public String getM3u8MasterUrl() {
        return _m3u8MasterUrl;
    }

    public ProxyError getProxyError() {
        return _proxyError;
    }

    public String getResourceId() {
        return _resourceId;
    }

    public String getSaveDir() {
        return _saveDir;
    }

    public OfflineTaskStatus getStatus() {
        return _status;
    }

    public String getTaskId() {
        return _taskId;
    }

    public int getTsDownloadedNum() {
        return _tsDownloadedNum;
    }

    public List<String> getTsTasks() {
        return _tsTasks;
    }

    public int getTsTotalNum() {
        return _tsTotalNum;
    }

    public void setBitrate(int value) {
        _bitrate = value;
    }

    public void setBitrateIndex(int value) {
        _bitrateIndex = value;
    }

    public void setCreatedDate(Date value) {
        _createdDate = value;
    }

    public void setDownloadedM3u8Bytes(int value) {
        _downloadedM3u8Bytes = value;
    }

    public void setDownloadedM3u8BytesMobile(int value) {
        _downloadedM3u8BytesMobile = value;
    }

    public void setDownloadedTsBytes(long value) {
        _downloadedTsBytes = value;
    }

    public void setDownloadedTsBytesMobile(long value) {
        _downloadedTsBytesMobile = value;
    }

    public void setFinishedDate(Date value) {
        _finishedDate = value;
    }

    public void setM3u8IndexUrl(String value) {
        _m3u8IndexUrl = value;
    }

    public void setM3u8MasterUrl(String value) {
        _m3u8MasterUrl = value;
    }

    public void setProxyError(ProxyError value) {
        _proxyError = value;
    }

    public void setResourceId(String value) {
        _resourceId = value;
    }

    public void setSaveDir(String value) {
        _saveDir = value;
    }

    public void setTaskId(String value) {
        _taskId = value;
    }

    public void setTsDownloadedNum(int value) {
        _tsDownloadedNum = value;
    }

    public void setTsTasks(List<String> value) {
        _tsTasks = value;
    }

    public void setTsTotalNum(int value) {
        _tsTotalNum = value;
    }
}
