/*
 * Base class for the main screen's tabs that tracks the hosting MainActivity between attach and
 * detach and gives subclasses a reload path. retryLoad hides the reload view, then calls loadData
 * directly when an AAA domain is already known. Otherwise it first logs in with the saved account,
 * then calls loadData on success, or onLoadError on failure or when no activity is attached.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.view.View;

import lib.common.mobile.app.request.LoginRequestCallback;
import util.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;

import org.jetbrains.annotations.NotNull;

public abstract class MainFragment extends BaseFragment {

    public MainActivity activity;
    /**
     * Found by bindReloadButton; showReloadView uses it without a null check, so bindReloadButton
     * must have found the view first.
     */
    public View reloadView;

    public abstract void loadData();

    private void performLogin() {
        // Without an attached MainActivity there is nothing to log in through, so the load is
        // reported as an error.
        if (activity == null)
            onLoadError();
        else {
            activity.loginWithSavedAccount(new LoginRequestCallback.Listener() {
                @Override
                public void onSuccess(MobileLogin mobileLogin) {
                    loadData();
                }

                @Override
                public void onFailure(Throwable t) {
                    onLoadError();
                }
            });
        }
    }

    public void bindReloadButton(View view) {
        reloadView = view.findViewById(R.id.reload);
        if (reloadView != null) {
            reloadView.setOnClickListener(v -> {
                if (reloadView != null)
                    reloadView.setVisibility(View.GONE);
                retryLoad();
            });
        }
    }

    public void retryLoad() {
        if (reloadView != null)
            reloadView.setVisibility(View.GONE);

        String domain = ItvContext.getAAADomain();
        // A non-empty domain is taken to mean the session is ready, so login is skipped.
        if (StringUtils.isEmpty(domain) == false) {
            loadData();
        } else {
            performLogin();
        }
    }

    public void showReloadView() {
        reloadView.setVisibility(View.VISIBLE);
    }

    public abstract void onLoadError();

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);

        // activity stays null when hosted by any other activity, and onDetach clears it so that
        // later login callbacks take the error path.
        if (context instanceof MainActivity)
            activity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }
}
