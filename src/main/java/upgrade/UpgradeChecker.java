/*
 * Decides whether a downloaded upgrade package is ready to install, and reports on it. It compares
 * three version strings: the one in the cached package info, the one in the server package info,
 * and the app's own version from AppState settings. It also checks the MD5 sum of the downloaded
 * file and which package files exist, and builds the localized prompt text shown to the user. All
 * package state is read through the shared AppState.packageManager, and isUpgradeNeeded can stop
 * the AppState loaders and delete cached packages as a side effect.
 */
package upgrade;

import android.content.Context;
import android.text.TextUtils;

import errors.BusinessError;
import config2.AppState;
import app.update.text.ExceptionType;

import cn.drarito.update.core.api.bean.ItvPackage;

import app.proxy.CryptoUtils;
import util.NumberUtils;
import util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 升级辅助类
 */
public class UpgradeChecker {
    public static final String LOG_TAG = "itvUpgrade";

    public UpgradeChecker() {

    }

    public enum UpgradeStatus {
        IMGS_EXIST, ZIP_EXIST, NOT_EXIST
    }

    /*
     * 1:cache exist
     * 2:version compare
     * 3:package version compare
     * 4:package md5 check
     * 5:finally check
     */
    public boolean isUpgradeNeeded(Context cx, ItvPackage serverPkg) {
        // Worked case: local "1.0.1", cache "1.0.2", server "1.0.2" passes both change checks, and
        // cache equals server, so the result rests on the MD5 check or an existing encrypted
        // package.
        final ItvPackage cachePkg = AppState.packageManager.getPackageInfoCache(cx);
        boolean packageMatches;
        // With no cached package info, the decision rests only on the downloaded file's MD5.
        if (cachePkg == null) {
            return isPackageMd5Matching(serverPkg);
        }
        String versionCache = cachePkg.getVersion();
        String versionServer = serverPkg.getVersion();
        String versionLocal;
        // Version mode "3" compares against localVersion; every other mode, including null, uses
        // currentVersion.
        if ("3".equals(AppState.Settings2.versionMode)) {
            versionLocal = AppState.Settings2.localVersion;
        } else {
            versionLocal = AppState.Settings2.currentVersion;
        }
        UpgradeLog.debug(LOG_TAG,"versionCache " + versionCache);
        UpgradeLog.debug(LOG_TAG,"versionLocal " + versionLocal);
        UpgradeLog.debug(LOG_TAG,"versionServer " + versionServer);
        // 缓存版本是否为服务器上的最新版本
        final boolean isNewestVersion;
        // 本地版本与缓存版本或服务器版本相同时无需升级
        if (!isVersionChanged(versionLocal, versionCache)) {
            // isVersionChanged is false both when the strings are equal and when the compared
            // version is null or empty, so a missing cache or server version also ends here with
            // false.
            return false;
        }
        if (!isVersionChanged(versionLocal, versionServer)) {
            return false;
        }
        // 缓存版本与服务器版本一致
        if (StringUtils.equalsIgnoreCase(versionServer, versionCache) || !isVersionChanged(versionCache, versionServer)) {
            isNewestVersion = true;
        } else {
            isNewestVersion = false;
        }

        // A stale cache stops both loaders before deleting the cache, then reports no upgrade.
        if (!isNewestVersion) {
            UpgradeLog.info(LOG_TAG,"package info cache not newest,delete all");
            if (AppState.zipLoader != null) {
                AppState.zipLoader.stop();
            }
            if (AppState.imgLoader != null) {
                AppState.imgLoader.stop();
            }
            AppState.packageManager.deleteAllPackageCache(serverPkg.getName() + serverPkg.getSuffix());
            return false;
        } else {
            packageMatches = isPackageMd5Matching(serverPkg);
        }
        final boolean encryptedPackageExists = AppState.packageManager.hasEncryptedPackage(cachePkg.getName());
        // isNewestVersion is always true here, so the result is packageMatches or an existing
        // encrypted package.
        return isNewestVersion && (packageMatches || encryptedPackageExists);
    }

    /**
     * check the Md5 compare between local package and server package
     */
    public boolean isPackageMd5Matching(ItvPackage serverPkg) {
        // If both sums are empty, the result is false. Otherwise each sum is lower-cased in the
        // English locale, and an empty one is passed as null, before the case-insensitive
        // comparison. Any exception, such as an unreadable file, is logged and gives false.
        try {
            String serMd5 = serverPkg.getMd5sum();
            String fileName = serverPkg.getName() + serverPkg.getSuffix();
            File file = AppState.packageManager.getUpdatePackageFile(fileName);
            String fileMd5 = CryptoUtils.md5Of(file);
            if (!(StringUtils.isNullOrEmpty(serMd5) && StringUtils.isNullOrEmpty(fileMd5))) {
                return StringUtils.equalsIgnoreCase(StringUtils.isNullOrEmpty(serMd5) ? null : serMd5.toLowerCase(Locale
                        .ENGLISH), StringUtils.isNullOrEmpty(fileMd5) ? null : fileMd5.toLowerCase(Locale.ENGLISH));
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLog.error(LOG_TAG,e.getMessage());
            return false;
        }
    }

    /**
     * 必要的参数检查
     *
     * @throws BusinessError 任一参数为空时抛出
     */
    public void checkNecessaryParams(String... params) throws BusinessError {
        // Throws on the first null or empty value; called with no values, it returns normally.
        for (String param : params) {
            if (TextUtils.isEmpty(param)) {
                UpgradeLog.error(LOG_TAG,"Necessary Parameters Checked Contains Null!!!");
                throw new BusinessError(ExceptionType.ExcBis, "package_info_request_fail");
            }
        }
    }

    /**
     * Missing cache info gives NOT_EXIST even when files are on disk. A zip file wins over an
     * encrypted package. The zip is looked up by the server package name, the encrypted package by
     * the cached name.
     */
    public UpgradeStatus getPackageStatus(Context cx, ItvPackage serverPkg) {
        final ItvPackage cachePkg = AppState.packageManager.getPackageInfoCache(cx);
        if (cachePkg == null) {
            return UpgradeStatus.NOT_EXIST;
        }
        boolean zipExist = packageFileExists(serverPkg);
        UpgradeLog.debug(LOG_TAG,"normal package exist : " + zipExist);
        boolean imgExist = AppState.packageManager.hasEncryptedPackage(cachePkg.getName());
        UpgradeLog.debug(LOG_TAG,"encrypt package exist : " + imgExist);
        if (zipExist) {
            return UpgradeStatus.ZIP_EXIST;
        }
        if (imgExist) {
            return UpgradeStatus.IMGS_EXIST;
        }
        return UpgradeStatus.NOT_EXIST;
    }

    public boolean packageFileExists(ItvPackage sPkg) {
        String zipName = sPkg.getName();
        File zipFile = AppState.packageManager.getThirdPartyZipFile(zipName);
        return zipFile.exists();
    }

    /**
     * When no cache info exists, comparePackageInfo receives null and the result is false.
     */
    public boolean isCachedPackageSame(Context cx, ItvPackage serverPkg) {
        UpgradeLog.info(LOG_TAG,"package size,url,md5 compare");
        return comparePackageInfo(AppState.packageManager.getPackageInfoCache(cx), serverPkg);
    }

    public boolean comparePackageInfo(ItvPackage cachedPkg, ItvPackage serverPkg) {
        // Checks run size, then MD5, then URL, stopping at the first difference. The MD5
        // comparison here is case-sensitive, unlike in isPackageMd5Matching.
        if (cachedPkg == null || serverPkg == null) {
            return false;
        }

        // 大小比较
        int szCached = cachedPkg.getSize();
        int szServer = serverPkg.getSize();
        UpgradeLog.debug(LOG_TAG,"size " + szCached + " : " + szServer);
        if (szCached != szServer)
            return false;

        // 校验码比较
        String md5Cached = cachedPkg.getMd5sum();
        String md5Server = serverPkg.getMd5sum();
        UpgradeLog.debug(LOG_TAG,"md5 " + md5Cached + " : " + md5Server);
        // TextUtils.equals treats two null sums as equal, so both missing passes this step; the
        // URL check below behaves the same way.
        if (!TextUtils.equals(md5Cached, md5Server)) {
            return false;
        }
        // 下载地址比较
        String urlCached = cachedPkg.getUrl();
        String urlServer = serverPkg.getUrl();
        UpgradeLog.debug(LOG_TAG,"address " + urlCached + " : " + urlServer);
        if (!TextUtils.equals(urlCached, urlServer))
            return false;

        return true;
    }

    /**
     * 构建升级提示信息
     */
    public String buildUpgradeMessage(Context cx, ItvPackage itvPkg) {
        // The text runs: title, current version, new version, notice label, then the description,
        // joined by "\n" and "\r\r" separators. currentVersion must be non-null.
        StringBuffer buffer = new StringBuffer();
        String title = StringUtils.translateByLocale(cx, "have_a_new_upgrade_package");
        buffer.append(title).append("\n\r\r");

        String current = AppState.Settings2.currentVersion;
        // Only one trailing marker is removed, so "2.1.0t" shows as "2.1.0".
        if (current.endsWith("t")
                || current.endsWith("m")) {
            current = current.substring(0,
                    current.length() - 1);
        }
        current = StringUtils.translateByLocale(cx, "current_version") + current;
        buffer.append(current).append("\n\r\r");

        String latest = StringUtils.translateByLocale(cx, "new_version") + itvPkg.getVersion();
        buffer.append(latest).append("\n");
        String notice = StringUtils.translateByLocale(cx, "notice");
        buffer.append(notice).append("\n\r\r");

        String message = itvPkg.getDescription();
        // Each CRLF in the description gains a following "\r\r", matching the spacing of the lines
        // above; a null or empty description adds nothing.
        message = StringUtils.isNullOrEmpty(message) ? "" : message.replace("\r\n", "\r\n\r\r");
        buffer.append(message);
        return buffer.toString();
    }

    /**
     * extract the pure value from version string
     * <p>
     * <pre>
     * "0.0.3" -> 3
     * </pre>
     */
    public final int extractVersionNumber(String versionStr) {
        // Every non-digit is removed and the remaining digits are joined, so "1.2.3" becomes "123"
        // before StringUtils.toInt reads it.
        if (StringUtils.isEmpty(versionStr))
            return 0;
        Matcher m = Pattern.compile("[^0-9]").matcher(versionStr);
        return StringUtils.toInt(m.replaceAll("").trim());
    }


    /**
     * change bytes into megabytes
     *
     * @param bytes      some bytes
     * @param scale      the precision
     * @return how many megabytes
     */
    public int bytesToMegabytes(long bytes, int scale) {
        // Zero or negative sizes give 0, and a negative scale is raised to 0.
        if (bytes <= 0)
            return 0;
        if (scale < 0)
            scale = 0;
        // The quotient from 1024 * 1024 is truncated toward zero by intValue, so a quotient of 1.5
        // yields 1 whatever the scale.
        final double mbCount = NumberUtils.divideToDouble(bytes, 1024L * 1024, scale, BigDecimal.ROUND_HALF_EVEN);
        return Double.valueOf(mbCount).intValue();
    }


    /**
     * 三段式版本比较
     * 比较格式大类主版本.大版本.小版本
     *
     * @return 任一段不同时为true
     */
    public boolean isVersionDifferent(String local, String server) {
        // Because diffVersions returns all zeros for equal, malformed or non-three-part strings,
        // those cases count as not different. Example: "1.2.3" against "1.3.0" gives {0, 1, -3},
        // so true.
        try {
            int[] diff = diffVersions(local, server);
            int levelLarge = diff[0];
            int levelBig = diff[1];
            int levelSmall = diff[2];
            if (levelLarge != 0) {
                return true;
            }
            if (levelBig != 0) {
                return true;
            }
            if (levelSmall != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            UpgradeLog.error(LOG_TAG,"Version Compare Unequal Error!");
            e.printStackTrace();
            return false;
        }
    }

    public final int[] diffVersions(String local, String server) {
        // Equality is tested before the trailing "t" or "m" is stripped, so "1.0.0t" against
        // "1.0.0" only reaches all zeros after stripping. Each part is the server value minus the
        // local value. A null or empty side counts as "0.0.0". Any side without exactly three
        // parts, or with a part that is not an int, yields {0, 0, 0}.
        try {
            if (TextUtils.equals(local, server))
                return new int[]{0, 0, 0};
            if (StringUtils.isNullOrEmpty(local))
                local = "0.0.0";
            if (StringUtils.isNullOrEmpty(server))
                server = "0.0.0";
            if (local.endsWith("t") || local.endsWith("m")) {
                local = local.substring(0, local.length() - 1);
            }
            if (server.endsWith("t") || server.endsWith("m")) {
                server = server.substring(0, server.length() - 1);
            }

            String[] serverParts = server.split("\\.");
            String[] localParts = local.split("\\.");

            if (serverParts.length == 3 && localParts.length == 3) {
                int levelLarge = Integer.parseInt(serverParts[0]) - Integer.parseInt(localParts[0]);
                int levelBig = Integer.parseInt(serverParts[1]) - Integer.parseInt(localParts[1]);
                int levelSmall = Integer.parseInt(serverParts[2]) - Integer.parseInt(localParts[2]);

                return new int[]{levelLarge, levelBig, levelSmall};
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLog.error(LOG_TAG,"Version Difference Get Error!");
        }
        return new int[]{0, 0, 0};
    }

    public void reset() {

    }

    /**
     * This is plain string inequality, so "1.0" against "1.0.0" counts as changed.
     */
    public boolean isVersionChanged(String vCurrent, String vCompared) {
        // 直接比较字符串
        return !StringUtils.isEmpty(vCompared) && !vCompared.equals(vCurrent);
    }

    /**
     * Compares dot-separated parts in order, each read by extractVersionNumber; a missing
     * version or part counts as 0.
     */
    public boolean isVersionGreater(String vCurrent, String vCompared) {
        // 解析为整数比较
        String[] cur = StringUtils.isEmpty(vCurrent) ? new String[0] : vCurrent.split("\\.");
        String[] cmp = StringUtils.isEmpty(vCompared) ? new String[0] : vCompared.split("\\.");
        // Example: "1.2" against "1.10" compares 1 with 1, then 2 with 10, so the result is true.
        // "1.2" against "1.2.0" finds no difference and gives false.
        for (int i = 0; i < Math.max(cur.length, cmp.length); i++) {
            int c = i < cur.length ? extractVersionNumber(cur[i]) : 0;
            int n = i < cmp.length ? extractVersionNumber(cmp[i]) : 0;
            if (n != c) {
                return n > c;
            }
        }
        return false;
    }

}
