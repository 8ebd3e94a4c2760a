/*
 * Holds audio metadata on top of AbsDlnaInfo: album, artist, composer and duration are kept as
 * plain strings, and the type code reported is 2.
 */
package cn.drarito.dlna.bean;

import android.text.TextUtils;

public class DlnaAudioInfo extends AbsDlnaInfo
{
    String album;
    String artist;
    String composer;
    String duration;

    public String getAlbum()
    {
        return this.album;
    }

    /**
     * A null or empty artist reads back as a fixed Chinese placeholder meaning unknown artist; the
     * stored field itself is not changed.
     */
    public String getArtist()
    {
        return TextUtils.isEmpty(this.artist) ? "未知艺术家" : this.artist;
    }

    public String getComposer()
    {
        return this.composer;
    }

    public String getDuration()
    {
        return this.duration;
    }

    @Override
    public String getName()
    {
        // Likewise, a null or empty inherited name is replaced on read by a placeholder meaning
        // unknown song.
        String name = super.getName();
        return TextUtils.isEmpty(name) ? "未知歌曲" : name;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    public void setAlbum(String album)
    {
        this.album = album;
    }

    public void setArtist(String artist)
    {
        this.artist = artist;
    }

    public void setComposer(String composer)
    {
        this.composer = composer;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }
}
