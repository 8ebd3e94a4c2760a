/*
 * Drives PushPlayerActivity over a list of two empty files made in a temporary folder, with a box
 * linked through boxRule.connect() and the play proxy's libraries loaded beforehand. On the first
 * item it presses volume up and next, and checks the seek bar, the set_vol command and the
 * push_file command that the box receives. A second activity opened at the last index checks that
 * next only shows a toast and sends the box nothing. The proxy is released after every test.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.playback.AbiType;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.PhotoModel;
import com.jaldelio.playProxy.PlayProxyManager;
import com.jaldelio.playProxy.ProxyManager;
import standin.StandInBox;
import standin.StandInBoxRule;
import standin.StandInRule;
import telvirix.ShadowNetworkUtils;

/** The pushed-media player sends the box its volume and the next item, and stops at the last one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkUtils.class)
public class PushPlayerActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final StandInBoxRule boxRule = new StandInBoxRule();
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /**
     * Runs after every test, whether it passed or failed, so the play proxy loaded during the test
     * is released.
     */
    @After
    public void stopProxy() {
        PlayProxyManager.release();
    }

    /**
     * Builds the launch intent from the model list and the starting position in it, with isMusic
     * set to false.
     */
    private Intent open(ArrayList<PhotoModel> models, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushPlayerActivity.class);
        intent.putExtra("models", models);
        intent.putExtra("index", index);
        intent.putExtra("isMusic", false);
        return intent;
    }

    /**
     * Runs the work queued on the main looper, so work posted by a click has happened before the
     * test reads the box.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumeKeyAndNextReachTheBoxAndTheLastItemStops() throws Exception {
        ArrayList<PhotoModel> models = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            PhotoModel m = new PhotoModel();
            m.setPath(dir.newFile(name).getPath());
            m.setTitle(name);
            models.add(m);
        }
        StandInBox box = boxRule.connect();
        // the video screen loads the proxy before it opens the player
        ProxyManager.getInstance().initLibraries(RuntimeEnvironment.getApplication(), AbiType.automatic, true);

        PushPlayerActivity first = Robolectric.buildActivity(PushPlayerActivity.class, open(models, 0)).setup().get();
        SeekBar volume = first.findViewById(R.id.push_player_vol_seek);
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, volume.getProgress());
        // The box gets the volume as a whole percentage of the bar's maximum: a maximum of 100
        // gives "5", and a maximum of 15 gives 5 * 100 / 15 = 33 by integer division.
        assertEquals(String.valueOf(5 * 100 / volume.getMax()), boxRule.await("set_vol").getString("vol"));
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("the key-up of the same press moves the volume no further", 5, volume.getProgress());

        first.findViewById(R.id.btnNext).performClick();
        idle();
        JSONObject next = boxRule.await("push_file");
        assertEquals("push.video", next.getString("type"));
        assertTrue(next.getString("url"), next.getString("url").contains(
                "fileUrl=" + URLEncoder.encode("file://" + models.get(1).getPath(), "UTF-8") + "&contentType=video/mp4"));

        PushPlayerActivity last = Robolectric.buildActivity(PushPlayerActivity.class, open(models, 1)).setup().get();
        // Counts the commands the box has before the click. After the pause below the count must
        // be the same, so nothing was pushed late from another thread.
        int sent = box.getCommands().size();
        last.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remote_control_push_last_media),
                ShadowToast.getTextOfLatestToast());
        // The index stays at 1, the last position, instead of moving past the end of the list.
        assertEquals(1, last.getIndex());
        Thread.sleep(300);
        assertEquals(sent, box.getCommands().size());
    }
}
