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
            itvPackage.setErrorMessage(e.getErrorMessage(context));
            itvPackage.setInstallStatus(InstallStatus.INSTALL_ERROR);
        }
        return itvPackage;
    }

    @Override
    public void onPostExecute(ItvPackage pkg) {
        super.onPostExecute(pkg);

        if (dialog != null) {
            dialog.dismiss();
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

        if (itvPackage.getUpgradeType() == 1) {
            showLaterButton = AppState.Settings2.remindLaterEnabled;
        }
        AppState.dialogManager.setShowLater(showLaterButton);

        itvPackage.setJson(json.toString());
        
        boolean checkExist = AppState.packageManager.checkExist(context, itvPackage);
        UpgradeLog.info(TAG, "requestPackageInfo  checkExist: " + checkExist);
        
        if (checkExist) {
        	
            itvPackage.setInstallStatus(InstallStatus.INSTALL_EXIST);
            
        } else {
        	
        	boolean isOverVersion = AppState.packageManager.isNewerVersion(AppState.Settings2.currentVersion, itvPackage.getVersion());
        	
        	if(isOverVersion){
        		itvPackage.setInstallStatus(InstallStatus.INSTALL_REQUEST);
        	}else{
        		itvPackage.setInstallStatus(InstallStatus.INSTALLED);
        	}          
        }

        return itvPackage;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        this.cancel(true);
        callback.onResult(null);
        UpgradeLog.debug(TAG, "ota package request cancel");
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        dialog = AppState.dialogManager.getRequestDialog();

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
