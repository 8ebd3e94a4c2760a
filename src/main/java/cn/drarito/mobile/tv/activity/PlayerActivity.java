/*
 * Plays one video at a time full screen through the shared PlayerManager and reacts to its events,
 * registering itself for video-change, buffer, completion and error callbacks. A start runs from
 * onCreate or onNewIntent into preparePlay, which picks the video and resume position, and then
 * into startVideo. startVideo runs the channel-type, mobile-data, connectivity and parental-lock
 * gates before it releases the old playback, starts the new one and rebuilds the controller. Every
 * overlay (controller, lock, share, speed test, restart) sits in the single container fragment
 * tagged "CONTAINER", so showing one replaces another. onPause releases the player and keeps the
 * video in pendingVideo for onResume to replay, while onError turns error and display codes into
 * delayed retries, login checks, an engine switch or an error dialog.
 */
package cn.drarito.mobile.tv.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.device.NetworkUtils;
import util.StringUtils;
import model.ChannelType;
import media.PlayState;
import content.ContentType;
import cn.drarito.framework.vedio.exception.VideoException;
import listener.OnBufferListener;
import listener.OnCompleteListener;
import listener.OnErrorListener;
import listener.OnVideoChangeListener;
import service.PlayerService;
import app.player.PlayQualityReport.PlaySource;
import app.player.PlayerManager;
import config.AppConfig;
import lib.common.mobile.app.DeviceUtils;
import callback.PlayContinueCallback;
import core.lib.client.app.settings.PlayConfig;
import cn.drarito.mobile.tv.utils.DialogHelper;
import core.lib.client.app.util.PlayHelper;
import lib.common.mobile.app.manager.SessionManager;
import cn.drarito.mobile.tv.utils.AppPreferences;
import core.app.client.main.login.LoginHelper;
import cn.drarito.mobile.tv.widget.MessageDialog;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment;
import cn.drarito.mobile.tv.fragment.player.PLockFragment;
import cn.drarito.mobile.tv.fragment.player.PRestartFragment;
import cn.drarito.mobile.tv.fragment.player.ShareFragment;
import cn.drarito.mobile.tv.fragment.player.SpeedTestFragment;
import cn.drarito.mobile.tv.web.helper.FragmentFactory;

import java.text.DecimalFormat;

/**
 * 播放器页面
 */
public class PlayerActivity extends BaseActivity implements OnVideoChangeListener, OnBufferListener, OnCompleteListener, OnErrorListener, PlayHelper.PlayCallback {

    public static final String TAG                = "PlayerActivity";
    /**
     * Extra key for the serialized VideoBaseInfo to play. preparePlay reads it, and each replay in
     * this class (restartVideo, the login, password and network retries) writes currentVideo under
     * it.
     */
    public static final  String VEDIO_EXTRA        = "PARM_VEDIO";

    /**
     * Extra key for an int start position. preparePlay reads it with 0 as the default, and
     * startVideo passes it to the player as "PLAY_POSITION" only when it is above 0, so a missing
     * extra means a start with the continue-watching callback instead.
     */
    public static final String RESUME_POSITION_EXTRA = "PARM_RESUME_POSITION";

    /**
     * Tag of the one fragment in R.id.player_container. showFragment and NetChangeReceiver replace
     * under it, while removeControllerFragment, dispatchKeyEvent and onBackPressed look up the
     * literal "CONTAINER", which must stay equal to this value.
     */
    public static final String CONTAINER_TAG      = "CONTAINER";
    /**
     * Extra key for a PlayContinueCallback.ContinueTag, which preparePlay reads only while
     * continueType is still null.
     */
    public static final  String CONTINUE_TAG_EXTRA = "continueTag";
    /**
     * Assigned once in the constructor from PlayerManager.getInstance(); its getState() hub is
     * where this activity's four listeners are added and removed.
     */
    public PlayerManager  playerManager;
    public SurfaceView surfaceView         = null;
    public View        loadingView         = null;
    /**
     * Read only by onResume: when true and the resumed video's type value is 1, the lock fragment
     * is shown over the replay.
     */
    public boolean     lockEnabled         = false;
    public NetChangeReceiver netChangeReceiver   = null;
    /**
     * The video this activity treats as playing. preparePlay sets it from the intent extra,
     * onVedioChange sets it for a VideoDetailInfo, and the next-playback dialog sets it to the
     * next schedule; replays, the controller factory and the error text all read it.
     */
    public VideoBaseInfo  currentVideo     = null;
    /**
     * Counts completed buffering (progress 100) while the engine state is PLAYING; onProgress
     * resets it to 0 whenever progress is below 100.
     */
    public int            bufferCount      = 0;
    /**
     * Gate read by tryParentalLock. onNewIntent sets it to true, and only the password dialog
     * clears it, for a single replay.
     */
    public boolean        needParentalCheck = true;
    /**
     * 缓冲时是否显示加载提示
     */
    public boolean tipsEnabled = false;

    /**
     * Set when startVideo stops on a mobile-data-only device, so the next start passes that gate.
     * NetChangeReceiver clears it once Wi-Fi or Ethernet connects, so a later return to mobile
     * data stops at the gate again.
     */
    public boolean mobileWarned = false;

    /**
     * Built by onError on first need and reused for later errors. Its retry button sets it back to
     * null, and NetChangeReceiver replays when it exists but is not showing.
     */
    public AlertDialog errorDialog = null;

    /**
     * Controls the continue-watching prompt. preparePlay sets it once, and after that only the
     * PlayContinueCallback lambda from startVideo changes it, so later replays reuse the last
     * choice.
     */
    public PlayContinueCallback.ContinueTag             continueType;
    /**
     * 是否检查过登录
     */
    public boolean                                  loginChecked   = false;
    /**
     * 暂停时正在播放的节目，恢复时重新播放
     */
    public VideoBaseInfo                            pendingVideo   = null;
    public String epgDomain = null;                   //待登录认证的域名
    public String nodeId = null;                      //待登录认证的NodeID

    /**
     * Controller overlay built by FragmentFactory for currentVideo. It is null before the first
     * build or when the factory returns null, so most callers check it; the schedule branch of
     * onResume reads it directly and needs it set.
     */
    public AbsPControllerFragment controllerFragment;
    public WifiManager.MulticastLock multicastLock = null;   //组播锁
    /**
     * Receiver for suspend, program-offline and ProgramId-specific restart broadcasts; it is
     * registered in onResume and dropped in onPause.
     */
    public ProgramEventReceiver programReceiver;

    /**
     * Created with the activity, so it runs on the thread that built the activity. It carries the
     * refresh tasks and the delayed retries from startVideo and onError.
     */
    public Handler handler = new Handler();

    public PlayerActivity() {
        super();
        playerManager = PlayerManager.getInstance();

    }

    public void setLockEnabled(boolean lockEnabled) {
        this.lockEnabled = lockEnabled;
    }

    /**
     * Statistics view; onCreate makes it visible and starts its refresh only when
     * AppConfig.debugInfoEnabled is set.
     */
    public TextView debugView;

    /**
     * 添加播放器监听器
     */
    private void addPlayerListeners() {
        // Called from both onNewIntent and onResume, and undone by removePlayerListeners in
        // onPause and finish.
        PlayerService eventHub = playerManager.getState();
        eventHub.addOnVideoChangeListener(this);
        eventHub.addOnBufferListener(this);
        eventHub.addOnCompleteListener(this);
        eventHub.addOnErrorListener(this);
    }

    /**
     * The lock is created on first use and then reused, and acquire runs only when the lock is not
     * already held. Any exception is printed and swallowed, so a failure here does not stop the
     * start.
     */
    private void acquireMulticastLock() {
        try {
            if (multicastLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
                multicastLock = wifiManager.createMulticastLock("multicast.avcit");
            }
            if (multicastLock != null && !multicastLock.isHeld()) {
                multicastLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动父母锁检查
     *
     * @return true表示弹出的锁屏对话框
     */
    private boolean tryParentalLock(VideoBaseInfo info) {

        // Cleared only while the password dialog replays the video it just unlocked, so that
        // replay is not blocked a second time.
        if (!needParentalCheck) {
            return false;
        }

        // Schedules and linked VOD children are checked against their parent's lock setting. The
        // cast below needs the checked object to be a VideoDetailInfo.
        switch (info.getType()) {
            case SCHEDULE:
            case LINK_VOD_CHILD:
                if (info.getParent() != null) {
                    info = info.getParent();
                }
                break;
        }

        // Returning true makes startVideo stop before any playback starts. The dialog replays
        // currentVideo itself once the password matches.
        if (AppPreferences.getInstance(this).isParentalLocked((VideoDetailInfo) info)) {
            showParentalDialog();
            return true;
        }
        return false;
    }

    /**
     * Releases only a lock that is held, so a releasePlayer call with no lock does nothing here.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    /**
     * Cached by updateStatsText: it is fetched from NetworkUtils while empty and reused on each
     * later refresh.
     */
    public String localIp;

    /**
     * 检查登录
     */
    private void checkLogin() {
        // The EPG domain and node ID are saved before the login prompt so that success can compare
        // them with the values after login.
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
        // Set before prompting, so a later 202012 error, or a 202011 error while not logged in,
        // makes onError finish the activity instead of calling checkLogin again.
        loginChecked = true;
        onLoginRequired(new LoginHelper.LoginCallback() {

            @Override
            public void success() {
                // When the domain and node ID are unchanged, the video is replayed through the
                // activity's own intent with VEDIO_EXTRA overwritten, so the resume-position and
                // continue-tag extras of that intent are kept. Any change finishes the activity
                // instead.
                if (epgDomain.equals(ItvContext.getEpgDomain()) && nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
                    Intent intent = PlayerActivity.this.getIntent();
                    intent.putExtra(VEDIO_EXTRA, currentVideo);
                    preparePlay(intent);
                    PlayerActivity.this.cancelLoginDialog();
                } else {
                    PlayerActivity.this.finish();
                }
            }

            @Override
            public void failure(Throwable e) {
                // Confirm ends the activity. Cancel calls checkLogin again, which prompts once
                // more and repeats for as long as the user keeps cancelling.
                DialogHelper.showMessage(PlayerActivity.this, e.getMessage(), new DialogHelper.ConfirmListener() {

                    @Override
                    public void onConfirm(String data) {
                        finish();
                    }

                    @Override
                    public void onCancel(String data) {
                        checkLogin();
                    }

                });
            }

        }, true);
    }

    /***
     * 清空控制器
     */
    private void removeControllerFragment() {

        // Removes whatever fragment holds the container tag, which may be the lock, share,
        // speed-test or restart fragment rather than the controller; controllerFragment keeps its
        // reference. commit() only schedules the removal, so it takes effect after the current
        // call returns.
        Fragment container = getSupportFragmentManager().findFragmentByTag("CONTAINER");
        if (container != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(container);
            ft.commit();
        }

    }

    /**
     * 检查播放参数
     *
     * @param parmsIntent
     */
    private void preparePlay(Intent parmsIntent) {
        // Chooses the video in three cases. A null intent replays currentVideo from 0, or its
        // parent when currentVideo is a SCHEDULE, and requires currentVideo to be set. An intent
        // without the video extra keeps currentVideo, while one with it makes that video current.
        // For example, restartVideo on a VOD at 90000 passes both extras, so the same VOD starts
        // again at 90000.
        Logger.d(TAG, "preparePlay");
        VideoBaseInfo info;
        int resumePosition = 0;
        if (parmsIntent == null) {

            if (currentVideo.getType() == ContentType.SCHEDULE) {
                info = currentVideo.getParent();
            } else {
                info = currentVideo;
            }

        } else {
            info = (VideoBaseInfo) parmsIntent.getSerializableExtra(VEDIO_EXTRA);
            if (currentVideo != null && info == null) {
                info = currentVideo;
            } else {
                currentVideo = info;
            }
            resumePosition = parmsIntent.getIntExtra(RESUME_POSITION_EXTRA, 0);
        }
        if (info == null) {
            // With no video from any source, the failure goes through onError like any other play
            // error.
            onError(VideoException.createException(1, 651, 651));
        } else {
            // Assigned only while still null. An intent without the extra leaves it null, so the
            // next intent is read again; a null intent sets NOCONTINUE.
            if (continueType == null) {
                if (parmsIntent != null) {
                    continueType = (PlayContinueCallback.ContinueTag) parmsIntent.getSerializableExtra(CONTINUE_TAG_EXTRA);
                } else {
                    continueType = PlayContinueCallback.ContinueTag.NOCONTINUE;
                }
            }
            startVideo(info, resumePosition);
        }
    }

    /**
     * 注册接收机
     */
    private void registerReceivers() {

        // Called from onResume and paired with unregisterReceivers in onPause, with new receiver
        // objects each time. Both receivers hear the restart action: NetChangeReceiver acts when
        // there is no ProgramId, and ProgramEventReceiver acts when the ProgramId matches. Because
        // they are registered as not exported, other apps' broadcasts are not delivered, while
        // system connectivity broadcasts still are.
        netChangeReceiver = new NetChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("cn.drarito.RESTART_PLAY");
        ContextCompat.registerReceiver(this, netChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        programReceiver = new ProgramEventReceiver();
        final IntentFilter programFilter = new IntentFilter();
        programFilter.addAction("cn.drarito.Program.Offline");
        programFilter.addAction("smart_suspend_broadcast_enter");
        programFilter.addAction("cn.drarito.RESTART_PLAY");
        ContextCompat.registerReceiver(this, programReceiver, programFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 释放播放器
     *
     * @param context
     */
    private void releasePlayer(Context context) {

        // Stops the current playback, hides the surface until startVideo or restartVideo shows it
        // again, and lets go of the multicast lock. onPause, onError and the schedule end dialog
        // use it.
        Bundle config = new Bundle();
        config.putBoolean("isReleasePlay", true);
        playerManager.release();
        surfaceView.setVisibility(View.GONE);
        // 释放多播锁
        releaseMulticastLock();
    }

    /**
     * Mirror of addPlayerListeners. onPause skips it when the session was kicked, leaving the
     * listeners in place.
     */
    private void removePlayerListeners() {
        PlayerService eventHub = playerManager.getState();
        eventHub.removeOnVideoChangeListener(this);
        eventHub.removeOnBufferListener(this);
        eventHub.removeOnCompleteListener(this);
        eventHub.removeOnErrorListener(this);
    }

    /**
     * Refreshes the statistics text and re-posts itself every 1000 ms. onCreate starts it only in
     * debug mode, and finish and onDestroy remove it.
     */
    public Runnable statsRefreshTask = new Runnable() {

        @Override
        public void run() {
            updateStatsText();
            if (handler != null) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Started on every onCreate. It re-posts itself every 1000 ms only while the player returns
     * status info, so the first null result ends the loop.
     */
    public Runnable speedRefreshTask = new Runnable() {

        @Override
        public void run() {
            PlayStatusInfo info = player.PlayerManager.getInstance().getPlayStatusInfo();
            if (info!=null) {
                info.setSpeed(info.getSpeed());
                if (handler != null) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * 播放数据统计
     */
    private void updateStatsText() {
        // Builds an HTML block from the latest play status and shows it in debugView; nothing
        // changes when no status is available. Bitrate is divided by 1000 and speed by 1024, with
        // unparsable values read as 0, so a bitrate of "2500000" shows as 2500k and a speed of
        // "524288" shows as 512.
        final PlayStatusInfo info = player.PlayerManager.getInstance().getPlayStatusInfo();
        if (info == null) {
            return;
        }
        final String bitrate = String.valueOf(info.getBitrate());
        String speed = String.valueOf(info.getSpeed());
        String cdn = info.getCdn();
        float packageLoss = StringUtils.parseFloat(info.getLostRateLastSec());
        // The percent pattern multiplies by 100 and keeps up to two decimals, so a loss rate of
        // 0.0123 shows as 1.23%.
        DecimalFormat df = new DecimalFormat("#.##%");
        StringBuilder sb = new StringBuilder();
        sb.append("Content Bitrate:").append(" <font color=#01b9ff>")
          .append(StringUtils.parseLong(bitrate, 0L) / 1000).append("k</font>");
        sb.append(" <br/> Speed(kbps):").append(" <font color=#01b9ff>")
          .append(StringUtils.parseLong(speed, 0L) / 1024).append("</font>");
        sb.append(" <br/> Lost Percentage(%):").append(" <font color=#01b9ff>")
          .append(df.format(packageLoss)).append("</font>");
        sb.append(" <br/> CDN:").append(" <font color=#01b9ff>").append(cdn)
          .append("</font>");
        // The local address is looked up once and then reused, while the external address is read
        // from ItvContext on every refresh.
        if (StringUtils.isEmpty(localIp)) {
            localIp = NetworkUtils.getLocalIp();
        }
        sb.append(" <br/>IP:").append("<font color=#ff33cc>").append(localIp)
          .append("</font>");
        sb.append(" <br/>外网IP:").append("<font color=#ff33cc>")
          .append(ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"))
          .append("</font>");
        // Shows which engine AppConfig.exoPlayerEnabled selects; onError can switch that flag off
        // at run time.
        if (AppConfig.exoPlayerEnabled) {
            sb.append("<br/> PlayerType:").append("<font color=#ff33cc>")
                    .append("Exo").append("</font>");
        }else {
            sb.append("<br/> PlayerType:").append("<font color=#ff33cc>")
                    .append("Mp").append("</font>");

        }
        if (debugView != null) {
            debugView.setText(Html.fromHtml(sb.toString()));
        }
    }

    /**
     * 显示父母锁
     */
    private void showParentalDialog() {

        // Password prompt that holds the video until the account password is entered. It cannot be
        // dismissed by back or an outside touch, and No finishes the activity.
        final View view = LayoutInflater.from(this).inflate(R.layout.edit_view, null);
        final EditText editText = view.findViewById(R.id.edit_input);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setBackgroundResource(R.drawable.bg_edittext_selector);

        final AlertDialog passwordDialog = new AlertDialog.Builder(this)
                                             .setMessage(StringUtils.fromHtml(getString(R.string.parental_check_tips)))
                                             .setView(view).setCancelable(false).setPositiveButton(getString(R.string.yes), null)
                                             .setNegativeButton(R.string.no, (dialog, which) -> finish()).create();

        passwordDialog.show();

        // The listener is set on the button after show() because AlertDialog creates its buttons
        // then. A listener set directly on the button keeps the dialog open on a wrong or blank
        // entry, which only shows a toast.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {

            String textValue = editText.getText().toString();
            // Compared with the account password parameter using an exact, case-sensitive match.
            String pwd = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
            if (StringUtils.isBlank(textValue)) {
                Toast.makeText(PlayerActivity.this, getString(R.string.password_not_null), Toast.LENGTH_LONG)
                        .show();
            } else {
                if (pwd.equals(textValue)) {
                    // Cleared before replaying so tryParentalLock lets the same video through.
                    // It is set back to true right after, so later videos are checked again.
                    needParentalCheck = false;
                    Intent intent = new Intent();
                    intent.putExtra(VEDIO_EXTRA, currentVideo);
                    preparePlay(intent);
                    needParentalCheck = true;
                    passwordDialog.cancel();
                } else {
                    Toast.makeText(PlayerActivity.this, getString(R.string.parental_check_fail), Toast.LENGTH_LONG)
                            .show();
                }
            }

        });

        passwordDialog.show();
    }

    /**
     * Releases the player and offers two choices after a playback schedule ends. The left button
     * calls preparePlay(null), which plays the parent of the schedule. The right button asks
     * ScheduleDAO for the next playback and casts currentVideo to VideoScheduleInfo, so
     * currentVideo must be one when this dialog opens.
     */
    private void showScheduleEndDialog(String title, String leftBtnText, String rightBtnText) {
        releasePlayer(this);
        AlertDialog dlg = DialogHelper.createTwoButtonDialog(PlayerActivity.this, leftBtnText, rightBtnText, new MessageDialog.DialogClickListener() {

            @Override
            public void rightBtnClick(DialogInterface dialog) {
                dialog.cancel();
                ScheduleDAO.nextPlayback((VideoScheduleInfo) currentVideo, new ICallback.NextPlaybackCallBack() {

                    @Override
                    public void success(VideoScheduleInfo data) {

                        // A null next schedule falls back to the parent of currentVideo without
                        // changing currentVideo; both cases start from position 0.
                        if (data != null) {
                            currentVideo = data;
                            playVideo(currentVideo);
                        } else {
                            playVideo(currentVideo.getParent());
                        }

                    }

                    @Override
                    public void loading() {}

                    @Override
                    public void end() {}

                    @Override
                    public void failure(Throwable e) {
                        onError(new VideoException(651, 651));
                    }

                    @Override
                    public void start() {}

                });
            }

            @Override
            public void leftBtnClick(DialogInterface dialog) {
                dialog.cancel();
                PlayerActivity.this.preparePlay(null);
            }

        });

        dlg.setMessage(StringUtils.fromHtml(title));
        dlg.show();
        // 清空控制器
        removeControllerFragment();
    }

    /**
     * 播放视频
     *
     * @param info 视频详细信息
     */
    private void playVideo(VideoBaseInfo info) {
        // Always starts from position 0, so startVideo attaches the continue callback instead of a
        // fixed position.
        startVideo(info,0);
    }

    /**
     * 开始播放视频
     *
     * @param info 视频详细信息
     */
    private void startVideo(VideoBaseInfo info,int resumePosition) {
        // The gates run in order, and each can stop the start: multicast channel type, mobile
        // data, no internet, then parental lock. The previous playback is released only after all
        // of them pass.
        Logger.i(TAG, "startVideo-" + info.toString());
        //判断是否是多媒体直播
        if (info.getLiveChannelType() == ChannelType.TYPE_MULTI) {
            onError(new VideoException(651, 200651));
            return;
        }

        // Called before the network gates, with this activity as the PlayCallback whose
        // onPlayStart can start the video again through playVideo.
        PlayHelper.get(this)
                .prepare(info, this);

        // When DeviceUtils.isStb is false, only mobile data is up and no warning was given yet,
        // this marks the warning and returns without playing. The next start, such as the one from
        // onPlayStart, finds mobileWarned set and moves on to the internet check.
        if (!DeviceUtils.isStb(this) && !mobileWarned && !NetworkUtils.isWifiConnected(this)
                    && NetworkUtils.isMobileConnected(this)
                    && !NetworkUtils.isEthernetConnected(this)) {
            mobileWarned = true;
            return;
        } else if (!NetworkUtils.hasInternet(getApplicationContext())) {
            Logger.d(TAG, "startideo:network error 651");
            onError(new VideoException(651, 651));
            return;
        }
        // 启动父母锁校验
        final boolean skip = tryParentalLock(info);

        if (skip) {
            return;
        }

        final Bundle config = new Bundle();

        // A positive position goes to the player directly and no continue prompt is set up.
        // Position 0 attaches a PlayContinueCallback whose lambda stores the viewer's choice in
        // continueType, unless the activity is finishing.
        if (resumePosition > 0) {
            config.putInt("PLAY_POSITION", resumePosition);
        }else {
            if (!isFinishing()) {
                config.putSerializable("PLAY_CONTINUE_CALLBACK", new PlayContinueCallback(PlayerActivity.this, continueType, tag -> continueType = tag));
            }
        }

        // The previous session is released right before the new one starts. The surface may have
        // been hidden by releasePlayer, so it is shown again.
        playerManager.release();
        surfaceView.setVisibility(View.VISIBLE);

        // 启动组播数据接收
        if (info.getLiveChannelType() == ChannelType.TYPE_MULTI) {
            acquireMulticastLock();
        }

        playerManager.startPlay(config, info, PlaySource.NOT_EXPLICITLY);

        // Buffering tips stay off for NOTIPSBUFFER seconds after each start (default 2, so 2000
        // ms), and onProgress hides the loading view until then.
        handler.postDelayed(() -> {
            tipsEnabled = true;
        }, ItvContext.getParmInt("cn.drarito.api.config.parm.NOTIPSBUFFER", 2) * 1000);

        // 清空控制器
        removeControllerFragment();

        // 显示控制器
        showController(true);

    }

    /**
     * 显示Fragment
     *
     * @param f 要显示的Fragment
     */
    private void showFragment(Fragment f) {
        // replace drops whatever fragment had the container tag, so one overlay is present at a
        // time. controllerFragment keeps pointing at the old controller when another overlay
        // replaces it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.player_container, f, CONTAINER_TAG);
        ft.commit();
    }

    /**
     * Each receiver is unregistered only if it is set, and is then set to null, so a second call
     * does nothing.
     */
    private void unregisterReceivers() {
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
        if (programReceiver != null) {
            unregisterReceiver(programReceiver);
            programReceiver = null;
        }
    }

    /**
     * The old controller's destroy() runs before a new one is built from currentVideo. When the
     * factory returns null, the field becomes null and the container is left unchanged.
     */
    public void showController(boolean alive) {
        if (controllerFragment!=null){
            controllerFragment.destroy();
        }
        controllerFragment = FragmentFactory.INSTANCE.build(currentVideo);
        if (controllerFragment != null) {
            showFragment(controllerFragment);
        }
    }

    public void showLockFragment() {
        showFragment(new PLockFragment());
    }

    /**
     * A playback schedule marked as recommended finishes the activity, and other playback
     * schedules get the end dialog. A schedule that is not playback is ignored, and any other
     * content finishes the activity.
     */
    @Override
    public void onComplete(VideoBaseInfo info) {
        if (info instanceof VideoScheduleInfo) {
            VideoScheduleInfo scheduleInfo = (VideoScheduleInfo) info;
            if (scheduleInfo.isPlayback()) {
                if (scheduleInfo.isRecommendPlayback()) {
                    finish();
                } else {
                    showScheduleEndDialog(getString(R.string.dialog_back_over), getString(R.string.dialog_back_to_live), getString(R.string.dialog_next_schedule));
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Looks up the container fragment for each key. Volume keys go to the controller on
     * ACTION_DOWN only; key-up events, and volume keys with no controller, fall through to default
     * handling. Every other key, a back key event included, is consumed while the lock fragment is
     * in the container, so onBackPressed does not run then.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Fragment controller = getSupportFragmentManager().findFragmentByTag("CONTAINER");

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if ((controller instanceof AbsPControllerFragment) && event.getAction() == KeyEvent.ACTION_DOWN) {
                ((AbsPControllerFragment) controller).volumeDown();
            } else {
                return super.dispatchKeyEvent(event);
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            if ((controller instanceof AbsPControllerFragment) && event.getAction() == KeyEvent.ACTION_DOWN) {
                ((AbsPControllerFragment) controller).volumeUp();
            } else {
                return super.dispatchKeyEvent(event);
            }
            return true;
        default:
            if (controller instanceof PLockFragment) {
                ((PLockFragment) controller).onKeyWhileLocked();
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
    }

    /**
     * super.finish() runs first. Then the listeners are removed, pendingVideo is cleared so a
     * following onResume replays nothing, the controller is destroyed and both refresh tasks are
     * removed.
     */
    @Override
    public void finish() {
        super.finish();
        removePlayerListeners();
        pendingVideo = null;
        if (controllerFragment != null) {
            controllerFragment.destroy();
        }
        handler.removeCallbacks(speedRefreshTask);
        handler.removeCallbacks(statsRefreshTask);
    }

    /**
     * With a controller, the switch animation plays first and only its end starts the video; a
     * cancelled animation starts nothing.
     */
    @Override
    public void onPlayStart(VideoBaseInfo info) {

        if (controllerFragment != null) {
            controllerFragment.playSwitchAnimation(new Animator.AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animator) {
                    playVideo(info);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}

            });
        } else {
            // Accepted before any controller exists (the first video on mobile data): play at once.
            playVideo(info);
        }
    }

    /**
     * Replays currentVideo from the player's current position when it is VOD, compared by type
     * value; other types start from 0 and so get the continue callback. For a VOD at 90000, the
     * intent carries 90000 and startVideo sends PLAY_POSITION 90000.
     */
    public void restartVideo() {

        surfaceView.setVisibility(View.VISIBLE);
        Intent intent = new Intent();
        if (currentVideo != null && currentVideo.getType().value == ContentType.VOD.value) {
            int position = player.PlayerManager.getInstance().getPosition();
            Logger.debugOnly("debug","restartVideo position="+position);
            intent.putExtra(RESUME_POSITION_EXTRA, position);
        }
        intent.putExtra(VEDIO_EXTRA, currentVideo);
        preparePlay(intent);

    }

    @Override
    public void onVedioChange(VideoBaseInfo info) {
        if (info instanceof VideoDetailInfo) {
            // A detail info becomes currentVideo before the controller is rebuilt from it. A
            // playback schedule rebuilds the controller without changing currentVideo, so the new
            // controller is built from the previous currentVideo.
            currentVideo = info;
            showController(false);
        } else {
            // Anything that is not a VideoDetailInfo is treated as a VideoScheduleInfo.
            // Non-playback schedules leave the controller as it is.
            VideoScheduleInfo scheduleInfo = (VideoScheduleInfo) info;
            if (scheduleInfo.isPlayback()) {
                showController(false);
            }
        }
    }

    public void showSurface() {
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    public void showShareFragment() {
        showFragment(new ShareFragment());
    }

    /**
     * Registered for connectivity changes and the restart action. When Wi-Fi or Ethernet is
     * connected, the mobile warning is reset.
     */
    public class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isEthernetConnected(context)) {
                mobileWarned = false;
            }
            // With mobile data but no Wi-Fi, and DeviceUtils.isStb false, the restart fragment
            // takes the container for any of these broadcasts, restart ones included, and nothing
            // is replayed.
            if (!NetworkUtils.isWifiConnected(context) && NetworkUtils.isMobileConnected(context)
                    && !DeviceUtils.isStb(PlayerActivity.this)) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.player_container, new PRestartFragment(), CONTAINER_TAG);
                transaction.commit();
            } else {
                Logger.d(TAG, "NetUtil.isMobileConnected(context)=" + NetworkUtils.isMobileConnected(context));
                // A restart broadcast without a ProgramId (play error retry, net area change)
                // replays here. ProgramEventReceiver gets the same action and restarts only when
                // the ProgramId matches the playing video.
                if ("cn.drarito.RESTART_PLAY".equalsIgnoreCase(intent.getAction())) {
                    if (StringUtils.isEmpty(intent.getStringExtra("ProgramId"))) {
                        Logger.d(TAG, "NetChangeReceiver restartVedio()");
                        restartVideo();
                    }
                } else if (errorDialog!=null && !errorDialog.isShowing()){
                    if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isMobileConnected(context)) {
                        Intent playIntent = new Intent();
                        playIntent.putExtra(VEDIO_EXTRA, currentVideo);
                        preparePlay(playIntent);
                    }

                }
            }
        }

    }

    /**
     * 节目下线、重新播放等广播接收
     */
    public class ProgramEventReceiver extends BroadcastReceiver {

        /**
         * Suspend broadcasts end the activity. Restart and offline broadcasts act only when their
         * ProgramId equals the id of the player's current video. Offline first shows the optional
         * message as a toast; there, a missing ProgramId throws on equals, and the catch prints
         * the exception and ignores it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("smart_suspend_broadcast_enter".equalsIgnoreCase(intent.getAction())) {
                Logger.d(TAG, "receive broadcast action=" + intent.getAction());
                finish();
            } else if ("cn.drarito.RESTART_PLAY".equals(intent.getAction())) {
                String programId = intent.getStringExtra("ProgramId");
                if (!StringUtils.isEmpty(programId) && programId.equals(PlayerActivity.this.playerManager.getCurrentVideo().getId())) {
                    restartVideo();
                }
            } else if ("cn.drarito.Program.Offline".equals(intent.getAction())) {
                try {
                    String programId = intent.getStringExtra("ProgramId");
                    String msg = intent.getStringExtra("Msg");
                    if (programId.equals(PlayerActivity.this.playerManager.getCurrentVideo().getId())) {
                        if (!StringUtils.isEmpty(msg)) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 播放错误提示
     *
     * @param error 播放错误
     */
    @Override
    public void onError(final VideoException error) {

        // The controller is told about the failure first. Except for download playback, the player
        // is released and the container cleared before any branch is chosen.
        if (controllerFragment != null) {
            controllerFragment.onPlayFailed();
        }

        final int errorCode = error.getErrorCode();
        // Whenever there is no internet, the display code becomes 101651, and the localized
        // message is looked up by that code. For example, a failure raised while offline shows as
        // 101651, with error_101651 text when no localized text exists.
        int displayCode = NetworkUtils.hasInternet(getApplicationContext()) ? error.getDisplayCode() : 101651;

        final String localizedMessage = Globalization.getInstance().obtaionCode(PlayerActivity.this, String.valueOf(displayCode));
        final int pk = error.getPk();
        //如果下载播放不释放
        if (pk != PlayUrl.PlayKindType.DOWNLOAD.value) {
            releasePlayer(PlayerActivity.this);
            removeControllerFragment();
        }
        // 特殊错误码逻辑处理
        if (displayCode == 202011 || displayCode == 202012) {
            // A 202011 error while logged in only calls verifyLoginStatus and returns. Otherwise,
            // the first such error stores "active" through AppPreferences.save, clears
            // BaseActivity.accountTag and starts checkLogin. Once loginChecked is set, the
            // activity finishes 200 ms later.
            if (displayCode == 202011 && ItvContext.isLogin()) {
                verifyLoginStatus();
                return;
            } else {
                Logger.d(TAG, "2012 loginFlag " + loginChecked);
                if (!loginChecked) {
                    AppPreferences.save(PlayerActivity.this, "active");
                    BaseActivity.accountTag = "";
                    checkLogin();
                } else {
                    surfaceView.postDelayed(() -> finish(), 200);
                }
            }
        } else {
            // Code 655 passes the localized message to DialogHelper.showPlayError. Code 656
            // replays currentVideo after 3000 ms, with tips off until the replay runs.
            if (errorCode == 655) {

                DialogHelper.showPlayError(this, currentVideo, error, localizedMessage);

            } else if (errorCode == 656) {
                handler.postDelayed(() -> {
                    Intent intent = new Intent();
                    intent.putExtra(VEDIO_EXTRA, currentVideo);
                    preparePlay(intent);
                    tipsEnabled = true;
                }, 3000);
                tipsEnabled = false;

            } else {
                // Every other code ends in the shared errorDialog unless a branch returns. The
                // message falls back to a resource only when no localized text exists:
                // error_101651 when offline, error_connect_server for 200000 and 200888,
                // net_connect_error without Wi-Fi or mobile data, and error_519999 otherwise.
                String message = localizedMessage;

                if (displayCode == 101651) {
                    if (StringUtils.isEmpty(message)) {
                        message = getString(R.string.error_101651);
                    }
                } else if (NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this)) {
                    // With errorCode 651, display code 400408 restarts at once and 400412 restarts
                    // after 3000 ms. 200000 and 200888 go on to the dialog, and any other display
                    // code goes to showPlayError. Each early return skips the showController call
                    // at the end.
                    if (errorCode == 651) {
                        if (displayCode == 400408) {
                            restartVideo();
                            return;
                        } else if (displayCode == 200000) {
                            if (StringUtils.isEmpty(message)) {
                                message = getString(R.string.error_connect_server);
                            }
                        } else if (displayCode == 200888) {
                            if (StringUtils.isEmpty(message)) {
                                message = getString(R.string.error_connect_server);
                            }
                        } else if (displayCode == 400412) {
                            handler.postDelayed(() -> {
                                restartVideo();
                                tipsEnabled = true;
                            }, 3000);
                            tipsEnabled = false;
                            return;
                        } else {
                            DialogHelper.showPlayError(this, currentVideo, error, message);
                            return;
                        }
                    } else if (errorCode == 653) {

                        // For 519999 or 599999, when DeviceUtils.isStb is false and the
                        // exoPlayerEnabled flag is on, the static flag is turned off for later
                        // starts and currentVideo is replayed after 3000 ms. If the flag is
                        // already off, or isStb is true, the dialog is shown.
                        if (displayCode == 519999 || displayCode == 599999) {
                            if (!DeviceUtils.isStb(PlayerActivity.this)) {
                                if (AppConfig.exoPlayerEnabled) {
                                    Logger.d(TAG, "transform mp player");
                                    AppConfig.exoPlayerEnabled = false;
                                    new Handler().postDelayed(() -> {
                                        Intent intent = new Intent();
                                        intent.putExtra(VEDIO_EXTRA, currentVideo);
                                        preparePlay(intent);
                                        tipsEnabled = true;
                                    }, 3000);
                                    tipsEnabled = false;
                                    return;
                                } else {
                                    if (StringUtils.isEmpty(message)) {
                                        message = getString(R.string.error_519999);
                                    }
                                }
                            } else {
                                if (StringUtils.isEmpty(message)) {
                                    message = getString(R.string.error_519999);
                                }
                            }
                        } else {
                            if (StringUtils.isEmpty(message)) {
                                message = getString(R.string.error_519999);
                            }
                        }
                    } else {
                        if (StringUtils.isEmpty(message)) {
                            message = getString(R.string.error_519999);
                        }
                    }
                } else {
                    if (StringUtils.isEmpty(message)) {
                        message = getString(R.string.net_connect_error);
                    }
                }

                // The dialog and its listener are built once, so the listener keeps the pk of the
                // error that created it. Retry dismisses the dialog, sets the field to null and
                // restarts. Cancel dismisses it and finishes unless that pk was a download, which
                // leaves the dialog in the field for reuse.
                if (errorDialog == null) {
                    MessageDialog.DialogClickListener action = new MessageDialog.DialogClickListener() {

                        @Override
                        public void rightBtnClick(DialogInterface dialog) {
                            errorDialog.dismiss();
                            errorDialog = null;
                            restartVideo();
                        }

                        @Override
                        public void leftBtnClick(DialogInterface dialog) {
                            errorDialog.dismiss();
                            if (pk != PlayUrl.PlayKindType.DOWNLOAD.value) {
                                finish();
                            }
                        }

                    };

                    // Download playback gets a single OK button; other playback gets cancel and
                    // retry.
                    if (pk != PlayUrl.PlayKindType.DOWNLOAD.value) {
                        errorDialog = DialogHelper.createTwoButtonDialog(this, getString(R.string.btn_cancel),
                                getString(R.string.retry), action);
                    } else {
                        errorDialog = DialogHelper.createSingleButtonDialog(this, getString(R.string.btn_ok), action);
                    }
                }

                // With no current video the message reads "message<br/>(code)". Live and virtual
                // live put the channel number after the name, as in
                // "News(5)<br/>message<br/>(101651)", and other content uses
                // "name<br/>message<br/>(code)".
                String formated = currentVideo == null ? message + "<br/>" + "(" + displayCode + ")"
                                          : currentVideo.getType() == ContentType.LIVE || currentVideo.getType() == ContentType.VIRTUAL_LIVE
                                          ? currentVideo.getName() + "(" + currentVideo.getNumber() + ")" + "<br/>"
                                                    + message + "<br/>" + "(" + displayCode + ")"
                                          : currentVideo.getName() + "<br/>" + message + "<br/>" + "(" + displayCode
                                                    + ")";

                errorDialog.setMessage(StringUtils.fromHtml(formated));
                errorDialog.show();
            }
        }

        // Reached by 655, 656, the login branches that do not return and every dialog case; the
        // controller is rebuilt and switched to its error state.
        showController(true);
        if (controllerFragment != null) {
            controllerFragment.showErrorState();
        }

    }

    /**
     * The loading view can appear only while tipsEnabled and PlayConfig.showBufferTips are both
     * set. Below 100 it is shown and bufferCount is reset; at 100 it is hidden, and the event is
     * counted if the engine is PLAYING. In every other case it stays hidden.
     */
    @Override
    public void onProgress(int progress) {
        if (tipsEnabled && PlayConfig.showBufferTips) {
            PlayerManager manager = PlayerManager.getInstance();
            PlayState state = manager.getEngineState();
            if (progress < 100) {
                bufferCount = 0;
                loadingView.setVisibility(View.VISIBLE);
            } else {
                if (state == PlayState.PLAYING) {
                    bufferCount++;
                }
                loadingView.setVisibility(View.GONE);
            }
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showSpeedTestFragment() {
        showFragment(new SpeedTestFragment());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The controller gets its back callback first, but the activity finishes in every case.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("CONTAINER");
        if (fragment instanceof AbsPControllerFragment) {
            ((AbsPControllerFragment) fragment).onBackKey();
        }
        this.finish();
    }

    /**
     * Sets up a full-screen window that keeps the screen on, then starts playback through
     * onNewIntent with the launching intent, so the first launch and later intents share one path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("itvapp.PlayerActivity", "-----onCreate");
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().setAttributes(attributes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.player);

        // 避免进入屏幕保护
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceView = this.findViewById(R.id.player_surface);
        // A secure surface keeps the video out of screenshots and off non-secure displays.
        surfaceView.setSecure(true);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player gets the display each time the surface is created; surface changes
                // and destruction are not passed on.
                playerManager.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

        });

        loadingView = this.findViewById(R.id.player_loading);
        debugView = findViewById(R.id.test);
        // The statistics loop starts only in debug mode, while the speed loop always starts; both
        // first run after 1000 ms.
        if (AppConfig.debugInfoEnabled) {
            debugView.setVisibility(View.VISIBLE);
            handler.postDelayed(statsRefreshTask, 1000);
        } else {
            debugView.setVisibility(View.GONE);
        }
        handler.postDelayed(speedRefreshTask, 1000);

        onNewIntent(this.getIntent());
    }

    /**
     * Removes the same tasks as finish, so they stop even when finish did not run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("itvapp.PlayerActivity", "-----onDestroy");
        handler.removeCallbacks(speedRefreshTask);
        handler.removeCallbacks(statsRefreshTask);
    }

    /**
     * Resets the per-video flags and registers the listeners before playing. The null check reads
     * getIntent(), the intent the activity was started with unless setIntent replaced it, while
     * the argument is what preparePlay plays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        tipsEnabled = false;
        needParentalCheck = true;
        pendingVideo = null;

        addPlayerListeners();

        if (this.getIntent() == null) {
            onError(new VideoException(651, 651));
        } else {
            preparePlay(intent);
        }
    }

    /**
     * Receivers are always unregistered. Unless the session was kicked, the listeners are removed,
     * the player's current video is kept in pendingVideo for onResume, and the player is released.
     * When the session was kicked, the player is not released and pendingVideo is not set.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.d("itvapp.PlayerActivity", "-----onPause");

        unregisterReceivers();
        if (!SessionManager.getInstance().isKicked()) {

            removePlayerListeners();
            pendingVideo = playerManager.getCurrentVideo();
            this.releasePlayer(this);
        }

    }

    /**
     * Listeners and receivers come back first. A pending video is replayed unless the session was
     * kicked: a schedule resumes at the controller's play position, which needs controllerFragment
     * to be set, and any other video starts from 0. pendingVideo is cleared afterwards, so each
     * pause leads to at most one replay.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.d("itvapp.PlayerActivity", "-----onResume");
        addPlayerListeners();
        registerReceivers();

        if (pendingVideo == null || SessionManager.getInstance().isKicked()) {
            return;
        } else {
            if (pendingVideo instanceof VideoScheduleInfo) {

                int position = controllerFragment.getPlayPosition();
                startVideo(pendingVideo,position);

            } else {
                playVideo(pendingVideo);
            }
            // Shown after the replay, so when the start reached showController, this replace
            // commits after the controller's and the lock fragment ends up in the container.
            if (lockEnabled && pendingVideo.getType().value == 1) {
                showLockFragment();
            }
            pendingVideo = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("itvapp.PlayerActivity", "-----onStop");

    }

    /**
     * Passes buffer progress to the controller and refreshes its progress display; without a
     * controller nothing happens.
     */
    @Override
    public void onBufferProgress(int progress) {
        if (controllerFragment != null) {
            controllerFragment.setBufferProgress(progress);
            controllerFragment.refreshProgress();
        }
    }

    /**
     * With a controller, info is played from position 0 when the return animation ends. Without
     * one, or if the animation is cancelled, nothing is played.
     */
    @Override
    public void onBufferEnd(final VideoBaseInfo info) {
        if (controllerFragment != null) {
            controllerFragment.playReturnAnimation(new Animator.AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animator) {
                    playVideo(info);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}

            });
        }
    }

}
