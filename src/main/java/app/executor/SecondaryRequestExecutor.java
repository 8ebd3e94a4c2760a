package app.executor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.update.text.ExceptionType;
import errors.BusinessError;

/**
 * Runs an upgrade server action like PrimaryRequestExecutor, in the encoded form of the version
 * query: the query string travels Base64-encoded (URL-safe, no wrap) as the one parameter "data",
 * and the server answers with Base64-encoded JSON.
 */
public class SecondaryRequestExecutor extends PrimaryRequestExecutor {

    @Override
    public String encodeQuery(String query) {
        String data = Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        return "data=" + data;
    }

    @Override
    public String decodeBody(String body) throws BusinessError {
        try {
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BusinessError(ExceptionType.ExcBis, "package_info_request_fail");
        }
    }
}
