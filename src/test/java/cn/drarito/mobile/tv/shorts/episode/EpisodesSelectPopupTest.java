/*
 * Drives the shorts screen in Robolectric against the feed served from StandInServer's shorts
 * domain. It opens ShortsNavActivity on wid 6012, waits for the first feed item's collection view,
 * clicks it, then checks the popup's group tabs, which tab is selected, and that the feed adapter
 * has switched to the series. A second test checks on its own that EpisodesItemAdapter notifies
 * its observers when data is set. Settings and login state are stored before any activity is
 * built, and close tears the activity down only if a test built one.
 */
package cn.drarito.mobile.tv.shorts.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.Collections;

import kotlin.Unit;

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
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment;
import cn.drarito.mobile.tv.manager.LoginManager;
import cn.drarito.mobile.tv.shorts.enums.FeedType;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.video.shorts.ShortsApi;
import cn.drarito.video.shorts.model.Item;
import config2.ConfigKeys;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The episode chooser of episode 12 of a 23-episode series groups the episodes in tens with
 * the current group selected, and turns the feed into the series.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodesSelectPopupTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsNavActivity> hub;

    /**
     * Runs before each test and so before either test builds anything, so whatever the activity
     * reads while it is set up already finds these values.
     */
    @Before
    public void settings() {
        // the feed's loading line animates for ever: run view animations as the device does (on drawing)
        ShadowView.setUseRealViewAnimations(true);
        AppPreferences.getInstance(app).putString("shorts_user_tid", "tid-j55");
        AppPreferences.getInstance(app).putBoolean("guide_showed", true);
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "");
        // Sends ShortsApi's requests to StandInServer's shorts domain, which supplies the feed the
        // assertions below depend on.
        ShortsApi.INSTANCE.setShortsRootDomain(StandInServer.getShortsDomain());
        LoginManager.INSTANCE.setLogin(false);
    }

    @After
    public void close() {
        // Only the first test builds the activity; the adapter test leaves hub null, so the guard
        // avoids a NullPointerException. Pause, stop and destroy follow the lifecycle order the
        // controller expects.
        if (hub != null) {
            hub.pause().stop().destroy();
        }
    }

    /**
     * Scans every dialog Robolectric has recorded and returns the group list of the first one
     * still showing that holds it. It returns null while no such dialog exists, so the await
     * conditions test for null before using the result.
     */
    private static RecyclerView shownGroupList() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.episodesGroupRecycleView) != null) {
                return d.findViewById(R.id.episodesGroupRecycleView);
            }
        }
        return null;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers must first wait until that holder exists.
     */
    private static String tab(RecyclerView groups, int position) {
        RecyclerView.ViewHolder holder = groups.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.item_episodes_text)).getText().toString();
    }

    @Test
    public void episodeTwelveOfTwentyThreeSelectsTheSecondOfThreeTabsAndTurnsTheFeedToTheSeries() throws Exception {
        hub = Robolectric.buildActivity(ShortsNavActivity.class,
                new Intent(app, ShortsNavActivity.class).putExtra("wid", "6012")).setup();
        ShortsMainFragment main = (ShortsMainFragment) hub.get().getFragments().get(0);
        // The collection layout of item 0 is the view clicked below, so the wait lasts until the
        // fragment is attached, the adapter has items and that view is bound.
        StandInRule.await(() -> main.isAdded() && main.videoAdapter != null && main.videoAdapter.getItemCount() > 0
                && main.videoAdapter.getViewByPosition(0, R.id.shorts_collection_layout) != null);
        assertEquals(12, main.videoAdapter.getItem(0).getEpisodes());
        assertEquals(23, main.videoAdapter.getItem(0).getSeries_episodes());

        main.videoAdapter.getViewByPosition(0, R.id.shorts_collection_layout).performClick();
        // Waiting for the holder at position 2 ensures that all three tabs are bound before tab()
        // reads their text.
        StandInRule.await(() -> shownGroupList() != null && shownGroupList().getAdapter() != null
                && shownGroupList().findViewHolderForAdapterPosition(2) != null);

        RecyclerView groups = shownGroupList();
        // 23 episodes in tens give 1-10, 11-20 and 21-23, so three tabs. Episode 12 falls in
        // 11-20, the tab at index 1.
        assertEquals(3, groups.getAdapter().getItemCount());
        assertEquals("1 - 10", tab(groups, 0));
        assertEquals("11 - 20", tab(groups, 1));
        assertEquals("21 - 23", tab(groups, 2));
        // The popup is the group list's grandparent view. This cast depends on how the popup's
        // layout nests the list.
        EpisodesSelectPopup popup = (EpisodesSelectPopup) groups.getParent().getParent();
        assertFalse(popup.getGroupData().get(0).getSelected());
        assertTrue(popup.getGroupData().get(1).getSelected());
        assertFalse(popup.getGroupData().get(2).getSelected());

        // the feed has become the series, on episode 12
        assertEquals(FeedType.SERIES_FEED, main.videoAdapter.getFeedType());
        // The adapter now holds all 23 episodes. Episode 12 sits at zero-based position 11, and
        // its wow id 6012 matches the wid extra the activity was opened with.
        assertEquals(23, main.videoAdapter.getItemCount());
        assertEquals(11, main.getCurrentPlayPosition());
        assertEquals(6012L, main.videoAdapter.getItem(11).getWow_id());
    }

    @Test
    public void episodesThatArriveAfterTheListIsAttachedReachIt() {
        EpisodesItemAdapter adapter = new EpisodesItemAdapter(item -> Unit.INSTANCE);
        boolean[] changed = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // A Gson parse of "{}" gives an Item with default fields, which is enough to count as one
        // entry. The observer was registered first, so setData must raise onChanged itself.
        adapter.setData(Collections.singletonList(new Gson().fromJson("{}", Item.class)), 0);
        assertTrue(changed[0]);
        assertEquals(1, adapter.getItemCount());
    }
}
