/*
 * Builds the frag_dialog binding around an included dialog layout and keeps the child binding in
 * step with this one. mapBindings fills 2 slots: the RelativeLayout root at 0 and, as declared in
 * sIncludes, the included DialogLayoutBinding at 1. The constructor registers the child as a
 * contained binding before invalidating. invalidateAll, hasPendingBindings, setLifecycleOwner and
 * executeBindings each pass through to dialogLayout, so a change pending in either binding shows
 * as pending here and one executeBindings call runs both.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragDialogBindingImpl extends FragDialogBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(2);
        // Inside the view at slot 0, the include named dialog_layout becomes slot 1 and is bound
        // with R.layout.dialog_layout.
        sIncludes.setIncludes(0, 
            new String[] {"dialog_layout"},
            new int[] {1},
            new int[] {cn.drarito.mobile.tv.R.layout.dialog_layout});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout mboundView0;

    public FragDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    public FragDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (cn.drarito.mobile.tv.databinding.DialogLayoutBinding) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setContainedBinding(this.dialogLayout);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x2, above the single flag mapped below for dialogLayout, while the
                // child is invalidated on its own.
                mDirtyFlags = 0x2L;
        }
        dialogLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (dialogLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        dialogLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeDialogLayout((DialogLayoutBinding) object, fieldId);
    }

    // Marks the included dialog layout as dirty when its whole binding changes
    public final boolean onChangeDialogLayout(DialogLayoutBinding binding, int fieldId) {
        // fieldId 0 means the whole child object changed; then bit 0x1 is set and true reports the
        // change, and any other field id is ignored. For example, invalidateAll leaves 0x2, a
        // change here makes it 0x3, and executeBindings brings it back to 0.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs after the flags are cleared, so the included layout's pending bindings are executed
        // within this same pass.
        executeBindingsOn(dialogLayout);
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): dialogLayout
    flag mapping end*/
}
