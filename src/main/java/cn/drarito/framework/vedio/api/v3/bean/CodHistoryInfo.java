/*
 * Holds one viewing-history record for a video: catalog and content identifiers and names, the
 * platform, the view time, a bookmark and the linked VideoDetailInfo. It extends ViewHistoryInfo
 * and overrides its accessors for type, bookmark, platform, video info and view time with plain
 * fields. Every other member is a simple getter or setter, with no checks on the values.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.Date;

import content.ContentType;

/**
 * 视频浏览历史信息
 */
public class CodHistoryInfo extends ViewHistoryInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private VideoDetailInfo vedioInfo = null;
	private String catalogId = null;
	private String catalogName = null;
	private String codName = null;
	private String contentId = null;
	private Date viewTime = null;
	private String platform = null;
	private String contentName = null;
	private String codId = null;
	/**
	 * Starts at -1 and keeps that value until setBookmark is called, so an unset bookmark differs
	 * from a stored position of 0.
	 */
	private int bookmark = -1;
	
	/**
	 * The content type is not stored on this object. It is read from the attached VideoDetailInfo
	 * on each call and is null while no video info has been set.
	 */
	@Override
	public ContentType getType() {
		
		return vedioInfo!=null?vedioInfo.getType():null;
	}

	/**
	 * Static accessor for the serialization version constant; it reads no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public int getBookmark() {
		return bookmark;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public String getCodId() {
		return codId;
	}
	public String getCodName() {
		return codName;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentName() {
		return contentName;
	}

	@Override
	public String getPlatform() {
		return platform;
	}

	@Override
	public VideoDetailInfo getVideoInfo() {
		return vedioInfo;
	}

	@Override
	public Date getViewTime() {
		return viewTime;
	}

	@Override
	public void setBookmark(int bookmark) {
		this.bookmark = bookmark;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public void setCodId(String codId) {
		this.codId = codId;
	}

	public void setCodName(String codName) {
		this.codName = codName;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	@Override
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@Override
	public void setVideoInfo(VideoDetailInfo vedioInfo) {
		this.vedioInfo = vedioInfo;
	}

	@Override
	public void setViewTime(Date viewTime) {
		this.viewTime = viewTime;
	}
	
	
	
}
