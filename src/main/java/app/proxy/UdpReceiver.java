/*
 * Each constructor binds a UDP socket on the given port, with the first one also joining the
 * multicast group ip, and keeps receiving datagrams into a 1316-byte buffer, logging only each
 * packet's length. Neither returns normally: the loop ends only when an IOException propagates,
 * and try-with-resources then closes the socket.
 */
package app.proxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UdpReceiver {
    public UdpReceiver(String ip, int port) throws IOException {
        try (MulticastSocket s = new MulticastSocket(port)) {
            s.joinGroup(InetAddress.getByName(ip));
            byte[] buff = new byte[4 * 329];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            while (true) {
                // receive blocks until a datagram arrives; a datagram longer than the buffer is
                // truncated to fit.
                s.receive(packet);
                Logger2.logVerbose("received", String.valueOf(packet.getLength()));
            }
        }
    }

    public UdpReceiver(int port) throws IOException {
        try (DatagramSocket s = new DatagramSocket(port)) {
            byte[] buff = new byte[4 * 329];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            while (true) {
                s.receive(packet);
                Logger2.logVerbose("received", String.valueOf(packet.getLength()));
            }
        }
    }
}
