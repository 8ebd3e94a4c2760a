/*
 * Stand-in for XPopup's com.lxj.xpopup.core.BottomPopupView (com.github.li-xiaojun:XPopup 2.x, not
 * served by any registry): a popup along the bottom of the screen, shown here in a plain Dialog
 * (no drag gesture, no open/close animation).
 */
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Subclasses name their layout in getImplLayoutId and set it up in onCreate. The popup is its own
 * LifecycleOwner: created before it first shows, resumed while showing, stopped when dismissed and
 * destroyed with the activity it shows over.
 */
public abstract class BottomPopupView extends FrameLayout implements LifecycleOwner {

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private View popupImplView;
    private Dialog dialog;
    private boolean hasShadowBg = true;

    public BottomPopupView(Context context) {
        super(context);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * The layout shown in the popup.
     */
    protected abstract int getImplLayoutId();

    /**
     * Called once, after the layout is inflated and before the popup first shows.
     */
    protected void onCreate() {
    }

    /**
     * Called each time the popup has been dismissed; the base has nothing left to do.
     */
    protected void doAfterDismiss() {
    }

    /**
     * Fixed height of the popup in pixels; 0 (the default) lets the layout decide.
     */
    protected int getPopupHeight() {
        return 0;
    }

    /**
     * Largest height of the popup in pixels; 0 (the default) means no limit.
     */
    protected int getMaxHeight() {
        return 0;
    }

    /**
     * The root view inflated from getImplLayoutId; null until the popup first shows.
     */
    public View getPopupImplView() {
        return popupImplView;
    }

    /**
     * Whether the screen behind is dimmed while the popup shows (XPopup.Builder sets it).
     */
    public void setHasShadowBg(boolean hasShadowBg) {
        this.hasShadowBg = hasShadowBg;
    }

    /**
     * Shows the popup, creating it on the first call.
     */
    public BottomPopupView show() {
        if (dialog == null) {
            create();
        }
        if (hasShadowBg) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        return this;
    }

    /**
     * Hides the popup; doAfterDismiss follows.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Closes the soft keyboard if the popup opened it, then dismisses.
     */
    public void smartDismiss() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        dismiss();
    }

    private void create() {
        popupImplView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        addView(popupImplView);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(this);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                }
                doAfterDismiss();
            }
        });
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        dismiss();
                        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    }
                }
            });
        }

        onCreate();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * Applies getPopupHeight and getMaxHeight to the popup's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPopupHeight();
        int maxHeight = getMaxHeight();
        if (height > 0) {
            if (maxHeight > 0) {
                height = Math.min(height, maxHeight);
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                maxHeight = Math.min(size, maxHeight);
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
