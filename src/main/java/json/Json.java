package json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Parses JSON text into JsonObject and JsonArray (backed by fastjson).
 */
public class Json {

    private Json() {
    }

    /**
     * The object in text; null for null or empty text. Throws JsonException when text is not a
     * JSON object.
     */
    public static JsonObject parseObject(String text) {
        try {
            JSONObject object = JSON.parseObject(text);
            return object == null ? null : JsonObject.wrap(object);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    /**
     * The array in text; null for null or empty text. Throws JsonException when text is not a
     * JSON array.
     */
    public static JsonArray parseArray(String text) {
        try {
            JSONArray array = JSON.parseArray(text);
            return array == null ? null : JsonArray.wrap(array);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }
}
