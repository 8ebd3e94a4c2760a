/*
 * Shared base for catalogue items such as detail and schedule entries: content type, id, name,
 * group, parent, and playback and DRM flags. Two items are equal when they have the same type
 * reference and equal ids, and the hash uses only the id. An item with a parent hands its group to
 * the parent: when its group is not channel-on-demand, getGroup and setGroup go to the parent
 * instead. isChannelOnDemand builds on getGroup and falls back to the content type when no group
 * resolves.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

import model.ChannelType;
import content.ContentType;

public abstract class VideoBaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected ContentType   type                    = null;		// 内容类型
	protected String        id                      = null;		// ID
	protected String        name                    = null;		// 名称
	protected VideoDetailInfo parent				= null;		// 父节点
	protected GroupInfo     group                   = null;     // 频道分组
	protected boolean       isFingerprint           = false;    // 是否支持指纹
	private boolean         isForcedWatermark       ;			// 是否支持强制指纹
	protected int           volumeOffset            = 0;		// 音量偏移量
	protected String        mutiPlayUrl             = null;		// 多播播放URL（如rtsp://）
	protected boolean       isEncryption            = false;    // 是否支持加密
	protected boolean       hlsPlayDrm              = false;    // 是否支持HLS DRM播放（token）
	protected boolean       multPlayDrm             = false;    // 是否多播DRM播放（加密mptp）
	protected String        number                  = null;     // 内容编号
	protected ChannelType   liveChannelType;                     // 通道类型
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof VideoBaseInfo) {
			VideoBaseInfo obj = (VideoBaseInfo) o;
			// Types are compared with ==, then ids with equals, so items of different types never
			// match even with the same id.
			if (obj.type == this.type) {
				return obj.id.equals(this.id);
			}
		}
		return false;
	}
	
	/**
	 * 获取频道分组，分组不是频道点播时取父节点的分组
	 */
	public GroupInfo getGroup() {
		// The parent is used only when all three hold: this item has a parent, its own group is
		// set, and that group is not on demand. In that case the parent's getGroup result is
		// returned, which may pass further up. Otherwise, including a null group, this item's own
		// field is returned.
		if(this.parent != null && this.group != null && !this.group.isChannelOnDemand) {
			return this.parent.getGroup();
		} else {
			return this.group;
		}
	}
	
	public boolean isChannelOnDemand(){	
		// With no group, the item counts as on demand only when its type is COD.
		if (getGroup()==null){
			if (ContentType.COD.equals(this.getType())) return true;
			return false;
		}
		return getGroup().isChannelOnDemand();
	}
	
	public void setGroup(GroupInfo group) {
		// Mirrors getGroup: with a parent and a non-null group that is not on demand, the group is
		// stored on the parent and this item's own field keeps its old value. Otherwise, including
		// null, it is stored here.
		if(this.parent != null && group != null && !group.isChannelOnDemand) {
			this.parent.group = group;
		} else {
			this.group = group;
		}
	}
	
	public String getId() {
		return id;
	}

	public ChannelType getLiveChannelType() {
		return liveChannelType;
	}
	public String getMutiPlayUrl() {
		return mutiPlayUrl;
	}

	public String getName() {
		return name;
	}
	

	public String getNumber() {
		return number;
	}

	public VideoDetailInfo getParent() {
		return parent;
	}

	public ContentType getType() {
		return type;
	}

	public int getVolumeOffset() {
		return volumeOffset;
	}
	
	@Override
	public int hashCode() {
		// Only the id is hashed; equals also requires equal ids, so equal items hash alike.
		return id.hashCode();
	}

	public boolean isEncryption() {
		return isEncryption;
	}

	public boolean isFingerprint() {
		return isFingerprint;
	}

	public boolean isForcedWatermark() {
		return isForcedWatermark;
	}

	public boolean isHlsPlayDrm() {
		return hlsPlayDrm;
	}

	public boolean isMultPlayDrm() {
		return multPlayDrm;
	}

	public void setEncryption(boolean isEncryption) {
		this.isEncryption = isEncryption;
	}

	public void setFingerprint(boolean isFingerprint) {
		this.isFingerprint = isFingerprint;
	}

	public void setForcedWatermark(boolean isForcedWatermark) {
		this.isForcedWatermark = isForcedWatermark;
	}

	public void setHlsPlayDrm(boolean hlsPlayDrm) {
		this.hlsPlayDrm = hlsPlayDrm;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLiveChannelType(ChannelType liveChannelType) {
		this.liveChannelType = liveChannelType;
	}

	public void setMultPlayDrm(boolean multPlayDrm) {
		this.multPlayDrm = multPlayDrm;
	}

	public void setMutiPlayUrl(String mutiPlayUrl) {
		this.mutiPlayUrl = mutiPlayUrl;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}

	public void setParent(VideoDetailInfo parent) {
		this.parent = parent;
	}

	public void setType(ContentType type) {
		this.type = type;
	}

	public void setVolumeOffset(int volumeOffset) {
		this.volumeOffset = volumeOffset;
	}

	@Override
	public String toString() {
		return "name : " + name;
	}
}
