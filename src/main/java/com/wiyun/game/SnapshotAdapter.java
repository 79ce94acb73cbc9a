/*
 * The base for adapters whose rows are filled on the dispatcher's thread. snapshot copies the row
 * count, each row's type and each item into arrays. getCount and getItem read those arrays, so the
 * ListView's view stays fixed between notifications.
 */
package com.wiyun.game;

import android.widget.BaseAdapter;

/**
 * An adapter over rows that the dispatcher's thread fills: it shows the rows (types and items) as
 * of the last notifyDataSetChanged, so the ListView sees neither the count nor a row's type change
 * before it is told (it keeps a reused row's type).
 */
abstract class SnapshotAdapter extends BaseAdapter {
	/**
	 * Package-visible so subclasses can switch on a row's type in getView and isEnabled.
	 */
	int[] types;
	private Object[] items;

	/**
	 * Takes the rows as they are now; the subclass calls it once its fields are set.
	 */
	final void snapshot() {
		// The count is taken first; subclasses also copy their other counts here, before any row
		// is read.
		int count = takeRowCount();
		types = new int[count];
		items = new Object[count];
		for (int i = 0; i < count; i++) {
			types[i] = rowType(i);
			items[i] = rowItem(i);
		}
	}

	/**
	 * The number of rows now; the subclass may also take here what else its rows show.
	 */
	abstract int takeRowCount();

	abstract int rowType(int position);

	abstract Object rowItem(int position);

	@Override
	public void notifyDataSetChanged() {
		// The snapshot is renewed before observers are told, so they see the new count.
		snapshot();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return types.length;
	}

	public Object getItem(int position) {
		return items[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
