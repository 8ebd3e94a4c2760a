package json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A JSON array of the request layer: fastjson's JSONArray, whose elements are read as JsonObject.
 */
public class JsonArray extends JSONArray {

    static {
        // fastjson writes a list through get(int), which here gives only objects; a JsonArray is
        // written from its elements as they are, e.g. ["a",{"k":1}].
        SerializeConfig.getGlobalInstance().put(JsonArray.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType,
                    int features) {
                serializer.write(((JsonArray) object).items);
            }
        });
    }

    private final List<Object> items;

    public JsonArray() {
        this(new ArrayList<Object>());
    }

    /**
     * Wraps list; changes go through to it.
     */
    public JsonArray(List<Object> list) {
        super(list);
        this.items = list;
    }

    /**
     * array itself when it is a JsonArray, otherwise a JsonArray sharing its elements.
     */
    static JsonArray wrap(JSONArray array) {
        if (array instanceof JsonArray) {
            return (JsonArray) array;
        }
        return new JsonArray(array);
    }

    /**
     * The object at index, or null for a null element. Throws JsonException when the element is
     * not an object.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JsonObject get(int index) {
        Object value = items.get(index);
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject) {
            return JsonObject.wrap((JSONObject) value);
        }
        if (value instanceof Map) {
            return new JsonObject((Map<String, Object>) value);
        }
        throw new JsonException("not an object at " + index);
    }

    /**
     * Same as get(index).
     */
    public JsonObject getJsonObject(int index) {
        return get(index);
    }

    /**
     * The element at index as text, or null for a null element.
     */
    @Override
    public String getString(int index) {
        try {
            return TypeUtils.castToString(items.get(index));
        } catch (JSONException e) {
            throw new JsonException("not a string at " + index, e);
        }
    }
}
