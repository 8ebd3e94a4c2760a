/*
 * Provides the views of the fragment_shorts_preview layout, including the custom ShortsVideoView,
 * and obtains them by inflating that layout or by binding a root already inflated from it. Every
 * factory method resolves to ViewDataBinding with R.layout.fragment_shorts_preview. The concrete
 * subclass the library creates casts its id-mapped slots 1 to 4, in order, to the constructor's
 * parameter types. The four views are set once in final fields.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ShortsVideoView;

/**
 * Binding for R.layout.fragment_shorts_preview: the video, its cover, the play icon and the done
 * button.
 */
public abstract class FragmentShortsPreviewBinding extends ViewDataBinding {
    /**
     * Typed as ShortsVideoView, so the layout's element for this id must be that class or a
     * subclass, or the cast in the subclass constructor fails.
     */
    @NonNull
    public final ShortsVideoView videoView;

    @NonNull
    public final ImageView previewImg;

    @NonNull
    public final ImageView playImg;

    @NonNull
    public final Button doneBtn;

    public FragmentShortsPreviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ShortsVideoView videoView, ImageView previewImg, ImageView playImg, Button doneBtn) {
        super(_bindingComponent, _root, _localFieldCount);
        this.videoView = videoView;
        this.previewImg = previewImg;
        this.playImg = playImg;
        this.doneBtn = doneBtn;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentShortsPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentShortsPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Root and attachToRoot are passed on unchanged; when attachToRoot is true, the returned
        // binding's root is already a child of root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentShortsPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsPreviewBinding>inflateInternal(inflater, R.layout.fragment_shorts_preview, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentShortsPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsPreviewBinding>inflateInternal(inflater, R.layout.fragment_shorts_preview, null, false, component);
    }

    public static FragmentShortsPreviewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_shorts_preview inflation.
     */
    @Deprecated
    public static FragmentShortsPreviewBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds because the subclass built for this layout id extends this class.
        return (FragmentShortsPreviewBinding)bind(component, view, R.layout.fragment_shorts_preview);
    }
}
