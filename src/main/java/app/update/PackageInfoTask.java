/*
 * Fetches update package information from the update server in the background and decides what the
 * device should do with it. onPreExecute shows the shared dialog holder. doInBackground calls
 * requestPackageInfo with mode 0, and onPostExecute dismisses the dialogs and passes the package
 * to the callback. An UpdateException becomes a package carrying the error text and INSTALL_ERROR,
 * so a completed run passes a package rather than null; onCancel is where null is reported.
 */
package app.update;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.drarito.update.core.api.bean.ItvPackage;

import org.json.JSONObject;

import config2.AppState;
import app.http.HttpClient;
import app.update.text.ExceptionType;
import app.update.text.InstallStatus;
import errors.BusinessError;
import errors.NetworkError;
import errors.UpdateException;
import update.dialog.DialogHolder;
import upgrade.UpgradeLog;

public class PackageInfoTask extends AsyncTask<String, Integer, ItvPackage> implements DialogInterface.OnCancelListener {

    public static final String TAG = "itvUpgrade";

    public Context context = null;
    public Callback callback = null;
    public DialogHolder dialog = null;

    public interface Callback {
        void onResult(ItvPackage itvPackage);
    }

    public PackageInfoTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public ItvPackage doInBackground(String... params) {
        ItvPackage itvPackage = null;
        try {
            itvPackage=requestPackageInfo(0);
        } catch (UpdateException e) {
            itvPackage=new ItvPackage();
            itvPackage.setMsg(e.getErrorMessage(context));
            itvPackage.setTask(InstallStatus.INSTALL_ERROR);
        }
        return itvPackage;
    }

    @Override
    public void onPostExecute(ItvPackage pkg) {
        super.onPostExecute(pkg);

        if (dialog != null) {
            dialog.dismissAll();
        }

        callback.onResult(pkg);
    }

    public ItvPackage requestPackageInfo(int updateMode) throws NetworkError, BusinessError {
        ItvPackage itvPackage = null;
        UpgradeLog.info(TAG, "update mode : " + String.valueOf(updateMode));
        //请求OTA服务器获取更新包信息
        HttpClient request=new HttpClient();
        JSONObject json = request.request(String.valueOf(updateMode));

        //解析JSON对象，生成 itvPackage 对象
        itvPackage = ItvPackage.fromJson(json);
        if (itvPackage == null) {
            throw new BusinessError(ExceptionType.ExcBis, "package_info_request_fail");
        }

        //是否显示“稍后提醒”
        boolean showLaterButton = false;

        // The remind-later button is offered only for packages whose necessary value is 1 and only
        // when the setting allows it; every other case clears it.
        if (itvPackage.getNecessary() == 1) {
            showLaterButton = AppState.Settings2.remindLaterEnabled;
        }
        AppState.dialogManager.setRemindLater(showLaterButton);

        // Stores the raw server JSON in the package's new-version field.
        itvPackage.setNewVersion(json.toString());
        
        boolean checkExist = AppState.upgradeChecker.isUpgradeNeeded(context, itvPackage);
        UpgradeLog.info(TAG, "requestPackageInfo  checkExist: " + checkExist);
        
        // Order of checks: isUpgradeNeeded wins and gives INSTALL_EXIST; otherwise a version
        // differing from the current one gives INSTALL_REQUEST, and an equal one gives INSTALLED.
        if (checkExist) {
        	
            itvPackage.setTask(InstallStatus.INSTALL_EXIST);
            
        } else {
        	
        	boolean isOverVersion = AppState.upgradeChecker.isVersionDifferent(AppState.Settings2.currentVersion, itvPackage.getVersion());
        	
        	if(isOverVersion){
        		itvPackage.setTask(InstallStatus.INSTALL_REQUEST);
        	}else{
        		itvPackage.setTask(InstallStatus.INSTALLED);
        	}          
        }

        return itvPackage;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) keeps onPostExecute from delivering a result, so null is reported here to
        // tell the caller the request was abandoned.
        this.cancel(true);
        callback.onResult(null);
        UpgradeLog.debug(TAG, "ota package request cancel");
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        dialog = AppState.dialogManager.getDialogHolder();

        if (dialog != null && !dialog.isShowing()) {
            dialog.showAll();
        }
    }
}
