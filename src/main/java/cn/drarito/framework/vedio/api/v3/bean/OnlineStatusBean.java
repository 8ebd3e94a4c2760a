/*
 * Collects playback and network measurements for an online-status report: decode speeds, quality
 * level, serving node, bitrate, packet-loss figures, connection-step timings, download size, speed
 * range, online duration and buffering. The three loss-rate fields are stored as strings, and
 * their getters return "0" when a value is missing. Every other field is returned exactly as
 * stored. toString prints all twenty fields for logging.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

import util.StringUtils;

/**
 * 上报在线状态
 */
public class OnlineStatusBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ds; //当前解码速度 字节率, 单位Byte/sec
	private int us; //当前节点解码速度 字节率, 单位Byte/sec
	/**
	 * The only field with a non-zero default: quality is 2 until setPs is called.
	 */
	private int ps = 2; //当前视频质量,三个档位:1,2,3 2
	private String st; //服务数据节点地址
	private String pid; //播放视频所在的片(分片)id,取st时有返回
	private String domain;
	private int rate; //播放码率
	private String lr; //当前的丢包率
	private String avglr; //均值丢包率
	private String maxlr; //最大瞬时丢包率
	private int dmult;  //当前回退几秒， 单位秒
	private int sceneId ; //当前线路场景id
	private long connectTime; //链接耗时,
	private long dnsTime; //DNS解析耗时,
	private long downloadBytes; //下载文件大小
	private long firstByteTime; //首字节耗时
	
	private int maxSpeed; //最快速度
	private int minSpeed; //最慢速度
	
	private long onlineDuration ;//连接时长
	private int bufferTimes ;//缓冲时长
	
	/**
	 * Returns "0" when avglr is null or empty, so callers always get a string. getLr and getMaxlr
	 * below use the same fallback.
	 */
	public String getAvglr() {
		if (StringUtils.isEmpty(avglr)) {
			return "0";
		}
		return avglr;
	}
	public String getLr() {
		if (StringUtils.isEmpty(lr)) {
			return "0";
		}
		return lr;
	}
	public String getMaxlr() {
		if (StringUtils.isEmpty(maxlr)) {
			return "0";
		}
		return maxlr;
	}

	public int getBufferTimes() {
		return bufferTimes;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public int getDmult() {
		return dmult;
	}

	public long getDnsTime() {
		return dnsTime;
	}

	public String getDomain() {
		return domain;
	}

	public long getDownloadBytes() {
		return downloadBytes;
	}

	public int getDs() {
		return ds;
	}

	public long getFirstByteTime() {
		return firstByteTime;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public int getMinSpeed() {
		return minSpeed;
	}

	public long getOnlineDuration() {
		return onlineDuration;
	}

	public String getPid() {
		return pid;
	}

	public int getPs() {
		return ps;
	}

	public int getRate() {
		return rate;
	}

	public int getSceneId() {
		return sceneId;
	}

	public String getSt() {
		return st;
	}

	public int getUs() {
		return us;
	}

	public void setAvglr(String avglr) {
		this.avglr = avglr;
	}

	public void setBufferTimes(int bufferTimes) {
		this.bufferTimes = bufferTimes;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public void setDmult(int dmult) {
		this.dmult = dmult;
	}

	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setDownloadBytes(long downloadBytes) {
		this.downloadBytes = downloadBytes;
	}

	public void setDs(int ds) {
		this.ds = ds;
	}

	public void setFirstByteTime(long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}

	public void setLr(String lr) {
		this.lr = lr;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setMaxlr(String maxlr) {
		this.maxlr = maxlr;
	}

	public void setMinSpeed(int minSpeed) {
		this.minSpeed = minSpeed;
	}

	public void setOnlineDuration(long onlineDuration) {
		this.onlineDuration = onlineDuration;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setPs(int ps) {
		this.ps = ps;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setSceneId(int sceneId) {
		this.sceneId = sceneId;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public void setUs(int us) {
		this.us = us;
	}
	/**
	 * Prints the raw fields rather than calling the getters, so an unset loss rate shows as null
	 * here even though its getter returns "0".
	 */
	@Override
	public String toString() {
		return "OnlineStatusBean{" +
				"ds=" + ds +
				", ps=" + ps +
				", st='" + st + '\'' +
				", pid='" + pid + '\'' +
				", domain='" + domain + '\'' +
				", rate=" + rate +
				", lr='" + lr + '\'' +
				", avglr='" + avglr + '\'' +
				", maxlr='" + maxlr + '\'' +
				", dmult=" + dmult +
				", sceneId=" + sceneId +
				", connectTime=" + connectTime +
				", dnsTime=" + dnsTime +
				", downloadBytes=" + downloadBytes +
				", firstByteTime=" + firstByteTime +
				", us=" + us +
				", maxSpeed=" + maxSpeed +
				", minSpeed=" + minSpeed +
				", onlineDuration=" + onlineDuration +
				", bufferTimes=" + bufferTimes +
				'}';
	}
}
