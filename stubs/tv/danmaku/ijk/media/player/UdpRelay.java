/*
 * Part of the stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java 0.8.x with vendor additions),
 * which no registry serves; not an ijkplayer class.
 */
package tv.danmaku.ijk.media.player;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Receives an MPEG-TS stream sent over UDP ("udp://[@]host:port", host optional, IPv6 in
 * brackets; a multicast host is joined) and serves it as one endless HTTP response on a loopback
 * port, which android.media.MediaPlayer can play. An RTP header in front of the TS packets is
 * removed. Each new HTTP request takes the stream over from the previous one.
 * <p>
 * It also keeps the reception statistics: bytes per second, and TS packets lost as seen from the
 * continuity counters of each PID.
 */
final class UdpRelay {

    private static final int TS_PACKET_SIZE = 188;
    private static final int TS_SYNC_BYTE = 0x47;
    private static final int NULL_PID = 0x1FFF;
    private static final int WINDOW_MS = 1000;

    private final InetAddress host;
    private final int port;
    private final String networkDevice;
    private MulticastSocket socket;
    private ServerSocket server;
    private volatile Socket client;
    private volatile boolean running;

    // Statistics, guarded by this.
    private final int[] continuityCounters = new int[NULL_PID + 1];
    private long startMs;
    private long firstPacketDelayMs = -1;
    private long windowStartMs;
    private long windowBytes;
    private long windowPackets;
    private long windowLost;
    private long totalPackets;
    private long totalLost;
    private int downloadSpeedKbps;
    private double currentLostRate;
    private double maxLostRate;

    UdpRelay(String url, String networkDevice) throws IOException {
        String address = url.substring("udp://".length());
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c == '/' || c == '?') {
                address = address.substring(0, i);
                break;
            }
        }
        if (address.startsWith("@")) {
            address = address.substring(1);
        }
        int colon = address.lastIndexOf(':');
        String hostName = colon >= 0 ? address.substring(0, colon) : "";
        port = Integer.parseInt(colon >= 0 ? address.substring(colon + 1) : address);
        if (hostName.startsWith("[") && hostName.endsWith("]")) {
            hostName = hostName.substring(1, hostName.length() - 1);
        }
        host = hostName.isEmpty() ? null : InetAddress.getByName(hostName);
        this.networkDevice = networkDevice;
        Arrays.fill(continuityCounters, -1);
    }

    /** Binds the UDP port (joining the group of a multicast host) and the loopback HTTP port. */
    void start() throws IOException {
        socket = new MulticastSocket(port);
        if (host != null && host.isMulticastAddress()) {
            NetworkInterface networkInterface = networkDevice == null || networkDevice.isEmpty()
                    ? null : NetworkInterface.getByName(networkDevice);
            socket.joinGroup(new InetSocketAddress(host, port), networkInterface);
        }
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        synchronized (this) {
            startMs = SystemClock.elapsedRealtime();
            windowStartMs = startMs;
        }
        running = true;
        Thread receiver = new Thread(this::receive, "IjkUdpReceiver");
        receiver.setDaemon(true);
        receiver.start();
        Thread acceptor = new Thread(this::accept, "IjkUdpServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The loopback URL that serves the stream. */
    String getUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    void stop() {
        running = false;
        closeQuietly(socket);
        closeQuietly(server);
        closeQuietly(client);
        client = null;
    }

    synchronized void resetLostRate() {
        windowPackets = 0;
        windowLost = 0;
        totalPackets = 0;
        totalLost = 0;
        currentLostRate = 0;
        maxLostRate = 0;
    }

    /** The statistics as the JSON that ijkplayer's _getMulticastInfo returns. */
    synchronized String getInfo() {
        rollWindow(SystemClock.elapsedRealtime());
        long all = totalPackets + totalLost;
        double avgLostRate = all > 0 ? (double) totalLost / all : 0;
        return toJson(downloadSpeedKbps, currentLostRate, maxLostRate, avgLostRate,
                firstPacketDelayMs < 0 ? 0 : firstPacketDelayMs);
    }

    /** The statistics of a source that is not received over UDP: all 0. */
    static String emptyInfo() {
        return toJson(0, 0, 0, 0, 0);
    }

    private static String toJson(int downloadSpeed, double currentLostRate, double maxLostRate, double avgLostRate,
            long mcDelayTime) {
        // No server time is carried in a plain TS multicast, and FCC is not used (see _setFccUrl).
        return String.format(Locale.US, "{\"DownloadSpeed\":%d,\"CurrentLostRate\":%.5f,\"MaxLostRate\":%.5f,"
                        + "\"AvgLostRate\":%.5f,\"MCDelayTime\":%d,\"LiveServerTime\":0,\"FCCEnabled\":0}",
                downloadSpeed, currentLostRate, maxLostRate, avgLostRate, mcDelayTime);
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (IOException e) {
                // Closed by stop(), or the socket failed: reception ends either way.
                return;
            }
            int length = packet.getLength();
            int offset = tsOffset(buffer, length);
            count(buffer, offset, length);
            Socket out = client;
            if (out != null) {
                try {
                    out.getOutputStream().write(buffer, offset, length - offset);
                } catch (IOException e) {
                    // The player closed the connection; wait for its next request.
                    closeQuietly(out);
                    if (client == out) {
                        client = null;
                    }
                }
            }
        }
    }

    private void accept() {
        while (running) {
            Socket connection;
            try {
                connection = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                skipRequest(connection.getInputStream());
                OutputStream out = connection.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                closeQuietly(connection);
                continue;
            }
            Socket previous = client;
            client = connection;
            closeQuietly(previous);
        }
    }

    /** Reads the request up to the empty line that ends its headers. */
    private static void skipRequest(InputStream in) throws IOException {
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            if (b == (matched % 2 == 0 ? '\r' : '\n')) {
                matched++;
            } else {
                matched = b == '\r' ? 1 : 0;
            }
        }
    }

    /** Offset of the TS packets in a datagram: past an RTP header if there is one, else 0. */
    private static int tsOffset(byte[] data, int length) {
        if (length == 0 || (data[0] & 0xFF) == TS_SYNC_BYTE || (data[0] & 0xC0) != 0x80 || length < 12) {
            return 0;
        }
        int offset = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && offset + 4 <= length) {
            offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
        }
        return offset < length && (data[offset] & 0xFF) == TS_SYNC_BYTE ? offset : 0;
    }

    private synchronized void count(byte[] data, int offset, int length) {
        long nowMs = SystemClock.elapsedRealtime();
        if (firstPacketDelayMs < 0) {
            firstPacketDelayMs = nowMs - startMs;
        }
        windowBytes += length - offset;
        for (int i = offset; i + TS_PACKET_SIZE <= length && (data[i] & 0xFF) == TS_SYNC_BYTE; i += TS_PACKET_SIZE) {
            windowPackets++;
            int pid = ((data[i + 1] & 0x1F) << 8) | (data[i + 2] & 0xFF);
            boolean hasPayload = (data[i + 3] & 0x10) != 0;
            if (pid == NULL_PID || !hasPayload) {
                continue;
            }
            int counter = data[i + 3] & 0x0F;
            int last = continuityCounters[pid];
            // A repeated counter is a duplicate packet, not a loss.
            if (last >= 0 && counter != last) {
                windowLost += (counter - last - 1) & 0x0F;
            }
            continuityCounters[pid] = counter;
        }
        rollWindow(nowMs);
    }

    /** Closes the current one-second window once it is over. */
    private void rollWindow(long nowMs) {
        long elapsedMs = nowMs - windowStartMs;
        if (elapsedMs < WINDOW_MS) {
            return;
        }
        downloadSpeedKbps = (int) (windowBytes * 8 / elapsedMs);
        long all = windowPackets + windowLost;
        currentLostRate = all > 0 ? (double) windowLost / all : 0;
        maxLostRate = Math.max(maxLostRate, currentLostRate);
        totalPackets += windowPackets;
        totalLost += windowLost;
        windowBytes = 0;
        windowPackets = 0;
        windowLost = 0;
        windowStartMs = nowMs;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Already closed or broken; nothing more to release.
            }
        }
    }
}
