/*
 * Applies a language to a Context's resources and decides which language code to use. setAppLocale
 * builds a new configured Context on API 25 and up and changes the given Context's resources in
 * place on older versions; getLocaleContext and getSavedLocaleContext feed it the URL language or
 * the saved preference. Both paths also change the process default locale, which
 * getSystemLanguage, getAppLanguage and the saved-language fallback then read.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.AppFlags;
import config.AppConfig;
import util.StringUtils;

import java.util.Locale;

public class LocaleUtil {
    /**
     * Callers must use the returned Context, since on API 25 and up the new language is only
     * certain to apply there.
     */
    public static Context setAppLocale(Context context, String language) {
        int sdkInt = Build.VERSION.SDK_INT;
        Logger.debugOnly("VERSION SDK_INT="+sdkInt);
        if (sdkInt >= Build.VERSION_CODES.N_MR1) {             //7.1以上的
            return createLocaleContext(context,language);
        } else {
            setLocaleLegacy(context,language);
        }
        return context;
    }

    public static Context createLocaleContext(Context context, String language) {
        Resources res = context.getResources();
        // Only a language is set, with no country, so "zh" yields the plain zh locale.
        Locale locale = new Locale(language);
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);

        config.setLocales(localeList);
        return context.createConfigurationContext(config);
    }

    public static String getAppLanguage(Context context) {

        // The MPT package always gets "my"; the two listed package names follow the default
        // locale, and every other package gets "zh".
        if(AppFlags.isMptPackage(context))
            return "my";

        if(context.getPackageName().equals("cn.drarito.mobile.tv") || context.getPackageName().equals("com.shoachi.tv"))
        {
            Locale locale = Locale.getDefault();
            return locale.getLanguage();
        }

        return "zh";
    }

    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Keeps the part before the first hyphen, so "en-US" gives "en".
        if (language.contains("-")) {
            String[] languages = language.split("-");
            language =languages[0];
        }
        return language;
    }

    /**
     * Language code sent in request URLs: the app's current language, or the system language
     * while none is set.
     */
    public static String getLanguageForUrl() {
        String language = AppConfig.language;
        return StringUtils.isEmpty(language) ? getSystemLanguage() : language;
    }

    /**
     * A context whose resources use getLanguageForUrl(), for texts that must follow the app's
     * language rather than the caller's configuration.
     */
    public static Context getLocaleContext(Context context) {
        return setAppLocale(context, getLanguageForUrl());
    }

    public static Context getSavedLocaleContext(Context context){
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Falls back to the current default language; since setAppLocale changes that default, the
        // fallback follows the last language applied in this process.
        String savedLanguage = AppPreferences.getInstance(context).getString("language",language); //取默认系统语言。

        return setAppLocale(context,savedLanguage);
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Context context, String language) {
        Resources resources = context.getResources();
        Locale locale = new Locale(language);
        // Changes the default locale for the whole process, then updates the shared Resources in
        // place.
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

}
