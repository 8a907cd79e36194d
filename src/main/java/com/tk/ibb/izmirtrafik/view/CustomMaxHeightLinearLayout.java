package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that is never measured taller than its maximum height. Before setMaxHeight is
 * called it measures like a plain LinearLayout.
 */
public class CustomMaxHeightLinearLayout extends LinearLayout {

	/**
	 * In pixels; -1 means no limit.
	 */
	private int maxHeight = -1;

	public CustomMaxHeightLinearLayout(Context context) {
		super(context);
	}

	public CustomMaxHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Takes effect on the next measure, so callers follow it with requestLayout().
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unlimited or larger height offered by the parent is cut down to the maximum.
		if (maxHeight >= 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getSize(heightMeasureSpec) > maxHeight)) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
