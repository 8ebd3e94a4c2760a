/*
 * Drives SearchActivity after signing in. The list first fills with three entries, and a search
 * for "harbour" narrows it to one entry, "Quiet Harbour". Tapping that entry starts PlayerActivity
 * with that video's detail and SHOWCONFIMCONTINUE as its continue tag. A second test presses
 * search with the keyword field empty and expects a refusal toast.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import callback.PlayContinueCallback;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import standin.StandInRule;

/** A keyword lists the server's matches and a tap plays one; an empty keyword is refused. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void aKeywordListsTheMatchesAndATapPlaysOne() throws Exception {
        // Signs in with the standin-stb account before the activity is built, so its requests are
        // made as a signed-in user.
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_recycler_view);
        // the hot catalog first
        StandInRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());

        EditText input = activity.findViewById(R.id.input_keyword);
        input.requestFocus();
        // Robolectric reports the focused view only when told
        shadowOf(activity).setCurrentFocus(input);
        input.setText("harbour");
        activity.findViewById(R.id.search_action).performClick();
        // Waits for exactly one result and one laid-out row, so the old three-entry list cannot
        // pass the check.
        StandInRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Quiet Harbour", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_name)).getText().toString());

        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the tapped video as a VideoDetailInfo under PARM_VEDIO, here id
        // vod-1002.
        assertEquals("vod-1002", ((VideoDetailInfo) play.getSerializableExtra("PARM_VEDIO")).getId());
        assertEquals(PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE, play.getSerializableExtra("continueTag"));
    }

    @Test
    public void anEmptyKeywordIsRefusedWithAToast() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The toast is read right after the click with no waiting, so the empty keyword is refused
        // on the click itself.
        activity.findViewById(R.id.search_action).performClick();
        assertEquals(activity.getString(R.string.search_keyword_null), ShadowToast.getTextOfLatestToast());
    }
}
