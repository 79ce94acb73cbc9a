/*
 * Shows one leaderboard as a list activity, in one of two ways chosen in onPostCreate. When the
 * session is neither logged in nor logging in, state 1 is set, and reload starts a background
 * query whose cursor is shown through showCachedScores, with this class as the view binder.
 * Otherwise reload sends a score-page request and an own-score request, and their responses arrive
 * through handle. Each response is matched against the last request id, applied to scores, myScore
 * and totalCount on the UI thread, and counted down in pendingRequests. getRowType and getItem map
 * list positions onto title rows, the own score, player rows and a trailing row whose click
 * fetches the next page, while the tab and period buttons pick the query and call reload.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.NearbyPlayer;
import com.wiyun.game.model.UserInfo;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Score list
 */
public class ScoreList extends ListActivity implements View.OnClickListener,
        SimpleCursorAdapter.ViewBinder, ResultHandler {
    /**
     * Registered in onCreate for the image-download, logged-in and login-failed broadcasts, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new ScoreListReceiver(this);

    /**
     * The tab and period view ids double as the ids that onClick compares against.
     */
    private static final int PRIMARY_BUTTON_ALL_TIME = ViewIds.tab_1;
    private static final int PRIMARY_BUTTON_FRIENDS = ViewIds.tab_2;
    private static final int PRIMARY_BUTTON_NEARBY = ViewIds.tab_3;
    private static final int SECONDARY_BUTTON_ALL_PERIOD = ViewIds.period_all;
    private static final int SECONDARY_BUTTON_DAILY = ViewIds.period_day;
    private static final int SECONDARY_BUTTON_WEEKLY = ViewIds.period_week;
    private static final int SECONDARY_BUTTON_MONTHLY = ViewIds.period_month;

    /**
     * Made visible only for state 2 and hidden for state 1 in onPostCreate.
     */
    View loadingView;
    /**
     * The window content frame, which ViewHelper uses to show and hide progress.
     */
    FrameLayout contentView;

    private Button allTimeButton;
    private Button friendsButton;
    Button nearbyButton;
    private Button allPeriodButton;
    private Button dailyButton;
    private Button weeklyButton;
    private Button monthlyButton;

    /**
     * appId and leaderboardId come from the starting intent and go into every score request.
     */
    String appId;
    String leaderboardId;
    /**
     * One of "A", "D", "W" or "M", set in onClick; it starts as "D" to match the daily button
     * selected in onCreate.
     */
    String periodFilter;

    /**
     * Counts the responses still awaited for the current load. reload sets it to 2, or to 1 in the
     * nearby tab without a location, and a load-more click sets it to 1. Each matched response
     * decrements it, and onRequestFinished acts only when it reaches 0.
     */
    int pendingRequests;
    NearbyPlayer myScore;
    /**
     * Loaded players in rank order; pages are appended, and its size is the offset for the next
     * page.
     */
    List scores;
    /**
     * The total reported by the last score reply; more rows are requested only while scores.size()
     * is below it.
     */
    int totalCount;

    RelativeTimeFormatter dateFormatter;
    /**
     * Ids returned by ApiRequests, compared with Response.timestamp so that replies to superseded
     * requests are ignored.
     */
    private long scoreRequestId;
    private long userRequestId;

    /**
     * Passed to ViewHelper.loadBitmap; its bitmaps are recycled and the map is cleared on each
     * online reload and in onDestroy.
     */
    Map bitmapCache;

    /**
     * Read and written only through the synchronized accessors. It is 3 after onCreate and becomes
     * 1 or 2 in onPostCreate; getRowType, getItem and reload branch on whether it is 1.
     */
    private int state;

    final synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Static entry that lets package code change the state, since setState is private.
     */
    static void applyState(ScoreList list, int state) {
        list.setState(state);
    }

    // Shows the locally cached scores of the offline mode
    static void showCachedScores(ScoreList list, Cursor cursor) {
        // Only "_id" is mapped, onto row_container, because setViewValue returns true and fills
        // the whole row itself from the cursor.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(list, LayoutIds.score_list_row, cursor,
                new String[] { "_id" }, new int[] { ViewIds.row_container });
        adapter.setViewBinder(list);
        list.setListAdapter(adapter);
        // Hides the progress that reload showed before starting the query thread.
        ViewHelper.hideProgress(list.contentView);
    }

    /**
     * The dashboard receives the id, name and avatar URL as extras and is opened through the
     * session navigator.
     */
    private static void openUserDashboard(String userId, String name, String url) {
        Intent intent = new Intent();
        intent.putExtra("user_id", userId);
        intent.putExtra("username", name);
        intent.putExtra("avatar_url", url);
        GameSession.navigator.open(UserDashboard.class, intent);
    }

    /**
     * Returns 0 for every row in state 1, 1 for a title, 2 for a player and 3 for the row past the
     * last score. Without myScore, position 0 is the title and position p maps to scores[p - 1].
     * With myScore, positions 0 and 2 are titles, 1 is the own score and p maps to scores[p - 3].
     * Example: with 10 scores and myScore set, positions 3 to 12 are players and 13 is type 3.
     */
    final int getRowType(int position) {
        int rt;

        if (getState() == 1) {
            rt = 0;
        } else {
            if (myScore == null) {
                switch (position) {
                case 0:
                    rt = 1;
                    break;
                default:
                    if (position - 1 < scores.size()) {
                        rt = 2;
                    } else {
                        rt = 3;
                    }
                    break;
                }
            } else {
                switch (position) {
                case 0:
                case 2:
                    rt = 1;
                    break;
                case 1:
                    rt = 2;
                    break;
                default:
                    if (position - 3 < scores.size()) {
                        rt = 2;
                    } else {
                        rt = 3;
                    }
                    break;
                }
            }
        }
        return rt;
    }

    /**
     * changeCursor closes the previous cursor, so the cached-query cursor is released before a new
     * query and on destroy; non-cursor adapters are left untouched.
     */
    private void clearAdapterCursor() {
        ListAdapter la = getListAdapter();
        if (la instanceof CursorAdapter) {
            CursorAdapter ca = (CursorAdapter)la;
            if (ca != null) {
                ca.changeCursor(null);
            }
        }
    }

    /**
     * Uses the same position layout as getRowType: title strings for type 1, a NearbyPlayer for
     * type 2, and null for type 3 and for every row in state 1. The second title reads as the
     * friends title only while the friends tab is selected.
     */
    final Object getItem(int position) {
        Object result;

        if (getState() == 1) {
            result = null;
        } else {
            if (myScore == null) {
                switch (position) {
                case 0:
                    result = getString(StringIds.score_list_title);
                    break;
                default:
                    if (position - 1 < scores.size()) {
                        result = scores.get(position - 1);
                    } else {
                        result = null;
                    }
                    break;
                }
            } else {
                switch (position) {
                case 0:
                    result = getString(StringIds.my_score_title);
                    break;
                case 1:
                    result = myScore;
                    break;
                case 2:
                    if (friendsButton.isSelected()) {
                        result = getString(StringIds.friend_score_list_title);
                    } else {
                        result = getString(StringIds.score_list_title);
                    }
                    break;
                default:
                    if (position - 3 < scores.size()) {
                        result = scores.get(position - 3);
                    } else {
                        result = null;
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Shows progress, then either starts a background query (state 1) or resets the online data
     * and sends requests. Progress is hidden again by showCachedScores or by onRequestFinished
     * once pendingRequests reaches 0.
     */
    final void reload() {
        ViewHelper.showProgress(contentView);

        if (getState() == 1) {
            // The old cursor is closed before the thread delivers a new one.
            clearAdapterCursor();

            // The query runs off the UI thread at the lowest priority, as a daemon thread.
            Thread t = new CachedScoreQueryThread(this);
            t.setName("Cached Score Query Thread");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.start();
        } else {
            // Old rows, the total and the bitmaps are dropped before the requests go out, so the
            // new adapter starts empty and the first page's ranks start at 1.
            myScore = null;
            scores.clear();
            totalCount = 0;
            setListAdapter(new ScoreListAdapter(this));
            recycleBitmaps();

            // Must be set before any request is sent, since every matched response decrements it.
            pendingRequests = 2; // 1 for scores, 1 for user

            // The selected tab picks the query; offset 0 asks for the first page.
            if (allTimeButton.isSelected()) {
                scoreRequestId = ApiRequests.getScores(appId,
                        leaderboardId, periodFilter, 0);
            } else if (friendsButton.isSelected()) {
                scoreRequestId = ApiRequests.getFriendScores(appId,
                        leaderboardId, periodFilter, 0);
            } else if (nearbyButton.isSelected()) {
                if (GameSession.isLocationEnabled() && GameSession.isLocationReady()) {
                    scoreRequestId = ApiRequests.getNearbyScores(appId,
                            leaderboardId, periodFilter,
                            GameSession.getLatitude(),
                            GameSession.getLongitude(), 0);
                } else {
                    // Without a usable location no score request is sent, so only the own-score
                    // response is awaited, and a reply to an earlier score request matches no id.
                    scoreRequestId = 0;
                    --pendingRequests;
                }
            }

            // The own-score request is sent whichever tab is selected.
            userRequestId = ApiRequests.getMyScore(appId, leaderboardId, periodFilter);
        }
    }

    private void recycleBitmaps() {
        // Null and already-recycled bitmaps are skipped; clearing afterwards keeps recycled
        // bitmaps from being handed out again.
        for (Bitmap b : (Collection<Bitmap>) bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * Assumes the adapter is a BaseAdapter, which holds for the SimpleCursorAdapter used in state
     * 1; with no adapter there is nothing to refresh.
     */
    final void refreshList() {
        ListAdapter la = getListAdapter();
        if (la != null) {
            ((BaseAdapter) la).notifyDataSetChanged();
        }
    }

    // Refreshes the list and hides the progress once no request is pending
    static void onRequestFinished(ScoreList list) {
        // With two requests out, the first response leaves the count at 1, so the list is redrawn
        // and progress hidden only after the second.
        if (list.pendingRequests == 0) {
            list.refreshList();
            ViewHelper.hideProgress(list.contentView);
        }
    }

    /**
     * Results are delivered by the EventDispatcher. All view work, and every change to the rows
     * the list reads, is posted with runOnUiThread.
     */
    @Override
    public final void handle(final Response r) {
        switch (r.requestType) {
        case 11:
            // A reload or load-more click replaces scoreRequestId, so a late reply to an older
            // request matches nothing and is dropped.
            if (r.timestamp == scoreRequestId) {
                if (!r.failed) {
                    final List data = (List)r.data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Ranks continue across pages: if 20 scores are already loaded, the
                            // new page is numbered 21, 22 and so on.
                            int rank = scores.size() + 1;
                            for (NearbyPlayer nb : (List<NearbyPlayer>)data) {
                                nb.setRank(rank++);
                            }
                            scores.addAll(data);
                            // totalCount is overwritten by each successful page reply.
                            totalCount = r.totalCount;
                        }
                    });
                }

                // A failed matched reply still counts down, so pendingRequests reaches 0 either
                // way. The loaded task is posted after the data runnable, so on the UI thread it
                // runs after the rows are appended.
                --pendingRequests;
                runOnUiThread(new ScoreListScoresLoadedTask(this));
            }
            break;

        case 12:
            // On failure myScore stays null, which gives the layout without the own-score rows.
            if (r.timestamp == userRequestId) {
                if (!r.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            myScore = (NearbyPlayer)r.data;
                        }
                    });
                }
                --pendingRequests;
                runOnUiThread(new ScoreListScoresLoadedTask(this));
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking the button already selected returns without a reload, as does any unknown id.
        // Otherwise the clicked button becomes the only selected one in its group, and the list
        // reloads.
        int id = v.getId();
        if (id == PRIMARY_BUTTON_ALL_TIME ||
                id == PRIMARY_BUTTON_FRIENDS ||
                id == PRIMARY_BUTTON_NEARBY) {
            if (v.isSelected()) {
                return;
            }
            allTimeButton.setSelected(false);
            friendsButton.setSelected(false);
            nearbyButton.setSelected(false);
            v.setSelected(true);
        } else if (id == SECONDARY_BUTTON_ALL_PERIOD ||
                id == SECONDARY_BUTTON_DAILY ||
                id == SECONDARY_BUTTON_WEEKLY ||
                id == SECONDARY_BUTTON_MONTHLY) {
            if (v.isSelected()) {
                return;
            }
            allPeriodButton.setSelected(false);
            dailyButton.setSelected(false);
            weeklyButton.setSelected(false);
            monthlyButton.setSelected(false);
            v.setSelected(true);

            // Exactly one period button is selected at this point, so exactly one branch sets the
            // filter.
            if (allPeriodButton.isSelected()) {
                periodFilter = "A";
            } else if (dailyButton.isSelected()) {
                periodFilter = "D";
            } else if (weeklyButton.isSelected()) {
                periodFilter = "W";
            } else if (monthlyButton.isSelected()) {
                periodFilter = "M";
            }
        } else {
            return;
        }

        reload();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.score_list);

        // These defaults agree with the all-time tab and the daily button being selected below;
        // change them together.
        periodFilter = "D";
        scores = new ArrayList();
        bitmapCache = new HashMap();
        dateFormatter = new RelativeTimeFormatter(false);

        // State 3 lasts until onPostCreate picks 1 or 2, and it stays 3 while a login is still in
        // progress.
        setState(3);

        Intent intent = getIntent();
        leaderboardId = intent.getStringExtra("leaderboard_id");
        appId = intent.getStringExtra("app_id");
        setTitle(intent.getStringExtra("leaderboard_name"));

        IntentFilter filter = new IntentFilter(
                "com.wiyun.game.IMAGE_DOWNLOADED");
        filter.addAction("com.wiyun.game.LOGGED_IN");
        filter.addAction("com.wiyun.game.LOGIN_FAILED");
        registerReceiver(receiver, filter);

        // From here on handle can be called; this is paired with removeResultHandler in onDestroy.
        EventDispatcher.getInstance().addResultHandler(this);

        contentView = (FrameLayout) findViewById(android.R.id.content);
        loadingView = findViewById(ViewIds.online_panel);

        allTimeButton = (Button) findViewById(PRIMARY_BUTTON_ALL_TIME);
        allTimeButton.setOnClickListener(this);
        allTimeButton.setSelected(true);
        friendsButton = (Button) findViewById(PRIMARY_BUTTON_FRIENDS);
        friendsButton.setOnClickListener(this);
        nearbyButton = (Button) findViewById(PRIMARY_BUTTON_NEARBY);
        nearbyButton.setOnClickListener(this);
        allPeriodButton = (Button) findViewById(SECONDARY_BUTTON_ALL_PERIOD);
        allPeriodButton.setOnClickListener(this);
        dailyButton = (Button) findViewById(SECONDARY_BUTTON_DAILY);
        dailyButton.setOnClickListener(this);
        dailyButton.setSelected(true);
        weeklyButton = (Button) findViewById(SECONDARY_BUTTON_WEEKLY);
        weeklyButton.setOnClickListener(this);
        monthlyButton = (Button) findViewById(SECONDARY_BUTTON_MONTHLY);
        monthlyButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed and the adapter detached before the bitmaps are recycled, so no row
        // is drawn with a recycled bitmap.
        clearAdapterCursor();
        setListAdapter(null);
        ViewHelper.hideProgress(contentView);
        unregisterReceiver(receiver);
        EventDispatcher.getInstance().removeResultHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = getRowType(position);
        switch (type) {
        case 2:
            NearbyPlayer np = (NearbyPlayer)getItem(position);
            // An identity check: the own-score row opens the dashboard with the session's current
            // user data instead of the row's fields.
            if (np == myScore) {
                UserInfo ui = GameSession.getCurrentUser();
                openUserDashboard(ui.getUserId(),
                        ui.getUsername(),
                        ui.getAvatar());
            } else {
                openUserDashboard(np.getUserId(),
                        np.getUsername(),
                        np.getAvatar());
            }
            break;

        case 3:
            // Only while rows remain: for example, with 25 of 60 loaded, from is 25.
            // pendingRequests is 1 because no own-score request goes with a page, and the new id
            // replaces scoreRequestId.
            if (scores.size() < totalCount) {
                ViewHelper.showProgress(contentView);
                int from = scores.size();
                pendingRequests = 1;
                if (allTimeButton.isSelected()) {
                    scoreRequestId = ApiRequests.getScores(appId,
                            leaderboardId, periodFilter,
                            from);
                } else if (friendsButton.isSelected()) {
                    scoreRequestId = ApiRequests.getFriendScores(appId,
                            leaderboardId, periodFilter,
                            from);
                } else if (nearbyButton.isSelected()) {
                    scoreRequestId = ApiRequests.getNearbyScores(appId,
                            leaderboardId, periodFilter,
                            GameSession.getLatitude(),
                            GameSession.getLongitude(), from);
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);

        // Logged in means state 2, the online panel shown and a reload. Logging in shows only
        // progress and leaves state 3 with no request. Anything else sets state 1, hides the panel
        // and reloads from the cached query.
        if (GameSession.isLoggedIn()) {
            setState(2);
            loadingView.setVisibility(View.VISIBLE);
            reload();
        } else if (GameSession.isLoggingIn()) {
            ViewHelper.showProgress(contentView);
        } else {
            setState(1);
            loadingView.setVisibility(View.GONE);
            reload();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false; // disallow to show keyboard
    }

    @Override
    public boolean setViewValue(View v, Cursor c, int columnIndex) {
        final TextView usernameText = (TextView) v
                .findViewById(ViewIds.name_text);
        final TextView pointText = (TextView) v
                .findViewById(ViewIds.point_text);
        final TextView dateText = (TextView) v
                .findViewById(ViewIds.date_text);
        final TextView scoreText = (TextView) v
                .findViewById(ViewIds.score_text);
        final TextView messageText = (TextView) v
                .findViewById(ViewIds.message_text);
        final ImageView avatarImage = (ImageView) v
                .findViewById(ViewIds.avatar_image);
        final ImageView statusImage = (ImageView) v
                .findViewById(ViewIds.status_image);

        // Loaded through the shared bitmapCache, so it is recycled together with the other
        // bitmaps.
        Bitmap b = ViewHelper.loadBitmap(bitmapCache, false, "p_",
                GameSession.getUserId(), null);
        avatarImage.setImageBitmap(b);

        UserInfo ui = GameSession.getCurrentUser();
        String text = ui.getUsername();
        // An empty or null username shows the anonymous string.
        text = TextUtils.isEmpty(text) ? getString(StringIds.anonymous) : text;
        usernameText.setText(c.getPosition() + 1 + ". " + text);
        pointText.setVisibility(View.GONE);
        dateText.setText(String.format(getString(StringIds.score_date_format),
                dateFormatter.format(this, c.getLong(4))));

        // Without an appId the score goes through GameSession.formatScore; with one it is shown as
        // the raw integer.
        if (TextUtils.isEmpty(appId)) {
            text = GameSession.formatScore(c.getInt(3));
        } else {
            text = String.valueOf(c.getInt(3));
        }
        scoreText.setText(text);
        messageText.setVisibility(View.GONE);

        statusImage.setVisibility(View.GONE);

        return true;
    }
}
