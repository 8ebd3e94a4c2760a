package app.http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.request.RequestExecutor;
import app.update.text.ServerPath;
import app.upgrade2.HttpClientFactory;
import errors.BusinessError;
import errors.NetworkError;

/**
 * Client of the upgrade server: asks the version-query path for the newest package. The request
 * itself runs on the executor HttpClientFactory picks for the mode.
 */
public class HttpClient {

    public HttpClient() {
    }

    /**
     * Queries the newest package for the given update mode (a number, for example "0") and gives
     * the server's JSON answer.
     *
     * @throws NetworkError  the server could not be reached
     * @throws BusinessError the server's answer was not usable
     */
    public JSONObject request(String updateMode) throws NetworkError, BusinessError {
        RequestExecutor executor = new HttpClientFactory().selectClient(Integer.parseInt(updateMode));
        Map<String, String> params = new HashMap<>();
        params.put("update_type", updateMode);
        return executor.execute(null, null, ServerPath.UPDATE.path, params);
    }
}
