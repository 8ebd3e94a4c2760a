/*
 * Builds the account tab: it inflates a layout, shows the login header, and fills a list whose
 * rows depend on multi-account mode, AppConfig flags, login state and server-sent smart services.
 * Row clicks branch on MenuItem.type: 1 opens the row's intent, logging in first when needed; 2
 * runs an in-place action such as password change, parental toggle, language or Wi-Fi-only; 3
 * opens a smart service in a browser chooser or a web frame. Password-gated actions store their
 * code in pendingVerifyAction, show a verify dialog, and reach onVerifyPassed only when the typed
 * password matches the stored one. refreshMenu rebuilds the list and header, and runs from
 * initViews, onResume, loadData and after a login succeeds.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import util.DomainUtils2;
import config.AppConfig;
import lib.common.mobile.app.DeviceUtils;
import common.app.core.mobile.adapter.MenuAdapter;
import common.app.core.mobile.adapter.model.MenuItem;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import cn.drarito.mobile.tv.utils.AppPreferences;
import util.StringUtils;
import common.app.core.mobile.util.PermissionHelper;
import cn.drarito.mobile.tv.utils.DialogHelper;
import core.app.client.main.login.LoginHelper;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.base.util.Utils;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.ChangePasswordRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.MyProfileActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.SwitchAccountActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;

import com.jaldelio.playProxy.OfflineProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyTvFragment extends MainFragment {

    /**
     * Action codes kept in pendingVerifyAction and read by onVerifyPassed. The initial value 0
     * matches none of them, so onVerifyPassed does nothing until a dialog has set a real code.
     */
    public static final int VERIFY_CHANGE_PASSWORD = 1;
    public static final int VERIFY_PARENTAL_ON = 2;
    public static final int VERIFY_PARENTAL_OFF = 3;

    /**
     * These view fields are assigned only in initViews, and only when USER_ID is non-empty.
     * refreshMenu checks the same condition before it touches them.
     */
    public ListView libraryList;
    public ImageView profileImage;
    public MenuAdapter menuAdapter;
    public RelativeLayout loginGroup;
    public Button loginButton;
    public TextView loginNameText;
    public TextView iptvNameText;
    // 15 秒内点击 logo 的次数，用于开启隐藏开关
    public int logoTapCount = 0;
    /**
     * Set by showPasswordVerifyDialog before its dialog opens and never reset, so it keeps the
     * last requested action.
     */
    public int pendingVerifyAction = 0;

    /**
     * Shared by the login button and the profile image. Clicks from any other view id are ignored.
     * In multi-account mode the image opens account switching, otherwise the profile page.
     */
    public final View.OnClickListener accountClickListener = view -> {
        if (view.getId() == R.id.myitv_login_btn) {
            login();
        } else if (view.getId() == R.id.myitv_login_myprofile_img) {
            if (DeviceUtils.isMultiAccount(activity)) {
                activity.startActivity(new Intent(activity, SwitchAccountActivity.class));
            } else {
                activity.startActivity(new Intent(activity, MyProfileActivity.class));
            }
        }
    };
    
    /**
     * Load errors leave the tab unchanged.
     */
    @Override
    public void onLoadError() {

    }

    @Override
    public void loadData() {
        refreshMenu();
    }

    /**
     * Asks PermissionHelper about the settings page and finishes the hosting activity only when
     * access is granted. A cancel does nothing, and any exception is printed and swallowed.
     */
    public void openSettings() {
        try {
            new PermissionHelper(activity).check(PermissionHelper.Page.SETTING, new PermissionHelper.Callback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        activity.finish();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins five fields with "$": device id, user id, the stored client_id, the literal text
     * "null", and the operator code or "null". Example: device "D1", user "U2", client "C3" and no
     * operator code give "D1$U2$C3$null$null". A missing client_id is read with a null default,
     * and StringBuilder appends that as "null" too. The result is sent as the ukey query parameter
     * for smart services that open in a browser.
     */
    public String buildUkeyParams() {
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.getDeviceId());
        builder.append("$");
        builder.append(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        builder.append("$");
        builder.append(AppPreferences.getInstance(activity).getString("client_id", null));
        builder.append("$");
        builder.append("null");
        builder.append("$");
        builder.append(getOperatorCodeOrNull());
        Logger.debugOnly("itvapp", "data.toString()=" + builder.toString());
        return builder.toString();
    }

    /**
     * Returns the text "null" instead of a null reference, so the joined key always has the same
     * five-field form.
     */
    private String getOperatorCodeOrNull() {
        if (!StringUtils.isEmpty(AppConfig.operatorCode)) {
            return AppConfig.operatorCode;
        }
        return "null";
    }

    /**
     * On success the menu is rebuilt, so rows that depend on login appear. On failure a retry
     * dialog shows the error message, and confirming calls login again through launchLogin.
     * Retries can repeat until the user cancels.
     */
    private void login() {
        requireLogin(new LoginHelper.LoginCallback() {
            @Override
            public void success() {
                refreshMenu();
            }

            @Override
            public void failure(Throwable throwable) {
                DialogHelper.showRetryDialog(activity, throwable.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm(String message) {
                        launchLogin(MyTvFragment.this);
                    }

                    @Override
                    public void onCancel(String message) {

                    }
                });
            }
        }, false);
    }

    /**
     * Sends the currently stored password together with the new one.
     */
    private void changePassword(final String newPwd) {
        new ChangePasswordRequest(activity,
                ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"), newPwd)
                .request(new IRequest.RequestCallback() {

                    @Override
                    public void failure(IRequest request, Throwable e) {
                        Toast.makeText(activity,
                                getString(R.string.change_password_failed), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void success(IRequest finishedRequest) {
                        // The success callback hands back the finished request, and the code casts
                        // it to reach its error code and new password.
                        ChangePasswordRequest request = (ChangePasswordRequest) finishedRequest;
                        // A success callback alone does not mean the change worked: only error
                        // code 0 counts as changed, and any other code shows the failure toast.
                        if (request.getErrorCode() == 0) {
                            // Updating the in-memory password makes later verify dialogs compare
                            // against the new value.
                            ItvContext.setParm("cn.drarito.api.config.auth.USER_PWD", request.getNewPassword());
                            // The saved pass_word preference is overwritten only when one is
                            // already stored, so a password the user chose not to save stays
                            // unsaved.
                            if (!StringUtils.isEmpty(
                                    AppPreferences.getInstance(activity).getString("pass_word", ""))) {
                                AppPreferences.getInstance(activity).putString("pass_word",
                                        request.getNewPassword());
                            }
                            Toast.makeText(activity,
                                    getString(R.string.change_password_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity,
                                    getString(R.string.change_password_failed), Toast.LENGTH_LONG).show();
                        }
                    }

                });
    }

    /**
     * Sets up the header. An anonymous user or a missing current account shows the login button.
     * Otherwise the name texts show, laid out by user type.
     */
    private void refreshLoginState() {
        if ("ANONYMOUS".equalsIgnoreCase(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            loginButton.setVisibility(View.VISIBLE);
            loginNameText.setVisibility(View.GONE);
            iptvNameText.setVisibility(View.GONE);
        } else {
            Account account = AccountStore.getCurrentAccount(activity);
            if (account != null) {
                // User type 5 shows only the account id on login_bg. Any other type shows the
                // display name and an "IPTV  " line with the account id on the IPTV background.
                if (ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0) == 5) {
                    loginButton.setVisibility(View.GONE);
                    iptvNameText.setVisibility(View.GONE);
                    loginNameText.setVisibility(View.VISIBLE);
                    loginNameText.setText(account.getAccountId());
                    loginGroup.setBackgroundResource(R.drawable.login_bg);
                } else {
                    loginButton.setVisibility(View.GONE);
                    loginNameText.setVisibility(View.VISIBLE);
                    loginNameText.setText(account.getDisplayName());
                    iptvNameText.setVisibility(View.VISIBLE);
                    iptvNameText.setText("IPTV  " + account.getAccountId());
                    loginGroup.setBackgroundResource(R.drawable.login_iptv_bg);
                }
            } else {
                loginButton.setVisibility(View.VISIBLE);
                loginNameText.setVisibility(View.GONE);
                iptvNameText.setVisibility(View.GONE);
            }
        }
        // In multi-account mode the profile image appears once at least one account is stored. In
        // single-account mode it is hidden exactly while the login button is visible.
        if (DeviceUtils.isMultiAccount(activity)) {
            List<Account> accounts = AccountStore.getAccounts(activity);
            if (accounts != null && accounts.size() > 0) {
                profileImage.setVisibility(View.VISIBLE);
                profileImage.setOnClickListener(accountClickListener);
            } else {
                profileImage.setVisibility(View.GONE);
            }
        } else if (loginButton != null && loginButton.getVisibility() == View.VISIBLE) {
            profileImage.setVisibility(View.GONE);
        } else {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setOnClickListener(accountClickListener);
        }
    }

    /**
     * Runs only after the verify dialog has matched the password. The parental cases save the new
     * setting and tell the adapter to redraw its rows.
     */
    private void onVerifyPassed() {
        switch (pendingVerifyAction) {
            case VERIFY_CHANGE_PASSWORD:
                showChangePasswordDialog();
                break;
            case VERIFY_PARENTAL_ON:
                AppPreferences.getInstance(activity).setPublicParentalEnabled(true);
                menuAdapter.notifyDataSetChanged();
                break;
            case VERIFY_PARENTAL_OFF:
                AppPreferences.getInstance(activity).setPublicParentalEnabled(false);
                menuAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Validates the new password in three steps: both fields non-empty, both equal, then at least
     * six ASCII letters or digits. "abc12" fails as too short, "abc-123" fails because of the
     * hyphen, and "abc123" passes and is sent.
     */
    private void showChangePasswordDialog() {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null);
        final EditText newPwd = layout.findViewById(R.id.new_password);
        final EditText confirmPwd = layout.findViewById(R.id.confirm_password);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setMessage(activity.getString(R.string.change_password_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), null)
                .setNegativeButton(activity.getResources().getString(R.string.no), (dlg, which) -> dlg.cancel())
                .create();
        // The positive button exists only after show(). Its listener is replaced rather than
        // passed to the builder, so invalid input shows a toast and leaves the dialog open.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String newPwdStr = newPwd.getText().toString();
            String confirmPwdStr = confirmPwd.getText().toString();
            if (StringUtils.isEmpty(newPwdStr) || StringUtils.isEmpty(confirmPwdStr)) {
                Toast.makeText(activity, getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
            } else if (!newPwdStr.equals(confirmPwdStr)) {
                Toast.makeText(activity, getString(R.string.inconsistent_password), Toast.LENGTH_LONG).show();
            } else if (!newPwdStr.matches("[0-9A-Za-z]{6,}")) {
                Toast.makeText(activity, getString(R.string.new_password_error), Toast.LENGTH_LONG).show();
            } else {
                dialog.cancel();
                changePassword(newPwdStr);
            }
        });
    }
    
    private void showPasswordVerifyDialog(int action) {
        // Stored before the dialog opens, so onVerifyPassed knows which action the password
        // unlocks.
        pendingVerifyAction = action;
        View editLayout = LayoutInflater.from(activity).inflate(R.layout.edit_view, null);
        EditText pwdInput = editLayout.findViewById(R.id.edit_input);
        pwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        pwdInput.setBackgroundResource(R.drawable.bg_edittext_selector);
        AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.verify_password_title))
                .setView(editLayout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), null)
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .create();
        confirmDialog.show();
        // Compares the input with the in-memory password. A mismatch shows a toast and keeps the
        // dialog open for another try. A match closes it and runs the pending action.
        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String inputPwd = pwdInput.getText().toString();
            String currentPwd = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
            if (StringUtils.isEmpty(inputPwd)) {
                Toast.makeText(activity, getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
            } else {
                if (currentPwd.equals(inputPwd)) {
                    confirmDialog.cancel();
                    onVerifyPassed();
                } else {
                    Toast.makeText(activity, getString(R.string.parental_check_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * Static forwarders to the private methods, used by the inner and anonymous callbacks in this
     * class.
     */
    public static void launchLogin(MyTvFragment fragment) {
        fragment.login();
    }

    public static void showVerifyForAction(MyTvFragment fragment, int action) {
        fragment.showPasswordVerifyDialog(action);
    }

    /**
     * Login callback tied to the row that asked for login, so the row's action can resume once
     * login succeeds. After rebuilding the menu, a type 1 row opens its intent with the slide
     * animation. The change-password and parental rows open the verify dialog, with the parental
     * direction taken from the current preference. Other rows stop after the rebuild.
     */
    public class MenuItemCallback implements LoginHelper.LoginCallback {

        public final MenuItem item;

        public MenuItemCallback(MenuItem item) {
            this.item = item;
        }

        @Override
        public void success() {
            refreshMenu();
            if (item.type == 1) {
                activity.startActivity(item.intent);
                activity.overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
            } else if (item.type == 2) {
                if (item.titleRes == R.string.mytv_change_password) {
                    MyTvFragment.showVerifyForAction(MyTvFragment.this, VERIFY_CHANGE_PASSWORD);
                } else if (item.titleRes == R.string.mytv_parental_txt) {
                    if (AppPreferences.getInstance(activity).isPublicParentalEnabled()) {
                        MyTvFragment.showVerifyForAction(MyTvFragment.this, VERIFY_PARENTAL_OFF);
                    } else {
                        MyTvFragment.showVerifyForAction(MyTvFragment.this, VERIFY_PARENTAL_ON);
                    }
                }
            }
        }

        @Override
        public void failure(final Throwable throwable) {
            // Confirming a retry starts a new login with a fresh callback for the same row, so the
            // action still resumes after a later success.
            DialogHelper.showRetryDialog(activity, throwable.getMessage(), new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm(String message) {
                    requireLogin(new MyTvFragment.MenuItemCallback(MyTvFragment.getItem(MyTvFragment.MenuItemCallback.this)), false);
                }

                @Override
                public void onCancel(String message) {

                }
            });
        }
    }

    public static MenuItem getItem(MyTvFragment.MenuItemCallback callback) {
        return callback.item;
    }

    /**
     * Builds rows in a fixed order. Type 1 rows get an intent, type 2 rows are handled by title in
     * the click handler, and type 3 rows are smart services. Single-account mode adds history and
     * favorites first. Multi-account mode adds Wi-Fi-only, plus order records once logged in. The
     * language, parental, password and about rows also depend on AppConfig flags.
     */
    public List<MenuItem> buildMenuItems() {
        List<MenuItem> items = new ArrayList<>();
        if (!DeviceUtils.isMultiAccount(activity)) {
            MenuItem itemViewHistory = new MenuItem();
            itemViewHistory.type = 1;
            itemViewHistory.titleRes = R.string.title_viewhistory;
            itemViewHistory.iconRes = R.drawable.mytv_viewhistory;
            itemViewHistory.intent = new Intent(activity, ViewHistoryActivity.class);
            items.add(itemViewHistory);
            MenuItem itemMyFav = new MenuItem();
            itemMyFav.type = 1;
            itemMyFav.titleRes = R.string.main_tab_myfav;
            itemMyFav.iconRes = R.drawable.mytv_fav;
            itemMyFav.intent = new Intent(activity, FavoriteActivity.class);
            items.add(itemMyFav);
        }
        if (AppConfig.localeSwitchEnabled) {
            MenuItem itemLanguage = new MenuItem();
            itemLanguage.type = 2;
            // The same language row uses a different title string in each mode. The click handler
            // accepts both titles.
            if (DeviceUtils.isMultiAccount(activity)) {
                itemLanguage.titleRes = R.string.language;
            } else {
                itemLanguage.titleRes = R.string.nt_language;
            }
            itemLanguage.iconRes = R.drawable.mytv_language;
            items.add(itemLanguage);
        }
        if (!DeviceUtils.isMultiAccount(activity) && AppConfig.parentalControlEnabled) {
            MenuItem parentControl = new MenuItem();
            parentControl.type = 2;
            parentControl.titleRes = R.string.mytv_parental_txt;
            parentControl.iconRes = R.drawable.mytv_parental;
            items.add(parentControl);
        }

        if (DeviceUtils.isMultiAccount(activity)) {
            MenuItem itemWifiOnly = new MenuItem();
            itemWifiOnly.type = 2;
            itemWifiOnly.titleRes = R.string.wifi_only_text;
            itemWifiOnly.iconRes = R.drawable.mytv_wifi_only;
            items.add(itemWifiOnly);
            // Order records and account security appear only when logged in. Account security also
            // needs a user type other than 5 and a non-empty account URL.
            if (ItvContext.isLogin()) {
                MenuItem itemOrderRecord = new MenuItem();
                itemOrderRecord.type = 1;
                itemOrderRecord.titleRes = R.string.mytv_subscribe_txt;
                itemOrderRecord.iconRes = R.drawable.mytv_subscribe_icon;
                itemOrderRecord.intent = new Intent(activity, WebFrameActivity.class);
                itemOrderRecord.intent.putExtra("action", 1);
                items.add(itemOrderRecord);
                if (ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0) != 5) {
                    if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.ACCOUNT_URL"))) {
                        MenuItem itemAccountSecurity = new MenuItem();
                        itemAccountSecurity.type = 1;
                        itemAccountSecurity.titleRes = R.string.mytv_account_security_text;
                        itemAccountSecurity.iconRes = R.drawable.mytv_account_security_icon;
                        itemAccountSecurity.intent = new Intent(activity, WebFrameActivity.class);
                        itemAccountSecurity.intent.putExtra("action", 11);
                        items.add(itemAccountSecurity);
                    }
                }
            }
        }

        if (AppConfig.changePasswordEnabled) {
            // The server parameter defaults to 1, so the row shows unless the server sends another
            // value and the device is single-account.
            if (ItvContext.getParmInt("cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", 1) == 1
                    && !DeviceUtils.isMultiAccount(activity)) {
                MenuItem itemPassword = new MenuItem();
                itemPassword.type = 2;
                itemPassword.titleRes = R.string.mytv_change_password;
                itemPassword.iconRes = R.drawable.mytv_password;
                items.add(itemPassword);
            }
        }

        // Each smart service becomes a type 3 row. Its login and browse flags are true only when
        // the strings parse to 1. Any parse failure sets isLogin to false, even one in the browse
        // flag after isLogin parsed: "1" and "" give isLogin false.
        if (ItvContext.smartServices.size() > 0) {
            for (int i = 0; i < ItvContext.smartServices.size(); i++) {
                MenuItem item = new MenuItem();
                SmartService smartService = ItvContext.smartServices.get(i);
                item.type = 3;
                item.serviceName = smartService.getServiceName();
                item.imageUrl = smartService.getImageUrl();
                item.serviceUrl = smartService.getServiceUrl();
                try {
                    item.isLogin = Integer.parseInt(smartService.getIsLogin()) == 1;
                    item.isBrowse = Integer.parseInt(smartService.getIsBrowse()) == 1;
                } catch (Exception e) {
                    item.isLogin = false;
                }
                items.add(item);
            }
        }

        // Community, app version and device model rows show only in single-account, non-simple
        // mode. The two version rows carry just a subtitle and an icon, with no intent.
        if (!DeviceUtils.isMultiAccount(activity) && !DeviceUtils.isSimpleMode(activity)) {
            MenuItem itemFeedback = new MenuItem();
            itemFeedback.type = 1;
            itemFeedback.titleRes = R.string.title_community;
            itemFeedback.iconRes = R.drawable.mytv_community;
            itemFeedback.intent = new Intent(activity, WebFrameActivity.class);
            itemFeedback.intent.putExtra("action", 7);
            items.add(itemFeedback);
            MenuItem itemVersion = new MenuItem();
            itemVersion.type = 2;
            itemVersion.subtitle = Utils.getVersionName(activity);
            itemVersion.iconRes = R.drawable.mytv_appversion;
            items.add(itemVersion);
            MenuItem sysVersion = new MenuItem();
            sysVersion.type = 2;
            sysVersion.subtitle = Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
            sysVersion.iconRes = R.drawable.myprofile_sysversion;
            items.add(sysVersion);
        }
        if (AppConfig.aboutEnabled) {
            // The about row also needs a non-empty self domain.
            if (!StringUtils.isEmpty(ItvContext.getSelfDomain())) {
                MenuItem itemAbout = new MenuItem();
                itemAbout.type = 1;
                itemAbout.titleRes = R.string.title_about;
                itemAbout.iconRes = R.drawable.mytv_about;
                itemAbout.intent = new Intent(activity, WebFrameActivity.class);
                itemAbout.intent.putExtra("action", 5);
                items.add(itemAbout);
            }
        }
        return items;
    }

    /**
     * With no USER_ID the cover view is shown and nothing else is wired, so the view fields stay
     * unset.
     */
    public void initViews(View view) {
        if (StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            view.findViewById(R.id.mytv_cover).setVisibility(View.VISIBLE);
        } else {
            TextView logo = view.findViewById(R.id.mytv_logo);
            loginGroup = view.findViewById(R.id.myitv_login_group);
            loginButton = view.findViewById(R.id.myitv_login_btn);
            // The first tap of a run posts a reset to 0 after 15000 ms. Later taps only add to the
            // count, so the count is the number of taps since the run's first tap, until the reset
            // fires.
            logo.setOnClickListener(v -> {
                if (logoTapCount == 0) {
                    new Handler().postDelayed(() -> logoTapCount = 0, 15000);
                }
                logoTapCount += 1;
            });
            loginButton.setOnClickListener(accountClickListener);
            libraryList = view.findViewById(R.id.library_list);
            loginNameText = view.findViewById(R.id.myitv_login_name_txt);
            iptvNameText = view.findViewById(R.id.myitv_iptv_name_text);
            profileImage = view.findViewById(R.id.myitv_login_myprofile_img);
            refreshMenu();
        }
    }

    /**
     * Skips all work while USER_ID is empty, because initViews left the views unset in that case.
     * Each call makes a new adapter from freshly built rows and reattaches the click listener.
     */
    public void refreshMenu() {
        if (StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            return;
        }
        menuAdapter = new MenuAdapter(activity, buildMenuItems());
        libraryList.setAdapter(menuAdapter);
        libraryList.setOnItemClickListener((adapterView, view, i, l) -> {
            // Relies on each row view's tag holding its MenuItem.
            MenuItem item = (MenuItem) view.getTag();
            if (item.type == 1) {
                // With exactly 5 logo taps a type 1 row turns login_center_onoff and isfirstlogin
                // on. With 6 it turns login_center_onoff off. Both then restart at the splash
                // screen and finish this activity.
                if (logoTapCount == 5) {
                    AppPreferences.getInstance(activity).putBoolean("login_center_onoff", true);
                    AppPreferences.getInstance(activity).putBoolean("isfirstlogin", true);
                    Intent intent = new Intent(activity, SplashActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (logoTapCount == 6) {
                    AppPreferences.getInstance(activity).putBoolean("login_center_onoff", false);
                    Intent intent = new Intent(activity, SplashActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // A row without an intent, or any row but About while logged out, goes through
                    // login first, and MenuItemCallback opens it afterwards.
                    if (item.intent == null || (!ItvContext.isLogin() && (item.titleRes != R.string.title_about))) {
                        // Intent 为空或未登录时先登录
                        requireLogin(new MenuItemCallback(item), false);
                    } else {
                        activity.startActivity(item.intent);
                        activity.overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
                    }
                }
            } else if (item.type == 2) {
                if (item.titleRes == R.string.updade) {
                    openSettings();
                } else if (item.titleRes == R.string.mytv_parental_txt) {
                    // With 5 taps the parental row flips AppConfig.testDisplay and saves it
                    // instead of toggling parental control.
                    if (logoTapCount == 5) {
                        AppConfig.testDisplay = !AppConfig.testDisplay;
                        AppPreferences.getInstance(activity).putBoolean("TEST_DISPLAY", AppConfig.testDisplay);
                    } else if (!ItvContext.isLogin()) {
                        requireLogin(new MenuItemCallback(item), false);
                    } else {
                        if (AppPreferences.getInstance(activity).isPublicParentalEnabled()) {
                            showPasswordVerifyDialog(VERIFY_PARENTAL_OFF);
                        } else {
                            showPasswordVerifyDialog(VERIFY_PARENTAL_ON);
                        }
                    }
                } else if (item.titleRes == R.string.mytv_change_password) {
                    // With 5 taps the password row shows DialogHelper's back-door dialog.
                    // Otherwise it asks for login or for the current password.
                    if (logoTapCount == 5) {
                        DialogHelper.createBackDoorDialog(activity).show();
                    } else if (!ItvContext.isLogin()) {
                        requireLogin(new MenuItemCallback(item), false);
                    } else {
                        showPasswordVerifyDialog(VERIFY_CHANGE_PASSWORD);
                    }
                } else if (item.titleRes == R.string.language
                        || item.titleRes == R.string.nt_language) {
                    // The language row checks for 5 or more taps, not exactly 5.
                    if (logoTapCount >= 5) {
                        DialogHelper.createBackDoorDialog(activity).show();
                    } else {
                        DialogHelper.createLanguageDialog(activity).show();
                    }
                } else if (item.titleRes == R.string.wifi_only_text) {
                    // Passes the stored flag as it was before this click to
                    // OfflineProxy.setSettings, then stores its inverse. Example: stored false
                    // leads to setSettings(false, …), the stored value becomes true, and the toast
                    // says wifi_only_on.
                    final boolean wifiOnly = AppPreferences.getInstance(activity)
                            .getBoolean("wifi_only_key",
                                    false);
                    OfflineProxy.setSettings(activity, wifiOnly, 1048576);
                    AppPreferences.getInstance(activity).putBoolean("wifi_only_key",
                            !wifiOnly);
                    Toast.makeText(
                            activity,
                            wifiOnly ? getString(R.string.wifi_only_off) : getString(R.string.wifi_only_on),
                            Toast.LENGTH_LONG).show();
                    menuAdapter.notifyDataSetChanged();
                }
            } else if (item.type == 3) {
                // A service that needs login only starts the login flow when the user is logged
                // out. Nothing reopens the service after login succeeds.
                if (!ItvContext.isLogin() && item.isLogin) {
                    login();
                } else {
                    if (item.isBrowse) {
                        // Browse services open their URL with the ukey parameter appended, through
                        // a system chooser. The other services open in WebFrameActivity with
                        // action 8 and the URL and name in a bundle.
                        Intent implicitIntent = new Intent();
                        implicitIntent.setAction(Intent.ACTION_VIEW);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("ukey", buildUkeyParams());
                        String url = DomainUtils2.appendParams(item.serviceUrl, params);
                        implicitIntent.setData(Uri.parse(url));
                        activity.startActivity(
                                Intent.createChooser(implicitIntent, activity.getString(R.string.choose_browser))
                        );
                    } else {
                        Intent intent = new Intent(activity, WebFrameActivity.class);
                        intent.putExtra("action", 8);
                        Bundle bundle = new Bundle();
                        bundle.putString("ServiceUrl", item.serviceUrl);
                        bundle.putString("ServiceName", item.serviceName);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                }
            }
        });
        // The header is refreshed after every rebuild, so it matches the current login state.
        refreshLoginState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.myitv_layout, container, false);
        // initViews decides whether the tab is wired up or covered, based on USER_ID.
        initViews(root);
        return root;
    }

    @Override
    public void onResume() {
        // Rebuilding on every resume shows changes made in other screens, such as login or account
        // switching.
        refreshMenu();
        super.onResume();
    }
}
