/*
 * Resolves each data-binding layout to its binding class by reflection on the layout's resource
 * entry name, without a lookup table. getDataBinder checks the root view's tag, builds the class
 * name from the layout name and calls that class's (DataBindingComponent, View) constructor.
 * getLayoutId works the other way, reading the R.layout field named in a tag. Views or tags that
 * are not binding roots give null or 0.
 */
package cn.drarito.mobile.tv;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Maps the app's data-binding layouts to their binding classes. A binding layout's root carries the tag
 * "layout/&lt;name&gt;_0"; its binding is databinding.&lt;Name in camel case&gt;BindingImpl.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        // A view without a string tag starting with "layout/" is not a binding root, so no binding
        // is returned.
        if (!(tag instanceof String) || !((String) tag).startsWith("layout/")) {
            return null;
        }
        String name = view.getResources().getResourceEntryName(layoutId);
        // The tag must name the requested layout exactly. For example, a layout id for
        // item_remote_device needs the tag "layout/item_remote_device_0", and any other tag
        // throws.
        if (!tag.equals("layout/" + name + "_0")) {
            throw new IllegalArgumentException("The tag for " + name + " is invalid. Received: " + tag);
        }
        StringBuilder cls = new StringBuilder(getClass().getPackage().getName()).append(".databinding.");
        // Each underscore-separated part gets a capital first letter. For example,
        // "activity_push_select" becomes ActivityPushSelect, and then
        // ActivityPushSelectBindingImpl.
        for (String part : name.split("_")) {
            cls.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            return (ViewDataBinding) Class.forName(cls.append("BindingImpl").toString())
                    .getConstructor(DataBindingComponent.class, View.class).newInstance(component, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding for layout " + name, e);
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only the first root view is bound; a null or empty array gives null.
        return views == null || views.length == 0 ? null : getDataBinder(component, views[0], layoutId);
    }

    /**
     * DataBindingUtil.bind(View) asks for the layout of a root tag "layout/&lt;name&gt;_0"; it is R.layout.&lt;name&gt;.
     */
    @Override
    public int getLayoutId(String tag) {
        if (tag == null || !tag.startsWith("layout/") || !tag.endsWith("_0")) {
            return 0;
        }
        try {
            // Drops the "layout/" prefix and the two-character "_0" suffix. For example,
            // "layout/item_remote_device_0" reads the static field R.layout.item_remote_device.
            return R.layout.class.getField(tag.substring("layout/".length(), tag.length() - 2)).getInt(null);
        } catch (ReflectiveOperationException e) {
            // A tag naming no R.layout field gives 0, the same as a tag that is not a binding tag.
            return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Gives null for every id.
        return null;
    }
}
