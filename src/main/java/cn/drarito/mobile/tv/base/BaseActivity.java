/*
 * Base activity that localises every screen and fixes its text size. The saved language under the
 * preference key "language" wraps the context in attachBaseContext, and checkLanguage applies it
 * again in onCreate and onResume, falling back to LocaleUtil.getAppLanguage when nothing is saved.
 * getResources forces the font scale to 1 on each call. Permission results for four request codes
 * show a toast on denial, and a subclass hook runs after the local push storage grant.
 */
package cn.drarito.mobile.tv.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import config.AppConfig;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.utils.LocaleUtil;

import java.util.Locale;

import util.StringUtils;

public class BaseActivity extends FragmentActivity {
    public final static String TAG = "itvapp";
    public final static int CAMERA_PERMISSION_REQUEST_CODE = 1004;// 权限请求码
    public final static int MICROPHONE_PERMISSION_REQUEST_CODE = 1005;// 权限请求码
    public final static int STORAGE_PERMISSION_REQUEST_CODE = 1006;// 权限请求码
    public final static int LOCAL_PUSH_STORAGE_PERMISSION_REQUEST_CODE = 1009;// 权限请求码

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // Camera, microphone and storage results are handled here only and not passed on
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // Only the first result is checked; an empty array shows no toast.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_tips_camera),Toast.LENGTH_SHORT).show();
                }
                return;
            case MICROPHONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permiission_tips_micro),Toast.LENGTH_SHORT).show();
                }
                return;
            case STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_tips_storage),Toast.LENGTH_SHORT).show();
                }
                return;
            // Unlike the cases above, this one breaks and so reaches super. The hook runs only
            // when a first result exists and is granted, so an empty result array, as from a
            // cancelled request, triggers neither the toast nor the hook.
            case LOCAL_PUSH_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.perimission_local_push_no_permission),Toast.LENGTH_SHORT).show();
                } else if (grantResults.length > 0) {
                    onStoragePermissionSuccess();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hook for subclasses, called after the local push storage permission is granted.
     * It does nothing by default.
     */
    public void onStoragePermissionSuccess(){}

    /**
     * Runs before onCreate, so the locale-wrapped context is in place before any resource is
     * loaded; a saved language wins over the one LocaleUtil.getAppLanguage supplies.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        String language = AppPreferences.getInstance(newBase).getString("language", "");
        Context context ;
        if(!StringUtils.isEmpty(language)) {
            context = LocaleUtil.setAppLocale(newBase, language);
        } else {
            context = LocaleUtil.setAppLocale(newBase, LocaleUtil.getAppLanguage(newBase));
        }
        super.attachBaseContext(context);
    }

    /**
     * AppConfig.language takes the saved value before any check. With locale switching off, "zh"
     * is forced whatever was saved. Otherwise the saved value is applied only if it matches an
     * allowed language-only available locale (one with an empty country): "en" is always allowed,
     * while "th", "my" and "zh" need their AppConfig flags on. For example, a saved "th" with
     * thaiEnabled false matches nothing, so no locale is applied.
     */
    public void checkLanguage() {
        String language = AppPreferences.getInstance(this).getString("language", "");
        if (!StringUtils.isEmpty(language)) {
            AppConfig.language = language;
            if(!AppConfig.localeSwitchEnabled) {
                LocaleUtil.setAppLocale(this, "zh");
                AppConfig.setLanguage("zh");
                return;
            }
            for (Locale locale : Locale.getAvailableLocales()) {
                String localeLanguage = locale.getLanguage();
                if(StringUtils.isEmpty(locale.getCountry()) && ("en".equals(localeLanguage) ||
                        (AppConfig.thaiEnabled && "th".equals(localeLanguage)) ||
                        (AppConfig.burmeseEnabled && "my".equals(localeLanguage)) ||
                        (AppConfig.chineseEnabled && "zh".equals(localeLanguage)))
                        && AppConfig.language.equals(localeLanguage)) {
                    LocaleUtil.setAppLocale(this, localeLanguage);
                    AppConfig.setLanguage(localeLanguage);
                }
            }
        } else {
            language = LocaleUtil.getAppLanguage(this);
            LocaleUtil.setAppLocale(this, language);
            AppConfig.setLanguage(language);
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration configuration = res.getConfiguration();
            if (configuration != null) {
                // The Configuration is changed in place and pushed back with updateConfiguration,
                // so the system font size never scales the text; once the scale is 1, later calls
                // skip the update.
                if (configuration.fontScale != 1) {    //非默认值
                    configuration.fontScale = 1;
                    res.updateConfiguration(configuration, res.getDisplayMetrics());
                }
            }
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLanguage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on each resume, so a language saved while another screen was in front
        // takes effect on return.
        checkLanguage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
