/*
 * Typed handle for the item_shorts_video layout, the richest item here, with twenty-three views.
 * These include a TextureView inside a FrameLayout for playback, a cover and play image, and an
 * OutlinedTextView for subtitles. There are also name, description and position texts, a column of
 * ShortAuthorView actions with avatar, a HeightChangeSeekBar and a ShortsLoadingLine, a collection
 * row, a purchase tip layout and the RelativeLayout root. Every inflate overload ends in
 * inflateInternal with R.layout.item_shorts_video; the shorter ones add the default component or a
 * null, unattached parent. The bind overloads wrap a view that already holds the layout. The
 * concrete subclass supplies all views once through the constructor, and the fields never change
 * after that.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.HeightChangeSeekBar;
import cn.drarito.mobile.tv.widget.OutlinedTextView;
import cn.drarito.mobile.tv.widget.ShortAuthorView;
import cn.drarito.mobile.tv.widget.ShortsLoadingLine;

public abstract class ItemShortsVideoBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout authorLayout;

  @NonNull
  public final TextView videoDesc;

  @NonNull
  public final LinearLayout videoInfoLayout;

  @NonNull
  public final TextView videoName;

  @NonNull
  public final TextView videoPosition;

  /**
   * The avatar is a plain ImageView, while like, favourite and share below use ShortAuthorView.
   */
  @NonNull
  public final ImageView authorAvatar;

  @NonNull
  public final ShortAuthorView authorFav;

  @NonNull
  public final ShortAuthorView authorLike;

  @NonNull
  public final HeightChangeSeekBar authorSeekBar;

  @NonNull
  public final ShortAuthorView authorShare;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final ShortsLoadingLine loadingLine;

  @NonNull
  public final ImageView playImage;

  @NonNull
  public final OutlinedTextView subtitleText;

  /**
   * surfaceParent is the FrameLayout that holds surfaceView; both are looked up separately, so
   * code can reach the container and the TextureView without searching the tree.
   */
  @NonNull
  public final FrameLayout surfaceParent;

  @NonNull
  public final TextureView surfaceView;

  /**
   * rootLayout is the layout's top view itself, filled from slot 0, not a child found by id.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  /**
   * adapterSpace is a separate RelativeLayout from rootLayout, filled from its own slot.
   */
  @NonNull
  public final RelativeLayout adapterSpace;

  @NonNull
  public final ImageView collectionImage;

  @NonNull
  public final RelativeLayout collectionLayout;

  @NonNull
  public final TextView collectionText;

  @NonNull
  public final ImageView collectionUpImage;

  @NonNull
  public final LinearLayout seriesBuyTipLayout;

  /**
   * Twenty-three views follow _localFieldCount in a fixed order that ItemShortsVideoBindingImpl
   * must match cast by cast; for example, the first, authorLayout, is bindings[16], and
   * rootLayout, the seventeenth, is bindings[0].
   */
  public ItemShortsVideoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout authorLayout, TextView videoDesc, LinearLayout videoInfoLayout, TextView videoName,
      TextView videoPosition, ImageView authorAvatar, ShortAuthorView authorFav,
      ShortAuthorView authorLike, HeightChangeSeekBar authorSeekBar, ShortAuthorView authorShare,
      ImageView coverImage, ShortsLoadingLine loadingLine, ImageView playImage,
      OutlinedTextView subtitleText, FrameLayout surfaceParent, TextureView surfaceView,
      RelativeLayout rootLayout, RelativeLayout adapterSpace, ImageView collectionImage,
      RelativeLayout collectionLayout, TextView collectionText, ImageView collectionUpImage,
      LinearLayout seriesBuyTipLayout) {
    // _localFieldCount goes to ViewDataBinding to size its field-listener storage; the Impl passes
    // 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.authorLayout = authorLayout;
    this.videoDesc = videoDesc;
    this.videoInfoLayout = videoInfoLayout;
    this.videoName = videoName;
    this.videoPosition = videoPosition;
    this.authorAvatar = authorAvatar;
    this.authorFav = authorFav;
    this.authorLike = authorLike;
    this.authorSeekBar = authorSeekBar;
    this.authorShare = authorShare;
    this.coverImage = coverImage;
    this.loadingLine = loadingLine;
    this.playImage = playImage;
    this.subtitleText = subtitleText;
    this.surfaceParent = surfaceParent;
    this.surfaceView = surfaceView;
    this.rootLayout = rootLayout;
    this.adapterSpace = adapterSpace;
    this.collectionImage = collectionImage;
    this.collectionLayout = collectionLayout;
    this.collectionText = collectionText;
    this.collectionUpImage = collectionUpImage;
    this.seriesBuyTipLayout = seriesBuyTipLayout;
  }

  @NonNull
  public static ItemShortsVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and the default component, for an adapter that attaches the view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemShortsVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // A null parent and false return the tree detached, without layout params from a parent.
    return ViewDataBinding.<ItemShortsVideoBinding>inflateInternal(inflater, R.layout.item_shorts_video, null, false, bindingComponent);
  }

  @NonNull
  public static ItemShortsVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component; with attachToRoot true the tree is added to root, but the
    // binding still wraps the item's own top view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemShortsVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Passes the caller's parent, attach flag and component through unchanged.
    return ViewDataBinding.<ItemShortsVideoBinding>inflateInternal(inflater, R.layout.item_shorts_video, root, attachToRoot, bindingComponent);
  }

  public static ItemShortsVideoBinding bind(@NonNull View view) {
    // Wraps an already inflated item view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemShortsVideoBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // Looks the view up against R.layout.item_shorts_video and casts the result to this type.
    return (ItemShortsVideoBinding)bind(bindingComponent, view, R.layout.item_shorts_video);
  }
}
