/*
 * Registers a content provider under the media store authority that lists one generated video
 * file, opens PushVideoActivity and taps the one item in its grid. With a linked box, the box
 * receives a push_file command whose URL points at the play proxy. The test downloads that URL,
 * compares the bytes with the file and checks that PushPlayerActivity was started at index 0. With
 * a box that is started but not linked, the tap shows the StbListDialog, and picking the box links
 * it but pushes nothing and starts no player. video() must run before the screen is built, because
 * it sets the path and registers the provider.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.SmartManager;
import cn.drarito.mobile.tv.widget.StbListDialog;
import com.jaldelio.playProxy.PlayProxyManager;
import standin.StandInBox;
import standin.StandInBoxRule;
import standin.StandInRule;
import telvirix.ShadowNetworkUtils;

/** A local video tapped in the push screen reaches the box as a play-proxy URL that serves the file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkUtils.class)
public class PushVideoActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final StandInBoxRule boxRule = new StandInBoxRule();
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /** The phone's media store, holding the one video the test names. */
    public static class Media extends ContentProvider {
        /**
         * Static so that video() can set it before Robolectric.setupContentProvider creates the
         * provider instance, which query then reads.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only the external video URI gets a row: id 7, a date added, the file path, title "a" and
         * the size read from the file, 3000 bytes. Any other URI gets an empty cursor whose one
         * column is the thumbnail DATA column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                return new MatrixCursor(new String[]{MediaStore.Video.Thumbnails.DATA});
            }
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.SIZE});
            c.addRow(new Object[]{"7", "1700000000", path, "a", String.valueOf(new File(path).length())});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void stopProxy() {
        PlayProxyManager.release();
    }

    /**
     * Writes 3000 bytes, each the low byte of i * 7, so the content is not all zeros and a shifted
     * or truncated download fails the byte comparison. For example, byte 37 is 259, stored as 3.
     * It then stores the path for Media and registers Media under MediaStore.AUTHORITY, so the
     * activity's video query reaches it.
     */
    private File video() throws Exception {
        File video = dir.newFile("a.mp4");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Files.write(video.toPath(), data);
        Media.path = video.getPath();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        return video;
    }

    /** Opens the push screen and taps its one video. */
    private static PushVideoActivity tapTheVideo() throws Exception {
        // Waits until the adapter holds one item and the grid has laid out one child view, since
        // the list fills in after setup. Only then is there a view to click.
        PushVideoActivity screen = Robolectric.buildActivity(PushVideoActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.video_recycle_view);
        StandInRule.await(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void tappedVideoIsPushedAsAProxyUrlThatServesTheFile() throws Exception {
        File video = video();
        byte[] data = Files.readAllBytes(video.toPath());
        boxRule.connect();
        PushVideoActivity screen = tapTheVideo();

        JSONObject push = boxRule.await("push_file");
        assertEquals("push.video", push.getString("type"));
        String url = push.getString("url");
        String query = "/?fileUrl=" + URLEncoder.encode("file://" + video.getPath(), "UTF-8") + "&contentType=video/mp4";
        // The host part may be anything without a slash, the port must be digits, and the rest
        // must be the query exactly. Pattern.quote makes the dots, percent signs and question mark
        // of the encoded path count literally.
        assertTrue(url, url.matches("http://[^/]*:\\d+" + java.util.regex.Pattern.quote(query)));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(url.replaceFirst("//[^/]*:", "//127.0.0.1:")).openStream()) {
            in.transferTo(body);
        }
        assertArrayEquals(data, body.toByteArray());

        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(PushPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("index", -1));
    }

    @Test
    public void withABoxFoundButNotLinkedTheTapOffersTheBoxListAndPushesNothing() throws Exception {
        video();
        // start() runs a box that can be found but does not link to it, unlike connect() in the
        // other test.
        StandInBox box = boxRule.start();
        PushVideoActivity screen = tapTheVideo();

        StbListDialog list = (StbListDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        ListView devices = list.findViewById(R.id.client_list);
        // The dialog lists exactly the one running box.
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // Waits for both the link and the dialog closing, since linking finishes off the main
        // thread.
        StandInRule.await(() -> SmartManager.getInstance().isConnected() && !list.isShowing());
        assertTrue(SmartManager.getInstance().isConnected());
        assertFalse(list.isShowing());
        // Linking from the dialog does not repeat the tap: no player is started and the box has no
        // push_file command.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(box.lastCommand("push_file"));
    }
}
