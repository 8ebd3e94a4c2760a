/*
 * Sends upgrade and download lifecycle events through ReportSender, with a begin and an end report
 * for each phase plus reports for remind-later and third-party upgrades. The static methods build
 * the fields and send synchronously, and the instance methods run them on a new thread each.
 * Version fields come from AppState.Settings2.appVersion with one trailing "t" or "m" removed.
 * Completion can also be reported later from the record kept in AppState.upgradeRecord:
 * recoverPendingReport reads it, and reportRecoveredEndAsync reports and then clears it.
 */
package app.upgrade2;

import android.content.Context;
import android.text.TextUtils;

import app.report.ReportSender;
import config2.AppState;
import app.update.text.UpgradeEvent;
import cn.drarito.update.core.api.bean.ItvPackage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import upgrade.UpgradeLog;
import util.StringUtils;
import util.ThirdPartyPrefs;

/**
 * 升级上报参数，管理升级过程中的各种上报逻辑。
 */
public class UpgradeReporter {
    public static final String TAG = "itvUpgrade";

    /**
     * 下载结束
     */
    public static void reportUpgradeEnd(final ItvPackage itvPackage) {
        // Every failure while building or sending, including a null package or version, is caught
        // and logged, so callers never see an exception.
        String action = UpgradeEvent.D_END.value;
        try {
            String u_md5 = itvPackage.getMd5sum();
            String u_file_name = itvPackage.getFileName();
            String u_targetVersion = itvPackage.getVersion();
            String u_path = itvPackage.getPath();
            String u_file_size = String.valueOf(itvPackage.getSize());
            String u_ibox = AppState.Settings2.appVersion;
            // Removes only one trailing marker, so "2.1.0t" becomes "2.1.0" and "2.1.0" is left as
            // it is.
            if (u_ibox.endsWith("t") || u_ibox.endsWith("m")) {
                u_ibox = u_ibox.substring(0, u_ibox.length() - 1);
            }
            long end_time = System.currentTimeMillis();
            Date endDate = new Date(end_time);
            // A fresh formatter per call keeps each SimpleDateFormat on one thread. Times use the
            // device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String end_time_date = simpleDateFormat.format(endDate);


            ReportSender reporter = new ReportSender();
            // The start-time slot is left empty because this event records only an end time.
            reporter.send(action, u_ibox, u_targetVersion, "", end_time_date,
              u_file_name, u_file_size, "0", u_path, u_md5);
        } catch (Exception e) {
            UpgradeLog.error(TAG, "Report error, action : " + action);
            e.printStackTrace();
        }
    }

    /**
     * 升级结束上报，并清理升级状态
     */
    public static void reportUpgradeEndAndClean(final ItvPackage itvPackage, Context context) {
        String action = UpgradeEvent.U_END.value;
        // The finally block clears the last-version record even when building or sending the
        // report throws.
        try {

            String u_ibox = AppState.Settings2.appVersion;
            if (u_ibox.endsWith("t") || u_ibox.endsWith("m")) {
                u_ibox = u_ibox.substring(0, u_ibox.length() - 1);
            }

            // Source and target are both the trimmed current version, since this reports from the
            // version now running.
            String u_lastVersion = u_ibox;
            String u_path = itvPackage.getPath();
            String u_file_name = itvPackage.getFileName();

            String u_file_size = String.valueOf(itvPackage.getSize());
            String u_md5 = itvPackage.getMd5sum();
            long end_time = System.currentTimeMillis();
            Date endDate = new Date(end_time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
              Locale.ENGLISH);
            String end_time_date = simpleDateFormat.format(endDate);


            ReportSender reporter = new ReportSender();
            reporter.send(action, u_lastVersion, u_ibox, "", end_time_date,
              u_file_name, u_file_size, "0", u_path, u_md5
            );

        } catch (Exception e) {
            UpgradeLog.error(TAG, "Report error, action : " + action);
            e.printStackTrace();
        } finally {
            //清理升级状态
            AppState.upgradeRecord.deleteLastVersionInfo(context);
        }
    }

    /**
     * 下载开始时上报
     */
    public static void reportDownloadBegin(final ItvPackage itvPackage) {
        String action = UpgradeEvent.D_BEGIN.value;
        try {
            String u_md5 = itvPackage.getMd5sum();
            String u_targetVersion = itvPackage.getVersion();
            int fileSize = itvPackage.getSize();
            String path = itvPackage.getPath();

            String u_file_size = String.valueOf(fileSize);
            String u_ibox = AppState.Settings2.appVersion;
            if (u_ibox.endsWith("t") || u_ibox.endsWith("m")) {
                u_ibox = u_ibox.substring(0, u_ibox.length() - 1);
            }

            long begin_time = System.currentTimeMillis();
            Date begin_time_date = new Date(begin_time);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String start_time = formatter.format(begin_time_date);

            ReportSender reporter = new ReportSender();
            // Begin reports fill the start time and leave the end-time slot empty, the reverse of
            // the end reports.
            reporter.send(action, u_ibox, u_targetVersion, start_time, "",
              "1", u_file_size, "0", path, u_md5
            );
        } catch (Exception e) {
            UpgradeLog.error(TAG, "Exception report action : " + action);
            e.printStackTrace();
        }
    }

    /**
     * 升级开始时上报
     */
    public static void reportUpdateBegin(final ItvPackage itvPackage) {
        String action = UpgradeEvent.U_BEGIN.value;
        try {
            String path = itvPackage.getPath();
            String u_md5 = itvPackage.getMd5sum();
            String u_targetVersion = itvPackage.getVersion();

            String u_file_size = String.valueOf(itvPackage.getSize());
            String u_ibox = AppState.Settings2.appVersion;
            if (u_ibox.endsWith("t") || u_ibox.endsWith("m")) {
                u_ibox = u_ibox.substring(0, u_ibox.length() - 1);
            }

            long begin_time = System.currentTimeMillis();
            Date begin_time_date = new Date(begin_time);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String start_time = formatter.format(begin_time_date);

            ReportSender reporter = new ReportSender();
            reporter.send(action, u_ibox, u_targetVersion, start_time, "",
              "1", u_file_size, "0", path, u_md5
            );

        } catch (Exception e) {
            UpgradeLog.error(TAG, "Report error, action : " + action);
            e.printStackTrace();
        }
    }


    /**
     * 销毁回调
     */
    public void destroy() {
        UpgradeLog.info(TAG, "destroy nothing");
    }

    /**
     * 下载结束时，异步上报
     */
    public void reportUpgradeEndAsync(final ItvPackage itvPackage) {
        // Each async call starts its own thread, so reports sent close together can arrive in
        // either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportUpgradeEnd(itvPackage);
            }
        }).start();
    }

    /**
     * 上报升级完成，异步上报 u_end
     */
    public void reportUpgradeEndAndCleanAsync(final Context context, final ItvPackage itvPackage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportUpgradeEndAndClean(itvPackage, context);
            }
        }).start();
    }

    /**
     * 从json 中读取 恢复数据，异步 上报 u_end
     */
    public void reportRecoveredEndAsync(final Context context, final JSONObject json) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String u_action = UpgradeEvent.U_END.value;
                try {

                    // The record holds "lastVersion", "startTime", "u_type" and "file_size".
                    // Missing keys give "" for strings and 0 for startTime, through org.json's opt
                    // defaults.
                    String u_lastVersion = json.optString("lastVersion");
                    String u_nowVersion = AppState.Settings2.appVersion;
                    if (u_nowVersion.endsWith("t") || u_nowVersion.endsWith("m")) {
                        u_nowVersion = u_nowVersion.substring(0, u_nowVersion.length() - 1);
                    }

                    // isVersionChanged receives lastVersion before the "unknown" substitution
                    // below, so it sees an empty value as it is.
                    String u_result = AppState.upgradeChecker.isVersionChanged(u_lastVersion, u_nowVersion) ? "1" : "0";

                    long start_time = json.optLong("startTime");

                    long end_time = System.currentTimeMillis();

                    // Duration in whole seconds, truncated. A start of 1000000 and an end of
                    // 1065500 give 65500 ms, reported as "65".
                    long spend_time = Math.abs(end_time - start_time);
                    spend_time = spend_time / 1000;

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                      Locale.ENGLISH);
                    String start_time_date = formatter.format(new Date(start_time));
                    String end_time_date = formatter.format(new Date(end_time));

                    String u_type = json.optString("u_type");
                    String u_file_size = json.optString("file_size");

                    // "unknown" replaces an empty lastVersion only in the sent report.
                    if (StringUtils.isNullOrEmpty(u_lastVersion)) {
                        u_lastVersion = "unknown";
                    }
                    ReportSender reporter = new ReportSender();
                    reporter.send(u_action, u_lastVersion, u_nowVersion, start_time_date, end_time_date,
                      u_result, u_file_size, String.valueOf(spend_time), "升级结束", u_type
                    );

                } catch (Exception e) {
                    UpgradeLog.error(TAG, "Report error, action : " + u_action);
                    e.printStackTrace();
                } finally {
                    // Clears the record whether or not the report was sent.
                    AppState.upgradeRecord.deleteLastVersionInfo(context);
                }
            }
        }).start();
    }

    /**
     * 上报三方升级结果，异步上报 u_end
     */
    public void reportThirdPartyResultAsync(final Context context) {
        // Goes on only for upgrade type "3", a non-empty installed version and a stored pending
        // target version. Otherwise it returns without sending.
        if (!"3".equals(AppState.Settings2.upgradeType)) {
            return;
        }
        String validVersionName = AppState.Settings2.installedVersion;
        if (TextUtils.isEmpty(validVersionName)) {
            return;
        }
        final String newVersion = ThirdPartyPrefs.getString(context, "NewVersion_ThirdParty");
        if (TextUtils.isEmpty(newVersion)) {
            return;
        }
        // The pending value is removed before the thread starts, so it is consumed even if sending
        // later fails.
        ThirdPartyPrefs.remove(context, "NewVersion_ThirdParty");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String u_action = UpgradeEvent.U_END.value;
                try {
                    if (!TextUtils.isEmpty(newVersion)) {
                        String u_source = AppState.Settings2.installedVersion;
                        String u_target = newVersion;
                        String u_result = "0";
                        String u_desc = "升级结束: 升级失败";
                        String u_type = "3"; //三方升级
                        // Success ("1") means the installed version, read again inside the thread,
                        // equals the stored target version.
                        if (u_target.equals(u_source)) {
                            u_result = "1";
                            u_desc = "升级结束: 升级成功";
                        }
                        long end_time = System.currentTimeMillis();
                        Date endDate = new Date(end_time);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                          Locale.ENGLISH);
                        String date = formatter.format(endDate);
                        String u_file_size = "0";
                        String u_spend_time = "0";

                        ReportSender reporter = new ReportSender();
                        reporter.send(u_action, u_source, u_target, date, date,
                          u_result, u_file_size, u_spend_time, u_desc, u_type
                        );
                    }
                } catch (Exception e) {
                    UpgradeLog.error(TAG, "Report error, action : " + u_action);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 读取上次升级信息，需要时补报升级结束。
     */
    public void recoverPendingReport(Context context) {
        try {
            // Nothing is sent when no record is stored.
            String s = AppState.upgradeRecord.readLastVersionInfo(context);
            if (!(StringUtils.isNullOrEmpty(s))) {

                JSONObject json = new JSONObject(s);
                // A missing "upgrade" key counts as false. In that case the record is not cleared,
                // because only reportRecoveredEndAsync clears it.
                boolean flag = json.optBoolean("upgrade");

                if (flag) {
                    reportRecoveredEndAsync(context, json);
                } else {
                    UpgradeLog.debug(TAG,
                      "Recovery End Fail : Last App Info Is Exist,But 'upgrade'" +
                        "Not Found Or False");
                }
            } else {
                UpgradeLog.debug(TAG, "Recovery End : Last App Info Is Null");
            }
        } catch (Exception e) {
            // Malformed JSON in the record lands here and is logged at debug level only.
            UpgradeLog.debug(TAG, "Recovery End Error : " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 下载开始前异步上报
     */
    public void reportDownloadBeginAsync(final ItvPackage itvPackage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportDownloadBegin(itvPackage);
            }
        }).start();
    }

    /**
     * 升级开始前异步上报
     */

    public void reportUpdateBeginAsync(final ItvPackage itvPackage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportUpdateBegin(itvPackage);
            }
        }).start();
    }

    /**
     *  稍后再升级异步上报
     */
    public void reportLaterAsync(final String u_targetVersion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String u_action = UpgradeEvent.LATER.value;
                try {

                    String u_ibox = AppState.Settings2.appVersion;
                    if (u_ibox.endsWith("t") || u_ibox.endsWith("m")) {
                        u_ibox = u_ibox.substring(0, u_ibox.length() - 1);
                    }

                    long end_time = System.currentTimeMillis();
                    Date endDate = new Date(end_time);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                      Locale.ENGLISH);
                    String end_time_date = formatter.format(endDate);


                    ReportSender reporter = new ReportSender();
                    // The current version fills both version slots, and the one timestamp fills
                    // both time slots. u_targetVersion goes into the slot that the other reports
                    // fill with a path or a description.
                    reporter.send(u_action, u_ibox, u_ibox, end_time_date, end_time_date,
                      "1", "0", "0", u_targetVersion, "4"
                    );

                } catch (Exception e) {
                    UpgradeLog.error(TAG, "Report error, action : " + u_action);
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
