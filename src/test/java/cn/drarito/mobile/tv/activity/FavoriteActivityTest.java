package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import constant.FavoriteType;
import content.ContentType;
import model.HistoryAction;
import standin.StandInRule;
import standin.StandInServer;

/** The favourites list, its edit mode and delete on the server, and the login prompt when logged out. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The user's favourites on the server, as the screen queries them. */
    static int serverFavourites() throws InterruptedException {
        // Outcome gathers the request's answer: ok stays null until the request reports, and
        // request then holds the finished request whose parsed list is counted.
        MobileLoginTest.Outcome o = new MobileLoginTest.Outcome();
        new FavoriteRetrofitRequest(HistoryAction.QUERY, FavoriteType.ALL, null).request(o);
        StandInRule.await(() -> o.ok != null);
        return ((FavoriteRetrofitRequest) o.request).getFavList().size();
    }

    static VideoDetailInfo content(String id, ContentType type) {
        VideoDetailInfo info = new VideoDetailInfo();
        info.setId(id);
        info.setType(type);
        return info;
    }

    @Test
    public void listsTheServersFavouritesAndDeletesTheSelectedOnes() throws Exception {
        // Favourites belong to a user, so the tests sign in before adding or listing any.
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // One live channel and one VOD, so the list must show both content types.
        for (VideoDetailInfo info : new VideoDetailInfo[]{content("ch-101", ContentType.LIVE), content("vod-1002", ContentType.VOD)}) {
            MobileLoginTest.Outcome added = new MobileLoginTest.Outcome();
            new FavoriteRetrofitRequest(HistoryAction.ADD, null, info).request(added);
            // Each ADD is awaited before the next one and before the screen opens, so both are on
            // the server when the screen queries.
            StandInRule.await(() -> added.ok != null);
        }

        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.myfavorite_content_viewpager_list);
        // The adapter appears only once the screen's query has answered, so the row count is
        // checked after this wait.
        StandInRule.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        activity.findViewById(R.id.title_edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editBar).getVisibility());
        // Select all and then delete opens a confirmation; its positive button sends the delete.
        activity.findViewById(R.id.btn_select_all).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the list and view updates the delete posts.
        shadowOf(getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myfavorite_no_data).getVisibility());
        // Querying the server again shows that the delete reached it and did not only empty the
        // local list.
        assertEquals(0, serverFavourites());
    }

    @Test
    public void aFavouriteTheServerFailsToDeleteComesBack() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        MobileLoginTest.Outcome added = new MobileLoginTest.Outcome();
        new FavoriteRetrofitRequest(HistoryAction.ADD, null, content("vod-1002", ContentType.VOD)).request(added);
        StandInRule.await(() -> added.ok != null);
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.myfavorite_content_viewpager_list);
        StandInRule.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());

        // the server is gone when the delete is sent
        StandInServer.stop();
        activity.findViewById(R.id.title_edit).performClick();
        activity.findViewById(R.id.btn_select_all).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The wait lets the failed delete's answer arrive before checking that the row is still
        // listed and the empty view stays hidden.
        StandInRule.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.myfavorite_no_data).getVisibility());
    }

    @Test
    public void loggedOutShowsTheLoginPromptOverTheRetryView() {
        // No sign-in here, so the screen opens without a logged-in user.
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myfavorite_content_viewpager_try).getVisibility());
    }
}
