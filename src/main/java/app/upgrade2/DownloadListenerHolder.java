/*
 * Holds one DownloadListener in a public field, which stays null until setOnDownloadListener
 * stores one.
 */
package app.upgrade2;

import callback.DownloadListener;

public class DownloadListenerHolder {
    public DownloadListener downloadListener = null;

    public void setOnDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }
}
