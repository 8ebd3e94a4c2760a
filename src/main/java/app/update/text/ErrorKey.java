package app.update.text;

/**
 * @Title: ErrorKey.java
 * @Description: 错误信息对应键值文件
 */
public class ErrorKey {

    /** 远程服务器连接异常提示 */
    public static final String packageInfoRequestFailKey = "package_info_request_fail";
    /** 升级包下载失败 */
    public static final String packageDownloadFailKey = "package_download_fail";
    /** 升级包解压缩错误 */
    public static final String packageDecompressionFailKey = "package_decompression_fail";
    /** 校验错误 */
    public static final String packageVerifyFailKey = "package_verify_fail";
    /** RECOVERY升级错误提示 */
    public static final String packageRecoveryFailKey = "package_recovery_fail";

}
