/*
 * Runs a blocking receive loop for one session. It reads a four-byte length header, then that many
 * body bytes, parses them as JSON and passes the object to the client's notifyListeners. Any
 * failure closes the session, and the loop ends once the session reports it is disconnected.
 */
package telvirix;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ReadThread extends Thread {
	public TelviRixClient channel = null;
	public Session connection = null;
	
	public ReadThread(TelviRixClient channel, Session connection) {
		if (channel==null || connection==null)
			throw new NullPointerException();
		this.channel = channel;
		this.connection = connection;
		super.setName("TelviRix Read");
	}
	
	@Override
	public void run() {
		byte[] head = new byte[4];
		// Starts at 2000 bytes and is replaced by a larger array whenever a frame needs more; it
		// never shrinks.
		byte[] buf = new byte[2000];

		InputStream is;
		int len;
		while (connection.isConnected()) {
			try {
				is = connection.getInput();
				if (is != null &&
					readFully(is, head, head.length)) {
					len = PacketUtils.bytesToInt(head);
					if (len > buf.length)
						buf = new byte[len];
					if (len > 0 && readFully(is, buf, len)) {
						String s = new String(buf, 0, len, TelviRix.CHARSET);
						JSONObject o = new JSONObject(s);
						channel.notifyListeners(o);
					}
				} else {
					// With no input stream, waits half a second before polling again rather than
					// spinning.
					sleep(500);
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
			}
		}

	}

	/**
	 * Reads exactly len bytes, over as many reads as the link needs. The peer closing the link
	 * first is an EOFException.
	 */
	public static boolean readFully(InputStream is, byte[] buf, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = is.read(buf, off, len - off);
			if (n < 0) {
				throw new EOFException("link closed by peer");
			}
			off += n;
		}
		return true;
	}
}
