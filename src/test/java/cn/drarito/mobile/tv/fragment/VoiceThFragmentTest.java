/*
 * Drives the remote's voice tab through the platform speech recogniser. After granting microphone
 * permission, opening RemoteControlActivity, connecting the box rule and switching to the voice
 * tab, it waits until ChannelManager holds channel details. A tap on the mic button must start an
 * ACTION_RECOGNIZE_SPEECH activity for result, which the test answers with the candidates "103"
 * and "13". The box must then get a play command for ch-103 starting at 0, and the toast banner
 * must be visible with the switched-to text.
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.utils.ChannelManager;
import standin.StandInBoxRule;
import standin.StandInRule;
import telvirix.ShadowNetworkUtils;

/** A recognised channel number on the voice tab switches the box to that channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkUtils.class)
public class VoiceThFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final StandInBoxRule boxRule = new StandInBoxRule();

    @Test
    public void recognisedChannelNumberPlaysThatChannelOnTheBox() throws Exception {
        // RECORD_AUDIO is granted before anything starts, so the voice tab runs with the
        // microphone permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        boxRule.connect();
        remote.findViewById(R.id.remoteControl_voice_radioBtn).performClick();
        // Idling runs the work the tab click posted, so the voice tab's views are in place before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Channel details load in the background and the heard number is matched against them, so
        // the test waits until the list is non-empty.
        StandInRule.await(() -> !ChannelManager.getInstance().getVideoDetails().isEmpty());

        remote.findViewById(R.id.imageBtn).performClick();
        // The shadow records the recogniser intent instead of launching anything; that same intent
        // is handed back to receiveResult below so the result reaches the right request.
        ShadowActivity.IntentForResult ask = shadowOf(remote).getNextStartedActivityForResult();
        assertNotNull(ask);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.getAction());
        // Both "103" and "13" come back, and the expected ch-103 shows that the first candidate is
        // the one acted on.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("103", "13")));
        shadowOf(remote).receiveResult(ask.intent, Activity.RESULT_OK, heard);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject play = boxRule.await("play");
        assertEquals("ch-103", play.getString("content_id"));
        assertEquals("0", play.getString("start_time"));
        TextView banner = remote.findViewById(R.id.textViewToast);
        assertEquals(remote.getString(R.string.push_switched_to) + " Stand-in Sports", banner.getText().toString());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.linearLayoutToast).getVisibility());
    }
}
