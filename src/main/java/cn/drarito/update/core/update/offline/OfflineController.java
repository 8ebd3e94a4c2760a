/*
 * Opens the package scan dialog and wires its callbacks: choosing a file closes the dialog and
 * installs that path through UpgradeHandler, while cancelling resets the shared AppState. release
 * drops the dialog's media receiver.
 */
package cn.drarito.update.core.update.offline;

import android.content.Context;

import app.upgrade.UpgradeHandler;
import cn.drarito.update.core.api.bean.ItvPackage;

import config2.AppState;

public class OfflineController {

	public Context context=null;
	public PackageScanDialog scanner=null;
	public OfflineController(Context c){
		context=c;
	}
	
	public void release(){
		if(scanner!=null){
			try{
				scanner.unregisterReceiver();
			}catch(IllegalArgumentException e){
				// receiver was already unregistered when the dialog closed
			}
			scanner=null;
		}
	}
	
	public void show(){
		if(context!=null){
			scanner=new PackageScanDialog(context);
			scanner.showPackages(new FileListView.OnPackageSelectedListener() {
				@Override
				public void onReset() {
					AppState.instance.reset();
				}
				@Override
				public void onPackageSelected(String path) {
					// Closing first stops the media receiver and dismisses the dialog before the
					// install starts.
					scanner.close();
					UpgradeHandler handler=new UpgradeHandler(context);
					ItvPackage itv=new ItvPackage();
					itv.setSignature("4");
					handler.installFromPath(path, itv);
				}
			});
		}
	}
}
