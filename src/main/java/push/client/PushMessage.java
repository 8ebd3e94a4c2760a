/*
 * Wraps a received push message and parses its payload as UTF-8 JSON into the content and clientid
 * fields, which PushManager uses to filter and deliver messages. The remaining getters and setters
 * forward to the wrapped message.
 */
package push.client;

import android.util.Log;

import com.itv.android.cpush.core.CrystalPushMessage;

import org.json.JSONObject;

/**
 * 推送封装的消息
 */
public class PushMessage {

	public CrystalPushMessage message;
	
	public String content = "";
	public String clientId = "";
	
	public PushMessage(CrystalPushMessage message) {
		this.message = message;
		// A payload that is not JSON object text is logged and leaves both fields as "", and
		// isForClient then matches only an empty client name.
		try {
			String json = new String(message.getPayload(), "utf-8");
			JSONObject jsonObject = new JSONObject(json);
			// optString gives "" for a missing key and text for other values, so an object under
			// "content" comes back as its JSON text.
			this.content = jsonObject.optString("content");
			this.clientId = jsonObject.optString("clientid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void clearPayload() {
		message.clearPayload();
	}
	
	public byte[] getContentBytes() {
		// Encodes with the platform default charset, unlike the UTF-8 decoding in the constructor.
		return content.getBytes();
	}
	
	public int getQos() {
		return message.getQos();
	}
	
	public boolean isDuplicate() {
		return message.isDuplicate();
	}
	
	public boolean isForClient(String clientName){
		// Matches the broadcast "*" or an exact, case-sensitive name; clientid "tv1" matches "tv1"
		// but not "TV1".
		boolean result = "*".equals(this.clientId) || this.clientId.equals(clientName);
		if (!result){
			try{
				Log.d("CrystalPush", "CrystalMessage clientdiff message.clientid="+this.clientId+",config.clientid="+ clientName);
			} catch (Exception e){
				Log.d("CrystalPush", "clientid null");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public boolean isRetained() {
		return message.isRetained();
	}
	
	/**
	 * Changes only the wrapped payload; content and clientId keep the values parsed in the
	 * constructor.
	 */
	public void setPayload(byte[] payload) {
		message.setPayload(payload);
	}
	
	public void setQos(int qos) {
		message.setQos(qos);
	}
	
	public void setRetained(boolean retained) {
		message.setRetained(retained);
	}
	
	@Override
	public String toString() {
		return content;
	}
	
	public static void checkQos(int qos) {
		CrystalPushMessage.validateQos(qos);
	}

}
