/*
 * Process-wide holder, created lazily by getInstance() under a double-checked lock, that forwards
 * getSettings() and getContext() to the ContextProvider given to setProvider(). Until a provider
 * is set, or after it is set to null, both return null, so the provider must be installed first.
 */
package app.context;

import android.content.Context;

import app.settings.Settings;

public class ContextHolder implements ContextProvider {
    public static ContextHolder instance;

    public ContextProvider provider;

    public static ContextHolder getInstance() {
        if (instance == null) synchronized (ContextHolder.class) {
            if (instance == null) instance = new ContextHolder();
        }
        return instance;
    }

    @Override
    public Settings getSettings() {
        return provider == null ? null : provider.getSettings();
    }

    @Override
    public Context getContext() {
        return provider == null ? null : provider.getContext();
    }

    public ContextProvider getProvider() {
        return provider;
    }

    public void setProvider(ContextProvider provider) {
        this.provider = provider;
    }
}
