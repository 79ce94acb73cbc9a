package com.wiyun.game;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Shows the page PostList has just loaded: the rows from the top, the page label and seek bar at
 * the current page, and the pager only when there is more than one page.
 */
final class ShowPostPage implements Runnable {
	private final PostList list;
	private final int pageCount;

	ShowPostPage(PostList list, int pageCount) {
		this.list = list;
		this.pageCount = pageCount;
	}

	public void run() {
		ViewHelper.hideProgress(list.progressFrame);
		list.pageSeekBar.setProgress(list.currentPage);
		// A topic without replies still shows as one page.
		list.pageLabel.setText(String.format("%d/%d", list.currentPage + 1, Math.max(pageCount, 1)));
		list.footerView.setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
		if (list.getListAdapter() != null) {
			((BaseAdapter) list.getListAdapter()).notifyDataSetChanged();
		}
		list.setSelection(0);
	}
}
