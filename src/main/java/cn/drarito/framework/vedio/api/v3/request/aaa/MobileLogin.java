package cn.drarito.framework.vedio.api.v3.request.aaa;

import app.device.NetworkUtils;
import util.StringUtils;

/**
 * 手机客户端登录
 * <p/>
 * Runs the StbLogin chain (user center, authenticate, EPG config) for a user name and password
 * typed or saved on the phone. An empty user logs in anonymously. The callback receives this
 * request, so getLog() and getCtx() can be read there.
 */
public class MobileLogin extends StbLogin {

    private final String userName;

    /**
     * @param user      用户账号, empty or null for an anonymous login
     * @param pwd       密码
     * @param lastToken token of the previous session; it is logged out once the EPG step succeeds
     *                  for another user
     */
    public MobileLogin(String user, String pwd, String lastToken) {
        this.userName = StringUtils.nullToEmpty(user);
        this.oldToken = lastToken;
        // The user center only adopts the server's user when no user id is set here.
        if (!StringUtils.isEmpty(user)) {
            mCtx.put("cn.drarito.api.config.auth.USER_ID", user);
            mCtx.put("cn.drarito.api.config.auth.USER_PWD", StringUtils.nullToEmpty(pwd));
        }
    }

    @Override
    public boolean isAnonymous() {
        return StringUtils.isEmpty(userName);
    }

    /**
     * 用户中心请求数据: 随机数$账号$本地IP$1$00$CTC, with the login user (ANONYMOUS when empty) as
     * the account.
     */
    @Override
    public String getUserCenterData() {
        String account = isAnonymous() ? ANONYMOUS : userName;
        return (int) (Math.random() * 99999999)
                + "$" + account +
                "$" + NetworkUtils.getLocalIp() +
                "$" + "1" +
                "$" + "00" +
                "$" + "CTC";
    }
}
