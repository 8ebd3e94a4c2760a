/*
 * Receives a UDP stream through native methods, copies it into a ring of 128 preallocated byte
 * arrays and watches packet loss. startListening builds the ring, starts native reception on a
 * daemon thread and blocks until the native side reports it is initialized. onData is then fed
 * chunks and fills the ring block by block. On each completed block it reads the native byte
 * counters, computes loss rates and reports throughput to ProxyManager. stopListening advances a
 * generation counter and resets all static state, so a listener thread from an earlier session
 * logs nothing about its exit.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.Uri;

import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyManager;
import com.jaldelio.playProxy.model.SpeedInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.playback.AbiType;

import app.proxy.Clock;
import app.proxy.Logger2;
import util.StringUtils;

public class NativeSocketW {
	/**
	 * The ring itself; copies into it are made while holding the list's lock, and stopListening
	 * empties it, which makes onData stop copying.
	 */
	public static ArrayList<byte[]> buffers = new ArrayList<byte[]>();
	public static int packetSize = 1316;
	public static int bufferCount = 128;
	/**
	 * 42112 bytes per block, exactly 224 units of 188 bytes, so writeOffset reaches bufferSize
	 * exactly and never overshoots it.
	 */
	public static int bufferSize = 1316 * 32;
	public static int writeOffset;
	public static int writeIndex;
	public static Thread listenThread;
	/**
	 * Incremented by every stopListening; a listener thread compares it with the value it captured
	 * at start to decide whether to report its exit code.
	 */
	public static int generation = 0;
	public static long lastReceivedBytes = 0;
	public static long lastLostBytes = 0;
	/**
	 * Number of consecutive one-second intervals that had any loss; an interval without loss
	 * resets it to 0.
	 */
	public static int lossStreak = 0;
	public static boolean firstPacketReceived = false;
	public static long firstPacketTime = 0;
	/**
	 * Zero until the first block completes; after that, the start time of the current statistics
	 * interval.
	 */
	public static long statsTime = 0;
	public static long bytesSinceStats = 0;

	private static native int startUdp(int port, int length);
	private static native int startUdpM(String ip, int port, int maxTimeoutMs, String savePath);
	private static native int stopUdp(int code);
	private static native int stopUdpM(int code);
	public static native long getReceivedBytes();
	public static native long getLostBytes();
	public static native int setInitialize();
	public static native String getLocalIp();
	public static native String getLocalIp2();
	public static native String getLocalIp3();
	public static native boolean getInitialized();
	private static native int getSpeed(String domain, String path, int port, SpeedInfo speedInfo);
	
	/**
	 * Copies whole 188-byte units only, so bytes past the last multiple of 188 are dropped: a
	 * 1316-byte chunk gives 7 units, and so does a 1400-byte one.
	 */
	public static void onData(byte[] data, int dataLength) {
		long time_interval = 0;
		long current_time = 0;
		
		current_time = Clock.now();
		// First-packet delay is measured from firstPacketTime, which the listener thread sets just
		// before startUdpM; it is logged only when that start time is set.
		if (!firstPacketReceived) {
			firstPacketReceived = true;
			time_interval = (int) (current_time - firstPacketTime);
			if (firstPacketTime > 0) {
				Logger2.logDebug("m3u8", String.format(Locale.US, "received first package: %d ms", (int) time_interval));
				Logger2.logInfo("m3u8_info_throw_MultiDelay", String.valueOf(time_interval));
			}
		}
        
		// 写入缓存
		int packetCount = dataLength / 188;
		int idx = 0;
		while (idx < packetCount) {
			synchronized (buffers) {
				// The ring is empty after stopListening, so the loop stops here, including on the
				// unit right after the launch-loss check below stops listening.
				if (buffers.isEmpty()) {
					break;
				} 
				
				System.arraycopy(data, idx * 188, buffers.get(writeIndex), writeOffset, 188);
			}
			writeOffset = writeOffset + 188;
			// Block full: move to the next array, wrapping from 127 back to 0, so the oldest block
			// is overwritten in place.
			if (writeOffset == bufferSize) {
				writeIndex ++;
				if (writeIndex > bufferCount - 1) {
					writeIndex = 0;
				}
				writeOffset = 0;
				blockCount++;
				
				long receivedBytes = NativeSocketW.getReceivedBytes();
				long lostBytes = NativeSocketW.getLostBytes();
				bytesSinceStats += bufferSize;
				// The first completed block only records the baseline counters and checks loss
				// since start; its bytes are left out of the throughput count.
				if (statsTime == 0) {
					statsTime = current_time;
					bytesSinceStats = 0;
					lastReceivedBytes = receivedBytes;
					lastLostBytes = lostBytes;
					
					// 判断 buffer 丢包情况
					if (lostBytes > 0) {
						// Lost share of all expected bytes, e.g. 50 lost and 950 received give
						// 0.05, logged as 5.00%.
						float lostRate = (lostBytes * 1.f) / (receivedBytes + lostBytes);
						Logger2.logWarn("m3u8", String.format(Locale.US, "launched lost rate: %.2f%%", lostRate * 100));
						if (lostRate >= PlayerConfig.udpLostRate) {
							Logger2.logWarn("m3u8", "launched lost rate over the threshold");
							Logger2.logError("m3u8_err_udp", String.valueOf(-111));
							NativeSocketW.stopListening(100);
						}
					} else {
						Logger2.logWarn("m3u8", "launched lost rate: 0.00%");
					}
				} else if (current_time - statsTime > 1000) {
					ProxyManager.getInstance().recordLatency((int) bytesSinceStats);
					statsTime = current_time;
					bytesSinceStats = 0;
					Logger2.logVerbose("m3u8", String.format(Locale.US, "received: %.2f MB", receivedBytes * 1.f / 1024 / 1024));
					// 判断 buffer 丢包情况
					long diffReceivedBytes = receivedBytes - lastReceivedBytes;
					long diffLostBytes = lostBytes - lastLostBytes;
					if (diffLostBytes > 0) {
						// Uses the change since the previous report, so it rates only the latest
						// interval and not the whole session.
						float lostRate = (diffLostBytes * 1.f) / (diffLostBytes + diffReceivedBytes);
						lossStreak++;
						ProxyManager.getInstance().setBufferRatio(lostRate);
						// Either one interval over the rate threshold or udpStraightLost lossy
						// intervals in a row ends native reception; -999 is one of the codes the
						// listener thread tells apart.
						if (lostRate >= PlayerConfig.udpLostRate || lossStreak >= PlayerConfig.udpStraightLost) {
							stopUdpM(-999);
						}
					} else {
						ProxyManager.getInstance().setBufferRatio(0);
						lossStreak = 0;
					}
					lastReceivedBytes = receivedBytes;
					lastLostBytes = lostBytes;
				}	
			}
			
			idx++;
		}
	}
	
	// 通过异步线程启动 udp 服务
	public static void startListening(final String ip, final int port, final int maxTimeoutMs) {
		// Proceeds only while ProxyManager's requesting flag is set and clears it, so a repeated
		// call returns at once; stopping the old session first also advances generation before the
		// new thread captures it.
		if (ProxyManager.getInstance().requesting) {
			ProxyManager.getInstance().requesting = false;
			stopListening(100);
		} else {
			return;
		}

		// Waits for the previous receiver thread to return before the ring is rebuilt.
		if (null != listenThread) {
			try {
                listenThread.join();
                listenThread = null;
            } catch (InterruptedException e) {
            	listenThread = null;
            	e.printStackTrace();
            }
		}
		
		// Allocates 128 blocks of 42112 bytes, about 5.4 MB, for each session.
		buffers.clear();
		for (int i = 0; i < bufferCount; i++) {
			byte[] buffer = new byte[bufferSize];
			buffers.add(buffer);
		}
		
		NativeSocketW.setInitialize();
		
		listenThread = new Thread(new Runnable() {
	        @Override
	        public void run() {
      			int returnCode = 0;
      			int thisGeneration = 0;
	            try {
	            	thisGeneration = generation;
	            	Logger2.logDebug("m3u8", String.format(Locale.US, "udp listen start, ip:%s, port:%d", ip, port));
					if (null == PlayerConfig.CONFIG_SAVE_PATH) {
						Logger2.logError("m3u8_err_udp", "-555");
						return;
					}
					firstPacketTime = Clock.now();
					firstPacketReceived = false;
	            	returnCode = startUdpM(ip, port, maxTimeoutMs, PlayerConfig.CONFIG_SAVE_PATH);
            		Logger2.logDebug("m3u8", String.format(Locale.US, "udp listen stopped, returnCode:%d", returnCode));
            		
            		// A thread whose session was ended by stopListening logs nothing; the current
            		// one reports its code, adding a second code only if at least one block was
            		// filled.
            		if (thisGeneration == generation) {
	            		if (returnCode == 0) {
							Logger2.logError("m3u8_err_udp", "0");
							if (blockCount > 0) {
								Logger2.logError("m3u8_err_throw", "2002");
							}
			            } else if (returnCode == -999) {
	            			Logger2.logError("m3u8_err_udp", String.valueOf(returnCode));
							if (blockCount > 0) {
								Logger2.logError("m3u8_err_throw", "2003");
							}
	            		} else if (returnCode == 100) {
	            			// 丢包过多, do nothing
				    	} else {
							Logger2.logError("m3u8_err_udp", String.valueOf(returnCode));
							if (blockCount > 0) {
								Logger2.logError("m3u8_err_throw", "2004");
							}
	            		}
            		}
		        } catch (Exception e) {
		        	Logger2.logDebug("m3u8", String.format(Locale.US, "udp listen failed, err:%s", e.toString()));
		        	Logger2.logError("m3u8_err_udp", "-1");
		        }
	        }
	    });
		listenThread.setDaemon(true);
		listenThread.setName("udp receiver");
		listenThread.start();

		// Blocks the caller, polling every 100 ms, until the native side reports it is
		// initialized; skipped when no save path is set, since the thread then returns without
		// starting.
		while (PlayerConfig.CONFIG_SAVE_PATH != null && !getInitialized()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Also called from onData with 100 when launch loss is too high, the code the listener thread
	 * treats as needing no report.
	 */
	public static void stopListening(int error) {
		generation++;
		
		Logger2.logDebug("m3u8", "ready stop udp");
		stopUdpM(error);
		
		synchronized (buffers) {
			buffers.clear();
		}
		writeOffset = 0;
		writeIndex = 0;
		blockCount = 0;
		lastReceivedBytes = 0;
		lastLostBytes = 0;
		lossStreak = 0;
		statsTime = 0;
		bytesSinceStats = 0;
		firstPacketReceived = false;
		firstPacketTime = 0;
	}

	public static int blockCount = 0;
	public static SpeedInfo probeSpeed(Context context, String url, AbiType abi, boolean onlyHls) {
		String host = "";
		String path = "";
		int port = 80;
		String query = "";
		SpeedInfo speedInfo = new SpeedInfo();
		try {
			Uri uri = Uri.parse(url);
			host = uri.getHost();
			port = uri.getPort();
			if (port < 0) {
				port = 80;
			}
			path = uri.getPath();
			query = uri.getQuery();
			if (query != null) {
				// An empty query keeps its "?" so the path sent matches the URL as given.
				if("".equals(query)){
					path += "?";
				}else {
					path += "?" + query;
				}
			}
			if (StringUtils.isEmpty(path)) {
				path = "/";
			}

			// The native libraries are loaded before the native speed call is made.
			ProxyManager.getInstance().initLibraries(context, abi, onlyHls);
			getSpeed(host, path, port, speedInfo);
		} catch (Exception e) {
			Logger2.logDebug("m3u8", "measureSpeed failed: " + e);
		}
		return speedInfo;
	}

	private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Writes run in order on one background thread, so the caller never waits on file I/O.
	 */
	public static void writeDataAsync(final byte[] data) {
		// The array is not copied, so the caller must leave it unchanged until the queued write
		// has run.
		writeExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Logger2.logFile.write(data, 0, data.length);
					Logger2.logVerbose("m3u8", String.format(Locale.US, "received: %d", data.length));
				} catch (IOException exp) {
					exp.printStackTrace();
				}
			}
		});
	}
}
