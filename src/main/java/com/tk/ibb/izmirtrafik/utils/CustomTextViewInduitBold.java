/*
 * Text view that uses the Induit Bold font from fonts/Induit_Bold.otf, fetched through FontCache.
 * Every constructor, including the one used for XML inflation, calls init after the superclass
 * constructor, so this typeface overrides any font coming from attributes or style.
 */
package com.tk.ibb.izmirtrafik.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * {@link CustomTextViewInduitBold} is a class that provides custom font to the TextView.
 */
public class CustomTextViewInduitBold extends AppCompatTextView {
    public CustomTextViewInduitBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CustomTextViewInduitBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextViewInduitBold(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        Typeface customFont = FontCache.getTypeface("fonts/Induit_Bold.otf", context);
        setTypeface(customFont);
    }
}
