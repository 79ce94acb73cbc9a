/*
 * Maps the positions of UserAppList to rows. The count comes from the active tab and the list's
 * loaded and total counts, while the kind, item and data for each position come from the list's
 * getItemType and getItemAt, so those methods must agree with getCount. Game rows and the owner
 * header share one recycled view type; the "show more" row and the message row share the other.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.Game;

/**
 * The rows of a user's app list, by the list's item types: 1 own app, 2 "show more", 3 no
 * favourites, 4 the other user's header, 5 favourite app, 6 the other user's app.
 */
final class UserAppListAdapter extends BaseAdapter {
    private UserAppList appList;

    UserAppListAdapter(UserAppList appList) {
        this.appList = appList;
    }

    public int getCount() {
        int count;
        // Tab 1 lists the owned apps. Example: 10 of 25 loaded gives 11 rows, the last showing
        // more; another user's list adds the header row, making 12.
        if (appList.tabId == 1) {
            int loaded = appList.ownedApps.size();
            count = appList.totalCount > loaded ? loaded + 1 : loaded;
            if (!appList.isSelf) {
                // The header row with the owner comes first.
                count++;
            }
        } else {
            int loaded = appList.favoriteApps.size();
            // Otherwise this is the favourites tab. Only the viewer's own empty list gets the
            // message row, so another user's empty list with nothing more to load has no rows.
            if (appList.isSelf && loaded == 0) {
                // The "no favourite apps" row.
                count = 1;
            } else {
                count = appList.totalCount > loaded ? loaded + 1 : loaded;
            }
        }
        return count;
    }

    public Object getItem(int position) {
        return appList.getItemAt(position);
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
        int type = appList.getItemType(position);
        // Types 2 and 3 are both message rows, so they can reuse each other's views; every other
        // type reuses view type 0.
        return (type == 2 || type == 3) ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the ListView that not every row is clickable; the rows isEnabled rejects take no
        // clicks.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = appList.getItemType(position);
        // Type 3 (no favourites) and type 4 (the header) ignore clicks, while "show more" stays
        // clickable.
        return type != 3 && type != 4;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        Game game;
        switch (appList.getItemType(position)) {
            case 1:
                game = (Game) appList.getItemAt(position);
                row = StoreAppListAdapter.bindGameRow(appList, convertView, parent, appList.bitmapCache, game,
                        String.format(appList.getString(StringIds.appsPoints), game.getPoint()), game.isFavorite());
                break;
            case 3:
                row = StoreAppListAdapter.bindMessageRow(appList, convertView, parent,
                        (String) appList.getItemAt(position));
                break;
            // The owner header takes the portrait from the cache, the file or a download stored
            // under "p_" plus the user id. It shows only the name, so the two lower text lines are
            // hidden.
            case 4:
                row = convertView != null ? convertView
                        : LayoutInflater.from(appList).inflate(LayoutIds.appListRow, parent, false);
                ((ImageView) row.findViewById(ViewIds.icon)).setImageBitmap(ViewHelper.loadBitmap(
                        appList.bitmapCache, false, "p_", appList.userId, appList.avatarUrl));
                ((TextView) row.findViewById(ViewIds.text1)).setText(appList.username);
                row.findViewById(ViewIds.text2).setVisibility(View.GONE);
                row.findViewById(ViewIds.text3).setVisibility(View.GONE);
                break;
            // Favourite rows show the fan count and never the favourite mark; own and other-user
            // rows show points with their own favourite flag.
            case 5:
                game = (Game) appList.getItemAt(position);
                row = StoreAppListAdapter.bindGameRow(appList, convertView, parent, appList.bitmapCache, game,
                        String.format(appList.getString(StringIds.appsFans), game.getFavoriteCount()), false);
                break;
            case 6:
                game = (Game) appList.getItemAt(position);
                row = StoreAppListAdapter.bindGameRow(appList, convertView, parent, appList.bitmapCache, game,
                        String.format(appList.getString(StringIds.appsPoints), game.getPoint()), game.isMyFavorite());
                break;
            // Type 2, and any type the list does not name, shows the appsMore text.
            default:
                row = StoreAppListAdapter.bindMessageRow(appList, convertView, parent,
                        appList.getString(StringIds.appsMore));
                break;
        }
        return row;
    }
}
