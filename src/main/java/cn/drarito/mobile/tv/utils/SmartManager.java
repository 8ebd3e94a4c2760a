/*
 * Bridges TelviRix discovery and set-top-box sessions to the app. It keeps the list of discovered
 * devices, tracks whether a session is open and which IP it belongs to, turns each user action
 * into a small string map sent as JSON, and fans status messages from the box out to the
 * registered play listeners. TelviRix calls onServerInfo, onConnected, onError, onDisconnected and
 * onMessage after startSearch registers the manager. A SmartHandler created in the constructor
 * runs two repeating tasks: about every 5 s it drops devices that have been silent for over 30 s,
 * and about every 2 s it auto-connects to a lone device whose credentials match the stored user.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.collection.ArrayMap;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import player.PlayState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import util.StringUtils;

import telvirix.Listener;
import telvirix.ServerInfo;
import telvirix.Session;
import telvirix.TelviRix;

/**
 * Singleton bridge between TelviRix discovery and session callbacks and the app's listeners.
 * Commands leave only while a session is connected.
 */
public class SmartManager implements Listener {
    public static SmartManager mInstance;
    // 保存搜索到的设备
    public final List<ServerInfo> devices = new ArrayList<>();
    public SearchListener searchListener;
    public StbConnectListener stbListener = null;

    // 连接的机顶盒IP地址。
    public String stbId = "";

    public static final int STATE_PLAY = 1;             // 播放
    public static final int STATE_PLAYING = 2;          // 播放中
    public static final int STATE_PAUSE = 3;            // 暂停
    public static final int STATE_STOP = 4;             // 停止
    public static final int STATE_BUFFERING = 5;        // 缓冲中
    public static final int STATE_ERROR = 6;            // 播放异常
    public static final String PUSH_VIDEO_PLAY_KEY = "push.video.play";
    public PlayState playState = PlayState.NONE;
    /**
     * Set by onConnected and cleared by onError and onDisconnected. While it is false, sendParams
     * drops every command and the auto-login task keeps trying.
     */
    public boolean connected = false;
    /**
     * While false, STATE_STOP messages never reach listeners; setCheckStop turns the filter on.
     */
    public boolean checkStop = false;
    /**
     * The last id recorded by buildPlayParams, matched against the content_id of a STATE_STOP
     * message.
     */
    public String contentId = "";
    /**
     * Last status seen in onMessage; a status callback fires only when a message's status differs
     * from it.
     */
    public int lastStatus = 0;
    public SmartHandler handler = null;
    public static final int MSG_CLEAN_DEVICES = 101;
    public static final int MSG_AUTO_LOGIN = 102;
    /**
     * Keyed by "play" and PUSH_VIDEO_PLAY_KEY, so at most two listeners are held, and adding under
     * a key replaces the old listener.
     */
    public Map<String, StbPlayListener> playListeners;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * that thread must have one. Both repeating tasks start here and then reschedule themselves.
     */
    public SmartManager(){
        handler = new SmartHandler();
        handler.sendEmptyMessage(MSG_CLEAN_DEVICES);
        handler.sendEmptyMessage(MSG_AUTO_LOGIN);

        if (playListeners == null) {
            playListeners = new ArrayMap<>();
        }
    }

    public static SmartManager getInstance(){
        if (null == mInstance) {
            mInstance = new SmartManager();
        }
        return mInstance;
    }

    public interface StbConnectListener {
        void onSTBConnect(Session session);
        void onSTBConnectError(Exception e);
        void onSTBDisconnect(Session session);
    }

    public interface StbPlayListener {
        void pushStart();
        void pushEnd();
        void onSTBPlay();
        void onSTBPlaying();
        void onSTBPause();
        void onSTBStop();
        void onSTBBuffering();
        void onSTBError();
        void onSTBPosition(int position, int available, int duration);
        void onSTBVolume(int progress);
    }

    public interface SearchListener {
        void onSearchResultChanged();
    }


    // 设置搜索的监听事件
    public void setSearchListener(SearchListener l) {
        // Only one search listener is kept; a new one replaces the old.
        if (searchListener != l) {
            searchListener = l;
        }
    }

    // 是否检查停止状态
    public boolean isCheckStop() {
        return checkStop;
    }


    // 设置连接机顶设备的监听事件
    public void setStbListener(StbConnectListener l) {
        if (stbListener != l){
            stbListener = l;
        }
    }

    public void addPlayListener(StbPlayListener  listener) {
        playListeners.put("play",listener);
    }

    public void addPushListener(StbPlayListener  listener) {
        playListeners.put(PUSH_VIDEO_PLAY_KEY,listener);
    }

    public void removePushListener() {
        if (playListeners != null && playListeners.size() >0) {
            playListeners.remove(PUSH_VIDEO_PLAY_KEY);
        }
    }

    public final void logDebug(String info) {
        Log.d("itvapp.remote", info);
    }

    // 设置播放状态
    public void setPlayState(PlayState state) {
        this.playState = state;
    }

    // 开始搜索
    public void startSearch(Context context){
        Log.d("itvappremote","SmartMananger.startSeach()");
        // Registers this manager with TelviRix before searching, so that discovery results arrive
        // at onServerInfo.
        TelviRix.addListener(this);
        TelviRix.startSearch(context);
    }

    public void removePlayListener() {
        playListeners.remove("play");
    }

    // 停止搜索并清空列表
    public void stopSearch(){
        TelviRix.stopSearch();
        // Clearing the list and then notifying lets the search listener show an empty list at
        // once.
        devices.clear();
        if (searchListener != null)
            searchListener.onSearchResultChanged();
    }

    /**
     * 是否连接
     * @return
     */
    public boolean isConnected(){
        return connected;
    }

    /**
     * 获取所有连接的机顶盒
     * @return
     */
    public Set<Session> getConnectedStbs(){
        return TelviRix.getConnections();
    }

    /**
     * A null info throws NullPointerException instead of being passed to TelviRix.
     */
    public void connect(ServerInfo info) {
        if (null != info) {
            TelviRix.connect(info);
        } else {
            throw new NullPointerException("can't connect, Server info is null.");
        }
    }


    // 拼装请求参数
    public Map<String, String> buildPlayParams(String contentId, String scheduleId, String scheduleDate, String startTime) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "play");
        params.put("content_id", contentId);
        this.contentId = contentId;
        // 如果scheduleId和scheduleDate都不为空
        if (!StringUtils.isEmpty(scheduleId) && !StringUtils.isEmpty(scheduleDate)) {
            params.put("schedule_id", scheduleId);
            params.put("schedule_date", scheduleDate);
            this.contentId = scheduleId;    //有日期的请求时使用schedule
        }
        params.put("start_time", startTime);
        return params;
    }

    public Map<String, String> buildPushTextParams(String text) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "push_txt_remote");
        params.put("txt", text);
        return params;
    }

    public Map<String, String> buildRemoteKeyParams(int key) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "remote");
        params.put("type", "remote.remote");
        params.put("key", String.valueOf(key));
        return params;
    }

    public Map<String, String> buildMouseParams(String x, String y) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "remote");
        params.put("type", "remote.mouse");
        params.put("x", x);
        params.put("y", y);
        return params;
    }

    public Map<String, String> buildStbInfoParams() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "stb_info");
        return params;
    }

    public Map<String, String> buildSpecialKeyParams(String key) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "remote");
        params.put("type", "remote.specialkey");
        params.put("key", key);
        return params;
    }

    public Map<String, String> buildVoiceParams(String txt) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "voice");
        // When StringUtils.isEmpty reports txt empty, "" is put instead, so the txt key is always
        // present.
        if (StringUtils.isEmpty(txt)) {
            params.put("txt", "");
        } else {
            params.put("txt", txt);
        }
        return params;
    }

    public Map<String, String> buildStopParams() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "stop");
        return params;
    }

    /**
     * 传送播放参数
     * @param contentId 节目ID
     * @param startTime 开始时间
     */
    public void play(String contentId, String scheduleId, String scheduleDate, String startTime) {
        Map<String, String> params = buildPlayParams(contentId, scheduleId, scheduleDate, startTime);
        sendParams(params);
    }

    /**
     * 音量调整
     * @param number 音量
     */
    public void setVolume(int number){
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "set_vol");
        params.put("vol", String.valueOf(number));
        sendParams(params);
    }

    public void voice(String txt) {
        Map<String, String> params = buildVoiceParams(txt);
        sendParams(params);
    }

    public void stop() {
        Map<String, String> params = buildStopParams();
        sendParams(params);
    }

    public void pushText(String text) {
        Map<String, String> params = buildPushTextParams(text);
        sendParams(params);
    }

    // 发送遥控按键
    public void remote(int key) {
        Map<String, String> params = buildRemoteKeyParams(key);
        sendParams(params);
    }

    public void mouse(String x, String y) {
        Map<String, String> params = buildMouseParams(x, y);
        sendParams(params);
    }

    public void specialKey(String key) {
        Map<String, String> params = buildSpecialKeyParams(key);
        sendParams(params);
    }


    /**
     * 断开连接
     */
    public void disconnect(){
        TelviRix.disconnectChannel();
    }

    /**
     * 获取搜索到的设备列表
     * @return
     */
    public List<ServerInfo> getDeviceList(){
        return devices;
    }

    public void sendPause() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "pause");
        sendParams(params);
    }

    public void resume() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "resume");
        sendParams(params);
    }

    /**
     * 获取sdk版本
     * @return
     */
    public String getSdkVersion(){
        // Every command map carries this value under v.
        return StoragePaths.formatVersion("431.1.2024112001a");
    }

    public void seek(int time) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "seek");
        params.put("time", String.valueOf(time));
        sendParams(params);
    }

    public void pushMusic(String url){
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "push_file");
        params.put("type", "push.music");
        params.put("url", url);
        sendParams(params);
    }

    public void pushPicture(String url){
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "push_file");
        params.put("type", "push.picture");
        params.put("url", url);
        sendParams(params);
    }

    public void pushVideo(String url){
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "push_file");
        params.put("type", "push.video");
        params.put("url", url);
        sendParams(params);
    }

    public void pushStop(){
        Map<String, String> params = new HashMap<>();
        params.put("v", getSdkVersion());
        params.put("a", "push_stop");
        sendParams(params);
    }

    public final void sendParams(Map<String, String> params){
        // Commands are silently dropped when params is null or empty or when no session is open;
        // nothing reports the drop to the caller.
        if((params!=null)&&(!params.isEmpty())&&(connected)){
            JSONObject json = new JSONObject(params);
            Log.d("itvapp.Smart", json.toString());
            TelviRix.dispatchMessage(json);
        }
    }

    @Override
    public void onServerInfo(ServerInfo server) {
        // A known device only gets its timestamp refreshed, which keeps the cleanup task from
        // removing it. The search listener is told only when a new device is added. The lookup
        // relies on ServerInfo equality.
        if(devices.contains(server)){
            ServerInfo info = devices.get(devices.indexOf(server));
            if (info != null){
                info.setTimestamp(server.getTimestamp());
            }
            return;
        }
        Log.d("itvapp.remote", "Smartmanager.onSearch()==find new stb："+server.toString());
        devices.add(server);
        if (searchListener != null)
            searchListener.onSearchResultChanged();
    }

    @Override
    public void onConnected(Session session) {
        connected = true;
        // The session IP stored here is compared by the cleanup task with device ips to decide
        // whether to disconnect.
        stbId = session.getIp();
        if (stbListener != null)
            stbListener.onSTBConnect(session);
        // Each stored play listener, including the push listener, is told through pushStart.
        // onError and onDisconnected mirror this with pushEnd after clearing connected and stbId.
        for (StbPlayListener listener : playListeners.values()) {
            listener.pushStart();
        }
    }

    @Override
    public void onError(Exception e) {
        connected = false;
        stbId = "";
        if (stbListener != null)
            stbListener.onSTBConnectError(e);
        for (StbPlayListener listener : playListeners.values()) {
            listener.pushEnd();
        }
    }

    @Override
    public void onDisconnected(Session session) {
        connected = false;
        stbId = "";
        if (stbListener != null)
            stbListener.onSTBDisconnect(session);
        for (StbPlayListener listener : playListeners.values()) {
            listener.pushEnd();
        }
    }


    // 机顶盒传回来的消息。
    @Override
    public void onMessage(JSONObject message) {
        Log.d("itvapp", message.toString());
        // previousStatus is read once before the loop because the first listener's pass updates
        // lastStatus; without it only the first listener would see a status change. Example: with
        // lastStatus 2, a message with status 3 gives every listener onSTBPause and leaves
        // lastStatus at 3. A second message with status 3 gives no status callback.
        int previousStatus = lastStatus;
        for (StbPlayListener listener : playListeners.values()) {
            // A message with vol produces only a volume callback. Any other message is read as
            // progress, and a missing position, available or duration is reported as 0.
            if (message.has("vol")) {
                int volume = message.optInt("vol");   // 音量
                if (listener != null)
                    listener.onSTBVolume(volume);
            } else {
                int position = message.optInt("position"); // 当前播放的时间点
                int available = message.optInt("available");  // 可加载的数据量
                int duration = message.optInt("duration"); // 播放总时长
                if (listener != null) {
                    listener.onSTBPosition(position, available, duration);
                }
            }

            if (message.has("status")) {
                int status = message.optInt("status");
                if ((previousStatus != status)) {
                    lastStatus = status;
                    switch (status) {
                        case STATE_PLAY:
                            if (listener != null)
                                listener.onSTBPlay();
                            break;
                        case STATE_PLAYING:
                            if (listener != null)
                                listener.onSTBPlaying();
                            break;
                        case STATE_PAUSE:
                            if (listener != null)
                                listener.onSTBPause();
                            break;
                        case STATE_STOP:
                            // optString gives "" for a missing content_id. That matches the stored
                            // id only while the stored id is itself "".
                            String contentId = message.optString("content_id");
                            if (listener != null && checkStop) {
                                // 只有当前节目或测试节目停止时才回调
                                if (this.contentId.equals(contentId) || contentId.equals("test")) {
                                    listener.onSTBStop();
                                }
                            }
                            break;
                        case STATE_BUFFERING:
                            if (listener != null)
                                listener.onSTBBuffering();
                            break;
                        case STATE_ERROR:
                            if (listener != null)
                                listener.onSTBError();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // 是否过滤
    public void setCheckStop(boolean value) {
        checkStop = value;
    }

    /**
     * Runs on the manager's Handler. Each case reposts its own message, so the two tasks repeat
     * for as long as the handler keeps processing.
     */
    public class SmartHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_AUTO_LOGIN: {
                    // Acts only when no session is open and exactly one device is listed; with two
                    // or more devices nothing is connected automatically.
                    if (!isConnected() && devicesOf(SmartManager.this).size() == 1) {
                        // 检查账号和密码是否匹配
                        for (ServerInfo info : devicesOf(SmartManager.this)) {

                            // A device qualifies when its username equals the stored USER_ID param and
                            // its password equals the stored USER_PWD param.
                            if (info.getUsername().equals(ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")) &&
                                    info.getPassword().equals(ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD"))) {
                                TelviRix.connect(info);
                            }
                        }
                    }
                    // The task reschedules whatever the outcome, so a skipped or failed attempt is
                    // retried 2000 ms later.
                    handlerOf(SmartManager.this).sendEmptyMessageDelayed(MSG_AUTO_LOGIN,
                             2000);
                    break;
                }
                case MSG_CLEAN_DEVICES:{
                    // 遍历并移除超过指定时间没有信息的IP
                    List<ServerInfo> deleteIpAddress = new ArrayList<>();
                    for (ServerInfo server : devicesOf(SmartManager.this)) {
                        // A device is dropped once its timestamp is over 30000 ms old. With the
                        // 5000 ms period, a silent device disappears between 30 and 35 s after its
                        // last timestamp.
                        if (System.currentTimeMillis() - server.getTimestamp() > 30000) {
                            deleteIpAddress.add(server);
                        }
                    }
                    // 待移除IP
                    if (!deleteIpAddress.isEmpty()) {

                        for (ServerInfo server : deleteIpAddress) {
                            Log.d("itvappremote", "not response IP--" + server.getIp());
                            devicesOf(SmartManager.this).remove(server);
                            // 如果要删除的IP与stb相同则断开连接
                            if (stbIdOf(SmartManager.this).equals(server.getIp())) {
                                disconnect();
                            }
                            // 通知变化
                            if (searchListenerOf(SmartManager.this) != null) {
                                // The search listener is told once for each removed device.
                                searchListenerOf(SmartManager.this).onSearchResultChanged();
                            }
                        }
                    }

                    // 定时检测机顶盒是否存在
                    handlerOf(SmartManager.this).sendEmptyMessageDelayed(MSG_CLEAN_DEVICES,
                            5000);
                    break;
                }

                default:{
                    break;
                }
            }
        }
    }

    public void clearStbListener() {
        stbListener = null;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public PlayState getPlayState() {
        return playState;
    }

    /** True while the playback is pushed to the set-top box (locally or over MQTT). */
    public boolean isSmartPlaying() {
        return playState != PlayState.NONE;
    }

    /**
     * Static accessors that SmartHandler uses to read the outer manager's fields.
     */
    public static List<ServerInfo> devicesOf(SmartManager manager) {
        return manager.devices;
    }

    public static String stbIdOf(SmartManager manager) {
        return manager.stbId;
    }

    public static SearchListener searchListenerOf(SmartManager manager) {
        return manager.searchListener;
    }

    public static SmartHandler handlerOf(SmartManager manager) {
        return manager.handler;
    }
}
