/*
 * Lists the accounts the user can switch to and performs the switch for the one clicked. Accounts
 * come from the bound_users extra, or from a user fetch in onPostCreate when that extra is empty.
 * A row click shows progress and sends a switch request. A successful type 7 reply sets switched,
 * and when embedded it also broadcasts a stack clear and calls GameSession.onAccountSwitched. Once
 * switched is set, the filter hides progress and refreshes on each type 15 event. OK opens
 * UseAnotherAccount, and cancel goes back or finishes. The handler, filter and image receiver are
 * registered in onCreate and removed in onDestroy.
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
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists accounts to switch to. When embedded, navigation goes through GameSession.navigator instead of
 * starting and finishing activities.
 */
public class SwitchAccount extends ListActivity implements View.OnClickListener, ResultHandler, EventFilter {
	/**
	 * Seeded from the intent when bound users are passed in, otherwise filled by the fetch reply.
	 * It is only ever appended to.
	 */
	List accounts;
	boolean embedded;
	TextView titleView;
	/**
	 * emptyView is shown when the fetch fails or returns a String. footerView is hidden in
	 * onCreate and never shown again in this class.
	 */
	View emptyView, footerView;
	FrameLayout contentFrame;
	Map bitmapCache;
	
	private long requestId;
	/**
	 * Set by a successful type 7 reply and never reset. After that, every type 15 event seen by
	 * filter refreshes the list.
	 */
	private boolean switched;
	
	/**
	 * Indexes accounts directly, with no placeholder or footer. Positions must fall within the
	 * list.
	 */
	private Object getItem(int position) {
		return accounts.get(position);
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, final int position,
			long id) {
		// Progress stays up after the click. It is removed by the failure branch of type 7 or,
		// after a success, by filter on a type 15 event.
		ViewHelper.showProgress(contentFrame);
		ApiRequests.switchAccount(((UserInfo)getItem(position)).getUserId());
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(GameSession.orientation);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.switchAccount);

		GameSession.enterActivity();
		accounts = new ArrayList();
		bitmapCache = new HashMap();
		
		Intent intent = getIntent();
		embedded = intent.getBooleanExtra("embedded", false);
		// getParcelableArrayListExtra returns null when the extra is absent, hence the null check
		// before copying.
		ArrayList boundUsers = intent.getParcelableArrayListExtra("bound_users");
		if (boundUsers != null && !boundUsers.isEmpty())
			accounts.addAll(boundUsers);
		EventDispatcher.getInstance().addResultHandler(this);
		// The same object is also a filter, so it sees type 15 events in addition to the replies
		// passed to handle.
		EventDispatcher.getInstance().addFilter(this);
		
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(accountReceiver, filter);

		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		emptyView = findViewById(ViewIds.emptyView);
		footerView = findViewById(ViewIds.footerView);
		titleView = (TextView) findViewById(ViewIds.labelText);
		footerView.setVisibility(View.GONE);
		((Button)findViewById(ViewIds.okButton)).setOnClickListener(this);
		((Button)findViewById(ViewIds.cancelButton)).setOnClickListener(this);
		setListAdapter(new SwitchAccountAdapter(this));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The fetch runs only when no bound users were passed in. A pre-filled list is shown as it
		// is.
		if (accounts.isEmpty()) {
			ViewHelper.showProgress(contentFrame);
			requestId = ApiRequests.fetchUsers();
		}
	}

	@Override
	public final void handle(Response response) {
		switch (response.requestType) {
		case 4:
			if (response.timestamp == requestId) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.setVisibility(emptyView, View.VISIBLE);
							ViewHelper.showErrorAlert(SwitchAccount.this, response);
						}
					});
				} else if (response.data instanceof String) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.setVisibility(emptyView, View.VISIBLE);
							titleView.setText(StringIds.noBoundAccounts);
						}
					});
				} else {
					List users = (List) response.data;
					accounts.addAll(users);
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							refreshList();
						}
					});
				}
			}
			break;
		case 7:
			if (response.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						// The runnable given to the error alert refreshes the list, so progress is
						// cleared and the rows are redrawn as they were.
						ViewHelper.showErrorAlert(SwitchAccount.this, response,
								new Runnable() {
									@Override
									public void run() {
										refreshList();
									}
								}, null);
						
					}
				});
			} else {
				if (embedded) {
					Intent intent = new Intent("com.wiyun.game.CLEAR_STACK");
					// FLAG_RECEIVER_REGISTERED_ONLY restricts the broadcast to receivers
					// registered at runtime; receivers declared in the manifest are not started.
					intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					sendBroadcast(intent);
					GameSession.onAccountSwitched();
				}
				// In the non-embedded case the only effect here is this flag. The progress then
				// waits for a type 15 event in filter.
				switched = true;
			}
			// Set on every type 7 reply, whether it succeeded or failed.
			response.continueDispatch = false;
			break;
		}
	}
	
	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		unregisterReceiver(accountReceiver);
		EventDispatcher.getInstance().removeResultHandler(this);
    	EventDispatcher.getInstance().removeFilter(this);
		for (Bitmap bmp : (Collection<Bitmap>) bitmapCache.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
		GameSession.exitActivity();
		super.onDestroy();
	}
	
	private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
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
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.okButton) {
			// Embedded screens open the next page through the session navigator with embedded set
			// to true. Standalone screens start it as a normal activity.
			if (embedded) {
				Intent intent = new Intent();
				intent.putExtra("embedded", true);
				GameSession.navigator.open(
						UseAnotherAccount.class, intent);
			} else {
				Intent intent = new Intent(this, UseAnotherAccount.class);
				startActivity(intent);
			}
		} else if (id == ViewIds.cancelButton) {
			if (embedded) {
				GameSession.navigator.back();
			} else {
	    		// Standalone cancel reports the cancel to GameSession before the activity
	    		// finishes.
	    		GameSession.onSwitchCancelled();
	    		finish();
			}
		}
	}

	@Override
	public final void filter(Response response) {
		switch (response.requestType) {
		case 15:
			// After a successful switch here, a type 15 event ends the progress and refreshes the list.
			if (switched) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
	    				refreshList();
					}
				});
			}
			break;
		}
	}
}
