/*
 * Concrete splash binding that finds its three views by id in the inflated tree and keeps the root
 * RelativeLayout. The static sViewsWithIds table maps each view id to a slot in the array that
 * mapBindings fills, and the second constructor reads those slots back by index. The layout has no
 * variables or observed fields, so the dirty flag only records whether one rebind is pending.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class SplashLayoutBindingImpl extends SplashLayoutBinding {
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @Nullable
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public long mDirtyFlags = -1L;

    @NonNull
    public final RelativeLayout rootLayout;

    static {
        // Slots 1 to 3 must match the indices cast in the constructor below; slot 0 holds the root
        // view.
        sViewsWithIds.put(R.id.ad_pic, 1);
        sViewsWithIds.put(R.id.ad_video, 2);
        sViewsWithIds.put(R.id.splash_tv_time, 3);
    }

    public SplashLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array length 4 covers the root plus the three id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    public SplashLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.view.SurfaceView) bindings[2]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[3]
            );
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the tag the layout put on the root before the binding sets its own root tag.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so one rebind is requested.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single dirty bit is enough with no variables; 0x1 means a rebind is pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // No variables are declared, so any id is answered with true and the value is ignored.
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Executing only clears the flag, as there are no expressions to evaluate;
            // hasPendingBindings then reports false.
            mDirtyFlags = 0;
        }
    }
}
