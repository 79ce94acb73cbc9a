/*
 * Shows the current user's notifications as a paged list and opens a matching screen when one is
 * clicked. Pages are requested with ApiRequests.loadNotices(offset), and results come back through
 * handle(), which EventDispatcher calls once this activity is registered as a result handler.
 * Every request stores its id in requestId, and handle() ignores any response whose timestamp is
 * not that id. List changes and error displays are posted with runOnUiThread. A mark-read request,
 * whether from a click or the context menu, is followed by a reload from offset 0 once its
 * response succeeds.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.Notification;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeList extends ListActivity implements ResultHandler {

  FrameLayout progressFrame;

  /**
   * Holds Notification objects in list order. Positions below its size are notices, and the
   * position just past the end is the "load more" row.
   */
  List notices;

  /**
   * Compared with notices.size() in onListItemClick, so another page is requested only while this
   * total is larger than the count already loaded.
   */
  int totalCount;

  RelativeTimeFormatter dateFormatter;

  /**
   * Its values are treated as Bitmaps. onDestroy recycles each one that is not yet recycled and
   * then empties the map.
   */
  Map bitmapCache;

  private BroadcastReceiver downloadReceiver = new NoticeImageReceiver(this);

  /**
   * Id of the most recent ApiRequests call. Each new request overwrites it, so a response to an
   * earlier request that is still in flight is dropped by handle().
   */
  private long requestId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(LayoutIds.noticeList);
    setTitle(StringIds.noticesTitle);

    notices = new ArrayList();
    bitmapCache = new HashMap();
    dateFormatter = new RelativeTimeFormatter(true);
    IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
    // Paired with unregisterReceiver in onDestroy. The handler registration on the next line is
    // likewise undone there.
    registerReceiver(downloadReceiver, f);
    EventDispatcher.getInstance().addResultHandler(this);
    progressFrame = (FrameLayout) this.findViewById(ViewIds.contentFrame);
    // Lets a long press on a row build its menu through onCreateContextMenu below.
    this.getListView().setOnCreateContextMenuListener(this);

    setListAdapter(new NoticeListAdapter(this));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // With 20 notices loaded, positions 0 to 19 are type 1 and position 20 is type 2. An empty
    // list makes every position type 3, so clicks do nothing.
    switch (getItemType(position)) {
    case 1: // a notice
      Notification ntf = (Notification) getItem(position);
      String type = ntf.getType();
      if ("app_share".equals(type)) {
        Intent data = new Intent();
        data.putExtra("app_id", ntf.getAppId());
        data.putExtra("app_name", ntf.getAppName());
        GameSession.navigator.open(AppDetail.class, data);
      } else if ("friends_accept".equals(type) ||
          "join_accept".equals(type)) {
        Intent data = new Intent();
        data.putExtra("user_id", ntf.getUserId());
        data.putExtra("username", ntf.getUsername());
        data.putExtra("avatar_url", ntf.getAvatar());
        GameSession.navigator.open(UserDashboard.class, data);
      } else if ("friends_invite".equals(type)) {
        Intent intent = new Intent();
        intent.putExtra("user_id", GameSession.getUserId());
        intent.putExtra("username", GameSession.getCurrentUser().getUsername());
        intent.putExtra("init_tab_id", 2);
        GameSession.navigator.open(FriendList.class, intent);
      } else if ("messages_received".equals(type)) {
        Intent data = new Intent();
        data.putExtra("user_id", ntf.getUserId());
        data.putExtra("username", ntf.getUsername());
        data.putExtra("avatar", ntf.getAvatar());
        GameSession.navigator.open(MessageList.class, data);
      } else if ("comment_new_reply".equals(type)) {
        Intent data = new Intent();
        data.putExtra("app_id", ntf.getAppId());
        data.putExtra("topic_id", ntf.getTopicId());
        data.putExtra("topic_title", ntf.getTopicTitle());
        data.putExtra("starred", true);
        GameSession.navigator.open(PostList.class, data);
      } else if ("challenge_to_user".equals(type) ||
          "challenge_completed".equals(type)) {
        Intent data = new Intent();
        data.putExtra("app_id", ntf.getAppId());
        data.putExtra("challenge_id", ntf.getChallengeId());
        GameSession.navigator.open(ChallengeDetail.class, data);
      }
      // Sent after navigation for every notice, including types no branch above matched. It
      // replaces requestId, so a page load still pending is then ignored.
      this.requestId = ApiRequests.markRead(ntf.getId());
      break;
    case 2: // the "load more" row
      if (totalCount > notices.size()) {
        ViewHelper.showProgress(progressFrame);
        // The offset is the number of notices already held. For example, with 20 of 45 loaded this
        // asks for rows starting at 20.
        this.requestId = ApiRequests.loadNotices(notices.size());
      }
      break;
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    ViewHelper.showProgress(progressFrame);
    // The first page starts at offset 0. The progress shown here stays up until the response is
    // handled.
    this.requestId = ApiRequests.loadNotices(0);
  }

  private int selectedPosition;

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
      menuInfo) {
    if (!GameSession.customHome) HomeV3.contextActivity = this;

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // If the menu info is null, the position from the previous menu is reused.
    if (null != info) selectedPosition = info.position;
    if (getItemType(selectedPosition) != 1) return; // only notices have a menu
    menu.add(Menu.NONE, 1, Menu.NONE, StringIds.markRead);
    // "Mark all read" is added only when there is more than one notice, since with one it would
    // match "mark read".
    if (notices.size() > 1) {
      menu.add(Menu.NONE, 2, Menu.NONE, StringIds.markAllRead);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 1:
      Notification ntf = (Notification) getItem(selectedPosition);
      ViewHelper.showProgress(progressFrame);
      this.requestId = ApiRequests.markRead(ntf.getId());
      return true;
    case 2:
      // Joins every loaded notice id with commas. Ids 7 and 9 give "7,9,", and the trailing comma
      // is then removed to leave "7,9". With an empty list the guard skips the deletion.
      StringBuilder sb = new StringBuilder();
      for (Object o : notices) {
        Notification n = (Notification) o;
        sb.append(n.getId()).append(',');
      }
      if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
      ViewHelper.showProgress(progressFrame);
      this.requestId = ApiRequests.markRead(sb.toString());
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    setListAdapter(null);
    ViewHelper.hideProgress(progressFrame);
    unregisterReceiver(downloadReceiver);
    EventDispatcher.getInstance().removeResultHandler(this);
    // Null entries and already recycled bitmaps are skipped, so recycle() is called at most once
    // for each bitmap.
    for (Object o : bitmapCache.values()) {
      Bitmap b = (Bitmap) o;
      if (null != b && !b.isRecycled()) {
        b.recycle();
      }
    }
    bitmapCache.clear();
    super.onDestroy();
  }

  @Override
  public void handle(Response response) {
    switch (response.requestType) {
    case 66: // notices loaded
      // ignore responses to requests other than the latest one
      if (response.timestamp != requestId) return;
      if (response.failed) {
        // Views are only touched from the UI thread, so the error is shown through a Runnable
        // rather than directly.
        this.runOnUiThread(new ShowNoticeError(this, response));
        break;
      }

      // The server total decides whether the "load more" row is active. The page is appended (loads
      // are offset-based) on the UI thread, where the list reads the notices.
      this.runOnUiThread(new NotifyNoticeChanged(this, response));
      break;
    case 67: // notices marked as read
      if (response.timestamp != requestId) return;
      if (response.failed) {
        this.runOnUiThread(new ShowNoticeError(this, response));
        break;
      }

      this.runOnUiThread(new NotifyNoticeChanged(this, response));
      // Reloads from the start after a successful mark-read. Storing the new id means the
      // following type-66 response passes the timestamp check.
      this.requestId = ApiRequests.loadNotices(0);
      break;
    }
  }

  // 1 = notice, 2 = "load more" row, 3 = empty placeholder
  private int getItemType(int position) {
    // An empty list reports type 3 for every position, including 0, so the single placeholder row
    // is shown.
    if (notices.isEmpty()) {
      return 3;
    }
    return position < notices.size() ?
        1 :
        2;
  }

  final Object getItem(int position) {
    // Returns the "no notices" string when the list is empty, and null for the "load more"
    // position past the last notice.
    return notices.isEmpty() ?
        getString(StringIds.noNotices) :
        position < notices.size() ? notices.get(position) : null;
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false keeps the search key from starting a search on this screen.
    return false;
  }

}
