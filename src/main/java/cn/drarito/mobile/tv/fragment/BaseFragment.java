/*
 * Gives fragments a shared login entry point whose behaviour depends on the device's account
 * state. An anonymous device is sent either to the account switcher, when stored accounts exist,
 * or to the web login page when a valid login URL is configured; failing both, a connection-error
 * toast is shown. On a device that is not anonymous, a login dialog carries the caller's callback.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import util.DomainUtils2;
import lib.common.mobile.app.DeviceUtils;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import cn.drarito.mobile.tv.utils.DialogHelper;
import util.StringUtils;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.SwitchAccountActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;

import java.util.List;

public class BaseFragment extends Fragment {

    public void requireLogin(LoginHelper.LoginCallback callback, boolean needClose) {

        // Without a host activity neither intents nor dialogs can be built, so the call does
        // nothing, and no callback is invoked.
        if (getActivity() == null)
            return;

        //如果匿名了
        if (DeviceUtils.isAnonymous(getActivity())) {
            //弹出登录页面
            List<Account> list = AccountStore.getAccounts(getActivity());
            if (list != null && list.size() > 0) {

                // A PlayerActivity host is closed before the account switcher opens.
                if (getActivity() instanceof PlayerActivity) {
                    getActivity().finish();
                }

                Intent intent = new Intent(getActivity(), SwitchAccountActivity.class);
                startActivity(intent);
            } else {
                String loginUrl = ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL");
                // Both a non-empty string and a valid URL are needed; otherwise the error toast is
                // shown.
                if (!StringUtils.isEmpty(loginUrl) && DomainUtils2.isValidUrl(loginUrl)) {
                    Intent intent = new Intent(getActivity(), WebFrameActivity.class);
                    intent.putExtra("action", 10);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_connect_server), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Only this branch uses callback and needClose, so callers in the anonymous case never
            // receive success or failure.
            DialogHelper.createLoginDialog(getActivity(), callback, needClose).show();
        }
    }
}
