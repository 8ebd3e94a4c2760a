package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import standin.StandInRule;

/** The older screens' kick receiver: cn.drarito.2011 while signed in ends the session. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void aKickWhileLoggedInLogsOutAndShowsTheKickedDialog() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // Forces a fresh AppPreferences instance for the activity about to be built.
        AppPreferences.instance = null;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // setPackage limits the broadcast to this app. The receiver runs later on, hence the await
        // on kickedDialog before any assertion.
        activity.sendBroadcast(new Intent("cn.drarito.2011").setPackage(activity.getPackageName()));
        StandInRule.await(() -> activity.kickedDialog != null);

        assertFalse(ItvContext.isLogin());
        assertTrue(activity.kickedDialog.isShowing());
        TextView message = activity.kickedDialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_kicked) + "\n(202011)", message.getText().toString());
    }
}
