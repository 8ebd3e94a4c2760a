/*
 * Keeps one advert both in memory and in AppPreferences as a JSON string, and drives
 * AdvertsManager to fetch fresh adverts. saveAdvertInfo writes the advert's fields under
 * KEY_ADVERT_INFO. loadCachedAdvert reads them back into an AdInfo once per instance and hands the
 * stored operateID to AdvertsManager as pid. loadAdvert configures AdvertsManager from ItvContext
 * params (domain, user token, the user agent from buildUserAgent and extra query params) and then
 * starts a request whose result goes to the caller's listener.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.util.Log;

import adverts.AdInfo;
import adverts.AdLoadListener;
import adverts.AdvertsManager;

import config.AppConfig;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.base.util.Utils;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.util.HashMap;

import crypto.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

/**
 * 广告信息的加载与缓存
 */

public class AdvertLoader {
	public static final String TAG = "AdvertLoader";

	public static final String KEY_ADVERT_INFO = "Advert_Info_Key";
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	public volatile static AdvertLoader instance;
	/**
	 * In-memory copy set by the first call to loadCachedAdvert that finds stored text;
	 * saveAdvertInfo never updates it.
	 */
	public AdInfo advert = null;

	public static AdvertLoader getInstance() {
		if (instance == null) {
			synchronized (AdvertLoader.class) {
				if (instance == null) {
					instance = new AdvertLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the in-memory advert if one is set; otherwise parses the stored JSON, where a
	 * missing key becomes "" or 0 through optString and optInt. If the text is not valid JSON the
	 * exception is only printed, and a blank AdInfo is still cached and returned, so this instance
	 * never reads the stored string again. Returns null when StringUtils.isEmpty reports the
	 * stored string empty.
	 */
	public AdInfo loadCachedAdvert(Context context) {
		if (advert != null) {
			return advert;
		}
		String strBannerAd = AppPreferences.getInstance(context).getString(KEY_ADVERT_INFO, "");
		if (StringUtils.isEmpty(strBannerAd)) {
			return null;
		}

		AdInfo advertInfo = new AdInfo();
		try {
			JSONObject json = new JSONObject(strBannerAd);
			advertInfo.setRequestUrl(json.optString("url"));
			advertInfo.setLogUrl(json.optString("logUrl"));
			advertInfo.setAdType(json.optInt("type"));
			advertInfo.setLid(json.optInt("lid"));
			advertInfo.setAid(json.optInt("aid"));
			advertInfo.setMaterialPath(json.optString("imageUrl"));
			advertInfo.setContent(json.optString("text"));
			advertInfo.setLinkUrl(json.optString("linkUrl"));
			advertInfo.setMaterialTime(json.optInt("animTime"));
			advertInfo.setHeight(json.optInt("picHeight"));
			advertInfo.setWidth(json.optInt("picWidth"));
			// operateID holds the NODE_ID that saveAdvertInfo saved; it is sent back as pid, the
			// same key loadAdvert fills from the live NODE_ID.
			String pid = json.optString("operateID");
			HashMap<String, String> parmMap = new HashMap<>(16);
			parmMap.put("pid", pid);
			AdvertsManager.getInstance().setExtraParams(parmMap);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		advert = advertInfo;
		return advertInfo;
	}

    /**
     * Both branches build the same pipe-separated shape. With model "M1", version "3.0" and no
     * USER_ID the result is "itv|android|2|M1|3.0|Anonymous"; otherwise the user id takes the last
     * slot.
     */
    public String buildUserAgent(Context context) {
        String userId = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID");
        String agent;
        if (StringUtils.isEmpty(userId)) {
            agent = "itv|android|2|" + StoragePaths.getModelName() + "|" + Utils.getVersionName(context) + "|Anonymous";
        }else {
            agent = String.format("itv|android|2|%s|%s|%s", StoragePaths.getModelName(),
                    Utils.getVersionName(context), userId);
        }
        return agent;
    }

    public void loadAdvert(Context context, AdLoadListener listener) {
        try {
            String admDomain = ItvContext.getParam("cn.drarito.api.config.domain.ADM");
            Logger.d(TAG, "admDomain=" + admDomain);
            // With no ADM domain nothing is configured or requested, and the listener is never
            // called.
            if (StringUtils.isEmpty(admDomain)) return;
            AdvertsManager.getInstance().configure(admDomain);
            AdvertsManager.getInstance().setUserTag(ItvContext.getParam("cn.drarito.api.config.auth.USER_TOKEN"));

            AdvertsManager.getInstance().setUserAgent(buildUserAgent(context));
            HashMap<String, String> parmMap = new HashMap<>(16);
            parmMap.put("pid", ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID"));
            parmMap.put("dt", "3");
            parmMap.put("PlatformId", "2");
            parmMap.put("ModelName", StoragePaths.getModelName());
            String ukey = CryptoUtil.sign(AppConfig.getAccountName(),
                    ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"), null, AppConfig.userAgentOverride);
            parmMap.put("ukey", ukey);
            AdvertsManager.getInstance().setExtraParams(parmMap);
            AdvertsManager.getInstance().loadAdvertsByMid(context, "36", listener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Each field is put in its own try block, so a failure on one key still lets the other keys
     * reach storage. The saved string replaces any earlier one. loadCachedAdvert keeps returning
     * its in-memory advert once that is set, so a new save is seen only by an instance whose
     * advert is still null.
     */
    public void saveAdvertInfo(Context context, AdInfo advertInfo) {
        Log.i(TAG, "save OpenAdvert Info");
		JSONObject json = new JSONObject();
		try {
			json.put("url", advertInfo.getRequestUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("logUrl", advertInfo.getLogUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("type", advertInfo.getAdType());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("lid", advertInfo.getLid());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("aid", advertInfo.getAid());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("imageUrl", advertInfo.getMaterialPath());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("text", advertInfo.getContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("linkUrl", advertInfo.getLinkUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("animTime", advertInfo.getMaterialTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("picHeight", advertInfo.getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("picWidth", advertInfo.getWidth());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			json.put("operateID", ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppPreferences.getInstance(context).putString(KEY_ADVERT_INFO, json.toString());
	}
}
