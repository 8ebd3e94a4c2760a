/*
 * Typed handle for the item_shorts_episodes_pop layout: three TextViews (description, favourite
 * count label, time) and three ImageViews (favourite icon, episode picture, pay-status icon).
 * Every inflate overload ends in inflateInternal with R.layout.item_shorts_episodes_pop. The
 * shorter overloads fill in the default binding component, or a null parent with attachToRoot
 * false. The bind overloads wrap a view that already holds the layout. The concrete subclass
 * passes in the six views once, and the fields never change after that.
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

import cn.drarito.mobile.tv.R;

public abstract class ItemShortsEpisodesPopBinding extends ViewDataBinding {
  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView favText;

  @NonNull
  public final ImageView favImage;

  @NonNull
  public final ImageView episodeImage;

  @NonNull
  public final ImageView payStatusImage;

  @NonNull
  public final TextView timeText;

  /**
   * Parameter order is not the slot order: ItemShortsEpisodesPopBindingImpl passes slots 3, 6, 5,
   * 1, 2, 4 in that sequence, so descriptionText comes from slot 3 and timeText from slot 4.
   */
  public ItemShortsEpisodesPopBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView descriptionText, TextView favText, ImageView favImage, ImageView episodeImage,
      ImageView payStatusImage, TextView timeText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.descriptionText = descriptionText;
    this.favText = favText;
    this.favImage = favImage;
    this.episodeImage = episodeImage;
    this.payStatusImage = payStatusImage;
    this.timeText = timeText;
  }

  @NonNull
  public static ItemShortsEpisodesPopBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with the default component, for callers that attach the view themselves.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemShortsEpisodesPopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // A null parent and false return the tree on its own, with no layout params from any parent.
    return ViewDataBinding.<ItemShortsEpisodesPopBinding>inflateInternal(inflater, R.layout.item_shorts_episodes_pop, null, false, bindingComponent);
  }

  @NonNull
  public static ItemShortsEpisodesPopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component; with attachToRoot true the tree joins root, but the
    // binding still wraps the item's top view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemShortsEpisodesPopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Reaches inflateInternal with the caller's parent, attach flag and component unchanged.
    return ViewDataBinding.<ItemShortsEpisodesPopBinding>inflateInternal(inflater, R.layout.item_shorts_episodes_pop, root, attachToRoot, bindingComponent);
  }

  public static ItemShortsEpisodesPopBinding bind(@NonNull View view) {
    // Uses the default component for an already inflated view.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemShortsEpisodesPopBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // Looks the view up against R.layout.item_shorts_episodes_pop and casts the result to this
    // type.
    return (ItemShortsEpisodesPopBinding)bind(bindingComponent, view, R.layout.item_shorts_episodes_pop);
  }
}
