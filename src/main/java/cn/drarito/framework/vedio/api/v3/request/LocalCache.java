/*
 * Keeps a string key/value cache of selected API responses and of the ItvContext parameters,
 * persisted through AuthProvider's offline config, and tracks whether the app runs online, offline
 * or in transition. Writes go through put into a pending map, each stamped with a companion
 * "&Time" key, and a main-looper Handler merges and persists them about 30 seconds later in
 * update2DB. State requests from the static setOffline overloads reach setOfflineState via a
 * delayed handler message, which then broadcasts ONLINE or OFFLINE intents and, while offline,
 * polls server time. Date or clock changes trigger checkExpire, which drops stale entries.
 * initialized must run first; until then the static methods do nothing or return defaults.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.ServerTimeRetrofitRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import time.DateFormats;

import app.device.AuthProvider;
import app.device.LoginStatus;
import app.device.NetworkUtils;

import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalCache {
    /**
     * Request names whose responses may be cached; isLocalCache matches a name only exactly and
     * case-sensitively, never as a substring.
     */
    private static final String[] AGREEMENT = new String[]{"ProgramAuthenticate.ashx", "AllChannelList", "Catalog", "ContentList", "GetViewHistory", "GetFav", "ContentDetail", "SubSeriesDetail", "Schedule"};
    public static final String ITVCONTEXT = "ItvContext";
    private static final String OFFLINE_SWITCH = "OfflineSwitch";
    public static final String ONLINE_ACTION = "cn.drarito.intent.action.ONLINE";
    public static final String OFFLINE_ACTION = "cn.drarito.intent.action.OFFLINE";
    public static final String TRANSITION_ACTION = "cn.drarito.intent.action.TRANSITION";
    /**
     * Handler message codes: a delayed commit of pending writes, a delayed offline-state change,
     * and a repeating server-time poll while offline.
     */
    protected static final int SHARED_PREFERENCES_COMMIT = 2035;
    protected static final int OFFLINE_STATE_CHANGED = 2038;
    protected static final int OFFLINE_REQUEST_SERVERTIME = 2040;
    public static final String TAG = "itvapp";

    /**
     * OFFLINE means cached data may be served, ONLINE means login succeeded with a network, and
     * TRANSITION covers every other case, including the state before any decision.
     */
    public static enum OfflineState  {
        OFFLINE,
        TRANSITION,
        ONLINE;

        private OfflineState() {
        }
    }
    protected static final int OFFLINE_CACHE_EXPIRE_CHECK = 2044;
    protected static final int OFFLINE_CACHE_INITIALIZED = 2050;
    private static LocalCache instance = null;
    /**
     * Time of the last broadcast state change; the public setOffline overloads use it to let a
     * repeated request through once 30 seconds have passed.
     */
    private static long setOfflineTime = 0L;
    private static Context context = null;
    /**
     * Committed entries; get reads only this map, so values passed to put are invisible to get
     * until update2DB merges them.
     */
    private Map<String, String> cache = new HashMap();
    /**
     * Pending writes waiting for the delayed commit, each with its "&Time" timestamp.
     */
    private Map<String, String> addCache = new HashMap();
    private static LocalCache.OfflineState offline = LocalCache.OfflineState.TRANSITION;
    private static final String CACHE_VERSION_KEY = "CacheVersion";
    /**
     * Stored under CacheVersion; checkExpire wipes the whole cache when the stored value differs,
     * so changing it invalidates old caches.
     */
    private static final String CACHE_VERSION = "1001";
    private Handler handler = null;

    /**
     * Allows the TV service only after initialization, with a network connection, and either
     * online or holding usable offline data with the offline switch on.
     */
    public static boolean canStartTVService() {
        Log.i("itvapp", "canStartTVService::NetState " + NetworkUtils.getConnectionType(context) + " , offline " + offline.toString());
        boolean isAble = instance != null && NetworkUtils.getConnectionType(context) != NetworkUtils.ConnectionType.DISCONNECTED && (offline == LocalCache.OfflineState.ONLINE || instance.hasOfflineData() && offlineAvailable());
        if(offline != LocalCache.OfflineState.ONLINE && isAble) {
            Log.i("itvapp", "canStartTVService::instance.hasOfflineData()" + instance.hasOfflineData());
        }

        Log.i("itvapp", "canStartTVService::" + isAble);
        return isAble;
    }

    /**
     * Runs on the handler thread after a date or time change; collects data keys whose timestamp
     * is missing, unparsable or older than the offline lifetime, then removes them and their time
     * keys from storage and memory.
     */
    private void checkExpire() {
        if(!this.cache.isEmpty()) {
            HashSet expiredKeys = new HashSet();
            // A missing or different version clears everything through clear() and skips the
            // per-key checks.
            if(!"1001".equals(this.cache.get("CacheVersion"))) {
                Log.w("itvapp", "clear local cache, version not equals!");
                clear();
            } else {
                Iterator iterator = this.cache.keySet().iterator();

                while(true) {
                    while(true) {
                        String key;
                        do {
                            // Once all keys are scanned, the collected expired keys are filtered
                            // before deletion.
                            if(!iterator.hasNext()) {
                                HashSet clearKeys = new HashSet();
                                iterator = expiredKeys.iterator();

                                while(true) {
                                    while(iterator.hasNext()) {
                                        String expiredKey = (String)iterator.next();
                                        // The offline switch and the HTTP timeout entry are kept
                                        // even when stale, so a user's offline choice survives
                                        // expiry.
                                        if(expiredKey.contains("OfflineSwitch")) {
                                            continue;
                                        }

                                        if(!expiredKey.contains("cn.drarito.api.config.parm.HTTP_TIME_OUT")) {
                                            clearKeys.add(expiredKey);
                                            clearKeys.add(this.getTimeKey(expiredKey));
                                        }
                                    }

                                    // expireSchedule is called first so its schedule keys join the
                                    // same removal batch.
                                    if(this.expireSchedule(clearKeys) || clearKeys.size() > 0) {
                                        AuthProvider.clearOfflineConfig(context, clearKeys);
                                        this.cache.keySet().removeAll(clearKeys);
                                        Log.i("itvapp", "clear schedule re save map " + (this.cache == null?0:this.cache.size()));
                                    }

                                    return;
                                }
                            }

                            // Time keys are skipped here; they are judged only through their data
                            // key.
                            key = (String)iterator.next();
                        } while(this.isTimeKey(key));

                        if(!"CacheVersion".equals(key)) {
                            String time = (String)this.cache.get(this.getTimeKey(key));
                            if(!StringUtils.isEmpty(time)) {
                                try {
                                    long cacheTime = Long.parseLong(time);
                                    // a stored time more than three years old is reset to now
                                    if(System.currentTimeMillis() - cacheTime > 94608000000L) {
                                        // The reset time is written back so the entry gets a fresh
                                        // lifetime instead of expiring at once.
                                        cacheTime = System.currentTimeMillis();
                                        String expireTime = String.valueOf(cacheTime);
                                        this.cache.put(this.getTimeKey(key), expireTime);
                                    }

                                    // Lifetime comes from seconds in OFFLINE_AVAILABLE_TIME,
                                    // default 604800, which is 7 days in milliseconds after the
                                    // multiply.
                                    long expireTime1 = (long)ItvContext.getParamInt("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", 604800) * 1000L;
                                    if(System.currentTimeMillis() - cacheTime > expireTime1) {
                                        Log.w("itvapp", key + " expire! time:" + cacheTime + ", sysTime:" + System.currentTimeMillis());
                                        expiredKeys.add(key);
                                    }
                                } catch (Exception ex) {
                                    Log.w("itvapp", "clear " + key + ", error " + ex.getMessage());
                                    expiredKeys.add(key);
                                }
                            } else {
                                Log.w("itvapp", "clear " + key + ", cache time is null!");
                                expiredKeys.add(key);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Adds a stale Schedule entry and its time key to clearKeys and returns true when it found
     * one; the loop stops at the first stale key, so a call removes at most one schedule entry.
     */
    private boolean expireSchedule(Set<String> clearKeys) {
        boolean flag = false;

        try {
            Log.w("itvapp", "check expire Schedule!");
            int today = Integer.valueOf(DateFormats.compactDate().format(new Date())).intValue();
            int expireDay = ItvContext.getParamInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
            HashSet scheduleKeys = new HashSet();
            // Iterates over a copy of the key set so the cache is not iterated directly.
            scheduleKeys.addAll(this.cache.keySet());

            String key;
            Iterator iterator;
            for(iterator = scheduleKeys.iterator(); iterator.hasNext(); ) {
                key = (String)iterator.next();
                if(key.startsWith("Schedule") && !this.isTimeKey(key)) {
                    try {
                        int beginTime = key.lastIndexOf("&");
                        // The text after the last '&' must parse as an int; it is compared in
                        // calendar days with today's compact date.
                        int scheduleDay = Integer.parseInt(key.substring(beginTime + 1));
                        // Example with the default of 3: if today's day number is 4 above the
                        // schedule's, 4 > 3 marks it stale; a gap of exactly 3 keeps it.
                        if(dayNumber(today) - dayNumber(scheduleDay) > expireDay) {
                            Log.d("itvapp", "clear schedule key::" + key);
                            clearKeys.add(key);
                            clearKeys.add(this.getTimeKey(key));
                            flag = true;
                            break;
                        }
                    } catch (NumberFormatException ex) {
                        Log.d("itvapp", ex.getStackTrace() + "clear schedule key::" + key);
                        clearKeys.add(key);
                        clearKeys.add(this.getTimeKey(key));
                        flag = true;
                        break;
                    }
                }
            }

            return flag;
        } catch (Exception ex) {
            ex.printStackTrace();
            return flag;
        }
    }

    /**
     * Reads the value as yyyyMMdd digits and returns days since the epoch, so differences count
     * calendar days across month and year ends.
     */
    private static long dayNumber(int compactDay) {
        // UTC avoids daylight-saving hours making the division by 86400000 land on the wrong day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Calendar months start at 0, hence the minus one.
        calendar.set(compactDay / 10000, compactDay / 100 % 100 - 1, compactDay % 100);
        return calendar.getTimeInMillis() / 86400000L;
    }

    public static LocalCache.OfflineState getOfflineState() {
        // Before initialization the app is treated as online.
        return instance == null?LocalCache.OfflineState.ONLINE:offline;
    }

    /**
     * Offline data counts as present only if both the stored ItvContext and the root live catalog
     * entry ("Catalog&" plus ROOT_LIVE_ID) have been committed.
     */
    private boolean hasOfflineData() {
        if(!StringUtils.isEmpty(this.get("ItvContext"))) {
            String liveId = "Catalog&" + ItvContext.getParam("cn.drarito.api.config.parm.ROOT_LIVE_ID");
            if(!StringUtils.isEmpty(this.get(liveId))) {
                Log.i("itvapp", "return true liveId =" + liveId);
                return true;
            }
            Log.i("itvapp", "return false liveId =" + liveId);
        }

        return false;
    }

    /**
     * The static context is set before construction because the constructor reads it when loading
     * stored data; repeated calls replace the context but keep the first instance.
     */
    public static void initialized(Context ctx) {
        context = ctx;
        if(instance == null) {
            instance = new LocalCache(ctx);
        }

    }

    public static boolean isLocalCache(String url) {
        String[] agreements = AGREEMENT;
        int length = agreements.length;

        for(int i = 0; i < length; ++i) {
            String s = agreements[i];
            if(s.equals(url)) {
                return true;
            }
        }

        return false;
    }

    private boolean isTimeKey(String k) {
        return k.endsWith("&Time");
    }

    /**
     * Serializes the map as a flat JSON object; a key that fails to be added is logged and left
     * out.
     */
    private String map2String(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            String value = map.get(key);

            try {
                jsonObject.put(key, value);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * A missing switch value counts as enabled; otherwise only text that Boolean.parseBoolean
     * reads as true enables offline use.
     */
    public static boolean offlineAvailable() {
        if(instance != null && context != null) {
            String str = instance.get("OfflineSwitch");
            return StringUtils.isEmpty(str)?true:Boolean.parseBoolean(str);
        } else {
            return false;
        }
    }

    /**
     * Runs on the calling thread or the handler thread; a disconnected or unknown network leaves
     * the state and broadcasts unchanged.
     */
    private void setOffline(boolean isOffline) {
        NetworkUtils.ConnectionType netState = NetworkUtils.getNetworkType(context, isOffline);
        Log.i("itvapp", context.getPackageName() + " setOffline NetState:" + netState);
        if(netState != NetworkUtils.ConnectionType.DISCONNECTED && netState != NetworkUtils.ConnectionType.UNKNOWN) {
            // Only the OFFLINE_MULTI network type is treated as an offline request to
            // setOfflineState.
            boolean isOfflineMulti = netState == NetworkUtils.ConnectionType.OFFLINE_MULTI;
            this.setOfflineState(isOfflineMulti);
            if(offline == LocalCache.OfflineState.OFFLINE) {
                // Starts the server-time poll after SYS_TIME seconds, default 30, unless one is
                // already queued.
                if(!this.handler.hasMessages(OFFLINE_REQUEST_SERVERTIME)) {
                    Log.i("itvapp", "10s...OFFLINE_REQUEST_SERVERTIME");
                    this.handler.sendEmptyMessageDelayed(OFFLINE_REQUEST_SERVERTIME, ItvContext.getParamInt("cn.drarito.api.config.parm.SYS_TIME", 30) * 1000);
                }

                // TRANSITION neither broadcasts nor refreshes this time.
                setOfflineTime = System.currentTimeMillis();
                context.sendBroadcast(new Intent("cn.drarito.intent.action.OFFLINE"));
                Log.i("itvapp", context.getPackageName() + " sendBroadcast cn.drarito.intent.action.OFFLINE");
            } else if(offline == LocalCache.OfflineState.ONLINE) {
                setOfflineTime = System.currentTimeMillis();
                context.sendBroadcast(new Intent("cn.drarito.intent.action.ONLINE"));
                Log.i("itvapp", context.getPackageName() + " sendBroadcast cn.drarito.intent.action.ONLINE");
            }

        }
    }

    /**
     * Offline becomes OFFLINE only with offline data, the switch on, and an auth status of OFFLINE
     * or SUCCESS; online becomes ONLINE only with SUCCESS; everything else falls back to
     * TRANSITION.
     */
    private void setOfflineState(boolean isOffline) {
        Log.d("itvapp", "setOfflineState(" + isOffline + ")");
        if(isOffline) {
            Log.d("itvapp", "offlineAvailable()=" + offlineAvailable());
            Log.d("itvapp", "hasOfflineData()=" + this.hasOfflineData());
            Log.d("itvapp", "LoginState()=" + AuthProvider.getAuthStatus(context));
            if(this.hasOfflineData() && offlineAvailable()) {
                if(AuthProvider.getAuthStatus(context) != LoginStatus.OFFLINE && AuthProvider.getAuthStatus(context) != LoginStatus.SUCCESS) {
                    offline = LocalCache.OfflineState.TRANSITION;
                } else {
                    offline = LocalCache.OfflineState.OFFLINE;
                }
            } else {
                offline = LocalCache.OfflineState.TRANSITION;
            }
        } else if(AuthProvider.getAuthStatus(context) == LoginStatus.SUCCESS) {
            offline = LocalCache.OfflineState.ONLINE;
        } else {
            offline = LocalCache.OfflineState.TRANSITION;
        }

        Log.d("itvapp", "offline = " + offline.toString());
    }

    /**
     * Stored through put, so the new switch value reaches get and offlineAvailable only after the
     * next commit.
     */
    public static void setOfflineSwitch(boolean offlineSwitch) {
        if(instance != null && context != null) {
            Log.i("itvapp", "setOfflineSwitch::" + offlineSwitch);
            instance.put("OfflineSwitch", String.valueOf(offlineSwitch));
        }

    }

    /**
     * Parses a flat JSON object into strings; malformed input yields whatever was read before the
     * error, often an empty map.
     */
    private Map<String, String> string2Map(String str) {
        HashMap map = new HashMap();

        try {
            JSONObject json = new JSONObject(str);
            Iterator keys = json.keys();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                map.put(key, json.optString(key));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return map;
    }

    /**
     * Merges pending writes into the committed map and persists them, then empties the pending
     * map.
     */
    private void update2DB() {
        if(!StringUtils.isEmpty(this.addCache)) {
            if(!StringUtils.isEmpty(this.cache)) {
                // When the committed map lacks ItvContext it is reloaded from storage first, so
                // the merge does not overwrite newer stored entries with a partial map.
                if(!this.cache.containsKey("ItvContext")) {
                    this.cache = AuthProvider.getOfflineConfig(context);
                    if(StringUtils.isEmpty(this.cache.get("CacheVersion"))) {
                        this.cache.put("CacheVersion", "1001");
                    }
                }

                this.cache.putAll(this.addCache);
                Log.i("itvapp", "add map " + this.addCache.size());
            } else {
                this.cache = this.addCache;
            }

            // These timestamps are persisted with each batch, keeping the switch, context and
            // timeout entries fresh in storage.
            this.addCache.put(this.getTimeKey("OfflineSwitch"), String.valueOf(System.currentTimeMillis()));
            this.addCache.put(this.getTimeKey("ItvContext"), String.valueOf(System.currentTimeMillis()));
            this.addCache.put(this.getTimeKey("cn.drarito.api.config.parm.HTTP_TIME_OUT"), String.valueOf(System.currentTimeMillis()));
            AuthProvider.setOfflineConfig(context, this.addCache);
            Log.i("itvapp", "write local map " + this.addCache.size());
            this.addCache.clear();
        }

    }

    private LocalCache(Context context) {
        // All commits, state changes, polls and expiry checks run on the main looper, which
        // serializes their access to both maps.
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i("itvapp", "handleMessage what=" + msg.what);
                switch(msg.what) {
                case SHARED_PREFERENCES_COMMIT:
                    LocalCache.this.update2DB();
                    break;
                case OFFLINE_STATE_CHANGED:
                    LocalCache.this.setOffline(((Boolean)msg.obj).booleanValue());
                    break;
                case OFFLINE_REQUEST_SERVERTIME:
                    // The poll stops at the first tick after the state leaves OFFLINE, since it
                    // reschedules only inside this branch.
                    if(LocalCache.offline == LocalCache.OfflineState.OFFLINE) {
                        Log.i("itvapp", "LocalCache serverTime ,package=" + LocalCache.context.getPackageName());
                        ServerTimeRetrofitRequest stRequest = new ServerTimeRetrofitRequest(true);
                        stRequest.request(new IRequest.RequestCallback() {
                            @Override
                            public void success(IRequest request) {
                                Log.i("itvapp", "ServerTimeRequest success");
                                // A reply means the server is reachable, so the state is
                                // re-evaluated as online.
                                LocalCache.this.setOffline(false);
                            }

                            @Override
                            public void failure(IRequest request, Throwable e) {
                                Log.i("itvapp", "ServerTimeRequest failure");
                            }
                        });
                        // Reschedules the next poll whether or not the request succeeds.
                        this.sendEmptyMessageDelayed(OFFLINE_REQUEST_SERVERTIME, ItvContext.getParamInt("cn.drarito.api.config.parm.SYS_TIME", 30) * 1000);
                    }
                    break;
                case OFFLINE_CACHE_EXPIRE_CHECK:
                    // Pending writes are flushed first so the expiry check sees them with their
                    // timestamps.
                    if(this.hasMessages(SHARED_PREFERENCES_COMMIT)) {
                        LocalCache.this.update2DB();
                    }

                    LocalCache.this.checkExpire();
                }

            }
        };
        Log.i("itvapp", "local cache read db data");
        // Loads persisted entries; a missing version is filled in so the first expiry check does
        // not wipe a cache saved without one.
        this.cache.putAll(AuthProvider.getOfflineConfig(LocalCache.context));
        if(StringUtils.isEmpty(this.cache.get("CacheVersion"))) {
            this.cache.put("CacheVersion", "1001");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.DATE_CHANGED");
        intentFilter.addAction("android.intent.action.TIME_SET");
        // Date changes and manual clock changes both trigger an expiry check through TimeReceiver.
        context.registerReceiver(new LocalCache.TimeReceiver(), intentFilter);
    }

    /**
     * Drops the queued commit, deletes every stored key and empties both maps, then rewrites the
     * version both pending and committed so get sees it at once and storage gets it on the
     * immediate commit.
     */
    public static void clear() {
        if(instance != null) {
            instance.handler.removeMessages(SHARED_PREFERENCES_COMMIT);
            AuthProvider.clearOfflineConfig(context, instance.cache.keySet());
            instance.cache.clear();
            instance.addCache.clear();
            instance.put("CacheVersion", "1001");
            instance.cache.put("CacheVersion", "1001");
            instance.handler.sendEmptyMessage(SHARED_PREFERENCES_COMMIT);
            // Forces the next setOffline request through, since TRANSITION always passes its
            // filter.
            offline = LocalCache.OfflineState.TRANSITION;
        }

    }

    /**
     * Restores ItvContext parameters from the committed JSON copy; does nothing if none is stored
     * or it parses empty.
     */
    public void initItvContextFromLocal() {
        String itv = this.get("ItvContext");
        if(!StringUtils.isEmpty(itv)) {
            Map map = this.string2Map(itv);
            if(!StringUtils.isEmpty(map)) {
                ItvContext.putAllLocalData(map);
            }
        }

    }

    /**
     * Each key gets a companion "&Time" stamp used by checkExpire; the first put arms a single
     * 30-second commit and later puts join that batch without delaying it.
     */
    public void put(String key, String value) {
        this.addCache.put(key, value);
        this.addCache.put(this.getTimeKey(key), String.valueOf(System.currentTimeMillis()));
        Log.i("itvapp", "wait 30s add local cache " + key);
        if(!this.handler.hasMessages(SHARED_PREFERENCES_COMMIT)) {
            this.handler.sendEmptyMessageDelayed(SHARED_PREFERENCES_COMMIT, 30000L);
        }

    }

    public void saveItvContextToLocal() {
        this.put("ItvContext", this.map2String(ItvContext.getAllData()));
    }

    /**
     * With now set, the state is applied on the caller's thread right away; otherwise it goes
     * through the one-second delayed message.
     */
    public static void setOffline(boolean isOffline, String source, boolean now) {
        if(instance != null && context != null) {
            Log.i("itvapp", context.getPackageName() + " " + source + " setOffline " + isOffline + ", localOffline " + offline + "now " + now);
            // Requests from the "ServerTime" source are ignored; others pass if the state is
            // TRANSITION, the request differs from the current offline flag, or 30 seconds have
            // passed since the last change.
            if(context != null && !"ServerTime".equals(source) && (offline == LocalCache.OfflineState.TRANSITION || isOffline != (offline == LocalCache.OfflineState.OFFLINE) || System.currentTimeMillis() - setOfflineTime > 30000L)) {
                Log.d("itvapp", String.format("offline:%s,isOffline:%b,overTime:%b,now:%b", new Object[]{offline.toString(), Boolean.valueOf(isOffline), Boolean.valueOf(System.currentTimeMillis() - setOfflineTime > 30000L), Boolean.valueOf(now)}));
                if(now) {
                    instance.setOffline(isOffline);
                } else {
                    setOffline(isOffline, source);
                }
            }

        }
    }

    public static void setOffline(boolean isOffline, String source) {
        if(instance != null && context != null) {
            Log.i("itvapp", context.getPackageName() + " " + source + " setOffline " + isOffline + ", localOffline " + offline);
            if(context != null && !"ServerTime".equals(source) && (offline == LocalCache.OfflineState.TRANSITION || isOffline != (offline == LocalCache.OfflineState.OFFLINE) || System.currentTimeMillis() - setOfflineTime > 30000L)) {
                Log.d("itvapp", String.format("offline:%s,isOffline:%b,overTime:%b", new Object[]{offline.toString(), Boolean.valueOf(isOffline), Boolean.valueOf(System.currentTimeMillis() - setOfflineTime > 30000L)}));
                Message msg = new Message();
                msg.what = OFFLINE_STATE_CHANGED;
                msg.obj = Boolean.valueOf(isOffline);
                // While a change is queued, further requests are dropped, so the first value
                // within that second wins.
                if(!instance.handler.hasMessages(OFFLINE_STATE_CHANGED)) {
                    instance.handler.sendMessageDelayed(msg, 1000L);
                }
            }

        }
    }

    public static LocalCache getInstance() {
        return instance;
    }

    /**
     * Time keys append "&Time"; isTimeKey recognises them by that suffix.
     */
    private String getTimeKey(String k) {
        return k + "&Time";
    }

    /**
     * Returns null for keys not yet committed or never stored.
     */
    public String get(String k) {
        return this.cache.get(k);
    }

    /**
     * Registered by the constructor for date and time-set broadcasts.
     */
    public class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("itvapp", "TimeReceiver" + intent.getAction());
            if(LocalCache.this.handler != null && !LocalCache.this.handler.hasMessages(OFFLINE_CACHE_EXPIRE_CHECK)) {
                // A random delay under 5 seconds spreads the check, and an already queued check
                // absorbs further broadcasts.
                LocalCache.this.handler.sendEmptyMessageDelayed(OFFLINE_CACHE_EXPIRE_CHECK, (new Random()).nextInt(5000));
            }

        }
    }
}
