/*
 * Robolectric tests drive VODDetailActivity through an Intent that carries a VideoDetailInfo under
 * "vodInfo". The first checks the title, the episode list and the text handed to the share
 * chooser. The second checks that a favourite tap made before the favourite state is known changes
 * nothing on the server. The third checks that the screen finishes when no content is passed. The
 * signed-in tests log in through MobileLoginTest first and poll with StandInRule.await for results
 * that arrive asynchronously.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import content.ContentType;
import standin.StandInRule;

/** A series' detail shows its episodes, and share sends the WAP link of the content. */
@RunWith(RobolectricTestRunner.class)
public class VODDetailActivityTest {
    /**
     * The JUnit rule wraps every test in the class, and its behaviour lives in StandInRule.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void showsTheEpisodesAndSharesTheWapLink() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        ItvContext.setParam("cn.drarito.api.config.param.WAP_URL", "http://h/x");
        // an app that takes shared text
        ComponentName sharer = new ComponentName("standin.share", "standin.share.Share");
        // This registers an activity whose filter takes ACTION_SEND, CATEGORY_DEFAULT and
        // text/plain, so the package manager can resolve the share intent the button sends.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sharer, filter);
        // The content is typed LINK_VOD, and this series id is expected to produce six episodes
        // further down.
        VideoDetailInfo series = FavoriteActivityTest.content("ser-2001", ContentType.LINK_VOD);
        series.setName("Signal Street");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VODDetailActivity.class).putExtra("vodInfo", series);

        // setup() runs create, start and resume and makes the activity visible, so the title view
        // is filled before it is read.
        VODDetailActivity activity = Robolectric.buildActivity(VODDetailActivity.class, intent).setup().get();
        assertEquals("Signal Street", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
        RecyclerView episodes = activity.findViewById(R.id.recyclerView);
        // The episode adapter is only set once the episode data has arrived, so the test polls for
        // it before counting items.
        StandInRule.await(() -> episodes.getAdapter() != null);
        assertEquals(6, episodes.getAdapter().getItemCount());

        activity.findViewById(R.id.vod_detaiil_share_btn).performClick();
        // The click starts a chooser that wraps the real send intent, so the SEND intent and its
        // text are read from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://h/x?id=ser-2001", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTapBeforeTheFavouriteStateArrivesIsIgnored() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VODDetailActivity.class)
                .putExtra("vodInfo", FavoriteActivityTest.content("vod-1002", ContentType.VOD));
        // created only: the main looper has not run, so the state query's answer cannot have arrived
        VODDetailActivity activity = Robolectric.buildActivity(VODDetailActivity.class, intent).create().get();
        // A null tag marks the favourite state as not yet known, and once the answer arrives the
        // tag holds a Boolean.
        assertNull(activity.favoriteButton.getTag());
        activity.favoriteButton.performClick();
        StandInRule.await(() -> activity.favoriteButton.getTag() != null);
        // FALSE on the button and zero favourites on the server show the early tap neither toggled
        // the state nor added a favourite.
        assertEquals(Boolean.FALSE, activity.favoriteButton.getTag());
        assertEquals(0, FavoriteActivityTest.serverFavourites());
    }

    @Test
    public void withoutAVodItFinishesAtOnce() {
        // Built without an Intent extra, the activity has no "vodInfo" and is expected to finish
        // during create.
        assertTrue(Robolectric.buildActivity(VODDetailActivity.class).create().get().isFinishing());
    }
}
