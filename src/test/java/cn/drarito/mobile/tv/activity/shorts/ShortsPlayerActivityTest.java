/*
 * Checks that ShortsPlayerActivity shows a series list held in GlobalShortsData in
 * ShortsMainFragment and plays the item at the given position. The activity is started with a
 * position, a type and an author id, and the list is fetched from StandInServer. The @Before step
 * waits until CdnApi's start-up check has chosen a host, then pins the hit CDN, so playback URLs
 * do not depend on when that check finishes. The test fills GlobalShortsData before building the
 * activity, so the list is already in place during setup. @After tears the activity down and
 * empties GlobalShortsData for the next test.
 */
package cn.drarito.mobile.tv.activity.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;
import org.robolectric.android.controller.ActivityController;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment;
import cn.drarito.mobile.tv.shorts.factory.ShortsExoPlayer;
import cn.drarito.mobile.tv.shorts.web.GlobalShortsData;
import cn.drarito.video.shorts.cdn.CdnApi;
import cn.drarito.video.shorts.cdn.model.Cdn;
import cn.drarito.video.shorts.model.Feed;
import cn.drarito.video.shorts.model.Item;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The single player opens on the item at the position given with the list the my page held.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsPlayerActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsPlayerActivity> player;

    /** The start-up CDN check has settled on a stored CDN (the stand-in's second node). */
    @Before
    public void hitCdn() throws InterruptedException {
        // the feed's loading line animates for ever: run view animations as the device does (on drawing)
        ShadowView.setUseRealViewAnimations(true);
        // Polls until changeHitCdn maps a URL on the x.invalid host to some other host, which
        // marks that the start-up check has chosen a CDN; setHitCdn below runs only after that
        // point.
        StandInRule.await(() -> !"x.invalid".equals(android.net.Uri.parse(CdnApi.INSTANCE.changeHitCdn("http://x.invalid/")).getHost()));
        CdnApi.INSTANCE.setHitCdn(new Cdn("127.0.0.1", 1));
    }

    @After
    public void close() {
        // player is still null when a test fails before the activity is built, so teardown has to
        // check before driving it.
        if (player != null) {
            // pause, stop and destroy take the activity through its remaining lifecycle callbacks
            // in Android's order.
            player.pause().stop().destroy();
        }
        // GlobalShortsData is a process-wide singleton, so clearing it keeps this test's item and
        // list out of later tests.
        GlobalShortsData.INSTANCE.clear();
    }

    @Test
    public void opensOnTheGivenPositionOfTheHeldList() throws Exception {
        // the series list as the my page holds it (play_short with a list and a position)
        String url = StandInServer.getShortsDomain() + "wow/v1/series?uid=1&wid=6001&page=1&count=1000&_code=c";
        ArrayList<Item> list;
        // Fetches the series feed directly from StandInServer with uid 1, wid 6001, page 1 and
        // count 1000, so the held list is the same one the screen would page through.
        try (InputStream in = new URL(url).openStream()) {
            // getItem_list is wrapped in a new ArrayList, so the held list is a separate,
            // modifiable copy of the parsed feed.
            list = new ArrayList<>(new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feed.class).getItem_list());
        }
        // The held item is element 2 of the held list, which agrees with the position extra of 2
        // below.
        GlobalShortsData.INSTANCE.setItem(list.get(2));
        GlobalShortsData.INSTANCE.setItemList(list);
        Intent intent = new Intent(app, ShortsPlayerActivity.class)
                .putExtra("position", 2).putExtra("type", "series").putExtra("authorId", 803L);

        // setup runs create, start, postCreate, resume and visible, so the fragment can be looked
        // up on the next line.
        player = Robolectric.buildActivity(ShortsPlayerActivity.class, intent).setup();
        ShortsMainFragment main = (ShortsMainFragment) player.get().getSupportFragmentManager()
                .findFragmentById(R.id.shorts_player_content);
        ShortsExoPlayer exo = (ShortsExoPlayer) main.getShortsPlayer();
        // Playback is prepared asynchronously, so the test waits until the player has both a data
        // source and STATE_READY; checking isPlaying earlier could fail.
        StandInRule.await(() -> exo.getDataSource() != null && exo.getExoPlayer().getPlaybackState() == Player.STATE_READY);

        // The adapter is expected to hold the full series list of 23 items, not only the single
        // held item.
        assertEquals(23, main.videoAdapter.getItemCount());
        assertEquals(2, main.getCurrentPlayPosition());
        // The played source must be item 2's 720 file; the data source is passed as the assertion
        // message so a failure prints it.
        assertTrue(exo.getDataSource(), exo.getDataSource().contains("/6003_720.mp4"));
        assertTrue(exo.isPlaying());
        // The position and type extras reach the fragment as its arguments.
        assertEquals(2, main.getArguments().getInt("position"));
        assertEquals("series", main.getArguments().getString("type"));
    }
}
