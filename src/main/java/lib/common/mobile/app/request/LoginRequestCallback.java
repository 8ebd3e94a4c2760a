package lib.common.mobile.app.request;

import android.content.Context;

import app.device.LoginStatus;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import lib.common.mobile.app.manager.SessionManager;
import util.StringUtils;

import java.util.Map;

/**
 * Callback for MobileLogin.request. On success the logged-in user is saved as the current account
 * (an anonymous login leaves no current account) before the listener runs; on failure the
 * listener gets the error, whose message is the display code.
 */
public class LoginRequestCallback implements IRequest.RequestCallback {

    private final Context context;
    private final Listener listener;

    public LoginRequestCallback(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void success(IRequest request) {
        MobileLogin login = (MobileLogin) request;
        saveLoginAccount(context, login);
        SessionManager.getInstance().setLoginStatus(LoginStatus.SUCCESS);
        if (listener != null) {
            listener.onSuccess(login);
        }
    }

    @Override
    public void failure(IRequest request, Throwable error) {
        SessionManager.getInstance().setLoginStatus(LoginStatus.FAIL);
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    /**
     * Stores the user the login ended with, read from the login's context (the server may have
     * supplied it), and makes it current. The MSISDN of an already saved account is kept. Returns
     * null for an anonymous login, which clears the current account.
     */
    static Account saveLoginAccount(Context context, MobileLogin login) {
        Map<String, String> ctx = login.getCtx();
        String userId = ctx.get("cn.drarito.api.config.auth.USER_ID");
        if (StringUtils.isEmpty(userId) || "ANONYMOUS".equalsIgnoreCase(userId)) {
            AccountStore.resetCurrentAccount(context);
            return null;
        }
        String msisdn = "";
        for (Account saved : AccountStore.getAccounts(context)) {
            if (userId.equals(saved.getUserName())) {
                msisdn = saved.getMsisdn();
            }
        }
        String name = ctx.get("cn.drarito.api.config.auth.NICK_NAME");
        if (StringUtils.isEmpty(name)) {
            name = ctx.get("cn.drarito.api.config.auth.TRUE_NAME");
        }
        int type = StringUtils.toInt(ctx.get("cn.drarito.api.config.auth.USER_TYPE"), 0);
        Account account = new Account(userId, StringUtils.nullToEmpty(ctx.get("cn.drarito.api.config.auth.USER_PWD")),
                StringUtils.nullToEmpty(name), msisdn, type);
        AccountStore.saveAccount(context, account);
        AccountStore.setCurrentUserName(context, userId);
        return account;
    }

    public interface Listener {
        void onSuccess(MobileLogin result);

        void onFailure(Throwable error);
    }
}
