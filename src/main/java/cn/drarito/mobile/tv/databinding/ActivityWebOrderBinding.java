/*
 * Exposes the two id'd views of an inflated activity_web_order layout: a WebView and a plain View
 * used as a placeholder. The constructor stores views that a subclass has already located. The
 * static inflate and bind overloads all pass R.layout.activity_web_order to the data binding
 * library and cast the result back to this type.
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
 * Binding for R.layout.activity_web_order: the order page and the network-error layout shown in
 * its place (placeholderView, which holds error_layout_refresh_btn).
 */
public abstract class ActivityWebOrderBinding extends ViewDataBinding {
    /**
     * It is typed only as View and has no child fields here, so any child inside it has to be
     * looked up through this view rather than through the binding.
     */
    @NonNull
    public final View placeholderView;

    @NonNull
    public final WebView orderWebview;

    /**
     * Stores the views exactly as passed. placeholderView comes before orderWebview, so a subclass
     * must supply them in that order.
     */
    public ActivityWebOrderBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View placeholderView, WebView orderWebview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.placeholderView = placeholderView;
        this.orderWebview = orderWebview;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static ActivityWebOrderBinding inflate(@NonNull LayoutInflater inflater) {
        // Chains to the component overload, which inflates with no parent and attachToRoot false.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityWebOrderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Keeps the caller's parent and attach choice and fills in the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityWebOrderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // If attachToRoot is true, the root is added to root. Otherwise root only supplies layout
        // parameters, as with LayoutInflater.
        return ViewDataBinding.<ActivityWebOrderBinding>inflateInternal(inflater, R.layout.activity_web_order, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ActivityWebOrderBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent, the returned root is detached and has no parent layout parameters.
        return ViewDataBinding.<ActivityWebOrderBinding>inflateInternal(inflater, R.layout.activity_web_order, null, false, component);
    }

    public static ActivityWebOrderBinding bind(@NonNull View view) {
        // Not deprecated itself, yet it delegates to the deprecated overload below.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.activity_web_order inflation.
     */
    @Deprecated
    public static ActivityWebOrderBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds only when view is the root of an activity_web_order inflation.
        return (ActivityWebOrderBinding)bind(component, view, R.layout.activity_web_order);
    }
}
