/*
 * Carries the result of an order query for a video: status, order and user prices, currency, a
 * duration in days, an expiration time, a description and a URL order type, plus the linked
 * VideoDetailInfo. It only holds values. The three order type constants are declared here, but
 * this class never reads them.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

public class OrderInfo implements Serializable{

	/**
	 * <type>1</type> 需要再次验证是否需要订购 <type>2</type> 在包月期内，可以直接计费订购 <type>3</type>
	 * 包月费用不足，引导用户去充值或者使用免费包订购
	 */
	public static final int DEFAULT_ORDER_TYPE = 1;
	public static final int SINGLE_ORDER_TYPE = 2;
	public static final int PACKAGE_ORDER_TYPE = 3;

	private static final long serialVersionUID = 1L;
	private VideoDetailInfo vedioInfo = null;
	/**
	 * Starts at -1 until setStatus runs, a value outside the order type constants 1 to 3.
	 */
	private int status = -1;
	/**
	 * Prices and the expiration time are kept as strings, so this class does no numeric or date
	 * parsing.
	 */
	private String orderPrice = null;
	private String userPrice = null;
	private int days = 0;
	private String expirationTime = null;
	private String desc = null;
	private String currency = null;
	/**
	 * Defaults to 0, which matches none of the declared order type constants. Only setUrlOrderType
	 * changes it.
	 */
	private int urlOrderType = 0;

	public String getCurrency() {
		return currency;
	}

	public int getDays() {
		return days;
	}

	public String getDesc() {
		return desc;
	}
	
	public String getExpirationTime() {
		return expirationTime;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * 获取url订购类型
	 * @return
	 */
	public int getUrlOrderType(){
	    return urlOrderType;
	}

	public String getUserPrice() {
		return userPrice;
	}

	public VideoDetailInfo getVedioInfo() {
		return vedioInfo;
	}


	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setUrlOrderType(int urlOrderType){
	    this.urlOrderType = urlOrderType;
	}

	public void setUserPrice(String userPrice) {
		this.userPrice = userPrice;
	}

	public void setVedioInfo(VideoDetailInfo vedioInfo) {
		this.vedioInfo = vedioInfo;
	}
}
