package json;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Writes request parameters as a JSON object.
 */
public class JsonEncoder {

    private static final Gson GSON = new Gson();

    public static String toJson(Map<String, Object> map) {
        return GSON.toJson(map);
    }
}
