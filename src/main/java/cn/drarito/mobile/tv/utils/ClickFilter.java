/*
 * Drops repeated taps by comparing each call with the one before it, using static state shared by
 * every caller and key.
 */
package cn.drarito.mobile.tv.utils;

/**
 * 自定义点击速度过滤
 */
public class ClickFilter {
    /** 默认时间间隔 */
    public final static long DEFAULT_INTERVAL = 1 * 1000L;
    /** 上次点击时间戳 */
    public static long lastTime;
    /** 上次点击命令标识 */
    public static int lastKey = -1;

    /**
     * 时间间隔内是否重复点击，重复点击时不更新上次点击记录
     *
     * @param key
     * @param interval
     */
    public static boolean isRepeatWithin(int key, long interval) {
        long now = System.currentTimeMillis();
        long lastTm = lastTime;
        // With the 1000 ms default, key 5 at t=1000 and again at t=1600 returns true and keeps
        // lastTime at 1000; a call at t=2100 returns false and records 2100.
        if (lastKey == key && lastTm > 0 && now - lastTm < interval) {
            return true;
        }
        lastTime = now;
        lastKey = key;
        return false;
    }

    /**
     * 速度过快不执行点击事件 默认 1000ms
     *
     * @return
     */
    public static boolean isFastClick() {
        return isRepeatWithin(-1, DEFAULT_INTERVAL);
    }

    /**
     * 速度过快不执行点击事件 默认 1000ms
     *
     * @return
     */
    public static boolean isFastClickFor(int key) {
        return isRepeatWithin(key, DEFAULT_INTERVAL);
    }
}
