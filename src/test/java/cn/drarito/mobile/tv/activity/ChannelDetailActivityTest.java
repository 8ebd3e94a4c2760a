/*
 * Opens ChannelDetailActivity with a channel extra and checks what it shows and how its favourite
 * button follows the server. The button's tag stays null until the favourite state arrives and
 * then holds Boolean TRUE or FALSE. The tests wait on that tag and on the pager's day page, and
 * they count server favourites through FavoriteActivityTest.serverFavourites. The last test gives
 * no extra at all.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import content.ContentType;
import standin.StandInRule;
import app.itv.mobile.tv.list.ScheduleListAdapter;

/** A channel's name, its 7 day tabs with today's schedule, and the favourite toggle on the server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDetailActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void showsTheChannelTodaysScheduleAndTogglesTheFavourite() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] ended = new boolean[1];
        VedioMapping.refresh(new ICallback.AbsCallback() {
            @Override
            public void end() {
                ended[0] = true;
            }
        });
        // findByNumber needs the mapping loaded, so the intent is built only after end has run.
        StandInRule.await(() -> ended[0]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class)
                .putExtra("channelInfo", VedioMapping.findByNumber("101"));

        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
        assertEquals("Stand-in News", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
        RadioGroup tabs = activity.findViewById(R.id.tabs_group);
        assertEquals(7, tabs.getChildCount());
        // Seven tabs, with the checked radio id and the pager's page both at 3, the middle of
        // seven, which is today.
        assertEquals(3, tabs.getCheckedRadioButtonId());
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getCurrentItem());
        // ViewPager2 keeps its pages in an inner RecyclerView. The holder for page 3 exists only
        // once laid out, and its list fills when the schedule answer arrives, hence the await.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        StandInRule.await(() -> {
            RecyclerView.ViewHolder today = pages.findViewHolderForAdapterPosition(3);
            return today != null && ((ListView) today.itemView.findViewById(R.id.list_view)).getCount() > 0;
        });
        ListView today = pages.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.list_view);
        assertEquals(9, today.getCount());
        assertEquals("Night Bulletin", ((ScheduleListAdapter) today.getAdapter()).getItem(0).getName());

        // Waits for the state query, where FALSE means not a favourite. A click turns the tag
        // TRUE, and the server then holds one favourite.
        StandInRule.await(() -> activity.favoriteButton.getTag() != null);
        assertEquals(Boolean.FALSE, activity.favoriteButton.getTag());
        activity.favoriteButton.performClick();
        StandInRule.await(() -> Boolean.TRUE.equals(activity.favoriteButton.getTag()));
        assertEquals(1, FavoriteActivityTest.serverFavourites());
    }

    @Test
    public void aTapBeforeTheFavouriteStateArrivesIsIgnored() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        VideoDetailInfo channel = FavoriteActivityTest.content("ch-101", ContentType.LIVE);
        channel.setName("Stand-in News");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class).putExtra("channelInfo", channel);
        // created only: the main looper has not run, so the state query's answer cannot have arrived
        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).create().get();
        // A null tag means the state is unknown, so the click is dropped. Once the query answers,
        // the tag is FALSE and the server still holds no favourites.
        assertNull(activity.favoriteButton.getTag());
        activity.favoriteButton.performClick();
        StandInRule.await(() -> activity.favoriteButton.getTag() != null);
        assertEquals(Boolean.FALSE, activity.favoriteButton.getTag());
        assertEquals(0, FavoriteActivityTest.serverFavourites());
    }

    @Test
    public void withoutAChannelItFinishesAtOnce() {
        // With no channelInfo extra, the activity is already finishing once create has run.
        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }
}
