/*
 * Turns a JSON array of language codes into audio-track entries. createFromJson reads each element
 * as a string, getLanguageType matches it against the AudioType constants, and the matched
 * constant supplies the abbreviation and full name. Codes with no matching constant are left out
 * of the result, so the output can be shorter than the input array.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import util.StringUtils;

import types.AudioType;

/**
 * 音轨语言信息类
 */
public class AudioInfo {

	private String alName;
	private String alAbbr;
	private int alID;
    private AudioType audioType;
	
	/**
	 * Scans every AudioType in order, comparing its abbr to the code with case-sensitive equals.
	 * Returns the first match, or null when the code is empty or no constant carries it.
	 */
	private static AudioType getLanguageType(String code){
        if(StringUtils.isEmpty(code)){
            return null;
        }else{
            AudioType[] values = AudioType.values();
            for(AudioType audioType:values){
                if(code.equals(audioType.abbr)){
                    return audioType;
                }
            }
        }
        return null;
    }
	
	/**
	 * A null array gives an empty list, never null. alID is not filled here and stays 0 unless
	 * setAlID is called.
	 */
	public static List<AudioInfo> createFromJson(JSONArray array){
		List<AudioInfo> list = new ArrayList<AudioInfo>();
		if(array == null){
			return list;
		}
		AudioInfo audioInfo = null;
		for(int i=0;i<array.length(); i++){
			try {
				audioInfo = new AudioInfo();
                audioInfo.setAudioType(getLanguageType(array.getString(i)));
                if(audioInfo.getAudioType()!=null){
                    audioInfo.setAlAbbr(audioInfo.getAudioType().abbr);
                    audioInfo.setAlName(audioInfo.getAudioType().fullName);
                }else{
                    // Clearing the reference here is what keeps an unmatched code out of the list
                    // at the null check below.
                    audioInfo = null;
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(null != audioInfo){
				list.add(audioInfo);	
			}
			
		}
		return list;
	}
	
	/**
	 * 获取音轨的语言简称
	 * @return
	 */
	public String getAlAbbr() {
		return alAbbr;
	}
	
	/**
	 * 获取参数ID
	 * @return 音轨对应的参数ID
	 */
	public int getAlID() {
		return alID;
	}
	
	/**
	 * 获取音轨的语言完整名称
	 * @return
	 */
	public String getAlName() {
		return alName;
	}

    public AudioType getAudioType(){
        return audioType;
    }
	public void setAlAbbr(String alAbbr) {
		this.alAbbr = alAbbr;
	}

	public void setAlID(int alID) {
		this.alID = alID;
	}

	public void setAlName(String alName) {
		this.alName = alName;
	}

    public void setAudioType(AudioType _audioType){
        this.audioType = _audioType;
    }
	
}
