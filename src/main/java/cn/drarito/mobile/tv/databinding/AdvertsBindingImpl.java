/*
 * Fills AdvertsBinding's view fields from a mapped view tree and keeps a single dirty flag. The
 * short constructor asks mapBindings for 5 slots: index 0 for the root and 1 to 4 from
 * sViewsWithIds. The long constructor casts each slot into the superclass's parameter order.
 * invalidateAll and executeBindings set and clear mDirtyFlags under the object's lock, and
 * hasPendingBindings reads it the same way.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdvertsBindingImpl extends AdvertsBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.adverts_image, 1);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.surfaceView_ad, 2);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.ll_adverts, 3);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.tv_time, 4);
    }

    public AdvertsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    public AdvertsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: llAdverts comes from slot 3 because ll_adverts
        // was put third, while surfaceViewAd comes from slot 2. The root at slot 0 is itself
        // rootLayout, so no separate root field is kept.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.view.SurfaceView) bindings[2]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[4]
            );
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Returns true for every variable id and stores nothing, since this binding holds no
        // variables.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
