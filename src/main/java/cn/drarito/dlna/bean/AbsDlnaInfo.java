package cn.drarito.dlna.bean;

/**
 * An item pushed to a DLNA renderer: the URL it plays from and its title. getType() tells video (1)
 * from audio (2).
 */
public abstract class AbsDlnaInfo {
    protected String name;
    private String pushUrl;

    /**
     * The title shown on the renderer; null when none was given.
     */
    public String getName() {
        return name;
    }

    public abstract int getType();

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }
}
