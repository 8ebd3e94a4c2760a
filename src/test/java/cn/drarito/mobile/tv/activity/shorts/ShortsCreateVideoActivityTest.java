/*
 * Tests ShortsCreateVideoActivity's pick flow against MediaStoreStandIn, registered under the
 * "media" authority, with the shorts login result loaded from the server before each test.
 * pickAndFinish waits for the grid, taps the clip of the wanted duration, waits for the preview
 * cover and presses done. The test then checks the toast for a clip over the login's limit and the
 * upload intent for one within it. The controller is kept in a field so close can pause, stop and
 * destroy the activity after each test.
 */
package cn.drarito.mobile.tv.activity.shorts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.shorts.ShortsVideoListAdapter;
import cn.drarito.video.shorts.ShortsApi;
import cn.drarito.video.shorts.model.LoginResult;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The local videos show in the pick grid; a pick opens its preview, and "done" opens the
 * upload screen unless the video is longer than the login's maxAllowedDuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsCreateVideoActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a test builds the activity, in which case close skips teardown.
     */
    private ActivityController<ShortsCreateVideoActivity> create;

    /** The device's media store: two local videos, 30 s and 61 s long. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * addRow values are positional, so each row must list its values in exactly this column
         * order.
         */
        static final String[] COLUMNS = {"_id", "_data", "mime_type", "width", "height", "duration", "_size",
            "bucket_display_name", "_display_name", "bucket_id", "date_added", "orientation"};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(COLUMNS);
            // A URI ending in a numeric id returns only that row; any other last segment returns
            // both rows. For example, last "2" skips id 1 and adds id 2.
            String last = uri.getLastPathSegment();
            for (int id = 1; id <= 2; id++) {
                if (last.matches("\\d+") && Integer.parseInt(last) != id) {
                    continue;
                }
                // Each row's _data and _display_name come from clip1.mp4 or clip2.mp4 under the
                // app's files directory.
                File f = new File(getContext().getFilesDir(), "clip" + id + ".mp4");
                // Only the duration differs in a way the test relies on: 30_000 ms for id 1 and
                // 61_000 ms for id 2.
                c.addRow(new Object[] {id, f.getAbsolutePath(), "video/mp4", 96, 160, id == 1 ? 30_000 : 61_000,
                    4096, "Camera", f.getName(), 7, 1_700_000_000L + id, 0});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports video/mp4, and insert, delete and update below change nothing.
            return "video/mp4";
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

    /** As after the hub's shorts login (its settings carry maxAllowedDuration "60"). */
    @Before
    public void login() throws Exception {
        // "media" is the MediaStore authority, so the picker's media queries reach
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        try (InputStream in = new URL(StandInServer.getShortsDomain() + "wow/v1/login?tid=tid-j53&uid=0").openStream()) {
            // The parsed LoginResult goes straight to ShortsApi, so the activity sees a logged-in
            // state without running the hub.
            ShortsApi.INSTANCE.setUpLoginResult(new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), LoginResult.class));
        }
    }

    @After
    public void close() {
        if (create != null) {
            // Pausing, stopping and destroying in lifecycle order ends the activity's work before
            // the next test.
            create.pause().stop().destroy();
        }
    }

    /** Taps the grid's video of this duration and presses "done" on its preview. */
    private LocalMedia pickAndFinish(long duration) throws InterruptedException {
        RecyclerView grid = create.get().findViewById(R.id.shorts_list_recycle);
        // the grid is laid out on the next frames
        StandInRule.await(() -> {
            // Each poll advances the main looper by 50 ms so frame callbacks run and the grid lays
            // out; without this the condition would never become true.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // The holder at position 1 must exist, so both items are bound and either can be
            // tapped.
            return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2
                    && grid.findViewHolderForAdapterPosition(1) != null;
        });
        List<LocalMedia> shown = ((ShortsVideoListAdapter) grid.getAdapter()).getData();
        // The test does not fix the grid's order, so the position follows duration: asking for
        // 61_000 when item 0 lasts 30_000 gives position 1.
        int position = shown.get(0).getDuration() == duration ? 0 : 1;
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs the fragment transaction the tap queued, so the preview fragment exists when
        // it is read.
        shadowOf(getMainLooper()).idle();
        // The preview is fragment 1, and the LocalMedia it was given under "currentLocalMedia" is
        // what the tap picked.
        LocalMedia picked = create.get().getFragment(1).getArguments().getParcelable("currentLocalMedia");
        // the preview shows the frame at 1 s once it is cached
        StandInRule.await(() -> create.get().findViewById(R.id.shorts_preview_cover) != null
                && ((android.widget.ImageView) create.get().findViewById(R.id.shorts_preview_cover)).getDrawable() != null);
        // Done is pressed only after the cover image is set, so the preview has finished loading.
        create.get().findViewById(R.id.shorts_preview_done_btn).performClick();
        return picked;
    }

    @Test
    public void aPickedVideoWithinTheLimitOpensTheUploadScreen() throws Exception {
        // The uid extra is expected to be carried through to the upload intent.
        create = Robolectric.buildActivity(ShortsCreateVideoActivity.class,
                new Intent(app, ShortsCreateVideoActivity.class).putExtra("uid", 70001L)).setup();

        // the 61 s clip is over the limit
        LocalMedia longClip = pickAndFinish(61_000);
        assertEquals(61_000L, longClip.getDuration());
        // The limit "60" from the login settings is formatted into the toast, and nothing is
        // started for the 61 s clip.
        assertEquals(app.getString(R.string.shorts_duration_limit, "60"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create.get()).getNextStartedActivity());

        // Back leaves the preview for the grid, and idling lets that change finish before the next
        // pick.
        create.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        LocalMedia clip = pickAndFinish(30_000);
        assertEquals(30_000L, clip.getDuration());
        Intent upload = shadowOf(create.get()).getNextStartedActivity();
        assertNotNull(upload);
        assertEquals(ShortsUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen receives the uid, the picked LocalMedia and a separate non-null "path"
        // extra.
        assertEquals(70001L, upload.getLongExtra("uid", 0));
        assertEquals(clip.getPath(), ((LocalMedia) upload.getParcelableExtra("currentLocalMedia")).getPath());
        assertNotNull(upload.getStringExtra("path"));
    }
}
