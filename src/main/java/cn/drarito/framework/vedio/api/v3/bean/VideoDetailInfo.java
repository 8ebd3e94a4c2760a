/*
 * Detail record for a programme or series item. It adds descriptive metadata, child items,
 * subtitles, watermark, trailer, authorisation and free flags to the base fields. Children are
 * held as a list of this same class, and the inherited parent field is typed as this class too, so
 * a child's group lookups in the base can go to the item above it. Every accessor reads or writes
 * its field directly, with no checks or derived values.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.util.List;

public class VideoDetailInfo extends VideoBaseInfo {
	private static final long serialVersionUID = 1L;
	
	protected String				codId					= null;		// codeid
	/**
	 * Null until setChild. The list reference is stored as given, so later changes made through
	 * the caller's reference show here.
	 */
	protected List<VideoDetailInfo> child					= null;		// 包含的节目
	/**
	 * Starts at -1 until a rating is set.
	 */
	protected int					rating					= -1;		// 分级
	protected String				imageUrl				= null;		// 缩略图
	protected String				desc					= null;		// 描述
	protected String				releaseDate				= null;		// 发行日期
	protected String				actor					= null;		// 演员
	protected String				director				= null;		// 导演
	protected String				language				= null;		// 语言
	protected String				watermarkUrl			= null;		// 指纹URL
	protected int					watermarkPos			= 0;		// 指纹位置
	protected VideoScheduleInfo     currentSchedule			;			// 当前节目
	protected String				adUrl					= null;		// 垫片地址
	/**
	 * 片源切换地址
	 */
	protected String				switchUrl				= null;	
	protected int					titlesTime				= 0;		// 片头
	protected int					trailerTime				= 0;		// 片尾
	/**
	 * Set on its own through setChildCount; nothing here keeps it equal to the size of child.
	 */
	protected int					childCount				= 0;		// 子集数目
	protected int					length					= 0;		// 播放长度
	/**
	 * Starts at -1 until an index is set.
	 */
	protected int					index					= -1;		// 连续剧序号
	protected boolean				isPassAuth				= false;	// VOD是否已鉴权
	/**
	 * Null until setSubtitle. It is separate from the subtitle list on a schedule entry.
	 */
	protected List<SubtitleInfo>	subtitle				= null;		// 字幕支持
	protected boolean				isHasTrailer			= false;	// 是否支持预览
	/**
	 * Set independently of isHasTrailer; neither setter checks the other value.
	 */
	protected int					trailerLength			= 0;		// 预览长度
	protected boolean				isFree					= false;	// 是否免费
	private int 					volId 					= 0;		// 片源归属，默认0
	
	@Override
	public boolean equals(Object o) {
		// Same rule as the base class (same type reference and equal ids), but only another
		// VideoDetailInfo or subclass can match, whereas the base accepts any VideoBaseInfo.
		if (o instanceof VideoDetailInfo) {
			VideoDetailInfo obj = (VideoDetailInfo) o;
			if (obj.type == this.type) {
				return obj.id.equals(this.id);
			}
		}
		return false;
	}
	
	public String getActor() {
		return actor;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public List<VideoDetailInfo> getChild() {
		return child;
	}

	public int getChildCount() {
		return childCount;
	}

	public String getCodID() {
		return codId;
	}

	public VideoScheduleInfo getCurrentSchedule() {
		return currentSchedule;
	}

	public String getDesc() {
		return desc;
	}

	public String getDirector() {
		return director;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getIndex() {
		return index;
	}

	public String getLanguage() {
		return language;
	}

	public int getLength() {
		return length;
	}
	
	public int getRating() {
		return rating;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public List<SubtitleInfo> getSubtitle() {
		return subtitle;
	}


	public String getSwitchUrl() {
		return switchUrl;
	}

	public int getTitlesTime() {
		return titlesTime;
	}

	public int getTrailerLength() {
		return trailerLength;
	}

	public int getTrailerTime() {
		return trailerTime;
	}

	public int getVolId(){
		return volId;
	}
	
	public int getWatermarkPos() {
		return watermarkPos;
	}

	public String getWatermarkUrl() {
		return watermarkUrl;
	}

	public boolean isFree() {
		return isFree;
	}
	public boolean isHasTrailer() {
		return isHasTrailer;
	}
	public boolean isPassAuth() {
		return isPassAuth;
	}
	public void setActor(String actor) {
		this.actor = actor;
	}
	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}
	public void setChild(List<VideoDetailInfo> child) {
		this.child = child;
	}
	
	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	public void setCodID(String codId) {
		this.codId = codId;
	}
	public void setCurrentSchedule(VideoScheduleInfo currentSchedule) {
		this.currentSchedule = currentSchedule;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setDirector(String director) {
		this.director = director;
	}
	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}
	
	public void setHasTrailer(boolean isHasTrailer) {
		this.isHasTrailer = isHasTrailer;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public void setPassAuth(boolean isPassAuth) {
		this.isPassAuth = isPassAuth;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	public void setSubtitle(List<SubtitleInfo> subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setSwitchUrl(String switchUrl) {
		this.switchUrl = switchUrl;
	}
	public void setTitlesTime(int titlesTime) {
		this.titlesTime = titlesTime;
	}
	
	public void setTrailerLength(int trailerLength) {
		this.trailerLength = trailerLength;
	}

	public void setTrailerTime(int trailerTime) {
		this.trailerTime = trailerTime;
	}

	public void setVolId(int volId){
		this.volId = volId;
	}
	
	public void setWatermarkPos(int watermarkPos) {
		this.watermarkPos = watermarkPos;
	}
	
	public void setWatermarkUrl(String watermarkUrl) {
		this.watermarkUrl = watermarkUrl;
	}
}
