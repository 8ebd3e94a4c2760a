/*
 * Tests LocalCache, which keeps EPG replies in AuthProvider's offline config. StandInAuthProvider
 * backs that config and is registered before each test. One test checks that a clock change clears
 * entries past the offline time. The other checks that a reply stored while online still answers
 * once the server stops. After each test the static instance is reset by reflection so later tests
 * run online.
 */
package cn.drarito.framework.vedio.api.v3.request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.AuthProvider;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.SeriesRetrofitRequest;
import standin.StandInAuthProvider;
import standin.StandInRule;
import standin.StandInServer;

/** The offline EPG cache kept in the auth app's provider, its expiry and its use offline. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void provider() {
        Robolectric.setupContentProvider(StandInAuthProvider.class, StandInAuthProvider.AUTHORITY);
        // Each test starts with the provider's status value set to "11".
        AuthProvider.updateValue(context, AuthProvider.statusUri, "11");
    }

    /** LocalCache is a process singleton; forget it so other tests run online. */
    @After
    public void forget() throws Exception {
        // The field name "instance" must match LocalCache's field. Renaming it makes
        // getDeclaredField throw here.
        Field instance = LocalCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void timeChangeClearsEntriesOlderThanTheOfflineTime() {
        Map<String, String> stored = new HashMap<>();
        long now = System.currentTimeMillis();
        // Each entry is stored under a "Type&id" key, and a companion "&Time" key holds the time
        // it was stored, in milliseconds.
        stored.put("Catalog&100", "{\"ResultCode\":0}");
        // 8 × 86,400,000 ms puts this entry 8 days in the past, while the other entry is stamped
        // now. Only the old entry is expected to be cleared.
        stored.put("Catalog&100&Time", String.valueOf(now - 8L * 86400000L));
        stored.put("ContentList&101", "{\"ResultCode\":0}");
        stored.put("ContentList&101&Time", String.valueOf(now));
        AuthProvider.setOfflineConfig(context, stored);
        // Before initialized is called, the state is ONLINE.
        assertEquals(LocalCache.OfflineState.ONLINE, LocalCache.getOfflineState());

        LocalCache.initialized(context);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Five seconds of looper time lets the broadcast receiver and any writes it posts run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        Map<String, String> after = AuthProvider.getOfflineConfig(context);
        // A cleared entry stays in the config as an empty string rather than being removed.
        assertEquals("", after.get("Catalog&100"));
        assertEquals("{\"ResultCode\":0}", after.get("ContentList&101"));
        // The in-memory copy also returns null for the cleared key.
        assertEquals(null, LocalCache.getInstance().get("Catalog&100"));
    }

    @Test
    public void aStoredReplyAnswersWhenTheServerIsGone() throws Exception {
        LocalCache.initialized(context);
        List<VideoDetailInfo> online = episodes();
        assertEquals(6, online.size());
        // the reply is written to the provider in one batch 30 s later
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The stored key is "SubSeriesDetail&" followed by the series id.
        assertTrue(AuthProvider.getOfflineConfig(context).containsKey("SubSeriesDetail&ser-2001"));

        // With the server stopped, the second call can only be answered from the cache.
        StandInServer.stop();
        List<VideoDetailInfo> offline = episodes();
        assertEquals(6, offline.size());
        assertEquals("ep-2001-01", offline.get(0).getId());
    }

    /** The episodes of a series as the first successful answer gives them, or null. */
    private static List<VideoDetailInfo> episodes() throws InterruptedException {
        SeriesRetrofitRequest request = new SeriesRetrofitRequest("ser-2001");
        boolean[] ok = new boolean[1];
        request.request(new IRequest.AbsCallback() {
            @Override
            public void success(IRequest r) {
                ok[0] = true;
            }
        });
        // Waits for success only. If the request fails, await times out and getList returns
        // whatever the request holds.
        StandInRule.await(() -> ok[0]);
        return request.getList();
    }
}
