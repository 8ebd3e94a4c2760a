/*
 * Shows the signed-in user's profile and lets them log off. onCreate inflates the layout, then
 * initViews wires the two buttons and starts loadUserInfo, which fills the profile fields from a
 * UserInfoRequest. If that request fails with a message containing "2012", verifySession runs the
 * login flow and reloads the profile on success. logoff sends a MobileLogin carrying the stored
 * "Last_Token". On success it clears the session, the saved credentials and the user data, then
 * closes the screen. loadingLayout is the one progress indicator shared by both flows.
 */
package cn.drarito.mobile.tv.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lib.common.mobile.app.request.LoginRequest;
import lib.common.mobile.app.account.Account;
import cn.drarito.mobile.tv.utils.AppPreferences;
import app.device.LoginStatus;
import lib.common.mobile.app.manager.SessionManager;
import cn.drarito.mobile.tv.utils.DialogHelper;
import common.app.core.lib.util.UserDataManager;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserInfoRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.service.PushService;

public class MyProfileActivity extends BaseActivity {
    /**
     * Progress overlay shown during loadUserInfo and logoff and hidden by their callbacks; it is
     * only assigned in initViews, so neither flow may start before that.
     */
    public RelativeLayout loadingLayout;
    /**
     * One listener serves both buttons and dispatches on view id; clicks from any other view do
     * nothing.
     */
    public View.OnClickListener clickListener = (v) -> {
        if (v.getId() == R.id.my_profile_logoff) {
            logoff();
        } else if (v.getId() == R.id.my_profile_back_img) {
            finish();
        }
    };

    /**
     * Shows the overlay and hides it again in both the failure and success callbacks, so it never
     * stays up after a single finished request.
     */
    private void loadUserInfo() {
        loadingLayout.setVisibility(View.VISIBLE);

        UserInfoRequest request = new UserInfoRequest(this);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable throwable) {
                Log.d("itvapp", "MyProfileActivity getUserInfo error - " + throwable.getMessage());
                // A null message goes to the toast branch; only a message containing "2012" is
                // routed to verifySession instead of the network-error toast.
                if (throwable.getMessage() != null && throwable.getMessage().contains("2012")) {
                    verifySession();
                } else {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
                }
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void success(IRequest request) {
                UserInfoRequest ur = (UserInfoRequest) request;
                UserInfo userInfo = ur.getUserInfo();

                // The version name stays empty if the package lookup fails; the system version
                // line below joins model and release, e.g. model "X" with release "13" shows
                // "X(13)".
                String versionName = "";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_name)).setText(userInfo.getUserName());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_phone)).setText(userInfo.getHomePhone());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_mobile)).setText(userInfo.getMobilePhone());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_email)).setText(userInfo.getEmail());
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_appversion)).setText(versionName);
                ((TextView) MyProfileActivity.this.findViewById(R.id.myprofile_sysversion)).setText(Build.MODEL + "(" + Build.VERSION.RELEASE + ")");
                loadingLayout.setVisibility(View.GONE);
            }


        });


    }


    private void initViews() {
        loadingLayout = findViewById(R.id.my_profile_logoff_loading);
        findViewById(R.id.my_profile_logoff).setOnClickListener(clickListener);
        findViewById(R.id.my_profile_back_img).setOnClickListener(clickListener);

        loadUserInfo();
    }


    /**
     * Delegates to onLoginRequired with false as its second argument; a failure shows an error
     * dialog whose confirm button retries, while cancel leaves the screen unchanged.
     */
    private void verifySession() {
        onLoginRequired(new LoginHelper.LoginCallback() {
            @Override
            public void failure(Throwable error) {
                DialogHelper.showErrorDialog(MyProfileActivity.this,
                        error.getMessage(),
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onCancel(String msg) {

                            }

                            @Override
                            public void onConfirm(String msg) {
                                // Re-enters verifySession, so each confirmation starts a fresh
                                // login attempt with no retry limit.
                                verifySession();
                            }
                        });
            }

            @Override
            public void success() {
                // After a successful login the profile is fetched again and the push service is
                // started for this context.
                loadUserInfo();
                PushService.startPush(MyProfileActivity.this);
            }
        }, false);
    }

    /**
     * Reuses the token saved under "Last_Token" and, on success, overwrites that key with the
     * current ItvContext token; a missing key yields null.
     */
    private void logoff() {
        String lastToken = AppPreferences.getInstance(this).getString("Last_Token", null);
        MobileLogin request = new MobileLogin("", "", lastToken);
        request.request(new LoginRequest(this, new LoginRequest.LoginRequestListener() {
            @Override
            public void onFailure(Throwable error) {
                DialogHelper.showErrorDialog(MyProfileActivity.this,
                        error.getMessage(),
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onCancel(String msg) {
                                // Cancelling the error dialog is the only failure path that hides
                                // the overlay; confirming keeps it up while logoff retries.
                                loadingLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onConfirm(String msg) {
                                logoff();
                            }
                        });
            }

            @Override
            public void onSuccess(Account account) {
                // Session state is reset first, then saved user name and password are blanked, so
                // the next launch starts without stored credentials.
                SessionManager.getInstance().clearSession();
                SessionManager.getInstance().setLoginStatus(LoginStatus.UNKNOWN);

                AppPreferences.getInstance(MyProfileActivity.this).putString("user_name", "");
                AppPreferences.getInstance(MyProfileActivity.this).putString("pass_word", "");
                loadingLayout.setVisibility(View.GONE);
                finish();
                // These steps still run after finish(), because finish only schedules the activity
                // to close.
                UserDataManager.getInstance(MyProfileActivity.this).clear();

                AppPreferences.getInstance(MyProfileActivity.this).putString("Last_Token", ItvContext.getToken());
            }
        }));

        // The overlay is made visible right after the request is issued, not before.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up views by id.
        setContentView(R.layout.activity_my_profile);
        initViews();
    }
}
