package cn.drarito.mobile.tv.fragment.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.Player;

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
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity;
import cn.drarito.mobile.tv.manager.LoginManager;
import cn.drarito.mobile.tv.shorts.factory.ShortsExoPlayer;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.video.shorts.ShortsApi;
import cn.drarito.video.shorts.cdn.CdnApi;
import cn.drarito.video.shorts.cdn.model.Cdn;
import config2.ConfigKeys;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The hub's feed plays its first item from the hit CDN, a swipe plays the next, share opens
 * the chooser, and a pay-per-view episode not ordered shows the buy tip instead of playing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsMainFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsNavActivity> hub;
    private ShortsMainFragment main;

    /**
     * As after the splash and the start-up CDN check: a device tid, no IPTV user, the shortvideoapi
     * domain, and the check's fallback to a stored CDN (the stand-in's second node, 127.0.0.1).
     */
    @Before
    public void settings() throws InterruptedException {
        // the feed's loading line animates for ever: run view animations as the device does (on drawing)
        ShadowView.setUseRealViewAnimations(true);
        AppPreferences.getInstance(app).putString("shorts_user_tid", "tid-j49");
        AppPreferences.getInstance(app).putBoolean("guide_showed", true);
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "");
        ShortsApi.INSTANCE.setShortsRootDomain(StandInServer.getShortsDomain());
        LoginManager.INSTANCE.setLogin(false);
        // the check of this test's own start has settled (no strategy server: a stored or the embedded CDN)
        StandInRule.await(() -> !"x.invalid".equals(playHost("http://x.invalid/")));
        CdnApi.INSTANCE.setHitCdn(new Cdn("127.0.0.1", 1));
    }

    @After
    public void close() {
        if (hub != null) {
            hub.pause().stop().destroy();
        }
    }

    private static String playHost(String url) {
        return Uri.parse(CdnApi.INSTANCE.changeHitCdn(url)).getHost();
    }

    private ShortsExoPlayer open(Intent intent) throws InterruptedException {
        hub = Robolectric.buildActivity(ShortsNavActivity.class, intent).setup();
        main = (ShortsMainFragment) hub.get().getFragments().get(0);
        StandInRule.await(() -> main.isAdded() && main.videoAdapter != null && main.videoAdapter.getItemCount() > 1);
        return (ShortsExoPlayer) main.getShortsPlayer();
    }

    private void awaitPlaying(ShortsExoPlayer player, long wid) throws InterruptedException {
        StandInRule.await(() -> player.getDataSource() != null && player.getDataSource().contains("/" + wid + "_")
                && player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getDataSource(), player.getDataSource().contains("/" + wid + "_720.mp4"));
        // prepared and started (buffering or ready, to play when ready)
        assertTrue(player.isPlaying());
    }

    @Test
    public void playsTheFirstItemFromTheHitCdnSwipesToTheNextAndShares() throws Exception {
        ShortsExoPlayer player = open(new Intent(app, ShortsNavActivity.class));
        assertEquals(5001L, main.videoAdapter.getItem(0).getWow_id());
        assertEquals(5002L, main.videoAdapter.getItem(1).getWow_id());
        awaitPlaying(player, 5001);
        assertEquals("127.0.0.1", Uri.parse(player.getDataSource()).getHost());

        // share: the chooser carries the item's share_url
        main.videoAdapter.getViewByPosition(0, R.id.iv_author_share).performClick();
        Intent chooser = shadowOf(hub.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.videoAdapter.getItem(0).getShare_url(), send.getStringExtra(Intent.EXTRA_TEXT));

        // swipe up: the next (keyed) video plays
        main.mBinding.recyclerView.smoothScrollToPosition(1);
        awaitPlaying(player, 5002);
        assertEquals(1, main.getCurrentPlayPosition());
        // the first page's release sends its play report, with the app's version
        StandInRule.await(() -> !StandInServer.getReports("ShortsVe").isEmpty());
        String ve = StandInServer.getReports("ShortsVe").get(0).body;
        assertTrue(ve, ve.contains("\"sa\":\"431.1.2024112001a\""));
    }

    @Test
    public void aPayPerViewEpisodeNotOrderedShowsTheBuyTipInsteadOfPlaying() throws Exception {
        // episode 12 of the series is past its free episodes; its author first asks to accept the copyright
        ShortsExoPlayer player = open(new Intent(app, ShortsNavActivity.class).putExtra("wid", "6012"));
        assertEquals(1, main.videoAdapter.getItem(0).getPpv());
        StandInRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        StandInRule.await(() -> main.videoAdapter.getViewByPosition(0, R.id.shorts_series_buy_tip_layout) != null);

        View tip = main.videoAdapter.getViewByPosition(0, R.id.shorts_series_buy_tip_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertFalse(player.isPlaying());
        assertTrue(player.getDataSource() == null || !player.getDataSource().contains("/6012_"));
    }
}
