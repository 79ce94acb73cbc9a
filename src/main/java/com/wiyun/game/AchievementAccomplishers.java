/*
 * Shows a paged list of the users who earned one achievement, with two tabs for all users and
 * friends only. Position 0 is a title row. Loaded items follow, then a load-more row; with no
 * items, every later position is a placeholder message. Each page request stores its id in
 * requestId, and handle drops replies whose timestamp differs, so pages for a tab that was left
 * are discarded. Accepted pages go to AccomplishersLoadedTask on the UI thread. A successful type
 * 27 response, seen through filter, reloads the list while in all-users mode. Bitmaps collected in
 * bitmapCache are recycled on destroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.UserRank;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementAccomplishers extends ListActivity implements
		View.OnClickListener, ResultHandler, EventFilter {
	private static final int TYPE_TITLE = 1;
	private static final int TYPE_ITEM = 2;
	/**
	 * rowType also returns TYPE_LOAD_MORE + 1 (4) as a fourth type for the empty-list placeholder.
	 */
	private static final int TYPE_LOAD_MORE = 3;
	FrameLayout contentFrame;
	String appId;
	String achievementId;
	private String achievementName;
	List items;
	private Button allTab;
	private Button friendsTab;
	// 1: All
	// 2: Friends
	private int mode;
	int totalCount;
	/**
	 * True once the current user's own row has been removed from a friends page; paging offsets
	 * add 1 for it.
	 */
	boolean selfFound;
	// The id of the latest page request; a reply to an earlier one is dropped.
	long requestId;
	RelativeTimeFormatter dateFormatter;
	Map bitmapCache;

	/**
	 * With 3 items: position 0 gives TYPE_TITLE, positions 1 to 3 give TYPE_ITEM and position 4
	 * gives TYPE_LOAD_MORE. With no items, position 1 gives 4, the placeholder type.
	 */
	private int rowType(final int position) {
		switch (position) {
		case 0:
			return TYPE_TITLE;
		default:
			if (items.isEmpty()) {
				return TYPE_LOAD_MORE + 1;
			}
			if (position - 1 < items.size()) {
				return TYPE_ITEM;
			}
			return TYPE_LOAD_MORE;
		}
	}

	// Gives the list helpers access to the row type
	static int rowTypeAt(final AchievementAccomplishers activity,
			final int position) {
		return activity.rowType(position);
	}

	final void refreshAdapter() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * Position 0 gives the formatted title and an empty list gives the mode-specific message. Item
	 * rows map to items at position - 1, and the load-more row gives null.
	 */
	private Object getItemAt(final int position) {
		switch (position) {
		case 0:
			return String.format(getString(StringIds.achievement_accomplishers_title),
					achievementName);
		default: {
			if (items.isEmpty()) {
				return getString(mode == 1 ? StringIds.no_accomplishers
						: StringIds.no_friend_accomplishers);
			}
			if (position - 1 < items.size()) {
				return items.get(position - 1);
			} else {
				return null;
			}
		}
		}
	}

	// Gives the list helpers access to the row content
	static Object itemAt(final AchievementAccomplishers activity,
			final int position) {
		return activity.getItemAt(position);
	}

	static void resetTotalCount(final AchievementAccomplishers activity) {
		activity.totalCount = 0;
	}

	static void clearSelfFound(final AchievementAccomplishers activity) {
		activity.selfFound = false;
	}

	@Override
	public final void handle(final Response response) {
		switch (response.requestType) {
		case 40: {
			// A reply to an older request, such as one from the tab just left, is ignored.
			if (response.timestamp != requestId) {
				break;
			}
			if (response.failed) {
				runOnUiThread(new AccomplishersFailedTask(this, response));
				return;
			}
			@SuppressWarnings("unchecked")
			List rows = (List) response.data;
			// In friends mode the current user is searched for in each page until found once. That
			// row is removed so it is not shown, and selfFound makes the offsets still count it.
			if ((!selfFound) && mode == 2) {
				String self = GameSession.getUserId();
				// Only the first match is removed and the loop stops at once, so the index shift
				// caused by remove never matters.
				for (int i = 0, cnt = rows.size(); i < cnt; ++i) {
					if (self.equals(((UserRank) rows.get(i)).getUserId())) {
						selfFound = true;
						// Remove the duplicated me.
						rows.remove(i);
						break;
					}
				}
			}
			runOnUiThread(new AccomplishersLoadedTask(this, rows, response.totalCount));
		}
			break;
		}
	}

	@Override
	public final void filter(final Response response) {
		switch (response.requestType) {
		case 27: {
			if (response.failed) {
				return;
			}
			// Reloads only in all-users mode; in friends mode the response is ignored.
			if (mode == 1) {
				runOnUiThread(new AccomplishersReloadTask(this));
			}
		}
			break;
		}
	}

	@Override
	public void onClick(final View v) {
		int vid = v.getId();
		// The selection only moves if the tapped tab was not already selected. The reload below
		// runs in both cases, so tapping the current tab refetches from offset 0.
		if (vid == ViewIds.tab1 || vid == ViewIds.tab2) {
			if (!v.isSelected()) {
				allTab.setSelected(false);
				friendsTab.setSelected(false);
				v.setSelected(true);
			}
			if (vid == ViewIds.tab1) {
				ViewHelper.showProgress(contentFrame);
				// Items, count and selfFound are cleared and the adapter refreshed before the
				// request, so the list shows empty while loading. The new requestId makes any
				// earlier reply stale.
				totalCount = 0;
				items.clear();
				mode = 1;
				selfFound = false;
				refreshAdapter();
				requestId = ApiRequests.getAccomplishers(appId, achievementId, true, 0);
			} else {
				ViewHelper.showProgress(contentFrame);
				totalCount = 0;
				items.clear();
				selfFound = false;
				mode = 2;
				refreshAdapter();
				requestId = ApiRequests.getAccomplishers(appId, achievementId, false, 0);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.achievement_accomplishers);
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		achievementId = intent.getStringExtra("achievement_id");
		achievementName = intent.getStringExtra("achievement_name");
		items = new ArrayList();
		bitmapCache = new HashMap();
		// Starts in all-users mode to match allTab being selected below.
		mode = 1;
		dateFormatter = new RelativeTimeFormatter(false);
		final IntentFilter filter = new IntentFilter(
				"com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);
		EventDispatcher.getInstance().addResultHandler(this);
		EventDispatcher.getInstance().addFilter(this);
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		allTab = (Button) findViewById(ViewIds.tab1);
		allTab.setSelected(true);
		allTab.setOnClickListener(this);
		friendsTab = (Button) findViewById(ViewIds.tab2);
		friendsTab.setOnClickListener(this);
		setListAdapter(new AccomplishersAdapter(this));
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeResultHandler(this);
		EventDispatcher.getInstance().removeFilter(this);
		// Recycled after the adapter is detached, so no row still draws these bitmaps.
		for (final Bitmap bmp : (Collection<Bitmap>) bitmapCache.values()) {
			if ((bmp != null) && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(final ListView list, final View v,
			final int position, final long id) {
		switch (rowType(position)) {
		case TYPE_ITEM: {
			UserRank item = (UserRank) getItemAt(position);
			Intent intent = new Intent();
			intent.putExtra("user_id", item.getUserId());
			intent.putExtra("username", item.getUsername());
			intent.putExtra("avatar_url", item.getAvatar());
			GameSession.navigator.open(UserDashboard.class, intent);
		}
			break;
		case TYPE_LOAD_MORE: {
			// Example in friends mode: totalCount 5, 4 items and selfFound gives 5 > 5, false, so
			// nothing is requested. With totalCount 8 the next offset is 4 + 1 = 5.
			if (totalCount > items.size() + (selfFound ? 1 : 0)) {
				ViewHelper.showProgress(contentFrame);
				requestId = ApiRequests.getAccomplishers(appId, achievementId, mode == 1, items.size()
						+ (selfFound ? 1 : 0));
			}
		}
			break;
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewHelper.showProgress(contentFrame);
		// The first page is requested after onCreate has built the views that the progress
		// indicator and adapter use.
		requestId = ApiRequests.getAccomplishers(appId, achievementId, mode == 1, 0);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Created with the instance, before onCreate registers it for image-download broadcasts.
	 */
	private BroadcastReceiver imageReceiver = new AccomplishersImageReceiver(this);
}
