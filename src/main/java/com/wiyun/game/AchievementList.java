/*
 * Lists an app's achievements. When logged in they come from server pages; when not, they come
 * from local data. Items are followed by a load-more row, and an empty list shows a message row
 * with type 3. handle appends each page and sets the total on the UI thread. In local mode,
 * onCreate may prefill items from LocalData.achievements. onPostCreate then starts a low-priority
 * daemon LocalAchievementLoader thread instead of a request. Tapping an item opens its
 * accomplishers only when online.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The achievement list activity
 * 
 */
public class AchievementList extends ListActivity implements ResultHandler {
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_LOAD_MORE = 2;
	FrameLayout contentFrame;
	private String appId;
	List items;
	int totalCount;
	/**
	 * Set once in onCreate from the login state; it decides between server requests and the local
	 * loader.
	 */
	boolean localOnly;
	RelativeTimeFormatter dateFormatter;
	Map bitmapCache;

	/**
	 * With 20 items, positions 0 to 19 give TYPE_ITEM and position 20 gives TYPE_LOAD_MORE. An
	 * empty list gives 3, the message type.
	 */
	private int rowType(final int position) {
		if (items.isEmpty()) {
			return TYPE_LOAD_MORE + 1;
		}
		if (position < items.size()) {
			return TYPE_ITEM;
		} else {
			return TYPE_LOAD_MORE;
		}
	}

	// Gives the list helpers access to the row type
	static int rowTypeAt(final AchievementList list, final int position) {
		return list.rowType(position);
	}

	/**
	 * An empty list gives the no-achievements message; the load-more position gives null.
	 */
	final Object getItemAt(final int position) {
		if (items.isEmpty()) {
			return getString(StringIds.no_achievements);
		}
		if (position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	static void refreshAdapter(final AchievementList list) {
		ListAdapter adapter = list.getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public final void handle(final Response response) {
		switch (response.requestType) {
		// There is no request-id check here, so every successful type 39 reply is appended to
		// items.
		case 39: {
			if (response.failed) {
				runOnUiThread(new AchievementListFailedTask(this, response));
				return;
			}
			@SuppressWarnings("unchecked")
			final List rows = (List) response.data;
			// The rows change on the UI thread only, where the list reads them.
			runOnUiThread(new Runnable() {
				public void run() {
					// The total from the latest page replaces the old one and drives the load-more
					// check.
					totalCount = response.totalCount;
					items.addAll(rows);
					new AchievementListLoadedTask(AchievementList.this).run();
				}
			});
		}
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.achievement_list);
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		items = new ArrayList();
		bitmapCache = new HashMap();
		dateFormatter = new RelativeTimeFormatter(true);
		localOnly = !GameSession.isLoggedIn();
		// Local achievements are only preloaded when no app id was passed and the user is not
		// logged in.
		if (TextUtils.isEmpty(appId) && LocalData.achievements != null
				&& localOnly) {
			items.addAll(LocalData.achievements);
		}
		final IntentFilter filter = new IntentFilter(
				"com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);
		EventDispatcher.getInstance().addResultHandler(this);
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		setListAdapter(new AchievementListAdapter(this));
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeResultHandler(this);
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
			// Local items are not clickable, since the accomplishers screen needs server data.
			if (!localOnly) {
				Achievement achievement = (Achievement) getItemAt(position);
				Intent intent = new Intent();
				intent.putExtra("app_id", appId);
				intent.putExtra("achievement_id", achievement.getId());
				intent.putExtra("achievement_name", achievement.getName());
				GameSession.navigator.open(AchievementAccomplishers.class, intent);
			}
		}
			break;
		case TYPE_LOAD_MORE: {
			// Example: 20 loaded of 45 requests the page at offset 20; with 45 of 45 nothing is
			// sent.
			if (totalCount > items.size()) {
				int offset = items.size();
				ViewHelper.showProgress(contentFrame);
				ApiRequests.getAchievements(appId, offset);
			}
		}
			break;
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewHelper.showProgress(contentFrame);
		if (!localOnly) {
			ApiRequests.getAchievements(appId, 0);
		} else {
			// Loads on a background daemon thread at minimum priority, so it cannot keep the
			// process alive or compete with the UI.
			final Thread t = new LocalAchievementLoader(this);
			t.setName("Local Achievement Loader");
			t.setPriority(Thread.MIN_PRIORITY);
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private BroadcastReceiver imageReceiver = new AchievementListImageReceiver(this);
}
