/*
 * Plain holder for one service entry: display name, target address, icon and two flags, all kept
 * as strings and null until set, with no parsing or checks.
 */
package cn.drarito.framework.vedio.api.v3.bean;

public class SmartService {
	private String serviceName = null; //业务显示名称
	private String serviceUrl = null; //业务跳转地址（活动ID）
	private String imageUrl = null; //图标
	/**
	 * isLogin and isBrowse are strings rather than booleans; the class stores them as given and
	 * never reads their values.
	 */
	private String isLogin = null; //是否需要登入
	private String isBrowse = null; //跳转前是否支持浏览推荐内容
	public String getImageUrl() {
		return imageUrl;
	}
	public String getIsBrowse() {
		return isBrowse;
	}
	public String getIsLogin() {
		return isLogin;
	}
	public String getServiceName() {
		return serviceName;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setIsBrowse(String isBrowse) {
		this.isBrowse = isBrowse;
	}
	public void setIsLogin(String isLogin) {
		this.isLogin = isLogin;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	
}
