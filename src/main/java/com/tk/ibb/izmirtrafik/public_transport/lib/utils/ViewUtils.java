package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * View helpers.
 */
public class ViewUtils {

	public interface OnLineCountChangedListener {
		void onLineCountChanged(TextView textView, int lineCount);
	}

	/**
	 * @return dp converted to pixels, rounded; negative values stay negative
	 */
	public static int getPixelsFromDp(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Calls listener on the next global layout of the view's tree only.
	 */
	public static void addOnGlobalLayoutCalledOnce(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				listener.onGlobalLayout();
			}
		});
	}

	/**
	 * Calls listener after a layout that changed the line count of the text view, the first
	 * layout included.
	 */
	public static void addOnLineCountChangedListener(final TextView textView, final OnLineCountChangedListener listener) {
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int lineCount = -1;

			@Override
			public void onGlobalLayout() {
				final int newLineCount = textView.getLineCount();
				if (newLineCount != lineCount) {
					lineCount = newLineCount;
					listener.onLineCountChanged(textView, newLineCount);
				}
			}
		});
	}
}
