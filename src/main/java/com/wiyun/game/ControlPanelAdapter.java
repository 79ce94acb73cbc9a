/*
 * Supplies ControlPanel's menu rows from one of two arrays of string ids. Because the item ids are
 * the string ids, a click can be identified without relying on its position, which shifts when the
 * unbind row is left out.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The control panel's menu: its rows are string ids, which are also the item ids. Unbinding is
 * offered only to a user with a password, who can log in again after it. The menu is chosen once,
 * when the panel opens.
 */
final class ControlPanelAdapter extends BaseAdapter {
	private final ControlPanel panel;
	private final int[] menuIds;

	ControlPanelAdapter(ControlPanel panel) {
		this.panel = panel;
		// The password check runs only here, so a password set later adds no row until a new
		// adapter is made.
		this.menuIds = GameSession.getCurrentUser().hasUsablePassword() ? ControlPanel.fullMenuIds
				: ControlPanel.menuIdsWithoutUnbind;
	}

	public int getCount() {
		return menuIds.length;
	}

	public Object getItem(int position) {
		return panel.getString(menuIds[position]);
	}

	public long getItemId(int position) {
		// The string id itself, so a given entry has the same id in both menus.
		return menuIds[position];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(panel).inflate(LayoutIds.accountMenuRow, parent, false);
		}
		((TextView) row.findViewById(ViewIds.text1)).setText(menuIds[position]);
		return row;
	}
}
