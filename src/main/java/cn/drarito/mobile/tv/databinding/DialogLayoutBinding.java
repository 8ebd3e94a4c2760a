/*
 * Exposes the views of R.layout.dialog_layout as typed final fields (two buttons, three text views
 * and two edit fields) and offers factory methods that produce the binding. Each non-deprecated
 * inflate or bind overload supplies DataBindingUtil.getDefaultComponent and delegates to the
 * deprecated overload of the same shape. That overload calls into ViewDataBinding with the layout
 * id and casts the result. FragDialogBindingImpl also receives an instance of this type for the
 * layout it includes.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontEditText;
import cn.drarito.mobile.tv.widget.FontTextView;

public abstract class DialogLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button btnCancle;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final FontTextView contentTxt;

  @NonNull
  public final FontEditText newPassword;

  @NonNull
  public final FontEditText oldPassword;

  @NonNull
  public final FontTextView title;

  @NonNull
  public final FontTextView tvDetails;

  /**
   * Parameters come in name order, not layout order, so DialogLayoutBindingImpl must pick each
   * from its own slot; for example, btnCancle comes from slot 7.
   */
  public DialogLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnCancle, Button btnOk, FontTextView contentTxt, FontEditText newPassword,
      FontEditText oldPassword, FontTextView title, FontTextView tvDetails) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancle = btnCancle;
    this.btnOk = btnOk;
    this.contentTxt = contentTxt;
    this.newPassword = newPassword;
    this.oldPassword = oldPassword;
    this.title = title;
    this.tvDetails = tvDetails;
  }

  @NonNull
  public static DialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return (DialogLayoutBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.dialog_layout, null, false, bindingComponent);
  }

  @Deprecated
  @NonNull
  public static DialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (DialogLayoutBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.dialog_layout, root, attachToRoot, bindingComponent);
  }

  /**
   * Binds a view already inflated from dialog_layout instead of inflating a new one.
   */
  public static DialogLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The component comes first in the inner call because the ViewDataBinding bind helper takes it
   * before the view.
   */
  @Deprecated
  public static DialogLayoutBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (DialogLayoutBinding)bind(bindingComponent, view, R.layout.dialog_layout);
  }
}
