/*
 * Shows a dialog listing package files found on mounted storage and keeps the list current as
 * media is mounted or ejected. showPackages opens the dialog, registers the media receiver and
 * starts a background thread that walks scanRoot through fileFilter. Each match is posted to
 * ScanHandler, which adds it to the FileListView on the handler's thread, and a final message sets
 * the result title. currentScan, guarded by the dialog's own lock, marks the one scan whose
 * messages still count, so a rescan silences the older thread.
 */
package cn.drarito.update.core.update.offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cn.drarito.update.tool.SystemUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import util.StringUtils;

public class PackageScanDialog implements Runnable, DialogInterface.OnCancelListener{
	public static final String[] extensions = {"zip","img","imgs"};
	/** Where removable storage is mounted; every folder below it is scanned. */
	public static String scanRoot = "/mnt";
	public Context context = null;
	public AlertDialog dialog = null;
	public FileListView listView = null;
	public ScanHandler handler = null;
	public boolean loaded=false;
	private Thread currentScan = null;

	public PackageScanDialog(Context context){
		if(!SystemUtil.isSDAvailable()){
			String tips=StringUtils.translateByLocale(context, "external_storage_device_available");
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
		}
		this.context=context;
		listView = new FileListView(context);
		handler = new ScanHandler(this);
		createDialog();
	}
	
	/**
	 * Searched with Arrays.binarySearch, so the entries must stay in sorted order; only the first
	 * character of a lowercased name is compared against them.
	 */
	public static final String[] excludedPrefixes = {"$","."};
	public static String[] getExcludedPrefixes() {
		return excludedPrefixes;
	}
	// under /mnt/sdcard only the external card is scanned; files must be packages and not hidden
	public FileFilter fileFilter = new FileFilter(){
		@Override
		public boolean accept(File f) {
			if (f == null) {
				return false;
			}
			
			String path = f.getAbsolutePath();
			// /mnt/sdcard itself must pass so the walk can reach its external_sdcard folder; other
			// folders beneath it without that name are dropped, and directories outside
			// /mnt/sdcard all pass.
			if(f.isDirectory()){
				boolean external=false;
				if(path.startsWith("/mnt/sdcard", 0)){
					if(path.equals("/mnt/sdcard")){
						external=true;
					}else{
						if(path.indexOf("/external_sdcard")>=0)
							external=true;
					}
					return external?true:false;
				}else{
					return true;
				}
			}

			if(path.startsWith("/mnt/sdcard", 0)){
				// The path already starts with /mnt/sdcard, so the substring can never sit at
				// index 0; the test amounts to requiring it anywhere in the path.
				if(path.indexOf("/external_sdcard")<=0)
					return false;
			}

			String name = f.getName();
			if (name == null || name.length() < 4) {
				return false;
			}
			String tmpName = name.toLowerCase(Locale.ENGLISH);
			if(java.util.Arrays.binarySearch(
					getExcludedPrefixes(), 
					tmpName.substring(0,1))>=0){
				return false;
			}
			boolean accepted = false;
			for (String ext : getExtensions()) {
				if (tmpName.endsWith(ext)) {
					accepted = true;
					break;
				}
			}
			return accepted;
		}
		
	};

	public static String[] getExtensions() {
		return extensions;
	}

	public final void createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		String title=StringUtils.translateByLocale(context, "title_list");
		builder.setTitle(title);
		builder.setMessage(null);
		builder.setView(listView);
		builder.setCancelable(true);

		dialog = builder.create();
		// TYPE_SYSTEM_ALERT puts the dialog above other windows even when context is not an
		// Activity; it needs the system alert window permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setOnCancelListener(this);
	}

	public void close() {
		unregisterReceiver();
		if(dialog!=null){
			dialog.dismiss();
		}
	}

	public final void updateTitle() {
		int count = listView.getCount();
		String titleStart=StringUtils.translateByLocale(context, "title_list_result_start");
		String titleEnd=StringUtils.translateByLocale(context, "title_list_result_end");
		String title = titleStart+String.valueOf(count) + titleEnd;
		dialog.setTitle(title);
		listView.updateHeader(count);
	}

	public final void scanDirectory(File dir) {
		if (dir == null || dir.isFile()) {
			return;
		}

		File[] files = dir.listFiles(fileFilter);
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					scanDirectory(file);
				} else {
					long modified = file.lastModified();
					Object[] obj = { file.getName(), file.getAbsolutePath(),
							new Date(modified) };
					// Checked under the same lock the receiver takes when it swaps scans and
					// clears queued messages, so a stale thread can't slip a message in after the
					// clear. The return leaves only this directory; parent calls keep walking, but
					// every later file fails the same check.
					synchronized (this) {
						if (currentScan != Thread.currentThread()) {
							return;
						}
						Message msg = handler.obtainMessage(1, obj);
						handler.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Only the first batch drops the loading header and grows the list to two thirds of the screen
	 * height, divided first: 1000 px gives 1000/3*2 = 666.
	 */
	public final void onFilesFound(Object[] objs){
		listView.addFiles(objs);
		if (!loaded) {
			listView.updateHeader(1);
			ViewGroup.LayoutParams p = listView.getLayoutParams();
			p.height = context.getResources().getDisplayMetrics().heightPixels / 3 * 2;
			listView.setLayoutParams(p);
			loaded = true;
		}
	}

	

	public static class ScanHandler extends Handler{
		
		/**
		 * Held weakly so queued messages don't keep the dialog alive; the no-argument Handler
		 * constructor binds to the creating thread's Looper, so the dialog must be built on a
		 * thread that has one.
		 */
		public WeakReference<PackageScanDialog> owner=null;
		
		public ScanHandler(PackageScanDialog owner){
			this.owner=new WeakReference<PackageScanDialog>(owner);
		}
		// 1: a file was found, 2: the scan has finished
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			PackageScanDialog s = this.owner.get();
			if(s != null){
				switch(msg.what){
				case 1:
					s.onFilesFound((Object[])msg.obj);
					break;
				case 2:
					PackageScanDialog.refreshTitle(s);
					break;
				}
			}
		}
	}
	
	public static void refreshTitle(PackageScanDialog s){
		s.updateTitle();
	}
	
	public BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Mount and eject are handled alike: the list is cleared and a fresh scan replaces the
			// current one, and queued messages are removed inside the lock so nothing from the
			// older scan lands in the emptied list.
			if (StringUtils.equalsIgnoreCase(action, Intent.ACTION_MEDIA_MOUNTED)) {
				getListView(PackageScanDialog.this).refresh();
				Thread t = new Thread(PackageScanDialog.this);
				synchronized (PackageScanDialog.this) {
					currentScan = t;
					handler.removeMessages(1);
					handler.removeMessages(2);
				}
				t.start();
			} else if (StringUtils.equalsIgnoreCase(action, Intent.ACTION_MEDIA_EJECT)) {
				getListView(PackageScanDialog.this).refresh();
				Thread t = new Thread(PackageScanDialog.this);
				synchronized (PackageScanDialog.this) {
					currentScan = t;
					handler.removeMessages(1);
					handler.removeMessages(2);
				}
				t.start();
			}
		}
	};
	
	public static FileListView getListView(PackageScanDialog s){
		return s.listView;
	}
	
	public final void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("file");
		context.registerReceiver(mediaReceiver, filter);
	}
	
	public void unregisterReceiver(){
		context.unregisterReceiver(mediaReceiver);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		listView.reset();
		unregisterReceiver();
	}

	@Override
	public void run() {
		scanDirectory(new File(scanRoot));
		// Only the scan that is still current posts the finished message, so the title always
		// counts the latest listing.
		synchronized (this) {
			if (currentScan == Thread.currentThread()) {
				Message msg = handler.obtainMessage(2);
				handler.sendMessage(msg);
			}
		}
	}
	
	public void showPackages(FileListView.OnPackageSelectedListener l){
		dialog.show();
		registerReceiver();
		String title = StringUtils.translateByLocale(context, "title_list_status");
		dialog.setTitle(title);
		listView.setOnPackageSelectedListener(l);
		Thread scanThread=new Thread(this);
		// currentScan is set before start so the new thread passes its own checks from its very
		// first file.
		synchronized (this) {
			currentScan = scanThread;
		}
		scanThread.start();
		if(!SystemUtil.isSDAvailable()){
			String tips=StringUtils.translateByLocale(context, "external_storage_device_available");
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
		}
	}
}
