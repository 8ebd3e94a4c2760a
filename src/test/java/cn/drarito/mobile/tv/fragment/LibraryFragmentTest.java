/*
 * Signs in and adds two view-history entries through ViewHistoryRetrofitRequest, one VOD
 * (vod-1001) and one live (ch-101), then opens MainActivity on the library tab. It waits for the
 * continue-watching row and then the recent-channel row to become visible. The recent-channel row
 * must list two channels and the continue row one tile. Clicking that tile must start
 * PlayerActivity with vod-1001 as its PARM_VEDIO extra.
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.api.v3.request.epg.EpgRequestsTest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import content.ContentType;
import model.HistoryAction;
import standin.StandInRule;

/** The library tab's recent-channel row, and its continue-watching row, which keeps only VOD history and plays it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void continueRowShowsOnlyVodHistoryAndPlaysIt() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // The id prefix chooses the type: vod-1001 becomes VOD and ch-101 becomes LIVE.
        for (String id : new String[]{"vod-1001", "ch-101"}) {
            VideoDetailInfo watched = new VideoDetailInfo();
            watched.setId(id);
            watched.setType(id.startsWith("vod") ? ContentType.VOD : ContentType.LIVE);
            EpgRequestsTest.send(new ViewHistoryRetrofitRequest(HistoryAction.ADD, null, watched, 60));
        }

        // The ID extra picks the tab MainActivity opens on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("ID", R.id.radio_library)).setup().get();
        // The continue row is shown only after history loads, so the wait covers both the view
        // existing and its visibility.
        StandInRule.await(() -> activity.currentFragment instanceof LibraryFragment
                && ((LibraryFragment) activity.currentFragment).continueWatchingView != null
                && ((LibraryFragment) activity.currentFragment).continueWatchingView.getVisibility() == View.VISIBLE);
        LibraryFragment library = (LibraryFragment) activity.currentFragment;
        // the recent-channel row: the love-channel catalog's channels
        StandInRule.await(() -> library.latelyChannelView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, library.latelyChannelView.getVisibility());
        assertEquals(2, library.latelyChannelList.getAdapter().getItemCount());
        RecyclerView row = ((LibraryFragment) activity.currentFragment).continueWatchingList;
        // Of the two history entries only vod-1001 remains, because the live entry is left out of
        // the continue row.
        assertEquals(1, row.getAdapter().getItemCount());

        // The tile is created and bound by hand because the row is not laid out in the test, so no
        // child view exists to click.
        RecyclerView.ViewHolder tile = row.getAdapter().createViewHolder(row, 0);
        row.getAdapter().bindViewHolder(tile, 0);
        tile.itemView.performClick();
        // getNextStartedActivity returns and consumes the intent the click queued.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("vod-1001", ((VideoDetailInfo) play.getSerializableExtra("PARM_VEDIO")).getId());
    }
}
