package lib.common.mobile.app.request;

import android.content.Context;

import app.device.LoginStatus;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.manager.SessionManager;

/**
 * Callback for MobileLogin.request that hands the listener the account the login ended with. It
 * keeps the account store the same way LoginRequestCallback does; the account is null after an
 * anonymous login.
 */
public class LoginRequest implements IRequest.RequestCallback {

    private final Context context;
    private final LoginRequestListener listener;

    public LoginRequest(Context context, LoginRequestListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void success(IRequest request) {
        Account account = LoginRequestCallback.saveLoginAccount(context, (MobileLogin) request);
        SessionManager.getInstance().setLoginStatus(LoginStatus.SUCCESS);
        if (listener != null) {
            listener.onSuccess(account);
        }
    }

    @Override
    public void failure(IRequest request, Throwable error) {
        SessionManager.getInstance().setLoginStatus(LoginStatus.FAIL);
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    public interface LoginRequestListener {
        void onSuccess(Account account);

        void onFailure(Throwable error);
    }
}
