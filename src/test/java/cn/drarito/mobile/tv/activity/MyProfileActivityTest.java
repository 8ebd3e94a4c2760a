package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.api.v3.request.aaa.ShadowXml;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import standin.StandInRule;

/** My profile: the signed-in user's details, and logging off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class MyProfileActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void showsTheUserAndLoggingOffClearsTheSavedNameAndPassword() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        AppPreferences.instance = null;
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("user_name", "standin-stb");
        prefs.putString("pass_word", "standin-pass");

        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.myprofile_name);
        // The name arrives from a request, so it is empty until the profile loads.
        StandInRule.await(() -> name.getText().length() > 0);
        assertEquals("Stand-in Viewer", name.getText().toString());
        assertEquals("10000000000", ((TextView) activity.findViewById(R.id.myprofile_mobile)).getText().toString());

        activity.findViewById(R.id.my_profile_logoff).performClick();
        StandInRule.await(activity::isFinishing);

        // The default is null, so an empty string proves the values were overwritten with empty
        // strings and not removed.
        assertEquals("", prefs.getString("user_name", null));
        assertEquals("", prefs.getString("pass_word", null));
        assertFalse(ItvContext.isLogin());
    }
}
