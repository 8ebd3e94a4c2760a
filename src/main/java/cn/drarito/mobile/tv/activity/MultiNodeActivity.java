/*
 * Shows the login nodes available to the user and switches the app to the chosen node, logging in
 * again when that node's login domain differs from the current one. Nodes arrive through the
 * SessionManager listener and are passed to handler as message 0; the handler callback then fills
 * the list and wires item clicks. Each login starts in loginWithCredentials, which keeps the user
 * and password in fields that loginWithStoredToken reuses for retries. Error dialogs lead either
 * to another login or to verifyLogin, depending on errorCodes. On success the node, domain and
 * per-domain credentials are saved when remembering is on, and the activity opens the license page
 * or MainActivity and finishes.
 */
package cn.drarito.mobile.tv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import config2.AppState;
import core.lib.app.main.adapter.NodeAdapter;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import scan.ScanCodes;
import cn.drarito.mobile.tv.utils.AppPreferences;
import util.StringUtils;
import cn.drarito.mobile.tv.utils.DialogHelper;
import lib.common.mobile.app.manager.SessionManager;
import core.app.client.main.login.LoginHelper;
import lib.common.mobile.app.request.LoginRequestCallback;
import config.AppConfig;
import crypto.CryptoUtil;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import json.JsonObject;

import handler.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiNodeActivity extends BaseActivity implements SessionManager.SessionListener {
    public static final long SERIAL_VERSION_UID = 0L;
    
    /**
     * Runs the node-list UI setup when onNodesLoaded sends message 0.
     */
    public MessageHandler handler;
    public ListView nodeListView;
    public ItvLoadingView loadingView;
    /**
     * Set by onNodesLoaded; list positions in the adapter index straight into this list.
     */
    public List<LoginNode> nodes;
    /**
     * Stays 0 in this class, so the post-login delay computed from it always clamps to 0.
     */
    public long startTime = 0;
    /**
     * Guards each post-login jump; when true, the success paths neither open a screen nor finish.
     */
    public boolean jumpDone = false;
    
    public final int mode = 0;
    /**
     * Region name of the clicked node, or "" after a QR login; it is persisted as current_node on
     * a successful login.
     */
    public String currentNode = null;
    /**
     * Error codes for which confirming an error dialog calls verifyLogin instead of retrying with
     * the stored account.
     */
    public List<String> errorCodes;
    /**
     * At most one error dialog is kept: each new one dismisses the previous, and onDestroy
     * dismisses the last.
     */
    public AlertDialog alertDialog = null;
    /**
     * Last credentials given to loginWithCredentials; loginWithStoredToken logs in again with
     * these.
     */
    public String userName;
    public String password;
    public LoginHelper loginDialog2;

    public MultiNodeActivity() {
        
        // The handler is built in the constructor, so it exists before onCreate starts the node
        // request whose result is posted to it.
        handler = new MessageHandler(getMultiNodeHandlerCallback());
    }

    /**
     * Only message 0 is acted on. Returning false leaves the message unconsumed by this callback.
     */
    private Handler.Callback getMultiNodeHandlerCallback() {
        return msg -> {
            if (msg.what == 0) {
                NodeAdapter adapter = new NodeAdapter(MultiNodeActivity.this, nodes);
                nodeListView.setAdapter(adapter);
                nodeListView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);

                // The click listener is attached only after the nodes have loaded, so nodes is
                // non-null whenever a position is read.
                nodeListView.setOnItemClickListener((parent, view, position, id) -> {

                    LoginNode item = nodes.get(position);
                    currentNode = item.getRegionName();
                    // Both domains are compared in normalized form, so a scheme, port or path does
                    // not make equal hosts look different.
                    if (StringUtils.isEqual(normalizeDomain(AppConfig.getLoginDomain()), normalizeDomain(item.getLoginDomainMain()))) {
                        //登录域相同 直接进入主界面

                        Intent intent = new Intent(MultiNodeActivity.this, MainActivity.class);
                        AppState.currentNode = currentNode;
                        // The node is persisted here without a new login, because the current
                        // session already belongs to this domain.
                        AppPreferences.getInstance(MultiNodeActivity.this).putString("current_node", AppState.currentNode);
                        Log.d("itvapp.multi", "new login domain：" + normalizeDomain(item.getLoginDomainMain()) + "old login domain： " + normalizeDomain(AppConfig.getLoginDomain()));
                        startActivity(intent);

                    } else {
                        // Clearing the token and recording the old domain first lets a cancelled
                        // login restore that domain through getPreviousDomain.
                        AppConfig.setToken(null);
                        AppConfig.setPreviousDomain(normalizeDomain(AppConfig.getLoginDomain()));

                        // Looked up under the raw node domain, which is the same key onSuccess
                        // writes to after setLoginDomain sets it to this value.
                        String savedUserName = getPreference(item.getLoginDomainMain(), "user_name", "");
                        String savedPassword = getPreference(item.getLoginDomainMain(), "pass_word", "");
                        String username = "";
                        String password = "";
                        // If either saved value is empty, both come from the current account; with
                        // no account, empty strings are sent.
                        if (TextUtils.isEmpty(savedUserName) || TextUtils.isEmpty(savedPassword)) {

                            Account account = AccountStore.getCurrentAccount(MultiNodeActivity.this);
                            if (account != null) {
                                username = account.getUserName();
                                password = account.getPassword();
                            }
                            // The domain must be switched before the request, since a successful
                            // login saves credentials under getLoginDomain.
                            AppConfig.setLoginDomain(item.getLoginDomainMain());
                            loadingView.setVisibility(View.VISIBLE);
                            loginWithCredentials(username, password, MultiNodeActivity.this);
                        } else {
                            username = savedUserName;
                            password = savedPassword;
                            AppConfig.setLoginDomain(item.getLoginDomainMain());
                            loadingView.setVisibility(View.VISIBLE);
                            loginWithCredentials(username, password, MultiNodeActivity.this);
                        }


                    }


                });
            }
            return false;
        };
    }

    
    
    
    // Extracts the host part of a URL; falls back to the input when nothing matches
    private String normalizeDomain(String domainStr) {
        if (null == domainStr || domainStr.trim().equals("")) {
            return null;
        }

        String domain = null;
        String regex = "(?<=//|)((\\w)+\\.)+\\w+";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(domainStr);
        if (m.find()) {
            domain = m.group();
        } else {
            domain = "";
        }
        if ("".equals(domain) || domain.length() == 0) {
            domain = domainStr;
        }
        return domain;
    }
    

    
    /**
     * Reads one value from the preference set kept for the given domain.
     */
    private String getPreference(String domain, String param, String defaultValue) {
        return AppPreferences.getInstance(this).getPreferences(domain).getString(param, defaultValue);
    }
    
    
    
    /**
     * Clears the list on a repeat call, so codes are never duplicated.
     */
    private void initErrorCodes() {
        if (errorCodes == null)
            errorCodes = new ArrayList<>();
        else
            errorCodes.clear();
        errorCodes.add("311002");
        errorCodes.add("302039");
        errorCodes.add("302018");
        errorCodes.add("302013");
        errorCodes.add("302014");
        errorCodes.add("302015");
        errorCodes.add("302016");
        errorCodes.add("302017");
    }
    

    
    
    private void initViews() {
        nodeListView = findViewById(R.id.multinode_lv);
        ImageView back = findViewById(R.id.multi_node_back_img);
        loadingView = findViewById(R.id.nodeloadingView);
        LinearLayout scanButton = findViewById(R.id.saoyisao);
        // The scan result comes back through onActivityResult under
        // ScanCodes.Request.REQUEST_CODE.
        scanButton.setOnClickListener(view -> {
            Intent intent = new Intent(MultiNodeActivity.this, CaptureActivity.class);
            startActivityForResult(intent, ScanCodes.Request.REQUEST_CODE);
        });
        back.setOnClickListener(view -> onBackPressed());
    }

    
    /**
     * Retries a login with the userName and password fields and the last saved token. It depends
     * on loginWithCredentials having filled those fields.
     */
    private void loginWithStoredToken(final Activity activity) {

        String token = AppPreferences.getInstance(activity).getString("Last_Token", null);
        MobileLogin mobileLogin = new MobileLogin(userName, password, token);
        mobileLogin.request(new LoginRequestCallback(activity, new LoginRequestCallback.Listener() {
            @Override
            public void onFailure(Throwable error) {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }

                // A replaced dialog is dismissed so that only one error dialog is on screen.
                if (null != alertDialog) {
                    alertDialog.dismiss();
                }
                alertDialog = DialogHelper.showErrorDialog(activity, error.getMessage(), new DialogHelper.ConfirmListener() {

                    @Override
                    public void onCancel(String errorCode) {
                        // On cancel this code also blanks the stored account password, so the next
                        // fallback login does not reuse it.
                        if ("302018".equals(errorCode)) {
                            AccountStore.setPassword(activity, "");
                        }
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            loadingView.setVisibility(View.GONE);
                        }
                        // Cancelling reverts to the domain recorded before the node switch.
                        AppConfig.setLoginDomain(AppConfig.getPreviousDomain());
                    }

                    @Override
                    public void onConfirm(String errorCode) {
                        // Codes in errorCodes hand off to the interactive verifyLogin flow. Any
                        // other code retries silently with the stored account, and nothing happens
                        // if there is no account.
                        if (errorCodes.contains(errorCode)) {
                            verifyLogin();
                        } else {
                            Account account = AccountStore.getCurrentAccount(MultiNodeActivity.this);
                            if (account != null) {
                                loginWithCredentials(account.getUserName(), account.getPassword(), activity);
                            }
                        }
                    }
                });

                // For this code the dialog text is swapped for the localized message, or for the
                // password_changed string when none is found.
                if ("311002".equals(error.getMessage())) {
                    String message = Globalization.getInstance().obtaionCode(activity, error.getMessage());
                    if (StringUtils.isEmpty(message)) {
                        message = getString(R.string.password_changed);
                    }
                    alertDialog.setMessage(message);
                }

            }

            @Override
            public void onSuccess(MobileLogin result) {

                
                // Only when remembering is on are the node, domain and per-domain credentials
                // written, so node clicks can skip the login next time.
                if (AppState.rememberLogin) {
                    AppState.currentNode = currentNode;
                    AppPreferences.getInstance(activity).putBoolean("isfirstlogin", false);
                    AppPreferences.getInstance(activity).putString("domain", AppConfig.getLoginDomain());
                    AppPreferences.getInstance(activity).putString("current_node", AppState.currentNode);
                    
                    AppPreferences.getInstance(MultiNodeActivity.this).putString(AppConfig.getLoginDomain(), "user_name", ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"));
                    AppPreferences.getInstance(MultiNodeActivity.this).putString(AppConfig.getLoginDomain(), "pass_word", ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD"));
                }


                
                
                long delay = 0;
                // Remaining wait = 0 minus elapsed time; with startTime 0, elapsed is the whole
                // clock value, so the delay is negative and clamps to 0.
                delay = 0 - (System.currentTimeMillis() - startTime);
                if (delay < 0) {
                    delay = 0;
                }

                new Handler().postDelayed(() -> {

                    if (!jumpDone) {
                        
                        boolean isDeclare = AppPreferences.getInstance(activity).getBoolean("declare_show", true);
                        // The license page opens only when a license URL is configured and
                        // declare_show is true; declare_show defaults to true when it was never
                        // set.
                        if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && isDeclare) {
                            Intent intent = new Intent(activity, WebFrameActivity.class);
                            intent.putExtra("action", 3);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                        }

                        finish();
                    }
                }, delay);

            }

        }));
    }

    
    /**
     * Passes login to onLoginRequired. On failure, a retry dialog calls verifyLogin again on
     * confirm, so retries repeat until success or cancel.
     */
    private void verifyLogin() {
        onLoginRequired(new LoginHelper.LoginCallback() {
            @Override
            public void failure(Throwable throwable) {
                DialogHelper.showRetryDialog(MultiNodeActivity.this, throwable.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onCancel(String errorCode) {

                    }

                    @Override
                    public void onConfirm(String errorCode) {
                        verifyLogin();
                    }
                });
            }

            @Override
            public void success() {
                // Uses the same destination rule as the token login's success path.
                if (!jumpDone) {
                    boolean isDeclare = AppPreferences.getInstance(MultiNodeActivity.this).getBoolean("declare_show", true);
                    if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && isDeclare) {
                        Intent intent = new Intent(MultiNodeActivity.this, WebFrameActivity.class);
                        intent.putExtra("action", 3);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MultiNodeActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        }, true);
    }

    
    
    
    /**
     * Parses the digits before the first dot: "302.1" gives 302 and returns true, while "301.9"
     * returns false. Input without a dot makes substring throw, and the catch returns false.
     */
    private boolean isStbVersionSupported(String stbver) {
        int pIndex = stbver.indexOf(".");

        Log.d("itvapp", "Recevied STB version " + stbver);
        try {
            int version = Integer.parseInt(stbver.substring(0, pIndex));
            if (version > 301) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    
    /**
     * Returns false for a null context or when no active network is reported.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    
    public void loginWithCredentials(String user, String password, final Activity act) {
        // Kept so that a retry (loginWithStoredToken) logs in with the same user again.
        this.userName = user;
        this.password = password;
        // The account is saved before the request, so the error dialogs' fallback to
        // getCurrentAccount retries with these credentials.
        Account account = new Account(user, password, "", "", ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0));
        AccountStore.saveAccount(this, account);
        String token = AppPreferences.getInstance(act).getString("Last_Token", null);
        MobileLogin mobileLogin = new MobileLogin(user, password, token);
        // The result goes to LoginCallback, whose failure dialog retries through
        // loginWithStoredToken.
        mobileLogin.request(new LoginRequestCallback(this, new LoginCallback(MultiNodeActivity.this, act)));
    }

    
    
    
    @Override
    public void onNodesLoaded(List<LoginNode> nodes) {
        this.nodes = nodes;
        // The list setup is deferred to the handler callback rather than run inside this listener
        // call.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void failure(Throwable throwable) {

        if (null != alertDialog) {
            alertDialog.dismiss();
        }
        // With no network, the server's error is replaced by code "300001", so the dialog reports
        // that code instead.
        if (!isNetworkAvailable(getApplicationContext())) {
            throwable = new Throwable("300001");
        }
        // Unlike the login-failure dialogs, this one is created and then shown explicitly below,
        // after its message may have been replaced.
        alertDialog = DialogHelper.createErrorDialog(this, throwable.getMessage(), new DialogHelper.ConfirmListener() {
            @Override
            public void onCancel(String errorCode) {
                // Cancel here only blanks the password; the login domain is left unchanged.
                if ("302018".equals(errorCode)) {
                    AccountStore.setPassword(MultiNodeActivity.this, "");
                }
            }

            @Override
            public void onConfirm(String errorCode) {
                if (errorCodes.contains(errorCode)) {
                    verifyLogin();
                } else {
                    Account account = AccountStore.getCurrentAccount(MultiNodeActivity.this);
                    if (account != null) {
                        loginWithCredentials(account.getUserName(), account.getPassword(), MultiNodeActivity.this);
                    }
                }
            }
        }, true);

        if ("311002".equals(throwable.getMessage())) {
            String message = Globalization.getInstance().obtaionCode(this, throwable.getMessage());
            if (StringUtils.isEmpty(message)) {
                message = getString(R.string.password_changed);
            }

            
            alertDialog.setMessage(message);
        }
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate runs.
        receiverEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_node_login);
        // Filled before the node request, so any failure dialog can already check errorCodes.
        initErrorCodes();
        // userName is still null here unless loginWithCredentials has already run.
        SessionManager.getInstance().requestNodes(this, userName);
        initViews();
    }

    @Override
    public void cancelLoginDialog() {
        try {
            // Cancels the tracked login dialog and drops the reference; any exception during
            // cancel is ignored.
            if (loginDialog2 != null && loginDialog2.isShowing()) {
                loginDialog2.cancel();
                loginDialog2 = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void setLoginDialog(LoginHelper dialog) {
        // Cancels the old dialog first, so only one login dialog is ever tracked.
        cancelLoginDialog();
        this.loginDialog2 = dialog;
    }

    /**
     * Login result listener for loginWithCredentials. activity gives access to the fields of this
     * screen; hostActivity is used for dialogs and preferences.
     */
    class LoginCallback implements LoginRequestCallback.Listener {
        final MultiNodeActivity activity;
        final Activity hostActivity;

        public LoginCallback(MultiNodeActivity activity, Activity hostActivity) {
            this.activity = activity;
            this.hostActivity = hostActivity;
        }

        @Override
        public void onFailure(final Throwable throwable) {
            if (activity.loadingView.getVisibility() == View.VISIBLE) {
                activity.loadingView.setVisibility(View.GONE);
            }

            if (null != activity.alertDialog) {
                activity.alertDialog.dismiss();
            }
            // Failures get a RetryDialogListener, whose confirm retries with the stored token
            // instead of checking errorCodes.
            activity.alertDialog = DialogHelper.showErrorDialog(hostActivity, throwable.getMessage(), new RetryDialogListener(this));
            if ("311002".equals(throwable.getMessage())) {
                String message = Globalization.getInstance().obtaionCode(hostActivity, throwable.getMessage());
                if (StringUtils.isEmpty(message)) {
                    message = activity.getString(R.string.password_changed);
                }
                
                activity.alertDialog.setMessage(message);
            }
        }

        @Override
        public void onSuccess(MobileLogin result) {
            // Same persistence rule as the token login: node, domain and per-domain credentials
            // are saved only when remembering is on.
            if (AppState.rememberLogin) {
                AppState.currentNode = activity.currentNode;
                AppPreferences.getInstance(hostActivity).putBoolean("isfirstlogin", false);
                AppPreferences.getInstance(hostActivity).putString("domain", AppConfig.getLoginDomain());
                AppPreferences.getInstance(hostActivity).putString("current_node", activity.currentNode);
                
                AppPreferences.getInstance(activity).putString(AppConfig.getLoginDomain(), "user_name", ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"));
                AppPreferences.getInstance(activity).putString(AppConfig.getLoginDomain(), "pass_word", ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD"));
            }
            
            long delay = 0;
            // Clamped to 0 as in loginWithStoredToken, because startTime is 0.
            delay = 0 - (System.currentTimeMillis() - activity.startTime);
            if (delay < 0) {
                delay = 0;
            }
            new Handler().postDelayed(() -> {
                if (!activity.jumpDone) {
                    
                    boolean isDeclare = AppPreferences.getInstance(hostActivity).getBoolean("declare_show", true);
                    if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL")) && isDeclare) {
                        Intent intent = new Intent(hostActivity, WebFrameActivity.class);
                        intent.putExtra("action", 3);
                        activity.startActivity(intent);
                    } else {
                        activity.startActivity(new Intent(hostActivity, MainActivity.class));
                    }
                    activity.finish();
                }
            }, delay);
        }
    }

    /**
     * Dialog actions for a failed credential login: cancel rolls back the domain switch, and
     * confirm retries through loginWithStoredToken.
     */
    public class RetryDialogListener implements DialogHelper.ConfirmListener {

        private final LoginCallback loginCallback;

        public RetryDialogListener(LoginCallback loginCallback) {
            this.loginCallback = loginCallback;
        }

        @Override
        public void onCancel(String errorCode) {
            if ("302018".equals(errorCode)) {
                AccountStore.setPassword(loginCallback.hostActivity, "");
            }
            // Hides the spinner that the node click or a confirm showed before the request.
            if (loginCallback.activity.loadingView.getVisibility() == View.VISIBLE) {
                loginCallback.activity.loadingView.setVisibility(View.GONE);
            }
            AppConfig.setLoginDomain(AppConfig.getPreviousDomain());
        }

        @Override
        public void onConfirm(String errorCode) {
            // Shows the spinner again before the retry; the retry's failure handler hides it.
            loginCallback.activity.loadingView.setVisibility(View.VISIBLE);
            loginCallback.activity.loginWithStoredToken(loginCallback.hostActivity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scan started from the scan button and finished with the expected result code is
        // handled.
        if (requestCode == ScanCodes.Request.REQUEST_CODE && resultCode == ScanCodes.Request.RESULT_CODE) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            try {
                // The scanned code carries encrypted JSON with domain, user and password
                String decrypted = CryptoUtil.decrypt("YOUR_QR_DECRYPT_KEY", result);
                // The decrypted text is JSON with keys d (domain), u (user) and p (password).
                JsonObject json = JsonObject.parse(decrypted);
                String scanDomain = json.getString("d");
                String scanUser = json.getString("u");
                String scanPass = json.getString("p");
                // Mirrors a node switch: the token is cleared and the old domain recorded, so a
                // cancelled login can restore it.
                AppConfig.setToken(null);
                AppConfig.setPreviousDomain(normalizeDomain(AppConfig.getLoginDomain()));
                AppConfig.setLoginDomain(scanDomain);
                // A scanned login has no node, so both the field and the persisted current_node
                // are cleared.
                currentNode = "";
                AppPreferences.getInstance(MultiNodeActivity.this).putString("current_node", "");
                loginWithCredentials(scanUser, scanPass, MultiNodeActivity.this);
            } catch (Exception e) {
                // Decryption, parsing or login-start errors are only logged; the screen stays as
                // it is.
                e.printStackTrace();
            }
        }
    }

}
