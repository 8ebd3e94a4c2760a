package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.upnp.RemoteTarget;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.SelectDeviceAdapter;
import cn.drarito.mobile.tv.databinding.ActivityPushSelectBinding;
import cn.drarito.mobile.tv.utils.SmartManager;
import player.PlayState;
import telvirix.ServerInfo;
import telvirix.Session;

/**
 * Push target picker: DLNA renderers found by the Application's control point (mode 0) and the
 * set-top boxes found by SmartManager (mode 1). Picking one makes it Application.connectedDevice
 * and returns RESULT_OK; a box is connected first and picked once the session is up. The list is
 * refreshed every second while the screen is open; the row of the current target is enabled.
 */
public class SelectDeviceActivity extends FragmentActivity implements SmartManager.SearchListener, SmartManager.StbConnectListener {

    public static final long REFRESH_INTERVAL = 1000L;

    public ActivityPushSelectBinding binding;
    public SelectDeviceAdapter adapter;
    public final List<RemoteTarget> targets = new ArrayList<>();
    /** The box being connected, picked when its session comes up. */
    public RemoteTarget pendingTarget;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshDevices();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPushSelectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        adapter = new SelectDeviceAdapter(R.layout.item_remote_device, targets);
        binding.selectDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.selectDeviceRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> select(targets.get(position)));
        binding.searchCloseButton.setOnClickListener(v -> finish());

        smart().setSearchListener(this);
        smart().setStbListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refreshTask);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        smart().setSearchListener(null);
        smart().clearStbListener();
        super.onDestroy();
    }

    /**
     * DLNA renderers first, then boxes; the current target is marked enabled. The spinner and the
     * search tips show while nothing has been found.
     */
    public void refreshDevices() {
        Application app = (Application) getApplication();
        RemoteTarget connected = app.getConnectedDevice();
        targets.clear();
        for (RemoteTarget device : app.getRemoteDevices()) {
            targets.add(device);
        }
        for (ServerInfo info : smart().getDeviceList()) {
            targets.add(new RemoteTarget(info));
        }
        for (RemoteTarget target : targets) {
            target.setEnabled(connected != null && connected.getMode() == target.getMode() && target.equals(connected));
        }
        adapter.notifyDataSetChanged();

        boolean empty = targets.isEmpty();
        binding.searchLoading.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            binding.searchLoading.startSpinning();
        } else {
            binding.searchLoading.stopSpinning();
        }
        binding.searchTips.setVisibility(empty ? View.VISIBLE : View.GONE);
        binding.searchTipsIcon.setVisibility(empty ? View.VISIBLE : View.GONE);
        binding.searchTipsText1.setVisibility(empty ? View.VISIBLE : View.GONE);
        binding.searchTipsText2.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * A renderer is picked at once. A box already connected is picked at once too; any other box
     * is connected first (onSTBConnect picks it).
     */
    public void select(RemoteTarget target) {
        if (target.getMode() == RemoteTarget.MODE_DEVICE) {
            pick(target);
            return;
        }
        ServerInfo info = target.getService();
        if (smart().isConnected() && info.getIp() != null && info.getIp().equals(smart().stbId)) {
            pick(target);
            return;
        }
        pendingTarget = target;
        smart().connect(info);
    }

    public void pick(RemoteTarget target) {
        ((Application) getApplication()).setConnectedDevice(target);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSearchResultChanged() {
        refreshDevices();
    }

    @Override
    public void onSTBConnect(Session session) {
        smart().setPlayState(PlayState.LOCAL);
        if (pendingTarget != null) {
            RemoteTarget target = pendingTarget;
            pendingTarget = null;
            pick(target);
        }
    }

    @Override
    public void onSTBConnectError(Exception e) {
        smart().setPlayState(PlayState.NONE);
        pendingTarget = null;
        Toast.makeText(this, getString(R.string.push_disconnect_content), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSTBDisconnect(Session session) {
        smart().setPlayState(PlayState.NONE);
    }

    private SmartManager smart() {
        return SmartManager.getInstance();
    }
}
