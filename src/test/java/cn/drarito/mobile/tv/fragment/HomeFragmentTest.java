/*
 * Signs in, opens MainActivity with no extras and waits until HomeFragment has a non-empty
 * carousel list and a group list adapter with more than one entry. It then checks that the home
 * tab is checked, that listSize is 5 and that the wrapped group adapter has 2 entries.
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void opensOnHomeWithCarouselAndGroups() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // HeaderViewListAdapter's getCount includes header views, so the wait for more than one
        // entry guards against a list holding only a header.
        StandInRule.await(() -> activity.currentFragment instanceof HomeFragment
                && ((HomeFragment) activity.currentFragment).listSize > 0
                && ((HomeFragment) activity.currentFragment).groupList.getAdapter() != null
                && ((HomeFragment) activity.currentFragment).groupList.getAdapter().getCount() > 1);
        HomeFragment home = (HomeFragment) activity.currentFragment;
        assertEquals(R.id.radio_home, activity.binding.navigationBar.getCheckedRadioButtonId());
        assertEquals(5, home.listSize);
        HeaderViewListAdapter groups = (HeaderViewListAdapter) home.groupList.getAdapter();
        // The wrapped adapter excludes headers, so 2 counts the group rows alone.
        assertEquals(2, groups.getWrappedAdapter().getCount());
    }
}
