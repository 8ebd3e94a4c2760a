/*
 * Shows a launch advert and then opens SplashActivity. The view model's advert picks the mode:
 * type 12 shows a cached image with a countdown, type 20 plays a cached video once its surface
 * exists, and any other type or a null advert shows the built-in splash drawable. All timing goes
 * through messageHandler: MSG_START seeds the countdown from the video length, MSG_TICK shows and
 * decrements it once a second, and MSG_SKIP releases the player and leaves. A tap on the advert
 * area pauses the video and sends MSG_SKIP.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import cn.drarito.mobile.tv.utils.DownloadCache;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.databinding.AdvertsBinding;
import cn.drarito.mobile.tv.viewmodel.AdvertsViewModel;

import handler.MessageHandler;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Plays splash asset: still from cache, or video until end / tap. Starts SplashActivity.
 */
public class AdvertsActivity extends PerMissionActivity implements SurfaceHolder.Callback {

    public static final int MSG_TICK = 11;
    public static final int MSG_SKIP = 22;
    public static final int MSG_START = 33;

    public AdvertsViewModel viewModel;
    public AdvertsBinding binding;
    public MediaPlayer mediaPlayer;
    public File videoFile;
    public SurfaceHolder surfaceHolder;
    /**
     * Countdown for image adverts. Each tick shows the value and then decrements it, so ticks at 0
     * to 5 seconds show 5, 4, 3, 2, 1, 0. The last tick sets it to -1 and leaves, about five
     * seconds after the first tick.
     */
    public int countdown = 5;

    public final MessageHandler messageHandler = new MessageHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SKIP:
                    releasePlayer();
                    // Clearing the queue stops a pending tick from calling openSplash a second
                    // time after this skip.
                    messageHandler.removeCallbacksAndMessages(null);
                    openSplash();
                    break;

                case MSG_TICK:
                    // Dropping pending messages first keeps a single tick chain alive, even if
                    // MSG_TICK was sent more than once.
                    messageHandler.removeCallbacksAndMessages(null);
                    binding.tvTime.setText(String.valueOf(countdown--));

                    // The post-decrement shows the old value, so -1 means 0 has just been
                    // displayed.
                    if (countdown == -1) {
                        releasePlayer();
                        openSplash();
                    } else {
                        messageHandler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
                    }
                    break;

                case MSG_START:
                    // arg1 is the video length in seconds. It is shown at once, and the next tick
                    // shows arg1 - 1. For a 15-second video the display reads 15 and ticks down to
                    // 0, unless the completion listener skips first.
                    countdown = msg.arg1 - 1;
                    messageHandler.removeCallbacksAndMessages(null);
                    binding.tvTime.setText(String.valueOf(msg.arg1));
                    messageHandler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AdvertsBinding.inflate(getLayoutInflater());
        observeAdverts();
        setContentView(binding.getRoot());

        // Pausing stops playback at once. MSG_SKIP then releases the player and opens the splash.
        binding.llAdverts.setOnClickListener(v -> {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            messageHandler.sendEmptyMessage(MSG_SKIP);
        });
    }

    private void observeAdverts() {
        viewModel = new ViewModelProvider(this).get(AdvertsViewModel.class);
        viewModel.getAdverts().observe(this, advert -> {
            Integer launchImageResId = R.drawable.splash;

            if (advert != null) {
                // 12: still image advert
                if (advert.getAdType() == 12) {
                    // Only a file already in the download cache is used. If none exists, the
                    // screen skips straight to the splash with no countdown.
                    File file = DownloadCache.getInstance().getExistingFile(this, advert.getMaterialPath(), null);
                    if (file == null) {
                        messageHandler.sendEmptyMessage(MSG_SKIP);
                        return;
                    }
                    Glide.with(this).load(file.getPath()).into(binding.advertsImage);
                    messageHandler.sendEmptyMessage(MSG_TICK);
                // 20: video advert, played once the surface exists
                } else if (advert.getAdType() == 20) {
                    // videoFile may be null here. surfaceCreated then throws inside its try block
                    // and skips to the splash.
                    videoFile = DownloadCache.getInstance().getExistingFile(this, advert.getMaterialPath(), null);
                    binding.advertsImage.setVisibility(View.GONE);
                    surfaceHolder = binding.surfaceViewAd.getHolder();
                    // Playback waits for surfaceCreated, and no countdown runs until the video is
                    // prepared.
                    surfaceHolder.addCallback(this);
                } else {
                    binding.surfaceViewAd.setVisibility(View.GONE);
                    Glide.with(this).load(launchImageResId).into(binding.advertsImage);
                    messageHandler.sendEmptyMessage(MSG_TICK);
                }
            } else {
                binding.surfaceViewAd.setVisibility(View.GONE);
                Glide.with(this).load(launchImageResId).into(binding.advertsImage);
                messageHandler.sendEmptyMessage(MSG_TICK);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued ticks or skips must not run against a destroyed activity.
        messageHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // The exit animation is always replaced by 0, so only the enter animation plays.
        super.overridePendingTransition(enterAnim, 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // reset returns a reused player to the idle state, so setDataSource is valid on a repeated
        // surfaceCreated.
        mediaPlayer.reset();
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // The larger ratio fits the whole video inside the view. For example, a 1280x720
                // video in a 640x640 view gives ratios 2.0 and 1.125, so the scale is 2.0 and the
                // view becomes 640x360.
                float scale = Math.max((float) videoWidth / (float) binding.surfaceViewAd.getWidth(),
                        (float) videoHeight / (float) binding.surfaceViewAd.getHeight());

                int newVideoWidth = (int) Math.ceil((float) videoWidth / scale);
                int newVideoHeight = (int) Math.ceil((float) videoHeight / scale);
                ViewGroup.LayoutParams layoutParams = binding.surfaceViewAd.getLayoutParams();
                layoutParams.width = newVideoWidth;
                layoutParams.height = newVideoHeight;
                binding.surfaceViewAd.setLayoutParams(layoutParams);

                binding.advertsImage.setVisibility(View.GONE);
                mp.start();

                Message msg = new Message();
                msg.what = MSG_START;
                // The duration is in milliseconds and integer division truncates, so 15500 ms
                // becomes 15 seconds.
                msg.arg1 = mp.getDuration() / 1000;
                messageHandler.sendMessage(msg);
            }
        });
        // The player is nulled here so the releasePlayer call made by MSG_SKIP does nothing more
        // to it.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.stop();
            mp.release();
            mediaPlayer = null;
            messageHandler.sendEmptyMessage(MSG_SKIP);
        });
        try {
            mediaPlayer.setDataSource(videoFile.getPath());
        } catch (Exception e) {
            messageHandler.sendEmptyMessage(MSG_SKIP);
            e.printStackTrace();
            return;
        }
        // Preparation runs asynchronously, and onPrepared starts playback and the countdown later.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { }

    public void releasePlayer() {
        // The player is nulled after release, so repeated calls are no-ops.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void openSplash() {
        // Finishing keeps the back button from returning to the advert.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
