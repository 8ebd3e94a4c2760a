/*
 * Checks how Json, JsonObject and JsonArray read reply text. Nested values come back as the
 * package's own object and array types, and absent keys give null or zero. Type mismatches and bad
 * text raise JsonException, and toJSONString writes values in insertion order.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The conversions the request layer reads replies with: nested objects and arrays, missing keys,
 * wrong types, and writing an array back out.
 */
public class JsonObjectTest {

    @Test
    public void nestedValuesReadAsJsonObjectAndJsonArray() {
        // The list mixes an object, a string and a JSON null so each element accessor meets its
        // own kind.
        JsonObject reply = Json.parseObject("{\"data\":{\"list\":[{\"id\":7,\"on\":\"1\"},\"x\",null]}}");
        JsonArray list = reply.getJsonObject("data").getJsonArray("list");
        assertEquals(7, list.get(0).getIntValue("id"));
        // The string "1" is expected to read as Boolean.TRUE.
        assertEquals(Boolean.TRUE, list.getJsonObject(0).getBoolean("on"));
        assertEquals("x", list.getString(1));
        // A JSON null element comes back as Java null.
        assertNull(list.get(2));
        assertEquals(3, Json.parseArray("[{\"a\":1},{\"a\":2},{}]").size());
    }

    @Test
    public void missingKeysGiveNullOrZero() {
        JsonObject reply = Json.parseObject("{\"a\":1}");
        assertNull(reply.getJsonObject("data"));
        assertNull(reply.getJsonArray("list"));
        // Absent int and long keys give 0, so a missing count cannot be told from a real zero
        // here.
        assertEquals(0, reply.getIntValue("count"));
        assertEquals(0L, reply.getLongValue("time"));
        assertNull(reply.getBoolean("on"));
        // Empty text gives null, not the JsonException that malformed text raises.
        assertNull(Json.parseObject(""));
    }

    @Test
    public void wrongTypesAndBadTextThrowJsonException() {
        JsonObject reply = Json.parseObject("{\"n\":\"abc\",\"s\":\"t\",\"list\":[1]}");
        expectJsonException(() -> reply.getIntValue("n"));
        expectJsonException(() -> reply.getJsonObject("s"));
        // Element 0 is the number 1, which get cannot return as an object.
        expectJsonException(() -> reply.getJsonArray("list").get(0));
        expectJsonException(() -> Json.parseObject("{not json"));
        expectJsonException(() -> Json.parseObject("[1]"));
    }

    @Test
    public void arraysAreWrittenFromTheirElementsAsTheyAre() {
        JsonObject item = new JsonObject();
        item.put("k", 1);
        JsonArray array = new JsonArray();
        array.add("a");
        array.add(item);
        JsonObject body = new JsonObject();
        body.put("list", array);
        assertEquals("{\"list\":[\"a\",{\"k\":1}]}", body.toJSONString());
    }

    private static void expectJsonException(Runnable call) {
        try {
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test; any other exception type also escapes.
            call.run();
            fail("JsonException expected");
        } catch (JsonException expected) {
            // the type error surfaces as the json classes' own error
        }
    }
}
