package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONObject;

import crypto.CryptoUtil;

import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * Logs the user in on the AAA domain and puts the user token into the login context. After
 * setLogout it ends that token's session instead.
 */
public class AuthenticateRequest extends AbsAaaRequest {

    private final HashMap<String, String> ctx;
    private final String key;
    private final String uid;
    private final String pwd;
    private String logoutToken;

    /**
     * key is the token key the user center handed out (ENCRY_TOKEN_KEY); it encrypts the password.
     */
    public AuthenticateRequest(HashMap<String, String> ctx, String key, String uid, String pwd) {
        this.ctx = ctx;
        this.key = key;
        this.uid = uid;
        this.pwd = pwd;
    }

    /**
     * Makes this request a logout of the given token; its reply writes nothing into the context.
     */
    public void setLogout(String token) {
        this.logoutToken = token;
    }

    @Override
    public String setDomain() {
        // During login the AAA domain is in the login context, not yet in ItvContext.
        return ctx.get("cn.drarito.api.config.domain.AAA");
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("UserID", uid);
        if (logoutToken != null) {
            parm.put("UserToken", logoutToken);
            parm.put("Action", "Logout");
        } else {
            parm.put("Password", StringUtils.nullToEmpty(CryptoUtil.encrypt(key, pwd)));
            parm.put("Action", "Login");
        }
        return parm;
    }

    /**
     * A non-zero ErrorCode fails with the code as the message, which StbLogin parses.
     */
    @Override
    public void onSuccess(JSONObject response) {
        JSONObject errorInfo = response.getJSONObject("ErrorInfo");
        if (errorInfo != null && errorInfo.getIntValue("ErrorCode") != 0) {
            getCallback().failure(this, new IllegalAccessException(errorInfo.getString("ErrorCode")));
            return;
        }
        if (logoutToken == null) {
            ctx.put("cn.drarito.api.config.auth.USER_TOKEN", StringUtils.nullToEmpty(response.getString("UserToken")));
        }
        getCallback().success(this);
    }

    @Override
    public String setPath() {
        return "HAuthenticate.ashx";
    }
}
