/*
 * Shows one catalog of store apps as a list that loads in pages, with a footer row for loading
 * more. The catalog comes from the intent, sets the title and is sent with every page request.
 * onPostCreate asks for page zero. Each matching reply updates total and appends to apps on the UI
 * thread, and a click on the footer asks for the next page. A row click opens that app's detail
 * screen. Downloaded images are cached by file path and recycled in onDestroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.Game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreAppList extends ListActivity implements ResultHandler {
	/**
	 * Taken from the catalog extra. It chooses the title and is sent unchanged with every page
	 * request.
	 */
	String catalog;
	List apps;
	Map bitmapCache;
	/**
	 * The server's total item count. It is zero until the first page arrives, so the footer does
	 * nothing before then.
	 */
	int total;
	FrameLayout contentFrame;
	// The id of the latest page request; a reply to an earlier one, or to another list, is
	// dropped.
	private long requestId;

	/**
	 * Loaded apps are type 1, and any position past them is the footer, type 2. For example, with
	 * 20 apps, positions 0 to 19 give 1 and position 20 gives 2.
	 */
	private int getViewType(int position) {
		return position < apps.size() ? 1 : 2;
	}
	
	/**
	 * Returns null for the footer position. Only type 1 positions are ever cast to Game.
	 */
	final Object getItem(int position) {
		return position < apps.size() ? apps.get(position) : null;
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		switch (getViewType(position)) {
		case 1:
			Game game = (Game) getItem(position);
			Intent intent = new Intent();
			// The detail screen gets the app's id and name as the extras app_id and app_name.
			intent.putExtra("app_id", game.getGameId());
			intent.putExtra("app_name", game.getName());
			GameSession.navigator.open(AppDetail.class, intent);
			break;
		case 2:
			// Requests the next page using the loaded count as the offset. For example, 20 of 45
			// loaded asks from offset 20. Once everything is loaded, nothing happens. Only the
			// reply to the latest request is appended.
			if (total > apps.size()) {
				ViewHelper.showProgress(contentFrame);
				requestId = ApiRequests.listStoreApps(catalog, apps.size());
			}
			break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.storeAppList);
		
		final Intent intent = getIntent(); 
		catalog = intent.getStringExtra("catalog");
		// The equals calls are made on the literals, so a missing catalog extra is safe here. A
		// catalog not listed keeps the default title.
		if ("featured".equals(catalog)) {
			setTitle(StringIds.catalogFeatured);
		} else if ("friend".equals(catalog)) {
			setTitle(StringIds.catalogFriend);
		} else if ("popular".equals(catalog)) {
			setTitle(StringIds.catalogPopular);
		} else if ("recommended".equals(catalog)) {
			setTitle(StringIds.catalogRecommended);
		} else if ("developer".equals(catalog)) {
			setTitle(StringIds.catalogDeveloper);
		} else if ("five".equals(catalog)) {
			setTitle(StringIds.catalogFive);
		}
		
		apps = new ArrayList();
		bitmapCache = new HashMap();

		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);
		EventDispatcher.getInstance().addResultHandler(this);

		// Progress here covers the layout's own contentFrame view, not the activity root as on the
		// other screens.
		contentFrame = (FrameLayout) findViewById(ViewIds.contentFrame);
		
		setListAdapter(new StoreAppListAdapter(this));
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        ViewHelper.showProgress(contentFrame);
        // The first page starts at offset 0. Footer clicks then use apps.size() as the offset.
        requestId = ApiRequests.listStoreApps(catalog, 0);
	}

	@Override
	public final void handle(Response response) {
		switch (response.requestType) {
		case 69:
			if (response.timestamp != requestId) {
				break;
			}
			if (response.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						ViewHelper.showErrorAlert(StoreAppList.this, response);
					}
				});
			} else {
				// Captured before the post so the runnable appends exactly this reply's page.
				final List newApps = (List) response.data;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The rows change on the UI thread only, where the list reads them.
						// total is refreshed from every page and is what the footer check compares
						// against.
						total = response.totalCount;
						apps.addAll(newApps);
						ViewHelper.hideProgress(contentFrame);
						refreshList();
					}
				});				
			}
			break;
		}
	}
	
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String filePath = intent.getStringExtra("filePath");
			if (filePath.startsWith(GameSession.getPackageDownloadDir())) {
				final Bitmap bmp = ImageManager.loadBitmapFromFile(filePath);
				if (bmp != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							bitmapCache.put(filePath, bmp);
							refreshList();
						}
					});
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The adapter is cleared first so that refreshes queued after destruction do nothing, and
		// only then are the cached bitmaps recycled.
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeResultHandler(this);
		// Every cached bitmap is recycled here, so no adapter or view may use them after
		// onDestroy.
		for (Bitmap bmp : (Collection<Bitmap>) bitmapCache.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
		super.onDestroy();
	}

	/**
	 * Does nothing once onDestroy has set the adapter to null.
	 */
	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
}
