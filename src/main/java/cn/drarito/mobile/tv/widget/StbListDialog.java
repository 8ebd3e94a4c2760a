/*
 * Lists set-top boxes known to the SmartManager singleton and lets the user connect to or
 * disconnect from one. The dialog registers itself as the manager's search and connection listener
 * when it is built and on every onStart. It removes those registrations in onStop only while they
 * are still its own. A tap connects to the chosen device, locks the list and shows a loading view;
 * the manager's connect or error callback then reaches the caller's StbConnectCallback and closes
 * the dialog.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.ServerListAdapter;
import cn.drarito.mobile.tv.utils.SmartManager;

import java.util.Set;

import telvirix.ServerInfo;
import telvirix.Session;

/**
 * 机顶盒多屏互动列表
 *
 */
public class StbListDialog extends Dialog implements SmartManager.StbConnectListener {

    public final Activity activity;
    public ServerListAdapter adapter = null;
    public ListView listView = null;
    public final StbConnectCallback connectCallback;

    /**
     * Redraws the rows whenever the manager reports new search results; adapter is set in
     * setupView before this listener is registered.
     */
    private final SmartManager.SearchListener searchListener = new SmartManager.SearchListener() {

        @Override
        public void onSearchResultChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns whichever session the connected set's iterator yields first, or null when no box is
     * connected.
     */
    public final Session findFirstDevice() {
        Set<Session> stbs = getStbManager().getConnectedStbs();
        return stbs.size() > 0 ? stbs.iterator().next() : null;
    }

    public StbListDialog(Activity context, StbConnectCallback callback) {
        super(context,R.style.login_dialog_style);
        this.activity = context;
        this.connectCallback = callback;
        setupView();
    }

    public final void setupView() {
        setContentView(R.layout.dialog_stblist);
        listView = findViewById(R.id.client_list);

        adapter = new ServerListAdapter(this.activity, getStbManager().getDeviceList());
        // Registering from the constructor lets results arrive before the dialog is first shown;
        // onStart registers again after any onStop cleared it.
        getStbManager().setSearchListener(searchListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        getStbManager().setStbListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back press cancels the dialog and returns true, so the default key handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.cancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSTBConnect(Session session) {
        // Both outcomes report to the caller and then cancel, so the dialog closes whether the
        // connection succeeded or failed.
        connectCallback.onConnected();
        this.cancel();
    }

    @Override
    public void onSTBConnectError(Exception exception) {
        connectCallback.failure(exception);
        this.cancel();
    }

    @Override
    public void onSTBDisconnect(Session session) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only this dialog's own listeners are cleared: a callback may already have shown a new list.
        if (getStbManager().searchListener == searchListener) {
            getStbManager().setSearchListener(null);
        }
        if (getStbManager().stbListener == this) {
            getStbManager().setStbListener(null);
        }
        this.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        getStbManager().setSearchListener(searchListener);
        getStbManager().setStbListener(this);
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position indexes the manager's current device list, the same list the adapter was
            // created from.
            ServerInfo device = getStbManager().getDeviceList().get(position);

            Session firstDevice = findFirstDevice();

            //切换连接
            if (SmartManager.getInstance().isConnected()) {
                // Tapping the device whose ip equals the connected session's IP disconnects and
                // keeps the dialog open; any other tap starts a connect.
                if (firstDevice != null && firstDevice.getIp().equals(device.getIp())){
                    // A disconnect keeps the dialog open and the list clickable; only the rows are
                    // redrawn.
                    getStbManager().disconnect();
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            getStbManager().connect(device);

            // Clearing the click listener blocks further taps while connecting; nothing here
            // restores it, and the dialog is cancelled when the connect result arrives.
            listView.setOnItemClickListener(null);

            View loadingView = StbListDialog.this.findViewById(R.id.loading);

            // The loading view may be absent from the layout, hence the null check.
            if(loadingView!=null){
                loadingView.setVisibility(View.VISIBLE);
            }

        }
    };

    public final SmartManager getStbManager() {
        return SmartManager.getInstance();
    }

    public static interface StbConnectCallback {
        void onConnected();
        void failure(Throwable reason);
    }
}
