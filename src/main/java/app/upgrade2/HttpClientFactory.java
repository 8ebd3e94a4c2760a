/*
 * Builds the HTTP machinery for upgrade requests. selectClient maps an integer mode to one of two
 * request executors. create builds an Apache DefaultHttpClient from buildConfig, whose parameters
 * include a pipe-separated User-Agent built from device and app settings.
 */
package app.upgrade2;

import android.os.Build;
import android.text.TextUtils;

import app.executor.PrimaryRequestExecutor;
import app.executor.SecondaryRequestExecutor;
import app.request.RequestExecutor;
import config2.AppState;
import cn.drarito.update.tool.SystemUtil;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import upgrade.UpgradeLog;

/**
 * HTTP 客户端工厂，根据模式创建对应的请求客户端。
 */
public class HttpClientFactory {
    public static final String TAG = "itvUpgrade";
    /**
     * Both values are in milliseconds and are applied in buildConfig: 60 s to connect and 120 s
     * between reads.
     */
    public static final int CONNECT_TIMEOUT = 60000;
    public static final int READ_TIMEOUT = 120000;

    /**
     * 根据升级模式选择对应的 HTTP 客户端。
     */
    public RequestExecutor selectClient(int mode) {
        // Mode 10 gives the primary executor. Mode 20 and every other value give the secondary
        // one.
        switch (mode) {
            case 10:
                return createPrimaryClient();
            case 20:
                return createSecondaryClient();
            default:
                return createSecondaryClient();
        }

    }

    /**
     * Builds a separate Apache client from buildConfig. Nothing here ties it to the executors from
     * selectClient.
     */
    public HttpClient create() {
        return new DefaultHttpClient(buildConfig());
    }

    public final HttpParams buildConfig() {

        HttpParams config = new BasicHttpParams();

        // Waits up to 30000 ms for a pooled connection. The per-route and total limits are both
        // 30, so requests to a single host can fill the whole pool.
        ConnManagerParams.setTimeout(config, 30000L);
        ConnManagerParams.setMaxConnectionsPerRoute(config, new ConnPerRouteBean(30));
        ConnManagerParams.setMaxTotalConnections(config, 30);
        HttpProtocolParams.setVersion(config, HttpVersion.HTTP_1_1);
        // With Expect: 100-continue off, request bodies are sent without waiting for the server's
        // interim reply.
        HttpProtocolParams.setUseExpectContinue(config, false);
        HttpProtocolParams.setUserAgent(config, buildUserAgent());
        HttpConnectionParams.setStaleCheckingEnabled(config, true);
        HttpConnectionParams.setSocketBufferSize(config, 20480);
        HttpConnectionParams.setConnectionTimeout(config, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(config, READ_TIMEOUT);
        HttpClientParams.setCookiePolicy(config, "compatibility");
        return config;
    }

    /**
     * 构建应用更新系统的 UserAgent。
     */
    public final String buildUserAgent() {
        StringBuffer buffer = new StringBuffer();
        String propname = SystemUtil.getPropname();
        // When the property is empty, Build.MODEL fills the device field, including its repeat in
        // the last field.
        if (TextUtils.isEmpty(propname)) {
            propname = Build.MODEL;
        }
        String appVersion = AppState.Settings2.appVersion;
        // With model "X1", version "1.0" and client id "c", the result is
        // "itv|android|X1|1.0|c|stb_update|X1.20".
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
