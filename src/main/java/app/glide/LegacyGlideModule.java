/*
 * Declares a deprecated Glide module callback that receives the Context, the Glide instance and
 * its Registry so it can register components.
 */
package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

@Deprecated
public interface LegacyGlideModule {

    void registerComponents(@NonNull Context context,
                            @NonNull Glide glide,
                            @NonNull Registry registry);

}
