/*
 * Static entry point for offline downloads. Class initialization prepares the HLS proxy and
 * installs two decoded keys into M3u8Utils. addTask fetches a chosen variant playlist, converts it
 * to an offline form, saves both playlist copies and registers the task. Fetch and parse failures
 * come back as a ProxyError on the returned task rather than as exceptions. Every other public
 * call except the progress query first runs resume, which loads the task store and starts the
 * DownloadCore poller, and then delegates to OfflineTaskManager.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import error.ProxyException;
import app.playback.AbiType;
import app.proxy.Logger2;
import util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OfflineApi {
	
	static {
		// Runs once, when the class is first used. Any failure is only logged, and the key fields
		// stay null if it happens before they are set.
		try {
            ProxyManager.getInstance().initOnlyHls(null, AbiType.automatic);
			PlayerConfig.connectTimeout = 10000;
			LocalKeyParser localKeyParser = new LocalKeyParser();
			// The native strings are Base64 text. The decoded bytes go to M3u8Utils as the primary
			// and secondary keys.
			_keyHttp = Base64.decode(localKeyParser.getKeyHttp(), Base64.DEFAULT);
			_keyHttps = Base64.decode(localKeyParser.getKeyHttps(), Base64.DEFAULT);


			M3u8Utils.setPrimaryKey(OfflineApi._keyHttp);
			M3u8Utils.setSecondaryKey(OfflineApi._keyHttps);
		}
		catch (Exception e) {
			Logger2.logError("m3u8", "init failed: " + e.toString());
		}
	}
	
	/**
	 * Builds and registers a task synchronously and returns it either way. Check getProxyError on
	 * the result: -8004 for a 508 status, -8001 for an empty playlist or a missing bitrate, -8003
	 * for no segments, and -8002 for a duplicate id.
	 */
	public static OfflineTask addTask(Context context,
			String m3u8Url, int bitrateIndex, String param,
			int platformCode, int appVersionCode, int channelCode, String deviceId, int appId, String taskSaveDir) {
		Logger2.logDebug("m3u8", String.format(Locale.US, "received addTask m3u8Url:%s, bitrateIndex:%d", m3u8Url, bitrateIndex));
		resume(context);

		int index = m3u8Url.indexOf("?");
		String m3u8MasterUrl = m3u8Url;
		if (index > -1) {
			m3u8MasterUrl = m3u8MasterUrl.substring(0, index);
		}

		m3u8MasterUrl += "?pt=2&dt=3&ra=1";
		if (m3u8MasterUrl.toLowerCase().startsWith("https://")) {
			m3u8MasterUrl += "&https=1";
		}
		Logger2.logDebug("m3u8", String.format(Locale.US, "download m3u8Url:%s", m3u8MasterUrl));

		// For example, platform 1, version 20, channel 3, app 7, device d and param p give
		// android_1_20_3_7_d_|p.
		String taskParam = "android_" + String.valueOf(platformCode) + "_" + appVersionCode + "_" + channelCode + "_" +
				appId + "_" + deviceId + "_|" + param;

		PlayProxy.setUserAgent("userId");

		OfflineTask task = new OfflineTask();

		String m3u8IndexUrl = "";
		String m3u8OnlineContent = "";
		String m3u8OfflineContent = "";
		try {
			// Each step uses the previous result. A failure leaves the later strings empty, and
			// the check below turns that into an error.
			m3u8IndexUrl = M3u8Utils.getStreamVariant(m3u8MasterUrl, bitrateIndex).first;
			m3u8OnlineContent = M3u8Utils.loadPlaylist(m3u8IndexUrl, taskParam).first;
			m3u8OfflineContent = M3u8Utils.toOfflinePlaylist(m3u8OnlineContent, taskParam);
		}
		catch (ProxyException ex) {
			int statusCode = ex.getCode();
			// Only a 508 status gets its own code; other statuses fall through to -8001 below.
			if (statusCode == 508) {
				task.setProxyError(ProxyError.Create(-8004));
			}
			Logger2.logDebug("m3u8", "request m3u8 failed, http status code: " + String.valueOf(statusCode));
		}
		catch (Exception ex) {
			Logger2.logDebug("m3u8", "request m3u8 or parse m3u8 failed: " + ex.toString());
		}

		if (StringUtils.isEmpty(m3u8IndexUrl) || StringUtils.isEmpty(m3u8OnlineContent) || StringUtils.isEmpty(m3u8OfflineContent)) {
			if (task.getProxyError() == null) {
				task.setProxyError(ProxyError.Create(-8001));
			}
		}
		else {
			// The variant URL must carry a numeric bitrate parameter. Otherwise the task is
			// returned with -8001.
			int bitrate;
			try {
				bitrate = Integer.parseInt(StringUtils.getQueryParam(m3u8IndexUrl, "bitrate"));
			}
			catch (NumberFormatException ex) {
				Logger2.logDebug("m3u8", "parse bitrate failed: " + ex.toString());
				task.setProxyError(ProxyError.Create(-8001));
				return task;
			}
			// The task id joins the resource id and the numeric bitrate. For example, resource r
			// at bitrate 800000 gives r|800000, so the same resource at another bitrate is a
			// separate task.
			String resourceId = StringUtils.toResourceId(StringUtils.getFileName(m3u8IndexUrl));
			List<String> tsUrls = M3u8Utils.parseSegmentUrls(m3u8OnlineContent);
			task.setTaskId(String.format(Locale.US, "%s|%d", resourceId, bitrate));
			task.setM3u8MasterUrl(m3u8MasterUrl);
			task.setM3u8IndexUrl(m3u8IndexUrl);
			task.setResourceId(resourceId);
			task.setBitrateIndex(bitrateIndex);
			task.setBitrate(bitrate);
			task.setCreatedDate(new Date());
			task.setFinishedDate(null);
			// The total comes from the online playlist's segment list; DownloadCore counts
			// completed segments against it.
			task.setTsTotalNum(tsUrls.size());
			task.setTsDownloadedNum(0);
			task.setStatus(OfflineTaskStatus.ready);
			task.setSaveDir(taskSaveDir);
			task.setProxyError(null);
			task.setTsTasks(null);
			if (task.getProxyError() == null) {
				if (task.getTsTotalNum() == 0) {
					task.setProxyError(ProxyError.Create(-8003));
				}
				else if (OfflineTaskManager.hasTask(context, task.getTaskId())) {
					task.setProxyError(ProxyError.Create(-8002));
				}
			}
		}

		if (task.getProxyError() == null) {
			synchronized (OfflineApi.class) {
				if (OfflineTaskManager.hasTask(context, task.getTaskId())) {
					task.setProxyError(ProxyError.Create(-8002));
				}
				else {
					String taskDir = OfflineTaskManager.getTaskDir(task);
					// Both playlist copies are written to the task directory before the task is
					// added to the manager.
					OfflineTaskManager.saveString(m3u8OnlineContent, taskDir + "/online");
					OfflineTaskManager.saveString(m3u8OfflineContent, taskDir + "/offline");
					OfflineTaskManager.addTask(context, task);
				}
			}
		}
		
		return task;
	}
	
	/**
	 * Receives the task from addTaskAsync, including one that carries a ProxyError.
	 */
	public interface AddTaskCompletion {
        void completionHandler(OfflineTask offlineTask);
    }

    public static void addTaskAsync(final Context context,
                                    final String m3u8Url, final int bitrateIndex, final String param,
                                    final int platformCode, final int appVersionCode, final int channelCode, final String deviceId, final int appId, final String taskSaveDir,
                                    final AddTaskCompletion listener) {
        // Runs addTask on an AsyncTask background thread. The result goes to the listener in
        // onPostExecute, which runs on the main thread.
        new AsyncTask<String, Integer, OfflineTask>() {
            protected OfflineTask doInBackground(String... params) {
                return addTask(context, m3u8Url, bitrateIndex, param, platformCode, appVersionCode, channelCode, deviceId, appId, taskSaveDir);
            }

            protected void onPostExecute(OfflineTask task) {
                if (listener != null) {
                    listener.completionHandler(task);
                }
            }
        }.execute("");
    }
	
	@Deprecated
	public interface AdjustFileExtensionHandler {
        void progress(double progress);
        void success();
        void error(Exception ex);
    }
	
	@Deprecated
    private static void adjustFileExtensionAsync(final Context context, final AdjustFileExtensionHandler listener) {
        new AsyncTask<String, Double, Exception>() {

        	public Exception failure = null;
        	
        	protected Exception doInBackground(String... params) {

        		Thread thread = new Thread(new Runnable() {
        			@Override
        			public void run() {
	        			try {
	        				OfflineTaskManager.adjustFileExtension(context);
	        			}
	        			catch (Exception ex) {
	        				failure = ex;
	        			}
        			}
        		});
        		thread.setDaemon(true);
        		thread.setName("adjust file extension manager");
        		thread.start();
        		
        		while (true) {
        			if (thread.isAlive()) {
        				Double progress = OfflineTaskManager.getProgress(context);
                        publishProgress(progress);
        				try {
        					Thread.sleep(100);
        				} catch (InterruptedException e) {
        					e.printStackTrace();
        				}
        			}
        			else {
        				break;
        			}
        		}
        		
                return failure;
            }

            protected void onProgressUpdate(Double... progress) {
                if (listener != null) {
                    listener.progress(progress[0]);
                }
            }
            
            protected void onPostExecute(Exception failure) {
                if (listener != null) {
                	if (failure == null) {
                		listener.success();
                	}
                	else {
                		listener.error(failure);
                	}
                }
            }
        }.execute("");
    }
	
	public static List<OfflineTask> getAllTasks(Context context) {
		resume(context);
		return OfflineTaskManager.getTasks(context);
	}
	
	public static OfflineTask getTask(Context context, String taskId) {
		resume(context);
		return OfflineTaskManager.getTaskById(context, taskId);
	}
	
	public static void pauseTask(Context context, String taskId) {
		Logger2.logDebug("m3u8", String.format(Locale.US, "received pauseTask:%s", taskId));
		resume(context);
		OfflineTask task = OfflineTaskManager.getTaskById(context, taskId);
		OfflineTaskManager.pauseTask(context, task);
	}
	
	public static void removeAllTasks(Context context) {
		Logger2.logDebug("m3u8", String.format(Locale.US, "received removeAllTasks"));
		resume(context);
		OfflineTaskManager.removeAllTasks(context);
	}
	
	/**
	 * Called on the main thread once the background removal has returned.
	 */
	public interface RemoveTaskCompletion {
        void completionHandler();
    }

    public static void removeAllTasksAsync(final Context context, final RemoveTaskCompletion listener) {
        new AsyncTask<Void, Void, Void>() {
        	
            protected Void doInBackground(Void... params) {
                removeAllTasks(context);
                return null;
            }

            protected void onPostExecute(Void x) {
                if (listener != null) {
                    listener.completionHandler();
                }
            }
        }.execute();
    }
	
	public static void removeTask(Context context, String taskId) {
		Logger2.logDebug("m3u8", String.format(Locale.US, "received removeTask:%s", taskId));
		resume(context);
		OfflineTask task = OfflineTaskManager.getTaskById(context, taskId);
		OfflineTaskManager.removeTask(context, task);
	}
	
	public static void removeTaskAsync(final Context context, final String taskId, final RemoveTaskCompletion listener) {
        new AsyncTask<Void, Void, Void>() {
        	
            protected Void doInBackground(Void... params) {
                removeTask(context, taskId);
                return null;
            }

            protected void onPostExecute(Void x) {
                if (listener != null) {
                    listener.completionHandler();
                }
            }
        }.execute();
    }
	
	/**
	 * Loads the task store and starts the downloader if it is not already running.
	 */
	public static void resume(Context context) {
		resume(context, null);
	}
	
	public static void resumeTask(Context context, String taskId) {
		Logger2.logDebug("m3u8", String.format(Locale.US, "received resumeTask:%s", taskId));
		resume(context);
		OfflineTask task = OfflineTaskManager.getTaskById(context, taskId);
		OfflineTaskManager.resumeTask(context, task);
	}
	
	/**
	 * A non-positive maxSpeed means no limit and becomes Integer.MAX_VALUE. The settings reach
	 * DownloadCore before resume, so a newly started poller uses them.
	 */
	public static void setSettings(Context context, boolean allowsCellularAccess, int maxSpeed) {
        if (maxSpeed <= 0) {
            maxSpeed = Integer.MAX_VALUE;
        }
        Bundle settings = new Bundle();
        settings.putBoolean("allowsCellularAccess", allowsCellularAccess);
        settings.putInt("maxSpeed", maxSpeed);
        DownloadCore.getInstance().setSettings(allowsCellularAccess, maxSpeed);
        resume(context, settings);
	}
	
	/**
	 * Every public entry point leads here, so the store is loaded before the downloader thread can
	 * poll it.
	 */
	private static void resume(Context context, Bundle settings) {
		OfflineTaskManager.ensureLoaded(context);
		DownloadCore.getInstance().start(context);
	}
	
	/**
	 * Only reads progress; unlike the other calls, it does not run resume.
	 */
	public static double getAdjustFileExtensionProgress(Context context) {
        return OfflineTaskManager.getProgress(context);
    }
	
	/**
	 * Set only by the static initializer above. With no initializer of their own, they keep the
	 * values it assigned.
	 */
	private static byte[] _keyHttp;
	private static byte[] _keyHttps;
}
