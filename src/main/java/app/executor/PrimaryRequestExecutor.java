package app.executor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.RequestExecutor;
import app.update.text.ExceptionType;
import app.upgrade2.HttpClientFactory;
import config2.AppState;
import errors.BusinessError;
import errors.NetworkError;
import player.PlayerConfig;
import player.ProxyManager;
import upgrade.UpgradeLog;
import util.StreamUtils;
import util.StringUtils;

/**
 * Runs an upgrade server action as an HTTP GET of AppState.Settings2.host + action, with the
 * parameters as a plain query string, and gives the JSON object of the answer. The request carries
 * the upgrade user agent and timeouts of HttpClientFactory.
 */
public class PrimaryRequestExecutor implements RequestExecutor {
    public static final String TAG = "itvUpgrade";

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(ProxyManager proxyManager, PlayerConfig playerConfig, String action, Map<String, String> params)
            throws NetworkError, BusinessError {
        String url = AppState.Settings2.host + action;
        String query = encodeQuery(buildQuery(params));
        if (!StringUtils.isNullOrEmpty(query)) {
            url = url + "?" + query;
        }
        String body = decodeBody(get(url));
        try {
            return (T) new JSONObject(body);
        } catch (JSONException e) {
            UpgradeLog.error(TAG, "Server Answer Is Not JSON : " + e.getMessage());
            throw new BusinessError(ExceptionType.ExcBis, "package_info_request_fail");
        }
    }

    /**
     * "k1=v1&k2=v2" with the values URL-encoded; an empty text for no parameters.
     */
    public final String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(StringUtils.nullToEmpty(entry.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported.
        }
        return query.toString();
    }

    /** The query string as it is sent; this executor sends it unchanged. */
    public String encodeQuery(String query) {
        return query;
    }

    /** The answer's text as it is parsed; this executor parses it unchanged. */
    public String decodeBody(String body) throws BusinessError {
        return body;
    }

    /**
     * The body of a GET; any connection failure or a status other than 200 is a NetworkError.
     */
    public final String get(String url) throws NetworkError {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HttpClientFactory.CONNECT_TIMEOUT);
            conn.setReadTimeout(HttpClientFactory.READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", new HttpClientFactory().buildUserAgent());
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                UpgradeLog.warn(TAG, "HttpURLConnection response code : " + code);
                throw new NetworkError(ExceptionType.ExcNet, "package_info_request_fail");
            }
            is = conn.getInputStream();
            return StringUtils.readString(is);
        } catch (IOException e) {
            UpgradeLog.warn(TAG, "Request Fail : " + e.getMessage());
            throw new NetworkError(ExceptionType.ExcNet, "package_info_request_fail");
        } finally {
            StreamUtils.closeAllWithTag(TAG, is, conn);
        }
    }
}
