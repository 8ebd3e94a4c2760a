/*
 * Tests encodeUrl on ServerTimeRetrofitRequest. Every parameter except checkkey is joined into a
 * query string and Base64-encoded into one data value. checkkey is taken out of the map and sent
 * as its own plain parameter, and a query already in the URL is kept. The last test sends a
 * UserLoginCenterRequest through EpgRequestsTest.send and checks that the Base64 reply is parsed.
 */
package cn.drarito.framework.vedio.api.v3.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.request.aaa.UserLoginCenterRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.EpgRequestsTest;
import cn.drarito.framework.vedio.api.v3.request.epg.ServerTimeRetrofitRequest;
import standin.StandInRule;

/** The request pipeline's packing of parameters and reading of replies. */
@RunWith(RobolectricTestRunner.class)
public class AbsRetrofitRequestTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void parametersTravelAsOneBase64DataValueBesideAPlainCheckKey() {
        // A LinkedHashMap keeps insertion order, so the encoded string is predictably
        // "id=7&k=a+b".
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", "7");
        params.put("k", "a+b");
        params.put("checkkey", "K1");
        String url = new ServerTimeRetrofitRequest().encodeUrl("http://h/api/Schedule", params);

        Uri uri = Uri.parse(url);
        assertEquals("/api/Schedule", uri.getPath());
        assertEquals("K1", uri.getQueryParameter("checkkey"));
        // encodeUrl removes checkkey from the caller's map, so the map passed in is changed.
        assertFalse(params.containsKey("checkkey"));
        // Takes the raw text of data up to the next '&'. A newline inside it would break the URL.
        String data = url.substring(url.indexOf("data=") + 5).split("&")[0];
        assertFalse(data.contains("\n"));
        // "a+b" comes back unescaped, so values are joined as they stand before encoding.
        assertEquals("id=7&k=a+b", new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void aUrlThatAlreadyHasAQueryKeepsItsValueApartFromTheData() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", "7");
        Uri uri = Uri.parse(new ServerTimeRetrofitRequest().encodeUrl("http://h/api/Schedule?x=1", params));
        assertEquals("1", uri.getQueryParameter("x"));
        assertEquals("id=7", new String(Base64.decode(uri.getQueryParameter("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void base64ReplyIsDecodedBeforeParsing() throws Exception {
        UserLoginCenterRequest nodes = new UserLoginCenterRequest("standin-stb");
        // The test expects send to return null for this request.
        assertEquals(null, EpgRequestsTest.send(nodes));
        assertEquals(2, nodes.getAllLoginNodes().size());
        assertEquals("Stand-in region", nodes.getAllLoginNodes().get(0).getRegionName());
        assertTrue(nodes.getAllLoginNodes().get(0).isCurrent());
    }
}
