/*
 * Binds the remote keyboard fragment: a linear-layout root with a control group, six direction and
 * action buttons (up, left, ok, right, down, back), a text field and a send button. The views are
 * located once, when the public constructor calls mapBindings, and then cast into the base class's
 * fields. Afterwards only the dirty flag changes, set by invalidateAll and cleared by
 * executeBindings.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class FragmentKeyboardBindingImpl extends FragmentKeyboardBinding {
    /**
     * There are no included layouts, so mapBindings looks views up only by tag and by the id table
     * below.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to binding slots. Slot 0 is the root (tagged "layout/fragment_keyboard_0"), and
     * slots 1-9 are the id'd views, hence the count of 10 in mapBindings.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public long mDirtyFlags = -1L;

    @NonNull
    public final android.widget.LinearLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.keyboard_control_group, 1);
        sViewsWithIds.put(R.id.remote_keyboard_up_btn, 2);
        sViewsWithIds.put(R.id.remote_keyboard_left_btn, 3);
        sViewsWithIds.put(R.id.remote_keyboard_ok_btn, 4);
        sViewsWithIds.put(R.id.remote_keyboard_right_btn, 5);
        sViewsWithIds.put(R.id.remote_keyboard_down_btn, 6);
        sViewsWithIds.put(R.id.remote_keyboard_back_btn, 7);
        // Slot 8 must hold the app's FontEditText, not a plain EditText, or the cast in the second
        // constructor fails.
        sViewsWithIds.put(R.id.remote_keyboard_send_etxt, 8);
        sViewsWithIds.put(R.id.remote_keyboard_send_btn, 9);
    }

    public FragmentKeyboardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    public FragmentKeyboardBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Slots 2-7 and 9 are all Buttons, so swapping two button ids in the table keeps the casts
        // valid but binds the wrong button to each field.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[7]
            , (cn.drarito.mobile.tv.widget.FontEditText) bindings[8]
            , (android.widget.Button) bindings[9]
            );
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
        // Nonzero from construction until the first executeBindings run.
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

    /**
     * No observed fields are registered (the constructor passes 0), so no field change can trigger
     * a rebind.
     */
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
}
