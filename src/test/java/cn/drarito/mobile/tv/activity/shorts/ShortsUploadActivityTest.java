/*
 * Drives ShortsUploadActivity through a publish. It first sets a shorts login from StandInServer's
 * login response. It then writes a 1.5 MiB file that Robolectric's media shadows report as a
 * 96x160 AVC track of 30 seconds, plus a JPEG cover. The activity is started with the picked
 * LocalMedia, a uid and the cover path. A first tap with an empty description must only toast;
 * after text is typed, a second tap is followed by a wait for the next started activity. The
 * ShortsCreate and ShortsUpload reports recorded by StandInServer are then checked for the
 * description, the cover block and two video chunks that share one wid.
 */
package cn.drarito.mobile.tv.activity.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;

import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.drarito.mobile.tv.R;
import cn.drarito.video.shorts.ShortsApi;
import cn.drarito.video.shorts.model.LoginResult;
import standin.StandInRule;
import standin.StandInServer;

/**
 * Publishing asks for a description, then creates the record, copies the video into a new
 * MP4 and uploads the cover and every 1 MiB chunk of it, the last flagged as the end, and opens
 * the hub on the my page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsUploadActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsUploadActivity> upload;

    @After
    public void close() {
        // upload is still null when the test fails before the activity is built.
        if (upload != null) {
            upload.pause().stop().destroy();
        }
    }

    @Test
    public void publishesTheRecordTheCoverAndEveryChunk() throws Exception {
        // The login result is fetched and set on ShortsApi before the activity is built, so it is
        // in place when publishing starts.
        try (InputStream in = new URL(StandInServer.getShortsDomain() + "wow/v1/login?tid=tid-j54&uid=0").openStream()) {
            ShortsApi.INSTANCE.setUpLoginResult(new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), LoginResult.class));
        }
        // the picked clip as the device's media framework reads it: one 1.5 MiB video track, 96x160
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // 1024 * 1024 * 3 / 2 = 1572864 bytes, one and a half chunks of 1048576, so the video
        // splits into one full chunk and a 524288-byte tail.
        byte[] samples = new byte[1024 * 1024 * 3 / 2];
        for (int i = 0; i < samples.length; i++) {
            // i * 31 truncated to a byte gives the samples varied content rather than all zeros.
            samples[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(samples);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 96, 160);
        format.setLong(MediaFormat.KEY_DURATION, 30_000_000L);
        // ShadowMediaExtractor returns these samples as the track's data for this path, which is
        // why the fs checked at the end equals samples.length.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, samples);
        // Robolectric's MediaMetadataRetriever returns only metadata added for the path, so width,
        // height and rotation are registered for the clip.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // the preview's cached frame
        File cover = new File(app.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // A blank 96x160 bitmap compressed to JPEG at quality 90 gives a real cover file on
            // disk.
            Bitmap.createBitmap(96, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(clip.getPath());
        media.setMimeType("video/mp4");
        // LocalMedia takes milliseconds: 30000 ms matches the 30_000_000 microseconds given to
        // MediaFormat.
        media.setDuration(30_000);
        media.setSize(clip.length());
        upload = Robolectric.buildActivity(ShortsUploadActivity.class, new Intent(app, ShortsUploadActivity.class)
                .putExtra("currentLocalMedia", media).putExtra("uid", 70001L).putExtra("path", cover.getPath())).setup();
        ShortsUploadActivity screen = upload.get();

        // no description: nothing is sent
        screen.findViewById(R.id.shorts_upload_btn).performClick();
        // ShadowToast keeps the latest toast, so the missing-description message can be read back.
        assertEquals(app.getString(R.string.shorts_input_desc), ShadowToast.getTextOfLatestToast());
        // No ShortsCreate report shows that the empty description stopped the flow before the
        // record was created.
        assertTrue(StandInServer.getReports("ShortsCreate").isEmpty());

        ((EditText) screen.findViewById(R.id.shorts_upload_edit_text)).setText("hi");
        screen.findViewById(R.id.shorts_upload_btn).performClick();
        // Publishing completes asynchronously, so the test polls until an activity start is
        // queued; peek does not consume it.
        StandInRule.await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        // getNextStartedActivity consumes the queued intent that peek only looked at.
        Intent hub = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShortsNavActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(R.id.menu_shorts_my, hub.getIntExtra("menuId", 0));
        assertTrue(StandInServer.getReports("ShortsCreate").get(0).body.contains("\"description\":\"hi\""));
        List<StandInServer.Report> blocks = StandInServer.getReports("ShortsUpload");
        // Three blocks in all: one for the cover and two for the 1572864-byte video.
        assertEquals(3, blocks.size());
        String wid = blocks.get(0).params.get("wid");
        // The first block is sent with ft 1 and, being its only block, end 1.
        assertEquals("1", blocks.get(0).params.get("ft"));
        assertEquals("1", blocks.get(0).params.get("end"));
        assertEquals("2", blocks.get(1).params.get("ft"));
        // Video blocks use ft 2, and index is a byte offset: the first chunk starts at 0 and is
        // not the last, so end is 0.
        assertEquals("0", blocks.get(1).params.get("index"));
        assertEquals("0", blocks.get(1).params.get("end"));
        // The second chunk starts at 1048576, the chunk size; it holds the remaining 524288 bytes
        // and is flagged end 1.
        assertEquals("1048576", blocks.get(2).params.get("index"));
        assertEquals("1", blocks.get(2).params.get("end"));
        // fs carries the whole file size on each chunk, not the chunk's own length.
        assertEquals(String.valueOf(samples.length), blocks.get(2).params.get("fs"));
        // Every block reuses the wid of the first, tying the cover and the chunks to one record.
        assertEquals(wid, blocks.get(2).params.get("wid"));
    }
}
