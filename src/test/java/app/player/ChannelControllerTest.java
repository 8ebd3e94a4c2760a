/*
 * Checks how ChannelController turns number-key presses into a channel switch, running under
 * Robolectric on the main looper. Each test builds a controller once VedioMapping.refresh has
 * ended, records every input change, play start and unknown-number report through the listeners
 * into the fields, presses keys, and then moves the looper's clock to cross the 2 s delay. The
 * fields are per test instance, so every test starts with empty records.
 */
package app.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player.PlayQualityReport.PlaySource;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;
import standin.StandInRule;

/** Number keys zap to the channel with that number 2 s after the last digit. */
@RunWith(RobolectricTestRunner.class)
public class ChannelControllerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Each onInputChanged value in call order; a null entry means the input was cleared.
     */
    private final List<String> inputs = new ArrayList<>();
    /**
     * One "number source" entry per play start, for example "103 ACTIVE".
     */
    private final List<String> played = new ArrayList<>();
    /**
     * How often onNoChannel was called.
     */
    private int noChannel;

    private ChannelController controller() throws Exception {
        // A one-element array, because the anonymous callback cannot assign to a captured local
        // but can change an array slot that the await lambda reads.
        boolean[] ended = {false};
        VedioMapping.refresh(new ICallback.AbsCallback() {
            @Override
            public void end() {
                ended[0] = true;
            }
        });
        // The controller is built only after the refresh has called end().
        StandInRule.await(() -> ended[0]);
        ChannelController c = new ChannelController(new ChannelController.PlayListener() {
            @Override
            public void onPlayStart(VideoBaseInfo info, PlaySource openType) {
                played.add(info.getNumber() + " " + openType);
            }

            @Override
            public void onPlayReady(VideoBaseInfo info) {
            }
        });
        c.setInputListener(new ChannelController.InputListener() {
            @Override
            public void onInputChanged(String input) {
                inputs.add(input);
            }

            @Override
            public void onNoChannel() {
                noChannel++;
            }
        });
        return c;
    }

    private static void keys(ChannelController c, int... codes) {
        for (int code : codes) {
            // Only ACTION_DOWN events are sent, one per code, with no matching ACTION_UP.
            c.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code), false);
        }
    }

    @Test
    public void digitsZapToTheirChannelTwoSecondsAfterTheLast() throws Exception {
        ChannelController c = controller();
        keys(c, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3);
        // 1900 ms is still short of the 2 s delay, so nothing plays yet; the next 200 ms brings
        // the total to 2100 ms after the last digit.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(played.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("103 ACTIVE"), played);
        // One input change per digit, so the third change (index 2) is the full "103"; the null
        // after it is the input cleared once the zap happens.
        assertEquals("103", inputs.get(2));
        assertNull(inputs.get(3));
    }

    @Test
    public void fiveDigitsKeepTheLastFourAnUnknownNumberIsReportedAndOtherKeysClear() throws Exception {
        ChannelController c = controller();
        keys(c, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5);
        // The fifth change (index 4) is "2345": the first digit is dropped, so at most four are
        // kept.
        assertEquals("2345", inputs.get(4));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 2 s after the last digit, 2345 matches no channel, so onNoChannel fires once and nothing
        // is played.
        assertEquals(1, noChannel);
        assertTrue(played.isEmpty());

        // A non-digit key after a digit clears the input, so the last recorded change is null.
        keys(c, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_UP);
        assertNull(inputs.get(inputs.size() - 1));
    }
}
