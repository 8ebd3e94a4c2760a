package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.mobile.tv.utils.AppPreferences;
import standin.StandInRule;

/** The login node picker: the login centre's node list, and the node of the current login domain. */
@RunWith(RobolectricTestRunner.class)
public class MultiNodeActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void theStandInsNodesAreListedAndTheCurrentOneOpensMainWithTheNodeSaved() throws Exception {
        AppPreferences.instance = null;
        MultiNodeActivity activity = Robolectric.buildActivity(MultiNodeActivity.class).setup().get();
        // The adapter is set only once the node list has arrived, so the count is checked after
        // this wait.
        StandInRule.await(() -> activity.nodeListView.getAdapter() != null);

        assertEquals(2, activity.nodeListView.getAdapter().getCount());
        LoginNode node = (LoginNode) activity.nodeListView.getAdapter().getItem(0);
        assertEquals("Stand-in region", node.getRegionName());
        shadowOf(activity.nodeListView).performItemClick(0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Stand-in region", AppPreferences.getInstance(activity).getString("current_node", ""));
    }
}
