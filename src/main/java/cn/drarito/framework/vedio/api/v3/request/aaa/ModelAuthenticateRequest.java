/*
 * Sends the device model and MAC address to ModelAuthenticate.ashx on the domain from
 * AppConfig.getEncryptedAuth(), then turns the JSON reply into a ModelParams holder. setParm adds
 * "Model" and "mac" to the base parameters. onSuccess either reports an IllegalAccessException
 * carrying the server error code, or fills ModelParams and calls the success callback. Callers
 * should read getModelParams() only after that callback.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import java.util.Map;

import config.AppConfig;

import com.alibaba.fastjson.JSONObject;

public class ModelAuthenticateRequest extends AbsAaaRequest {

	private String mDeviceModel;
	private String mMacAddress;
	/**
	 * Stays null until a response passes the error check; a failed response leaves whatever value
	 * it already held.
	 */
	private ModelParams mModelParams = null;

	public ModelAuthenticateRequest(String model, String mac) {
		super();

		this.mDeviceModel = model;
		this.mMacAddress = mac;
	}

	public ModelParams getModelParams() {
		return mModelParams;
	}

	@Override
	public void onSuccess(JSONObject response) {
		JSONObject errorInfo = response.getJSONObject("ErrorInfo");

		// A reply with no ErrorInfo object counts as success; only a nonzero ErrorCode fails it.
		if (errorInfo != null && errorInfo.getIntValue("ErrorCode") != 0) {
			getCallback().failure(this, new IllegalAccessException(errorInfo.getString("ErrorCode")));
			return;
		}

		// Keys missing from the reply become 0, false or null under fastjson's getIntValue,
		// getBooleanValue and getString, so the -1 defaults for begin and length are always
		// overwritten.
		mModelParams = new ModelParams();
		mModelParams.setBegin(response.getIntValue("Begin"));
		mModelParams.setLength(response.getIntValue("Length"));
		mModelParams.setLoginType(response.getString("LoginType"));
		mModelParams.setMcidPrefix(response.getString("McidPrefix"));
		mModelParams.setMqttEnable(response.getBooleanValue("MqttEnable"));
		// IsSetTime is numeric and only exactly 1 maps to true; for example 2 gives false.
		mModelParams.setSetTime(response.getIntValue("IsSetTime") == 1);
		mModelParams.setTitle(response.getString("Title"));

		getCallback().success(this);
	}

	@Override
	public Map<String, String> setParm() {

		// The two keys are added on top of the base parameters and replace any base entry with the
		// same key.
		Map<String, String> parm = super.setParm();
		parm.put("Model", mDeviceModel);
		parm.put("mac", mMacAddress);
		return parm;
	}

	@Override
	public String setDomain() {
		return AppConfig.getEncryptedAuth();
	}

	@Override
	public String setPath() {

		return "ModelAuthenticate.ashx";
	}

	/**
	 * A non-static inner class, so each instance belongs to the request that built it.
	 */
	public class ModelParams {

		private int begin = -1;
		private int length = -1;
		private String loginType = null;
		private String mcidPrefix = null;
		private boolean mqttEnable = false;
		private boolean isSetTime = false;
		private String title = null;

		public int getBegin() {
			return begin;
		}

		public int getLength() {
			return length;
		}

		public String getLoginType() {
			return loginType;
		}

		public String getMcidPrefix() {
			return mcidPrefix;
		}

		public String getTitle() {
			return title;
		}

		public boolean isMqttEnable() {
			return mqttEnable;
		}

		public boolean isSetTime() {
			return isSetTime;
		}

		public void setBegin(int begin) {
			this.begin = begin;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public void setLoginType(String loginType) {
			this.loginType = loginType;
		}

		public void setMcidPrefix(String preix) {
			this.mcidPrefix = preix;
		}

		public void setMqttEnable(boolean enable) {
			this.mqttEnable = enable;
		}

		public void setSetTime(boolean setTime) {
			this.isSetTime = setTime;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
