/*
 * Maps the dialog layout's view tree into DialogLayoutBinding's fields and tracks a single
 * pending-rebind flag. mapBindings fills an 8-slot array: slot 0 for the LinearLayout root and 1
 * to 7 for the ids in sViewsWithIds. The constructor hands slots 1 to 7 to the superclass and
 * keeps slot 0 as mboundView0. It ends in invalidateAll, so hasPendingBindings is true until
 * executeBindings clears mDirtyFlags.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DialogLayoutBindingImpl extends DialogLayoutBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each value is the slot mapBindings fills for that id; changing one here means changing
        // the matching cast in the constructor, or a view lands in the wrong field.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.title, 1);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.content_txt, 2);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.tv_details, 3);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.old_password, 4);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.new_password, 5);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.btn_ok, 6);
        sViewsWithIds.put(cn.drarito.mobile.tv.R.id.btn_cancle, 7);
    }
    // views
    @NonNull
    public final android.widget.LinearLayout mboundView0;

    public DialogLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the highest slot, 7, plus one for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    public DialogLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[6]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[2]
            , (cn.drarito.mobile.tv.widget.FontEditText) bindings[5]
            , (cn.drarito.mobile.tv.widget.FontEditText) bindings[4]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[1]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[3]
            );
        // The root has no entry in sViewsWithIds, so it is kept here from slot 0 rather than in
        // the superclass.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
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
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        // Clears the flag under the same lock invalidateAll and hasPendingBindings use; there are
        // no expressions to evaluate, so the pass ends here.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
