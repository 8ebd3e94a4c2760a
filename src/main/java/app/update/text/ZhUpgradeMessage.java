/*
 * Holds each Chinese text of the update flow as an enum constant. It mirrors EnUpgradeMessage name
 * for name and in the same order, so one constant name or name string picks the matching text in
 * either language. Text is read from the public message field directly or looked up by name
 * through messageByName. Fragments such as CONTENT_RECOVERY_START and CONTENT_RECOVERY_END are
 * halves meant to surround a number of seconds.
 */
package app.update.text;

import android.text.TextUtils;

import java.util.Locale;

/**
 * @Title: ZhUpgradeMessage.java
 * @Description: 中文环境下的升级提示信息
 */
public enum  ZhUpgradeMessage {

    /**
     * 远程服务器连接异常提示
     */
    PACKAGE_INFO_REQUEST_FAIL("连接服务器失败!"),
    /**
     * 升级包下载失败
     */
    PACKAGE_DOWNLOAD_FAIL("升级包下载失败!"),
    /**
     * 升级包下载停止
     */
    PACKAGE_DOWNLOAD_STOP("已经停止升级包下载!"),
    /**
     * 升级包解压缩错误
     */
    PACKAGE_DECOMPRESSION_FAIL("升级包解压缩失败!"),
    /**
     * 停止升级包解压缩
     */
    PACKAGE_DECOMPRESSION_STOP("已经停止升级包解压缩"),
    /**
     * 校验错误
     */
    PACKAGE_VERIFY_FAIL("更新包校验失败，请您联系客服!"),
    /**
     * RECOVERY升级错误提示
     */
    PACKAGE_RECOVERY_FAIL("系统升级失败!"),
    /**
     * 系统升级提示主界面标题
     */
    TITLE_MAIN("系统升级"),
    /**
     * 系统升级提示主界面
     */
    CONTENT_MAIN("请选择升级方式"),
    /**
     * 系统升级提示主界面肯定按钮
     */
    BUTTON_POSITIVE_MAIN("本地"),
    /**
     * 系统升级提示主界面否定按钮
     */
    BUTTON_NEGATIVE_MAIN("取消"),
    /**
     * 系统升级提示主界面中性按钮
     */
    BUTTON_NEUTRAL_MAIN("在线"),
    /**
     * 提示界面标题
     */
    TITLE_TIPS("提示"),
    /**
     * 提示界面确定
     */
    BUTTON_POSITIVE_TIPS("确定"),
    /**
     * 提示界面取消
     */
    BUTTON_NEGATIVE_TIPS("取消"),
    /**
     * 提示界面以后
     */
    BUTTON_LATER_TIPS("以后"),
    /**
     * 服务器通信标题
     */
    TITLE_REQUEST("网络提示"),
    /**
     * 服务器通信内容
     */
    CONTENT_REQUEST("正在获取升级信息"),
    /**
     * 发现升级包时提示
     */
    HAVE_A_NEW_UPGRADE_PACKAGE("您有新的软件版本可供升级."),
    /**
     * 当前版本信息
     */
    CURRENT_VERSION("当前版本 : "),
    /**
     * 新版本信息
     */
    NEW_VERSION("最新版本 : "),
    /**
     * 更新说明
     */
    NOTICE("更新说明:"),
    /**
     * 已经是最新版本
     */
    IS_THE_LATEST_VERSION(" 已经是最新版本"),
    /**
     * 升级包下载标题
     */
    TITLE_DOWNLOAD("下载提示"),
    /**
     * 升级包重连标题
     */
    TITLE_RECONNECT("网络重连..."),
    /**
     * 升级包校验
     */
    TITLE_CHECK("校验提示"),
    /**
     * 升级包校验
     */
    CONTENT_PACKAGE_CHECKING("正在核对升级包),请稍候"),
    /**
     * 连接资源
     */
    CONTENT_CONNECT_DOWNLOAD("正在连接资源..."),
    /**
     * 正在下载
     */
    CONTENT_DOWNLOAD("正在下载升级包版本:"),
    /**
     * 网络断开提示
     */
    CONTENT_NETWORK_FAULT_DOWNLOAD("网络出现异常状态),正在尝试重新连接"),
    /**
     * 后台下载按钮
     */
    BUTTON_BACKGROUND_DOWNLOAD("后台下载"),
    /**
     * 停止下载按钮
     */
    BUTTON_CANCEL_DOWNLOAD("取消下载"),
    /**
     * 网络不可用
     */
    NETWORK_STATUS_UNAVAILABLE("没有可用网络"),
    /**
     * 升级包列表标题
     */
    TITLE_LIST("文件列表"),
    /**
     * 升级包列表正在搜索标题
     */
    TITLE_LIST_STATUS("升级包列表 正在搜索..."),
    /**
     * 升级包列表共几项
     */
    TITLE_LIST_RESULT_START("升级包列表("),
    /**
     * Closing half of the list title. A count of 3 placed after TITLE_LIST_RESULT_START gives
     * "升级包列表(3项)".
     */
    TITLE_LIST_RESULT_END("项)"),
    /**
     * 正在搜索升级包
     */
    CONTENT_LIST_STATUS("正在搜索升级包),请稍候..."),
    /**
     * 执行文件未找到
     */
    CONTENT_LIST_RESULT("未找到可执行的安装包"),
    /**
     * 加密升级包检测
     */
    CONTENT_ENCRYPT_PACKAGE_FIND("检测到加密升级包"),
    /**
     * 请您稍候...
     */
    PLEASE_WAIT("请您稍候"),
    /**
     * 外部存储设备不可用
     */
    EXTERNAL_STORAGE_DEVICE_AVAILABLE("外部存储设备不可用!"),
    /**
     * 解压缩提示标题
     */
    TITLE_DECRYPT("解压缩提示"),
    /**
     * 解压缩提示标题
     */
    TITLE_DECRYPT_OFFLINE("安装升级  正在解压缩..."),
    /**
     * 正在解压缩升级包),请稍候...
     */
    CONTENT_DECRYPT("正在解压缩升级文件),请稍候"),
    /**
     * 后台升级按钮
     */
    BUTTON_BACKGROUND_DECRYPT("后台升级"),
    /**
     * 取消升级按钮
     */
    BUTTON_CANCEL_DECRYPT("取消升级"),
    /**
     * RECOVERY升级标题
     */
    TITLE_RECOVERY("系统升级"),
    /**
     * RECOVERY升级确定
     */
    BUTTON_POSITIVE_RECOVERY("升级"),
    /**
     * 更新提示
     */
    CONTENT_RECOVERY_START("系统将在 "),
    /**
     * KEY_DOWN更新提示
     */
    CONTENT_KEY_DOWN_RECOVERY_START("选择升级后系统将重启更新:"),
    /**
     * 更新提示
     */
    CONTENT_RECOVERY_END(" 秒成后自动重启更新"),
    /**
     * 更新提示
     */
    CONTENT_NOTICE_RECOVERY(
            "\n更新过程中请保持盒子不被外界因素干扰而导致出现升级异常\n更新过程中需要耗时一段时间,请耐心等待直到系统升级结束后重启");
    /**
     * Can be assigned after construction, so writing to it replaces that constant's Chinese text
     * for every later reader in the process.
     */
    public String message;

    /**
     * Stores the literal from the constant's declaration once, during enum class initialisation.
     */
    ZhUpgradeMessage(String message) {
        this.message = message;
    }

    /**
     * Builds a fresh array on each call, holding every constant in the same declaration order that
     * values() gives. Edits to the returned array do not reach other callers.
     */
    public static ZhUpgradeMessage[] all() {
        return new ZhUpgradeMessage[] { PACKAGE_INFO_REQUEST_FAIL, PACKAGE_DOWNLOAD_FAIL, PACKAGE_DOWNLOAD_STOP,
                PACKAGE_DECOMPRESSION_FAIL, PACKAGE_DECOMPRESSION_STOP, PACKAGE_VERIFY_FAIL, PACKAGE_RECOVERY_FAIL,
                TITLE_MAIN, CONTENT_MAIN, BUTTON_POSITIVE_MAIN, BUTTON_NEGATIVE_MAIN, BUTTON_NEUTRAL_MAIN, TITLE_TIPS,
                BUTTON_POSITIVE_TIPS, BUTTON_NEGATIVE_TIPS, BUTTON_LATER_TIPS, TITLE_REQUEST, CONTENT_REQUEST,
                HAVE_A_NEW_UPGRADE_PACKAGE, CURRENT_VERSION, NEW_VERSION, NOTICE, IS_THE_LATEST_VERSION,

                TITLE_DOWNLOAD, TITLE_RECONNECT, TITLE_CHECK, CONTENT_PACKAGE_CHECKING, CONTENT_CONNECT_DOWNLOAD,
                CONTENT_DOWNLOAD, CONTENT_NETWORK_FAULT_DOWNLOAD, BUTTON_BACKGROUND_DOWNLOAD, BUTTON_CANCEL_DOWNLOAD,
                NETWORK_STATUS_UNAVAILABLE,

                TITLE_LIST, TITLE_LIST_STATUS, TITLE_LIST_RESULT_START, TITLE_LIST_RESULT_END, CONTENT_LIST_STATUS,
                CONTENT_LIST_RESULT, CONTENT_ENCRYPT_PACKAGE_FIND, PLEASE_WAIT, EXTERNAL_STORAGE_DEVICE_AVAILABLE,

                TITLE_DECRYPT, TITLE_DECRYPT_OFFLINE, CONTENT_DECRYPT, BUTTON_BACKGROUND_DECRYPT, BUTTON_CANCEL_DECRYPT,

                TITLE_RECOVERY, BUTTON_POSITIVE_RECOVERY, CONTENT_RECOVERY_START, CONTENT_KEY_DOWN_RECOVERY_START,
                CONTENT_RECOVERY_END, CONTENT_NOTICE_RECOVERY };
    }

    /**
     * Matches a constant name without regard to case and returns its Chinese text. For example,
     * "title_main" and "TITLE_MAIN" both give "系统升级". An unknown name returns null, and a null
     * name throws NullPointerException.
     */
    public static String messageByName(String name) {
        // values() copies the constant array on each call. Enum names stay distinct when lowered,
        // so at most one constant can match.
        for (ZhUpgradeMessage constant : ZhUpgradeMessage.values()) {
            // Locale.ENGLISH fixes the lowering rules, so names containing I, such as
            // PACKAGE_INFO_REQUEST_FAIL, still match when the device runs a Turkish locale.
            if (TextUtils.equals(name.toLowerCase(Locale.ENGLISH), constant.name().toLowerCase(Locale.ENGLISH)))
                return constant.message;
        }
        // Reached when no constant matched, which includes the empty string, so callers must
        // handle a null result.
        return null;
    }
}
