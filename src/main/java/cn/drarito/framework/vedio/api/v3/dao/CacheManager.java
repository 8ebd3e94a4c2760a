/*
 * Coordinates clearing of the EPG and playback caches held in static DAO classes. A normal clear
 * asks each DAO to mark its entries stale, so they are refetched while still being served, and a
 * force clear empties them outright. init reads two cache lifetimes in seconds from ItvContext and
 * sets the on/off flags. It then schedules repeating clears on one shared daemon timer. The flags
 * start false, and the DAOs shown store fetched results only while EPG_ON_OFF is true, so init
 * should run before loading begins.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;

import config.AppConfig;

import config2.AppState;

import java.util.Timer;
import java.util.TimerTask;

public class CacheManager {

    /**
     * Set by init: true when the schedule cache lifetime is positive.
     */
    public static boolean PLAY_ON_OFF;
    /**
     * Set by init: true when the content list lifetime is positive. CodDAO, GroupDAO and
     * HotLinkDAO store fetched results only while this is true and LocalCache reports online.
     */
    public static boolean EPG_ON_OFF;

    /**
     * One timer carries both periodic tasks; each init cancels it and builds a new one.
     */
    private static Timer clearTimer = null;

    public static void clearAll() {
        clearEpgCache();
        clearPlayCache();
    }

    /**
     * Soft clear: the DAOs shown mark their cached keys stale instead of dropping them, and
     * HotLinkDAO.clear refetches its list in the background.
     */
    private static void clearEpgCache() {
        CodDAO.clear();
        GroupDAO.clear();
        // Hot links are refreshed only when AppConfig is enabled, the same switch forceClearAll
        // uses to choose hot links over the video mapping.
        if (AppConfig.isEnabled()) {
            HotLinkDAO.clear();
        }
        if (!AppConfig.isSilentMode()) {
            VedioMapping.clear();
        }
        SeriesDAO.clear();
        VideoDetailDAO.clear();
        VedioListDAO.clear();
        if (AppState.isDebug()) {

            Logger.d(CacheManager.class.getSimpleName(), "EPG cache clear !!!");
        }
    }

    private static void clearPlayCache() {
        PlayUrl.clear();
        ScheduleDAO.clear();
        EpgAuthDao.clear();
        if (AppState.isDebug()) {

            Logger.d(CacheManager.class.getSimpleName(), "PLAY cache clear !!!");
        }
    }

    public static void forceClearAll() {
        forceClearAll(null);
    }

    /** schedule the periodic clearing of the EPG and play caches **/
    public static void init() {
        // Cancelling the earlier timer stops tasks from a previous init, so repeated calls do not
        // stack extra clears.
        if (clearTimer != null) {
            clearTimer.cancel();
            clearTimer.purge();
            clearTimer = null;
        }
        // Lifetimes are configured in seconds. The defaults 86400 and 28800 give 24 and 8 hours,
        // and multiplying by 1000L yields milliseconds as a long.
        long epgTime = ItvContext.getParamInt("cn.drarito.api.config.parm.CONTENTLISTCACHE", 86400) * 1000L;
        long playTime = ItvContext.getParamInt("cn.drarito.api.config.parm.SCHEDULECACHE", 28800) * 1000L;
        // A zero or negative lifetime turns the EPG cache off: the flag goes false and no task is
        // scheduled.
        if (epgTime > 0) {
            EPG_ON_OFF = true;
            if (clearTimer == null) {
                clearTimer = new Timer("Cache clear timer", true);
            }
            // The first clear runs one full period after init and then repeats at that fixed
            // period.
            clearTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    clearEpgCache();
                }
            }, epgTime, epgTime);
        } else {
            EPG_ON_OFF = false;
        }
        if (playTime > 0) {
            PLAY_ON_OFF = true;
            if (clearTimer == null) {
                clearTimer = new Timer("Cache clear timer", true);
            }
            clearTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    clearPlayCache();
                }
            }, playTime, playTime);
        } else {
            PLAY_ON_OFF = false;
        }
    }

    /**
     * Unlike clearAll, this empties every store at once instead of marking entries stale.
     */
    public static void forceClearAll(VideoBaseInfo vodInfo) {
        // When AppConfig is enabled, VedioMapping is left alone. Otherwise, a given video clears
        // only its own mapping entry.
        if (AppConfig.isEnabled()) {
            HotLinkDAO.forceClear();
        } else {
            if (vodInfo == null) {
                VedioMapping.forceClear();
            } else {
                VedioMapping.forceClearFromId(vodInfo);
            }
        }
        CodDAO.forceClear();
        GroupDAO.forceClear();
        PlayUrl.forceClear();

        ScheduleDAO.forceClear();
        SeriesDAO.forceClear();
        VideoDetailDAO.forceClear();
        VedioListDAO.forceClear();
        EpgAuthDao.forceClear();

        if (AppState.isDebug()) {
            Logger.d(CacheManager.class.getSimpleName(), "Allcache force clear !!!");
        }
    }
}
