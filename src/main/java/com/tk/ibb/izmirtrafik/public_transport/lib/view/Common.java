/*
 * Declares three callback interfaces: size changes and scroll changes (each with new and old
 * values), and new padding edges.
 */
package com.tk.ibb.izmirtrafik.public_transport.lib.view;

public class Common {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public interface OnPaddingChangedListener {
        void onPaddingChanged(int left, int top, int right, int bottom);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

}
