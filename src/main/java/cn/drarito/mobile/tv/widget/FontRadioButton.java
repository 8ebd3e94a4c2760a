/*
 * RadioButton that switches to a bundled font when the saved language is "my".
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import cn.drarito.mobile.tv.utils.AppPreferences;

public class FontRadioButton extends RadioButton {
    public FontRadioButton(Context context) {
        super(context);
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        AppPreferences pref = AppPreferences.getInstance(getContext());
        String language = pref.getString("language", "en");
        if ("my".equalsIgnoreCase(language)) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "pyidaungsu_2_5_regular.ttf");
            super.setTypeface(typeface, style);
        } else {
            super.setTypeface(tf, style);
        }
    }
}
