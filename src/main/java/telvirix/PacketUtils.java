/*
 * Frames JSON messages as a four-byte big-endian length header followed by the UTF-8 body, and
 * formats timestamps for log lines. intToBytes and bytesToInt are the two inverse halves of that
 * header.
 */
package telvirix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PacketUtils {

	/**
	 * Convert int to byte
	 * 
	 * @param i
	 * @return byte[4]
	 */
	public static byte[] intToBytes(int i) {
		byte[] bt = new byte[4];
		bt[0] = (byte) (0xFF & (i >> 24));
		bt[1] = (byte) (0xFF & (i >> 16));
		bt[2] = (byte) (0xFF & (i >> 8));
		bt[3] = (byte) (0xFF & i);

		return bt;
	}

	/**
	 * Convert bytes to int
	 * 
	 * @param bytes
	 * @return int
	 */
	public static int bytesToInt(byte[] bytes) {
		int r = 0;

		// Null or any array that is not exactly four bytes yields 0, which ReadThread treats as an
		// empty frame and skips.
		if (bytes == null || bytes.length != 4) {
			return 0;
		}

		for (int i = 0; i < 4; i++) {
			int s = (3 - i) * 8;
			// Example: bytes {0,0,1,4} give (1<<8)+4 = 260; masking with 0xFF keeps a negative
			// byte from sign-extending.
			r += (bytes[i] & 0xFF) << s;
		}

		return r;
	}

	/**
	 * Encode JSONObject to byte[]
	 * 
	 * @param json
	 * @return byte[]
	 */
	public static byte[] encodePacket(JSONObject json) {
		if (json == null) {
			return null;
		}

		byte[] bytes = null;
		try {
			// Writes the version key into the caller's own object before it is serialised.
			json.put("v", TelviRix.VERSION); // version
			byte[] body = json.toString().getBytes(TelviRix.CHARSET);
			byte[] head = intToBytes(body.length);

			bytes = new byte[head.length + body.length];
			System.arraycopy(head, 0, bytes, 0, head.length);
			System.arraycopy(body, 0, bytes, head.length, body.length);
		} catch (Exception e) {
		}

		return bytes;
	}
	
	public static String getTimeString() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("MMdd HH:mm:ss", Locale.CHINA); 
		return df.format(date);
	}
}
