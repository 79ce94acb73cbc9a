/*
 * Replaces PostList's posts with the loaded page on the UI thread and redraws the list. It also
 * updates the page seek bar and label and shows the pager footer only for more than one page.
 */
package com.wiyun.game;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows the page PostList has just loaded: its posts become the rows here, on the UI thread where
 * the list reads them, shown from the top, the page label and seek bar at the current page, and
 * the pager only when there is more than one page.
 */
final class ShowPostPage implements Runnable {
	private final PostList list;
	private final int pageCount;
	private final List page;

	ShowPostPage(PostList list, int pageCount, List page) {
		this.list = list;
		this.pageCount = pageCount;
		this.page = page;
	}

	public void run() {
		// Each load replaces the list; pages are never appended.
		list.posts.clear();
		list.posts.addAll(page);
		// On pages after the first the first returned element is dropped. The floor numbers in the
		// context menu rely on this.
		if (list.currentPage > 0) {
			list.posts.remove(0);
		}
		ViewHelper.hideProgress(list.progressFrame);
		// currentPage is zero-based, as is the seek bar's progress.
		list.pageSeekBar.setProgress(list.currentPage);
		// A topic without replies still shows as one page.
		list.pageLabel.setText(String.format("%d/%d", list.currentPage + 1, Math.max(pageCount, 1)));
		list.footerView.setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
		// The adapter may not be set yet, in which case nothing is notified.
		if (list.getListAdapter() != null) {
			((BaseAdapter) list.getListAdapter()).notifyDataSetChanged();
		}
		// Each new page is shown from its first row.
		list.setSelection(0);
	}
}
