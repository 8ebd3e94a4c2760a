/*
 * Runs PushService against StandInBroker and publishes MQTT messages to it from a second client.
 * setUp sets a user id and token, starts the service from the intent startPush recorded, waits for
 * it to connect, then connects the sender. push() encrypts a JSON array of messages with AESCoder
 * and wraps it in the server's envelope. Each test waits for one effect: a file deleted,
 * ProgramOffline broadcasts, or a token-invalid broadcast after the heartbeat report.
 */
package cn.drarito.mobile.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.push.PushConstants;
import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import config2.ConfigKeys;
import standin.StandInBroker;
import standin.StandInRule;
import standin.StandInServer;

/** Push messages on the user's encrypted MQTT topic run the push tasks. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final StandInBroker broker = new StandInBroker();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MqttClient sender;

    @Before
    public void setUp() throws Exception {
        // Both values are read back: the id is part of the topics published to, and the token
        // appears in the heartbeat report.
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "u-push");
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "token-push");
        PushService.startPush(app);
        // Robolectric records service starts instead of running them, so the recorded intent is
        // replayed into a service built here.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        StandInRule.await(PushService::isConnected);
        assertTrue(PushService.isConnected());
        // Connects under its own client id with MemoryPersistence, so the sender leaves no client
        // files on disk.
        sender = new MqttClient(broker.getUri(), "standin-push-server", new MemoryPersistence());
        sender.connect();
    }

    @After
    public void tearDown() throws Exception {
        sender.disconnect();
        sender.close();
    }

    /** Sends the messages as the push server does: AES-encrypted, to every client. */
    private void push(JSONArray messages) throws Exception {
        JSONObject wrapped = new JSONObject();
        wrapped.put("clientid", "*");
        // The encrypted array is nested as content.content inside the wrapper object.
        wrapped.put("content", new JSONObject().put("content", AESCoder.encrypt(messages.toString())));
        // Published with QoS 1 and not retained, so the broker keeps no copy for subscribers that
        // arrive later.
        sender.publish("ItvMqttToMobileUseru-push_encrypt", wrapped.toString().getBytes("UTF-8"), 1, false);
    }

    @Test
    public void aDirectoryCleanMessageDeletesOnlyTheMatchingFiles() throws Exception {
        File dir = tmp.newFolder("x");
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.log");
        assertTrue(a.createNewFile() && b.createNewFile());

        // Files holds "a", which matches a.txt but not b.log in the same directory.
        push(new JSONArray().put(new JSONObject().put("ActionCode", "ITVMQTT06004").put("MsgId", "1")
                .put("Directory", dir.getPath()).put("Files", "a")));
        StandInRule.await(() -> !a.exists());
        assertFalse(a.exists());
        assertTrue(b.exists());
    }

    @Test
    public void programOfflineIsBroadcastAndAnExpiredMessageIgnored() throws Exception {
        // Both messages go in one array; the second one's ActiveEndTime is 60000 ms in the past.
        push(new JSONArray()
                .put(new JSONObject().put("ActionCode", "ITVMQTT06003").put("MsgId", "2").put("ProgramId", "ch-101"))
                .put(new JSONObject().put("ActionCode", "ITVMQTT06003").put("MsgId", "3").put("ProgramId", "ch-102")
                        .put("ActiveEndTime", System.currentTimeMillis() - 60000)));
        StandInRule.await(() -> !offline().isEmpty());
        // After the first broadcast, a 300 ms wait and a looper idle give a late second broadcast
        // time to appear. A count of 1 therefore means it was dropped, not just slow.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Intent> sent = offline();
        assertEquals(1, sent.size());
        assertEquals("ch-101", sent.get(0).getStringExtra("ProgramId"));
    }

    /** Two messages that arrive before the main thread runs are both handled. */
    @Test
    public void twoMessagesArrivingTogetherAreBothHandled() throws Exception {
        push(new JSONArray().put(new JSONObject().put("ActionCode", "ITVMQTT06003").put("MsgId", "4").put("ProgramId", "ch-103")));
        push(new JSONArray().put(new JSONObject().put("ActionCode", "ITVMQTT06003").put("MsgId", "5").put("ProgramId", "ch-104")));
        // Each push is a separate MQTT message, and the broadcasts must keep arrival order:
        // ch-103, then ch-104.
        Thread.sleep(500);
        StandInRule.await(() -> offline().size() >= 2);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("ch-103", "ch-104"),
                offline().stream().map(i -> i.getStringExtra("ProgramId")).collect(Collectors.toList()));
    }

    /** A message on the user's heartbeat topic sends the AAA heartbeat; an ended token is kicked. */
    @Test
    public void aHeartbeatWithAnEndedTokenKicksTheUser() throws Exception {
        // This topic is the user id plus _encrypt, without the prefix push() uses, and its body is
        // plain JSON rather than encrypted.
        sender.publish("u-push_encrypt", "{\"clientid\":\"*\"}".getBytes("UTF-8"), 1, false);
        StandInRule.await(() -> !sent(PushConstants.ACTION_TOKEN_INVALID).isEmpty());
        // The first LoginHeartbeat report StandInServer received must carry the token set in
        // setUp.
        assertEquals("token-push", StandInServer.getReports("LoginHeartbeat").get(0).params.get("UserToken"));
        assertEquals(1, sent(PushConstants.ACTION_TOKEN_INVALID).size());
    }

    private List<Intent> offline() {
        return sent(PushConstants.ACTION_PROGRAM_OFFLINE);
    }

    /**
     * Filters every broadcast sent so far in this test by action; it serves both the
     * ProgramOffline and the token-invalid checks.
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }
}
