/*
 * Holds the playback status figures from the player. setParms parses one JSON status report into
 * the fields, and the getters hand them back with some values normalised. Download speed is
 * tracked across reports: the first positive speed becomes the start-up speed and seeds the
 * running maximum and minimum, and later setSpeed calls widen that range. init clears the per-play
 * counters, reInitMaxAndMinSpeed restarts the min/max window from the current speed, and
 * releaseSpeed clears the tracking so the next positive speed seeds it again.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class PlayStatusInfo {
	
	private int bitrate = 0;					// 视频码率
	private int speed = 0;						// 下载速率
	
	private String bufferingPercent;			// 缓冲百分比
	private String bufferingSize;				// 缓冲长度
	private String playDuration;				// 播放时长
	private String playMode;					// 播放模式
	private int httpStatusCode = 0;				// http状态码
	private int errorNomber = 0;				// 错误的序号

	private int errorType 		= 0;			// 出错类型
	private String cdn 			= "";			// 内容服务器地址
	private String lostRateMax;					// 最大丢包率
	private String lostRateAvg;					// 平均丢包率
	private String lostRateLastSec;				// 当前丢包率
	
	private long dnsTime;			// 域名解析耗时
	private long connectTime;		// TCP连接耗时
	private long firstByteTime;		// 下载首字节耗时
	private long downloadBytes;		// 下载字节数
	
	private long liveServerTime; 	// 表示频道服务器时间，并非频道时间
	private int multicastDelay = 0;	// 多播延迟时长
	
	private long bufferingStatusStartTime = -1;		// 卡顿开始时间，-1表示未赋值
	private long bufferingStatusEndTime = -1;		// 卡顿结束时间
	
	private int startUpSpeed = 0;   //起播时刻速率
	/**
	 * 播放期间最快速率
	 */
	private int maxSpeed = 0;
	/**
	 * 播放期间最慢速率
	 */
	private int minSpeed = 0;
	
	/**
	 * Returns "0" when StringUtils.isEmpty reports the value empty, as before any report is
	 * parsed; after setParms it holds a five-decimal string.
	 */
	public String getLostRateAvg() {
		if (StringUtils.isEmpty(lostRateAvg)) {
			return "0";
		} else {
			return lostRateAvg;
		}
	}

	/**
	 * Same "0" fallback as getLostRateAvg, applied to the latest report's current loss rate.
	 */
	public String getLostRateLastSec() {
		if (StringUtils.isEmpty(lostRateLastSec)) {
			return "0";
		} else {
			return lostRateLastSec;
		}
	}

	/**
	 * Same "0" fallback as the other loss-rate getters.
	 */
	public String getLostRateMax() {
		if (StringUtils.isEmpty(lostRateMax)) {
			return "0";
		} else {
			return lostRateMax;
		}
	}

	public String getPlayDuration() {
		// Gives "0" for empty text, for text that is not a whole number and for values above
		// 1,400,000,000. For example, "3600" comes back unchanged, while "1500000000" and "12.5"
		// both give "0".
		if (("").equals(playDuration) || StringUtils.isEmpty(playDuration)) {
			return "0";
		}

		//播放时长一定小于这个时间，超过则视为无效
		String maxPlayDuration = "1400000000";
		// Long.parseLong failures are caught here, so text that is not a long reads as "0" instead
		// of throwing.
		try {
			if (Long.parseLong(playDuration) > Long.parseLong(maxPlayDuration)) {
				return "0";
			} else {
				return playDuration;
			}
		} catch (NumberFormatException e) {
			return "0";
		}
	}
	
	/**
	 * Resets the per-play counters and the speed tracking. The loss rates, CDN address, network
	 * timings, buffering start and end times, multicast delay and live server time keep their
	 * values.
	 */
	public void init() {
		bitrate = 0;
		speed = 0;
		bufferingPercent = "0";
		bufferingSize = "0";
		playDuration = "0";
		playMode = "";
		httpStatusCode = 0;
		errorNomber = 0;
		errorType = 0;
		startUpSpeed = 0;
		maxSpeed = 0;
		minSpeed = 0;
	}

	/**
	 * 重置最快和最慢速率
	 */
	public void reInitMaxAndMinSpeed(){
		// Starts a new min/max window at the latest speed and keeps startUpSpeed. If speed is 0,
		// both become 0, and because setSpeed never lowers the minimum to a non-positive value or
		// below 0, minSpeed then stays 0 until releaseSpeed.
		minSpeed = speed;
		maxSpeed = speed;
	}
	
	/**
	 * 释放speed
	 */
	public void releaseSpeed(){
		// Clearing startUpSpeed makes setSpeed treat the next positive speed as a new start-up
		// speed and reseed maxSpeed and minSpeed from it. The current speed is left unchanged.
		startUpSpeed = 0;
		maxSpeed = 0;
		minSpeed = 0;
	}
	/**
	 * 解析播放的返回状态参数，解析到各类参数中；
	 */
	public void setParms(String json){
		try {
			// A malformed string makes this constructor throw before any setter runs, so no field
			// changes. The opt readers do not throw; a missing key reads as 0 or an empty string
			// and overwrites the previous value.
			JSONObject jo = new JSONObject(json);
			setBitrate(jo.optInt("Bitrate"));
			// Goes through setSpeed, so each report also updates the start-up, maximum and minimum
			// speeds.
			setSpeed(jo.optInt("DownloadSpeed"));
			setBufferingPercent(jo.optString("BufferingPercent"));
			setBufferingSize(jo.optString("BufferingSize"));
			setPlayDuration(jo.optString("PlayDuration"));
			setPlayMode(jo.optString("PlayMode"));
			setHttpStatusCode(jo.optInt("HttpStatusCode"));
			setErrorNomber(jo.optInt("ErrorNo"));

			// Loss rates always get exactly five decimals: 0.0123 becomes "0.01230" and a missing
			// key becomes "0.00000".
			NumberFormat    lostRateFormat   =   new DecimalFormat("0.00000");
			double currentLostRate = jo.optDouble("CurrentLostRate",0);
			double maxLostRate = jo.optDouble("MaxLostRate",0);
			double avgLostRate = jo.optDouble("AvgLostRate",0);

			setLostRateMax(lostRateFormat.format(maxLostRate));
			setLostRateAvg(lostRateFormat.format(avgLostRate));
			setLostRateLastSec(lostRateFormat.format(currentLostRate));

			// Stored as reported, negatives included; getMulticastDelay clamps the value when it
			// is read.
			setMulticastDelay(jo.optInt("MCDelayTime"));
			setErrorType(jo.optInt("ErrorType"));

			setLiveServerTime(jo.optLong("LiveServerTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置速度
	 * @param speed 新速度
	 */
	public void setSpeed(int speed){
		// When startUpSpeed is 0, the first positive speed seeds all three values. After that, the
		// maximum follows any higher value and the minimum follows any lower positive value. From
		// a cleared state: 0 changes nothing, 500 sets all three to 500, 800 raises the maximum to
		// 800, 300 lowers the minimum to 300, and a following 0 leaves the minimum at 300.
		if(speed > 0 && startUpSpeed == 0){
			startUpSpeed = speed;
			maxSpeed = speed;
			minSpeed = speed;
		}
		if(startUpSpeed > 0){
			if(speed > maxSpeed){
				maxSpeed = speed;
			}
		}
		if(startUpSpeed > 0){
			if(speed < minSpeed && speed > 0){
				minSpeed = speed;
			}
		}
		this.speed = speed;
	}
	public int getBitrate() {
		return bitrate;
	}

	public String getBufferingPercent() {
		return bufferingPercent;
	}

	public String getBufferingSize() {
		return bufferingSize;
	}

	public long getBufferingStatusEndTime() {
		return bufferingStatusEndTime;
	}
	
	public long getBufferingStatusStartTime() {
		return bufferingStatusStartTime;
	}
	
	public String getCdn() {
		return cdn;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getDnsTime() {
		return dnsTime;
	}

	public long getDownloadBytes() {
		return downloadBytes;
	}

	public int getErrorNomber() {
		return errorNomber;
	}
	
	/**
	 * 获取出错类型
	 */
	public int getErrorType() {
		return errorType;
	}

	public long getFirstByteTime() {
		return firstByteTime;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	
	/**
	 * 获取频道服务器的时间，非频道时间
	 */
	public long getLiveServerTime(){
		return liveServerTime;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public int getMinSpeed() {
		return minSpeed;
	}

	public int getMulticastDelay() {
		// A negative stored delay reads as 0; the field itself keeps its sign.
		if(multicastDelay < 0){
			return 0;
		}else{
			return multicastDelay;
		}
	}

	public String getPlayMode() {
		return playMode;
	}

	public int getSpeed() {
		return speed;
	}

	public int getStartUpSpeed() {
		return startUpSpeed;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setBufferingPercent(String bufferingPercent) {
		this.bufferingPercent = bufferingPercent;
	}

	public void setBufferingSize(String bufferingSize) {
		this.bufferingSize = bufferingSize;
	}
	
	public void setBufferingStatusEndTime(long bufferingStatusEndTime) {
		this.bufferingStatusEndTime = bufferingStatusEndTime;
	}

	public void setBufferingStatusStartTime(long bufferingStatusStartTime) {
		this.bufferingStatusStartTime = bufferingStatusStartTime;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	public void setDownloadBytes(long downloadBytes) {
		this.downloadBytes = downloadBytes;
	}

	public void setErrorNomber(int errorNomber) {
		this.errorNomber = errorNomber;
	}

	/**
	 * 存储错误类型
	 */
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public void setFirstByteTime(long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public void setLiveServerTime(long liveServerTime) {
		this.liveServerTime = liveServerTime;
	}

	public void setLostRateAvg(String lostRateAvg) {
		this.lostRateAvg = lostRateAvg;
	}

	public void setLostRateLastSec(String lostRateLastSec) {
		this.lostRateLastSec = lostRateLastSec;
	}

	public void setLostRateMax(String lostRateMax) {
		this.lostRateMax = lostRateMax;
	}

	public void setMulticastDelay(int multicastDelaySec) {
		this.multicastDelay = multicastDelaySec;
	}

	public void setPlayDuration(String playDuration) {
		this.playDuration = playDuration;
	}

	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}

	/**
	 * Prints only speed, playMode and the speed-tracking values.
	 */
	@Override
	public String toString() {
		return "PlayStatusInfo [speed=" + speed + ",playMode="+playMode +",startUpSpeed=" + startUpSpeed + ",maxSpeed="
				+ maxSpeed + ",minSpeed=" + minSpeed + "]";
	}
	
	
}
