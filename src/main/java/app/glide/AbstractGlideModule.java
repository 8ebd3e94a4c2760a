/*
 * Implements the legacy component hook with an empty body, so subclasses override
 * registerComponents only when they add Glide registry entries.
 */
package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class AbstractGlideModule implements LegacyGlideModule {

    @Override
    public void registerComponents(@NonNull Context context,
                                   @NonNull Glide glide,
                                   @NonNull Registry registry) {
        // Default empty.
    }

}
