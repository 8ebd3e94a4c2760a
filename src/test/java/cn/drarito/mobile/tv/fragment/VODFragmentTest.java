/*
 * Signs in, sets the VOD entry, level and root id parameters, then opens MainActivity on the VOD
 * radio tab and waits until the tab's fragment has a grid with an adapter. A click on the second
 * root entry must hide the grid and fill both the category tab group and the pager with four
 * entries, titled after that entry. The back key must then bring the grid back at level two while
 * the activity stays open. The fragment is read through the activity's currentFragment field and
 * its own view fields, and currentLevel as a static field of VODFragment.
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import standin.StandInRule;

/** The VOD tab's group grid, a non-leaf group's tabs and pager, and back to the grid. */
@RunWith(RobolectricTestRunner.class)
public class VODFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void gridOpensTabsAndPagerAndBackReturnsToTheGrid() throws Exception {
        // The parameters are set after sign-in and before the activity is built, so the tab opens
        // with them already in place.
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        ItvContext.setParam("cn.drarito.api.config.parm.VOD_ENTRY", "0");
        ItvContext.setParam("cn.drarito.api.config.parm.VOD_LEVEL", "2");
        ItvContext.setParam("cn.drarito.api.config.parm.ROOT_VOD_ID", "0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("ID", R.id.radio_vod)).setup().get();
        // The grid's data arrives asynchronously, so the test polls until the fragment, its grid
        // and the grid's adapter all exist; reading the count earlier would hit a null adapter.
        StandInRule.await(() -> activity.currentFragment instanceof VODFragment
                && ((VODFragment) activity.currentFragment).gridView != null
                && ((VODFragment) activity.currentFragment).gridView.getAdapter() != null);
        VODFragment vod = (VODFragment) activity.currentFragment;
        // the root's two catalogs, Live TV and On Demand
        assertEquals(2, vod.gridView.getAdapter().getCount());

        // Clicks the second grid entry (position 1) with no row view, which AdapterView passes to
        // the item listener as is.
        vod.gridView.performItemClick(null, 1, 1);
        assertEquals(View.GONE, vod.gridView.getVisibility());
        assertEquals(4, vod.categoryGroup.getChildCount());
        assertEquals(4, vod.pager.getAdapter().getItemCount());
        assertEquals("On Demand", vod.titleText.getText().toString());

        // A true return means the activity consumed back; the grid showing again and isFinishing
        // staying false show it went up one level instead of closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, vod.gridView.getVisibility());
        assertEquals(VODFragment.LEVEL_TWO, VODFragment.currentLevel);
        assertFalse(activity.isFinishing());
    }
}
