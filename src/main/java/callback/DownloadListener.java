package callback;

import cn.drarito.update.core.api.bean.ItvPackage;

/**
 * Progress of the upgrade package: download, decryption and the moment the package is ready to
 * install. The loaders call it once a second while they run; the upgrade service and the upgrade
 * tasks call the other methods.
 */
public interface DownloadListener {

    /** A download or decryption is about to start. */
    void start();

    /**
     * Download progress of PackageDownloader.
     *
     * @param packageName   version of the package being downloaded
     * @param paused        the download waits for the network
     * @param totalSize     size of the package in bytes
     * @param sizeText      size of the package, e.g. "12.5MB"
     * @param speedText     speed, e.g. "320 KB/s"
     * @param percentText   share done, e.g. "42.0%"
     * @param remainingTime time left, "hh:mm:ss"
     */
    void onProgress(String packageName, boolean paused, int totalSize, String sizeText, String speedText,
                    String percentText, String remainingTime);

    /**
     * Decryption progress of UpgradeDownloader; the arguments are those of the other onProgress.
     */
    void onProgress(int totalSize, String sizeText, String speedText, String percentText, String remainingTime);

    /** The download, decryption or check failed. */
    void onError(Exception e);

    /** The package is downloaded (and decrypted) and its dialog can close. */
    void onDownloadComplete();

    /** The package is ready to install; its path is in itvPackage.getPath(). */
    void onInstallReady(ItvPackage itvPackage);
}
