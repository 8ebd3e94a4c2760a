/*
 * Base for screens that forces the stored app locale and a font scale of 1.0, forwards lifecycle
 * events to NetworkManager and LifecycleManager, and handles login state. Between onStart and
 * onStop, a non-exported receiver for "cn.drarito.2011" calls verifyLoginStatus. On a successful
 * check, verifyLoginStatus logs the user out and shows the kicked dialog, whose left button leads
 * to handleLoginRequired. QR scan results come back through onActivityResult and become a
 * package-local login broadcast carrying the scanned credentials. handleLoginRequired chooses
 * between switching to a saved account, a web login page and a login dialog.
 */
package cn.drarito.mobile.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import crypto.CryptoUtil;
import util.StringUtils;
import util.DomainUtils2;
import config.AppConfig;
import lib.common.mobile.app.DeviceUtils;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import scan.ScanCodes;
import cn.drarito.mobile.tv.widget.MessageDialog;
import core.app.client.main.login.LoginHelper;
import lib.common.mobile.app.manager.LifecycleManager;
import lib.common.mobile.app.manager.NetworkManager;
import lib.common.mobile.app.request.LoginRequest;
import cn.drarito.mobile.tv.utils.DialogHelper;
import cn.drarito.mobile.tv.utils.LocaleUtil;
import cn.drarito.mobile.tv.utils.AppPreferences;
import lib.common.mobile.app.manager.SessionManager;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.MyTvFragment;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base for screens that need locale setup and shared login/kick handling.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Static, so the value is shared by every activity. showKickedDialog resets it to empty.
     */
    public static String accountTag = "";
    public static final String TAG = "itvapp";

    /**
     * Request codes matched in onRequestPermissionsResult.
     */
    public static final int CAMERA_PERMISSION_REQUESTCODE = 1004;
    public static final int MICROPHONE_PERMISSION_REQUESTCODE = 1005;
    public static final int STORAGE_PERMISSION_REQUESTCODE = 1006;
    public static final int LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE = 1009;

    /**
     * At most one login dialog is tracked. setLoginDialog cancels the previous one before
     * replacing it.
     */
    public LoginHelper loginDialog;
    /**
     * Non-null while the kicked dialog is up, which prevents duplicates. Both of its buttons reset
     * it to null.
     */
    public AlertDialog kickedDialog;

    public boolean receiverEnabled = true;

    /**
     * Registered in onStart and unregistered in onStop, so kicks are checked only while the screen
     * is started.
     */
    public BroadcastReceiver kickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verifyLoginStatus();
        }
    };

    /**
     * Only the part before the first dot counts, and it must exceed 301. "302.1" gives true and
     * "301.9" gives false. A version with no dot or a non-numeric prefix throws inside the try
     * block and gives false.
     */
    private boolean isStbVersionSupported(String version) {
        int index = version.indexOf(".");
        Log.d(TAG, "Recevied STB version " + version);

        boolean supported = false;

        try {
            String digits = version.substring(0, index);
            supported = Integer.parseInt(digits) > 301 ? true : false;
        } catch (Exception e) {}

        return supported;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Below Android N the base context is used unchanged. From N on, it is wrapped with the
        // stored "language" preference, or with the system language when none is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.attachBaseContext(newBase);
            return;
        }

        String language = AppPreferences.getInstance(newBase).getString("language", "");

        if (StringUtils.isEmpty(language)) {
            language = LocaleUtil.getSystemLanguage();
        }

        Context context = LocaleUtil.setAppLocale(newBase, language);

        super.attachBaseContext(context);
    }

    public void cancelLoginDialog() {
        try {
            // The field is cleared only when a showing dialog was cancelled. Any exception from
            // cancel is ignored.
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.cancel();
                loginDialog = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public Resources getResources() {
        // Forcing fontScale to 1.0 keeps the system font size from changing layouts.
        // updateConfiguration runs only when the scale differs.
        Resources resources = super.getResources();

        if (resources != null) {
            Configuration configuration = resources.getConfiguration();

            if (configuration != null) {
                if (configuration.fontScale != 1.0f) {
                    configuration.fontScale = 1.0f;
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                }
            }
        }

        return resources;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a scan result with this request code and result code is decoded. Everything else
        // goes straight to super.
        if (requestCode == ScanCodes.Request.REQUEST_CODE && resultCode == ScanCodes.Request.RESULT_CODE) {
            Bundle extras = data.getExtras();

            if (extras == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            String result = extras.getString("result");

            try {
                // The decrypted text is JSON with the keys ct, v, u and p. A decrypt or parse
                // failure is caught and logged below.
                String value = CryptoUtil.decrypt("QR_DECRYPT_KEY_PLACEHOLDER", result);
                JSONObject object = new JSONObject(value);
                String ctString = object.optString("ct");

                if (StringUtils.isEmpty(ctString)) {
                    // A missing ct is replaced by the current time, so its age is 0 and the code
                    // counts as valid.
                    ctString = String.valueOf(System.currentTimeMillis());
                }

                // The window parameter is in seconds, with a default of 7200, so the limit is
                // 7,200,000 ms, or two hours. A non-numeric ct makes parseLong throw, which is
                // caught and logged.
                if ((System.currentTimeMillis() - Long.parseLong(ctString)) > ItvContext.getParmInt("cn.drarito.api.config.param.QR_VALID_TIME", 2 * 60 * 60) * 1000L) {
                    Toast.makeText(this, R.string.qrcode_expired, Toast.LENGTH_SHORT).show();
                } else {
                    String serverVersion = object.optString("v");
                    // The v field is only logged and does not affect the login.
                    Log.d(TAG, "sao yi sao version = " + serverVersion);

                    String userId = object.optString("u");
                    String userPwd = object.optString("p");
                    Intent intent = new Intent("cn.drarito.action.LOGIN");

                    // setPackage restricts the login broadcast to this app's own receivers.
                    intent.setPackage(getPackageName());
                    intent.putExtra("cn.drarito.api.config.auth.USER_ID", userId);
                    intent.putExtra("cn.drarito.api.config.auth.USER_PWD", userPwd);

                    sendBroadcast(intent);

                    if (loginDialog != null && loginDialog.isShowing()) {
                        // The dialog is cancelled, but the loginDialog field keeps its reference.
                        loginDialog.cancel();
                    }

                    // Screens other than MainActivity close once the login broadcast is sent.
                    if (!(this instanceof MainActivity)) {
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached for handled scans and unrelated results alike. The no-extras branch returns
        // early, so super runs once either way.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied in onCreate and again in onResume, so a screen picks up a
        // language changed while it was in the background.
        applyLanguage();
        NetworkManager.getInstance().onCreate(this);
        LifecycleManager.getInstance().onCreate(this);
    }

    @Override
    public void onDestroy() {
        // The managers are notified before super.onDestroy.
        NetworkManager.getInstance().onDestroy(this);
        LifecycleManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // kickReceiver stays registered from onStart until onStop; registering it here again
        // would deliver each kick twice.
        NetworkManager.getInstance().onPause();
        LifecycleManager.getInstance().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case toasts only when the first result is a denial. An empty grantResults array,
        // from a cancelled request, shows nothing. The first three cases return without calling
        // super.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_tips_camera), Toast.LENGTH_SHORT).show();
                }
                return;

            case MICROPHONE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permiission_tips_micro), Toast.LENGTH_SHORT).show();
                }
                return;

            case STORAGE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_tips_storage), Toast.LENGTH_SHORT).show();
                }
                return;

            case LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.perimission_local_push_no_permission), Toast.LENGTH_SHORT).show();
                }
                // Unlike the other cases, this one breaks, so super is still called, as it is for
                // unknown request codes.
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkManager.getInstance().onResume();
        LifecycleManager.getInstance().onResume();
        applyLanguage();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.drarito.2011");
        // RECEIVER_NOT_EXPORTED keeps other apps from triggering the kick check.
        ContextCompat.registerReceiver(this, kickReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so each start/stop cycle registers the receiver
        // exactly once.
        unregisterReceiver(kickReceiver);
    }

    public void applyLanguage() {
        String language = AppPreferences.getInstance(this).getString("language", "");

        if (!StringUtils.isEmpty(language)) {
            // AppConfig.language takes the stored value before any check, even when the locale is
            // then forced to "zh".
            AppConfig.language = language;

            if (!AppConfig.localeSwitchEnabled) {
                LocaleUtil.setAppLocale(this, "zh");
                AppConfig.setLanguage("zh");
                return;
            }

            // Only a country-less locale from the enabled set that equals the stored language is
            // applied. "en" is always allowed. With no match, the locale and AppConfig stay as
            // they were.
            for (Locale locale : Locale.getAvailableLocales()) {
                final String localeLanguage = locale.getLanguage();
                final String country = locale.getCountry();
                if (StringUtils.isEmpty(country) && ("en".equals(localeLanguage) ||
                        (AppConfig.thaiEnabled && "th".equals(localeLanguage)) ||
                        (AppConfig.burmeseEnabled && "my".equals(localeLanguage)) || (AppConfig.chineseEnabled && "zh".equals(localeLanguage))) && AppConfig.language.equals(localeLanguage)) {
                    LocaleUtil.setAppLocale(this, localeLanguage);
                    AppConfig.setLanguage(localeLanguage);
                }
            }
        } else {
            // With nothing stored, the system language is applied on every call.
            String applyLanguage = LocaleUtil.getSystemLanguage();
            LocaleUtil.setAppLocale(this, applyLanguage);
            AppConfig.setLanguage(applyLanguage);
        }
    }

    public void setLoginDialog(LoginHelper loginDialog) {
        cancelLoginDialog();
        this.loginDialog = loginDialog;
    }

    public void showKickedDialog() {
        // Shown only when logged out and when no kicked dialog is already up. verifyLoginStatus
        // logs out before calling this.
        if (!ItvContext.isLogin()) {
            if (kickedDialog == null) {
                Logger.i(TAG, "show kicked dialog");
                accountTag = "";
                kickedDialog = DialogHelper.createConfirmDialog(this, getString(R.string.yes), new MessageDialog.DialogClickListener() {
                    @Override
                    public void rightBtnClick(DialogInterface dialog) {
                        dialog.dismiss();
                        kickedDialog = null;
                    }

                    @Override
                    public void leftBtnClick(DialogInterface dialog) {
                        dialog.cancel();
                        kickedDialog = null;
                        // The left button opens the login flow and then updates the current
                        // screen. MainActivity refreshes its MyTvFragment menu, and PlayerActivity
                        // finishes after 1000 ms, later than the 800 ms delay handleLoginRequired
                        // uses for the login page.
                        handleLoginRequired(null, true, true);

                        if (BaseActivity.this instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) BaseActivity.this;
                            Fragment fragment = mainActivity.getFragment();

                            if (fragment instanceof MyTvFragment) {
                                ((MyTvFragment) fragment).refreshMenu();
                            }
                        } else if (BaseActivity.this instanceof PlayerActivity) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1000);
                        }
                    }
                });
                String message = getString(R.string.error_kicked) + "\n(202011)";
                kickedDialog.setMessage(message);
                kickedDialog.show();
            }
        }
    }

    public void verifyLoginStatus() {
        // Runs only while logged in. A failure is logged and left for the next kick broadcast, and
        // any response logs the user out and shows the kicked dialog.
        if (ItvContext.isLogin()) {
            MobileLogin request = new MobileLogin("", "", AppConfig.loginMode);

            request.request(new LoginRequest(this, new LoginRequest.LoginRequestListener() {
                @Override
                public void onFailure(Throwable throwable) {
                    Logger.i(TAG, "kick check failed: " + throwable);
                }

                @Override
                public void onSuccess(Account account) {
                    // showKickedDialog comes last because it only shows its dialog once
                    // ItvContext.isLogin() reports false.
                    SessionManager.getInstance().clearSession();
                    AccountStore.logout(BaseActivity.this);
                    showKickedDialog();
                    Logger.i(TAG, "kicked, logoff " + BaseActivity.this.getClass().getSimpleName());
                }
            }));
        }
    }

    public void onLoginRequired(LoginHelper.LoginCallback callback, boolean cancelable) {
        // showStbLogin is always true on this path, so saved accounts are offered first.
        handleLoginRequired(callback, cancelable, true);
    }

    public void handleLoginRequired(LoginHelper.LoginCallback callback, boolean cancelable, boolean showStbLogin) {
        // The login-page path runs after an 800 ms delay. The other path shows a dialog at once
        // and is the only one that uses callback and cancelable.
        if (DeviceUtils.useLoginPage(this)) {
            // Slight pause before launching login flow.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showStbLogin) {
                        List<Account> accountList = AccountStore.getAccounts(BaseActivity.this);

                        // With at least one saved account, this screen finishes and
                        // SwitchAccountActivity is started with request code 100.
                        if (accountList != null && accountList.size() > 0) {
                            finish();
                            Intent intent = new Intent(BaseActivity.this, SwitchAccountActivity.class);
                            startActivityForResult(intent, 100);
                            return;
                        }
                    }

                    String loginUrl = ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL");

                    // The web login opens only for a non-empty LOGIN_URL that DomainUtils2
                    // accepts. Otherwise a PlayerActivity closes, and every screen shows the
                    // connection error toast.
                    if (!StringUtils.isEmpty(loginUrl) && DomainUtils2.isValidUrl(loginUrl)) {
                        Intent intent = new Intent(BaseActivity.this, WebFrameActivity.class);
                        intent.putExtra("action", WebFrameActivity.ACTION_LOGIN);
                        startActivity(intent);
                    } else {
                        if (BaseActivity.this instanceof PlayerActivity) {
                            finish();
                        }

                        Toast.makeText(BaseActivity.this, getString(R.string.error_connect_server), Toast.LENGTH_LONG).show();
                    }
                }
            }, 800);
        } else {
            DialogHelper.createLoginDialog(this, callback, cancelable).show();
        }
    }
}
