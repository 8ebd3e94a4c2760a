/*
 * Signs in, opens MainActivity and waits for HomeFragment to load its list, then finds the first
 * hot link whose entry type is Live_Column and clicks it. It checks that the navigation bar moves
 * to the channel tab. Once ChannelFragment has built its tabs, it checks that tab and pager index
 * 1 are selected and that AppConfig.currentGroupId is "102".
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.mobile.common.adapter.HotLinkAdapter;
import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import config.AppConfig;
import standin.StandInRule;

/** A Live_Column hot link "100|102" opens the channel tab on group 102. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void liveColumnHotLinkOpensTheChannelTabOnItsGroup() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list loads asynchronously, so the test waits for a positive listSize before
        // reading the hot links.
        StandInRule.await(() -> activity.currentFragment instanceof HomeFragment
                && ((HomeFragment) activity.currentFragment).listSize > 0);
        HomeFragment home = (HomeFragment) activity.currentFragment;
        HotLinkAdapter links = (HotLinkAdapter) home.hotLinkGallery.getAdapter();
        int pos = 0;
        // The search has no upper bound, so the home data must contain a Live_Column link.
        while (links.getItem(pos).getEntryType() != HotLinkInfo.EntryType.Live_Column) {
            pos++;
        }
        // The click passes a null view with the position used as both position and id.
        home.hotLinkGallery.performItemClick(null, pos, pos);

        assertEquals(R.id.radio_channel, activity.binding.navigationBar.getCheckedRadioButtonId());
        // The channel tabs are filled after the fragment's view exists, so the wait requires both
        // the view and at least one radio child.
        StandInRule.await(() -> activity.currentFragment instanceof ChannelFragment
                && activity.currentFragment.getView() != null
                && ((RadioGroup) activity.currentFragment.getView().findViewById(R.id.group)).getChildCount() > 0);
        RadioGroup tabs = activity.currentFragment.getView().findViewById(R.id.group);
        ViewPager2 pager = activity.currentFragment.getView().findViewById(R.id.pager);
        // the children of Live TV (100): News, Sports, Kids and Music, Catch-up
        assertEquals(4, tabs.getChildCount());
        // Group 102 is the second of the four children, and the checked radio id is 1, matching
        // the pager page index 1.
        assertEquals(1, tabs.getCheckedRadioButtonId());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("102", AppConfig.currentGroupId);
    }
}
