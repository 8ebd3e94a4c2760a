/*
 * Plays a downloaded task full-screen through a ProxyMediaPlayer, found by the GUID extra in
 * onCreate, with a title bar and bottom controller that slide in and out. The player is built when
 * the surface appears, prepared asynchronously and started in onPrepared, which also starts a
 * once-per-second MSG_UPDATE_PROGRESS loop that keeps running only while the controls are visible
 * and feeds whole seconds into onPosition. Seek bar drags are debounced by SeekHandler for one
 * second before seeking, while the rewind and forward buttons jump ten seconds at once. Start,
 * pause, resume, seek and stop events are reported through DownloadReporter against the same
 * playRecord.
 */
package cn.drarito.mobile.tv.offline;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.base.BaseActivity;
import cn.drarito.mobile.tv.utils.ClickFilter;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;

import com.jaldelio.playProxy.PlayerFactory;
import com.jaldelio.playProxy.ProxyMediaPlayer;

import download.DownloadReporter;
import download.DownloadTaskInfo;

import java.util.Locale;

import listener.PositionListener;

import handler.MessageHandler;

import app.playback.PlayerType;

import app.player.PlayQualityReport.PlayAction;

public class OfflinePlayerActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
                                                        , SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener
                                                        , MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
                                                        , MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener
                                                        , MediaPlayer.OnSeekCompleteListener, PositionListener, MediaPlayer.OnVideoSizeChangedListener {
    public static final String TAG = "itvapp.OfflinePlay";
    /**
     * Null until surfaceCreated builds it and again after finish releases it, so callbacks check
     * it before use.
     */
    public ProxyMediaPlayer player;
    // 上部布局
    public TextView titleText;
    public ImageView playPauseButton;     //播放/暂停按钮
    public ImageView rewindButton;       //快退按钮
    public ImageView forwardButton;       //快进按钮
    public View titleLayout;           //标题布局
    public View controllerLayout;      //当前播放的播放布局
    public SeekBar seekBar;
    public TextView startTimeText;
    public TextView endTimeText;
    public Animation controllerShowAnim;         //显示动画
    public Animation titleShowAnim;         //显示动画
    public Animation controllerHideAnim;        //隐藏动画
    public Animation titleHideAnim;        //隐藏动画

    public SurfaceHolder surfaceHolder;

    public final SeekHandler seekHandler = new SeekHandler();
    /**
     * Set by the title animations' listeners while a show or hide runs; toggleControls and the
     * button actions do nothing meanwhile.
     */
    public boolean controlsAnimating = false;

    // 播放记录
    public DownloadTaskInfo playRecord;

    /**
     * Message codes handled by messageHandler; the progress message reschedules itself every
     * second.
     */
    public static final int MSG_UPDATE_PROGRESS = 1000;        //进度自动更新
    // 定义要隐藏
    public static final int MSG_HIDE_CONTROLS = 1001;
    public static final int MSG_PAUSE = 1002;
    /**
     * Controls auto-hide 10 000 ms after the most recent scheduleHideControls call.
     */
    public static final int HIDE_DELAY_MS = 10000;

    // 全功能消息处理器
    public MessageHandler messageHandler = new MessageHandler(msg -> {
        switch (msg.what){
            case MSG_UPDATE_PROGRESS:
                if(isControllerVisible() && player != null){
                    // Milliseconds are divided down to whole seconds, e.g. 125 400 ms becomes 125;
                    // the duration is passed both as the length and as the buffer length.
                    onPosition(player.getDuration()/1000, player.getCurrentPosition() / 1000, player.getDuration() / 1000);
                    // 持续
                    this.messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS , 1000);
                }
                break;
            case MSG_HIDE_CONTROLS:
                if(isControllerVisible()){
                    toggleControls();
                }
                break;
            case MSG_PAUSE:
                pausePlayback();
                break;
            default:
                // Codes other than the three above are reported as unhandled.
                return false;
        }
        return true;
    });

    // 触摸监听
    public final View.OnTouchListener touchListener = (view, event) -> {
        // Any touch on the seek bar pushes the auto-hide back; returning false leaves the event to
        // the seek bar itself.
        scheduleHideControls();
        return false;
    };

    // 拖动进度条后延迟一秒跳转
    public class SeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {
        /**
         * Last dragged position in seconds, kept after the seek until playback passes it so the
         * bar does not jump back while the seek settles.
         */
        public int seekProgress = 0;
        // 是否用户拖拉
        public boolean userSeeking = false;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // 判断是否用户拖拉
            if (fromUser) {
                userSeeking = true;
                seekProgress = progress;
                // Each user move cancels the pending message 51 and re-arms it for one second, so
                // a drag through 30, 45 and 60 within a second seeks only once, to 60 s.
                removeMessages(51);
                sendEmptyMessageDelayed(51, 1000);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }

        @Override
        public void handleMessage(Message msg) {
            userSeeking = false;
            if (player != null) {
                // seekProgress is in seconds, matching the bar whose max comes from the duration
                // in seconds, so it is scaled to milliseconds.
                player.seekTo(seekProgress * 1000);
                DownloadReporter.buildReport(OfflinePlayerActivity.this, playRecord, PlayAction.seek);
            }
            // 拖拉SeekBar后请求焦点
            seekBar.requestFocus();
            // 松开拖拉框后自动开始播放
            resumePlayback();
        }

        /**
         * Picks the position the bar shows: while dragging, the dragged value wins; afterwards the
         * pending seekProgress is held until the player's position passes it, then cleared.
         * Example: seekProgress 60 with the player at 58 gives 60, and at 61 clears seekProgress
         * and gives 61.
         */
        public int resolveSeekPosition(int position){
            if (userSeeking) {
                position = seekProgress;
            }
            if (seekProgress != 0) {
                if (position > seekProgress) {
                    seekProgress = 0;
                } else {
                    position = seekProgress;
                }
            }
            return position;
        }
    }

    /**
     * 格式化时间
     * @param time 秒
     */
    public static String formatTime(int time){
        // 小时
        int hour = time / 60 / 60;
        // Example: 3725 seconds gives hour 1, min 2, sec 5, formatted as 01:02:05; Locale.ENGLISH
        // keeps ASCII digits.
        int min = time / 60 % 60;
        int sec = time % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",hour,min,sec);
    }

    @Override
    public void finish() {
        // Stop is reported and the play start reset only while a player exists, so a second call
        // only clears messages.
        if(player != null){
            player.stop();
            player.release();
            player = null;
            DownloadReporter.buildReport(this, playRecord, PlayAction.stop);
            playRecord.setPlayStart(0);
        }
        // Pending progress and hide messages are dropped so they no longer touch the views after
        // the activity ends.
        messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
        messageHandler.removeMessages(MSG_HIDE_CONTROLS);
        super.finish();
    }

    /**
     * 根据当前状态切换显示/隐藏播放控制区域
     */
    public void toggleControls() {
        // Ignoring toggles mid-animation keeps visibility in step with the running animation.
        if (controlsAnimating) {
            return;
        }
        if (isControllerVisible()) {
            // 开始隐藏UI.
            titleLayout.startAnimation(titleHideAnim);
            controllerLayout.startAnimation(controllerHideAnim);
        } else {
            // Restarts the progress loop that stopped while the controls were hidden.
            messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            // 计划UI隐藏.
            scheduleHideControls();

            //开始显示UI.
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);
            titleLayout.startAnimation(titleShowAnim);
            controllerLayout.startAnimation(controllerShowAnim);

        }
    }

    /**
     * 暂停播放
     */
    public void pausePlayback() {
        if(player != null){
            player.pause();
            playPauseButton.setImageResource(R.drawable.player_resume_btn_normal);
            DownloadReporter.buildReport(this, playRecord, PlayAction.pause);
        }
    }

    /**
     * 继续播放
     */
    public void resumePlayback() {
        // Only a paused player is started, so repeated calls do not report duplicate resume
        // events.
        if(player != null && !player.isPlaying()){
            player.start();
            playPauseButton.setImageResource(R.drawable.player_pause_btn_normal);
            DownloadReporter.buildReport(this, playRecord, PlayAction.resume);
        }
    }

    /**
     * 延迟隐藏控制器
     */
    public final void scheduleHideControls() {
        // Removing the pending message first makes each call restart the full delay rather than
        // queue several hides.
        messageHandler.removeMessages(MSG_HIDE_CONTROLS);
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
    }

    /**
     * 初始化动画
     */
    public final void initAnimations() {
        controllerShowAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        controllerHideAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        titleShowAnim = AnimationUtils.loadAnimation(this, R.anim.top_in);
        titleHideAnim = AnimationUtils.loadAnimation(this, R.anim.top_out);

        // Only the title animations carry listeners, so they alone set controlsAnimating and the
        // final visibility of both layouts.
        titleShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlsAnimating = true;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                titleLayout.setVisibility(View.VISIBLE);
                controllerLayout.setVisibility(View.VISIBLE);
                controlsAnimating = false;
            }
        });

        titleHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlsAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleLayout.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.GONE);
                controlsAnimating = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels a pause queued by onPause so pausePlayback does not run after leaving.
        messageHandler.removeMessages(MSG_PAUSE);
        finish();
    }

    @Override
    public void onClick(View v) {
        int controlId = v.getId();
        // Any click pushes the auto-hide back, even one that is then ignored because an animation
        // is running.
        scheduleHideControls();

        if (controlsAnimating) {
            return;
        }
        if (controlId == R.id.pc_pause_resume_btn) {
            if (this.player != null) {
                if (this.player.isPlaying()) {
                    this.pausePlayback();
                } else if (!this.player.isPlaying() && this.player.getCurrentPosition() > 0) {
                    this.resumePlayback();
                }
            }
        } else if (controlId == R.id.pc_title_back_btn) {
            onBackPressed();
        } else if (controlId == R.id.last_10_seconds_btn) {
            // Presses for which ClickFilter.isFastClick is true are ignored.
            if (!ClickFilter.isFastClick() && seekBar != null) {
                int progress = seekBar.getProgress();
                //需要将值转换成毫秒提供视频播放器处理:
                int targetProgress = (progress > 10 ? (progress - 10) : 0) * 1000;
                Logger.i(TAG, "progress=" + progress + ",targetProgress=" + targetProgress);
                player.seekTo(targetProgress);
                resumePlayback();
            }
        } else if (controlId == R.id.next_10_seconds_btn) {
            if (!ClickFilter.isFastClick() && seekBar != null) {
                int progress = seekBar.getProgress();
                //需要将值转换成毫秒提供视频播放器处理:
                int targetProgress = Math.min(progress + 10, seekBar.getMax()) * 1000;
                Logger.i(TAG, "progress=" + progress + ",targetProgress=" + targetProgress);
                player.seekTo(targetProgress);
                resumePlayback();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end closes the activity, which releases the player and reports stop.
        finish();
        Logger.d(TAG, "onCompletion");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        setContentView(R.layout.player_offline);
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //去掉Activity上面的状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //禁止截屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // 获取播放
        Bundle bundle = getIntent().getExtras();
        // The GUID extra selects the offline task, and playRecord is used later without null
        // checks, so it must name an existing task.
        String guid = bundle.getString("GUID");
        playRecord = OfflineTaskManager.getInstance(this).getTask(guid);
        //1.初始化播放界面
        SurfaceView surfaceView = findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        // The player is built only once this holder reports its surface in surfaceCreated.
        surfaceHolder.addCallback(this);
        //2.初始化所有控件
        titleLayout = findViewById(R.id.pc_title_layout);

        playPauseButton = findViewById(R.id.pc_pause_resume_btn);
        rewindButton = findViewById(R.id.last_10_seconds_btn);
        forwardButton = findViewById(R.id.next_10_seconds_btn);
        seekBar = findViewById(R.id.pc_vod_seek);
        // SeekHandler receives the drag events and, being a Handler, also performs the delayed
        // seek.
        seekBar.setOnSeekBarChangeListener(seekHandler);
        startTimeText = findViewById(R.id.pc_start_time_txt);
        endTimeText = findViewById(R.id.pc_end_time_txt);
        // SeekBar设置触摸监听
        seekBar.setOnTouchListener(touchListener);
        RelativeLayout rootLayout = findViewById(R.id.layoutMain);
        // Touches on the root layout go to onTouch, which toggles the controls on finger-up.
        rootLayout.setOnTouchListener(this);
        controllerLayout = findViewById(R.id.pc_controller_layout);

        initAnimations();

        //3.设置监听
        playPauseButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        findViewById(R.id.pc_title_back_btn).setOnClickListener(this);

        // Arms the first auto-hide of the controls.
        scheduleHideControls();

        //4.初始化标题
        titleText = findViewById(R.id.pc_title_txt);
        titleText.setText(playRecord.getFileName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.d(TAG, String.format("onError, what:%d, extra:%d", what, extra));
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.d(TAG, String.format("onInfo, what:%d, extra:%d", what, extra));
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        // Pauses the player one second after the activity leaves the foreground, through
        // MSG_PAUSE.
        messageHandler.sendEmptyMessageDelayed(MSG_PAUSE, 1000);
    }

    @Override
    public void onPosition(int mediaLength, int mediaPosition, int bufferLength) {
        // 更新按钮状态图标修改(true播放中)
        if(player != null){
            // Keeps the button icon in step with the player's real state on every progress tick.
            if(player.isPlaying()){
                playPauseButton.setImageResource(R.drawable.player_pause_btn_normal);
            }else if(!player.isPlaying()){
                playPauseButton.setImageResource(R.drawable.player_resume_btn_normal);
            }
        }
        // A drag in progress or a pending seek overrides the player's position so the bar does not
        // jump back.
        int progress = seekHandler.resolveSeekPosition(mediaPosition);
        // 格式化获取当前进度
        startTimeText.setText(formatTime(progress));
        endTimeText.setText(formatTime(mediaLength));
        seekBar.setProgress(progress);
        // 设置总进度
        seekBar.setMax(mediaLength);
        // 记录当前进度
        if(progress > 0){
            // Saved in milliseconds, e.g. progress 90 becomes 90 000.
            playRecord.setPositionSeconds(progress * 1000L);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 开始循环定时更新进度
        messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        // Wall-clock start time of this session; finish resets it to 0 after reporting stop.
        playRecord.setPlayStart(System.currentTimeMillis());
        // 进度续播
        // 播放起始点
        if (mp.getCurrentPosition() > 0) {
            playRecord.setPositionSeconds(mp.getCurrentPosition());
        }
        // 准备成功后自动播放
        mp.start();
        DownloadReporter.buildReport(OfflinePlayerActivity.this, playRecord, PlayAction.start);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.d(TAG, "onSeekComplete");
    }

    public final void onSeekProgress(int progress) {
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            // Only finger-up toggles, so one tap toggles once; returning true consumes the whole
            // gesture.
            toggleControls();
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.d(TAG, String.format("onVideoSizeChanged, width:%d, height:%d", width, height));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG, String.format("surfaceChanged, width:%d, height:%d", width, height));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // On a recreated surface an existing player only gets the new display, keeping its
            // playback state.
            if (player != null) {
                player.setDisplay(holder);
                return;
            }
            player = PlayerFactory.createPlayer(this, true, PlayerType.MediaPlayer);
            player.setDisplay(surfaceHolder);
            player.setAudioAttributes((new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());

            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnVideoSizeChangedListener(this);

            // Resets, sets the task's URI and prepares asynchronously; onPrepared starts playback
            // once ready.
            player.reset();
            player.setDataSource(playRecord.getTaskUri());
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception during setup is logged and not rethrown.
            Logger.e(TAG, "mediaPlayer " + e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
    }

    public boolean isControllerVisible() {
        // The title layout's visibility stands for both bars, since they are shown and hidden
        // together.
        return titleLayout.getVisibility() == View.VISIBLE;
    }

}
