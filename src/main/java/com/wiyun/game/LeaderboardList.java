/*
 * Lists leaderboards and opens the tapped one's score list through GameSession.navigator. Without
 * an app_id extra it starts from the cached leaderboards. When logged in, it shows a progress
 * overlay and requests the leaderboards. The response whose id matches the request is passed to
 * LeaderboardsLoadedRunnable on the UI thread, and LoadingHiddenRunnable runs there whether the
 * request failed or not.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.wiyun.game.model.Category;
import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardList extends ListActivity implements ResultHandler {
    /**
     * The activity's content frame, where the progress overlay is shown and later hidden.
     */
    FrameLayout contentFrame;
    List leaderboards;
    private String appId;
    /**
     * Id returned by loadLeaderboards; handle compares it with response.timestamp so that
     * responses to other requests are ignored.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_leaderboard_list);

        appId = getIntent().getStringExtra("app_id");

        leaderboards = new ArrayList();
        // The cache is used only when no app id is given; with an app id the list starts empty
        // until the response arrives.
        if (TextUtils.isEmpty(appId)) {
            if (LeaderboardCache.cachedLeaderboards != null) {
                leaderboards.addAll(LeaderboardCache.cachedLeaderboards);
            }
        }

        // Registered so handle receives responses, and removed in onDestroy.
        EventDispatcher.getInstance().addResultHandler(this);

        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        setListAdapter(new LeaderboardAdapter(this));
    }

    @Override
    protected void onDestroy() {
        // The adapter and overlay are released before this stops taking responses.
        setListAdapter(null);
        ViewHelper.hideProgress(contentFrame);
        EventDispatcher.getInstance().removeResultHandler(this);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only mode 1 acts, so taps while the list is empty do nothing.
        switch (getDisplayMode()) {
            case 1: {
                Category leaderboard = (Category) getLeaderboardItem(position);
                Intent intent = new Intent();
                intent.putExtra("app_id", appId);
                intent.putExtra("leaderboard_id", leaderboard.getId());
                intent.putExtra("leaderboard_name", leaderboard.getName());
                GameSession.navigator.open(ScoreList.class, intent);
                break;
            }
        }
    }

    // 2 when there is nothing to list, 1 otherwise
    final int getDisplayMode() {
        return leaderboards.isEmpty() ? 2 : 1;
    }

    private Object getLeaderboardItem(int position) {
        // When the list is empty, any position gives the no-leaderboards text instead of indexing
        // the list.
        return leaderboards.isEmpty() ? getString(StringIds.NO_LEADERBOARDS) : leaderboards.get(position);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (GameSession.isLoggedIn()) {
            ViewHelper.showProgress(contentFrame);
            requestId = ApiRequests.loadLeaderboards(appId);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false turns off the search key on this screen.
        return false;
    }

    @Override
    public final void handle(Response response) {
        switch (response.requestType) {
            case 10:
                // Responses for any other request id, including older ones, are ignored.
                if (requestId == response.timestamp) {
                    if (!response.failed) {
                        List leaderboards = (List) response.data;
                        // The list and the views change on the UI thread, where the list reads
                        // them, because handle may be called from another thread.
                        runOnUiThread(new LeaderboardsLoadedRunnable(LeaderboardList.this, leaderboards));
                    }
                    // Runs even after a failure, so the overlay never stays up.
                    runOnUiThread(new LoadingHiddenRunnable(LeaderboardList.this));
                }
                break;
        }
    }
}
