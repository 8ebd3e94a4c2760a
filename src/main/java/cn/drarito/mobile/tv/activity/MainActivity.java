/*
 * Runs the main tabbed screen. A RadioGroup navigation bar picks which MainFragment fills the
 * content frame, and the chosen fragment is tracked in currentFragment. Logins start from a local
 * broadcast, from onResume when the stored account name no longer matches accountTag, or from a
 * dialog. Connectivity changes restart the download reporter, the session manager and DLNA
 * discovery, and on set-top boxes they also request a net-area lookup. The result of that lookup
 * is broadcast back to this activity's own receiver so offline tasks can resume. onCreate sends
 * the user to the splash screen before any view or receiver is set up whenever the launch status
 * is -1.
 */
package cn.drarito.mobile.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import lib.common.framework.base.thread.ThreadPool;
import util.StringUtils;
import config.AppConfig;
import app.player.PlayQualityReport;
import lib.common.mobile.app.DeviceUtils;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import download.DownloadReporter;
import download.DownloadTaskInfo;
import core.app.client.main.login.LoginHelper;
import lib.common.mobile.app.manager.AppInitializer;
import cn.drarito.mobile.tv.utils.DialogHelper;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;
import lib.common.mobile.app.manager.LaunchStatus;
import lib.common.mobile.app.manager.SessionManager;
import cn.drarito.mobile.tv.utils.AppPreferences;
import lib.common.mobile.app.manager.UpdateChecker;
import lib.common.mobile.app.request.LoginRequestCallback;
import com.alibaba.fastjson.JSON;

import cn.drarito.dlna.manager.DLNAManager;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.epg.NetAreaRetrofitRequest;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.databinding.ActivityMainBinding;
import cn.drarito.mobile.tv.fragment.ChannelFragment;
import cn.drarito.mobile.tv.fragment.HomeFragment;
import cn.drarito.mobile.tv.fragment.LibraryFragment;
import cn.drarito.mobile.tv.fragment.MainFragment;
import cn.drarito.mobile.tv.fragment.MyTvFragment;
import cn.drarito.mobile.tv.fragment.VODFragment;
import cn.drarito.mobile.tv.fragment.WebFragment;
import cn.drarito.mobile.tv.net.NetWorkStateReceiver;
import cn.drarito.mobile.tv.service.MptRegisterService;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.viewmodel.MainViewModel;

import org.fourthline.cling.registry.Registry;

/**
 * The navigation bar reports tab changes through onCheckedChanged, and NetWorkStateReceiver
 * reports connectivity changes through onNetworkChanged.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, NetWorkStateReceiver.NetworkStateListener {

    public static final String TAG = "itvapp";

    /**
     * Set only by switchFragment. Back-key handling, login-success reloads and the home refresh in
     * onResume all read it, and it stays null until the first tab is checked.
     */
    public MainFragment currentFragment;

    public ActivityMainBinding binding;

    public MainViewModel viewModel;

    /**
     * Stored by setPendingArguments and attached only to the next channel or VOD fragment, then
     * cleared so they apply once. Other tabs leave them waiting.
     */
    public Bundle pendingArguments;

    /**
     * When true, one click on the my-tv or home tab opens a dialog and resets the flag. Switching
     * to the channel, VOD, library or community tab also resets it.
     */
    public boolean focusable = false;

    /**
     * Makes checkUpdate run at most once per activity instance, and only once the upgrade domain
     * parameter is non-empty.
     */
    public boolean updateChecked = false;

    /**
     * Becomes true after an onResume relogin succeeds where one of the names was empty. Later
     * relogins of that kind are then skipped, but a switch between two non-empty names still logs
     * in.
     */
    public boolean accountChangeHandled = false;

    /**
     * Registered as not exported in registerReceivers. The two NetArea actions are the broadcasts
     * onNetworkChanged sends after its net-area request.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.drarito.action.LOGIN".equals(intent.getAction())) {
                // The login broadcast carries the credentials as extras, and these go straight to
                // login.
                String username = intent.getStringExtra("cn.drarito.api.config.auth.USER_ID");
                String userPwd = intent.getStringExtra("cn.drarito.api.config.auth.USER_PWD");
                // Login with username and pwd
                login(username, userPwd, new LoginRequestCallback.Listener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        String text = throwable.getMessage();
                        // For example, a throwable message "timeout" gives the login_faild text
                        // followed by "(timeout)". An empty message leaves the plain text.
                        String info = getString(R.string.login_faild);
                        if (!StringUtils.isEmpty(text)) {
                            info += "(" + text + ")";
                        }
                        Toast.makeText(MainActivity.this, info, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(MobileLogin info) {
                        //login success
                        String name = AccountStore.getAccountName(context);
                        // A null name becomes "", so onResume still compares accountTag against
                        // the stored name.
                        accountTag = name == null ? "" : name;
                        updateTabs();

                        if (currentFragment != null) {
                            currentFragment.retryLoad();
                        }
                    }
                });
            } else if ("cn.drarito.action.NetArea.SUCCESS".equals(intent.getAction())) {
                OfflineTaskManager tasks = OfflineTaskManager.getInstance(MainActivity.this);
                // The current task is resumed before the pending ones.
                if (tasks.getCurrentTask() != null) tasks.resumeTask(tasks.getCurrentTask());
                tasks.resumePendingTasks(MainActivity.this);
            } else if ("cn.drarito.action.NetArea.FAILURE".equals(intent.getAction())) {
                OfflineTaskManager.getInstance(MainActivity.this).collectPendingTasks(MainActivity.this);
            }
        }
    };

    public NetWorkStateReceiver netWorkStateReceiver = null;

    public final Context context = this;

    public long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips inflation and receiver registration. netWorkStateReceiver therefore
        // stays null, and onDestroy unregisters nothing.
        if (LaunchStatus.getInstance().getStatus() == -1) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Snapshot of the account name. onResume compares it with the store to notice an account
        // changed elsewhere.
        accountTag = AccountStore.getAccountName(this);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The view model has to exist before initViews, because initViews calls openDetail on it.
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        initViews(getIntent());
        registerReceivers();

        // The MPT register service is started only on set-top boxes and is stopped again in the
        // exit path of onKeyDown.
        if (DeviceUtils.isStb(this)) {
            //start mqtt
            Intent intent = new Intent(this, MptRegisterService.class);
            startService(intent);
        }

        AppInitializer.getInstance().init();

        // Started here, then stopped or restarted by onNetworkChanged as connectivity comes and
        // goes.
        DownloadReporter.start(this);
    }

    private void initViews(Intent intent) {
        // The listener is attached before check is called, so the check below fires
        // onCheckedChanged and shows the first fragment.
        binding.navigationBar.setOnCheckedChangeListener(this);

        AppPreferences.getInstance(this).init();

        // An "ID" extra holds the radio id of the tab to open. Without it, the home tab is
        // checked.
        boolean has = intent != null && intent.hasExtra("ID");
        if (has) {
            int id = intent.getIntExtra("ID", R.id.radio_home);
            binding.navigationBar.check(id);
        } else
            binding.navigationBar.check(R.id.radio_home);

        // These click listeners run in addition to the checked-change callback, and they act only
        // while focusable is true.
        binding.radioMyItv.setOnClickListener(v -> {
            if (focusable) {
                showLoginDialog();
                focusable = false;
            }
        });

        binding.radioHome.setOnClickListener(v -> {
            if (focusable) {
                DialogHelper.createDialog(this).show();
                focusable = false;
            }
        });

        // Runs on every initViews call, so both the launch intent and each new intent are passed
        // to openDetail.
        if (intent != null) {
            viewModel.openDetail(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The same binding root is reattached and initViews runs again. If the requested tab is
        // already checked, RadioGroup.check fires no change, and the current fragment stays.
        this.applyLanguage();
        setContentView(binding.getRoot());
        initViews(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A case-insensitive mismatch counts as an account change. For example, accountTag "alice"
        // against stored "" makes isRelogin true, while "alice" against "bob" leaves it false.
        if (accountTag != null && !accountTag.equalsIgnoreCase(AccountStore.getAccountName(this))) {
            boolean isRelogin = false;
            if (StringUtils.isEmpty(AccountStore.getAccountName(this))
                    || StringUtils.isEmpty(accountTag)) {
                isRelogin = true;
            }

            // A switch between two non-empty names always logs in. A relogin involving an empty
            // name runs only until one success sets accountChangeHandled.
            if (!isRelogin || !accountChangeHandled) {
                boolean finalIsRelogin = isRelogin;
                loginWithSavedAccount(new LoginRequestCallback.Listener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        // Only this exact failure message clears the saved account and calls
                        // handleLoginRequired. Every other failure is ignored here.
                        if ("311002".equals(throwable.getMessage())) {
                            Toast.makeText(context, R.string.password_changed, Toast.LENGTH_LONG).show();
                            AccountStore.clearAccount(context);
                            handleLoginRequired(null, true, false);
                        }
                    }

                    @Override
                    public void onSuccess(MobileLogin info) {
                        if (currentFragment != null) {
                            currentFragment.retryLoad();
                        }

                        // The account-changed toast appears only for a switch between two named
                        // accounts.
                        if (!finalIsRelogin) {
                            Toast.makeText(context, R.string.account_had_change_tips, Toast.LENGTH_LONG).show();
                        } else {
                            accountChangeHandled = true;
                        }
                    }
                });
            }
        }

        if (!updateChecked) {
            // The update check is deferred until the upgrade domain parameter has been loaded,
            // then runs once.
            if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.UPGRADE"))) {
                updateChecked = true;
                checkUpdate();
            }
        }

        updateTabs();
        applyLanguage();
        // If HOME_URL became available after a native HomeFragment was shown, showHome replaces it
        // with the web home.
        if (currentFragment instanceof HomeFragment && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.HOME_URL"))) {
            showHome();
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are unregistered together, keyed on the network receiver. The action
        // receiver is nulled so it cannot be reused.
        if (netWorkStateReceiver != null) {
            unregisterReceiver(netWorkStateReceiver);
            netWorkStateReceiver = null;

            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_home) {
            // Home goes through showHome, which chooses between the native and the web home.
            showHome();
            return;
        } else {
            MainFragment mainFragment = null;
            if (checkedId == R.id.radio_channel) {
                mainFragment = createFragment(ChannelFragment.class);
                // Arguments from setPendingArguments are handed to this fragment and then dropped.
                if (pendingArguments != null) {
                    mainFragment.setArguments(pendingArguments);
                    pendingArguments = null;
                }
                focusable = false;
            } else if (checkedId == R.id.radio_vod) {
                mainFragment = createFragment(VODFragment.class);
                if (pendingArguments != null) {
                    mainFragment.setArguments(pendingArguments);
                    pendingArguments = null;
                }
                focusable = false;
            } else if (checkedId == R.id.radio_library) {
                mainFragment = createFragment(LibraryFragment.class);
                focusable = false;
            } else if (checkedId == R.id.radio_myitv) {
                // focusable is not reset for my-tv, so a later click on this tab can still open
                // the login dialog.
                mainFragment = createFragment(MyTvFragment.class);
            } else if (checkedId == R.id.radio_community) {
                mainFragment = createFragment(WebFragment.class);
                focusable = false;
                Bundle bundle = new Bundle();
                // The community tab doubles as an about tab. If its label equals the title_about
                // text, the web fragment opens ACTION_SELF. Otherwise it opens the community page.
                if (getString(R.string.title_about).equalsIgnoreCase(binding.radioCommunity.getText().toString())) {
                    bundle.putInt("action", WebFragment.ACTION_SELF);
                    bundle.putString("title", getString(R.string.title_about));
                } else {
                    bundle.putInt("action", WebFragment.ACTION_COMMUNITY);
                    bundle.putString("title", getString(R.string.title_community));
                }
                mainFragment.setArguments(bundle);
            }

            switchFragment(mainFragment);
        }
    }

    public <T extends MainFragment> T createFragment(Class<T> fragmentClass) {
        // Instantiates through the fragment manager's FragmentFactory by class name. The default
        // factory needs a public no-argument constructor, and the cast is unchecked.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), fragmentClass.getName());
        return (T) fragment;
    }

    public void loginWithSavedAccount(LoginRequestCallback.Listener callback) {
        // With no saved account, login is called with empty name and password strings.
        String name = "";
        String pwd = "";
        Account account = AccountStore.getCurrentAccount(this);
        if (account != null) {
            name = account.getUserName();
            pwd = account.getPassword();
        }

        login(name, pwd, callback);
    }

    public void updateTabs() {
        // VOD visibility is decided only once an AAA domain is set. The tab shows when ROOT_VOD_ID
        // is non-empty and not "-1", and hiding it while checked moves the selection to home.
        if (!StringUtils.isEmpty(ItvContext.getAAADomain())) {
            String rootId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
            if (!StringUtils.isEmpty(rootId) && !rootId.equals("-1")) {
                binding.radioVod.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.radio_vod).setVisibility(View.GONE);
                if (binding.navigationBar.getCheckedRadioButtonId() == R.id.radio_vod) {
                    binding.navigationBar.check(R.id.radio_home);
                }
            }
        }
        boolean stb = DeviceUtils.isStb(this);
        // On set-top boxes, library is always shown and community is hidden only when the SELF
        // domain is set. Otherwise library is hidden, and community needs the COMMUNITY domain, a
        // logged-in state and AppConfig.communityEnabled.
        if (stb) {
            String self = ItvContext.getParm("cn.drarito.api.config.domain.SELF");
            if (!StringUtils.isEmpty(self)) {
                binding.radioCommunity.setVisibility(View.GONE);
            }
            binding.radioLibrary.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.radio_library).setVisibility(View.GONE);

            boolean showCommunity = !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY")) && ItvContext.isLogin() && AppConfig.communityEnabled;
            if (showCommunity) {
                binding.radioCommunity.setVisibility(View.VISIBLE);
            } else {
                binding.radioCommunity.setVisibility(View.GONE);
                if (binding.navigationBar.getCheckedRadioButtonId() == R.id.radio_community) {
                    binding.navigationBar.check(R.id.radio_home);
                }
            }
        }
    }

    public FrameLayout getH5Frame() {
        return binding.h5Frame;
    }

    public void setPendingArguments(Bundle bundle) {
        pendingArguments = bundle;
    }

    public void checkTab(int id) {
        // Ids of zero or less are ignored. setChecked on a radio inside the group triggers
        // onCheckedChanged.
        if (id > 0) {
            RadioButton radioButton = findViewById(id);
            radioButton.setChecked(true);
        }
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public Fragment getFragment() {
        return currentFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance to consume back: VOD's own back handling, or WebView
        // history. Only after that does the double-press exit apply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.d(TAG, currentFragment.getClass().getName());
                // VOD is matched by exact class name, so a subclass would not match, while
                // WebFragment is matched with instanceof.
                if (currentFragment.getClass().getName().equals(VODFragment.class.getName())) {
                    if (((VODFragment) currentFragment).handleBackPress())
                        return true;
                } else if (currentFragment instanceof WebFragment) {
                    if (((WebFragment) currentFragment).goBackInWebView())
                        return true;
                }

                // Two presses within 2000 ms exit. For example, a press at 10000 ms shows the
                // toast, a press at 11500 ms exits, and a press at 12500 ms would only show the
                // toast again.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), getString(R.string.exit_txt), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Exit order: report a download exit on set-top boxes, stop sessions, release
                    // preferences, stop push and the MPT service, stop the reporter, then finish.
                    // System.exit ends the whole process.
                    if (DeviceUtils.isStb(this)) {
                        DownloadTaskInfo taskInfo = OfflineTaskManager.getInstance(this).getCurrentTask();
                        if (taskInfo != null) {
                            DownloadReporter.buildReport(this, taskInfo, PlayQualityReport.PlayAction.downloadExit);
                        }
                    }
                    SessionManager.getInstance().stop();
                    AppPreferences.getInstance(this).release();
                    Log.d(TAG, "Home exit，cancel mqtt register");
                    // cancel mqtt register
                    PushService.stopPush(this);

                    //stop mqtt register service
                    Intent intent = new Intent(this, MptRegisterService.class);
                    stopService(intent);

                    DownloadReporter.stop();
                    finish();
                    System.exit(0);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showHome() {
        MainFragment mainFragment = null;
        // An empty HOME_URL gives the native HomeFragment. Otherwise a WebFragment is built with
        // ACTION_HOME and the home tab title.
        if (StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.HOME_URL"))) {
            mainFragment = createFragment(HomeFragment.class);
        } else {
            mainFragment = createFragment(WebFragment.class);
            Bundle bundle = new Bundle();
            bundle.putInt("action", WebFragment.ACTION_HOME);
            bundle.putString("title", getString(R.string.main_tab_home));
            mainFragment.setArguments(bundle);
        }

        switchFragment(mainFragment);
    }

    private void login(String name, String pwd, LoginRequestCallback.Listener callback) {
        Logger.d(TAG, "login " + name);
        // The token saved under "Last_Token" is sent with the credentials, or null if none is
        // stored.
        String lastToken = AppPreferences.getInstance(this).getString("Last_Token", null);
        // The wrapper refreshes accountTag and the tabs before the caller's onSuccess runs. A null
        // callback is allowed on both paths.
        new MobileLogin(name, pwd, lastToken).request(new LoginRequestCallback(this, new LoginRequestCallback.Listener() {
            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }

            @Override
            public void onSuccess(MobileLogin info) {
                Logger.d(TAG, "loginSuccess " + accountTag);
                /**
                 * 登录成功获取用户名要增加容错
                 */
                String name = AccountStore.getAccountName(context);
                accountTag = name;
                accountTag = name == null ? "" : name;
                updateTabs();
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }
        }));
    }

    private void switchFragment(MainFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // commit is asynchronous, so currentFragment points to the new fragment before the
        // transaction has actually run.
        ft.replace(R.id.content, fragment);
        ft.commit();
        currentFragment = fragment;
    }

    private void registerReceivers() {
        netWorkStateReceiver = new NetWorkStateReceiver();
        netWorkStateReceiver.setNetworkStateListener(this);
        IntentFilter filter = new IntentFilter();
        // The system connectivity action drives onNetworkChanged through NetWorkStateReceiver.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWorkStateReceiver, filter);

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("cn.drarito.action.LOGIN");
        receiverFilter.addAction("cn.drarito.action.NetArea.SUCCESS");
        receiverFilter.addAction("cn.drarito.action.NetArea.FAILURE");
        ContextCompat.registerReceiver(this, actionReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void checkUpdate() {
        Logger.d(TAG, "login success,start to update");

        UpdateChecker update = new UpdateChecker(this);
        // The action string is passed to UpdateChecker.check as given.
        update.check("cn.drarito.intent.action.BOOTCOMPLETED");
    }

    private void showLoginDialog() {
        // On failure, a retry dialog shows the error message. Confirming reopens this login
        // dialog, and cancelling does nothing. On success, the current fragment reloads.
        DialogHelper.createLoginDialog(this, new LoginHelper.LoginCallback() {

            @Override
            public void failure(Throwable throwable) {
                DialogHelper.showRetryDialog(MainActivity.this, throwable.getMessage(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm(String username) {
                        showLoginDialog();
                    }

                    @Override
                    public void onCancel(String username) {

                    }
                });
            }

            @Override
            public void success()

            {
                //refresh
                currentFragment.retryLoad();
            }

        }, true

        ).

                show();

    }

    @Override
    public void onNetworkChanged(int oldState, int newState) {
        Logger.d(TAG, "net onChange" + oldState + "," + newState);
        // A state of 0 means no network, so the reporter stops. Any other state restarts it.
        if (newState == 0) {
            DownloadReporter.stop();
        } else {
            DownloadReporter.start(this);
        }

        // Runs only on set-top boxes, when connected and when the state actually changed. Cached
        // play URLs are cleared first.
        if (DeviceUtils.isStb(this) && newState != 0 && oldState != newState) {
            PlayUrl.forceClear();
            /**
             * 检测网络变化提示
             */
            String netWorkTipsStr = ItvContext.getParm("cn.drarito.api.config.parm.NETWORD_CHANGE_TIPS");
            if (!StringUtils.isEmpty(netWorkTipsStr)) {
                String lang = AppPreferences.getInstance(this).getString("language", "en");
                // The tips parameter is a JSON object keyed by language code, and the saved
                // language defaults to "en". For example, {"en":"Network changed"} gives "Network
                // changed" for English.
                netWorkTipsStr = JSON.parseObject(netWorkTipsStr).getString(lang);
                // An oldState of -1 suppresses the toast.
                if (!StringUtils.isEmpty(netWorkTipsStr) && oldState != -1) {
                    Toast.makeText(context, netWorkTipsStr, Toast.LENGTH_LONG).show();
                }
            }

            //网络通知接口注册
            NetAreaRetrofitRequest.setNeedRequest(true);
            new NetAreaRetrofitRequest().request(new IRequest.AbsCallback() {
                @Override
                public void success(IRequest request) {
                    super.success(request);
                    // The previous net area type has to be recorded before AppConfig.netAreaType
                    // is overwritten.
                    PlayQualityReport.getInstance().setNatType(AppConfig.netAreaType);
                    AppConfig.netAreaType = ((NetAreaRetrofitRequest) request).getNetAreaType();
                    // This success broadcast reaches actionReceiver, which resumes offline tasks.
                    // RESTART_PLAY is a separate broadcast sent after it.
                    sendBroadcast(new Intent("cn.drarito.action.NetArea.SUCCESS"));
                    sendBroadcast(new Intent("cn.drarito.RESTART_PLAY"));
                    Logger.d(TAG, "net change send cn.drarito.RESTART_PLAY");
                }

                @Override
                public void failure(IRequest request, Throwable throwable) {
                    //发送失败
                    sendBroadcast(new Intent("cn.drarito.action.NetArea.FAILURE"));
                    super.failure(request, throwable);
                }
            });
        }

        // On any connected state, the session manager is restarted, and the DLNA UPnP registry is
        // emptied and dropped before initConnection rebuilds it.
        if (newState != 0) {
            Log.d("itvapp.remote", System.currentTimeMillis() / 1000 + "home start to broadcast serviceSmartManager.getInstance().startSearch()");
            SessionManager.getInstance().stop();
            SessionManager.getInstance().start(context);

            DLNAManager mManager = ((Application)getApplication()).getDlnaManager();

            if (mManager != null) {
                if (mManager.getUpnpService() != null) {
                    mManager.getUpnpService().getRegistry().removeAllLocalDevices();
                    mManager.getUpnpService().getRegistry().removeAllRemoteDevices();
                    mManager.setUpnpService(null);
                }

                mManager.initConnection();
            }
        } else if (newState == 0) {
            Log.d("itvapp.smart", "smartService stop");
            // With no network, the session service is stopped and the DLNA devices and service are
            // cleared.
            SessionManager.getInstance().stop();//没网时停止smart服务

            DLNAManager mManager = ((Application)getApplication()).getDlnaManager();

            if (mManager != null) {
                // The control-point registry is shut down on a pool thread so the network callback
                // does not wait for it. The registry is looked up inside the task.
                ThreadPool.getExecutor().execute(() -> {
                    Registry registry = mManager.getControlPoint() == null ? null : mManager.getControlPoint().getRegistry();
                    if (registry != null) {
                        registry.shutdown();
                    }
                });

                if (mManager.getUpnpService() != null) {
                    mManager.getUpnpService().getRegistry().removeAllLocalDevices();
                    mManager.getUpnpService().getRegistry().removeAllRemoteDevices();
                    mManager.setUpnpService(null);
                }
            }
        }
    }
}
