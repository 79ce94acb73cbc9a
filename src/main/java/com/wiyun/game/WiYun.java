/*
 * Lists the store catalogues and the two people-finding rows, using labels from ROWS. A click
 * opens the chosen page through GameSession's navigator; catalogue rows also pass the catalogue
 * name to StoreAppList as the "catalog" extra.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root page of the wiyun tab: the store's catalogues of games, and finding people.
 */
public class WiYun extends ListActivity {
	/**
	 * The catalogue of each row that opens one, in row order; the rows after them find people.
	 */
	private static final String[] CATALOGS = {"featured", "friend", "popular", "recommended", "developer", "five"};

	/**
	 * The labels are in row order. The first CATALOGS.length entries must line up with CATALOGS,
	 * because a click's position indexes both arrays.
	 */
	private static final int[] ROWS = {
			StringIds.catalogFeatured, StringIds.catalogFriend, StringIds.catalogPopular,
			StringIds.catalogRecommended, StringIds.catalogDeveloper, StringIds.catalogFive,
			StringIds.findFriendsRow, StringIds.searchUserRow
	};

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from starting a search on this page.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.wiYun);
		setTitle(StringIds.wiYunTitle);

		String[] labels = new String[ROWS.length];
		for (int i = 0; i < ROWS.length; i++) {
			labels[i] = getString(ROWS[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, LayoutIds.homeTextRow, labels));
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Example: position 2 opens StoreAppList with catalog "popular"; position 6 is
		// findFriendsRow and opens FindFriends, and position 7 opens SearchUser.
		if (position < CATALOGS.length) {
			Intent intent = new Intent();
			intent.putExtra("catalog", CATALOGS[position]);
			GameSession.navigator.open(StoreAppList.class, intent);
		} else if (ROWS[position] == StringIds.findFriendsRow) {
			GameSession.navigator.open(FindFriends.class, null);
		} else {
			GameSession.navigator.open(SearchUser.class, null);
		}
	}
}
