/*
 * Runs an Android service that opens or closes an MQTT push connection and turns incoming messages
 * into actions. The static startPush and stopPush methods send START or STOP intents, and
 * onStartCommand maps these to register or unregister. Those two methods flip the static
 * registered flag under the instance lock and run PushRegistrar on a new thread. onMessage routes
 * by topic: topics containing "encrypt" are AES-decrypted and filtered for duplicates, expiry and
 * age before PushDispatcher builds and runs a task, while other topics only handle the
 * ITVMQTT03002 login-info action. The flags registered, lastTopic, loginInfoSent and connected are
 * public static, so code outside the service can read and change them.
 */
package cn.drarito.mobile.tv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import config.AppConfig;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.StbLogin;
import cn.drarito.mobile.tv.utils.MqttManager;
import cn.drarito.mobile.tv.utils.PushRegistrar;

import java.util.HashSet;
import java.util.Set;

import json.Json;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import push.client.ClientException;
import push.client.PushListener;
import push.client.PushMessage;

import app.push.PushDispatcher;
import app.push.Task;

import telvirix.TelviRix;

import util.StringUtils;

/**
 * MQTT消息推送接收、解析服务，基于json消息配置规则解析并响应
 */
public class PushService extends Service implements PushListener {
	public static final String TAG = "itvapp.PushService";

	public static final String ACTION_START = "START";
	public static final String ACTION_STOP = "STOP";
	public PushDispatcher pushDispatcher;
	public static boolean connected; // mqtt是否已连接
	public static final String KEY_CONTENT = "content";
	/**
	 * MQTT注册成功
	 */
	public static volatile boolean registered;
	/**
	 * 长连接MQTT最后消息的TOPIC
	 */
	public static volatile String lastTopic;

	/**
	 * Ensures the server info from the first "stb_info" ITVMQTT03002 message is forwarded to
	 * TelviRix only once; stopPush resets it to false.
	 */
	public static volatile boolean loginInfoSent;

	/**
	 * Holds the CreateTime values of encrypted messages already handled, for duplicate detection
	 * within this service instance.
	 */
	public final Set<Long> receivedMsgIds = new HashSet<Long>();

	public static String mqttHostUrl = "";

	/**
	 * 启动MQTT服务
	 */
	public static void startPush(Context context) {
		/** 仅mqtt启用时有效 */
		mqttHostUrl = ItvContext
				.getParam("cn.drarito.api.config.parm.MQTT_HOST_URL");
		String userId= ItvContext
				.getParam("cn.drarito.api.config.auth.USER_ID");
		// The service starts only when a host is configured and the user is not "anonymous" (the
		// comparison ignores case).
		if (!TextUtils.isEmpty(mqttHostUrl) && !"anonymous".equalsIgnoreCase(userId)) {
			Intent intent = new Intent(context, PushService.class);
			intent.setAction(ACTION_START);
			context.startService(intent);
		}
	}

	/**
	 * 停止MQTT服务
	 */
	public static void stopPush(Context context) {
		// Session state is cleared before STOP is sent, so after a restart the next login-info
		// message is forwarded again.
		loginInfoSent = false;
		lastTopic = null;
		Intent intent = new Intent(context, PushService.class);
		intent.setAction(ACTION_STOP);
		// STOP is also delivered through startService, so the running instance receives it in
		// onStartCommand.
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pushDispatcher = new PushDispatcher(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		Logger.d(TAG, "action==" + action);
		// A null intent, which a sticky restart delivers, or a missing action falls through to
		// register(), so the connection is re-established.
		if (intent != null && action != null) {
			if (ACTION_STOP.equals(action)) {
				unregister();
				stopSelf();
			} else if (ACTION_START.equals(action)) {
				register();
			}
		} else {
			register();
		}

		return START_STICKY;
	}

	/**
	 * 注册MQTT服务
	 */
	public final synchronized void register() {
		// The flag is set before the thread starts, so a second START while connecting only logs a
		// warning. With no host configured, the flag stays false and nothing happens.
		if (!registered) {
			if (!StringUtils.isEmpty(ItvContext
					.getParam("cn.drarito.api.config.parm.MQTT_HOST_URL"))) {
				registered = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						connectClient();
					}
				}).start();
			}
		} else {
			Logger.w(TAG, "register fail, PushService already register.");
		}
	}

	public final synchronized void unregister() {
		if (registered) {
			if (!StringUtils.isEmpty(ItvContext
					.getParam("cn.drarito.api.config.parm.MQTT_HOST_URL"))) {
				registered = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						disconnectClient();
					}
				}).start();
			}
		} else {
			Logger.w(TAG, "unregister fail, PushService don't unregister.");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void connectClient() {
		try {
			// Waits 3 seconds before connecting. An interrupt is only logged and the connection
			// still proceeds.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Passes this service twice, because it is both a Context and a PushListener.
		new PushRegistrar(this, this).register();
	}

	private void disconnectClient() {
		new PushRegistrar(this, this).unregister();
	}

	/**
	 * @return the lastTopic
	 */
	public static String getLastTopic() {
		return lastTopic;
	}

	/**
	 * @param lastTopic
	 *            the lastTopic to set
	 */
	public static void setLastTopic(String lastTopic) {
		PushService.lastTopic = lastTopic;
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Also mirrors the value into MqttManager, so both copies stay in step when this setter is
	 * used.
	 */
	public static void setConnected(boolean connected) {
		PushService.connected = connected;
		MqttManager.getInstance().setConnected(connected);
	}

	@Override
	public void onError(ClientException exception) {
		Logger.d(TAG, "PushService connectionLost");
	}

	@Override
	public void onMessage(String topic, PushMessage message) {
		Logger.d(TAG, "messageArrived " + topic + "==" + message);
		String msg = message.toString();
		if (topic.toLowerCase().contains("encrypt")) {
			String onLineTopic = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")
					+ "_encrypt";
			// The "<USER_ID>_encrypt" topic acts as a heartbeat: it triggers runHeartbeat and is
			// never decrypted.
			if (onLineTopic.equals(topic)) {
				pushDispatcher.runHeartbeat();
				return;
			}
			// decryptMessage returns null on a parse or decrypt failure, which ends handling.
			msg = decryptMessage(msg);
			if (StringUtils.isEmpty(msg)) {
				return;
			}
			// A single object is wrapped so that both payload shapes parse as an array; for
			// example, {"a":1} becomes [{"a":1}].
			if (!msg.startsWith("[")) {
				msg = "[" + msg + "]";
			}
			try {
				JsonArray arr = Json.parseArray(msg);
				for (int i = 0; i < arr.size(); i++) {
					JsonObject obj = arr.getJsonObject(i);
					// A control message ends the whole onMessage call, so any later elements in
					// the same array are not processed.
					if (handleMessage(obj, topic)) {
						return;
					}
					long createTime = obj.getLongValue("CreateTime");
					long activeEndTime = obj
							.getLongValue("ActiveEndTime");
					// A missing or non-integer IsOfflineMsg is treated as an online message.
					boolean isOfflineMsg;
					try {
						isOfflineMsg = obj
								.getIntValue("IsOfflineMsg") == 1;
					} catch (Exception e) {
						isOfflineMsg = false;
					}
					// Only the first element with a positive CreateTime is checked against the
					// seen set; for example, a resent batch whose first CreateTime is 5000 is
					// dropped whole. A CreateTime of 0 is checked only when MQTT_REPEAT_FLAG is
					// "1".
					if (i == 0 && createTime > 0
							&& receivedMsgIds.contains(createTime)) {
						Logger.d(TAG, "message break,Duplicate message");
						return;
					} else if (createTime == 0
							&& "1".equals(ItvContext
									.getParam("cn.drarito.api.config.param.MQTT_REPEAT_FLAG"))
							&& receivedMsgIds.contains(createTime)) {
						Logger.d(TAG, "check repeat,Duplicate message");
						return;
					}
					// The CreateTime is recorded before the expiry and age checks, so a dropped
					// message still counts as seen.
					receivedMsgIds.add(createTime);
					// An ActiveEndTime of 0 means the message never expires.
					if (activeEndTime > 0
							&& activeEndTime < System.currentTimeMillis()) {
						Logger.d(TAG, "message break,ActiveEndTime "
								+ activeEndTime);
						return;
					}
					// Online messages created before the app's init timestamp are stale. Offline
					// messages pass regardless of age.
					if (!isOfflineMsg && createTime > 0
							&& createTime < AppConfig.getInitTimestamp()) {
						Logger.d(TAG, "online message break" + ", initTime "
								+ AppConfig.getInitTimestamp()
								+ " , msgCreateTime " + createTime);
						return;
					}
					// A null task is skipped and the loop continues with the next element.
					Task task = pushDispatcher.createTask(obj);
					if (task != null) {
						task.run();
					}
				}
			} catch (JsonException e) {
				Logger.d(TAG, "messageArrived Error");
			}
		} else if (!TextUtils.isEmpty(msg)) {
			if (!msg.startsWith("[")) {
				msg = "[" + msg + "]";
			}
			try {
				JsonArray arr = Json.parseArray(msg);
				for (int i = 0; i < arr.size(); i++) {
					handleActionMessage(arr.getJsonObject(i), topic);
				}
			} catch (JsonException e) {
				Logger.d("itvapp", "messageArrived Error");
			}

		}
	}

	/**
	 * Returns true when obj was consumed as a control message. ErrorCode "2011" broadcasts
	 * cn.drarito.2011 unless a StbLogin login is in progress. For ITVMQTT03002, the first stb_info
	 * cancels the MqttManager timeout and forwards the server info, later ones report receipt
	 * success, and either case records the topic.
	 */
	public final boolean handleMessage(JsonObject obj, String topic) {
		if (obj.containsKey("ErrorCode")
				&& "2011".equals(obj.getString("ErrorCode"))) {
			if (!StbLogin.isLoging())
				sendBroadcast(new Intent("cn.drarito.2011"));
			return true;
		}
		if (obj.containsKey("ActionCode")
				&& "ITVMQTT03002"
						.equals(obj.getString("ActionCode"))) {
			if (!loginInfoSent && "stb_info".equals(obj.getString("a"))) {
				MqttManager.getInstance().cancelTimeout();
				TelviRix.sendServerInfo(obj.getString("username"),
						obj.getString("mcid"), obj.getString("ip"),
						obj.getIntValue("port"), obj.getString("login_server"));
				loginInfoSent = true;
			} else {
				MqttManager.getInstance().onReceiptSuccess();
			}
			setLastTopic(topic);
			return true;
		}
		return false;
	}

	/**
	 * Applies the same ITVMQTT03002 handling for unencrypted topics, but skips messages with a ver
	 * above 20190124 and reports nothing back to the caller.
	 */
	public final void handleActionMessage(JsonObject obj, String topic) {
		if (obj.containsKey("ActionCode")
				&& "ITVMQTT03002"
						.equals(obj.getString("ActionCode"))) {
			if (obj.getLongValue("ver") > 20190124) {
				// newer versions are not handled here
				return;
			}
			if (!loginInfoSent && "stb_info".equals(obj.getString("a"))) {
				MqttManager.getInstance().cancelTimeout();
				TelviRix.sendServerInfo(obj.getString("username"),
						obj.getString("mcid"), obj.getString("ip"),
						obj.getIntValue("port"), obj.getString("login_server"));
				loginInfoSent = true;
			} else {
				MqttManager.getInstance().onReceiptSuccess();
			}
			setLastTopic(topic);
		}
	}

	/**
	 * Expects a JSON object whose "content" field holds AES ciphertext. Returns the plaintext, or
	 * null if parsing or decryption fails.
	 */
	public final String decryptMessage(String message) {
		JsonObject obj = null;
		try {
			obj = Json.parseObject(message);
		} catch (JsonException e) {
			Logger.e(TAG, "parse mqtt info error");
			e.printStackTrace();
			return null;
		}
		String content = obj.getString(KEY_CONTENT);
		try {
			content = AESCoder.decrypt(content);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, "decode mqtt info error");
			return null;
		}
		return content;
	}
}
