/*
 * Source of the app's Settings and Android Context, which ContextHolder forwards to.
 */
package app.context;

import android.content.Context;

import app.settings.Settings;

public interface ContextProvider {
    Settings getSettings();

    Context getContext();
}
