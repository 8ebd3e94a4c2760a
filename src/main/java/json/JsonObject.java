package json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * A JSON object of the request layer: fastjson's JSONObject, whose nested values are read as
 * JsonObject and JsonArray. Type errors of the getters throw JsonException.
 */
public class JsonObject extends JSONObject {

    public JsonObject() {
        super();
    }

    /**
     * Wraps map; changes go through to it.
     */
    public JsonObject(Map<String, Object> map) {
        super(map);
    }

    /**
     * Same as Json.parseObject.
     */
    public static JsonObject parse(String text) {
        return Json.parseObject(text);
    }

    /**
     * object itself when it is a JsonObject, otherwise a JsonObject sharing its content.
     */
    static JsonObject wrap(JSONObject object) {
        if (object instanceof JsonObject) {
            return (JsonObject) object;
        }
        return new JsonObject(object.getInnerMap());
    }

    /**
     * The nested object under key, or null when there is none.
     */
    public JsonObject getJsonObject(String key) {
        try {
            JSONObject object = getJSONObject(key);
            return object == null ? null : wrap(object);
        } catch (JSONException | ClassCastException e) {
            throw new JsonException("not an object: " + key, e);
        }
    }

    /**
     * The nested array under key, or null when there is none.
     */
    public JsonArray getJsonArray(String key) {
        try {
            JSONArray array = getJSONArray(key);
            return array == null ? null : JsonArray.wrap(array);
        } catch (JSONException | ClassCastException e) {
            throw new JsonException("not an array: " + key, e);
        }
    }

    /**
     * The number under key as an int; 0 when there is none.
     */
    @Override
    public int getIntValue(String key) {
        try {
            return super.getIntValue(key);
        } catch (JSONException | NumberFormatException e) {
            throw new JsonException("not an int: " + key, e);
        }
    }

    /**
     * The number under key as a long; 0 when there is none.
     */
    @Override
    public long getLongValue(String key) {
        try {
            return super.getLongValue(key);
        } catch (JSONException | NumberFormatException e) {
            throw new JsonException("not a long: " + key, e);
        }
    }

    /**
     * The boolean under key (true/false, 1/0 or their text); null when there is none.
     */
    @Override
    public Boolean getBoolean(String key) {
        try {
            return super.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException("not a boolean: " + key, e);
        }
    }
}
