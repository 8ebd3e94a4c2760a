/*
 * Asks ProgramAuthenticate.ashx which programs a user token may play, sending the token both as
 * given and AES-encrypted with the AAA login key. A non-null reply always stores the
 * AllChannelAuthResult flag in auths. When that flag is false, it also stores one
 * "Result|PlayStatus|EndTimeStamp" string per programId, then reports success. Callers read the
 * map from getAuths, which returns the field itself.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Log;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import java.util.HashMap;
import java.util.Map;

import crypto.CryptoUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ProgramAuthenticate extends AbsAaaRequest {

	public static final String ALL_CHANNEL_AUTH = "AllChannelAuthResult";
	/**
	 * Holds mixed value types: a Boolean under ALL_CHANNEL_AUTH and a String per program id. A
	 * non-null reply only adds or overwrites keys and never removes those from earlier replies.
	 */
	private Map<String, Object> auths = new HashMap<String, Object>();
	private String userToken = null;

	public ProgramAuthenticate(String userToken) {
		super();
		this.userToken = userToken;
	}

	@Override
	public void onSuccess(JSONObject response) {
		super.onSuccess(response);
		try {
			if (response != null) {
				// A missing key reads as false under fastjson, which sends the code into the
				// per-program list.
				boolean allAuth = response.getBooleanValue(ALL_CHANNEL_AUTH);

				auths.put(ALL_CHANNEL_AUTH, allAuth);

				if (!allAuth) {

					JSONArray authArray = response.getJSONArray("AuthResultList");

					// Each entry is stored as "Result|PlayStatus|EndTimeStamp"
					for (int k = 0, size = authArray.size(); k < size; k++) {
						JSONObject programAuth = (JSONObject) authArray.get(k);
						// Example: programId "p1" with Result true, PlayStatus 2 and EndTimeStamp
						// "123" is stored as "true|2|123"; a missing EndTimeStamp is written as
						// the text "null".
						auths.put(programAuth.getString("programId"), programAuth.getBooleanValue("Result") + "|" + programAuth.getIntValue("PlayStatus") + "|"
								+ programAuth.getString("EndTimeStamp"));
					}
				}
				getCallback().success(this);
			} else {

				// A null reply empties the map and invokes no callback.
				if (!auths.isEmpty()) {
					auths.clear();
				}
			}
		} catch (JSONException e) {
			// A JSONException is only printed, and neither success nor failure is reported.
			e.printStackTrace();
		}
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		Log.i("itvapp", "ProgramAuthenticate request---");
		super.request(callback);
	}

	@Override
	public Map<String, String> setParm() {

		Map<String, String> parm = super.setParm();

		parm.put("UserToken", userToken);

		// AuthToken is the same user token encrypted with the AAA login key, so the server
		// receives both forms.
		String authToken = CryptoUtil.encrypt(AESCoder.create_AAA_Login_KEY(), userToken);
		parm.put("AuthToken", authToken);

		return parm;
	}

	public Map<String, Object> getAuths() {
		return auths;
	}

	@Override
	public String setDomain() {
		return super.setDomain();
	}

	@Override
	public String setPath() {
		return "ProgramAuthenticate.ashx";
	}
}
