/*
 * Answers discovery packets on a UDP port. The constructor builds one framed reply carrying the
 * login details and the local TCP endpoint, and startSearch binds the search port and starts this
 * thread. run then sends that reply for every valid search packet. stopSearch closes the socket to
 * break the blocking receive and waits until run has finished its cleanup. Each log line goes to
 * stdout in debug mode, to LogBuffer and to a content provider.
 */
package telvirix;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import config2.AppState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSearchManager extends Thread {
	/**
	 * Packet buffer size for search packet
	 */
	public static final int BUFFER_SIZE = 1024;

	public byte[] buffer = new byte[BUFFER_SIZE];
	public DatagramSocket socket = null;
	public Context context = null;
	public byte[] response = null;
	/**
	 * Starts true so the first startSearch proceeds; volatile because run polls it while other
	 * threads change it.
	 */
	public volatile boolean stopped = true;

	public ServerSearchManager(String usr, String pwd, String mcId, 
			String remoteIp, String localIp, int localPort, Context context) {
		try {
			this.context = context;
			
			JSONObject o = new JSONObject();
			o.put("a", "stb_info"); // action
			o.put("username", usr);
			o.put("password", pwd);
			o.put("mcid", mcId);
			o.put("ip", localIp);
			o.put("port", localPort);
			o.put("login_server", remoteIp);
			
			// the password is masked in the logged copy
			JSONObject logged = new JSONObject(o.toString());
			if (logged.has("password")) logged.put("password", "***");
			log("ServerJSON:"+logged.toString());

			this.response = PacketUtils.encodePacket(o);
			log("ServerSearchManager init "+usr+",***,"+remoteIp+","+localIp+":"+localPort);
			this.setName("TelviRix ServerSearchThread");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the length from the first four bytes and the body after them. A length beyond the
	 * packet data, a negative length or malformed JSON throws, and the method returns null.
	 */
	public static JSONObject parsePacket(DatagramPacket packet) {
		try {
			byte[] head = new byte[4];
			System.arraycopy(packet.getData(), 0, head, 0, head.length);
			int length = PacketUtils.bytesToInt(head);
			byte[] body = new byte[length];
			System.arraycopy(packet.getData(), 4, body, 0, body.length);
			String s = new String(body, TelviRix.CHARSET);
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public final void log(String s) {
		if (AppState.isDebug()) {
			System.out.println("ServerSearchManager:"+s);
		}
		LogBuffer.getInstance().log("ServerSearchManager:"+s);
		try {
        	ContentValues values = new ContentValues();
            
            values.put("push_udp", PacketUtils.getTimeString()+" "+s);
            
            Uri uri = Uri.parse("content://cn.drarito.push.provider/push_udp");

            context.getContentResolver().insert(uri, values);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void startSearch() {
		// A Thread can be started only once, so searching again after stopSearch needs a new
		// instance; TelviRix.startServer builds one each time.
		if (!this.stopped) return;
		synchronized (this) {
			this.stopped = false;
			try {
				this.socket = new DatagramSocket(null);
				this.socket.setReuseAddress(true);
				this.socket.bind(new InetSocketAddress(TelviRix.SEARCH_PORT));
				this.start();
			} catch (Exception e) {
				// On a bind or start failure, releases the socket, restores the stopped state and
				// rethrows unchecked so the caller's cleanup runs.
				if (this.socket != null) {
					this.socket.close();
				}
				this.socket = null;
				this.context = null;
				this.response = null;
				this.stopped = true;
				throw new RuntimeException(e);
			}
		}
	}

	public void stopSearch() {
		if (this.stopped) return;
		
		synchronized (this) {
			this.stopped = true;

			if (this.socket != null) {
				// Closing the socket makes the blocked receive in run throw, so the loop then sees
				// stopped and exits.
				this.socket.close();
			}
			
			try {
				if (this.socket != null) {
					// Waits for run's notifyAll. run clears the socket only under this lock, so it
					// cannot finish unseen between the null check and the wait.
					wait();
				}
			} catch (InterruptedException e) { }
			
			this.socket = null;
			this.context = null;
			this.response = null;
		}
	}

	@Override
	public void run() {
		log("SearchServerRunnable start");
		
		while (!this.stopped) {
			try {
				DatagramPacket dp = new DatagramPacket(this.buffer, BUFFER_SIZE);
				this.socket.setReceiveBufferSize(BUFFER_SIZE);
				this.socket.receive(dp);
				
				JSONObject js = parsePacket(dp);
				// Packets that fail to parse or carry any action other than search are ignored.
				if (js == null || !"search".equals(js.optString("a"))) continue;

				String ip = js.optString("ip");
				int port = js.optInt("port", -1);
				// optString gives an empty string for a missing ip, which the trim check rejects;
				// a missing port defaults to -1 and is rejected too.
				if (ip == null || ip.trim().length() == 0 || port < 0)
					continue;

				// The reply goes back to the host that sent the search, at the port it names.
				InetAddress ia = dp.getAddress();
				byte[] data = this.response;
				DatagramPacket reply = new DatagramPacket(data, data.length, ia, port);
				this.socket.send(reply);
			} catch (Throwable e) {
				log("SearchServerRunnable Throwable "+e);
				// If the socket is closed without a stop request, the loop still ends, so it does
				// not spin on repeated errors.
				if (!this.stopped && (this.socket == null || this.socket.isClosed())) this.stopped = true;
			}
		}

		synchronized (this) {
			if (this.socket != null) {
				this.socket.close();
			}
			notifyAll();
			this.socket = null;
			this.context = null;
			this.response = null;
		}
	}

	public boolean isStopped() {
		return this.stopped;
	}
}
