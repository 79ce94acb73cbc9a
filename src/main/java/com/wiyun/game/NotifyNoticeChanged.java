/*
 * Applies a notice reply to NoticeList's shared fields, then redraws its adapter.
 */
package com.wiyun.game;

import android.widget.BaseAdapter;

import com.wiyun.game.event.Response;

import java.util.List;

/**
 * On the UI thread, where the list reads them: a page of notices arrived (type 66), appended, the
 * progress goes; or the notices were marked read (type 67), the list empties until it is loaded
 * again.
 */
public class NotifyNoticeChanged implements Runnable {
	private final NoticeList activity;
	private final Response response;

	NotifyNoticeChanged(NoticeList activity, Response response) {
		this.activity = activity;
		this.response = response;
	}

	public void run() {
		if (response.requestType == 67) {
			// totalCount goes back to 0 as well, so the adapter shows only its placeholder row.
			activity.totalCount = 0;
			activity.notices.clear();
		} else {
			activity.totalCount = response.totalCount;
			// Added after the notices already shown; totalCount is replaced by the server's value
			// every time.
			activity.notices.addAll((List) response.data);
			ViewHelper.hideProgress(activity.progressFrame);
		}
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		// With no adapter set, the data still changes and the redraw is skipped.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
