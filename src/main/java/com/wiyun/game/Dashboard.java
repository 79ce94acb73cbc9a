/*
 * Home grid for a game's features. onCreate turns the flags in ModuleSettings into enabledItems,
 * an ordered array of codes 1 to 6 that maps grid positions to features, with the fan club code 6
 * always last. After creation, if an app id was given, it asks the server which modules are
 * visible. handle accepts that answer only for the same app and posts a task with the server's
 * list, while login and profile results post a grid refresh. A click looks up the code for its
 * position and opens the matching screen, passing the app id along when there is one.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.ModuleVisibility;

public class Dashboard extends Activity
    implements AdapterView.OnItemClickListener, ResultHandler {

  private String appName;
  private String appId;
  FrameLayout rootLayout;
  GridView gridView;
  /**
   * Code for each grid position: 1 leaderboards, 2 achievements, 3 challenges, 4 topics, 5 who is
   * playing, 6 fan club. onItemClick reads it, and the module visibility task replaces it.
   */
  int[] enabledItems;

  /**
   * Static so the UI tasks can refresh the grid. It does nothing once onDestroy has cleared the
   * adapter.
   */
  static void notifyGridChanged(Dashboard dashboard) {
    if (dashboard.gridView.getAdapter() != null) {
      ((BaseAdapter) dashboard.gridView.getAdapter()).notifyDataSetChanged();
    }
  }

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  public final void handle(Response response) {
    switch (response.requestType) {
      case 9:
        // TextUtils.equals treats two nulls as equal and a null against a string as unequal. A
        // visibility result fetched for another app never changes this grid.
        final String requestAppId = response.getHeader("app_id");
        if (TextUtils.equals(requestAppId, appId)) {
          if (response.failed) {
            runOnUiThread(new ModuleVisibilityFailedTask(this, response));
          } else {
            final ModuleVisibility moduleVisibility =
              (ModuleVisibility) response.data;
            // The task replaces enabledItems with the server's list on the UI thread, where the
            // grid reads it.
            runOnUiThread(new ModuleVisibilityLoadedTask(this, moduleVisibility.getEnabledModuleIds()));
          }
        }
        break;
      case 15:
      case 7:
        // A login session (7) or a profile (15, which may complete a login) refreshes the grid,
        // whatever the response carries: the cells that need a login follow the login state.
        runOnUiThread(new DashboardRefreshTask(this));
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.dashboard);

    final Intent intent = getIntent();
    appId = intent.getStringExtra("app_id");
    appName = intent.getStringExtra("app_name");

    // Sized for all six codes. With only leaderboards and topics enabled, for example, the array
    // fills as [1, 4, 6] and count ends at 3.
    final int[] ids = new int[6];
    int count = 0;
    if (ModuleSettings.leaderboardsEnabled) {
      ids[count++] = 1;
    }
    if (ModuleSettings.achievementsEnabled) {
      ids[count++] = 2;
    }
    if (ModuleSettings.challengesEnabled) {
      ids[count++] = 3;
    }
    if (ModuleSettings.topicsEnabled) {
      ids[count++] = 4;
    }
    if (ModuleSettings.whoIsPlayingEnabled) {
      ids[count++] = 5;
    }
    ids[count++] = 6;
    // When fewer than six codes were added, the array is trimmed to count so its length equals the
    // number of grid cells. With every flag on, count is 6 and the array is used as it is.
    if (count < ids.length) {
      final int[] destIds = new int[count];
      System.arraycopy(ids, 0, destIds, 0, count);
      enabledItems = destIds;
    } else {
      enabledItems = ids;
    }

    EventDispatcher.getInstance().addResultHandler(this);

    // Stores a missing or empty app name as "" rather than null; onDestroy resets it.
    if (TextUtils.isEmpty(appName)) {
      GameSession.setAppName("");
    } else {
      GameSession.setAppName(appName);
    }

    rootLayout = (FrameLayout) findViewById(android.R.id.content);
    gridView = (GridView) findViewById(ViewIds.grid);
    gridView.setOnItemClickListener(this);
    gridView.setAdapter(new DashboardAdapter(this));
  }

  @Override
  protected void onDestroy() {
    gridView.setAdapter(null);
    ViewHelper.hideProgress(rootLayout);
    EventDispatcher.getInstance().removeResultHandler(this);
    GameSession.resetAppName();
    super.onDestroy();
  }

  public void onItemClick(AdapterView parent, View v, int position, long id) {
    // Codes 1 and 2 open without checking the cell, while codes 3 to 6 open only when the cell
    // view is enabled.
    switch (enabledItems[position]) {
      case 1:
        final Intent leaderboardsIntent = new Intent();
        if (!TextUtils.isEmpty(appId)) {
          leaderboardsIntent.putExtra("app_id", appId);
        }
        GameSession.navigator.open(LeaderboardList.class, leaderboardsIntent);
        break;
      case 2:
        final Intent achievementsIntent = new Intent();
        if (!TextUtils.isEmpty(appId)) {
          achievementsIntent.putExtra("app_id", appId);
        }
        GameSession.navigator.open(AchievementList.class, achievementsIntent);
        break;
      case 3:
        if (v.isEnabled()) {
          final Intent challengesIntent = new Intent();
          if (!TextUtils.isEmpty(appId)) {
            challengesIntent.putExtra("app_id", appId);
          }
          GameSession.navigator.open(ChallengeList.class, challengesIntent);
        }
        break;
      case 4:
        if (v.isEnabled()) {
          final Intent topicsIntent = new Intent();
          if (!TextUtils.isEmpty(appId)) {
            topicsIntent.putExtra("app_id", appId);
          }
          GameSession.navigator.open(TopicList.class, topicsIntent);
        }
        break;
      case 5:
        if (v.isEnabled()) {
          final Intent whoPlayingIntent = new Intent();
          if (!TextUtils.isEmpty(appId)) {
            whoPlayingIntent.putExtra("app_id", appId);
          }
          GameSession.navigator.open(WhoIsPlaying.class, whoPlayingIntent);
        }
        break;
      case 6:
        if (v.isEnabled()) {
          final Intent fanClubIntent = new Intent();
          // Passes app_name only together with app_id, so without an app id FanClub falls back to
          // the current app's id and name.
          if (!TextUtils.isEmpty(appId)) {
            fanClubIntent.putExtra("app_id", appId);
            fanClubIntent.putExtra("app_name", appName);
          }
          GameSession.navigator.open(FanClub.class, fanClubIntent);
        }
        break;
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // With no app id the grid keeps the locally configured modules and shows no progress. The
    // fetch runs after onCreate, so the handler registered there receives the result.
    if (!TextUtils.isEmpty(appId)) {
      ViewHelper.showProgress(rootLayout);
      ApiRequests.fetchModuleVisibility(appId);
    }
  }
}
