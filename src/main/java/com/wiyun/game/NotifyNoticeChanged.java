package com.wiyun.game;

import android.widget.BaseAdapter;

/**
 * A page of notices arrived: the progress goes and the list shows them.
 */
public class NotifyNoticeChanged implements Runnable {
	private final NoticeList activity;

	NotifyNoticeChanged(NoticeList activity) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.hideProgress(activity.progressFrame);
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
