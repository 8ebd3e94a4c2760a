/*
 * Checks DomainUtils2's URL building: query parameters, domain normalizing, path joining and URL
 * checks.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The domain and URL-building rules the request classes put their paths and parameters on.
 */
public class DomainUtils2Test {

    @Test
    public void appendParamsEncodesValuesAndContinuesAQuery() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "a b&c");
        // A null value is written as an empty value, "id=".
        params.put("id", null);
        // Form encoding turns the space into + and & into %26, and pairs follow the map's
        // insertion order.
        assertEquals("http://h/s?name=a+b%26c&id=", DomainUtils2.appendParams("http://h/s", params));
        // An existing query is continued with & rather than a second ?.
        assertEquals("http://h/s?x=1&name=a+b%26c&id=", DomainUtils2.appendParams("http://h/s?x=1", params));
        // A bare trailing ? takes the parameters without an added &.
        assertEquals("http://h/s?name=a+b%26c&id=", DomainUtils2.appendParams("http://h/s?", params));
    }

    @Test
    public void domainsAndPathsJoinWithOneSlash() {
        assertEquals("http://cdn.a.b/", DomainUtils2.normalize(" cdn.a.b "));
        assertEquals("https://a.b:8/", DomainUtils2.normalize("https://a.b:8"));
        assertEquals("http://a.b/app.aspx", DomainUtils2.appendPath("http://a.b/", "/app.aspx"));
        assertEquals("http://a.b/app.aspx", DomainUtils2.appendPath("http://a.b", "app.aspx"));
        // getDomain keeps scheme, host and port and drops the path, with no trailing slash.
        assertEquals("http://a.b:80", DomainUtils2.getDomain("http://a.b:80/live/x.m3u8"));
    }

    @Test
    public void onlyHttpUrlsWithAHostAreValid() {
        assertTrue(DomainUtils2.isValidUrl("http://10.0.0.1:8080/"));
        assertFalse(DomainUtils2.isValidUrl("ftp://a.b/"));
        assertFalse(DomainUtils2.isValidUrl("a.b/x"));
        assertFalse(DomainUtils2.isValidUrl(null));
    }
}
