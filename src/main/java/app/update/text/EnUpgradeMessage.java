/*
 * Holds each English text of the update flow as an enum constant whose message field carries the
 * string. Callers read the text straight from a constant or look it up by name through
 * messageByName. ZhUpgradeMessage declares the same constant names in the same order, so one name
 * picks the matching text in either language. Some constants are halves meant to surround a value.
 * For example, CONTENT_RECOVERY_START and CONTENT_RECOVERY_END around a count of 10 read "System
 * will restart in 10 seconds to complete the update".
 */
package app.update.text;

import android.text.TextUtils;

import java.util.Locale;

/**
 * @Title: EnUpgradeMessage.java
 * @Description: 英文环境下的升级提示信息
 */
public enum EnUpgradeMessage {

    /**
     * 远程服务器连接异常提示
     */
    PACKAGE_INFO_REQUEST_FAIL("Connection to server failed!"),
    /**
     * 升级包下载失败
     */
    PACKAGE_DOWNLOAD_FAIL("Failed to download the update package!"),
    /**
     * 升级包下载停止
     */
    PACKAGE_DOWNLOAD_STOP("The download of the update package has been stopped!"),
    /**
     * 升级包解压缩错误
     */
    PACKAGE_DECOMPRESSION_FAIL("Failed to decompress the update package!"),
    /**
     * 停止升级包解压缩
     */
    PACKAGE_DECOMPRESSION_STOP("The decompression of the update package has been stopped!"),
    /**
     * 校验错误
     */
    PACKAGE_VERIFY_FAIL("Upgrade failed. Please contact the customer service!"),
    /**
     * RECOVERY升级错误提示
     */
    PACKAGE_RECOVERY_FAIL("System update failed!"),
    /**
     * 系统升级提示主界面标题
     */
    TITLE_MAIN("STB update"),
    /**
     * 系统升级提示主界面
     */
    CONTENT_MAIN("Please select an update method"),
    /**
     * 系统升级提示主界面肯定按钮
     */
    BUTTON_POSITIVE_MAIN("Local"),
    /**
     * 系统升级提示主界面否定按钮
     */
    BUTTON_NEGATIVE_MAIN("Cancel"),
    /**
     * 系统升级提示主界面中性按钮
     */
    BUTTON_NEUTRAL_MAIN("Online"),
    /**
     * 提示界面标题
     */
    TITLE_TIPS("Notice"),
    /**
     * 提示界面确定
     */
    BUTTON_POSITIVE_TIPS("Confirm"),
    /**
     * 提示界面取消
     */
    BUTTON_NEGATIVE_TIPS("Cancel"),
    /**
     * 提示界面以后
     */
    BUTTON_LATER_TIPS("Later"),
    /**
     * 服务器通信标题
     */
    TITLE_REQUEST("Network Notice"),
    /**
     * 服务器通信内容
     */
    CONTENT_REQUEST("Acquiring update information"),
    /**
     * 发现升级包时提示
     */
    HAVE_A_NEW_UPGRADE_PACKAGE("Version upgrade is available for your application."),
    /**
     * 当前版本信息
     */
    CURRENT_VERSION("Current Version : "),
    /**
     * 新版本信息
     */
    NEW_VERSION("New version : "),
    /**
     * 更新说明
     */
    NOTICE("Upgrade Notes:"),
    /**
     * 已经是最新版本
     */
    IS_THE_LATEST_VERSION(" is already the latest version"),
    /**
     * 升级包下载标题
     */
    TITLE_DOWNLOAD("Download Notice"),
    /**
     * 升级包重连标题
     */
    TITLE_RECONNECT("Network Reconnection..."),
    /**
     * 升级包校验
     */
    TITLE_CHECK("Verification Notice"),
    /**
     * 升级包校验
     */
    CONTENT_PACKAGE_CHECKING("Verifying update package, please wait"),
    /**
     * 连接资源
     */
    CONTENT_CONNECT_DOWNLOAD("Connecting to resource..."),
    /**
     * 正在下载
     */
    CONTENT_DOWNLOAD("Downloading update package:"),
    /**
     * 网络断开提示
     */
    CONTENT_NETWORK_FAULT_DOWNLOAD("A network error has occurred, attempting to re-establish the connection"),
    /**
     * 后台下载按钮
     */
    BUTTON_BACKGROUND_DOWNLOAD("Background Download"),
    /**
     * 停止下载按钮
     */
    BUTTON_CANCEL_DOWNLOAD("Cancel Download"),
    /**
     * 网络不可用
     */
    NETWORK_STATUS_UNAVAILABLE("No network available"),
    /**
     * 升级包列表标题
     */
    TITLE_LIST("File List"),
    /**
     * 升级包列表正在搜索标题
     */
    TITLE_LIST_STATUS("Update Package List Searching..."),
    /**
     * 升级包列表共几项
     */
    TITLE_LIST_RESULT_START("Update Package List("),
    /**
     * Closing half of the list title. If a count of 3 is placed after TITLE_LIST_RESULT_START, the
     * text reads "Update Package List(3items)", because neither fragment has a space at the join.
     */
    TITLE_LIST_RESULT_END("items)"),
    /**
     * 正在搜索升级包
     */
    CONTENT_LIST_STATUS("Searching for update package, please wait..."),
    /**
     * 执行文件未找到
     */
    CONTENT_LIST_RESULT("No applicable installation package was found"),
    /**
     * 加密升级包检测
     */
    CONTENT_ENCRYPT_PACKAGE_FIND("Encrypted update package detected"),
    /**
     * 请您稍候...
     */
    PLEASE_WAIT("Please wait"),
    /**
     * 外部存储设备不可用
     */
    EXTERNAL_STORAGE_DEVICE_AVAILABLE("External storage device is not available!"),
    /**
     * 解压缩提示标题
     */
    TITLE_DECRYPT("Decompression Notice"),
    /**
     * 解压缩提示标题
     */
    TITLE_DECRYPT_OFFLINE("Update Installation  Decompressing files..."),
    /**
     * 正在解压缩升级包),请稍候...
     */
    CONTENT_DECRYPT("Decompressing update files, please wait"),
    /**
     * 后台升级按钮
     */
    BUTTON_BACKGROUND_DECRYPT("Background Decompression"),
    /**
     * 取消升级按钮
     */
    BUTTON_CANCEL_DECRYPT("Cancel Decompression"),
    /**
     * RECOVERY升级标题
     */
    TITLE_RECOVERY("System Update"),
    /**
     * RECOVERY升级确定
     */
    BUTTON_POSITIVE_RECOVERY("Update"),
    /**
     * 更新提示
     */
    CONTENT_RECOVERY_START("System will restart in "),
    /**
     * KEY_DOWN更新提示
     */
    CONTENT_KEY_DOWN_RECOVERY_START("After selecting update, system will restart to complete the process:"),
    /**
     * 更新提示
     */
    CONTENT_RECOVERY_END(" seconds to complete the update"),
    /**
     * 更新提示
     */
    CONTENT_NOTICE_RECOVERY(
            "\nFor avoiding any update errors, please do not unplug, or interrupt the STB's power supply or internet connection while updating\nUpdate may take a while, please wait patiently for the automatic system reboot after the completion of the process");
    /**
     * Set once by the constructor but not final, so any assignment changes the text that every
     * later reader of that constant sees for the rest of the process.
     */
    public String message;

    /**
     * Runs once for each constant when the enum class is initialised, storing the literal given in
     * that constant's declaration.
     */
    EnUpgradeMessage(String message) {
        this.message = message;
    }

    /**
     * Returns a newly built array holding the same constants in the same declaration order as
     * values(), so a caller may reorder or overwrite its entries without affecting other callers.
     */
    public static EnUpgradeMessage[] all() {
        return new EnUpgradeMessage[] { PACKAGE_INFO_REQUEST_FAIL, PACKAGE_DOWNLOAD_FAIL, PACKAGE_DOWNLOAD_STOP,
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
     * Finds the text for a constant name regardless of case. For example, the ErrorKey value
     * "package_download_fail" yields "Failed to download the update package!". Returns null when
     * no constant matches, and a null name throws NullPointerException at toLowerCase.
     */
    public static String messageByName(String name) {
        // Linear scan over a copy that values() returns on each call. Enum names stay distinct
        // when lowered, so at most one constant can match.
        for (EnUpgradeMessage constant : EnUpgradeMessage.values()) {
            if (TextUtils.equals(name.toLowerCase(Locale.ENGLISH), constant.name().toLowerCase(Locale.ENGLISH)))
                return constant.message;
        }
        // Reached for an empty string or any name that is not a constant of this enum.
        return null;
    }
}
