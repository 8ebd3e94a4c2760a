/*
 * Declares a binding for R.layout.frag_dialog whose only field is the binding of an included
 * dialog layout, so callers reach the dialog's buttons and text views through dialogLayout. The
 * inflate and bind overloads without a component add DataBindingUtil's default component and defer
 * to the deprecated ones. Those inflate or look up the layout through ViewDataBinding and cast the
 * result.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public abstract class FragDialogBinding extends ViewDataBinding {
  @NonNull
  public final DialogLayoutBinding dialogLayout;

  /**
   * _localFieldCount tells ViewDataBinding how many observed fields to track;
   * FragDialogBindingImpl passes 1, for dialogLayout.
   */
  public FragDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DialogLayoutBinding dialogLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dialogLayout = dialogLayout;
  }

  @NonNull
  public static FragDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return (FragDialogBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.frag_dialog, null, false, bindingComponent);
  }

  @Deprecated
  @NonNull
  public static FragDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (FragDialogBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.frag_dialog, root, attachToRoot, bindingComponent);
  }

  public static FragDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragDialogBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (FragDialogBinding)bind(bindingComponent, view, R.layout.frag_dialog);
  }
}
