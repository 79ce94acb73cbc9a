/*
 * Binds Dashboard's enabledItems, module codes from 1 to 6, to grid cells. Each cell takes its
 * label from LABELS at code minus one. Its enabled state is worked out again on every bind, so a
 * grid redraw after the login state changes updates it.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The cells of the dashboard's grid, one per module code in enabledItems. Leaderboards and
 * achievements (codes 1 and 2) also work offline; the other cells are disabled until the user is
 * logged in.
 */
public class DashboardAdapter extends BaseAdapter {
	/**
	 * Indexed by module code minus one: code 1 is leaderboards and code 6 is the fan club. A code
	 * outside 1 to 6 throws an ArrayIndexOutOfBoundsException.
	 */
	private static final int[] LABELS = {
			StringIds.moduleLeaderboards, StringIds.moduleAchievements, StringIds.moduleChallenges,
			StringIds.moduleTopics, StringIds.moduleWhoIsPlaying, StringIds.moduleFanClub
	};

	private final Dashboard dashboard;

	DashboardAdapter(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	public int getCount() {
		return dashboard.enabledItems.length;
	}

	public Object getItem(int position) {
		return Integer.valueOf(dashboard.enabledItems[position]);
	}

	public long getItemId(int position) {
		return dashboard.enabledItems[position];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(dashboard).inflate(LayoutIds.dashboardCell, parent, false));
		int code = dashboard.enabledItems[position];
		// For example, code 3 reads LABELS[2], the challenges label.
		cell.setText(LABELS[code - 1]);
		cell.setEnabled(code <= 2 || GameSession.isLoggedIn());
		return cell;
	}
}
