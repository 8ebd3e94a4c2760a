/*
 * Broadcasts a search request on the Wi-Fi subnet once per second. startSending reads the device
 * address and netmask from the Wi-Fi DHCP info and derives the broadcast address with IpUtil. It
 * then builds one encoded JSON request carrying action search plus the device ip and the given
 * port, and starts the thread. run sends that same packet to TelviRix.SEARCH_PORT, sleeping one
 * second between sends, until stopped is set or a send fails. stopSending closes the socket and
 * waits for run to finish its cleanup and call notifyAll.
 */
package telvirix;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class SearchRequestSender extends Thread {
    public Context        context       = null;
    public DatagramSocket socket        = null;
    public DatagramPacket packet        = null;

    public volatile boolean stopped     = true;

    public SearchRequestSender(Context context) {
        super();
        this.context = context;
        setName("ClientSendSearchManager");
    }

    public void stopSending() {
        if (stopped) {
            return;
        }
        synchronized (this) {
            stopped = true;
            if (socket != null) {
                socket.close();
            }
            try {
                if (socket != null) {
                    wait();
                }
            } catch (InterruptedException e) {

            }
            socket = null;
            packet = null;
            context = null;
        }
    }

    /**
     * port goes into the request's port field. The packet itself is always sent to
     * TelviRix.SEARCH_PORT.
     */
    public void startSending(int port) {
        if (!stopped) {
            Log.d("itvappremote", "ClientSendSearchThread startRead() failed");
            return;
        }

        synchronized (this) {
            try {
                stopped = false;

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                String ip = Formatter.formatIpAddress(dhcpInfo.ipAddress);
                String netmask = Formatter.formatIpAddress(dhcpInfo.netmask);
                String broadcastIp = IpUtil.getBroadcastAddress(ip, netmask);
                // A null or blank broadcast address, which IpUtil returns when parsing fails, is
                // turned into an exception so that the catch block resets all state.
                if (broadcastIp == null || broadcastIp.trim().length() == 0) {
                    throw new java.lang.NullPointerException("broadAddress is null");
                }
                InetAddress inetAddress = InetAddress.getByName(broadcastIp);

                // No local port is given, so the socket binds to any free port, which is enough
                // for sending.
                socket = new DatagramSocket();
                JSONObject request = new JSONObject();
                request.put("a", "search");
                request.put("ip", ip);
                request.put("port", port);

                byte[] bytes = PacketUtils.encodePacket(request);
                packet = new DatagramPacket(bytes, bytes.length, inetAddress, TelviRix.SEARCH_PORT);

                this.start();
            } catch (Exception e) {
                if (socket != null) {
                    socket.close();
                }
                socket = null;
                packet = null;
                context = null;
                Log.d("itvappremote", "ClientSendSearchThread startRead() failed" + e.getMessage());
                stopped = true;
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void run() {
        Log.d("itvappremote", "ClientSendSearchThread run() success");
        while (!stopped) {
            try {
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed send stops the loop, but the one-second sleep still runs once before
                // the loop ends.
                if (!stopped) {
                    stopped = true;
                }
            }
            try {
                // An interrupt only cuts the current sleep short. Sending continues until stopped
                // is set.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // Runs under the lock so that notifyAll wakes a stopSending call. The Context reference is
        // dropped here as well.
        synchronized (this) {
            if (socket != null) {
                socket.close();
            }
            this.notifyAll();
            socket = null;
            packet = null;
            context = null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

}
