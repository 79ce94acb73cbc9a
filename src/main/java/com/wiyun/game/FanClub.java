/*
 * Fan club screen for one app. Row 0 shares the game, and row 1 joins or leaves the club, with its
 * label following isFan. onPostCreate fetches the game to learn whether the user is already a fan.
 * requestId holds the id returned by the latest request, and handle and filter compare it with
 * each response's timestamp to tell this screen's requests from others. Join and leave results
 * from anywhere update isFan, but only this screen's own failures are reported.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.Game;

public class FanClub extends ListActivity
    implements ResultHandler, EventFilter {
  /**
   * Set from the fetched game and from join or leave results; the row action and the label helpers
   * read it.
   */
  boolean isFan;
  private String appId;
  /**
   * Every new request overwrites this, so only the latest request counts as this screen's own, and
   * a fetch still in flight is then ignored.
   */
  private long requestId;
  String appName;
  FrameLayout rootLayout;

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  /**
   * With isFan false, position 1 gives 1 (join); after a successful join isFan is true and the
   * same row gives 2 (leave). Other positions give -1 and are ignored.
   */
  private int toActionCode(int position) {
    switch (position) {
      case 0:
        return 3;
      case 1:
        return isFan ? 2 : 1;
      default:
        return -1;
    }
  }

  /**
   * Static entry points let other classes in the package reach the private toActionCode and this
   * activity's state.
   */
  static int getActionCode(FanClub club, int position) {
    return club.toActionCode(position);
  }

  static void notifyListChanged(FanClub club) {
    final ListAdapter listAdapter = club.getListAdapter();
    if (listAdapter != null) {
      ((BaseAdapter) listAdapter).notifyDataSetChanged();
    }
  }

  // Label of the list row at the given position.
  static Object getItemLabel(FanClub club, int position) {
    switch (position) {
      case 0:
        return club.getString(StringIds.share_game);
      case 1:
        // Substitutes the app name into the localized join or leave string.
        return String.format(club.getString(club.isFan ?
            StringIds.leave_fan_club : StringIds.join_fan_club), club.appName);
      default:
        return null;
    }
  }

  public final void handle(Response response) {
    switch (response.requestType) {
    case 33:
      // Drops a fetch result from an older or foreign request.
      if (response.timestamp != requestId) break;
      if (response.failed) {
        runOnUiThread(new FanClubFailedTask(this, response));
      } else {
        isFan = ((Game)response.data).isFavorite();
        runOnUiThread(new GameInfoLoadedTask(this));
      }
      break;
    }
  }

  public final void filter(Response response) {
    // Another app's results leave this app's fan state alone.
    if (!appId.equals(response.getHeader("favorite_app_id"))) return;
    switch (response.requestType) {
    case 37:
      if (response.failed) {
        if (response.timestamp == requestId) {
          runOnUiThread(new FanClubFailedTask(this, response));
        }
      } else {
        // A successful join updates isFan even when another screen made the request; in that case
        // a different UI task is queued.
        isFan = true;
        if (response.timestamp == requestId) {
          runOnUiThread(new JoinFanClubDoneTask(this));
        } else {
          runOnUiThread(new FanClubJoinedElsewhereTask(this));
        }
      }
      break;
    case 38:
      if (response.failed) {
        if (response.timestamp == requestId) {
          runOnUiThread(new FanClubFailedTask(this, response));
        }
      } else {
        isFan = false;
        if (response.timestamp == requestId) {
          runOnUiThread(new LeaveFanClubDoneTask(this));
        } else {
          runOnUiThread(new FanClubLeftElsewhereTask(this));
        }
      }
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.fan_club);

    final Intent intent = getIntent();
    appId = intent.getStringExtra("app_id");
    appName = intent.getStringExtra("app_name");

    if (TextUtils.isEmpty(appId)) {
      // When the Intent carries no app id, the current app's id and name are used.
      appId = GameSession.getCurrentApp().getAppId();
      appName = GameSession.getCurrentApp().getAppName();
    }

    EventDispatcher.getInstance().addResultHandler(this);
    // Registers as both handler and filter: the fetch result arrives through handle, and join and
    // leave results arrive through filter.
    EventDispatcher.getInstance().addFilter(this);
    rootLayout = (FrameLayout) findViewById(android.R.id.content);

    setListAdapter(new FanClubAdapter(this));
  }

  @Override
  protected void onDestroy() {
    setListAdapter(null);
    ViewHelper.hideProgress(rootLayout);
    EventDispatcher.getInstance().removeResultHandler(this);
    EventDispatcher.getInstance().removeFilter(this);
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    switch (toActionCode(position)) {
      case 1:
        ViewHelper.showProgress(rootLayout);
        requestId = ApiRequests.markFavoriteApp(appId);
        break;
      case 2:
        ViewHelper.showProgress(rootLayout);
        requestId = ApiRequests.unmarkFavoriteApp(appId);
        break;
      case 3:
        final Intent intent = new Intent();
        intent.putExtra("app_id", appId);
        intent.putExtra("app_name", appName);
        GameSession.navigator.open(ShareGame.class, intent);
        break;
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    ViewHelper.showProgress(rootLayout);
    requestId = ApiRequests.fetchGame(appId);
  }
}
