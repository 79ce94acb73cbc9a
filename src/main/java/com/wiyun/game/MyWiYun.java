/*
 * Shows a fixed set of rows whose labels can carry counts taken from the session's current user,
 * and sends each tap through GameSession.navigator to that row's page. showUser fills the header
 * and the adapter. It runs once in onCreate and again, on the UI thread, whenever handle sees the
 * session user's own profile arrive. The result handler is added in onCreate and removed in
 * onDestroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

/**
 * The root page of the my_wiyun tab: the own name and points, and the rows that open the own
 * profile, friends (with the friend requests waiting), notices (with the new ones), games,
 * account settings and the sharing settings. The own profile (type 15) refreshes it.
 */
public class MyWiYun extends ListActivity implements ResultHandler {
	/**
	 * The order here is the list order: onListItemClick indexes this array by the tapped position,
	 * so the rows and the array must match.
	 */
	private static final int[] ROWS = {
			StringIds.myProfileRow, StringIds.myFriendsRow, StringIds.myNoticesRow,
			StringIds.myGamesRow, StringIds.accountSettingsRow, StringIds.getMostOutRow
	};

	private TextView nameText;
	private TextView pointText;
	private ArrayAdapter<String> adapter;

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.myWiYun);
		setTitle(StringIds.myWiYunTitle);

		nameText = (TextView) findViewById(ViewIds.name_text);
		pointText = (TextView) findViewById(ViewIds.point_text);
		adapter = new ArrayAdapter<String>(this, LayoutIds.homeTextRow);
		setListAdapter(adapter);
		showUser();

		EventDispatcher.getInstance().addResultHandler(this);
	}

	@Override
	protected void onDestroy() {
		EventDispatcher.getInstance().removeResultHandler(this);
		setListAdapter(null);
		super.onDestroy();
	}

	public void handle(Response response) {
		if (response.requestType == 15 && !response.failed
				&& GameSession.getUserId() != null && GameSession.getUserId().equals(response.getHeader("user_id"))) {
			runOnUiThread(new Runnable() {
				public void run() {
					showUser();
				}
			});
		}
	}

	/**
	 * The header and the row labels from the session's own profile.
	 */
	private void showUser() {
		UserInfo me = GameSession.getCurrentUser();
		nameText.setText(me.getUsername());
		pointText.setText(String.format(getString(StringIds.pointsFormat), me.getPoint()));

		// Notifying is turned off so that clearing and the six adds do not each redraw; one notify
		// at the end does it.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (int row : ROWS) {
			String label = getString(row);
			// The friends row takes the pending friend count, the notices row the notice count,
			// and the other rows 0.
			int count = row == StringIds.myFriendsRow ? me.getPendingFriendCount()
					: (row == StringIds.myNoticesRow ? me.getNoticeCount() : 0);
			// A count of 0 leaves the label plain; 3 friend requests format the label with 3
			// through rowCountFormat.
			if (count > 0) {
				label = String.format(getString(StringIds.rowCountFormat), label, count);
			}
			adapter.add(label);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		UserInfo me = GameSession.getCurrentUser();
		int row = ROWS[position];
		if (row == StringIds.myProfileRow) {
			Intent intent = new Intent();
			intent.putExtra("user_id", me.getUserId());
			intent.putExtra("username", me.getUsername());
			intent.putExtra("avatar_url", me.getAvatar());
			GameSession.navigator.open(UserDashboard.class, intent);
		} else if (row == StringIds.myFriendsRow) {
			Intent intent = new Intent();
			intent.putExtra("user_id", me.getUserId());
			intent.putExtra("username", me.getUsername());
			GameSession.navigator.open(FriendList.class, intent);
		} else if (row == StringIds.myNoticesRow) {
			GameSession.navigator.open(NoticeList.class, null);
		} else if (row == StringIds.myGamesRow) {
			Intent intent = new Intent();
			intent.putExtra("user_id", me.getUserId());
			intent.putExtra("username", me.getUsername());
			intent.putExtra("avatar_url", me.getAvatar());
			GameSession.navigator.open(UserAppList.class, intent);
		} else if (row == StringIds.accountSettingsRow) {
			GameSession.navigator.open(ControlPanel.class, null);
		} else {
			GameSession.navigator.open(GetMostOut.class, null);
		}
	}
}
