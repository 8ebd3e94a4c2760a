/*
 * Gives typed access to every key view of the fragment_remote layout as a final field: fourteen
 * ImageView keys, eleven Button keys and one FrameLayout. Inflate overloads end in
 * ViewDataBinding.inflateInternal and bind overloads end in the layout-id bind, both with
 * R.layout.fragment_remote. FragmentRemoteBindingImpl locates the views by id and hands them to
 * the constructor in slot order. The fields, the constructor parameters and that class's id table
 * must therefore change together.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.fragment_remote: the keys of the remote control. Each key carries the
 * remote_*_btn id that RemoteFragment's click handler matches.
 */
public abstract class FragmentRemoteBinding extends ViewDataBinding {
    /**
     * The fourteen ImageView keys, from powerButton to channelDownButton, fill slots 1 to 14 in
     * declaration order.
     */
    @NonNull
    public final ImageView powerButton;

    @NonNull
    public final ImageView homeButton;

    @NonNull
    public final ImageView menuButton;

    @NonNull
    public final ImageView backButton;

    @NonNull
    public final ImageView upButton;

    @NonNull
    public final ImageView leftButton;

    @NonNull
    public final ImageView okButton;

    @NonNull
    public final ImageView rightButton;

    @NonNull
    public final ImageView downButton;

    @NonNull
    public final ImageView volumeUpButton;

    @NonNull
    public final ImageView volumeDownButton;

    @NonNull
    public final ImageView epgButton;

    @NonNull
    public final ImageView channelUpButton;

    @NonNull
    public final ImageView channelDownButton;

    /**
     * The eleven Button keys fill slots 15 to 25, with numDotButton in slot 24 before num0Button
     * in slot 25.
     */
    @NonNull
    public final Button num1Button;

    @NonNull
    public final Button num2Button;

    @NonNull
    public final Button num3Button;

    @NonNull
    public final Button num4Button;

    @NonNull
    public final Button num5Button;

    @NonNull
    public final Button num6Button;

    @NonNull
    public final Button num7Button;

    @NonNull
    public final Button num8Button;

    @NonNull
    public final Button num9Button;

    @NonNull
    public final Button numDotButton;

    @NonNull
    public final Button num0Button;

    /**
     * Slot 26, the view with id remote_numdel_btn. It is typed as a FrameLayout, so code that
     * needs Button methods on it will not compile.
     */
    @NonNull
    public final FrameLayout numDelLayout;

    /**
     * Parameters come in slot order 1 to 26. Many share a type, so a swapped pair still compiles
     * and binds keys to the wrong fields.
     */
    public FragmentRemoteBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView powerButton, ImageView homeButton, ImageView menuButton,
            ImageView backButton, ImageView upButton, ImageView leftButton, ImageView okButton,
            ImageView rightButton, ImageView downButton, ImageView volumeUpButton,
            ImageView volumeDownButton, ImageView epgButton, ImageView channelUpButton,
            ImageView channelDownButton, Button num1Button, Button num2Button, Button num3Button,
            Button num4Button, Button num5Button, Button num6Button, Button num7Button,
            Button num8Button, Button num9Button, Button numDotButton, Button num0Button,
            FrameLayout numDelLayout) {
        // FragmentRemoteBindingImpl passes 0 as _localFieldCount because it tracks no observable
        // field.
        super(_bindingComponent, _root, _localFieldCount);
        this.powerButton = powerButton;
        this.homeButton = homeButton;
        this.menuButton = menuButton;
        this.backButton = backButton;
        this.upButton = upButton;
        this.leftButton = leftButton;
        this.okButton = okButton;
        this.rightButton = rightButton;
        this.downButton = downButton;
        this.volumeUpButton = volumeUpButton;
        this.volumeDownButton = volumeDownButton;
        this.epgButton = epgButton;
        this.channelUpButton = channelUpButton;
        this.channelDownButton = channelDownButton;
        this.num1Button = num1Button;
        this.num2Button = num2Button;
        this.num3Button = num3Button;
        this.num4Button = num4Button;
        this.num5Button = num5Button;
        this.num6Button = num6Button;
        this.num7Button = num7Button;
        this.num8Button = num8Button;
        this.num9Button = num9Button;
        this.numDotButton = numDotButton;
        this.num0Button = num0Button;
        this.numDelLayout = numDelLayout;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentRemoteBinding inflate(@NonNull LayoutInflater inflater) {
        // Ends with a null parent, so the root is returned unattached and without parent layout
        // params.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentRemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Fills in the default component and forwards to the four-argument overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentRemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // root supplies layout params and, when attachToRoot is true, also becomes the parent of
        // the inflated view.
        return ViewDataBinding.<FragmentRemoteBinding>inflateInternal(inflater, R.layout.fragment_remote, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentRemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Equivalent to the four-argument form with root null and attachToRoot false.
        return ViewDataBinding.<FragmentRemoteBinding>inflateInternal(inflater, R.layout.fragment_remote, null, false, component);
    }

    public static FragmentRemoteBinding bind(@NonNull View view) {
        // Uses the default component, then forwards to the deprecated overload below.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_remote inflation.
     */
    @Deprecated
    public static FragmentRemoteBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the data binding mapper returning the subclass registered for
        // fragment_remote.
        return (FragmentRemoteBinding)bind(component, view, R.layout.fragment_remote);
    }
}
