/*
 * Gives typed access to the root RelativeLayout and an ImageView of R.layout.frag_player_lock, and
 * creates that binding. inflate and bind without a component use DataBindingUtil's default
 * component and call the deprecated overloads. Those reach ViewDataBinding with the layout id and
 * cast what it returns. Both fields are final and assigned only in the constructor.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public abstract class FragPlayerLockBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final ImageView showLockBtn;

  public FragPlayerLockBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rootLayout, ImageView showLockBtn) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.showLockBtn = showLockBtn;
  }

  @NonNull
  public static FragPlayerLockBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form ends up with a null parent and attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragPlayerLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragPlayerLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return (FragPlayerLockBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.frag_player_lock, null, false, bindingComponent);
  }

  @Deprecated
  @NonNull
  public static FragPlayerLockBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object bindingComponent) {
    return (FragPlayerLockBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.frag_player_lock, root, attachToRoot, bindingComponent);
  }

  /**
   * For a view already inflated from frag_player_lock; the cast expects the binding found for it
   * to be of this type.
   */
  public static FragPlayerLockBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragPlayerLockBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (FragPlayerLockBinding)bind(bindingComponent, view, R.layout.frag_player_lock);
  }
}
