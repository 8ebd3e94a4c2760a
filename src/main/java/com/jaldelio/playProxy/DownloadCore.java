/*
 * Runs a single background downloader that fetches offline HLS segments one at a time. start
 * launches a daemon poller thread. The poller asks OfflineTaskManager for the next runnable task,
 * checks the network against the cellular setting, and hands the task to loadTs. loadTs streams
 * one segment URL into a file in the task directory and throttles to the configured bytes per
 * second. It retries failures and records the outcome through completeDownloadTs, which saves the
 * task list. Cancellation is shared through _currentTaskId: loadTs sets it on entry,
 * cancelDownload clears it, and the copy loop stops once it reads empty.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.SystemClock;

import app.playback.HttpResponse;
import app.proxy.HttpFetcher;
import app.proxy.Logger2;
import app.proxy.NetworkUtils;
import util.StringUtils;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadCore {

    /**
     * Set on every start call. Both the poller and the completion code read it for network checks
     * and for saving tasks.
     */
    private AtomicReference<Context> _context = new AtomicReference<>();
    /**
     * start keeps this thread while it is alive and replaces it only once it has terminated.
     */
    private DownloadCore.TaskPollerThread _downloadThread = null;
    // an empty current task id means the running download has been cancelled
    private AtomicReference<String> _currentTaskId = new AtomicReference<>("");
    /**
     * When false, a mobile connection counts as no network in checkNetwork.
     */
    private AtomicBoolean _allowsCellularAccess = new AtomicBoolean(false);
    /**
     * Measured in bytes per second; Integer.MAX_VALUE means a window never fills, so downloads run
     * unthrottled.
     */
    private AtomicInteger _maxSpeed = new AtomicInteger(Integer.MAX_VALUE);

    /**
     * Written by checkNetwork and read by the poller loop to choose between downloading and
     * sleeping.
     */
    private boolean _isNetworkAvailable = false;

    /**
     * The network counts as available only when connected and, if that connection is mobile,
     * cellular access is allowed. For example, a mobile link with cellular disallowed gives false.
     */
    private void checkNetwork() {
        if (NetworkUtils.isNetworkConnected(_context.get())) {
            _isNetworkAvailable = true;
            if (NetworkUtils.isMobileConnected(_context.get()) && !_allowsCellularAccess.get()) {
                _isNetworkAvailable = false;
            }
        }
        else {
            _isNetworkAvailable = false;
        }
    }
	
	/**
	 * Records the outcome of one segment. On success the downloaded count rises by one, capped at
	 * the total, and reaching the total marks the task finished. On error the task is marked
	 * failed with code -8101. Either way the task list is saved.
	 */
	private void completeDownloadTs(OfflineTask task, long fileSize, Exception err) {
		if (err == null) {
			if (task.getTsDownloadedNum() < task.getTsTotalNum()) {
                task.setTsDownloadedNum(task.getTsDownloadedNum() + 1);
            }
			if (task.getTsDownloadedNum() == task.getTsTotalNum()) {
                task.setStatus(OfflineTaskStatus.finished);
                task.setFinishedDate(new Date());
            }
			
			// Each segment adds its body length plus a fixed per-request header allowance to the
			// traffic total.
			long downloadedTsBytes = task.getDownloadedTsBytes() + fileSize + PlayerConfig.httpHeaderBytes;
			task.setDownloadedTsBytes(downloadedTsBytes);

            // The connection type is read when the segment completes, not when its download
            // started.
            boolean isMobile = NetworkUtils.isMobileConnected(_context.get());
            if (isMobile) {
                // Only segments completed on a mobile connection add to the mobile share.
                task.setDownloadedTsBytesMobile(task.getDownloadedTsBytesMobile() + fileSize + PlayerConfig.httpHeaderBytes);
            }
			Logger2.logDebug("m3u8", String.format(Locale.US, "download ts successful(update status): %d/%d, fileSize:%d, isMobileNetwork:%b", task.getTsDownloadedNum(), task.getTsTotalNum(), fileSize, isMobile));
            Logger2.logVerbose("m3u8", String.format(Locale.US, "download traffic ts size: %d, %d, total:%d", PlayerConfig.httpHeaderBytes, fileSize, task.getDownloadedTsBytes()));
        }
        else {
            task.setProxyError(ProxyError.Create(-8101, err.toString()));
            task.setStatus(OfflineTaskStatus.failed);
            task.setFinishedDate(new Date());
            Logger2.logDebug("m3u8", "download ts failed(update status): " + err.toString());
        }
        OfflineTaskManager.saveTasks(_context.get());
	}
	
	/**
	 * Downloads the task's next segment into the task directory. Registering the task id first
	 * lets cancelDownload stop this segment. A failure is followed by up to three retries, one
	 * second apart, so there are four attempts in all before the task is failed.
	 */
	private void loadTs(OfflineTask task) {
        _currentTaskId.set(task.getTaskId());
        task.setStatus(OfflineTaskStatus.running);
        String tsUrl = OfflineTaskManager.getNextSegmentUrl(task);
		Logger2.logDebug("m3u8", String.format(Locale.US, "ready download, taskId:%s, tsUrl:%s", task.getTaskId(), tsUrl));

        int retryCount = 0;
		while (true) {
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				HttpResponse httpResponse = HttpFetcher.openResponse(tsUrl, PlayerConfig.readTimeout, 0);
				inputStream = httpResponse.stream;
				
				String fileName = StringUtils.getFileName(tsUrl);
				String filePath = OfflineTaskManager.getTaskDir(task) + "/" + fileName;
                long fileSize = httpResponse.contentLength;

                // Opening the stream truncates the file, so a retry overwrites any partial data
                // from the previous attempt.
                fileOutputStream = new FileOutputStream(filePath);
                byte[] bytes = new byte[32768];
                long currentTimeMillis = System.currentTimeMillis();
                // downloadedFileSize counts the whole segment, while downloadedSize counts only
                // the current speed window and is reset after each window.
                int downloadedFileSize = 0;
				int len;
                int downloadedSize = 0;
                while ((len = inputStream.read(bytes)) > 0) {
                    // An empty current task id means cancelDownload ran. The partial file stays on
                    // disk and the segment is not counted.
                    if (!(StringUtils.isEmpty(_currentTaskId.get()) == false)) {
                        break;
                    }
                    fileOutputStream.write(bytes, 0, len);
                    downloadedFileSize += len;
                    downloadedSize += len;
                    long now = System.currentTimeMillis();
                    long interval = now - currentTimeMillis;
                    // throttle to at most maxSpeed bytes per second
                    if (downloadedSize >= _maxSpeed.get()) {
                        // For example, with maxSpeed 65536 and two 32768-byte reads in 300 ms, the
                        // thread sleeps 700 ms, so the window spans a full second and the speed
                        // update below runs.
                        int sleepTime = 1000 - (int)interval;
                        if (sleepTime > 0) {
                            sleepQuietly(sleepTime);
                            interval += sleepTime;
                            now += sleepTime;
                        }
                    }
                    // A speed window closes after one second or when the last byte of the segment
                    // has arrived.
                    if (interval >= 1000 || downloadedFileSize == fileSize) {
                        if (StringUtils.isEmpty(_currentTaskId.get()) == false) {
                            // The multiply happens before the division, so slow rates are kept.
                            // For example, 100000 bytes in 300 ms gives 100000000 / 300 = 333333.
                            long bytesPerSecond = (long) downloadedSize * 1000L / Math.max(interval, 1L);
                            // Percentage of the segment received, used only in the log line.
                            double downloadProgress = downloadedFileSize * 100.0 / fileSize;
                            if (downloadedFileSize == fileSize) {
                                // Stretches the last window so the final rate fits the limit. The
                                // ratio is truncated before the multiply. For example, 3,000,000
                                // B/s against a 1,000,000 limit over 200 ms gives (3 - 1) * 200 =
                                // 400 ms, and the 600,000 bytes over 600 ms then report 1,000,000
                                // B/s. A ratio under 2 truncates to 0 and adds no sleep.
                                int extraSleep = (int)((int)(bytesPerSecond * 1.0 / _maxSpeed.get() - 1) * interval);
                                if (extraSleep > 0) {
                                    sleepQuietly(extraSleep);
                                    now += extraSleep;
                                    interval += extraSleep;
                                    bytesPerSecond = (long) downloadedSize * 1000L / interval;
                                }
                            }
                            task.setDownloadSpeed((int) bytesPerSecond);
                            Logger2.logVerbose("m3u8", String.format(Locale.US, "progress:%.2f%%, speed:%.3fMB/s", downloadProgress, bytesPerSecond * 1.0 / 1024 / 1024));
                        }
                        // The next window starts at the time as adjusted by any sleep above.
                        currentTimeMillis = now;
                        downloadedSize = 0;
                    }
                }

                // Closing here, inside the try, lets a close error reach the retry handling below;
                // the finally block closes the streams again.
                inputStream.close();
                fileOutputStream.close();

                if (StringUtils.isEmpty(_currentTaskId.get()) == false) {
                    // A negative content length skips the completeness check. A short body throws
                    // into the catch below and is retried like any other failure.
                    if (fileSize >= 0 && downloadedFileSize != fileSize) {
                        throw new IOException("incomplete segment: " + downloadedFileSize + "/" + fileSize);
                    }
                    completeDownloadTs(task, fileSize, null);
                }
                break;
            }
            catch (Exception ex) {
                // Once the download is cancelled, failures are neither retried nor recorded.
                if (StringUtils.isEmpty(_currentTaskId.get()) == false) {
                    if (retryCount <= 2) {
                        retryCount++;
                        Logger2.logDebug("m3u8", "download ts failed(retry " + String.valueOf(retryCount) + "): " + ex.toString());
                        sleepQuietly(1000);
                    }
                    else {
                        completeDownloadTs(task, 0, ex);
                        break;
                    }
                }
                else {
                    break;
                }
            }
            finally {
                closeQuietly(inputStream);
                closeQuietly(fileOutputStream);
            }
		}
		// Clearing the id marks that no download is running, so cancelDownload returns early until
		// the next loadTs.
		_currentTaskId.set("");
	}

    /**
     * Close errors are printed and swallowed, so cleanup in finally does not replace the exception
     * being handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative duration returns at once; an interrupt ends the sleep early and is only printed.
     */
    private void sleepQuietly(int millis) {
        if (millis < 0) return;
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Cancels the running download. An empty taskId cancels whatever is running; otherwise the id
	 * must match ignoring case. Nothing happens when no download is active.
	 */
	public void cancelDownload(String taskId) {
        if (StringUtils.isEmpty(_currentTaskId.get()))
            return;
		if (StringUtils.isEmpty(taskId)) {
            Logger2.logDebug("m3u8", "cancel download ts, taskId:" + _currentTaskId);
            _currentTaskId.set("");
        }
		else {
			String currentTaskId = _currentTaskId.get();
			if (currentTaskId.equalsIgnoreCase(taskId)) {
                Logger2.logDebug("m3u8", "cancel download ts, taskId:" + currentTaskId);
                // compareAndSet leaves the id unchanged if loadTs has moved to another task since
                // the read above.
                _currentTaskId.compareAndSet(currentTaskId, "");
            }
		}
	}

	/**
	 * loadTs reads maxSpeed on every chunk and checkNetwork reads the cellular flag for each task,
	 * so new values apply to the running downloader.
	 */
	public void setSettings(boolean allowsCellularAccess, int maxSpeed) {
        _allowsCellularAccess.set(allowsCellularAccess);
        _maxSpeed.set(maxSpeed);
		Logger2.logDebug("m3u8", String.format(Locale.US, "allowsCellularAccess:%b, maxSpeed:%,d", _allowsCellularAccess.get(), _maxSpeed.get()));
	}
	
	/**
	 * Reached through OfflineApi.resume. While a poller thread is alive, the call only updates the
	 * context; a terminated thread is replaced by a new one.
	 */
	public void start(Context context) {
        _context.set(context);
       	if (_downloadThread != null) {
            if (_downloadThread.getState() == Thread.State.TERMINATED) {
                _downloadThread = null;
            }
           	else {
                return;
            }
        }

       	// Sets the availability flag before the first task is polled.
       	checkNetwork();

        _downloadThread = new DownloadCore.TaskPollerThread("DownloadThread");
        // As a daemon, this thread does not keep the JVM alive.
        _downloadThread.setDaemon(true);
        _downloadThread.start();
       	Logger2.logDebug("m3u8", String.format(Locale.US, "start download thread, allowsCellularAccess:%b, maxSpeed:%,d", _allowsCellularAccess.get(), _maxSpeed.get()));
	}

	/**
	 * Loops forever: it picks the next runnable task and downloads one segment of it when the
	 * network allows, otherwise it sleeps one second.
	 */
	public class TaskPollerThread extends Thread {
	    public TaskPollerThread(String name) {
	        super(name);
        }

    	@Override
	    public void run() {
        	boolean firstRun = true;
            long lastLoggedTime = 0;
        	while (true) {
                OfflineTask task = null;
            	try {
                   	if (firstRun) {
                        firstRun = false;
                       	// Runs once per thread, before the first task is picked.
                       	OfflineTaskManager.adjustFileExtension(_context.get());
                    }
                   	task = OfflineTaskManager.getNextRunnableTask(_context.get());
                   	if (task != null) {
                        // The network is checked only when there is work; with no task, the flag
                        // keeps its last value.
                        checkNetwork();
                    }
                   	if (_isNetworkAvailable == false || task == null) {
                        long now = SystemClock.elapsedRealtime();
                        // Idle messages are limited to one per minute, timed on the monotonic
                        // elapsedRealtime clock.
                        if (now - lastLoggedTime > 60 * 1000) {
                           	lastLoggedTime = now;
                           	if (task == null) {
                                Logger2.logDebug("m3u8", "no task");
                            }
                           	else if (_isNetworkAvailable == false) {
                                Logger2.logDebug("m3u8", String.format(Locale.US, "unavailable network, %b, %b, %b, %b", NetworkUtils.isNetworkConnected(_context.get()), NetworkUtils.isMobileConnected(_context.get()), NetworkUtils.isWifiConnected(_context.get()), _allowsCellularAccess.get()));
                            }
                        }
                       	sleepQuietly(1000);
                    }
                   	else {
                        // Resetting around each download lets the next idle message log at once.
                        lastLoggedTime = 0;
                        loadTs(task);
                        lastLoggedTime = 0;
                    }
            	}
            	catch (Exception ex) {
                    // An exception escaping a poll or download fails the task in hand with -8101
                    // and saves the list; the loop then sleeps a second and continues.
                    if (task != null) {
                        task.setProxyError(ProxyError.Create(-8101, ex.toString()));
                        task.setStatus(OfflineTaskStatus.failed);
                        task.setFinishedDate(new Date());
                        OfflineTaskManager.saveTasks(_context.get());
                    }
                   	Logger2.logError("m3u8", "polling task failed: " + ex.toString());
                   	sleepQuietly(1000);
            	}
        	}
    	}
	}
	
	/**
	 * The only instance is the one held by InstanceHolder.
	 */
	private DownloadCore() {
	
	}
	
	/**
	 * The instance is created when this holder class is first initialized, which happens on first
	 * use through getInstance.
	 */
	public static class InstanceHolder {
		public static final DownloadCore instance = new DownloadCore();
	}
	
	public static DownloadCore getInstance() {
		return InstanceHolder.instance;
	}
}
