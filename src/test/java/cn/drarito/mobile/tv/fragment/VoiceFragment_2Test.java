/*
 * Opens RemoteControlActivity, connects the box rule, and puts VoiceFragment_2 into the remote's
 * content frame, waiting until the fragment's channel list has loaded. It then feeds recogniser
 * events straight into onEvent. A final result whose text lies inside a channel's name must send a
 * play command with that channel's content id to the box and show the switched-to banner. Text
 * that matches no channel must show a not-found message instead.
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import standin.StandInBoxRule;
import standin.StandInRule;
import telvirix.ShadowNetworkUtils;

/** The Baidu voice fragment matches a heard channel name and plays it on the box, or says it found none. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkUtils.class)
public class VoiceFragment_2Test {
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final StandInBoxRule boxRule = new StandInBoxRule();

    @Test
    public void heardNameIsMatchedAndPlayedOnTheBox() throws Exception {
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        boxRule.connect();
        VoiceFragment_2 voice = new VoiceFragment_2();
        remote.getSupportFragmentManager().beginTransaction()
                .replace(R.id.remote_control_content_frame, voice).commitNow();
        // commitNow attaches the fragment synchronously, but the channel list fills in later, so
        // matching can only be tested once allChannelList is set.
        StandInRule.await(() -> voice.allChannelList != null);

        // the recogniser's final result: "sports" is part of one channel's name
        voice.onEvent("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"sports\"}", null, 0, 0);
        assertEquals("ch-103", boxRule.await("play").getString("content_id"));
        assertEquals(remote.getString(R.string.push_switched_to) + " Stand-in Sports", voice.textViewToast.getText().toString());

        voice.onEvent("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"zz\"}", null, 0, 0);
        // Idling the main looper runs any posted UI work before the not-found text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not found: zz", voice.textViewToast.getText().toString());
    }
}
