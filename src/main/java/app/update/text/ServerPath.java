/*
 * Lists two server endpoints, each a relative path beginning with a slash; all() returns both in
 * declaration order.
 */
package app.update.text;

/**
 * @Title: ServerPath.java
 * @Description: 服务器发布文件相关地址信息
 */
public enum ServerPath {

    /**
     * 获取升级包信息地址
     */
    UPDATE("/Update/VersionQuery.ashx"),
    /**
     * 升级报告
     */
    REPORT("/Report/UpdateReport.ashx");

    public String path;

    ServerPath(String path) {
        this.path = path;
    }

    public static ServerPath[] all() {
        return new ServerPath[] { UPDATE, REPORT };
    }

}
