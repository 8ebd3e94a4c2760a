/*
 * Tests ViewHistoryActivity against the history kept on the server and reached through
 * ViewHistoryRetrofitRequest. The tests cover the listed rows, opening a channel's detail screen,
 * deletion by long press and the login prompt shown when nobody is signed in. The helpers watched
 * and serverHistory block on StandInRule.await until the request's Outcome has ok set. That way
 * the server state is settled before the activity is built, and the count is final when it is
 * read.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import content.ContentType;
import model.HistoryAction;
import model.HistoryType;
import standin.StandInRule;

/** The viewing history from the server, a row's detail screen, long-press delete, and the login prompt. */
@RunWith(RobolectricTestRunner.class)
public class ViewHistoryActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Adds one history entry for the given id and type, passing 120 as the request's fourth
     * argument, and returns only after the Outcome reports ok.
     */
    private static void watched(String id, ContentType type) throws InterruptedException {
        VideoDetailInfo info = FavoriteActivityTest.content(id, type);
        MobileLoginTest.Outcome o = new MobileLoginTest.Outcome();
        new ViewHistoryRetrofitRequest(HistoryAction.ADD, null, info, 120).request(o);
        StandInRule.await(() -> o.ok != null);
    }

    /**
     * Queries HistoryType.ALL and returns the size of the finished request's list; the Outcome
     * keeps the request that answered, which is why it is cast back.
     */
    private static int serverHistory() throws InterruptedException {
        MobileLoginTest.Outcome o = new MobileLoginTest.Outcome();
        new ViewHistoryRetrofitRequest(HistoryAction.QUERY, HistoryType.ALL, null, 0).request(o);
        StandInRule.await(() -> o.ok != null);
        return ((ViewHistoryRetrofitRequest) o.request).getHistoryList().size();
    }

    @Test
    public void listsTheHistoryOpensAChannelsDetailAndDeletesOnLongPress() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        watched("vod-1002", ContentType.VOD);
        // The channel is added after the VOD, and the test expects it in the first row.
        watched("ch-101", ContentType.LIVE);

        ViewHistoryActivity activity = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.myfavorite_content_viewpager_list);
        // The test waits for both rows to exist as laid-out children, not just for the adapter,
        // because rows are read by child index.
        StandInRule.await(() -> list.getAdapter() != null && list.getChildCount() == 2);
        View channelRow = list.getChildAt(0);
        assertEquals("101 Stand-in News", ((TextView) channelRow.findViewById(R.id.history_item_name)).getText().toString());

        channelRow.findViewById(R.id.history_detail_btn).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The channel detail screen receives the history row's VideoDetailInfo as the Serializable
        // extra "channelInfo".
        assertEquals("ch-101", ((VideoDetailInfo) detail.getSerializableExtra("channelInfo")).getId());

        // A long press opens an AlertDialog, and its positive button confirms the delete.
        channelRow.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete completes asynchronously, so the test polls until one row remains, then
        // serverHistory shows the entry is gone on the server too.
        StandInRule.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, serverHistory());
    }

    @Test
    public void loggedOutShowsTheLoginPromptOverTheRetryView() {
        // No sign-in happens in this test, so the activity starts logged out.
        ViewHistoryActivity activity = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        // The retry view stays visible beneath the showing login prompt.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myfavorite_content_viewpager_try).getVisibility());
    }
}
