package app.update.text;

public enum InstallStatus {
    /* 安装成功 */
    INSTALLED,
    /* 对话框 安装已经存在的APK */
    INSTALL_EXIST,
    /* 对话框 安装请求 */
    INSTALL_REQUEST,
    /* 安装失败 */
    INSTALL_ERROR,
    /* 安装第三方软件 */
    INSTALL_THIRD_PARTY;

    /**
     * Returns a new array in declaration order on each call. Constants added to the enum must also
     * be listed here.
     */
    public static InstallStatus[] all() {
        return new InstallStatus[]{
                /* 安装成功 */
                INSTALLED,
                /* 对话框 安装已经存在的APK */
                INSTALL_EXIST,
                /* 对话框 安装请求 */
                INSTALL_REQUEST,
                /* 安装失败 */
                INSTALL_ERROR,
                /* 安装第三方软件 */
                INSTALL_THIRD_PARTY};
    }
}
