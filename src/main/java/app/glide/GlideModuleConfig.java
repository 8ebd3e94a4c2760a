package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

/**
 * Lets a module change Glide's options before Glide is built, in the manner of Glide's own
 * AppliesOptions.
 */
public interface GlideModuleConfig {

    void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder);
}
