/*
 * Deletes files under a pushed directory, either all of them or those whose names contain a given
 * text; directories themselves are left in place.
 */
package app.push;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.StringUtils;
import json.JsonObject;

public class FileCleanTask extends BaseTask {

	public FileCleanTask(Context context, JsonObject params) {
		super(context, params);
	}
	
	/**
	 * Recursive walk: returns an empty list when the root is null or lacks read or write access,
	 * the root itself when it is a file, and otherwise the files found in it and in accessible
	 * subdirectories.
	 */
	public static List<File> listFiles(File dir) {
		List<File> filePaths = new ArrayList<File>();
		if (dir == null || !dir.canWrite() || !dir.canRead()) {
			return filePaths;
		}
		
		if (dir.isFile()) {
			filePaths.add(dir);
			return filePaths;
		}
		
		String[] files = dir.list();
		for (String file : files) {
			File f = new File(dir, file);
			if (f.isFile()) {
				filePaths.add(f);
			} else {
				filePaths.addAll(listFiles(f));
			}
		}
		return filePaths;
	}

	@Override
	public void run() {
		String dir = params.getString("Directory");
		String files = params.getString("Files");
		File root = new File(dir);
		List<File> filePaths = listFiles(root);
		for (File file : filePaths) {
			if ("*".equals(files) || StringUtils.isEmpty(files)) {
				file.delete();
			} else {
				// Plain substring match: Files "log" removes both "app.log" and "logcat.txt".
				if (file.getName().contains(files)) {
					file.delete();
				}
			}
		}
	}

	@Override
	public void cancel() {
		
	}
}
