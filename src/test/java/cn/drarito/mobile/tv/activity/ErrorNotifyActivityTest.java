package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.mobile.tv.R;
import standin.StandInRule;
import standin.StandInServer;

/** The diagnosis screen resolves a typed host and times its DNS lookup and TCP connect. */
@RunWith(RobolectricTestRunner.class)
public class ErrorNotifyActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private static String[] probe(ErrorNotifyActivity screen, String host) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.error_details_domain_test_content)).setText(host);
        screen.findViewById(R.id.error_details_title_test).performClick();
        // testing has to drop for every kind of probe, including the failing ones, or this wait
        // would not end.
        StandInRule.await(() -> !screen.testing);
        shadowOf(getMainLooper()).idle();
        return new String[] {
                ((TextView) screen.findViewById(R.id.error_details_ip_test_content)).getText().toString(),
                ((TextView) screen.findViewById(R.id.error_item_parsing_time_content_test)).getText().toString(),
                ((TextView) screen.findViewById(R.id.error_item_connect_time_content_test)).getText().toString()};
    }

    @Test
    public void aLoopbackHostShowsItsIpAndTimesAnUnknownOneNoIp() throws Exception {
        ErrorNotifyActivity screen = Robolectric.buildActivity(ErrorNotifyActivity.class).setup().get();
        String[] shown = probe(screen, "http://127.0.0.1:" + StandInServer.getPort() + "/epg/");
        assertEquals("127.0.0.1", shown[0]);
        // The pattern allows grouping commas, so a time such as 1,024ms also matches.
        assertTrue(shown[1], shown[1].matches("[0-9,]+ms"));
        assertTrue(shown[2], shown[2].matches("[0-9,]+ms"));

        // The .invalid top-level domain is reserved never to resolve, so both the IP and the
        // lookup time stay empty.
        shown = probe(screen, "no-such-host.invalid");
        assertEquals("", shown[0]);
        assertEquals("", shown[1]);

        // a port out of range ends the probe with no connect time
        shown = probe(screen, "http://127.0.0.1:70000/");
        assertFalse(screen.testing);
        assertEquals("", shown[2]);
    }
}
