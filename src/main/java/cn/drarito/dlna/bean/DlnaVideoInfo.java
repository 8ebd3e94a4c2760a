/*
 * Holds video metadata on top of AbsDlnaInfo: bitrate, creator and duration are kept as strings,
 * and the type code reported is 1, where the audio record reports 2.
 */
package cn.drarito.dlna.bean;

public class DlnaVideoInfo extends AbsDlnaInfo {
    String bitrate;
    String creator;
    /**
     * Duration, reached only through getDurtaion and setDurtaion with this spelling.
     */
    String durtaion;

    public String getBitrate()
    {
        return this.bitrate;
    }

    public String getCreator()
    {
        return this.creator;
    }

    public String getDurtaion()
    {
        return this.durtaion;
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public void setBitrate(String bitrate)
    {
        this.bitrate = bitrate;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public void setDurtaion(String durtaion)
    {
        this.durtaion = durtaion;
    }
}
