package telvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInBox;
import standin.StandInRule;

/** The box-side server, and the framing rules of a TelviRix link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkUtils.class)
public class TelviRixTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Set only by searchBox; two tests never start a box, hence the null check in tearDown.
     */
    private StandInBox box;

    @After
    public void tearDown() throws Exception {
        if (box != null) {
            box.stop();
        }
        TelviRix.setChannel(null);
        TelviRix.clearListeners();
    }

    /** Starts the box and searches for it as the phone does; returns the box's stb_info reply. */
    private JSONObject searchBox() throws Exception {
        box = StandInBox.start(RuntimeEnvironment.getApplication(), "u1", "p1", "mc1", "http://login/");
        // Port 0 takes any free port; the search names that port so the box knows where to reply.
        try (DatagramSocket phone = new DatagramSocket(0, LOOPBACK)) {
            // Without the 5 s timeout, receive would block forever if the box never replied.
            phone.setSoTimeout(5000);
            byte[] search = PacketUtils.encodePacket(new JSONObject()
                    .put("a", "search").put("ip", "127.0.0.1").put("port", phone.getLocalPort()));
            phone.send(new DatagramPacket(search, search.length, LOOPBACK, TelviRix.SEARCH_PORT));
            // A datagram longer than 1024 bytes would be cut to fit this buffer.
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            phone.receive(reply);
            return ServerSearchManager.parsePacket(reply);
        }
    }

    /** The box answers a search with its stb_info, and a frame that comes in two parts is one command. */
    @Test
    public void boxAnswersSearchAndReadsAFrameSplitAcrossReads() throws Exception {
        JSONObject info = searchBox();
        assertEquals("stb_info", info.getString("a"));
        assertEquals("u1", info.getString("username"));
        assertEquals("mc1", info.getString("mcid"));
        assertEquals("127.0.0.1", info.getString("ip"));
        assertEquals("http://login/", info.getString("login_server"));
        int port = info.getInt("port");

        try (Socket link = new Socket(LOOPBACK, port)) {
            byte[] frame = PacketUtils.encodePacket(new JSONObject().put("a", "pause"));
            OutputStream out = link.getOutputStream();
            // Only the first 7 bytes go out, and the pause lets the box read them alone, so its
            // reader must hold a partial frame until the rest arrives.
            out.write(frame, 0, 7);
            out.flush();
            Thread.sleep(200);
            out.write(frame, 7, frame.length - 7);
            out.flush();
            StandInRule.await(() -> box.lastCommand("pause") != null);
        }
        assertNotNull(box.lastCommand("pause"));
        // A single command shows the two writes were joined into one frame.
        assertEquals(1, box.getCommands().size());
    }

    /** A frame longer than 2000 bytes is read whole, and the frame after it still arrives. */
    @Test
    public void aLongFrameIsReadWholeAndTheNextFrameFollows() throws Exception {
        int port = searchBox().getInt("port");
        // 300 copies of the 10-character "long text " make 3000 characters, above the 2000-byte
        // mark.
        String text = String.join("", Collections.nCopies(300, "long text "));
        try (Socket link = new Socket(LOOPBACK, port)) {
            OutputStream out = link.getOutputStream();
            out.write(PacketUtils.encodePacket(new JSONObject().put("a", "text").put("text", text)));
            // Both frames go out back to back, so the end of the long one and the start of the
            // next may share a read.
            out.write(PacketUtils.encodePacket(new JSONObject().put("a", "pause")));
            out.flush();
            StandInRule.await(() -> box.lastCommand("pause") != null);
        }
        assertEquals(text, box.lastCommand("text").getString("text"));
        assertNotNull(box.lastCommand("pause"));
    }

    /** A search reply that cannot be read is skipped, and the receiver still hears the next box. */
    @Test
    public void aBadSearchReplyIsSkipped() throws Exception {
        final List<ServerInfo> found = new ArrayList<>();
        TelviRix.addListener(new Listener.ListenerAdapter() {
            @Override
            public void onServerInfo(ServerInfo server) {
                found.add(server);
            }
        });
        // The receiver listens on its own port, read with getPort, where the replies below are
        // sent.
        SearchReplyReceiver receiver = new SearchReplyReceiver();
        receiver.startReceiving();
        try (DatagramSocket stb = new DatagramSocket(0, LOOPBACK)) {
            // The first reply's version is no number.
            for (String v : new String[]{"x", "2"}) {
                byte[] body = new JSONObject().put("a", "stb_info").put("ip", "127.0.0." + v).put("v", v)
                        .toString().getBytes(TelviRix.CHARSET);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // The reply is framed by hand: intToBytes of the body length, then the body in
                // TelviRix.CHARSET.
                reply.write(PacketUtils.intToBytes(body.length));
                reply.write(body);
                stb.send(new DatagramPacket(reply.toByteArray(), reply.size(), LOOPBACK, receiver.getPort()));
                Thread.sleep(200);
            }
            StandInRule.await(() -> !found.isEmpty());
        } finally {
            receiver.stopReceiving();
        }
        // Exactly one server shows the bad reply raised no event and did not stop the receiver.
        assertEquals(1, found.size());
        assertEquals("127.0.0.2", found.get(0).getIp());
    }

    /** When the box closes the link, the phone's session ends and its listeners hear so. */
    @Test
    public void linkClosedByThePeerDisconnects() throws Exception {
        // One-element arrays let the anonymous listener set values, since it can only capture
        // effectively final locals.
        final Session[] linked = new Session[1];
        final boolean[] gone = new boolean[1];
        TelviRix.addListener(new Listener.ListenerAdapter() {
            @Override
            public void onConnected(Session conn) {
                linked[0] = conn;
            }

            @Override
            public void onDisconnected(Session conn) {
                gone[0] = true;
            }
        });
        // A plain ServerSocket plays the box, so the test decides when the link closes.
        try (ServerSocket stb = new ServerSocket(0, 1, LOOPBACK)) {
            ServerInfo info = new ServerInfo();
            info.ip = "127.0.0.1";
            info.port = stb.getLocalPort();
            TelviRix.connect(info);
            Socket peer = stb.accept();
            StandInRule.await(() -> linked[0] != null);
            assertTrue(linked[0].isConnected());
            // Closing this end makes the phone's reads hit end of stream, with no message sent.
            peer.close();
            StandInRule.await(() -> gone[0]);
        }
        assertTrue(gone[0]);
        assertFalse(linked[0].isConnected());
    }
}
