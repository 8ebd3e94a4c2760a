package app.upgrade2;

import android.os.Build;
import android.text.TextUtils;

import app.executor.PrimaryRequestExecutor;
import app.executor.SecondaryRequestExecutor;
import app.request.RequestExecutor;
import config2.AppState;
import cn.drarito.update.tool.SystemUtil;
import da.t_2;
import o9.e_2;
import o9.g_2;
import oa.h_2;
import oa.m_2;
import upgrade.UpgradeLog;
import z8.d0_2;

/**
 * HTTP 客户端工厂，根据模式创建对应的请求客户端。
 */
public class HttpClientFactory {
    public static final String TAG = "itvUpgrade";
    public static final int CONNECT_TIMEOUT = 60000;
    /**
     * Timeouts are in milliseconds: 60000 is 60 s to connect and 120000 is 2 min to read.
     * buildConfig applies both.
     */
    public static final int READ_TIMEOUT = 120000;

    /**
     * 根据升级模式选择对应的 HTTP 客户端。
     */
    public RequestExecutor selectClient(int mode) {
        // Mode 10 gets the primary executor. Mode 20 and every other value fall back to the
        // secondary one.
        switch (mode) {
            case 10:
                return createPrimaryClient();
            case 20:
                return createSecondaryClient();
            default:
                return createSecondaryClient();
        }

    }

    public d9.j_2 create() {
        oa.j_2 config = buildConfig();
        return new t_2(config);
    }

    /**
     * A fresh config object is built on every call.
     */
    public final oa.j_2 buildConfig() {

        oa.b_2 config = new oa.b_2();

        e_2.f(config, 30000L);
        e_2.d(config, new g_2(30));
        e_2.e(config, 30);
        m_2.m(config, d0_2.g);
        m_2.k(config, false);
        String ua = buildUserAgent();
        m_2.l(config, ua);
        h_2.p(config, true);
        h_2.n(config, 20480);
        h_2.i(config, CONNECT_TIMEOUT);
        h_2.m(config, READ_TIMEOUT);
        i9.g_2.g(config, "compatibility");
        return config;
    }

    /**
     * 构建应用更新系统的 UserAgent。
     */
    public final String buildUserAgent() {
        // The result is seven fields joined by '|'. The model falls back to Build.MODEL when the
        // property is empty. Example: model X, version 1.2 gives
        // itv|android|X|1.2|<clientId>|stb_update|X.20.
        StringBuffer buffer = new StringBuffer();
        String propname = SystemUtil.getPropname();
        if (TextUtils.isEmpty(propname)) {
            propname = Build.MODEL;
        }
        String appVersion = AppState.Settings2.appVersion;
        String ua = buffer.append("itv").append("|")
          .append("android").append("|")
          .append(propname).append("|")
          .append(appVersion).append("|")
          .append(AppState.Settings2.clientId).append("|")
          .append("stb_update")
          .append("|")
          .append(propname + ".20")
          .toString();

        UpgradeLog.debug(TAG, "UserAgent : " + ua);
        return ua;
    }


    public RequestExecutor createPrimaryClient() {
        return new PrimaryRequestExecutor();
    }

    public RequestExecutor createSecondaryClient() {
        return new SecondaryRequestExecutor();
    }
}
