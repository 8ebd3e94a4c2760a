/*
 * Describes one subtitle track (type, language code, language name, URI) plus a selection flag,
 * and builds lists of these from a JSON array. createFromJson reads the Type, Lcid, LgName and URI
 * keys of each object element into a new instance.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonObject;

public class SubtitleInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String			type					= null;	// 字幕类型
	private String			language				= null;	// 字幕语言
	private String			languageName			= null;	// 字幕语言名称
	private String 			url						= null;	// URL
	/**
	 * Not filled by createFromJson; it starts false and changes only through setChecked.
	 */
	private boolean         isChecked;

	/**
	 * 从json中获取字幕信息，json为空时返回空列表
	 * @param json 字幕信息的json数组
	 */
	public static List<SubtitleInfo> createFromJson(JsonArray json) {
		List<SubtitleInfo> ret = new ArrayList<SubtitleInfo>();
		JsonObject data = null;
		// A null array yields an empty list, not null, so callers can iterate the result directly.
		if(json != null) {
			for(int i=0; i<json.size(); i++) {
				data = json.getJsonObject(i);
				// Elements for which getJsonObject returns null are skipped, so the list can be
				// shorter than the array: three elements with one null give two entries.
				if(data != null) {
					SubtitleInfo detail = new SubtitleInfo();
					detail.setType(data.getString("Type"));
					detail.setLanguage(data.getString("Lcid"));
					detail.setLanguageName(data.getString("LgName"));
					detail.setUrl(data.getString("URI"));
					ret.add(detail);
				}
			}
		}
		return ret;
	}

	public String getLanguage() {
		return language;
	}

	public String getLanguageName() {
		return languageName;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
	
	public boolean isChecked(){	
		return isChecked;
	}
	public void setChecked(boolean isChecked){
		this.isChecked = isChecked;
	}


	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Returns only the language code, so an instance shown as text displays that code, or null if
	 * it was never set.
	 */
	@Override
	public String toString(){
		return language;
	}
}
