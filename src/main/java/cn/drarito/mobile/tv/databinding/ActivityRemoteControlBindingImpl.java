/*
 * Concrete binding for activity_remote_control. Its constructor has mapBindings walk the root view
 * and fill a 21-slot array, putting the root in slot 0 and each view listed in sViewsWithIds at
 * its slot, then casts the slots into the parent's twenty fields. The layout has no variables or
 * expressions, so the only state is mDirtyFlags: invalidateAll sets it and schedules a rebind,
 * hasPendingBindings reports it, and executeBindings clears it.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class ActivityRemoteControlBindingImpl extends ActivityRemoteControlBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot numbers are positions in the bindings array, not view ids; each must be unique and
        // below the 21 passed to mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.remote_control_title, 1);
        sViewsWithIds.put(R.id.remoteControl_back_img, 2);
        sViewsWithIds.put(R.id.remote_control_title_txt, 3);
        sViewsWithIds.put(R.id.remote_fg_push_type_image, 4);
        sViewsWithIds.put(R.id.remote_control_choose_more, 5);
        sViewsWithIds.put(R.id.remote_control_content_group, 6);
        sViewsWithIds.put(R.id.remote_control_mouse_btn_group, 7);
        sViewsWithIds.put(R.id.remote_control_mouse_menu_btn, 8);
        sViewsWithIds.put(R.id.remote_control_mouse_home_btn, 9);
        sViewsWithIds.put(R.id.remote_control_mouse_back_btn, 10);
        sViewsWithIds.put(R.id.remote_control_content_frame, 11);
        sViewsWithIds.put(R.id.remote_control_bottom, 12);
        sViewsWithIds.put(R.id.remoteControl_navigationBar_radioGroup, 13);
        sViewsWithIds.put(R.id.remoteControl_remote_radioBtn, 14);
        sViewsWithIds.put(R.id.remoteControl_voice_radioBtn, 15);
        sViewsWithIds.put(R.id.remoteControl_mouse_radioBtn, 16);
        sViewsWithIds.put(R.id.remoteControl_jianpan_radioBtn, 17);
        sViewsWithIds.put(R.id.remoteControl_push_radioBtn, 18);
        sViewsWithIds.put(R.id.remote_control_mouse_tip_lay, 19);
        sViewsWithIds.put(R.id.remote_control_keyboard_tip_lay, 20);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout rootLayout;

    public ActivityRemoteControlBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 21 is the root slot plus twenty mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    public ActivityRemoteControlBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor, so slots are picked out of order. Slot 17
        // (remoteControl_jianpan_radioBtn) becomes keyboardRadio, slot 1 (remote_control_title)
        // becomes titleLayout, and slot 4 becomes pushTypeImage, the last parameter. Several
        // arguments share a type, so a wrong slot would still compile.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[12]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[5]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[6]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[17]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.Button) bindings[10]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.Button) bindings[9]
            , (android.widget.Button) bindings[8]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[16]
            , (android.widget.FrameLayout) bindings[19]
            , (android.widget.RadioGroup) bindings[13]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[18]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[14]
            , (android.widget.RelativeLayout) bindings[1]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[3]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[15]
            , (android.widget.ImageView) bindings[4]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Tags the root with this binding so the library can find it again from the root view.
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
        // Without declared variables, the value is ignored and true is returned for any id.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so field changes never request a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
