/*
 * Shows playback network statistics in a panel inflated from frag_player_speed_test, filling its
 * text views from the player's current status info. After the first fill, a runnable is posted on
 * the fragment's own handler every second to refresh the views. That loop starts in onCreateView
 * and is stopped in onDestroy by removing the same runnable from the same handler. The cancel
 * button hands control back to the hosting PlayerActivity by asking it to show its controller.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;

import player.PlayerManager;

import handler.MessageHandler;

public class SpeedTestFragment extends Fragment implements View.OnClickListener {

    public TextView speedText;
    public TextView bitrateText;
    public TextView ipText;
    public TextView cdnText;

    public TextView startSpeedText;
    public TextView maxSpeedText;
    public TextView minSpeedText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // container; the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.frag_player_speed_test, null);
        rootView.findViewById(R.id.speed_test_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.speed_root_view);

        speedText = rootView.findViewById(R.id.speed_test_network_speed);
        bitrateText = rootView.findViewById(R.id.speed_test_content_bitrate);
        ipText = rootView.findViewById(R.id.speed_test_ip);
        cdnText = rootView.findViewById(R.id.speed_test_cdn);

        startSpeedText = rootView.findViewById(R.id.speed_test_start_speed);
        maxSpeedText = rootView.findViewById(R.id.speed_test_max_speed);
        minSpeedText = rootView.findViewById(R.id.speed_test_min_speed);

        // Filled at once so the panel is not blank during the first second before the refresh loop
        // runs.
        updateSpeedInfo();
        // Starts the refresh loop; every later run is scheduled by the runnable itself.
        refreshHandler.postDelayed(refreshRunnable, 1000);
        return rootView;
    }

    /**
     * Owns the repeating refresh; onDestroy cancels the loop through this same instance.
     */
    public final MessageHandler refreshHandler = new MessageHandler();

    /**
     * Updates the views and then reposts itself, so refreshes repeat at 1000 ms intervals until
     * removeCallbacks in onDestroy breaks the chain.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("itvapp", "SpeedTestFragment refresh runnable");
            refreshSpeedInfo(SpeedTestFragment.this);
            refreshHandler.postDelayed(this, 1000);
        }
    };

    /**
     * With no status info the method returns early, so the views keep whatever they showed last.
     * Speeds are divided by 1024 and the bitrate by 1000 before "kb" is appended. The client IP
     * comes from the framework's parameter store, not from the status info.
     */
    private void updateSpeedInfo() {
        PlayStatusInfo playInfo = PlayerManager.getInstance().getPlayStatusInfo();

        if (playInfo == null) {
            return;
        }

        speedText.setText(playInfo.getSpeed() / 1024 + "kb");
        bitrateText.setText(playInfo.getBitrate() / 1000 + "kb");
        ipText.setText(ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"));
        cdnText.setText(playInfo.getCdn());

        startSpeedText.setText(playInfo.getStartUpSpeed() / 1024 + "kb");
        maxSpeedText.setText(playInfo.getMaxSpeed() / 1024 + "kb");
        minSpeedText.setText(playInfo.getMinSpeed() / 1024 + "kb");
    }

    /**
     * Casts the host to PlayerActivity, so any other host activity throws; a null activity
     * (fragment detached) is skipped silently.
     */
    private void closePlayer(boolean isClean) {
        PlayerActivity activity = (PlayerActivity)getActivity();
        if (activity != null) {
            activity.showController(isClean);
        }
    }

    /**
     * Static entry point the refresh runnable calls to reach the private update method of a given
     * fragment.
     */
    public static void refreshSpeedInfo(SpeedTestFragment fragment) {
        fragment.updateSpeedInfo();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.speed_test_cancel) {
            closePlayer(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second loop; without it the runnable would keep reposting itself and
        // writing into the views of a destroyed fragment.
        refreshHandler.removeCallbacks(refreshRunnable);
        System.out.println("SpeedTestFragment onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
