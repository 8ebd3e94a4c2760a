package lib.common.mobile.app.manager;

import android.content.Context;

import app.device.LoginStatus;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserLoginCenterRequest;
import cn.drarito.mobile.tv.utils.SmartManager;
import lib.common.mobile.app.account.Account;
import player.PlayState;
import telvirix.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's session: login state, the login nodes, and the set-top boxes found on the network
 * (through SmartManager). Each box advertises the account it is logged in with (username and
 * password); those accounts are the client list offered on the login screen.
 */
public class SessionManager {

    private static SessionManager instance;

    private final List<Account> clients = new ArrayList<>();
    private LoginStatus loginStatus = LoginStatus.UNKNOWN;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SmartManager smart() {
        return SmartManager.getInstance();
    }

    /**
     * Starts searching for set-top boxes.
     */
    public void start(Context context) {
        smart().startSearch(context);
    }

    /**
     * Stops the search and empties the box list.
     */
    public void stop() {
        smart().stopSearch();
    }

    /**
     * Drops the user's session: the login state goes back to UNKNOWN and a connected box is
     * disconnected, since box connections belong to the logged-in user.
     */
    public void clearSession() {
        loginStatus = LoginStatus.UNKNOWN;
        if (smart().isConnected()) {
            smart().disconnect();
        }
    }

    public void setLoginStatus(LoginStatus status) {
        loginStatus = status;
    }

    /**
     * The accounts of the boxes found so far. The same list object is refilled on every call and
     * on every change reported to the ListChangeListener, so an adapter built on it stays current.
     */
    public List<Account> getClientList() {
        refreshClients();
        return clients;
    }

    private void refreshClients() {
        clients.clear();
        for (ServerInfo info : smart().getDeviceList()) {
            clients.add(new Account(info.getUsername(), info.getPassword(), "", "", 0));
        }
    }

    /**
     * Connects to the box that advertises this account.
     */
    public void selectClient(Account client) {
        for (ServerInfo info : smart().getDeviceList()) {
            if (client.getUserName().equals(info.getUsername()) && client.getPassword().equals(info.getPassword())) {
                smart().connect(info);
                return;
            }
        }
    }

    /**
     * Takes SmartManager's single search-result slot, so a list shown elsewhere stops getting
     * updates while this listener is set.
     */
    public void setListChangeListener(final ListChangeListener listener) {
        smart().setSearchListener(new SmartManager.SearchListener() {
            @Override
            public void onSearchResultChanged() {
                refreshClients();
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });
    }

    /**
     * Asks the login center for the login nodes of this user (anonymous when empty).
     */
    public void requestNodes(final SessionListener listener, String userName) {
        new UserLoginCenterRequest(userName).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                listener.onNodesLoaded(((UserLoginCenterRequest) request).getAllLoginNodes());
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                listener.failure(error);
            }
        });
    }

    /**
     * True while playback has been handed to a set-top box, so the phone player is left alone.
     */
    public boolean isKicked() {
        return smart().isCheckStop();
    }

    /**
     * True while a set-top box is connected.
     */
    public boolean isLogin() {
        return smart().isConnected();
    }

    /**
     * The set-top boxes found so far.
     */
    public List<ServerInfo> getOrders() {
        return smart().getDeviceList();
    }

    /**
     * Builds the play command for a box without sending it.
     */
    public Map<String, String> createOrder(String contentId, String scheduleId, String scheduleDate, String startTime) {
        return smart().buildPlayParams(contentId, scheduleId, scheduleDate, startTime);
    }

    /**
     * Sends a play command to the connected box.
     */
    public void orderVod(String contentId, String scheduleId, String scheduleDate, String startTime) {
        smart().play(contentId, scheduleId, scheduleDate, startTime);
    }

    /**
     * The play state of the box session; NONE when nothing is pushed.
     */
    public PlayState getState() {
        return smart().getPlayState();
    }

    public interface ListChangeListener {
        void onChanged();
    }

    public interface SessionListener {
        void onNodesLoaded(List<LoginNode> nodes);

        void failure(Throwable error);
    }
}
