/*
 * Binding for the activity_remote_control layout: it exposes twenty views as typed final fields.
 * Among them are the title bar, the mouse buttons, the content frame, the bottom radio group with
 * its five FontRadioButtons and the tip layouts for mouse and keyboard. Static factories either
 * inflate the layout or wrap an inflated tree. The short forms supply
 * DataBindingUtil.getDefaultComponent() and defer to the deprecated overloads, which pass
 * R.layout.activity_remote_control to inflateInternal or bind so the data binding library builds
 * the concrete binding.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontRadioButton;
import cn.drarito.mobile.tv.widget.FontTextView;

public abstract class ActivityRemoteControlBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backImage;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final FontTextView chooseMoreText;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final LinearLayout contentGroup;

  @NonNull
  public final FontRadioButton keyboardRadio;

  @NonNull
  public final LinearLayout keyboardTipLayout;

  @NonNull
  public final Button mouseBackButton;

  @NonNull
  public final FrameLayout mouseButtonGroup;

  @NonNull
  public final Button mouseHomeButton;

  @NonNull
  public final Button mouseMenuButton;

  @NonNull
  public final FontRadioButton mouseRadio;

  @NonNull
  public final FrameLayout mouseTipLayout;

  @NonNull
  public final RadioGroup navigationRadioGroup;

  @NonNull
  public final FontRadioButton pushRadio;

  @NonNull
  public final FontRadioButton remoteRadio;

  @NonNull
  public final RelativeLayout titleLayout;

  @NonNull
  public final FontTextView titleText;

  @NonNull
  public final FontRadioButton voiceRadio;

  @NonNull
  public final ImageView pushTypeImage;

  /**
   * Parameters follow field declaration order except pushTypeImage, which comes last. A concrete
   * subclass must pass its views in exactly this order, because several share a type and a swap
   * would still compile.
   */
  public ActivityRemoteControlBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView backImage, LinearLayout bottomLayout,
      FontTextView chooseMoreText, FrameLayout contentFrame, LinearLayout contentGroup,
      FontRadioButton keyboardRadio, LinearLayout keyboardTipLayout, Button mouseBackButton,
      FrameLayout mouseButtonGroup, Button mouseHomeButton, Button mouseMenuButton,
      FontRadioButton mouseRadio, FrameLayout mouseTipLayout, RadioGroup navigationRadioGroup,
      FontRadioButton pushRadio, FontRadioButton remoteRadio, RelativeLayout titleLayout,
      FontTextView titleText, FontRadioButton voiceRadio, ImageView pushTypeImage) {
    // _localFieldCount counts observed fields; the concrete subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.backImage = backImage;
    this.bottomLayout = bottomLayout;
    this.chooseMoreText = chooseMoreText;
    this.contentFrame = contentFrame;
    this.contentGroup = contentGroup;
    this.keyboardRadio = keyboardRadio;
    this.keyboardTipLayout = keyboardTipLayout;
    this.mouseBackButton = mouseBackButton;
    this.mouseButtonGroup = mouseButtonGroup;
    this.mouseHomeButton = mouseHomeButton;
    this.mouseMenuButton = mouseMenuButton;
    this.mouseRadio = mouseRadio;
    this.mouseTipLayout = mouseTipLayout;
    this.navigationRadioGroup = navigationRadioGroup;
    this.pushRadio = pushRadio;
    this.remoteRadio = remoteRadio;
    this.titleLayout = titleLayout;
    this.titleText = titleText;
    this.voiceRadio = voiceRadio;
    this.pushTypeImage = pushTypeImage;
  }

  @NonNull
  public static ActivityRemoteControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the tree unattached for the caller to place, for example
    // with setContentView(binding.getRoot()).
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityRemoteControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRemoteControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, root only supplies layout parameters; with
    // true, the tree is added to it.
    return ViewDataBinding.<ActivityRemoteControlBinding>inflateInternal(inflater, R.layout.activity_remote_control, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityRemoteControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the four-argument form with a null root and no attach.
    return ViewDataBinding.<ActivityRemoteControlBinding>inflateInternal(inflater, R.layout.activity_remote_control, null, false, component);
  }

  /**
   * Wraps a view already inflated from activity_remote_control instead of inflating a new one.
   */
  public static ActivityRemoteControlBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityRemoteControlBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the library returning the binding class registered for this layout id.
    return (ActivityRemoteControlBinding)bind(component, view, R.layout.activity_remote_control);
  }
}
