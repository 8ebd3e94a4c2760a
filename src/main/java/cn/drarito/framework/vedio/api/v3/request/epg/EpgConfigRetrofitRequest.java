/*
 * Fetches the EPG Config endpoint and copies the returned login configuration into the string map
 * passed to the constructor, which the caller owns and other code reads later. setParm builds the
 * query from auth values already in that same map (user token, node id, check key), and setDomain
 * takes the host from its EPG domain entry. onSuccess writes dozens of settings back into the map,
 * puts the HTTP timeout and offline switch into LocalCache, and rebuilds the static smart service
 * list in ItvContext. A non-zero ResultCode or a missing LoginResp or ParaList ends in a failure
 * callback; otherwise success is reported after the smart service list is rebuilt.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import java.util.HashMap;
import java.util.Map;

import time.ServerClock;

import util.StringUtils;

import json.Json;
import json.JsonObject;
import json.JsonArray;

public class EpgConfigRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * Caller-owned map that is read for request parameters and the domain and mutated in place by
     * onSuccess; the class keeps no copy of it.
     */
    private HashMap<String, String> ctx;

    public EpgConfigRetrofitRequest(HashMap<String, String> ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onSuccess(JsonObject body) {
        // ResultCode is checked before anything is written, so a rejected response leaves ctx
        // untouched; the code travels as the exception message, e.g. a code of 1 becomes "1".
        int retCode = body.getIntValue("ResultCode");
        if (retCode != 0) {
            getCallback().failure(this, new IllegalAccessException(String.valueOf(retCode)));
            return;
        }
        final JsonObject ret = body.getJsonObject("LoginResp");

        // Without LoginResp there is nothing to copy, so failure is reported before any ctx write.
        if (ret == null) {
            getCallback().failure(this, new IllegalAccessException("LoginResp"));
            return;
        }

        // Plain string settings are wrapped in nullToEmpty before being stored; the entries
        // further down that are stored without it pass ret.getString straight through.
        ctx.put("cn.drarito.api.config.parm.ROOT_VOD_ID", StringUtils.nullToEmpty(ret.getString("VODCatalogID")));
        ctx.put("cn.drarito.api.config.parm.ROOT_LIVE_ID", StringUtils.nullToEmpty(ret.getString("LiveCatalogID")));
        ctx.put("cn.drarito.api.config.parm.LOVE_CHANNEL_ID", StringUtils.nullToEmpty(ret.getString("LoveChannel")));
        ctx.put("cn.drarito.api.config.parm.HOT_CATALOG_ID", StringUtils.nullToEmpty(ret.getString("HotCatalogID")));
        ctx.put("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID", StringUtils.nullToEmpty(ret.getString("HomeCatalogID")));
        ctx.put("cn.drarito.api.config.parm.SERVICE_PHONE", StringUtils.nullToEmpty(ret.getString("ServicePhone")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_CHANNEL", StringUtils.nullToEmpty(ret.getString("StartupChannel")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_SWITCH", StringUtils.nullToEmpty(ret.getString("StartupSwitch")));

        ctx.put("cn.drarito.api.config.parm.CDN_MODEL", StringUtils.nullToEmpty(ret.getString("CDNMode")));
        ctx.put("cn.drarito.api.config.parm.CDN_TEST_PERIOD", StringUtils.nullToEmpty(ret.getString("CDNPeriod")));
        ctx.put("cn.drarito.api.config.parm.CDN_SAMPLE_URL", StringUtils.nullToEmpty(ret.getString("CDNSamplePath")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS", StringUtils.nullToEmpty(ret.getString("PackageCountdownDays")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", StringUtils.nullToEmpty(ret.getString("PackageTipsCondition")));
        ctx.put("cn.drarito.api.config.parm.LICENSE_URL", StringUtils.nullToEmpty(ret.getString("LicenseUrl")));
        // Numeric settings are parsed with StringUtils.toInt and stored again as strings, with the
        // second argument supplied as the default: 2 for duration, 10 for interval and 0 for the
        // fingerprint switch.
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_DURATION", String.valueOf(StringUtils.toInt(ret.getString("FingerprintDuration"), 2)));
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", String.valueOf(StringUtils.toInt(ret.getString("FingerprintInterval"), 10)));
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT", String.valueOf(StringUtils.toInt(ret.getString("FingerPrint"), 0)));

        ctx.put("cn.drarito.api.config.parm.COMMUNITY_DESKTOP", StringUtils.nullToEmpty(ret.getString("CommunityDesktop")));
        ctx.put("cn.drarito.api.config.parm.KEY_SERVICES", StringUtils.nullToEmpty(ret.getString("KeyServices")));
        ctx.put("cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME", StringUtils.nullToEmpty(ret.getString("LauncherResidenceTime")));
        ctx.put("cn.drarito.api.config.parm.SKIN_TYPE", StringUtils.nullToEmpty(ret.getString("SkinType")));

        // Logo, register URL and self domain are written only when non-empty, so a value already
        // in ctx under these keys survives a response that omits them, while the unconditional
        // puts around them overwrite.
        String logo = StringUtils.nullToEmpty(ret.getString("Logo"));
        if (!StringUtils.isEmpty(logo)) ctx.put("cn.drarito.api.config.parm.LOGO_URL", logo);

        String registerUrl = StringUtils.nullToEmpty(ret.getString("RegisterUrl"));
        if(!StringUtils.isEmpty(registerUrl)) ctx.put("cn.drarito.api.config.domain.REGISTER", registerUrl);

        String nodeDomain = StringUtils.nullToEmpty(ret.getString("SelfDomain"));
        if (!StringUtils.isEmpty(nodeDomain)) ctx.put("cn.drarito.api.config.domain.SELF", nodeDomain);

        ctx.put("cn.drarito.api.config.domain.ORDER", ret.getString("Order"));
        ctx.put("cn.drarito.api.config.domain.SMART_COMMUNITY_URL", ret.getString("SmartCommunityUrl"));

        // Multicast timeout gets 3000 and loss rate gets 1 as the toInt default argument.
        ctx.put("cn.drarito.api.config.parm.MULTICAST_OVERTIME", String.valueOf(StringUtils.toInt(ret.getString("MulticastLengthOfOvertime"), 3000)));
        ctx.put("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", String.valueOf(StringUtils.toInt(ret.getString("MulticastLossRate"), 1)));

        ctx.put("cn.drarito.api.config.parm.MQTT_HOST_URL", ret.getString("MQTT_HOST_URL"));
        ctx.put("cn.drarito.api.config.parm.MQTT_USERNAME", ret.getString("MQTT_USERNAME"));
        ctx.put("cn.drarito.api.config.parm.MQTT_PWD", ret.getString("MQTT_PWD"));
        ctx.put("cn.drarito.api.config.parm.MQTT_SUBJECT", ret.getString("MQTT_SUBJECT"));

        // VOD level is read with getIntValue instead of toInt, so no explicit default is given
        // here; the result is stored through String.valueOf.
        ctx.put("cn.drarito.api.config.parm.VOD_LEVEL", String.valueOf(ret.getIntValue("VODLevel")));

        ctx.put("cn.drarito.api.config.parm.SYS_TIME", String.valueOf(StringUtils.toInt(ret.getString("Systime"), 30)));// 默认30
        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME", String.valueOf(StringUtils.toInt(ret.getString("RemoteControlByUserName"), 0)));
        ctx.put("cn.drarito.api.config.parm.RATYPE", String.valueOf(StringUtils.toInt(ret.getString("RaType"), 0)));

        // The HTTP timeout goes to two places: LocalCache, whose write is skipped when getInstance
        // returns null, and ctx, whose write happens either way.
        if (LocalCache.getInstance() !=null){
            Log.i("itvapp","local cache put http time out "+ret.getString("HttpTimeout"));
            LocalCache.getInstance().put("cn.drarito.api.config.parm.HTTP_TIME_OUT",ret.getString("HttpTimeout"));
        }
        ctx.put("cn.drarito.api.config.parm.HTTP_TIME_OUT", ret.getString("HttpTimeout"));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", ret.getString("OfflineAvailableTime"));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME", ret.getString("OfflinePlayAvailableTime"));
        ctx.put("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED", ret.getString("LoginRandomMaxSeed"));
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", String.valueOf(ret.getIntValue("ScheduleBeforeDaysCount")));
        ctx.put("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", String.valueOf(ret.getIntValue("ScheduleAfterDaysCount")));
        //分享信息
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_LOGO", ret.getString("WeShare_Logo"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_TITLE", ret.getString("WeShare_Title"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_DESC", ret.getString("WeShare_Desc"));
        ctx.put("cn.drarito.api.config.parm.WE_SHARE_URL", ret.getString("WeShare_Url"));
        //单片点播开关
        ctx.put("cn.drarito.api.config.parm.SINGLE_PIONT_ORDER", ret.getString("SinglePiontOrder"));
        //网络切换提示开关
        ctx.put("cn.drarito.api.config.parm.NETWORD_CHANGE_TIPS", ret.getString("NetworkChangeTips"));
        ctx.put("cn.drarito.api.config.parm.ACCOUNT_CHANGE_TIPS", ret.getString("AccountChangeTips"));
        ctx.put("cn.drarito.api.config.parm.MULTI_AUTO_HLS", String.valueOf(ret.getIntValue("MultiAutoHls")));
        ctx.put("cn.drarito.api.config.parm.SINGLE_ORDER_URL", ret.getString("SingleOrderUrl"));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_ORDER_URL", ret.getString("PackageOrderUrl"));
        ctx.put("cn.drarito.api.config.domain.ACCOUNT_URL", ret.getString("AccountUrl"));

        // Non-positive survival times are replaced: a response value of 0 or -3 stores "8", while
        // 15 is stored as "15".
        int survivalTime = ret.getIntValue("MenuFloatSurvivalTime");
        if (survivalTime <= 0) survivalTime = 8;//默认8
        ctx.put("cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME", String.valueOf(survivalTime));
        ctx.put("cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE", String.valueOf(ret.getIntValue("OrdAddrOpenType")));
        ctx.put("cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW", String.valueOf(ret.getIntValue("ScanBarcodeIsShow")));
        //【公共域名】[对应域名节点中的PublicDomain字段]
        ctx.put("cn.drarito.api.config.parm.PUBLIC_DOMAIN", ret.getString("PublicDomain"));
        ctx.put("cn.drarito.api.config.domain.COMMUNITY", ret.getString("CommunityUrl"));
        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", StringUtils.nullToEmpty(ret.getString("RemoteControlForMqtt")));

        ctx.put("cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", ret.getString("ChangePassword"));

        ctx.put("cn.drarito.api.config.parm.VOD_ENTRY", ret.getString("VodEntry"));
        ctx.put("cn.drarito.api.config.param.HOME_URL", ret.getString("HomeUrl"));

        // Same replacement rule with 2 * 60 * 60 = 7200 as the substitute, so 0 stores "7200".
        int qrValid = ret.getIntValue("QRValidTime");
        if (qrValid <=0 )qrValid = 2 * 60 * 60;
        ctx.put("cn.drarito.api.config.param.QR_VALID_TIME", String.valueOf(qrValid));
        ctx.put("cn.drarito.api.config.param.SEARCH_URL",ret.getString("SearchUrl"));
        ctx.put("cn.drarito.api.config.param.LOGIN_URL",ret.getString("LoginUrl"));
        ctx.put("cn.drarito.api.config.param.WAP_URL",ret.getString("WapUrl"));
        ctx.put("cn.drarito.api.config.param.HELP_URL",ret.getString("HelpUrl"));
        ctx.put("cn.drarito.api.config.param.MORE_OPTIONS",ret.getString("MoreOptions"));
        ctx.put("cn.drarito.api.config.param.HEADER_SIZE",String.valueOf(ret.getIntValue("HeaderSize")));

        // All values from here to the SmartService list come from ParaList. If ParaList is absent,
        // failure is reported and the method returns at this point.
        final JsonObject paras = ret.getJsonObject("ParaList");
        // By this point every LoginResp entry above has already been put into ctx, so a missing
        // ParaList leaves ctx partly updated while failure is reported.
        if (paras == null) {
            getCallback().failure(this, new IllegalAccessException("ParaList"));
            return;
        }
        ctx.put("cn.drarito.api.config.parm.NOTIPSBUFFER", String.valueOf(StringUtils.toInt(paras.getString("NoTipsBuffer"), 2)));
        // Cache lifetimes get 24 * 60 * 60 = 86400 for content lists and 8 * 60 * 60 = 28800 for
        // schedules as the toInt default argument.
        ctx.put("cn.drarito.api.config.parm.CONTENTLISTCACHE", String.valueOf(StringUtils.toInt(paras.getString("ContentListCache"), 24 * 60 * 60)));
        ctx.put("cn.drarito.api.config.parm.SCHEDULECACHE", String.valueOf(StringUtils.toInt(paras.getString("ScheduleCache"), 8 * 60 * 60)));
        ctx.put("cn.drarito.api.config.parm.CHANNELDELAY", String.valueOf(StringUtils.toInt(paras.getString("ChannelDelay"), 120)));
        ctx.put("cn.drarito.api.config.parm.ZOMBIESTARTTIME", StringUtils.nullToEmpty(paras.getString("ZombieStartTime")));
        ctx.put("cn.drarito.api.config.parm.ZOMBIEENDTIME", StringUtils.nullToEmpty(paras.getString("ZombieEndTime")));
        ctx.put("cn.drarito.api.config.parm.CONTINUOUSPLAYTIME", String.valueOf(StringUtils.toInt(paras.getString("ContinuousPlayTime"), 72000)));
        ctx.put("cn.drarito.api.config.parm.COUNTDOWNTIME", String.valueOf(StringUtils.toInt(paras.getString("CountdownTime"), 30)));
        ctx.put("cn.drarito.api.config.parm.STARTPLAYBUFFER", String.valueOf(StringUtils.toInt(paras.getString("StartPlayBuffer"), 400)));
        ctx.put("cn.drarito.api.config.parm.AFTERPLAYINGBUFFER", String.valueOf(StringUtils.toInt(paras.getString("AfterPlayingBuffer"), 1024)));
        // Heartbeat defaults are 30 * 60 = 1800 for the online and play-talk intervals and 5 * 60
        // = 300 for the login heartbeat.
        ctx.put("cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL", String.valueOf(StringUtils.toInt(paras.getString("HeartInterval"), 30 * 60)));
        ctx.put("cn.drarito.api.config.parm.LOGIN_HEARTINTERVAL", String.valueOf(StringUtils.toInt(paras.getString("LoginHeartInterval"), 5 * 60)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL", String.valueOf(StringUtils.toInt(paras.getString("PlayTalkInterval"), 30 * 60)));
        ctx.put("cn.drarito.api.config.parm.MAXDOWNLOADSPEED", String.valueOf(StringUtils.toInt(paras.getString("MaxSpeed"), 3000)));

        ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL_30", String.valueOf(StringUtils.toInt(paras.getString("NewHeartInterval"), 30 * 60)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL_30", String.valueOf(StringUtils.toInt(paras.getString("NewPlayTalkInterval"), 30 * 60)));

        ctx.put("cn.drarito.api.config.parm.NO_OPERATION_TIME", String.valueOf(paras.getIntValue("NoOperationTime")));

        ctx.put("cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER", String.valueOf(paras.getIntValue("MulStartPlayBuffer")));
        // Math.max clamps negative values to zero: -1 stores "0", and 1 stores "1".
        ctx.put("cn.drarito.api.config.param.MQTT_REPEAT_FLAG", String.valueOf(Math.max(ret.getIntValue("CheckMqttRepeat"), 0))); //mqtt 是否检测重复消息

        // offlineflag becomes a boolean for LocalCache.setOfflineSwitch, where any non-zero value
        // enables it (e.g. 2 gives true), and is also kept in ctx as the parsed integer.
        int offlineFlag = StringUtils.toInt(paras.getString("offlineflag"),0);
        Log.i("itvapp","local cache set offline switch"+(offlineFlag!=0));
        LocalCache.setOfflineSwitch(offlineFlag!=0);

        ctx.put("cn.drarito.api.config.parm.OFFLINE_FLAG",String.valueOf(offlineFlag));

        ctx.put("cn.drarito.api.config.parm.OFFLINE_TIMES",String.valueOf(StringUtils.toInt(paras.getString("offlinetimes"),0)));
        // Only a positive ServerTime is passed to ServerClock.setOffset; 0 or a negative value
        // skips the call, so the offset is not touched.
        int serverTime = paras.getIntValue("ServerTime");
        if (serverTime > 0) ServerClock.setOffset(serverTime);

        // The static list is emptied before parsing, so it reflects only this response; if parsing
        // throws partway, the entries added before the exception stay, and the exception is only
        // printed.
        ItvContext.smartServices.clear();
        try {
            // SmartService arrives as a JSON string inside LoginResp and is parsed separately;
            // each element is cast to JsonObject and its five fields are copied into a new
            // SmartService.
            JsonArray ccList = Json.parseArray(ret.getString("SmartService"));
            if(ccList != null) {
                for(int j = 0;j < ccList.size();j++){
                    SmartService smartService = new SmartService();
                    smartService.setImageUrl(((JsonObject) ccList.get(j)).getString("ImageUrl"));
                    smartService.setServiceName(((JsonObject) ccList.get(j)).getString("ServiceName"));
                    smartService.setServiceUrl(((JsonObject) ccList.get(j)).getString("ServiceUrl"));
                    smartService.setIsLogin(((JsonObject) ccList.get(j)).getString("IsLogin"));
                    smartService.setIsBrowse(((JsonObject) ccList.get(j)).getString("IsBrowse"));
                    ItvContext.smartServices.add(smartService);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is reported even when the SmartService parse threw, because that exception is
        // caught above.
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();

        final String userToken = ctx.get("cn.drarito.api.config.auth.USER_TOKEN");
        // An empty or absent user token is sent as u=ANONYMOUS; oid and checkkey are added only
        // when their ctx entries are non-empty.
        parm.put("u", StringUtils.isEmpty(userToken) ? "ANONYMOUS" : userToken);
        String nodeId = ctx.get("cn.drarito.api.config.parm.NODE_ID");
        if (!StringUtils.isEmpty(nodeId)) parm.put("oid", nodeId);
        String checkKey = ctx.get("cn.drarito.api.config.auth.CHECK_KEY");
        if (!StringUtils.isEmpty(checkKey)) parm.put("checkkey", checkKey);
        return parm;
    }

    @Override
    public String setDomain() {
        // The host is read from ctx when this is called, so it reflects whatever the EPG domain
        // entry holds at that moment.
        return ctx.get("cn.drarito.api.config.domain.EPG");
    }

    @Override
    public String setPath() {
        return "Config";
    }
}
