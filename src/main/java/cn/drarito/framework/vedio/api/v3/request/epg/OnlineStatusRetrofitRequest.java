/*
 * Reports playback network statistics from an OnlineStatusBean to the "onlineStatus" path on the
 * report domain from ItvContext instead of the default domain. setParm copies the bean's speed,
 * traffic, timing and loss values into query parameters, together with the device MAC and a random
 * number. onSuccess only checks ResultCode, then signals success or a VideoException.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.Map;
import java.util.Random;

import config.AppConfig;

import json.JsonObject;

/**
 * 
* @ClassName: OnlineStatusRetrofitRequest 
* @Description: 子码率上报(归属epg上报)
*
 */
public class OnlineStatusRetrofitRequest extends AbsEpgRetrofitRequest {
	private OnlineStatusBean onlineStatusBean;
	
	/**
	 * Each setParm call draws a fresh value from this instance's Random for the "random"
	 * parameter.
	 */
	private Random random = new Random();
	
	public OnlineStatusRetrofitRequest(OnlineStatusBean bean) {
		super();
		this.onlineStatusBean = bean;
	}
	
	@Override
	public String setPath() {
		return "onlineStatus";
	}

	@Override
	public String setDomain() {
		// Sends the report to the domain from ItvContext instead of the base class's domain.
		return ItvContext.getReportDomain();
	}
	
	@Override
	public void onSuccess(JsonObject root) {
		int resultCode = root.getIntValue("ResultCode");
		if (resultCode != 0) {
			VideoException e = VideoException.createException(651, getErrorHeader(),
					resultCode);
			getCallback().failure(this, e);
			return;
		}
		getCallback().success(this);
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parms = super.setParm();
		
		// With a null bean, only the base parameters are sent.
		if(onlineStatusBean != null) {
			// "ds" is sent only when ps is 0; "ps" itself is always sent.
			if(onlineStatusBean.getPs() == 0) {
				parms.put("ds", String.valueOf(onlineStatusBean.getDs()));
			}
			
			parms.put("mac", AppConfig.macAddress);
			parms.put("us", String.valueOf(onlineStatusBean.getUs()));
			parms.put("mins", String.valueOf(onlineStatusBean.getMinSpeed()));
			parms.put("maxs", String.valueOf(onlineStatusBean.getMaxSpeed()));
			parms.put("traffic", String.valueOf(onlineStatusBean.getDownloadBytes()));
			parms.put("domain", onlineStatusBean.getDomain());
			parms.put("st", onlineStatusBean.getSt());
			parms.put("ps", String.valueOf(onlineStatusBean.getPs()));
			parms.put("random", String.valueOf(random.nextInt()));
			parms.put("pid", onlineStatusBean.getPid());
			parms.put("rate", String.valueOf(onlineStatusBean.getRate()));
			parms.put("lr", onlineStatusBean.getLr());
			parms.put("maxlr", onlineStatusBean.getMaxlr());
			parms.put("avglr", onlineStatusBean.getAvglr());
			parms.put("dmult", onlineStatusBean.getDmult() + "");
			// "scnid" is left out unless the scene id is positive.
			if(onlineStatusBean.getSceneId()>0){
				parms.put("scnid", String.valueOf(onlineStatusBean.getSceneId()));
			}
			// The single-letter keys carry, in order, the connect time, first-byte time, DNS time
			// and online duration read from the bean.
			parms.put("C", String.valueOf(onlineStatusBean.getConnectTime()));
			parms.put("F", String.valueOf(onlineStatusBean.getFirstByteTime()));
			parms.put("D", String.valueOf(onlineStatusBean.getDnsTime()));
			parms.put("b", String.valueOf(onlineStatusBean.getOnlineDuration()));
		}
		
		return parms;
	}
}
