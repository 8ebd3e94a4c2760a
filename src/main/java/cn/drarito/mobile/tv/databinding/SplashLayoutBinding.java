/*
 * Declares the typed binding for the splash layout, holding final references to its ad image, ad
 * video surface and time text view. Every inflate overload funnels into
 * ViewDataBinding.inflateInternal with R.layout.splash_layout and fills in the default binding
 * component when none is given. The bind overloads wrap an already inflated view in the same way.
 * A subclass constructor supplies the actual view instances, which this constructor only stores.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontTextView;

public abstract class SplashLayoutBinding extends ViewDataBinding {
    @NonNull
    public final ImageView adPic;

    @NonNull
    public final SurfaceView adVideo;

    @NonNull
    public final FontTextView splashTvTime;

    public SplashLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView adPic, SurfaceView adVideo, FontTextView splashTvTime) {
        super(_bindingComponent, _root, _localFieldCount);
        this.adPic = adPic;
        this.adVideo = adVideo;
        this.splashTvTime = splashTvTime;
    }

    @NonNull
    public static SplashLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates into root only when attachToRoot is true; root may be null, in which case the
     * layout is inflated without a parent.
     */
    @NonNull
    public static SplashLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static SplashLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<SplashLayoutBinding>inflateInternal(inflater, R.layout.splash_layout, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static SplashLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Passes a null parent and false for attachToRoot, so the returned binding's root view is
        // not attached to any view group.
        return ViewDataBinding.<SplashLayoutBinding>inflateInternal(inflater, R.layout.splash_layout, null, false, component);
    }

    public static SplashLayoutBinding bind(@NonNull View view) {
        // Uses the default binding component, so callers need no component of their own.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static SplashLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the view having been inflated from R.layout.splash_layout, the layout
        // id passed for the lookup.
        return (SplashLayoutBinding)bind(component, view, R.layout.splash_layout);
    }
}
