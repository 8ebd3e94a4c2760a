/*
 * Tracks the server clock as a fixed offset from the local clock, in whole seconds. setOffset
 * records the difference once, and each server getter subtracts it from the current local time, so
 * no server time is stored. Every value is precise only to the second.
 */
package time;

import java.util.Date;

/**
 * 服务器时间助手。
 */
public class ServerClock {
    /**
     * Local minus server seconds; it is positive when the local clock runs ahead.
     */
    public static long offset = 0;

    /**
     * 设置服务器时间
     *
     * @param seconds 服务器时间（秒）
     */
    public static synchronized void setOffset(long seconds) {
        // Example: local 1,000 and server 990 give an offset of 10. Five seconds later,
        // getServerSeconds returns 1,005 - 10 = 995.
        offset = getLocalSeconds() - seconds;
    }

    /**
     * 获取本地时间戳
     *
     * @return 返回本地时间戳(秒)
     */
    public static synchronized long getLocalSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 获取服务器时间对象，精度为秒。
     *
     * @return 返回Date对象
     */
    public static synchronized Date getServerDate() {
        return new Date(getServerSeconds() * 1000);
    }

    /**
     * 获取服务器秒数的int值
     *
     * @return 服务器秒数的int值
     */
    public static synchronized int getServerSecondsInt() {
        // Narrows the long to int, so it holds only while the seconds fit in int.
        return (int) getServerSeconds();
    }

    /**
     * 获取服务器时间的毫秒值（精度为秒）
     *
     * @return 返回服务器时间
     */
    public static synchronized long getServerMillis() {
        return getServerSeconds() * 1000;
    }

    /**
     * 获取服务器时间秒值。
     *
     * @return 返回服务器时间(秒)
     */
    public static synchronized long getServerSeconds() {
        return getLocalSeconds() - offset;
    }

    public static Date getCurrentServerDate() {
        return getServerDate();
    }


    /**
     * 获取服务器时间和系统时间的差值
     *
     * @return 返回差值
     */
    public static long getOffset() {
        return offset;
    }

    /**
     * 重置服务器时间：设置offset为0
     */
    public static void resetOffset() {
        // After a reset, every server getter returns local time.
        offset = 0;
    }
}
