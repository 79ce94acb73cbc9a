/*
 * Lists one user's apps and favourite apps in two tabs, loading them page by page through
 * ApiRequests. A tab button or a "get more" row sends a request and keeps its id in requestId.
 * handle appends the returned page on the UI thread only while the response timestamp still
 * matches, so replies to superseded requests are dropped. getItemType and getItemAt turn a list
 * position into a row kind and its object for the adapter, clicks and context menus. filter
 * applies favourite and read-state changes whichever request caused them.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.Game;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAppList extends ListActivity implements View.OnClickListener, ResultHandler,
        EventFilter {

    /**
     * userId comes from the intent, and isSelf is true when it equals the session user's id;
     * isSelf decides row layout, title and menus.
     */
    String userId;
    String username;
    String avatarUrl;
    boolean isSelf;

    FrameLayout rootLayout;
    private Button tab1Button;
    private Button tab2Button;

    /**
     * tabId 1 shows owned apps and any other value shows favourites. totalCount is the server's
     * total for the shown tab and is compared with the loaded count before a get-more row loads
     * anything.
     */
    int tabId;
    int totalCount;
    /**
     * selectedPosition is the row the context menu acts on. contextMenuPending tells
     * onCreateContextMenu to keep that row when the menu was opened by a tap.
     */
    private int selectedPosition;
    private boolean contextMenuPending;

    List ownedApps;
    List favoriteApps;

    RelativeTimeFormatter dateFormatter;
    /**
     * Values are Bitmaps, all recycled in onDestroy.
     */
    Map bitmapCache;

    /**
     * Holds the value returned by the last ApiRequests call meant to update this screen. Responses
     * whose timestamp differs never change the lists or show errors.
     */
    long requestId;

    private BroadcastReceiver imageReceiver = new AppListImageReceiver(this);

    /**
     * Row kinds are 1 own app, 2 get-more row, 3 empty-favourites placeholder, 4 first row of
     * another user's apps tab, 5 favourite and 6 another user's app. Any position past the loaded
     * items is a get-more row. Example for another user with 2 apps: positions 0, 1, 2, 3 give 4,
     * 6, 6, 2.
     */
    int getItemType(final int position) {
        int result;
        if (isSelf) {
            if (tabId == 1) { // 我的应用
                if (position < ownedApps.size()) {
                    // app item
                    result = 1;
                } else {
                    // get more item
                    result = 2;
                }
            } else { // 我的收藏
                // An empty favourites tab returns 3 at every position, so it never offers a
                // get-more row.
                if (favoriteApps.isEmpty()) {
                    // no favorite item
                    result = 3;
                } else if (position < favoriteApps.size()) {
                    // favorite item
                    result = 5;
                } else {
                    // get more item
                    result = 2;
                }
            }
        } else {
            if (tabId == 1) { // TA的应用
                switch (position) {
                    case 0:
                        result = 4;
                        break;
                    default:
                        final int pos = position - 1;
                        if (pos < ownedApps.size()) {
                            result = 6;
                        } else {
                            result = 2;
                        }
                        break;
                }
            } else { // TA的收藏
                if (position < favoriteApps.size()) {
                    // favorite item
                    result = 5;
                } else {
                    // get more item
                    result = 2;
                }
            }
        }
        return result;
    }

    /**
     * Mirrors getItemType position by position. It returns a Game for kinds 1, 5 and 6, the
     * noFavoriteApps string for 3, and null for 2 and 4, so callers check the kind before casting
     * to Game.
     */
    Object getItemAt(final int position) {
        Object result;
        if (isSelf) {
            if (tabId == 1) { // 我的应用
                if (position < ownedApps.size()) {
                    // app item
                    result = ownedApps.get(position);
                } else {
                    // get more item
                    result = null;
                }
            } else { // 我的收藏
                if (favoriteApps.isEmpty()) {
                    // no favorite item
                    result = getString(StringIds.noFavoriteApps);
                } else if (position < favoriteApps.size()) {
                    // favorite item
                    result = favoriteApps.get(position);
                } else {
                    // get more item
                    result = null;
                }
            }
        } else {
            if (tabId == 1) { // TA的应用
                switch (position) {
                    case 0:
                        result = null;
                        break;
                    default:
                        // Same one-row shift as getItemType: position 1 reads ownedApps index 0.
                        final int pos = position - 1;
                        if (pos < ownedApps.size()) {
                            result = ownedApps.get(pos);
                        } else {
                            result = null;
                        }
                        break;
                }
            } else { // TA的收藏
                if (position < favoriteApps.size()) {
                    // favorite item
                    result = favoriteApps.get(position);
                } else {
                    // get more item
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Linear search of ownedApps only, never favoriteApps. Returns null when the id is not found,
     * including on an empty list.
     */
    private Game findAppById(final String id) {
        Game result = null;
        for (final Object obj : ownedApps) {
            final Game app = (Game) obj;
            if (app.getGameId().equals(id)) {
                result = app;
                break;
            }
        }
        return result;
    }

    /**
     * Type 32 pages are appended to ownedApps and type 34 pages to favoriteApps, after the rows
     * already loaded. totalCount is replaced by the figure in the response.
     */
    public final void handle(final Response response) {
        switch (response.requestType) {
            case 32: {
                // A late reply to an earlier request, such as the previous tab's, is skipped here,
                // so switching tabs during a load does not mix the lists.
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        runOnUiThread(new AppListErrorTask(this, response));
                    } else {
                        final List info = (List) response.data;
                        // The rows change on the UI thread only, where the list reads them.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                totalCount = response.totalCount;
                                ownedApps.addAll(info);
                                new RefreshUserAppsTask(UserAppList.this).run();
                            }
                        });
                    }
                }
                break;
            }
            case 34: {
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        runOnUiThread(new AppListErrorTask(this, response));
                    } else {
                        final List info = (List) response.data;
                        // The rows change on the UI thread only, where the list reads them.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                totalCount = response.totalCount;
                                favoriteApps.addAll(info);
                                new RefreshUserAppsTask(UserAppList.this).run();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Unlike handle, successes here are applied whatever request sent them, while failures are
     * shown only for this screen's latest request. A type 36 success always runs
     * MarkAppReadDoneTask.
     */
    public final void filter(final Response response) {
        switch (response.requestType) {
            case 36: {
                if (response.failed) {
                    if (response.timestamp == requestId)
                        runOnUiThread(new AppListErrorTask(this, response));
                } else {
                    runOnUiThread(new MarkAppReadDoneTask(this, response));
                }
                break;
            }
            case 37: {
                if (response.failed) {
                    if (response.timestamp == requestId)
                        runOnUiThread(new AppListErrorTask(this, response));
                } else {
                    // Only on the signed-in user's own list: the favourite_app_id header is looked
                    // up in ownedApps and that Game's favourite flag is set. onCreateContextMenu
                    // reads the flag to choose between mark and unmark.
                    if (TextUtils.equals(userId, GameSession.getUserId())) {
                        final String appId = response.getHeader("favorite_app_id");
                        final Game app = findAppById(appId);
                        if (app != null) {
                            app.setFavorite(true);
                            runOnUiThread(new FavoriteChangedTask(this));
                        }
                    }

                    // RefreshUserAppsTask runs only when this screen sent the request.
                    if (response.timestamp == requestId) {
                        runOnUiThread(new RefreshUserAppsTask(this));
                    }
                }
                break;
            }
            case 38: {
                if (response.failed) {
                    if (response.timestamp == requestId)
                        runOnUiThread(new AppListErrorTask(this, response));
                } else {
                    if (TextUtils.equals(userId, GameSession.getUserId())) {
                        final String appId = response.getHeader("favorite_app_id");
                        final Game app = findAppById(appId);
                        if (app != null) {
                            app.setFavorite(false);
                            runOnUiThread(new FavoriteChangedTask(this));
                        }
                    }

                    if (response.timestamp == requestId) {
                        runOnUiThread(new RefreshUserAppsTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The adapter is null once onDestroy has detached it, and it must be a BaseAdapter for the
     * cast.
     */
    final void notifyListChanged() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null)
            ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    public void onClick(final View v) {
        final int id = v.getId();
        if (id == ViewIds.button1 || id == ViewIds.button2) {
            // Tapping the tab that is already selected does nothing, so it never reloads.
            // Switching clears the target list and notifies the adapter before the request, so old
            // rows vanish at once. The new requestId makes replies meant for the other tab stale.
            if (!v.isSelected()) {
                tab1Button.setSelected(false);
                tab2Button.setSelected(false);

                v.setSelected(true);

                if (id == ViewIds.button1) {
                    ViewHelper.showProgress(rootLayout);
                    tabId = 1;
                    ownedApps.clear();
                    notifyListChanged();
                    requestId = ApiRequests.getUserApps(userId, 0);
                } else {
                    ViewHelper.showProgress(rootLayout);
                    tabId = 2;
                    totalCount = 0;
                    favoriteApps.clear();
                    notifyListChanged();
                    requestId = ApiRequests.getFavoriteApps(0);
                }
            }
        }
    }

    /**
     * Item ids match those added in onCreateContextMenu. Each acts on the row at selectedPosition
     * as recorded when the menu opened. Ids 1 to 4 show progress and store their request in
     * requestId so that filter reports their failures.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        Game app;
        switch (item.getItemId()) {
            case 1: // mark as favorite
                app = (Game) getItemAt(selectedPosition);
                ViewHelper.showProgress(rootLayout);
                requestId = ApiRequests.markFavoriteApp(app.getGameId());
                result = true;
                break;
            case 2: // cancel mark as favorite
                app = (Game) getItemAt(selectedPosition);
                ViewHelper.showProgress(rootLayout);
                requestId = ApiRequests.unmarkFavoriteApp(app.getGameId());
                result = true;
                break;
            case 3:
                Game appInfo = (Game) getItemAt(selectedPosition);
                ViewHelper.showProgress(rootLayout);
                requestId = ApiRequests.markAppRead(appInfo.getGameId());
                result = true;
                break;
            case 4:
                ViewHelper.showProgress(rootLayout);
                // Passes null in place of an app id for the mark-all item.
                requestId = ApiRequests.markAppRead(null);
                result = true;
                break;
            case 5:
                app = (Game) getItemAt(selectedPosition);
                final Intent intent = new Intent();
                intent.putExtra("app_id", app.getGameId());
                intent.putExtra("app_name", app.getName());
                GameSession.navigator.open(Dashboard.class, intent);
                result = true;
                break;
            case 6:
                app = (Game) getItemAt(selectedPosition);
                final Intent shareIntent = new Intent();
                shareIntent.putExtra("app_id", app.getGameId());
                shareIntent.putExtra("app_name", app.getName());
                GameSession.navigator.open(ShareGame.class, shareIntent);
                result = true;
                break;
            case 7:
                appInfo = (Game) getItemAt(selectedPosition);
                final Intent detailIntent = new Intent();
                detailIntent.putExtra("app_id", appInfo.getGameId());
                detailIntent.putExtra("app_name", appInfo.getName());
                GameSession.navigator.open(AppDetail.class, detailIntent);
                // This result is not stored in requestId, so a failure is not shown here, while a
                // success still reaches filter as type 36.
                ApiRequests.markAppRead(appInfo.getGameId());
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.userAppList);

        // The lists and cache exist before setListAdapter runs at the end of onCreate, because
        // getItemType and getItemAt read them.
        ownedApps = new ArrayList();
        favoriteApps = new ArrayList();
        bitmapCache = new HashMap();
        dateFormatter = new RelativeTimeFormatter(true);

        final Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        avatarUrl = intent.getStringExtra("avatar_url");

        // A missing user_id extra makes isSelf false rather than failing.
        isSelf = GameSession.getUserId().equals(userId);

        // The init_tab_id extra picks the starting tab, default 1; onPostCreate loads that tab.
        tabId = intent.getIntExtra("init_tab_id", 1);
        if (isSelf) {
            setTitle(StringIds.myApps);
        } else {
            setTitle(String.format(getString(StringIds.userApps), intent.getStringExtra("username")));
        }

        // Registered here and unregistered in onDestroy, so the receiver only gets this action
        // while the screen exists.
        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        // Registered both as result handler and as filter, and both are removed in onDestroy.
        EventDispatcher.getInstance().addResultHandler(this);
        EventDispatcher.getInstance().addFilter(this);

        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        tab1Button = (Button) findViewById(ViewIds.button1);
        tab1Button.setOnClickListener(this);
        tab1Button.setSelected(tabId == 1);
        tab2Button = (Button) findViewById(ViewIds.button2);
        tab2Button.setOnClickListener(this);
        tab2Button.setSelected(tabId == 2);
        findViewById(ViewIds.ownerPanel).setVisibility(isSelf ? View.VISIBLE : View.GONE);

        getListView().setOnCreateContextMenuListener(this);

        setListAdapter(new UserAppListAdapter(this));
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // After a tap, onListItemClick has already set selectedPosition and contextMenuPending, so
        // info.position is ignored. On a long press the flag is false and the pressed row is
        // taken. The flag is cleared at the end either way.
        if (info != null && (!contextMenuPending)) selectedPosition = info.position;
        final int type = getItemType(selectedPosition);
        switch (type) {
            // Own apps get either mark or unmark favourite, chosen by the Game's flag, plus
            // dashboard and share. Kinds other than 1 and 5 add no items.
            case 1: // app item
                if (isSelf) {
                    if (!GameSession.customHome)
                        HomeV3.contextActivity = this;
                    final Game app = (Game) getItemAt(selectedPosition);
                    if (app.isFavorite())
                        menu.add(0, 2, 0, StringIds.unmarkFavorite);
                    else
                        menu.add(0, 1, 0, StringIds.markFavorite);
                    menu.add(0, 5, 0, StringIds.openDashboard);
                    menu.add(0, 6, 0, StringIds.shareGame);
                }
                break;
            case 5: // favorite item
                if (!GameSession.customHome)
                    HomeV3.contextActivity = this;
                menu.add(0, 7, 0, StringIds.viewAppDetail);
                menu.add(0, 3, 0, StringIds.markAppRead);
                menu.add(0, 4, 0, StringIds.markAllAppsRead);
                break;
        }
        contextMenuPending = false;
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the lists and bitmaps it reads are torn down below.
        setListAdapter(null);

        ViewHelper.hideProgress(rootLayout);

        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeResultHandler(this);
        EventDispatcher.getInstance().removeFilter(this);

        // Each cached bitmap is recycled unless it is null or already recycled, then the map is
        // emptied.
        for (final Object o : bitmapCache.values()) {
            final Bitmap b = (Bitmap) o;
            if (b != null && (!b.isRecycled())) {
                b.recycle();
            }
        }
        bitmapCache.clear();

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        selectedPosition = position;
        final int type = getItemType(position);
        switch (type) {
            case 2: {
                if (tabId == 1) {
                    // Get more requests the next page at offset equal to the rows loaded. With
                    // totalCount 25 and 20 apps loaded it calls getUserApps(userId, 20); once all
                    // are loaded it does nothing.
                    if (totalCount > ownedApps.size()) {
                        ViewHelper.showProgress(rootLayout);
                        requestId = ApiRequests.getUserApps(userId, ownedApps.size());
                    }
                } else {
                    if (favoriteApps.size() < totalCount) {
                        ViewHelper.showProgress(rootLayout);
                        requestId = ApiRequests.getFavoriteApps(favoriteApps.size());
                    }
                }
                break;
            }
            case 1: {
                contextMenuPending = true;
                openContextMenu(l);
                break;
            }
            case 5: {
                contextMenuPending = true;
                openContextMenu(l);
                break;
            }
            // Another user's app opens the dashboard when getMyPoint() is 0 or more, otherwise the
            // app detail screen. Kinds 3 and 4 do nothing on click.
            case 6: {
                final Game app = (Game) getItemAt(position);
                if (app.getMyPoint() >= 0) {
                    final Intent intent = new Intent();
                    intent.putExtra("app_id", app.getGameId());
                    intent.putExtra("app_name", app.getName());
                    GameSession.navigator.open(Dashboard.class, intent);
                } else {
                    final Intent intent = new Intent();
                    intent.putExtra("app_id", app.getGameId());
                    intent.putExtra("app_name", app.getName());
                    GameSession.navigator.open(AppDetail.class, intent);
                }
                break;
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The first page is requested after onCreate, so rootLayout and the adapter already exist
        // when progress shows and the reply arrives.
        ViewHelper.showProgress(rootLayout);
        if (tabId == 1) {
            requestId = ApiRequests.getUserApps(userId, 0);
        } else {
            requestId = ApiRequests.getFavoriteApps(0);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
