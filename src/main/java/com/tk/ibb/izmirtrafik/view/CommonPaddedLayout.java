/*
 * Groups three callback interfaces for size, scroll and padding changes; the class itself holds no
 * state or behavior.
 */
package com.tk.ibb.izmirtrafik.view;

public class CommonPaddedLayout {

	public interface OnSizeChangedListener{
		void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}
	
	public interface OnScrollChangedListener{
		void onScrollChanged(int left, int top, int oldLeft, int oldTop);
	}
	
	public interface OnPaddingChangedListener{
		void onPaddingChanged(int left, int top, int right, int bottom);
	}
}
