/*
 * Programme guide entry that adds start and end times to the base fields. It keeps both Date and
 * int timestamp forms of each time, along with display, availability and playback flags,
 * subtitles, watermark data and a playback image. Equality lets the entry match a compared entry
 * that has no id by start timestamp; otherwise it falls back to the base rule of type plus id.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.util.Date;
import java.util.List;

import model.ScheduleType;

public class VideoScheduleInfo extends VideoBaseInfo {
	private static final long serialVersionUID = 1L;
	
	protected ScheduleType			scheduleType			= null;		// 节目类型
	protected Date					startTime				= null;		// 开始时间
	/**
	 * Kept apart from startTime; the setters never derive one from the other, so both must be set
	 * to stay in step. Starts at -1 until assigned.
	 */
	protected int					startTimestamp			= -1;		// 开始时间戳
	protected Date					endTime					= null;		// 结束时间
	/**
	 * Like startTimestamp, independent of endTime and -1 until assigned.
	 */
	protected int					endTimestamp			= -1;		// 结束时间戳
	protected boolean				isDisp					= false;	// 当前是否播放中
	protected boolean				isUse					= false;	// 当前是否可用
	/**
	 * Separate from the same-named fields on VideoDetailInfo; a schedule entry carries its own
	 * subtitles and watermark.
	 */
	protected List<SubtitleInfo>	subtitle				= null;		// 字幕支持
	protected String				watermarkUrl			= null;		// 指纹URL
	protected int					watermarkPos			= 0;		// 指纹位置
	protected boolean				isPlayback				= false;	// 是否可回看
	protected boolean				isOwnCreate				= false;	// 是否来自于媒资系统
	protected boolean				isRecommendPlayback		= false;	// 是否为推荐回看
	protected String 				scheduleImageURI;					//回看节目图
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof VideoScheduleInfo) {
			VideoScheduleInfo obj = (VideoScheduleInfo) o;
			// Only the other object's id is checked for null. With the same type and a null id
			// there, the two match exactly when their start timestamps are equal: both at 3600
			// gives true even if the names differ. Every other case, including a non-schedule
			// object, uses the base rule.
			if (obj.type == this.type && obj.id == null) {
				return obj.startTimestamp == this.startTimestamp;
			}
		}
		return super.equals(o);
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public int getEndTimestamp() {
		return endTimestamp;
	}

	public String getScheduleImageURI() {
		return scheduleImageURI;
	}
	
	public ScheduleType getScheduleType() {
		return scheduleType;
	}

	public Date getStartTime() {
		return startTime;
	}
	
	public int getStartTimestamp() {
		return startTimestamp;
	}

	public List<SubtitleInfo> getSubtitle() {
		return subtitle;
	}
	
	public int getWatermarkPos() {
		return watermarkPos;
	}

	public String getWatermarkUrl() {
		return watermarkUrl;
	}

	public boolean isDisp() {
		return isDisp;
	}
	
	public boolean isOwnCreate() {
		return isOwnCreate;
	}
	
	public boolean isPlayback() {
		return isPlayback;
	}
	
	public boolean isRecommendPlayback() {
		return isRecommendPlayback;
	}
	
	public boolean isUse() {
		return isUse;
	}
	public void setDisp(boolean isDisp) {
		this.isDisp = isDisp;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	public void setEndTimestamp(int endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	
	public void setOwnCreate(boolean isOwnCreate) {
		this.isOwnCreate = isOwnCreate;
	}
	
	public void setPlayback(boolean isPlayback) {
		this.isPlayback = isPlayback;
	}
	
	public void setRecommendPlayback(boolean isRecommendPlayback) {
		this.isRecommendPlayback = isRecommendPlayback;
	}
	
	public void setScheduleImageURI(String scheduleImageURI) {
		this.scheduleImageURI = scheduleImageURI;
	}
	
	public void setScheduleType(ScheduleType scheduleType) {
		this.scheduleType = scheduleType;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public void setStartTimestamp(int startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setSubtitle(List<SubtitleInfo> subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setUse(boolean isUse) {
		this.isUse = isUse;
	}
	public void setWatermarkPos(int watermarkPos) {
		this.watermarkPos = watermarkPos;
	}
	
	public void setWatermarkUrl(String watermarkUrl) {
		this.watermarkUrl = watermarkUrl;
	}
}
