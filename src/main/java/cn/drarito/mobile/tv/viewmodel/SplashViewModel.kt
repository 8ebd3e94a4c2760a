/*
 * Runs startup steps for the splash screen: it reads feature flags from manifest meta-data, picks
 * the app locale from the saved or system language, stores a random shorts user id once, and
 * publishes the cached advert. The language choice reads the flags that initFromManifest writes
 * into AppConfig, so calling initFromManifest first lets the manifest values take effect. Apart
 * from the advert, all state lives in AppConfig and AppPreferences.
 */
package cn.drarito.mobile.tv.viewmodel

import adverts.AdInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import config.AppConfig
import cn.drarito.mobile.tv.utils.AdvertLoader
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import util.StringUtils
import java.util.Locale
import java.util.UUID

/**
 * 开屏页 ViewModel，负责管理开屏页相关的业务逻辑，如广告加载、语言检测、用户 ID 创建等。
 */

class SplashViewModel: BaseModel() {
    private val _adLiveData = MutableLiveData<AdInfo>()
    val adLiveData: MutableLiveData<AdInfo> get() = _adLiveData

    /**
     * 检测和切换APP语言
     */
    fun checkLanguage(context: Context){
        val preferences = AppPreferences.getInstance(context)
        val savedLanguage = preferences.getString("language", "")
        val configuration = context.resources.configuration
        // A saved language takes precedence over the system language; it is copied to
        // AppConfig.language before the locale is chosen.
        if (!StringUtils.isEmpty(savedLanguage)) { // 存在配置里面的语言
            //设置成缓存语言
            AppConfig.language = savedLanguage
            // With switching off, the saved value is not used for the locale: Chinese is applied,
            // and any exception while applying it retries with English.
            if(!AppConfig.localeSwitchEnabled){ //不支持选择语言时固定使用中文，失败则用英语
                try {
                    val locale = Locale("zh")
                    configuration.locale = locale
                    AppConfig.setLanguage(configuration.locale.language)
                    context.resources.updateConfiguration(configuration, null)
                }catch (e:Exception){
                    val locale = Locale("en")
                    configuration.locale = locale
                    AppConfig.setLanguage(configuration.locale.language)
                    context.resources.updateConfiguration(configuration, null)
                }
                return
            }
            val locales = Locale.getAvailableLocales()
            for (item in locales) {
                val language = item.language
                val contry = item.country
                // Only locales without a country, such as a bare en, are considered. A locale is
                // applied only when it is English or an enabled Thai, Burmese or Chinese language
                // and also equals the saved language; otherwise the configuration keeps its
                // current locale.
                if (!StringUtils.isEmpty(contry)) continue
                if (("en" == language || (AppConfig.thaiEnabled && "th" == language) || (AppConfig.burmeseEnabled && "my" == language) || (AppConfig.chineseEnabled && "zh" == language)) && AppConfig.language == language) {
                    val locale = Locale(language)
                    configuration.setLocale(locale)
                    AppConfig.setLanguage(language)
                }
            }
            context.resources.updateConfiguration(configuration, null)
        } else { //配置中没有语言
            val sysLanguage = Locale.getDefault().language
            // With no saved language, the system locale stays only if it is an enabled th, my or
            // zh. For example, a th system with thaiEnabled false falls through to English, and an
            // English system also gets en set explicitly.
            if((!AppConfig.thaiEnabled || sysLanguage != "th") && (!AppConfig.burmeseEnabled || sysLanguage != "my") && (!AppConfig.chineseEnabled || "zh" != sysLanguage)){
                val locale = Locale("en")
                configuration.setLocale(locale)
                context.resources.updateConfiguration(configuration, null)
            }
        }
    }


    /**
     * 短剧用户TD创建
     */
    fun createShortsTid(context: Context){
        val preferences: AppPreferences = AppPreferences.getInstance(context)
        val userId: String? = preferences.getString("shorts_user_tid", null)
        // The id is written only when none is stored, so it stays the same across launches.
        if (userId == null) {
            preferences.putString("shorts_user_tid", UUID.randomUUID().toString())
        }
    }

    /**
     * 读取配置
     */
    fun initFromManifest(context: Context) {
        try {
            val packageManager: PackageManager = context.packageManager
            val ai: ApplicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = ai.metaData
            val parentalOnoff = bundle.getString("parental_onoff")
            // Each flag changes only when its key is present; the string on becomes true and any
            // other value becomes false.
            if (parentalOnoff != null) {
                AppConfig.parentalControlEnabled = parentalOnoff == "on"
            }
            val supportChinese = bundle.getString("support_chinese")
            if (supportChinese != null) {
                AppConfig.chineseEnabled = supportChinese == "on"
            }
            val supportThailand = bundle.getString("support_thailand")
            if (supportThailand != null) {
                AppConfig.thaiEnabled = supportThailand == "on"
            }
            val supportBurma = bundle.getString("support_burma")
            if (supportBurma != null) {
                AppConfig.burmeseEnabled = supportBurma == "on"
            }
            val languageChoose = bundle.getString("language_choose")
            if (languageChoose != null) {
                AppConfig.localeSwitchEnabled = languageChoose == "on"
            }
            val remoteControlShutdown = bundle.getString("remote_control_shutdown")
            if (remoteControlShutdown != null) {
                AppConfig.remoteControlShutdown = remoteControlShutdown == "on"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The exception can only come from getApplicationInfo, so every flag keeps its earlier
            // value.
            e.printStackTrace()
        }
    }

    /**
     * 加载广告数据
     */
    fun loadAd(context: Context) {
        val advert = AdvertLoader.getInstance().loadCachedAdvert(context)
        // Setting value directly means loadAd must be called on the main thread.
        _adLiveData.value = advert
    }
}
