package telvirix;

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
		byte[] buf = new byte[2000];

		InputStream is;
		int len;
		while (connection.isConnected()) {
			try {
				is = connection.getInput();
				if (is != null &&
					is.read(head, 0, head.length) == head.length) {
					len = PacketUtils.bytesToInt(head);
					if (len > 0 && len <= 2000 && is.read(buf, 0, len) == len) {
						String s = new String(buf, 0, len, TelviRix.CHARSET);
						JSONObject o = new JSONObject(s);
						channel.notifyListeners(o);
					}
				} else {
					sleep(500);
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				connection.close();
			}
		}

	}
}
