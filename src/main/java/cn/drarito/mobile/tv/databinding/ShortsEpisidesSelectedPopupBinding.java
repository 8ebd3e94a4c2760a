/*
 * Gives typed references to the six id'd views of the episode selection popup, created by
 * inflating that layout or by attaching to a view inflated from it. Each inflate overload ends in
 * ViewDataBinding.inflateInternal and each bind overload in the base bind, always with
 * R.layout.shorts_episides_selected_popup, so the instance comes from the data binding library,
 * which selects the subclass for this layout. The view fields are final and are fixed for the
 * binding's lifetime.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.CamomileSpinner;

/**
 * Binding for R.layout.shorts_episides_selected_popup: title, close button, description, the
 * episode groups, the episodes of the selected group and the loading spinner.
 */
public abstract class ShortsEpisidesSelectedPopupBinding extends ViewDataBinding {
    @NonNull
    public final TextView popTitle;

    @NonNull
    public final ImageView popClose;

    @NonNull
    public final TextView popDescription;

    /**
     * Slot 4 in the Impl; the group list and the child list below are separate RecyclerViews.
     */
    @NonNull
    public final RecyclerView episodesGroupList;

    @NonNull
    public final RecyclerView episodesChildList;

    /**
     * Slot 6 in the Impl, the last of the id'd views.
     */
    @NonNull
    public final CamomileSpinner episodesLoading;

    /**
     * The parameter order matters: ShortsEpisidesSelectedPopupBindingImpl passes bindings[1]
     * through bindings[6] in exactly this order, so reordering the parameters would assign the
     * views to the wrong fields or fail their casts. The Impl passes 0 for _localFieldCount
     * because no fields are observed.
     */
    public ShortsEpisidesSelectedPopupBinding(Object _bindingComponent, View _root,
            int _localFieldCount, TextView popTitle, ImageView popClose, TextView popDescription,
            RecyclerView episodesGroupList, RecyclerView episodesChildList,
            CamomileSpinner episodesLoading) {
        super(_bindingComponent, _root, _localFieldCount);
        this.popTitle = popTitle;
        this.popClose = popClose;
        this.popDescription = popDescription;
        this.episodesGroupList = episodesGroupList;
        this.episodesChildList = episodesChildList;
        this.episodesLoading = episodesLoading;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static ShortsEpisidesSelectedPopupBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with the default component, so the result is not attached to a parent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ShortsEpisidesSelectedPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ShortsEpisidesSelectedPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root serves only for layout parameters and the inflated popup
        // has no parent.
        return ViewDataBinding.<ShortsEpisidesSelectedPopupBinding>inflateInternal(inflater, R.layout.shorts_episides_selected_popup, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ShortsEpisidesSelectedPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is passed, so the root view is inflated detached and without parent layout
        // parameters.
        return ViewDataBinding.<ShortsEpisidesSelectedPopupBinding>inflateInternal(inflater, R.layout.shorts_episides_selected_popup, null, false, component);
    }

    public static ShortsEpisidesSelectedPopupBinding bind(@NonNull View view) {
        // Delegates with the default component to the two-argument bind.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.shorts_episides_selected_popup inflation.
     */
    @Deprecated
    public static ShortsEpisidesSelectedPopupBinding bind(@NonNull View view, @Nullable Object component) {
        return (ShortsEpisidesSelectedPopupBinding)bind(component, view, R.layout.shorts_episides_selected_popup);
    }
}
