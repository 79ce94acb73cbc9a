/*
 * Keeps one item list, server total and loaded flag per tab, all indexed by the TAB_ constants,
 * and shows the current tab through a single adapter. load sends the tab's request with an offset
 * and stores the returned id in requestId. handle maps the reply type back to a tab, drops the
 * reply unless its timestamp equals requestId, and appends the page on the UI thread. Only one id
 * is kept, so starting a new load makes any earlier request's reply be ignored. Tab buttons switch
 * tabs, the more row loads the next page, and challenge rows open ChallengeDetail.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.AppDefinition;
import com.wiyun.game.model.ChallengeEntry;
import com.wiyun.game.model.ChallengeOutcome;
import com.wiyun.game.model.ChallengeRecord;
import com.wiyun.game.model.VersusRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current user's challenges in an app (extra app_id; without it, this game), on four tabs:
 * received (type 43), sent (47), decided (46) and the win/loss record per challenge (44). Each tab
 * is paged and loaded the first time it shows; a challenge opens ChallengeDetail.
 */
public class ChallengeList extends ListActivity implements View.OnClickListener, ResultHandler {
    private static final int TAB_RECEIVED = 0;
    private static final int TAB_SENT = 1;
    private static final int TAB_RESULTS = 2;
    private static final int TAB_RECORD = 3;
    /**
     * TAB_BUTTONS, EMPTY_TEXTS and the per-tab arrays are all indexed by the TAB_ constants, so
     * their order must match.
     */
    private static final int[] TAB_BUTTONS = { ViewIds.tab_1, ViewIds.tab_2, ViewIds.tab_3, ViewIds.tab_4 };
    private static final int[] EMPTY_TEXTS = { StringIds.chalNoEntries, StringIds.chalNoRecords,
            StringIds.chalNoOutcomes, StringIds.chalNoVersus };

    private String appId;
    /**
     * Current tab; starts at 0, the received tab.
     */
    private int tab;
    /**
     * Id of the latest request from any tab; only the reply carrying it is taken.
     */
    private long requestId;
    /**
     * Items of each tab, grown page by page; only the UI thread changes them.
     */
    private final List[] items = { new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList() };
    /**
     * The server's total for each tab from its latest reply; a total above the loaded size adds a
     * more row.
     */
    private final int[] totals = new int[4];
    /**
     * Set only when a page arrives, so a failed first load leaves it false and choosing the tab
     * again retries.
     */
    private final boolean[] loaded = new boolean[4];
    private final Button[] tabButtons = new Button[4];
    private final Map bitmapCache = new HashMap();
    private FrameLayout contentView;

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("filePath");
            // Only files under the package download dir are taken, and a file that decodes to null
            // is dropped.
            if (path != null && path.startsWith(GameSession.getPackageDownloadDir())) {
                Bitmap bitmap = ImageManager.loadBitmapFromFile(path);
                if (bitmap != null) {
                    bitmapCache.put(path, bitmap);
                    // Redraws only the current tab; other tabs find the bitmap in the cache when
                    // they are next drawn.
                    refreshList();
                }
            }
        }
    };

    /**
     * The text of a challenge result: 1 won, 2 lost, 3 tie, anything else still open.
     */
    static String resultText(Context context, int result) {
        switch (result) {
        case 1:
            return context.getString(StringIds.chalResultWon);
        case 2:
            return context.getString(StringIds.chalResultLost);
        case 3:
            return context.getString(StringIds.chalResultTie);
        default:
            return context.getString(StringIds.chalResultOpen);
        }
    }

    /**
     * Fills the bid/score format with the bid points and the score as GameSession formats it;
     * ChallengeDetail's header uses it too.
     */
    static String bidAndScore(Context context, com.wiyun.game.model.ChallengeDetail challenge) {
        return String.format(context.getString(StringIds.chalBidScoreFormat), challenge.getBidPoint(),
                GameSession.formatScore(challenge.getScore()));
    }

    public final void handle(final Response r) {
        final int replyTab;
        // Maps the reply type to its tab; types of other screens return before the id check.
        switch (r.requestType) {
        case 43:
            replyTab = TAB_RECEIVED;
            break;
        case 47:
            replyTab = TAB_SENT;
            break;
        case 46:
            replyTab = TAB_RESULTS;
            break;
        case 44:
            replyTab = TAB_RECORD;
            break;
        default:
            return;
        }
        // A reply to a superseded request is dropped, even when its type fits a tab.
        if (r.timestamp != requestId) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                ViewHelper.hideProgress(contentView);
                if (r.failed) {
                    ViewHelper.showErrorAlert(ChallengeList.this, r);
                } else {
                    // Pages are appended; the lists change on the UI thread only.
                    items[replyTab].addAll((List) r.data);
                    // For example, 20 items loaded with a total of 45 makes the adapter show 21
                    // rows, the last being the more row.
                    totals[replyTab] = r.totalCount;
                    loaded[replyTab] = true;
                    refreshList();
                }
            }
        });
    }

    /**
     * After onDestroy clears the adapter, late redraws do nothing.
     */
    final void refreshList() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the overlay and replaces requestId; offset 0 asks for the first page.
     */
    private void load(int which, int offset) {
        ViewHelper.showProgress(contentView);
        switch (which) {
        case TAB_RECEIVED:
            requestId = ApiRequests.getChallengeEntries(appId, offset);
            break;
        case TAB_SENT:
            requestId = ApiRequests.getChallengeRecords(appId, offset);
            break;
        case TAB_RESULTS:
            requestId = ApiRequests.getChallengeOutcomes(appId, offset);
            break;
        default:
            // The default branch serves TAB_RECORD.
            requestId = ApiRequests.getVersusRecords(appId, offset);
            break;
        }
    }

    public void onClick(View v) {
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            // Clicking the tab already shown does nothing.
            if (v.getId() == TAB_BUTTONS[i] && i != tab) {
                tabButtons[tab].setSelected(false);
                v.setSelected(true);
                tab = i;
                // An unloaded tab is requested from offset 0. The redraw right after shows its
                // empty message until the reply arrives.
                if (!loaded[i]) {
                    load(i, 0);
                }
                refreshList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.challengeList);

        appId = getIntent().getStringExtra("app_id");
        // A missing or empty extra falls back to the current game's app id.
        if (TextUtils.isEmpty(appId)) {
            appId = GameSession.getCurrentApp().getAppId();
        }

        contentView = (FrameLayout) findViewById(android.R.id.content);
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            tabButtons[i] = (Button) findViewById(TAB_BUTTONS[i]);
            tabButtons[i].setOnClickListener(this);
        }
        // Marks the initial tab's button, since only later clicks move the selection.
        tabButtons[tab].setSelected(true);

        registerReceiver(imageReceiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
        EventDispatcher.getInstance().addResultHandler(this);
        // The adapter exists before the first load, so the list can show the empty message
        // meanwhile.
        setListAdapter(new ChallengeAdapter());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the initial tab loads now; the others load the first time they are chosen.
        load(tab, 0);
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached first, so the list stops drawing bitmaps that are about to be
        // recycled.
        setListAdapter(null);
        ViewHelper.hideProgress(contentView);
        // Unregistering before recycling stops new bitmaps from entering the cache mid-loop.
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeResultHandler(this);
        for (Bitmap b : (Collection<Bitmap>) bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        List list = items[tab];
        // With 20 items loaded and a total of 45, position 20 is the more row and load(tab, 20)
        // fetches the next page; a reached total loads nothing.
        if (position >= list.size()) {
            // The "more" row: the next page starts after the rows loaded so far.
            if (totals[tab] > list.size()) {
                load(tab, list.size());
            }
            return;
        }

        Object item = list.get(position);
        String challengeAppId;
        String challengeId;
        // Each tab holds one item type. A VersusRecord matches none of these and does nothing,
        // which isEnabled already ensures.
        if (item instanceof ChallengeEntry) {
            ChallengeEntry entry = (ChallengeEntry) item;
            challengeAppId = entry.getDefinition().getAppId();
            challengeId = entry.getChallenge().getRecordId();
        } else if (item instanceof ChallengeRecord) {
            ChallengeRecord record = (ChallengeRecord) item;
            challengeAppId = record.getSummary().getAppId();
            challengeId = record.getDetail().getRecordId();
        } else if (item instanceof ChallengeOutcome) {
            ChallengeOutcome outcome = (ChallengeOutcome) item;
            challengeAppId = outcome.getDefinition().getAppId();
            challengeId = outcome.getChallenge().getRecordId();
        } else {
            return;
        }

        Intent intent = new Intent();
        // A challenge without its own app id opens under the list's app.
        intent.putExtra("app_id", TextUtils.isEmpty(challengeAppId) ? appId : challengeAppId);
        intent.putExtra("challenge_id", challengeId);
        GameSession.navigator.open(ChallengeDetail.class, intent);
    }

    /**
     * The rows of the current tab: its items, then a "more" row while the server has more; an
     * empty tab shows one message row.
     */
    private final class ChallengeAdapter extends BaseAdapter {
        /**
         * For example, 0 items give 1 message row, 20 of 45 give 21 rows, and 45 of 45 give 45
         * rows.
         */
        public int getCount() {
            int size = items[tab].size();
            if (size == 0) {
                return 1;
            }
            return totals[tab] > size ? size + 1 : size;
        }

        public Object getItem(int position) {
            return position < items[tab].size() ? items[tab].get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * 0: an item, 1: a message row (empty tab or "more").
         */
        @Override
        public int getItemViewType(int position) {
            // Any position past the items is either the empty message at 0 or the more row.
            return position < items[tab].size() ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * The empty tab's message and the win/loss records lead nowhere.
         */
        @Override
        public boolean isEnabled(int position) {
            if (items[tab].isEmpty()) {
                return false;
            }
            // The more row is enabled on every tab; items are enabled on every tab except the
            // record tab.
            return position >= items[tab].size() || tab != TAB_RECORD;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
            if (getItemViewType(position) == 1) {
                View row = convertView != null ? convertView
                        : inflater.inflate(LayoutIds.chalMessageRow, parent, false);
                ((TextView) row.findViewById(ViewIds.text1)).setText(items[tab].isEmpty() ? EMPTY_TEXTS[tab]
                        : StringIds.chalLoadMore);
                return row;
            }

            View row = convertView != null ? convertView : inflater.inflate(LayoutIds.challengeListRow, parent, false);
            ImageView icon = (ImageView) row.findViewById(ViewIds.icon);
            TextView text1 = (TextView) row.findViewById(ViewIds.text1);
            TextView text2 = (TextView) row.findViewById(ViewIds.text2);
            TextView text3 = (TextView) row.findViewById(ViewIds.text3);
            Object item = items[tab].get(position);
            // Received challenges show the challenger's avatar keyed p_ plus the user id, the app
            // and challenger names, the message, and the bid and score.
            if (item instanceof ChallengeEntry) {
                ChallengeEntry entry = (ChallengeEntry) item;
                com.wiyun.game.model.ChallengeDetail challenge = entry.getChallenge();
                icon.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "p_", challenge.getUserId(),
                        challenge.getAvatar()));
                text1.setText(String.format(getString(StringIds.chalFromFormat), entry.getDefinition().getName(),
                        challenge.getUsername()));
                text2.setText(challenge.getMessage());
                text3.setText(bidAndScore(ChallengeList.this, challenge));
            } else if (item instanceof ChallengeRecord) {
                // Sent challenges show the app icon keyed app_ plus the app id, the record's user
                // count, the message, and the bid and score with the result.
                ChallengeRecord record = (ChallengeRecord) item;
                AppDefinition app = record.getSummary();
                icon.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "app_", app.getAppId(), app.getIcon()));
                text1.setText(String.format(getString(StringIds.chalToFormat), app.getName(), record.getUserCount()));
                text2.setText(record.getDetail().getMessage());
                text3.setText(bidAndScore(ChallengeList.this, record.getDetail()) + " · "
                        + resultText(ChallengeList.this, record.getResult()));
            } else if (item instanceof ChallengeOutcome) {
                // Decided challenges show the challenger like a received one, plus the outcome's
                // result text.
                ChallengeOutcome outcome = (ChallengeOutcome) item;
                com.wiyun.game.model.ChallengeDetail challenge = outcome.getChallenge();
                icon.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "p_", challenge.getUserId(),
                        challenge.getAvatar()));
                text1.setText(String.format(getString(StringIds.chalFromFormat), outcome.getDefinition().getName(),
                        challenge.getUsername()));
                text2.setText(challenge.getMessage());
                text3.setText(bidAndScore(ChallengeList.this, challenge) + " · "
                        + resultText(ChallengeList.this, outcome.getResult().getResult()));
            } else {
                // Any other item is the record tab's VersusRecord, shown with its definition icon,
                // win, loss, tie and reject counts, and points.
                VersusRecord versus = (VersusRecord) item;
                AppDefinition definition = versus.getDefinition();
                icon.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "def_", definition.getId(),
                        definition.getIcon()));
                text1.setText(definition.getName());
                text2.setText(String.format(getString(StringIds.chalVersusFormat), versus.getWinCount(),
                        versus.getLossCount(), versus.getTieCount(), versus.getRejectCount()));
                text3.setText(String.format(getString(StringIds.chalVersusPointsFormat), versus.getWinPoint(),
                        versus.getLossPoint()));
            }
            return row;
        }
    }
}
