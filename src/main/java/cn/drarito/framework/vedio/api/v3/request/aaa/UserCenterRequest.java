/*
 * Fetches the server and account configuration for a set-top box and writes it into the caller's
 * context map. setParm adds the encrypted data token, the version fields and the action, saving
 * the query string into the map along the way. onSuccess checks the error code, stores the
 * domains, parameters and keys, reconciles the user id and password, and then reports success
 * through the callback. StbLogin passes its working map here and later reads it for
 * authentication.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import java.util.Map;

import util.StringUtils;
import util.DomainUtils2;

import crypto.CryptoUtil;

import json.JsonObject;

import config.AppConfig;

/**
 * 用户中心
 */
public class UserCenterRequest extends AbsAaaRequest {

    /**
     * Selects the anonymous action and lets error 2039 through in onSuccess.
     */
    private boolean isAnonymous;
    private String data;
    private String systemVersion;
    /**
     * The caller's map, written to directly rather than copied.
     */
    private Map<String, String> ctx;

    public UserCenterRequest(Map<String, String> ctx, String data, String systemVersion, boolean isAnonymous) {
        this.ctx = ctx;
        this.data = data;
        this.systemVersion = systemVersion;
        this.isAnonymous = isAnonymous;
    }

    @Override
    public String setDomain() {
        // The root domain is the encrypted auth value, the same one StbLogin requires to be
        // non-empty.
        return AppConfig.getEncryptedAuth();
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        // The data string is encrypted with the AAA login key, and a null result is sent as an
        // empty token.
        parm.put("token", StringUtils.nullToEmpty(
                CryptoUtil.encrypt(AESCoder.create_AAA_Login_KEY(), data)));
        parm.put("version", systemVersion);
        parm.put("AppVersion", AppConfig.getStbVersion());
        // The query string is saved without its leading "?" and before Action is added, so the
        // stored copy never includes Action.
        ctx.put("cn.drarito.api.config.auth.STBSELF_DATA",
                encodeUrl("", parm).replace("?", ""));
        if (isAnonymous) {
            parm.put("Action", "GetAAAServerByAnonymous");
        } else {
            parm.put("Action", "GetAAAServer");
        }
        return parm;
    }

    @Override
    public String setPath() {
        return "HUserCenterController.ashx";
    }

    @Override
    public void onSuccess(JsonObject data) {
        JsonObject errorinfo = data.getJsonObject("ErrorInfo");

        // A nonzero ErrorCode fails with an IllegalAccessException whose message is that code,
        // which StbLogin then parses as a number. The one exception is 2039 on an anonymous
        // request, which continues to the parsing below.
        if (errorinfo != null && errorinfo.getIntValue("ErrorCode") != 0) {
            String errorCode = errorinfo.getString("ErrorCode");
            if (!isAnonymous || !"2039".equals(errorCode)) {
                getCallback().failure(this,
                        new IllegalAccessException(errorCode));
                return;
            }
        }
        JsonObject serverList = data.getJsonObject("ServerList");
        JsonObject paraList = data.getJsonObject("ParaList");
        JsonObject userAccount = data.getJsonObject("UserAccount");
        // Most domains go through DomainUtils2.formatDomain, while the NTP, upgrade and backup NTP
        // entries are stored exactly as received.
        ctx.put("cn.drarito.api.config.domain.AAA",
                DomainUtils2.formatDomain(serverList
                        .getString("AAADomain")));
        ctx.put("cn.drarito.api.config.domain.EPG",
                DomainUtils2.formatDomain(serverList
                        .getString("EpgDomain")));
        ctx.put("cn.drarito.api.config.domain.ADM",
                DomainUtils2.formatDomain(serverList
                        .getString("AdmDomain")));
        ctx.put("cn.drarito.api.config.domain.APPSTORE",
                DomainUtils2.formatDomain(serverList
                        .getString("AppStoreDomain")));
        ctx.put("cn.drarito.api.config.domain.NEWAPPSTORE",
                DomainUtils2.formatDomain(serverList
                        .getString("NewAppStoreDomain")));
        ctx.put("cn.drarito.api.config.domain.REPORT",
                DomainUtils2.formatDomain(serverList
                        .getString("LogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.REPORT_30",
                DomainUtils2.formatDomain(serverList
                        .getString("NewLogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.SELF",
                DomainUtils2.formatDomain(serverList
                        .getString("SelfDomain")));
        ctx.put("cn.drarito.api.config.domain.REGISTER",
                DomainUtils2.formatDomain(serverList
                        .getString("RegisterUrl")));
        ctx.put("cn.drarito.api.config.domain.LAUNCHER",
                DomainUtils2.formatDomain(serverList
                        .getString("LauncherUrl")));
        ctx.put("cn.drarito.api.config.domain.NTP",
                serverList.getString("NtpDomain"));
        ctx.put("cn.drarito.api.config.domain.UPGRADE",
                serverList.getString("UpdateUrl"));
        ctx.put("cn.drarito.api.config.domain.NTPBACKUP",
                serverList.getString("NTPDomainBackup"));
        ctx.put("cn.drarito.api.config.parm.TIMEZONE",
                StringUtils.nullToEmpty(paraList.getString("Timezone")));
        ctx.put("cn.drarito.api.config.parm.TIMEZONE_ID",
                StringUtils.nullToEmpty(paraList.getString("TimezoneId")));
        ctx.put("cn.drarito.api.config.parm.NODE_ID",
                StringUtils.nullToEmpty(paraList.getString("NodeId")));
        ctx.put("cn.drarito.api.config.parm.LOGO_URL",
                StringUtils.nullToEmpty(serverList.getString("NodeLogo")));
        ctx.put("cn.drarito.api.config.parm.CLIENT_IP",
                StringUtils.nullToEmpty(data.getString("ClientIp")));
        ctx.put("cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL",
                StringUtils.nullToEmpty(userAccount.getString("OpenMobileRemoteControl")));
        // The token key is taken from the TimeSpan field.
        ctx.put("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY",
                StringUtils.nullToEmpty(paraList.getString("TimeSpan")));
        ctx.put("cn.drarito.api.config.auth.CHECK_KEY",
                StringUtils.nullToEmpty(data.getString("CheckKey")));
        ctx.put("cn.drarito.api.config.auth.USER_LEVEL",
                StringUtils.nullToEmpty(userAccount.getString("UserLevel")));
        ctx.put("cn.drarito.api.config.auth.USER_TYPE", 
        		StringUtils.nullToEmpty(userAccount.getString("UserType")));
        ctx.put("cn.drarito.api.config.auth.CITY_ID",
                StringUtils.nullToEmpty(userAccount.getString("CityId")));
        // parseBoolean turns null, or anything other than "true" in any case, into false, so this
        // entry is always "true" or "false".
        ctx.put("cn.drarito.api.config.auth.OPEN_BUFFERREPORT", String.valueOf(Boolean.parseBoolean(userAccount.getString("OpenBufferReport"))));

        // With no local user id, the server's password is decrypted only if no password is set
        // yet, and the server's user id is taken only if it is non-empty. With a local id that
        // differs from the server's, the server's id replaces it, and becomes empty when the
        // server sends none.
        if (StringUtils.isEmpty(ctx
                .get("cn.drarito.api.config.auth.USER_ID"))) {
            String Pwd = userAccount.getString("Pwd");
            if (!StringUtils.isEmpty(Pwd)) {
                if (StringUtils.isEmpty(ctx.get("cn.drarito.api.config.auth.USER_PWD"))) {
                    ctx.put("cn.drarito.api.config.auth.USER_PWD", StringUtils.nullToEmpty(CryptoUtil.decrypt(AESCoder.create_AAA_Login_KEY(), Pwd)));
                }
            }
            if (!StringUtils.isEmpty(userAccount.getString("UserId")))
                ctx.put("cn.drarito.api.config.auth.USER_ID", StringUtils.nullToEmpty(userAccount.getString("UserId")));
        } else if (!StringUtils.nullToEmpty(ctx.get("cn.drarito.api.config.auth.USER_ID")).equals(userAccount.getString("UserId"))) {
            ctx.put("cn.drarito.api.config.auth.USER_ID", StringUtils.nullToEmpty(userAccount.getString("UserId")));
        }

        ctx.put("cn.drarito.api.config.auth.TRUE_NAME",
                StringUtils.nullToEmpty(userAccount.getString("TrueName")));
        ctx.put("cn.drarito.api.config.auth.NICK_NAME",
                StringUtils.nullToEmpty(userAccount.getString("NickName")));

        // Success is reported only after every entry is written, so the next step reads a complete
        // map.
        getCallback().success(this);
    }

}
