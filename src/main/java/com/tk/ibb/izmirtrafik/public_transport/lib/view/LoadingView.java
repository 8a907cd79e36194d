/*
 * A frame layout that inflates the loading_view layout into itself and keeps its progress bar,
 * text view and inner root for callers to reach through getters. The constructors all chain into
 * the three-argument one, which inflates first and only then applies the styled attributes: text,
 * text size and color, margins on the bar and the text, and whether the bar shows. Setters later
 * change the text and the bar's visibility.
 */
package com.tk.ibb.izmirtrafik.public_transport.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;

public class LoadingView extends FrameLayout {

    private final ProgressBar progressBar;
    private final TextView text;
    private final ViewGroup innerRoot;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        // Passes the theme attribute as the default style, so a theme can style every instance
        // without XML attributes.
        this(context, attrs, R.attr.lib_loadingViewStyle);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as root attaches the layout's children directly, so the findViewById
        // lookups below search this view.
        LayoutInflater.from(context).inflate(R.layout.loading_view, this);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        text = (TextView)findViewById(R.id.text);
        innerRoot = (ViewGroup)findViewById(R.id.inner_root);

        // Attributes are read only when an AttributeSet exists and not in the editor's preview
        // mode, so a view built in code keeps the layout's defaults.
        if (attrs != null && !isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, defStyle, 0);
            CharSequence textValue = a.getText(R.styleable.LoadingView_android_text);
            if (textValue != null) {
                text.setText(textValue);
            }
            // A default of 0 means "not given", so only a positive pixel size overrides the
            // layout's text size.
            int textSizePx = a.getDimensionPixelSize(R.styleable.LoadingView_android_textSize, 0);
            if (textSizePx > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
            if (a.hasValue(R.styleable.LoadingView_android_textColor)) {
                text.setTextColor(a.getColor(R.styleable.LoadingView_android_textColor, 0));
            }
            // The casts require the bar and the text to have margin-aware layout params in the
            // inflated layout; each margin changes only when its attribute is present.
            if (a.hasValue(R.styleable.LoadingView_lib_lv4ProgressMarginTop)) {
                ((MarginLayoutParams)progressBar.getLayoutParams()).topMargin = a.getDimensionPixelOffset(R.styleable.LoadingView_lib_lv4ProgressMarginTop, 0);
            }
            if (a.hasValue(R.styleable.LoadingView_lib_lv5ProgressMarginBottom)) {
                ((MarginLayoutParams)progressBar.getLayoutParams()).bottomMargin = a.getDimensionPixelOffset(R.styleable.LoadingView_lib_lv5ProgressMarginBottom, 0);
            }
            if (a.hasValue(R.styleable.LoadingView_lib_lv6TextMarginLeft)) {
                ((MarginLayoutParams)text.getLayoutParams()).leftMargin = a.getDimensionPixelOffset(R.styleable.LoadingView_lib_lv6TextMarginLeft, 0);
            }
            // The bar is shown unless the attribute is explicitly false; GONE also removes its
            // space from the layout.
            progressBar.setVisibility(a.getBoolean(R.styleable.LoadingView_lib_lv3ProgressVisible, true) ? View.VISIBLE : View.GONE);
            a.recycle();
        }
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return text;
    }

    public ViewGroup getInnerRoot() {
        return innerRoot;
    }

    /**
     * Uses GONE rather than INVISIBLE, so hiding the bar lets the text take its place.
     */
    public void setProgresBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setText(int resid) {
        text.setText(resid);
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
    }

}
