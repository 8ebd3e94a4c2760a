/*
 * Every setTypeface call checks the stored "language" preference, defaulting to "en"; "my" in any
 * letter case swaps the given typeface for a bundled asset font with the same style, and other
 * values keep the caller's typeface.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import cn.drarito.mobile.tv.utils.AppPreferences;

/**
 * A TextView that uses the Myanmar font when the app language is "my", like FontEditText.
 */
public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        // Read on each call, so a language change applies at the next setTypeface, and the asset
        // font is created anew each time.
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
