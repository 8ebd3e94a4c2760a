package cn.drarito.dlna.utils;

import android.text.TextUtils;

import cn.drarito.dlna.bean.AbsDlnaInfo;

import java.util.Locale;

/**
 * Helpers for talking to DLNA renderers: UPnP time strings and the DIDL-Lite metadata sent along
 * with a pushed URL.
 */
public class DlnaUtils {
    private static final DlnaUtils INSTANCE = new DlnaUtils();

    public static DlnaUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Seconds as the H+:MM:SS time string AVTransport's Seek takes, e.g. 3725 gives "01:02:05".
     */
    public static String toTimeString(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * DIDL-Lite describing one item: its title, its UPnP class (video for type 1, audio otherwise)
     * and its URL as the resource.
     */
    public String createMetaData(AbsDlnaInfo info) {
        String upnpClass = info.getType() == 1 ? "object.item.videoItem" : "object.item.audioItem.musicTrack";
        String title = info.getName() == null ? "" : info.getName();
        String url = info.getPushUrl() == null ? "" : info.getPushUrl();
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + TextUtils.htmlEncode(title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + TextUtils.htmlEncode(url) + "</res>"
                + "</item></DIDL-Lite>";
    }
}
