package com.tk.ibb.izmirtrafik.public_transport.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that reports its scrolling to a listener and tells the offset of its first visible
 * row.
 */
public class CustomListView extends ListView {

	private Common.OnScrollChangedListener onScrollChangedListener;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is called whenever the list scrolls. Its arguments carry no positions; read
	 * {@link #getFirstVisiblePosition()} and {@link #getFirstVisiblePositionOffset()} instead.
	 */
	public void setOnScrollChangedListener(Common.OnScrollChangedListener l) {
		this.onScrollChangedListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	/**
	 * @return the top of the first visible row relative to the top of the list; negative when
	 *         that row is partly scrolled off
	 */
	public int getFirstVisiblePositionOffset() {
		final View first = getChildAt(0);
		return first == null ? 0 : first.getTop();
	}
}
