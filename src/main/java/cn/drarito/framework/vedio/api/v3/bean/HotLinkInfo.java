/*
 * Holds one home-page recommendation: a name, image, description, value string, entry type and
 * entry display name. getType classifies the value by its scheme prefix, not by entryType.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

import util.StringUtils;

/**
 * 首页热点推荐信息
 */
public class HotLinkInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name = null;
	private String imageUrl = null;
	private String des = null;
	private String value = null;
	private EntryType entryType = EntryType.Unknown;
	private String entryName = "";
	
	
	public int getType() {
        if(StringUtils.isEmpty(value)){
            return -1;
        }
        
        if(value.startsWith("http://") || value.startsWith("https://")){
            return 0;
        }else{
            return 1;
        }
    }
	
	public String getDes() {
		return des;
	}
	public String getEntryName() {
		return entryName;
	}
	public EntryType getEntryType() {
		return entryType;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setDes(String des) {
		this.des = des;
	}
	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}
	public void setEntryType(EntryType entryType) {
		this.entryType = entryType;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	
	/**
	 * Each constant carries an int that getValue returns. Unknown and Schedule both carry 0.
	 */
	public enum EntryType {
		Channel(4), Unknown(0), Detail(3), Schedule(0), Url(2), Vod(12),Live_Column(13), Vod_Column(14) ;
		
		private int value;
		private EntryType(int _value){
			value = _value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
}
