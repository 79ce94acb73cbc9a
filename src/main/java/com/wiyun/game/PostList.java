/*
 * Shows the posts of one topic in pages of 25 and lets the user reply, quote a floor, view a
 * poster's profile, or star or unstar the topic. The topic's app id, topic id, title and starred
 * flag come from the launching Intent. The page is chosen with the seek bar or the left and right
 * buttons, and each choice calls loadPage, which requests offset currentPage * 25. handle()
 * accepts a page only if it answers the latest request, and it takes star and unstar results only
 * for this topic. filter() reloads the posts when a reply to this topic is posted. Clicking a row
 * opens the same context menu that a long press opens.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.TopicPost;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostList extends ListActivity implements View.OnClickListener, SeekBar
    .OnSeekBarChangeListener, ResultHandler, EventFilter {

  FrameLayout progressFrame;

  private String appId;

  private String topicId;

  /**
   * Decides whether the menu offers "star" (id 3) or "unstar" (id 4). It is updated from the type
   * 58 and 59 responses.
   */
  private boolean starred;

  SeekBar pageSeekBar;

  TextView pageLabel;

  RelativeTimeFormatter dateFormatter;

  /**
   * Zero-based page index, kept equal to the seek bar's progress by both the buttons and the seek
   * bar callbacks.
   */
  int currentPage;

  /**
   * Server total taken from each page response. It sets the page count and the limit for the right
   * button.
   */
  int totalReplies;

  Map bitmapCache;

  private BroadcastReceiver downloadReceiver = new PostImageReceiver(this);

  /**
   * Set by a plain click so onCreateContextMenu keeps the clicked position instead of the menu
   * info's. It is cleared at the end of that method.
   */
  private boolean listItemClicked;

  private int selectedPosition;

  List posts;

  View footerView;

  private TextView pageHint;

  private long requestId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.postList);

    Intent intent = getIntent();
    appId = intent.getStringExtra("app_id");
    topicId = intent.getStringExtra("topic_id");
    starred = intent.getBooleanExtra("starred", false);
    this.setTitle(intent.getStringExtra("topic_title"));

    bitmapCache = new HashMap();
    posts = new ArrayList();
    dateFormatter = new RelativeTimeFormatter(true);

    IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
    registerReceiver(downloadReceiver, f);

    EventDispatcher.getInstance().addResultHandler(this);
    // As a filter, this activity also sees reply-posted responses in filter(). It is removed again
    // in onDestroy.
    EventDispatcher.getInstance().addFilter(this);

    progressFrame = (FrameLayout) this.findViewById(android.R.id.content);
    pageSeekBar = (SeekBar) this.findViewById(ViewIds.pageSeekBar);
    pageLabel = (TextView) this.findViewById(ViewIds.pageLabel);
    footerView = this.findViewById(ViewIds.footer);
    pageHint = (TextView) this.findViewById(ViewIds.pageHint);
    // The page hint is only visible while the seek bar is being dragged.
    pageHint.setVisibility(View.GONE);

    pageSeekBar.setOnSeekBarChangeListener(this);

    Button btn = (Button) this.findViewById(ViewIds.leftButton);
    btn.setOnClickListener(this);
    btn = (Button) this.findViewById(ViewIds.rightButton);
    btn.setOnClickListener(this);
    this.getListView().setOnCreateContextMenuListener(this);

    setListAdapter(new PostListAdapter(this));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    selectedPosition = position;

    // Both post types open the menu. getItemType throws for a position at or past the end of
    // posts.
    switch (getItemType(position)) {
    case 1:
    case 2:
      listItemClicked = true;
      // Opening the menu here runs onCreateContextMenu, which sees listItemClicked and keeps
      // selectedPosition.
      this.openContextMenu(l);
      break;
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    loadPage();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // keep the position set by a plain click
    if (null != info && !listItemClicked) selectedPosition = info.position;
    if (!GameSession.customHome) HomeV3.contextActivity = this;

    menu.add(Menu.NONE, 1, Menu.NONE, StringIds.reply);
    // On page 0 the floor number is the position itself, and position 0 gets no "reply to floor"
    // item. On later pages it is currentPage * 25 + position + 1, so page 2 position 3 gives floor
    // 54.
    if (currentPage == 0) {
      if (selectedPosition > 0) {
        menu.add(Menu.NONE, 2, Menu.NONE, String.format(getString(StringIds.replyToFloor),
            selectedPosition));
      }
    } else {
      menu.add(Menu.NONE, 2, Menu.NONE, String.format(getString(StringIds.replyToFloor), currentPage * 25 +
          selectedPosition + 1));
    }
    // Menu ids are 1 reply, 2 quote floor, 3 star, 4 unstar and 5 profile, and
    // onContextItemSelected switches on them.
    menu.add(Menu.NONE, 5, Menu.NONE, StringIds.viewProfile);
    if (this.starred) {
      menu.add(Menu.NONE, 4, Menu.NONE, StringIds.unstar);
    } else {
      menu.add(Menu.NONE, 3, Menu.NONE, StringIds.star);
    }
    listItemClicked = false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 1:
      // The reply title is read from the first post of the loaded page.
      TopicPost topic = (TopicPost) posts.get(0);
      Intent data = new Intent();
      data.putExtra("app_id", appId);
      data.putExtra("id", topicId);
      data.putExtra("title", topic.getTitle());
      GameSession.navigator.open(ComposeReply.class, data);
      return true;
    case 2:
      topic = (TopicPost) posts.get(0);
      data = new Intent();
      data.putExtra("app_id", appId);
      data.putExtra("id", topicId);
      data.putExtra("title", topic.getTitle());
      // Uses the same floor formula as the menu label, so the quoted floor matches the one the
      // user picked.
      data.putExtra("content", String.format(getString(StringIds.quoteFloor), currentPage == 0 ?
          selectedPosition : currentPage * 25 + selectedPosition + 1));
      GameSession.navigator.open(ComposeReply.class, data);
      return true;
    case 3:
      ViewHelper.showProgress(progressFrame);
      // requestId is not changed here. The result arrives in handle() as type 58 and is matched by
      // the topic_id header, not by timestamp.
      ApiRequests.starTopic(topicId);
      return true;
    case 4:
      ViewHelper.showProgress(progressFrame);
      ApiRequests.unstarTopic(topicId);
      return true;
    case 5:
      TopicPost p = (TopicPost) getItem(selectedPosition);
      data = new Intent();
      data.putExtra("user_id", p.getUserId());
      data.putExtra("username", p.getUsername());
      data.putExtra("avatar_url", p.getAvatar());
      GameSession.navigator.open(UserDashboard.class, data);
      return true;
    }

    return super.onContextItemSelected(item);
  }

  // pages hold 25 posts each
  final void loadPage() {
    ViewHelper.showProgress(progressFrame);
    // The offset is 25 posts per page, so page 3 (zero-based) requests from offset 75.
    requestId = ApiRequests.loadPosts(appId, topicId, currentPage * 25);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress is zero-based, so the hint shows progress + 1. For example, progress 4 reads as
    // page 5.
    pageHint.setText(String.format(getString(StringIds.pageNumberFormat), progress + 1));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    pageHint.setText(String.format(getString(StringIds.pageNumberFormat), currentPage + 1));
    pageHint.setVisibility(View.VISIBLE);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    pageHint.setVisibility(View.GONE);

    // A reload happens only when the drag ends on a different page. The label then reads, for
    // example, "3/8" for page index 2 of 8.
    if (currentPage != seekBar.getProgress()) {
      currentPage = seekBar.getProgress();
      pageLabel.setText(String.format("%d/%d", (currentPage + 1), (seekBar.getMax() + 1)));
      loadPage();
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == ViewIds.leftButton) {
      if (currentPage > 0) {
        --currentPage;
        // Keeps the seek bar in step with the new page before the load starts.
        pageSeekBar.setProgress(currentPage);

        loadPage();
      } else {
        Toast.makeText(this, StringIds.firstPage, Toast.LENGTH_SHORT).show();
      }
    } else if (id == ViewIds.rightButton) {
      // With 60 replies on page 1, (1 + 1) * 25 = 50 is below 60, so page 2 loads. On page 2, 75
      // is not below 60, so the "last page" toast is shown.
      if ((currentPage + 1) * 25 < totalReplies) {
        ++currentPage;
        pageSeekBar.setProgress(currentPage);

        loadPage();
      } else {
        Toast.makeText(this, StringIds.lastPage, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  protected void onDestroy() {
    setListAdapter(null);
    ViewHelper.hideProgress(progressFrame);
    unregisterReceiver(downloadReceiver);
    EventDispatcher.getInstance().removeResultHandler(this);
    EventDispatcher.getInstance().removeFilter(this);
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
    // Stars of other topics are not this topic's.
    if ((response.requestType == 58 || response.requestType == 59)
        && !topicId.equals(response.getHeader("topic_id"))) return;
    switch (response.requestType) {
    case 56: // posts loaded
      // Only the latest page asked for counts: an earlier page or another tab's reply is dropped.
      if (response.timestamp != requestId) break;
      if (response.failed) {
        runOnUiThread(new ShowPostError(this, response));
        break;
      }

      // The page's posts are passed to ShowPostPage on the UI thread rather than stored here.
      List data = (List) response.data;
      totalReplies = response.totalCount;
      // Ceiling division: 60 replies give (60 + 24) / 25 = 3 pages, and exactly 50 give 2.
      int pageCount = (totalReplies + 25 - 1) /
          25;
      // The seek bar's maximum is a zero-based index, so it is reset to pageCount - 1 only when
      // the page count has changed.
      if (pageCount != pageSeekBar.getMax() + 1) {
        pageSeekBar.setMax(pageCount - 1);
      }
      runOnUiThread(new ShowPostPage(this, pageCount, data));
      break;
    case 58: // topic starred
      if (response.failed) {
        runOnUiThread(new ShowPostError(this, response));
        break;
      }
      // The flag is set before the UI update is posted, so the next context menu offers "unstar".
      starred = true;
      runOnUiThread(new ShowPostStarred(this));
      break;
    case 59: // topic unstarred
      if (response.failed) {
        runOnUiThread(new ShowPostError(this, response));
        break;
      }
      starred = false;
      runOnUiThread(new ShowPostUnstarred(this));
      break;
    }
  }

  @Override
  public void filter(Response response) {
    // Only a successful reply post to this same topic, read from its topic_id header, triggers a
    // refresh. Replies to other topics are ignored.
    switch (response.requestType) {
    case 57: // reply posted
      if (!response.failed) {
        String tId = response.getHeader("topic_id");
        if (this.topicId.equals(tId)) {
          this.runOnUiThread(new RefreshPostsOnTopicChange(this));
        }
      }
      break;
    }
  }

  // 1 = another user's post, 2 = the current user's post
  private int getItemType(int position) {
    // Throws instead of returning a type, so callers must pass a position inside the loaded page.
    if (position >= posts.size()) {
      throw new IllegalArgumentException("post position is out of bound");
    }

    TopicPost post = (TopicPost) getItem(position);
    // A post counts as the current user's when its user id matches GameSession's.
    return GameSession.getUserId().equals(post.getUserId()) ? 2
        : 1;
  }

  private Object getItem(int position) {
    // Returns null for any position at or past the end of the loaded page.
    return position < posts.size() ? posts.get(position) : null;
  }

  @Override
  public boolean onSearchRequested() {
    return false;
  }

}
