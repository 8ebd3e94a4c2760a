/*
 * Registers a phone number. buildRequestUrl appends a Base64 "data" query parameter holding a
 * signed user key, client type and device id, unless the url already mentions "data" or "mcid".
 * onSuccess reads ErrorInfo from the JSON reply. On code 0 it stores the user name and the
 * AES-decrypted password and reports success; otherwise it reports a VideoException. Domain comes
 * from DomainUtils2 applied to the same url, and the path is the class's simple name.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Base64;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import crypto.Base64Helper;
import crypto.CryptoUtil;

import config.AppConfig;

import util.DomainUtils2;

import com.alibaba.fastjson.JSONObject;

public class MptRegisterRequest extends AbsRetrofitRequest {

	private String url;
	private String phoneNumber;
	private String userName;
	private String password;

	public MptRegisterRequest(String url, String phoneNumber) {
		super();
		this.url = url;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String buildRequestUrl() {

		// A plain substring test, so "data" anywhere in the url, host or path included, returns it
		// unchanged.
		if (url.contains("data")) {

			return url;
		}

		StringBuilder sb = new StringBuilder(url);
		try {
			// A url containing "mcid" is returned as a copy with nothing appended.
			if (!url.contains("mcid")) {

				Logger.d("itvapp.Request", "append mcid... params");

				if (url.contains("?")) {

					sb.append("&");
				} else {

					sb.append("?");
				}

				// Base64-encoded "data" parameter carrying the encrypted user key
				String data = "ukey=" + CryptoUtil.sign(AppConfig.getAccountName(), null, null, phoneNumber) + "&pt="
						+ AppConfig.getClientType() + "&dt=" + AppConfig.getDeviceId();
				// Android's Base64.DEFAULT inserts line breaks, so CR and LF are stripped to keep
				// the value on a single url line.
				data = Base64Helper.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT).replace("\r", "").replace("\n", "").trim();
				sb.append("data=").append(data);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public void onSuccess(JSONObject response) {
		super.onSuccess(response);
		// A null reply ends here with neither callback invoked.
		if (response == null) {

			return;
		}
		JSONObject errorInfo = response.getJSONObject("ErrorInfo");
		int code = errorInfo.getIntValue("ErrorCode");
		String errorMessage = errorInfo.getString("ErrorMsg");

		if (code == 0) {
			this.userName = response.getString("UserName");
			this.password = response.getString("Pwd");
			// Pwd arrives encrypted; it is decrypted with the AAA login key so getPassword returns
			// the plain value.
			this.password = CryptoUtil.decrypt(AESCoder.create_AAA_Login_KEY(), password);
			getCallback().success(this);
		} else {

			// The server's error code becomes the subcode under 657, and its ErrorMsg travels with
			// the exception.
			VideoException e = new VideoException(657, code);
			e.setServerErrorMessage(errorMessage);
			getCallback().failure(this, e);
		}
	}

	/**
	 * @return the mSISDN
	 */
	public String getMSISDN() {

		return this.phoneNumber;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	@Override
	public String setDomain() {
		return DomainUtils2.getDomain(this.url);
	}

	@Override
	public Map<String, String> setParm() {
		return super.setParm();
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String setPath() {
		// Resolves to "MptRegisterRequest".
		return this.getClass().getSimpleName();
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

}
