/*
 * Plain holder for one downloadable file's name, local path, md5 string and source URL.
 * PrefUtil.setFileList keeps only the local paths, and toString always prints complete as 0.
 */
package com.eltavan.update.util;

public final class DownloadFilesInfo {
    public String name;
    public String local;
    public String md5;
    public String url;

    public DownloadFilesInfo(String name, String local, String md5, String url) {
        this.name = name;
        this.local = local;
        this.md5 = md5;
        this.url = url;
    }

    @Override
    public final String toString() {
        return "DownloadFilesInfo [name=" + name + ", local=" + local + ", md5=" + md5 + ", url="
                + url + ", complete=" + "0" + "]";
    }

    public DownloadFilesInfo() {}
}
