/*
 * Gives a typed reference to the single web view of the episode purchase popup, created either by
 * inflating the layout or by attaching to an already inflated view. Every inflate path ends in
 * ViewDataBinding.inflateInternal and every bind path in the base bind, both with
 * R.layout.shorts_episides_buy_popup, so the data binding library creates the instance and chooses
 * the subclass for that layout.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.shorts_episides_buy_popup: the purchase page of the episode popup.
 */
public abstract class ShortsEpisidesBuyPopupBinding extends ViewDataBinding {
    /**
     * The only id'd view; ShortsEpisidesBuyPopupBindingImpl passes the view from slot 1.
     */
    @NonNull
    public final WebView webView;

    /**
     * Receives the web view already found in the inflated tree; the Impl passes 0 for
     * _localFieldCount because the layout observes no fields.
     */
    public ShortsEpisidesBuyPopupBinding(Object _bindingComponent, View _root,
            int _localFieldCount, WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webView = webView;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static ShortsEpisidesBuyPopupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ShortsEpisidesBuyPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ShortsEpisidesBuyPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root serves only for layout parameters and the popup view stays
        // unattached.
        return ViewDataBinding.<ShortsEpisidesBuyPopupBinding>inflateInternal(inflater, R.layout.shorts_episides_buy_popup, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ShortsEpisidesBuyPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // The null parent leaves the root view detached and without parent layout parameters.
        return ViewDataBinding.<ShortsEpisidesBuyPopupBinding>inflateInternal(inflater, R.layout.shorts_episides_buy_popup, null, false, component);
    }

    public static ShortsEpisidesBuyPopupBinding bind(@NonNull View view) {
        // Delegates with the default component to the two-argument bind.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.shorts_episides_buy_popup inflation.
     */
    @Deprecated
    public static ShortsEpisidesBuyPopupBinding bind(@NonNull View view, @Nullable Object component) {
        return (ShortsEpisidesBuyPopupBinding)bind(component, view, R.layout.shorts_episides_buy_popup);
    }
}
