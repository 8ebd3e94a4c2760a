package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

/**
 * Base module whose applyOptions does nothing. Subclasses override only the options they
 * configure.
 */
public abstract class AbstractAppGlideModule
        extends AbstractGlideModule implements GlideModuleConfig {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Default empty.
    }

    /** Whether manifest parsing is enabled; defaults to true. */
    public boolean isManifestParsingEnabled() {
        return true;
    }
}
