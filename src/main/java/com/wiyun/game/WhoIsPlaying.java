/*
 * Lists the players of one app in two tabs, loaded page by page below a fixed row for the current
 * user. onClick on a tab and onPostCreate start a request through ApiRequests.loadPlayers and
 * store its id in requestId. Replies arrive through handle, move to the UI thread, and are
 * appended to players only when their timestamp equals requestId. resolveRowType and getRowItem
 * share one mapping of list positions to four row types, which onListItemClick uses. onCreate
 * registers the image receiver, result handler and filter, and onDestroy undoes each of them and
 * recycles the cached bitmaps.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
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

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhoIsPlaying extends ListActivity implements View.OnClickListener, ResultHandler, EventFilter {
    /**
     * Content frame hosting the progress overlay shown during each load.
     */
    FrameLayout rootFrame;
    private Button firstTab;
    private Button secondTab;
    String appId;
    /**
     * Set to 1 for the first tab and MODE_ALL (2) for the second. loadPlayers gets true only in
     * mode 1, and getRowItem picks its texts from this value.
     */
    private int mode;
    /**
     * Loaded players in reply order, appended page by page; in MODE_ALL the current user is
     * removed from it.
     */
    List players;
    /**
     * Total reported by the latest reply, which still counts the current user when hasSelf is
     * true.
     */
    int totalCount;
    /**
     * Set once the current user has been found and removed from a reply. Later pages then skip the
     * search, and the paging offset adds one.
     */
    boolean hasSelf;
    /**
     * Id returned by the latest loadPlayers call.
     */
    long requestId;
    /**
     * Cache of Bitmap values; onDestroy recycles each one not yet recycled and then clears the
     * map.
     */
    Map bitmapCache;
    /**
     * Receiver for the com.wiyun.game.IMAGE_DOWNLOADED broadcast, registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new WhoIsPlayingImageReceiver(this);

    // row types: 1 label, 2 player, 3 load more, 4 empty list (share game)
    int resolveRowType(int position) {
        // Positions 0 and 2 are label rows and position 1 is the current user; from position 3 on,
        // position minus 3 indexes players. With 5 players, positions 3 to 7 are players and 8 is
        // load more. With no players, position 3 is the empty row.
        int type;
        switch (position) {
        case 0:
        case 2:
            type = 1;
            break;
        case 1:
            type = 2;
            break;
        default:
            position -= 3;
            if (players.isEmpty()) {
                type = 4;
            }
            else if (position < players.size()) {
                type = 2;
            }
            else {
                type = 3;
            }
        }
        return type;
    }

    /**
     * Does nothing when no adapter is set, as after onDestroy clears it; otherwise the adapter is
     * cast to BaseAdapter.
     */
    final void notifyListChanged() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Uses the same position layout as resolveRowType: label strings at 0 and 2, the current user
     * at 1, and a player from 3 on. When players is empty it returns the empty-list text, and for
     * the load-more row it returns null.
     */
    Object getRowItem(int position) {
        Object o;
        switch (position) {
        case 0:
            o = getString(StringIds.TAB_FIRST);
            break;
        case 1:
            o = GameSession.getCurrentUser();
            break;
        case 2:
            // The second label's text depends on the selected tab.
            o = getString(mode == 1 ? StringIds.NO_PLAYERS_ONLINE : StringIds.NO_PLAYERS_ALL);
            break;
        default:
            position -= 3;
            if (players.isEmpty()) {
                o = getString(mode == 1 ? StringIds.NO_FRIENDS_ONLINE : StringIds.NO_FRIENDS_ALL);
            }
            else if (position < players.size()) {
                o = players.get(position);
            }
            else {
                o = null;
            }
        }
        return o;
    }

    /**
     * Replies of every request type are forwarded; handleOnUiThread ignores all but type 60.
     */
    @Override
    public final void handle(final Response response) {
        // The lists the adapter shows change on the UI thread only.
        runOnUiThread(new Runnable() {
            public void run() {
                handleOnUiThread(response);
            }
        });
    }

    /**
     * runOnUiThread runs its action at once when already on the UI thread, so the tasks posted
     * below run immediately from here.
     */
    final void handleOnUiThread(final Response response) {
        switch (response.requestType) {
        case 60:
            // A late reply of a tab left since, or of a page before a reload, is dropped.
            if (response.timestamp != requestId) {
                break;
            }
            // On failure, PlayersErrorTask gets the reply, and players and totalCount keep their
            // old values.
            if (response.failed) {
                runOnUiThread(new PlayersErrorTask(this, response));
            }
            else {
                // totalCount is replaced with each page's total, not summed.
                this.totalCount = response.totalCount;

                @SuppressWarnings("unchecked")
                List<UserInfo> list = (List<UserInfo>) response.data;
                // The current user is looked for only in MODE_ALL, and only until found once. The
                // loop stops at the first match, so at most one copy is removed per reply. For
                // example, myId at index 4 of a 20-entry page leaves 19 entries and sets hasSelf.
                if (!this.hasSelf && this.mode == MODE_ALL) {
                    final String myId = GameSession.getUserId();
                    final int len = list.size();
                    for (int i = 0; i < len; ++i) {
                        if (myId.equals(list.get(i).getUserId())) {
                            this.hasSelf = true;
                            list.remove(i);
                            break;
                        }
                    }
                }
                // Pages are appended in arrival order; a tab switch clears the list before its
                // first request.
                this.players.addAll(list);

                // PlayersUpdatedTask gets the activity only after players has been updated.
                runOnUiThread(new PlayersUpdatedTask(this));
            }
            break;
        }
    }

    /**
     * Second-tab mode: loadPlayers is called with false, and the current user is removed from
     * replies.
     */
    private static final int MODE_ALL = 2;

    /**
     * Sees replies as a filter. A successful reply of request type 27 while the first tab is shown
     * starts RefreshPlayersTask; other types, failures and the second tab are ignored.
     */
    @Override
    public final void filter(Response response) {
        switch (response.requestType) {
        case 27:
            if (!response.failed && this.mode == 1) {
                runOnUiThread(new RefreshPlayersTask(this));
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ViewIds.FIRST_TAB || id == ViewIds.SECOND_TAB) {
            // Clicking the tab that is already selected does nothing, so no duplicate reload
            // starts.
            if (!v.isSelected()) {
                firstTab.setSelected(false);
                secondTab.setSelected(false);
                v.setSelected(true);
                // Both branches reset the same state and load page 0; only mode and the flag
                // passed to loadPlayers differ. Clearing players and notifying the adapter before
                // the request empties the visible list at once.
                if (id == ViewIds.FIRST_TAB) {
                    ViewHelper.showProgress(rootFrame);
                    totalCount = 0;
                    players.clear();
                    mode = 1;
                    hasSelf = false;
                    notifyListChanged();
                    requestId = ApiRequests.loadPlayers(appId, true, 0);
                }
                else {
                    ViewHelper.showProgress(rootFrame);
                    totalCount = 0;
                    players.clear();
                    mode = MODE_ALL;
                    hasSelf = false;
                    notifyListChanged();
                    requestId = ApiRequests.loadPlayers(appId, false, 0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.WHO_IS_PLAYING);

        // The app_id extra is passed to every loadPlayers call and to ShareGame.
        appId = getIntent().getStringExtra("app_id");

        players = new ArrayList();
        bitmapCache = new HashMap();

        // Mode 1 matches firstTab being marked selected below.
        mode = 1;

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        EventDispatcher.getInstance().addResultHandler(this);
        EventDispatcher.getInstance().addFilter(this);

        rootFrame = (FrameLayout) findViewById(android.R.id.content);

        firstTab = (Button) findViewById(ViewIds.FIRST_TAB);
        firstTab.setSelected(true);
        firstTab.setOnClickListener(this);
        secondTab = (Button) findViewById(ViewIds.SECOND_TAB);
        secondTab.setOnClickListener(this);

        // The adapter is set last, after players and rootFrame exist.
        setListAdapter(new PlayersAdapter(this));
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first makes notifyListChanged do nothing for any task that runs
        // after this point.
        setListAdapter(null);

        ViewHelper.hideProgress(rootFrame);

        this.unregisterReceiver(this.imageReceiver);

        EventDispatcher.getInstance().removeResultHandler(this);
        EventDispatcher.getInstance().removeFilter(this);

        // Each bitmap not yet recycled is recycled to release its pixel memory before the map is
        // cleared.
        for (Object o : this.bitmapCache.values()) {
            Bitmap b = (Bitmap) o;
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        this.bitmapCache.clear();

        super.onDestroy();
    }

    /**
     * The row type decides the action. A user row, including the current user at position 1, opens
     * that user's dashboard. The load-more row fetches the next page, and the empty row opens
     * ShareGame for this app; label rows do nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (resolveRowType(position)) {
        case 2:
            UserInfo u = (UserInfo) getRowItem(position);
            Intent data = new Intent();
            data.putExtra("user_id", u.getUserId());
            data.putExtra("username", u.getUsername());
            data.putExtra("avatar_url", u.getAvatar());
            GameSession.navigator.open(UserDashboard.class, data);
            break;
        case 3:
            // The offset counts the removed current user too. For example, totalCount 25 with 19
            // players and hasSelf true gives 20 < 25, so the next page starts at offset 20. With
            // 24 players the sum is 25, not less, and nothing loads.
            if (this.totalCount > this.players.size() + (this.hasSelf ? 1 : 0)) {
                ViewHelper.showProgress(rootFrame);
                requestId = ApiRequests.loadPlayers(this.appId, this.mode == 1, this.players.size() + (this.hasSelf ? 1 : 0));
            }
            break;
        case 4:
            data = new Intent();
            data.putExtra("app_id", appId);
            // The current user's last app name is passed as app_name.
            data.putExtra("app_name", GameSession.getCurrentUser().getLastAppName());
            GameSession.navigator.open(ShareGame.class, data);
            break;
        }
    }

    /**
     * The first page is requested here, after onCreate has registered the handler that receives
     * its reply. Mode is still 1 at this point, so the first tab loads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewHelper.showProgress(this.rootFrame);
        requestId = ApiRequests.loadPlayers(appId, this.mode == 1, 0);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
