/*
 * Shows the user's friends as a selectable list and sends a share message about one app to the
 * friends picked. onPostCreate shows progress and asks for the friend list. handle moves each
 * reply onto the UI thread, where replies whose timestamp matches requestId are used: friend data
 * is appended to items, and a share reply shows an error or a confirmation. Row clicks toggle
 * users in selectedUsers, and the OK button turns that selection into one comma-separated id
 * string for the share request. Image-downloaded broadcasts fill bitmapCache, which onDestroy
 * recycles once the receiver and result handler are removed.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareGame extends ListActivity implements View.OnClickListener, ResultHandler {
	private EditText messageInput;
	private String appId;
	private String appName;
	
	/**
	 * Used as a set, with each UserInfo as both key and value. Clicking a row adds or removes it,
	 * so whether two rows count as the same friend depends on how UserInfo compares as a map key.
	 */
	Map selectedUsers;
	FrameLayout contentFrame;
	/**
	 * Bitmaps keyed by the downloaded file's path. They are owned by this screen and recycled in
	 * onDestroy, so nothing outside the screen may keep using them afterwards.
	 */
	Map bitmapCache;
	List items;
	/**
	 * Holds the id of whichever request was sent last: the friend fetch or the share. Sending a
	 * share overwrites the fetch id, so a friend list that arrives after OK is pressed no longer
	 * matches and is dropped.
	 */
	private long requestId;

	/**
	 * Returns 2 while no friends are loaded, and 1 otherwise. In state 2, getItem returns the
	 * no-friends text for any position instead of indexing the list.
	 */
	final int getEmptyState() {
		return items.isEmpty() ? 2 : 1;
	}
	
	Object getItem(int position) {
		return items.isEmpty() ? getString(StringIds.noFriends) : items.get(position);
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, final int position,
			long id) {
		// With no friends loaded, a click on the placeholder row opens user search instead of
		// selecting anyone.
		switch (getEmptyState()) {
		case 1:
			UserInfo userInfo = (UserInfo) getItem(position);
			// A second click on the same friend removes it again, so the selection always holds
			// each user at most once.
			if (selectedUsers.containsKey(userInfo)) {
				selectedUsers.remove(userInfo);
			} else {
				selectedUsers.put(userInfo, userInfo);
			}
			refreshList();
			break;
		case 2:
			GameSession.navigator.open(SearchUser.class, null);
			break;
		}
	}
	
	/**
	 * The null check matters because onDestroy clears the adapter first. Runnables queued earlier
	 * with runOnUiThread can still run after that point, and they then do nothing.
	 */
	final void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	public final void handle(Response response) {
		// The friends the adapter shows change on the UI thread only.
		runOnUiThread(new Runnable() {
			public void run() {
				handleOnUiThread(response);
			}
		});
	}

	/**
	 * This already runs on the UI thread, so the nested runOnUiThread calls below run their bodies
	 * at once.
	 */
	final void handleOnUiThread(final Response response) {
		switch (response.requestType) {
		case 24:
			// A reply is used only when its timestamp equals the id of the latest request. A reply
			// to an earlier or replaced request is ignored, and the progress overlay stays as it
			// is.
			if (requestId == response.timestamp) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.showErrorAlert(ShareGame.this, response);
						}
					});
				} else {
					List users = (List) response.data;
					// The loaded friends are appended rather than replacing the list. items starts
					// empty, and only one friend fetch is made, in onPostCreate.
					items.addAll(users);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							refreshList();
						}
					});
				}
				
			}
			break;
		case 35:
			if (response.timestamp == requestId) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.showErrorAlert(ShareGame.this, response);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							// The confirmation text is the shareSent format filled with appName.
							// If the intent had no app_name extra, the text contains the word
							// null.
							ViewHelper.showInfoAlert(ShareGame.this, null, String.format(getString(StringIds.shareSent), appName));
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.okButton) {
			// With nothing selected, only a toast is shown: no progress overlay and no request.
			if (!selectedUsers.isEmpty()) {
				ViewHelper.showProgress(contentFrame);
				StringBuilder sb = new StringBuilder();
				for (Iterator i = selectedUsers.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					UserInfo ui = (UserInfo) entry.getKey();
					sb.append(ui.getUserId()).append(',');
				}
				// Drops the trailing comma left by the loop. For example, ids a and b give "a,b,"
				// and then "a,b".
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				// The message is the edited input text, trimmed. Storing the returned id makes the
				// type 35 reply match in handleOnUiThread.
				requestId = ApiRequests.shareGame(appId, messageInput
						.getText().toString().trim(), sb.toString());
			} else {
				Toast.makeText(this, StringIds.noFriendSelected, Toast.LENGTH_SHORT).show();
			}
		} else if (id == ViewIds.cancelButton) {
			finish();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false tells Android that no search was started, so the search key does nothing
		// on this screen.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.shareGame);
		
		Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		appName = intent.getStringExtra("app_name");
		items = new ArrayList();
		selectedUsers = new HashMap();
		bitmapCache = new HashMap();

		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		// Registered here and unregistered in onDestroy. This pairing must stay balanced, because
		// unregistering a receiver that was never registered throws.
		registerReceiver(imageReceiver, filter);
		EventDispatcher.getInstance().addResultHandler(this);
		
		// The progress overlay is drawn over the activity's root content frame.
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		messageInput = (EditText) findViewById(ViewIds.inputText);
		messageInput.setText(String.format(getString(StringIds.shareMessage), appName));
		((Button) findViewById(ViewIds.okButton)).setOnClickListener(this);
		((Button) findViewById(ViewIds.cancelButton)).setOnClickListener(this);
		
		setListAdapter(new ShareGameAdapter(this));
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewHelper.showProgress(contentFrame);
        // The fetch starts in onPostCreate, after onCreate has set up contentFrame, the lists and
        // the result handler, so the reply has somewhere to go.
        requestId = ApiRequests.getFriends(GameSession.getUserId());
    }
    
	@Override
	protected void onDestroy() {
		// The adapter is cleared before the bitmaps are recycled, so refreshList calls queued
		// afterwards cannot redraw rows with recycled bitmaps.
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeResultHandler(this);
		for (Bitmap bmp : (Collection<Bitmap>) bitmapCache.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
		super.onDestroy();
	}
	
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String filePath = intent.getStringExtra("filePath");
			// Only images saved under this package's download directory are loaded. Other image
			// broadcasts are ignored.
			if (filePath.startsWith(GameSession.getPackageDownloadDir())) {
				final Bitmap bmp = ImageManager.loadBitmapFromFile(filePath);
				if (bmp != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							// The cache is written on the UI thread, the same thread onDestroy
							// uses to recycle and clear it.
							bitmapCache.put(filePath, bmp);
							refreshList();
						}
					});
				}
			}
		}
	};
}
