package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.util.Log;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import java.util.HashMap;
import java.util.Map;

import crypto.CryptoUtil;

import z1.b_2;
import z1.d;
import z1.e_2;

public class ProgramAuthenticate extends AbsAaaRequest {

	public static final String ALL_CHANNEL_AUTH = "AllChannelAuthResult";
	/**
	 * ALL_CHANNEL_AUTH maps to a Boolean. When that is false, each programId also maps to a
	 * "Result|PlayStatus|EndTimeStamp" string.
	 */
	private Map<String, Object> auths = new HashMap<String, Object>();
	private String userToken = null;

	public ProgramAuthenticate(String userToken) {
		super();
		this.userToken = userToken;
	}

	@Override
	public void onSuccess(e_2 response) {
		super.onSuccess(response);
		try {
			if (response != null) {
				boolean allAuth = response.R0(ALL_CHANNEL_AUTH);

				// Earlier entries are never removed on success; each key is only overwritten.
				auths.put(ALL_CHANNEL_AUTH, allAuth);

				// Per-program results are read only when not all channels are authorised.
				if (!allAuth) {

					b_2 authArray = response.d1("AuthResultList");

					// Each entry is stored as "Result|PlayStatus|EndTimeStamp"
					for (int k = 0, size = authArray.size(); k < size; k++) {
						e_2 programAuth = (e_2) authArray.get(k);
						auths.put(programAuth.l1("programId"), programAuth.R0("Result") + "|" + programAuth.b1("PlayStatus") + "|"
								+ programAuth.l1("EndTimeStamp"));
					}
				}
				getCallback().success(this);
			} else {

				// A null response clears old results and makes no callback.
				if (!auths.isEmpty()) {
					auths.clear();
				}
			}
		} catch (d e) {
			// A d exception is only printed, and neither success nor failure is reported.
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

		// AuthToken is derived from the AAA login key and the user token, and it is sent alongside
		// UserToken.
		String authToken = CryptoUtil.generateAuthToken(AESCoder.create_AAA_Login_KEY(), userToken);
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
