/*
 * Turns a stream address or media id into a local proxy play URL, and passes the proxy's log and
 * info events on to app listeners. resolvePlayUrl first copies key/value rows from a content
 * provider into PlayerConfig.serverInfo, which getPlayUrl needs for media ids. getPlayUrl then
 * initialises the native libraries, installs log and info callbacks, and asks ProxyManager to
 * build the URL. startTestMulti probes a multicast address on a background thread and shares
 * testStopped, testFinished, testThread and lock with stopTestMulti. release detaches the
 * callbacks and stops the proxy.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.playback.AbiType;
import app.playback.QualityLevel;
import app.playback.ServerInfo;
import app.proxy.InfoDispatcher;
import app.proxy.Logger2;
import app.proxy.NetworkUtils;
import util.StringUtils;

import com.jaldelio.playProxy.utils.NativeSocket;

import java.util.Locale;

public class PlayProxyManager {

	/**
	 * Last URL returned by getPlayUrl or getM3u8ProxyUrl; release resets it to empty.
	 */
	public static String playUrl = "";

	/**
	 * Lets the log callback report at most one error code per getPlayUrl call; getPlayUrl resets
	 * it to false.
	 */
	public static boolean errorRaised = false; // error

	/**
	 * startTestMulti sets this false before the probe thread starts, and the thread sets it true
	 * on exit; stopTestMulti waits for it.
	 */
	public static volatile boolean testFinished = true;

	/**
	 * Checked by the probe thread's loops; setting it true makes the thread leave its outer loop.
	 */
	public static volatile boolean testStopped = false;

	public static Thread testThread;

	/**
	 * Info code sent together with the multicast URL when a probe receives data.
	 */
	public static final int multiInfoCode = 93930;

	public static ErrorListener errorListener;

	public static InfoListener infoListener;

	/**
	 * Serializes startTestMulti and stopTestMulti; startTestMulti calls stopTestMulti while
	 * holding it, which works because Java monitors are reentrant.
	 */
	public static final Object lock = new Object();

	/**
	 * Replaces serverInfo with a fresh object, then copies each row's column 0 key and column 1
	 * value into the matching field and ignores unmatched keys. Any exception, including one from
	 * a null cursor, sets serverInfo to null, so media-id playback later returns "invalid stb".
	 * The play URL is built in both cases.
	 */
	public static String resolvePlayUrl(Context context, String url) {
		Cursor c = null;
		try {
			PlayerConfig.serverInfo = new ServerInfo();
			Uri uri = Uri.parse(PlayProxyConstants.PROVIDER_SCHEME
					+ PlayProxyConstants.AUTH_APP_AUTHORITY + "/api");
			c = context.getContentResolver().query(uri, null, null, null, null);
			String result = "";
			while (c.moveToNext()) {
				String key = c.getString(0);
				String value = c.getString(1);

				result += key + ":" + value + "\n";

				if (key
						.equalsIgnoreCase(PlayProxyConstants.AUTH_COOKIE_USER_ID)) {
					PlayerConfig.serverInfo.mainUrl = value;
				} else if (key
						.equalsIgnoreCase(PlayProxyConstants.AUTH_COOKIE_USER_TOKEN)) {
					PlayerConfig.serverInfo.backupUrl = value;
				} else if (key
						.equalsIgnoreCase(PlayProxyConstants.EXTRA_PARM_NODE_ID)) {
					PlayerConfig.serverInfo.label = value;
				} else if (key
						.equalsIgnoreCase(PlayProxyConstants.EPG_DOMAIN_KEY)) {
					PlayerConfig.serverInfo.path = value;
				} else if (key
						.equalsIgnoreCase(PlayProxyConstants.EXTRA_PARM_APP_SECRET_KEY)) {
					PlayerConfig.serverInfo.extra = value;
				}
			}

		} catch (Exception e) {
			PlayerConfig.serverInfo = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return getDefaultPlayUrl(url);

	}

	public static String getPlayUrl(String m3u8Url, QualityLevel proxyType) {
		Logger2.logDebug(
				"m3u8",
				String.format(Locale.US,
						"getPlayUrl m3u8Url:%s, proxyType:%d", m3u8Url,
						proxyType.getCode()));

		// udp and multi addresses get the full native library set; every other input only gets HLS
		// support, with m3u8Timeout set to 5 * 1000, i.e. 5000.
		if (m3u8Url.toLowerCase().startsWith("udp://")
				|| m3u8Url.toLowerCase().startsWith("multi://")) {
			try {
				ProxyManager.getInstance().initLibraries(null,
						AbiType.automatic, false);
			} catch (Exception ex) {
				Logger2.logError("m3u8", "init failed: " + ex.toString());
			}
		} else {
			try {
				ProxyManager.getInstance().initOnlyHls(null,
						AbiType.automatic);
				PlayerConfig.m3u8Timeout = 5 * 1000;
			} catch (Exception ex) {
				Logger2.logError("m3u8", "init failed: " + ex.toString());
			}
		}

		// Installed on every call and replaces any earlier listener. An error tagged
		// m3u8_err_throw carries the error code as its message; the code is parsed and reported
		// once, until errorRaised is reset. A non-numeric message makes parseInt throw inside this
		// callback.
		Logger2.setOnLogListener(new Logger2.LogListener() {
			@Override
			public void onLog(int priority, String tag, String msg) {
				if (priority == Log.ERROR) {
					if (tag == "m3u8_err_http") {
					} else if (tag == "m3u8_err_udp") {
					} else if (tag == "m3u8_err_throw") {
						if (!isErrorRaised()) {
							raiseError(Integer.parseInt(msg));
							setErrorRaised(true);
						}
					}
				} else if (priority == Log.INFO && tag == "m3u8_info_throw_BufferEnd") {
					// Records that the proxy reported the end of buffering.
					if (!PlayerConfig.bufferEnded)
						PlayerConfig.bufferEnded = true;
				}
			}
		});

		InfoDispatcher.setOnInfoListener(new InfoDispatcher.InfoListener() {
			@Override
			public void onInfo(int code, Object obj) {
				raiseInfo(code, obj);
			}
		});

		// Clears per-request state before a new URL is built: the one-shot error flag, the pending
		// URL list and the ready flag.
		errorRaised = false;
		PlayerConfig.pendingUrls.clear();
		QualityLevel p2pMode = proxyType;
		PlayerConfig.ready = false;

		// Multicast, udp and http(s) addresses go to the proxy as they are
		if (m3u8Url.toLowerCase().startsWith("udp://")
				|| m3u8Url.toLowerCase().startsWith("multi://") ||
				m3u8Url.toLowerCase().startsWith("http://")
				|| m3u8Url.toLowerCase().startsWith("https://")) {
			playUrl = ProxyManager.getInstance().buildPlayUrl(m3u8Url,
					p2pMode, false, 0, true);
			return playUrl;
		}

		// Anything else is treated as a media id
		else {
			// Media ids need server info from resolvePlayUrl; without it the literal "invalid stb"
			// is returned in place of a URL.
			if (PlayerConfig.serverInfo == null) {
				return "invalid stb";
			}

			// deviceInfo joins the device model, the app id and serverInfo.mainUrl, and
			// serverInfo.backupUrl is applied as the token before the URL is built.
			PlayerConfig.deviceInfo = String.format(Locale.US,
					"itv|android|%s|%s|%s", Build.MODEL, PlayerConfig.appId,
					PlayerConfig.serverInfo.mainUrl);
			setToken(PlayerConfig.serverInfo.backupUrl);

			String mediaId = StringUtils.padStart('0', 32, m3u8Url);
			playUrl = ProxyManager.getInstance().buildPlayUrl("mediaId://" + mediaId, p2pMode, false, 0,
					true);
			return playUrl;
		}
	}

	public static String getDefaultPlayUrl(String m3u8Url) {
		return getPlayUrl(m3u8Url, QualityLevel.RAWithLow);
	}

	public static void setToken(String token) {
		ProxyManager.getInstance().applyConfig(token);
	}

	/**
	 * Re-initialises the full native libraries and sets testStopped. If a probe thread exists, it
	 * stops the native session and waits up to 50 x 10 ms = 500 ms for testFinished. It then
	 * interrupts the thread and clears testThread without waiting again.
	 */
	public static void stopTestMulti() {
		Logger2.logDebug("m3u8", "invoke stopTestMulti()");
		synchronized (lock) {
			try {
				ProxyManager.getInstance().initLibraries(null, AbiType.automatic, false);
			} catch (Exception ex) {
				Logger2.logError("m3u8", "init failed: " + ex.toString());
			}

			testStopped = true;
			if (testThread != null) {
				Logger2.logDebug("m3u8", "stop test multi start");
				NativeSocket.stopSession(0);
				int i = 0;
				while (!testFinished && i < 50) {
					i++;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					testThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					testThread = null;
				}
				Logger2.logDebug("m3u8", "stop test multi end");
			}
		}
	}

	/**
	 * Stops any earlier probe first. Returns false, with no probe started, if the URL does not
	 * start with "multi", a multicast session is already running, or no ip or non-zero port is
	 * parsed. Otherwise it starts a daemon probe thread and returns true.
	 */
	public static boolean startTestMulti(String multiUrl) {
		Logger2.logDebug("m3u8", "invoke startTestMulti");
		synchronized (lock) {

			// 停止已开始的线程
			stopTestMulti();
			Logger2.logDebug("m3u8", "test multi url: " + multiUrl);

			if (!multiUrl.toLowerCase().startsWith("multi")) {
				Logger2.logDebug("m3u8", "multi protocol parse error, cannot test");
				return false;
			}

			// 播放中，不能测试
			if (NativeSocket.running) {
				Logger2.logDebug("m3u8", "multi playing, cannot test");
				return false;
			}

			String addr = "";
			int port = 0;
			String mcacheAddr = "";
			int mcachePort = 0;
			String bakAddr = "";
			int bakPort = 0;
			String[] cols = multiUrl.split("/"); // multi://ip:addr/port:123...
			for (int i = 0; i < cols.length; i++) {
				String multiCol = cols[i].toLowerCase();
				String[] keyval = multiCol.split(":"); // ip:addr
				if (keyval.length > 1) {
					if (keyval[0].equalsIgnoreCase("ip")) {
						addr = cols[i].substring(3);
					} else if (keyval[0].equalsIgnoreCase("port")) {
						// A non-numeric port throws NumberFormatException out of this method.
						port = Integer.parseInt(keyval[1], 10);
					} else if (keyval[0].equalsIgnoreCase("mcache")) {
						mcacheAddr = cols[i].substring(7);
					} else if (keyval[0].equalsIgnoreCase("mcacheport")) {
						mcachePort = Integer.parseInt(keyval[1], 10);
					} else if (keyval[0].equalsIgnoreCase("bakip")) {
						bakAddr = cols[i].substring(6);
					} else if (keyval[0].equalsIgnoreCase("bakport")) {
						bakPort = Integer.parseInt(keyval[1], 10);
					}
				}
			}

			if (addr.equalsIgnoreCase("") || port == 0) {
				Logger2.logDebug("m3u8", "multi protocol parse error, cannot test");
				return false;
			}

			// Copied into final locals so the anonymous thread can read them.
			final String hostName = addr;
			final int portNum = port;
			final String backupHost = bakAddr;
			final int backupPort = bakPort;
			// Reset before the thread starts so that stopTestMulti sees a running probe and the
			// thread's loops run.
			setTestFinished(false);
			setTestStopped(false);
			testThread = new Thread(new Runnable() {
				@Override
				public void run() {


					Logger2.logDebug("m3u8", "start test multi");

					// Each outer pass opens a native session. The inner loop sleeps 100 ms per
					// check while no bytes arrive, for up to testTimeout / 100 + 1 checks; for
					// example, a testTimeout of 3000 allows 31 checks.
					outer:
					while (!isTestStopped()) {
						NativeSocket.startSession(hostName, portNum, "", 0, backupHost, backupPort, PlayerConfig.testTimeout);
						poll:
						while (true) {
							int i = 0;
							while (true) {
								// Once stopped, the wait is skipped, the checks below fail, and
								// continue outer ends the thread through its loop condition.
								if (NativeSocket.bytesReceived == 0 && !isTestStopped()) {
									if (i < PlayerConfig.testTimeout / 100 + 1) {
										try {
											Logger2.logDebug("m3u8", "test multi(no data)");
											Thread.sleep(100);
											i++;
											continue;
										} catch (InterruptedException e) {
											e.printStackTrace();
											continue;
										}
									}

									// host still ready: keep waiting for data with a fresh counter
									if (NativeSocket.tryBackupOnError("2001")) {
										break;
									}
								}

								// Data arrived: the URL is reported once with multiInfoCode and
								// the probe ends.
								if (NativeSocket.bytesReceived > 0) {
									raiseInfo(multiInfoCode, multiUrl);
									break poll;
								}
								// no data: open the session again
								try {
									Thread.sleep(100);
									continue outer;
								} catch (InterruptedException e) {
									e.printStackTrace();
									continue outer;
								}
							}
						}
						// Reached only after data has been reported through break poll.
						break;
					}
					// Lets stopTestMulti stop waiting.
					setTestFinished(true);
				}
			});

			// As a daemon, a probe that never finishes does not keep the process alive.
			testThread.setDaemon(true);
			testThread.setName("test multi");
			testThread.start();
			return true;
		}
	}

	public static boolean isErrorRaised() {
		return errorRaised;
	}

	/**
	 * Each setter returns the value it assigned.
	 */
	public static boolean setErrorRaised(boolean errorRaised) {
		return PlayProxyManager.errorRaised = errorRaised;
	}

	public static boolean setTestFinished(boolean testFinished) {
		return PlayProxyManager.testFinished = testFinished;
	}

	public static boolean isTestStopped() {
		return testStopped;
	}

	public static boolean setTestStopped(boolean testStopped) {
		return PlayProxyManager.testStopped = testStopped;
	}

	/**
	 * Detaches the two callbacks that getPlayUrl installs, clears playUrl and stops the proxy;
	 * errorListener and infoListener stay set.
	 */
	public static void release() {
		Logger2.setOnLogListener(null);
		InfoDispatcher.setOnInfoListener(null);
		playUrl = "";
		ProxyManager.getInstance().stopProxy();
	}

	public static void setOnErrorListener(ErrorListener listener) {
		PlayProxyManager.errorListener = listener;
	}

	public interface ErrorListener {
		void onError(int errorCode);
	}

	/**
	 * Does nothing when no listener is set. The listener runs on the calling thread, such as the
	 * log callback's thread.
	 */
	public static void raiseError(int errorCode) {
		if (PlayProxyManager.errorListener != null) {
			Logger2.logDebug(
					"m3u8",
					String.format(Locale.US, "raised error:%d", errorCode));
			PlayProxyManager.errorListener.onError(errorCode);
		}
	}

	public static void setOnInfoListener(InfoListener listener) {
		PlayProxyManager.infoListener = listener;
	}

	public interface InfoListener {
		void onInfo(int attribute, Object value);
	}

	/**
	 * Also called from the probe thread, so the listener may run off the main thread.
	 */
	public static void raiseInfo(int attribute, Object value) {
		if (PlayProxyManager.infoListener != null) {
			Logger2.logDebug(
					"m3u8",
					String.format(Locale.US, "raised info:%d", attribute));
			PlayProxyManager.infoListener.onInfo(attribute, value);
		}
	}

	/**
	 * A bitrateIndex of -1 means default quality, and in that case a tsProxyType of 0 is raised to
	 * 1. A non-negative index picks the QualityLevel constant named Bitrate plus the index; for
	 * example, 2 gives Bitrate2, and valueOf throws IllegalArgumentException if no such constant
	 * exists.
	 */
	public static String getM3u8ProxyUrl(String m3u8Url, int bitrateIndex,
                                         int tsProxyType) {
		Logger2.logDebug(
				"m3u8",
				String.format(Locale.US,
						"getPlayUrl m3u8Url:%s, bitrateIndex:%d, tsProxyType:%d",
						m3u8Url, bitrateIndex, tsProxyType));
		if (bitrateIndex == -1 && tsProxyType == 0) {
			Logger2.logDebug("m3u8", "tsProxyType 0 -> 1");
			tsProxyType = 1;
		}

		QualityLevel defaultP2pMode = QualityLevel.RAWithLow;
		QualityLevel p2pMode = bitrateIndex > -1 ? QualityLevel
				.valueOf("Bitrate" + String.valueOf(bitrateIndex))
				: defaultP2pMode;

		String p2pUrl = getPlayUrl(m3u8Url, p2pMode);

		String ip = NetworkUtils.getLocalIp();
		String url = p2pUrl.replaceFirst("127.0.0.1", ip) + "&localIp=" + ip;
		url += "&tsProxyType=" + String.valueOf(tsProxyType);
		Logger2.logDebug("m3u8", String.format(Locale.US, "m3u8Proxy url:%s", url));
		playUrl = url;
		return url;
	}

}
