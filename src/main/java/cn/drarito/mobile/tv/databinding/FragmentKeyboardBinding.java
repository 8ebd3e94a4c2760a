/*
 * Holds typed references to the views of R.layout.fragment_keyboard (a linear layout, six buttons,
 * a text field and a submit button) and offers ways to obtain the binding. The two inflate
 * overloads without a component and the one-argument bind supply
 * DataBindingUtil.getDefaultComponent and call the deprecated overload of the same shape. The
 * deprecated overloads pass the layout id to ViewDataBinding, either to inflate the layout or to
 * look up the binding of an existing view, and cast the result to this type.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontEditText;

public abstract class FragmentKeyboardBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout keyboardLayout;

  @NonNull
  public final Button keyButton1;

  @NonNull
  public final Button keyButton2;

  @NonNull
  public final Button keyButton3;

  @NonNull
  public final Button keyButton4;

  @NonNull
  public final Button keyButton5;

  @NonNull
  public final Button keyButton6;

  @NonNull
  public final FontEditText inputText;

  @NonNull
  public final Button submitButton;

  /**
   * Each parameter is stored in the field of the same name, so a subclass must pass the views in
   * exactly this order; swapping two Button arguments would still compile but wire the wrong keys.
   */
  public FragmentKeyboardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout keyboardLayout, Button keyButton1, Button keyButton2, Button keyButton3,
      Button keyButton4, Button keyButton5, Button keyButton6, FontEditText inputText,
      Button submitButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.keyboardLayout = keyboardLayout;
    this.keyButton1 = keyButton1;
    this.keyButton2 = keyButton2;
    this.keyButton3 = keyButton3;
    this.keyButton4 = keyButton4;
    this.keyButton5 = keyButton5;
    this.keyButton6 = keyButton6;
    this.inputText = inputText;
    this.submitButton = submitButton;
  }

  @NonNull
  public static FragmentKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent, so the caller attaches the returned root view, and the root's
    // layout params are not built against a container.
    return (FragmentKeyboardBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.fragment_keyboard, null, false, bindingComponent);
  }

  @Deprecated
  @NonNull
  public static FragmentKeyboardBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object bindingComponent) {
    return (FragmentKeyboardBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.fragment_keyboard, root, attachToRoot, bindingComponent);
  }

  public static FragmentKeyboardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentKeyboardBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (FragmentKeyboardBinding)bind(bindingComponent, view, R.layout.fragment_keyboard);
  }
}
