/*
 * Lists a store catalogue: one app_list_row per loaded game, then a "more" row while
 * StoreAppList.total exceeds the loaded count. StoreAppList.getItem returns null for that last
 * row, which marks it as a message row. The static helpers are used by getView and can fill the
 * same layouts for other lists.
 */
package com.wiyun.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.Game;

import java.util.Map;

/**
 * The rows of a store catalogue: one per loaded game, then a "show more" row while the catalogue
 * has more than is loaded.
 */
final class StoreAppListAdapter extends BaseAdapter {
	private StoreAppList appList;

	StoreAppListAdapter(StoreAppList appList) {
		this.appList = appList;
	}

	/**
	 * Fills an app_list_row with a game: its icon (downloaded when missing), name, the detail line
	 * and, when asked, the favourite mark.
	 */
	static View bindGameRow(Context context, View convertView, ViewGroup parent, Map bitmapCache,
			Game game, String detail, boolean favorite) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(LayoutIds.appListRow, parent, false);
		((ImageView) row.findViewById(ViewIds.icon)).setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false,
				"app_", game.getGameId(), game.getIcon()));
		((TextView) row.findViewById(ViewIds.text1)).setText(game.getName());
		TextView detailView = (TextView) row.findViewById(ViewIds.text2);
		detailView.setText(detail);
		// A null detail hides the second line, so reused rows don't show stale text.
		detailView.setVisibility(detail == null ? View.GONE : View.VISIBLE);
		// text3 is the favourite mark, shown only when favorite is true.
		row.findViewById(ViewIds.text3).setVisibility(favorite ? View.VISIBLE : View.GONE);
		return row;
	}

	/**
	 * A one-line row (message_row) with the text.
	 */
	static View bindMessageRow(Context context, View convertView, ViewGroup parent, String text) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(LayoutIds.message_row, parent, false);
		((TextView) row.findViewById(ViewIds.text1)).setText(text);
		return row;
	}

	public int getCount() {
		int loaded = appList.apps.size();
		// 30 loaded of 100 gives 31 rows; 100 of 100 gives 100.
		return appList.total > loaded ? loaded + 1 : loaded;
	}

	public Object getItem(int position) {
		return appList.getItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The null item is the "more" row, view type 1; games are type 0.
		return appList.getItem(position) == null ? 1 : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Game game = (Game) appList.getItem(position);
		if (game == null) {
			return bindMessageRow(appList, convertView, parent, appList.getString(StringIds.appsMore));
		}
		// The detail line is the game's favourite count in the appsFans format.
		return bindGameRow(appList, convertView, parent, appList.bitmapCache, game,
				String.format(appList.getString(StringIds.appsFans), game.getFavoriteCount()), game.isFavorite());
	}
}
