/*
 * Serializable record of one viewing: the video detail, when and on which platform it was watched,
 * and two bookmark positions. The fields are read and written through plain getters and setters.
 * The content type is not stored here but read from the held video detail.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.Date;

import content.ContentType;

public class ViewHistoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private VideoDetailInfo videoInfo = null;
    private Date viewTime = null;
    private String platform = null;
    /**
     * Both bookmark fields stay at -1 until a setter runs.
     */
    private int bookmark = -1;
    private int bookmarkIndex = -1;
    
    /**
     * get vedio type
     */
    public ContentType getType() {
        // Returns null while no video detail has been set.
        ContentType ret = null;
        if (videoInfo != null) {
            ret = videoInfo.getType();
        }
        return ret;
    }

    /**
     * 
     * get last view part fo vod
     */
    public int getBookmark() {
        return bookmark;
    }

    public int getBookmarkIndex() {
        return bookmarkIndex;
    }

    /**
     * 
     * get view vedio platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * 
     * get view vedio detail info
     */
    public VideoDetailInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * 
     * get view vedio date
     */
    public Date getViewTime() {
        return viewTime;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    public void setBookmarkIndex(int bookmarkIndex) {
        this.bookmarkIndex = bookmarkIndex;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVideoInfo(VideoDetailInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void setViewTime(Date viewTime) {
        this.viewTime = viewTime;
    }
}
