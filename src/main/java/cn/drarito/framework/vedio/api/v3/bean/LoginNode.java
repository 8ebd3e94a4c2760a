/*
 * Describes one login region: its ID, name and type, a main and a backup login domain, and whether
 * it is the current node. It is a plain holder with no validation. Fields start as null, false or
 * 0 until their setters run.
 */
package cn.drarito.framework.vedio.api.v3.bean;

/**
 * 登录节点信息
 */
public class LoginNode {
	
	/**
	 * Defaults to false. Nothing in this class stops more than one node from being marked current.
	 */
	private boolean isCurrent = false;
	private String loginDomainBackUp = null;
	private String loginDomainMain = null;
	private String regionID = null;	
	private String regionName = null;
	private int regionType = 0;
	
	
	public boolean isCurrent() {
		return isCurrent;
	}
	public String getLoginDomainBackUp() {
		return loginDomainBackUp;
	}
	public String getLoginDomainMain() {
		return loginDomainMain;
	}
	public String getRegionID() {
		return regionID;
	}
	public String getRegionName() {
		return regionName;
	}
	public int getRegionType() {
		return regionType;
	}
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
	public void setLoginDomainBackUp(String loginDomainBackUp) {
		this.loginDomainBackUp = loginDomainBackUp;
	}
	public void setLoginDomainMain(String loginDomainMain) {
		this.loginDomainMain = loginDomainMain;
	}
	public void setRegionID(String regionID) {
		this.regionID = regionID;
	}
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	public void setRegionType(int regionType) {
		this.regionType = regionType;
	}
	
}
