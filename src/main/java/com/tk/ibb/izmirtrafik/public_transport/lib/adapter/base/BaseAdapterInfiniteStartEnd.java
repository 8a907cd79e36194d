package com.tk.ibb.izmirtrafik.public_transport.lib.adapter.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tk.ibb.izmirtrafik.public_transport.lib.view.CustomListView;
import com.tk.ibb.izmirtrafik.public_transport.lib.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter whose items can be extended at both ends. A status row ({@link LoadingView}) follows
 * the items: it loads later items by itself when it is shown, and says when there are no more.
 * Earlier items are loaded on request ({@link #loadMoreItemsStart()}); while they load a status
 * row stands before the items, otherwise list positions equal item indices.
 */
public abstract class BaseAdapterInfiniteStartEnd<T> extends BaseAdapter {

	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_STATUS = 1;

	private final CustomListView listView;
	private final String loadingText;
	private final String noMoreEndText;
	private final ArrayList<T> items = new ArrayList<T>();

	private boolean loadingStart = false;
	private boolean loadingEnd = false;
	/**
	 * No earlier items will come, so no load of them starts again.
	 */
	private boolean noMoreStart = false;
	private boolean noMoreEnd = false;

	/**
	 * @param noMoreStartText not shown: the start row stands only while earlier items load
	 */
	public BaseAdapterInfiniteStartEnd(CustomListView listView, String loadingText, String noMoreStartText, String noMoreEndText) {
		this.listView = listView;
		this.loadingText = loadingText;
		this.noMoreEndText = noMoreEndText;
	}

	/**
	 * Builds the row of the item at the given list position; {@link #getItem} gives the item.
	 */
	protected abstract View getViewItem(int position, View convertView, ViewGroup parent);

	/**
	 * Starts loading earlier items, which come back through {@link #addItemsStart} or
	 * {@link #setNoMoreItemsStart}.
	 *
	 * @return false when no load can start
	 */
	protected abstract boolean onLoadMoreItemsStart();

	/**
	 * Starts loading later items, which come back through {@link #addItemsEnd} or
	 * {@link #setNoMoreItemsEnd}.
	 *
	 * @return false when no load can start
	 */
	protected abstract boolean onLoadMoreItemsEnd();

	/**
	 * Sets up a status row: a progress bar and the loading text while loading, otherwise the no
	 * more items text (of the end row, as the start row stands only while loading).
	 */
	protected void setupLoadingView(LoadingView loadingView, boolean isStart) {
		final boolean loading = isStart ? loadingStart : loadingEnd;
		loadingView.setProgresBarVisible(loading);
		loadingView.setText(loading ? loadingText : noMoreEndText);
	}

	public int getItemsCount() {
		return items.size();
	}

	/**
	 * @return the item, or null when the index is out of range
	 */
	public T getItemAt(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/**
	 * @return a copy of the items
	 */
	public List<T> generateItems() {
		return new ArrayList<T>(items);
	}

	/**
	 * Replaces the items. Running loads are forgotten; the no more items states stay.
	 *
	 * @param scrollMode 1 shows the first items, 2 the last ones, 0 keeps the position
	 */
	public void setItems(List<T> items, int scrollMode) {
		this.items.clear();
		this.items.addAll(items);
		loadingStart = false;
		loadingEnd = false;
		notifyDataSetChanged();
		if (scrollMode == 1) {
			listView.setSelection(0);
		} else if (scrollMode == 2) {
			listView.setSelection(getCount() - 1);
		}
	}

	/**
	 * Puts earlier items before the current ones, keeping the rows on screen where they are.
	 */
	public void addItemsStart(List<T> newItems) {
		final int firstPos = listView.getFirstVisiblePosition() - getStartRowCount();
		final int firstTop = listView.getFirstVisiblePositionOffset();
		items.addAll(0, newItems);
		loadingStart = false;
		notifyDataSetChanged();
		listView.setSelectionFromTop(Math.max(0, firstPos + newItems.size()), firstTop);
	}

	public void addItemsEnd(List<T> newItems) {
		items.addAll(newItems);
		loadingEnd = false;
		notifyDataSetChanged();
	}

	/**
	 * With canRetry, ends the loading of earlier items with none: a later request may find some.
	 * Without, says that none will come after the items that {@link #addItemsStart} or
	 * {@link #setItems} brings next; they end the loading, so that the loading row still counts
	 * when the scroll position is kept.
	 */
	public void setNoMoreItemsStart(boolean canRetry) {
		noMoreStart = !canRetry;
		if (canRetry) {
			loadingStart = false;
			notifyDataSetChanged();
		}
	}

	/**
	 * Ends the loading of later items: there are none (for now). The end row then shows the no
	 * more items text and loads nothing by itself again.
	 *
	 * @param canRetry true when a later request may find some, false when there will be none
	 */
	public void setNoMoreItemsEnd(boolean canRetry) {
		noMoreEnd = true;
		loadingEnd = false;
		notifyDataSetChanged();
	}

	/**
	 * Starts loading earlier items unless they are already loading.
	 *
	 * @return false when no load can start
	 */
	public boolean loadMoreItemsStart() {
		if (noMoreStart) {
			return false;
		}
		if (!loadingStart) {
			loadingStart = true;
			if (!onLoadMoreItemsStart()) {
				loadingStart = false;
				noMoreStart = true;
			}
			notifyDataSetChanged();
		}
		return loadingStart;
	}

	/**
	 * @return the rows before the first item: 1 while earlier items load, else 0
	 */
	public int getStartRowCount() {
		return loadingStart ? 1 : 0;
	}

	@Override
	public int getCount() {
		return getStartRowCount() + items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return getItemViewType(position) == VIEW_TYPE_ITEM ? items.get(position - getStartRowCount()) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < getStartRowCount() || position >= getStartRowCount() + items.size() ? VIEW_TYPE_STATUS : VIEW_TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == VIEW_TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == VIEW_TYPE_ITEM) {
			return getViewItem(position, convertView, parent);
		}
		final boolean isStart = position < getStartRowCount();
		// The end row being shown starts loading later items.
		if (!isStart && !loadingEnd && !noMoreEnd) {
			loadingEnd = true;
			if (!onLoadMoreItemsEnd()) {
				loadingEnd = false;
				noMoreEnd = true;
			}
		}
		final LoadingView ret = convertView instanceof LoadingView ? (LoadingView) convertView : new LoadingView(parent.getContext());
		setupLoadingView(ret, isStart);
		return ret;
	}
}
