/*
 * Keeps the offline download tasks in memory and saves them to SharedPreferences. They are stored
 * as a Java-serialized, Base64 string prefixed by the data version and "|". Task-list methods call
 * ensureLoaded first, so the list is read lazily. Changes happen under lock and end with
 * saveTasks. Each task's files live under saveDir/resourceId/bitrate, where playlist text is
 * DES-encrypted with storageKey through saveString/loadString. Scheduling prefers running tasks
 * over ready ones. A dataVersion of 0 makes adjustFileExtension strip file extensions once, and
 * that pass drives getProgress.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.proxy.CryptoUtils;
import app.proxy.Logger2;
import util.StringUtils;

public class OfflineTaskManager {
	/**
	 * 0 means stored segment files still need their extensions stripped. It becomes 1 after that
	 * pass, or when the store starts empty.
	 */
	public static int dataVersion = 0;
	/**
	 * Null until ensureLoaded runs, after which it is shared by every method here.
	 */
	public static List<OfflineTask> tasks = null;
	// 24字节存储密钥（占位）
	public static byte[] storageKey = new byte[24];

	/**
	 * Progress counters filled only by adjustFileExtension and read by getProgress.
	 */
	public static int totalTsCount = 0;
	public static int downloadedTsCount = 0;
	/**
	 * Guards the task list and task state changes. ensureLoaded synchronizes on the class instead.
	 */
	public static final Object lock;

	static {
		lock = new Object();
		Logger2.logDebug("m3u8", "OTask constructor");
	}

	public static void addTask(Context context, OfflineTask task) {
		ensureLoaded(context);

		synchronized (lock) {
			// Duplicate IDs are found case-insensitively; a duplicate is logged and not added.
			if (!hasTask(context, task.getTaskId())) {
				Logger2.logDebug("m3u8", String.format(Locale.US, "add task: %s", task.getTaskId()));

				tasks.add(task);
				saveTasks(context);
			}
			else {
				Logger2.logDebug("m3u8", String.format(Locale.US, "add task(exists): %s", task.getTaskId()));
			}
		}
	}

	/**
	 * 调整文件扩展名
	 * @param context App上下文
	 * @throws Exception
	 */
	public static void adjustFileExtension(Context context) throws Exception {
		ensureLoaded(context);

		synchronized (lock) {
			// 如果是已经处理过了,不需要再处理
			if (dataVersion > 0) {
				return;
			}

			try {
				Logger2.logDebug("m3u8", "adjust file extension start");
				downloadedTsCount = 0;
				totalTsCount = 0;

				int tasksCount = tasks.size();
				for (int i = 0; i < tasksCount; i++) {
					OfflineTask task = tasks.get(i);
					// Each task adds its downloaded segment count plus 2 to the estimate; for
					// example, 10 downloaded gives 12.
					totalTsCount += task.getTsDownloadedNum() + 2;
				}

				for (int i = 0; i < tasksCount; i++) {
					OfflineTask task = tasks.get(i);
					String taskDir = getTaskDir(task);
					File taskDirFile = new File(taskDir);
					if (!taskDirFile.exists() || !taskDirFile.isDirectory()) {
						continue;
					}

					File[] tsFiles = taskDirFile.listFiles();
					for (int f = 0; f < tsFiles.length; f++) {
						File tsFile = tsFiles[f];
						if (!tsFile.exists() || !tsFile.isFile()) {
							continue;
						}

						String path = tsFile.getPath();
						// An empty extension strips the suffix. A file is renamed only when its
						// path changes, but every file is counted.
						String newPath = StringUtils.changeFileExtension(path, "");
						if (!path.equalsIgnoreCase(newPath)) {
							tsFile.renameTo(new File(newPath));
						}

						downloadedTsCount++;
					}
				}

				// The version is set and saved only after the whole pass. An exception leaves it
				// 0, so the pass runs again on the next call.
				dataVersion = 1;
				saveTasks(context);
				Logger2.logDebug("m3u8", String.format(Locale.US, "adjust file extension start finish, file num:%d/%d", downloadedTsCount, totalTsCount));
			}
			catch (Exception e) {
				Logger2.logDebug("m3u8", "adjustFileExtension failed: " + e.toString());
			}
		}
	}

	/**
	 * Does not take lock itself; addTask calls it while holding lock.
	 */
	public static boolean hasTask(Context context, String taskId) {
		ensureLoaded(context);

		int tasksCount = tasks.size();
		for (int i = 0; i < tasksCount; i++) {
			OfflineTask task = tasks.get(i);
			if (task.getTaskId().equalsIgnoreCase(taskId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Deletes depth-first, children before their directory. Errors are logged, not thrown.
	 */
	public static void deleteFileOrFolder(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return;
			}

			if (file.isFile()) {
				file.delete();
			}
			else if (file.isDirectory()) {
				File[] fileList = file.listFiles();
				for (int i = 0; i < fileList.length; i++) {
					deleteFileOrFolder(fileList[i].getAbsolutePath());
				}
				file.delete();
			}
		}
		catch (Exception e) {
			Logger2.logDebug("m3u8", String.format(Locale.US, "deleteFileOrFolder(%s) failed: %s", path, e.toString()));
		}
	}

	public static double getProgress(Context context) {
		ensureLoaded(context);

		// A finished pass reports 1.0.
		if (dataVersion > 0) {
			return 1.0;
		}

		if (totalTsCount == 0) {
			return 0;
		}

		double progress = downloadedTsCount * 1.0 / totalTsCount;
		// Capped so the pass never shows complete before dataVersion is set; for example, 12 of 12
		// files reports 0.9999.
		if (progress > 0.9999) {
			progress = 0.9999;
		}
		return progress;
	}

	public static List<OfflineTask> getTasks(Context context) {
		ensureLoaded(context);
		return tasks;
	}

	public static OfflineTask getNextRunnableTask(Context context) {
		ensureLoaded(context);

		synchronized (lock) {
			int tasksCount = tasks.size();
			for (int i = 0; i < tasksCount; i++) {
				OfflineTask task = tasks.get(i);
				// First pass: running tasks that still have segments left. The second pass below
				// does the same for ready tasks.
				if (task.getStatus() != OfflineTaskStatus.running || task.getTsDownloadedNum() >= task.getTsTotalNum()) {
					continue;
				}

				if (task.getTsTasks() == null || task.getTsTasks().size() == 0) {
					// The segment list is rebuilt from the encrypted "online" playlist when
					// absent. A failed read gives "", an empty list, and another reload on the
					// next call.
					String m3u8 = loadString(getTaskDir(task) + "/online");
					List<String> tsTasks = M3u8Utils.parseSegmentUrls(m3u8);
					task.setTsTasks(tsTasks);
				}

				return task;
			}

			for (int i = 0; i < tasksCount; i++) {
				OfflineTask task = tasks.get(i);
				if (task.getStatus() != OfflineTaskStatus.ready || task.getTsDownloadedNum() >= task.getTsTotalNum()) {
					continue;
				}

				if (task.getTsTasks() == null || task.getTsTasks().size() == 0) {
					String m3u8 = loadString(getTaskDir(task) + "/online");
					List<String> tsTasks = M3u8Utils.parseSegmentUrls(m3u8);
					task.setTsTasks(tsTasks);
				}

				return task;
			}
		}

		return null;
	}

	public static String getNextSegmentUrl(OfflineTask task) {
		synchronized (lock) {
			// The next segment's index equals the downloaded count. tsTasks must already be
			// filled, as getNextRunnableTask does, and the index must be in range.
			return task.getTsTasks().get(task.getTsDownloadedNum());
		}
	}

	public static OfflineTask getTaskById(Context context, String taskId) {
		ensureLoaded(context);

		synchronized (lock) {
			int tasksCount = tasks.size();
			for (int i = 0; i < tasksCount; i++) {
				OfflineTask task = tasks.get(i);
				if (task.getTaskId().equalsIgnoreCase(taskId)) {
					return task;
				}
			}

			return null;
		}
	}

	/**
	 * Creates the directory as a side effect, even when called from removeTaskFiles just before
	 * deletion.
	 */
	public static String getTaskDir(OfflineTask task) {
		String taskDir = task.getSaveDir() + "/" + task.getResourceId() + "/" + String.valueOf(task.getBitrate());

		File taskDirFile = new File(taskDir);
		if (!taskDirFile.exists()) {
			taskDirFile.mkdirs();
		}

		return taskDir;
	}

	public static synchronized void ensureLoaded(Context context) {
		// The null check makes loading happen once per process. The class-level lock keeps
		// concurrent first callers from loading twice.
		if (tasks == null) {
			loadTasks(context);
			Logger2.logDebug("m3u8", String.format(Locale.US, "OTask loaded tasks(%d), version:%d", tasks.size(), dataVersion));
		}
	}

	public static String loadString(String path) {
		String out = "";
		try {
			FileInputStream fs = new FileInputStream(path);
			String filebuffer = StringUtils.readString(fs);
			// Any read or decrypt failure returns "".
			out = CryptoUtils.decryptDesBase64(filebuffer, storageKey);
		}
		catch (Exception e) {
			Logger2.logDebug("m3u8", "loadString failed: " + e.toString());
		}

		return out;
	}

	public static void loadTasks(Context context) {
		try {
			SharedPreferences sharedPrefs = context.getSharedPreferences("com.jaldelio.playProxy.offlineTasks", Context.MODE_PRIVATE);
			String tasksData = sharedPrefs.getString("tasks", "");
			if (StringUtils.isEmpty(tasksData)) {
				tasks = new ArrayList<OfflineTask>();

				// An empty store has no old files to migrate, so it starts at version 1.
				dataVersion = 1;
			} else {
				// Stored form is "version|base64". Without a single "|", the version is 0 and the
				// whole string is read as Base64.
				String[] tmpArr = tasksData.split("\\|");
				if (tmpArr.length == 2) {
					dataVersion = Integer.parseInt(tmpArr[0], 10);
					tasksData = tmpArr[1];
				} else {
					dataVersion = 0;
				}

				byte[] bytes = Base64.decode(tasksData, Base64.DEFAULT);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
				tasks = (List<OfflineTask>) objectInputStream.readObject();
				objectInputStream.close();
				byteArrayInputStream.close();
			}
		} catch (Exception e) {
			// Corrupt data falls back to an empty list; dataVersion keeps whatever was already
			// set.
			tasks = new ArrayList<OfflineTask>();
			Logger2.logDebug("m3u8", "loadTasks failed: " + e.toString());
		}
	}

	public static void pauseTask(Context context, OfflineTask task) {
		ensureLoaded(context);

		if (task == null) {
			return;
		}

		synchronized (lock) {
			// Finished and failed tasks are left as they are. Other states become paused and their
			// download is cancelled.
			if (task.getStatus() == OfflineTaskStatus.finished || task.getStatus() == OfflineTaskStatus.failed) {
				return;
			}

			Logger2.logDebug("m3u8", String.format(Locale.US, "pause task: %s", task.getTaskId()));

			task.setStatus(OfflineTaskStatus.paused);
			DownloadCore.getInstance().cancelDownload(task.getTaskId());
			saveTasks(context);
		}
	}

	public static void removeAllTasks(Context context) {
		ensureLoaded(context);

		synchronized (lock) {
			Logger2.logDebug("m3u8", "remove all tasks");
			// A null ID cancels every download.
			DownloadCore.getInstance().cancelDownload(null);

			int tasksCount = tasks.size();
			for (int i = 0; i < tasksCount; i++) {
				OfflineTask task = tasks.get(i);
				removeTaskFiles(task);
			}

			tasks.clear();
			saveTasks(context);
		}
	}

	public static void removeTask(Context context, OfflineTask task) {
		ensureLoaded(context);

		if (task == null) {
			return;
		}

		synchronized (lock) {
			Logger2.logDebug("m3u8", String.format(Locale.US, "remove task: %s", task.getTaskId()));
			// Removal relies on OfflineTask equality, not on the ID.
			tasks.remove(task);
			DownloadCore.getInstance().cancelDownload(task.getTaskId());
			removeTaskFiles(task);
			saveTasks(context);
		}
	}

	public static void removeTaskFiles(OfflineTask task) {
		deleteFileOrFolder(getTaskDir(task));
		removeEmptyResourceDir(task);
	}

	public static void removeEmptyResourceDir(OfflineTask task) {
		String resourceDir = task.getSaveDir() + "/" + task.getResourceId();

		try {
			File vodCacheDirectory = new File(resourceDir);
			if (vodCacheDirectory.exists()
					&& vodCacheDirectory.isDirectory()
					&& vodCacheDirectory.listFiles().length == 0) {
				// The resource directory is deleted only when no other bitrate directory remains.
				vodCacheDirectory.delete(); // 将空的目录删除
			}
		} catch (Exception e) {
			Logger2.logDebug("m3u8", String.format(Locale.US, "removeVodCacheDirectoryEmpty(%s) failed: %s", resourceDir, e.toString()));
		}
	}

	public static void resumeTask(Context context, OfflineTask task) {
		ensureLoaded(context);

		if (task == null) {
			return;
		}

		synchronized (lock) {
			// Paused, ready and failed tasks can be resumed.
			if (task.getStatus() == OfflineTaskStatus.running
					|| task.getStatus() == OfflineTaskStatus.finished) {
				// 如果任务已开始,或完成了,则不处理
				return;
			}

			Logger2.logDebug("m3u8", String.format(Locale.US, "resume task: %s", task.getTaskId()));

			for (OfflineTask item : tasks) {
				// The first running task is demoted to ready, so the resumed task is picked first
				// by getNextRunnableTask.
				if (item.getStatus() == OfflineTaskStatus.running) {
					item.setStatus(OfflineTaskStatus.ready);
					break;
				}
			}

			task.setStatus(OfflineTaskStatus.running);
			saveTasks(context);
		}
	}

	public static boolean saveString(String content, String path) {
		boolean succeed = false;
		try {
			// Writes the encrypted text as UTF-8 and returns false on any failure.
			String encryptedContent = CryptoUtils.encryptDesBase64(content, storageKey);
			File file = new File(path);
			FileOutputStream fs = new FileOutputStream(file);
			byte[] buffer = encryptedContent.getBytes("UTF-8");
			fs.write(buffer);
			fs.close();
			succeed = true;
		}
		catch (Exception e) {
			Logger2.logDebug("m3u8", "saveString failed: " + e.toString());
			succeed = false;
		}

		return succeed;
	}

	public static void saveTasks(Context context) {
		synchronized (lock) {
			try {
				ByteArrayOutputStream boutStream = new ByteArrayOutputStream();
				ObjectOutputStream objOutStream = new ObjectOutputStream(boutStream);

				objOutStream.writeObject(tasks);
				byte[] buffer = boutStream.toByteArray();
				// Base64.DEFAULT may insert line breaks, which the decoder in loadTasks accepts.
				// The "|" prefix is never part of the Base64 output.
				String tasksData = Base64.encodeToString(buffer, Base64.DEFAULT);
				tasksData = String.valueOf(dataVersion) + "|" + tasksData;

				objOutStream.close();
				boutStream.close();

				SharedPreferences sharedPrefs = context.getSharedPreferences("com.jaldelio.playProxy.offlineTasks", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("tasks", tasksData);
				// commit() writes synchronously, so the store is updated before this call returns.
				editor.commit();
			} catch (Exception e) {
				Logger2.logDebug("m3u8", "saveTasks failed: " + e.toString());
			}
		}
	}
}
