package adverts;

import android.graphics.Bitmap;

public class AdInfo {
    /**
     * 设置广告标签宽度值。
     *
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 设置广告标签高度值。
     *
     * @param height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 是否过期
     *
     * @return
     */
    public boolean isExpired() {
        if (this.cacheTime <= 0) {
            this.cacheTime = 60;
        }
        return (System.currentTimeMillis() - this.loadTime) > (this.cacheTime * 60 * 1000);
    }

    /**
     * 设置广告内容（文本广告）。
     *
     * @param content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 设置广告类型值。
     *
     * @param adType
     */
    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * 设置请求广告地址。
     *
     * @param requestUrl
     */
    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * 获取广告标识值。
     *
     * @return
     */
    public int getAid() {
        return this.aid;
    }

    /**
     * 设置广告标识值。
     *
     * @param aid 标识值
     */
    public void setAid(int aid) {
        this.aid = aid;
    }

    /**
     * 获取素材的建议播放时长，此值从广告的返回值中取得。
     *
     * @return 播放时长
     */
    public int getMaterialTime() {
        return this.materialTime;
    }

    /**
     * 设置广告建议播放时长值。
     *
     * @param materialTime 时长
     */
    public void setMaterialTime(int materialTime) {
        this.materialTime = materialTime;
    }

    /**
     * 获取广告缓存有效期（分钟）。
     *
     * @return
     */
    public int getCacheTime() {
        return this.cacheTime;
    }

    /**
     * 设置广告缓存有效期值。
     *
     * @param cacheTime 有效期（分钟）
     */
    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * 获取广告中用到的URL地址。
     *
     * @return 地址组
     */
    public String[] getUrls() {
        return urls;
    }

    /**
     * 设置广告中用到的 URL 地址值。
     *
     * @param urls 地址组
     */
    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    /**
     * 获取广告对象的加载时间。
     *
     * @return
     */
    public long getLoadTime() {
        return this.loadTime;
    }

    /**
     * 设置广告对象的加载时间值。
     *
     * @param loadTime
     */
    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    /**
     * 获取广告图片。
     *
     * @return 广告图片。
     */
    public Bitmap getImage() {
        return image;
    }

    /**
     * 设置广告图片。
     *
     * @param image 广告图片。
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * 获取广告物料路径。
     *
     * @return 广告物料路径。
     */
    public String getMaterialPath() {
        return materialPath;
    }

    /**
     * 设置广告物料路径。
     *
     * @param materialPath 广告物料路径。
     */
    public void setMaterialPath(String materialPath) {
        this.materialPath = materialPath;
    }

    /**
     * 获取广告位 Lid 编号。
     *
     * @return 广告位 Lid 编号。
     */
    public int getLid() {
        return lid;
    }

    /**
     * 设置广告位 Lid 编号。
     *
     * @param lid 广告位 Lid 编号。
     */
    public void setLid(int lid) {
        this.lid = lid;
    }

    /**
     * 获取广告链接地址。
     *
     * @return
     */
    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * 设置广告链接地址。
     *
     * @param linkUrl 链接地址。
     */
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * 获取广告日志上报链接。
     *
     * @return
     */
    public String getLogUrl() {
        return logUrl;
    }

    /**
     * 设置广告日志上报链接。
     *
     * @param logUrl 链接
     */
    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    /**
     * 获取广告标签高度值。
     *
     * @return 高度值。
     */
    public int getHeight() {
        return height;
    }

    /**
     * 获取广告标签宽度值。
     *
     * @return 宽度值。
     */
    public int getWidth() {
        return width;
    }

    /**
     * 获取广告内容（文本广告）。
     *
     * @return
     */
    public String getContent() {
        return content;
    }

    /**
     * 获取广告类型值。
     *
     * @return
     */
    public int getAdType() {
        return adType;
    }

    /**
     * 获取广告请求地址。
     *
     * @return
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    public int adType = -1, lid = -1, aid = -1, materialTime;
    public int height, width;
    public String linkUrl, content, logUrl, materialPath, requestUrl;
    public int cacheTime;
    public String[] urls;
    public Bitmap image;//广告图片（默认为空）
    public long loadTime;

    public AdInfo() {
    }

    public AdInfo(AdInfo info) {
        if (null != info) {
            this.requestUrl = info.getRequestUrl();
            this.logUrl = info.getLogUrl();
            this.adType = info.getAdType();
            this.lid = info.getLid();
            this.aid = info.getAid();
            this.materialPath = info.getMaterialPath();
            this.content = info.getContent();
            this.linkUrl = info.getLinkUrl();
            this.height = info.getHeight();
            this.width = info.getWidth();
        }
    }
}
