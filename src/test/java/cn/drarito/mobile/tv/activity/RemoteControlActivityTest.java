/*
 * Exercises the remote screen against a box run by StandInBoxRule and an MQTT broker run by
 * StandInBroker, reading the result from SmartManager's link and play state. One test finds and
 * links a box from STBListActivity, then sends OK as key 23. Another picks the linked box in
 * SelectDeviceActivity and unlinks it from the list. A third taps a box that has stopped, and a
 * fourth sends a touchpad drag and typed text. Without a linked box, OK goes over MQTT once
 * PushService has connected, and with neither link it opens RemoteNetworkDisconnectDialog.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.utils.MqttManager;
import cn.drarito.mobile.tv.utils.SmartManager;
import cn.drarito.mobile.tv.widget.RemoteNetworkDisconnectDialog;
import config2.ConfigKeys;
import player.PlayState;
import standin.StandInBox;
import standin.StandInBroker;
import standin.StandInBoxRule;
import standin.StandInRule;
import telvirix.ShadowNetworkUtils;

/** The remote screen finds the box, links to it and sends keys, touchpad moves and text; without a box over MQTT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkUtils.class)
public class RemoteControlActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final StandInBoxRule boxRule = new StandInBoxRule();

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StandInBroker broker = new StandInBroker();

    /**
     * Set only by the MQTT test. tearDown stops it when set, and the other tests leave it null.
     */
    private StandInBox mqttBox;

    @After
    public void tearDown() throws Exception {
        if (mqttBox != null) {
            mqttBox.stop();
        }
    }

    /**
     * Clicks, then runs the main-looper work the click posted, so the assertions see its effects.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The OK key of the remote tab. */
    private static void pressOk(RemoteControlActivity remote) {
        // Runs pending main-looper work before the OK button is looked up and clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(remote.findViewById(R.id.remote_ok_btn));
    }

    @Test
    public void findsTheBoxLinksFromTheListAndSendsTheOkKey() throws Exception {
        boxRule.start();
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        click(remote.findViewById(R.id.remote_control_choose_more));
        // The choose-more button opens STBListActivity, which is then built from that same intent.
        Intent toList = shadowOf(remote).getNextStartedActivity();
        assertEquals(STBListActivity.class.getName(), toList.getComponent().getClassName());

        STBListActivity list = Robolectric.buildActivity(STBListActivity.class, toList).setup().get();
        ListView devices = list.findViewById(R.id.stb_act_listview);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // The list finishes itself once the tapped box is linked, and it then starts the remote
        // screen again.
        StandInRule.await(list::isFinishing);
        assertTrue(SmartManager.getInstance().isConnected());
        assertEquals(RemoteControlActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // A direct link to the box sets the play state to LOCAL.
        assertEquals(PlayState.LOCAL, SmartManager.getInstance().getPlayState());

        pressOk(remote);
        JSONObject key = boxRule.await("remote");
        assertNotNull(key);
        assertEquals("remote.remote", key.getString("type"));
        // OK reaches the box as a remote.remote command with key "23".
        assertEquals("23", key.getString("key"));
    }

    /** The picker names the linked box by its user and picks it at once; a tap on it in the list unlinks it. */
    @Test
    public void theLinkedBoxIsPickedAtOnceByItsUserAndATapInTheListUnlinksIt() throws Exception {
        boxRule.connect();
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // Lets the device list fill in before its first row is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView targets = select.findViewById(R.id.select_device_recycler_view);
        View row = targets.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(StandInBoxRule.USER, ((TextView) row.findViewById(R.id.item_device_name)).getText().toString());
        row.performClick();
        // Tapping the row sets RESULT_OK straight away, with no main-looper idle needed.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        STBListActivity list = Robolectric.buildActivity(STBListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.stb_act_listview);
        // Here the only box is the linked one, so tapping it unlinks instead of linking.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        StandInRule.await(() -> !SmartManager.getInstance().isConnected());
        // Waits a further 500 ms and idles, so a delayed relink or finish would show before the
        // final checks.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(SmartManager.getInstance().isConnected());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aBoxGoneBeforeTheTapGivesTheConnectErrorAndClosesTheList() throws Exception {
        StandInBox box = boxRule.start();
        // The box is stopped before the list is built, yet the list still shows it, so the tap
        // tries to link to a box that is gone.
        box.stop();
        STBListActivity list = Robolectric.buildActivity(STBListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.stb_act_listview);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        StandInRule.await(list::isFinishing);
        assertTrue(list.isFinishing());
        assertEquals(app.getString(R.string.push_disconnect_content), ShadowToast.getTextOfLatestToast());
        // A failed link leaves the play state at NONE, and the list closes after the disconnect
        // toast.
        assertEquals(PlayState.NONE, SmartManager.getInstance().getPlayState());
    }

    @Test
    public void touchpadMoveAndTypedTextReachTheBox() throws Exception {
        // Here the remote screen is built before the box is linked.
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        StandInBox box = boxRule.connect();

        click(remote.findViewById(R.id.remoteControl_mouse_radioBtn));
        View pad = remote.findViewById(R.id.remote_control_content_frame);
        long t = SystemClock.uptimeMillis();
        // All three events share time t. The drag goes from (10, 10) to (40, 70), and the box gets
        // the difference: x 40 - 10 = 30 and y 70 - 10 = 60.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 70, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 70, 0));
        JSONObject move = boxRule.await("remote");
        assertEquals("remote.mouse", move.getString("type"));
        assertEquals("30", move.getString("x"));
        assertEquals("60", move.getString("y"));

        click(remote.findViewById(R.id.remoteControl_jianpan_radioBtn));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText field = remote.findViewById(R.id.remote_keyboard_send_etxt);
        field.setText("abc");
        click(remote.findViewById(R.id.remote_keyboard_send_btn));
        // The text goes out as push_txt_remote, and the field is cleared after sending.
        assertEquals("abc", boxRule.await("push_txt_remote").getString("txt"));
        assertEquals("", field.getText().toString());
        // a drag sends no click key on release
        assertEquals(2, box.getCommands().size());
    }

    @Test
    public void withoutABoxTheKeyGoesOverMqtt() throws Exception {
        // The user id and token are set before anything starts. The MQTT box listens as user
        // u-mqtt, the same id the phone uses.
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "u-mqtt");
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "token-mqtt");
        mqttBox = StandInBox.startMqtt(broker.getUri(), "u-mqtt");

        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        // Building the remote screen asks for PushService. Robolectric only records the start, so
        // the test creates the service and runs startCommand itself, then waits for MqttManager to
        // connect.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        StandInRule.await(() -> MqttManager.getInstance().isConnected());

        // the box answers the probe with a receipt, so the remote works over MQTT
        click(remote.findViewById(R.id.remote_control_choose_more));
        StandInRule.await(() -> SmartManager.getInstance().getPlayState() == PlayState.MQTT);
        assertEquals(PlayState.MQTT, SmartManager.getInstance().getPlayState());

        pressOk(remote);
        StandInRule.await(() -> mqttBox.lastCommand("remote") != null);
        JSONObject key = mqttBox.lastCommand("remote");
        assertEquals("23", key.getString("key"));
        // The command carries an action code, and its FromTopic is "ItvMqttToMobileUser" followed
        // by the user id, u-mqtt.
        assertEquals("ITVMQTT03001", key.getString("ActionCode"));
        assertEquals("ItvMqttToMobileUseru-mqtt", key.getString("FromTopic"));
    }

    @Test
    public void withoutABoxOrMqttTheKeyShowsTheConnectPopup() throws Exception {
        // With no box and no MQTT connection, the OK key opens the disconnect popup and the play
        // state stays NONE.
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        pressOk(remote);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof RemoteNetworkDisconnectDialog);
        assertTrue(popup.isShowing());
        assertEquals(PlayState.NONE, SmartManager.getInstance().getPlayState());
    }
}
