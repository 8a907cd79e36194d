package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Support SwipeRefreshLayout whose pull can be held back: while the OnCanStartAnimListener answers
 * false, a pull does not start the refresh animation, and the child keeps the touch.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

	private OnCanStartAnimListener onCanStartAnimListener;

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCanStartAnimListener(OnCanStartAnimListener onCanStartAnimListener) {
		this.onCanStartAnimListener = onCanStartAnimListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && onCanStartAnimListener != null
				&& !onCanStartAnimListener.canStartAnim()) {
			// The held-back point becomes the new start of the pull, so a pull allowed later in
			// the same gesture starts from the finger rather than jumping by the distance moved.
			MotionEvent restart = MotionEvent.obtain(ev);
			restart.setAction(MotionEvent.ACTION_DOWN);
			super.onInterceptTouchEvent(restart);
			restart.recycle();
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public interface OnCanStartAnimListener {
		/**
		 * Asked before a pull starts the refresh animation.
		 */
		boolean canStartAnim();
	}
}
