/*
 * Maps each advert event to the integer code that AdReportTask sends as its Type parameter;
 * allTypes returns a new array of the five constants in declaration order.
 */
package adverts;

public enum AdEventType {

    /**
     * 播放开始代码
     */
    start(1),
    /**
     * 播放完毕代码
     */
    stop(2),
    /**
     * 点击代码
     */
    click(3),
    /**
     * 系统启动代码
     */
    sys_start(4),
    /**
     * 用户启动代码
     */
    user_start(5);

    public final int code;

    AdEventType(int code) {
        this.code = code;
    }

    /**
     * 返回所有事件类型
     *
     * @return 所有事件类型
     */
    public static AdEventType[] allTypes() {
        return new AdEventType[]{start, stop, click, sys_start, user_start};
    }
}
