/*
 * Shows an app's forum topics as a list loaded in pages, with a footer for more pages and a
 * placeholder when the list is empty. getViewType maps each position to a topic, the footer or the
 * placeholder, and row clicks act on that type. handle appends page replies that match requestId,
 * and shows errors or ends progress for star and unstar. filter reloads from page zero after types
 * 55 and 57, and flips a loaded topic's star flag after types 58 and 59. The context menu offers
 * star or unstar for the long-pressed topic, recorded in selectedPosition.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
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
import com.wiyun.game.model.Topic;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicList extends ListActivity implements View.OnClickListener, ResultHandler, EventFilter {
	FrameLayout contentFrame;
	String appId;
	RelativeTimeFormatter dateFormatter;
	List topics;
	/**
	 * The server's total topic count, refreshed from each page. The footer loads more only while
	 * it exceeds topics.size().
	 */
	int totalCount;
	/**
	 * Written by row clicks and by onCreateContextMenu. onContextItemSelected reads it to find the
	 * topic to star or unstar.
	 */
	private int selectedPosition;
	private Button newTopicButton;
	private long requestId;
	
	/**
	 * An empty list makes every position type 3. Otherwise loaded topics are 1 and the footer is
	 * 2: with 10 topics, positions 0 to 9 give 1 and position 10 gives 2.
	 */
	private int getViewType(int position) {
		return topics.isEmpty() ? 3 : position < topics.size() ? 1 : 2;
	}
	
	private Object getItem(int position) {
		// Returns the no-topics text for the placeholder, null for the footer, and a Topic
		// otherwise, matching getViewType case by case.
		return topics.isEmpty() ? getString(StringIds.noTopics) : position < topics.size() ? topics.get(position) : null;
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, final int position,
			long id) {
		switch (getViewType(position)) {
		case 1:
			selectedPosition = position;
			Topic topic = (Topic) getItem(position);
			Intent intent = new Intent();
			intent.putExtra("app_id", appId);
			intent.putExtra("topic_id", topic.getId());
			intent.putExtra("topic_title", topic.getTitle());
			intent.putExtra("starred", topic.isStarred());
			GameSession.navigator.open(PostList.class, intent);
			break;
		case 2:
			if (totalCount > topics.size()) {
				ViewHelper.showProgress(contentFrame);
				requestId = ApiRequests.listTopics(appId, topics.size());
			}
			break;
		case 3:
			// A click on the empty placeholder acts like the new-topic button.
			onClick(newTopicButton);
			break;
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.topicList);
		
		Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		
		topics = new ArrayList();
		dateFormatter = new RelativeTimeFormatter(true);
		EventDispatcher.getInstance().addResultHandler(this);
		EventDispatcher.getInstance().addFilter(this);

		contentFrame = (FrameLayout) findViewById(android.R.id.content);

		newTopicButton = (Button)findViewById(ViewIds.okButton);
		newTopicButton.setOnClickListener(this);
		// Long presses on rows go through onCreateContextMenu below.
		getListView().setOnCreateContextMenuListener(this);
		setListAdapter(new TopicAdapter(this));
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        ViewHelper.showProgress(contentFrame);
        // The first page starts at offset 0. Footer clicks continue from topics.size().
        requestId = ApiRequests.listTopics(appId, 0);
	}

	@Override
	public final void handle(Response response) {
		switch (response.requestType) {
		case 54:
			// Only this screen's latest page counts: another tab's reply is not appended.
			if (response.timestamp != requestId) break;
			if (response.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						ViewHelper.showErrorAlert(TopicList.this, response);
					}
				});
			} else {
				List newTopics = (List) response.data;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// totalCount is refreshed from every page and drives the footer check. Both
						// change here, on the UI thread, where the list reads them.
						totalCount = response.totalCount;
						topics.addAll(newTopics);
						ViewHelper.hideProgress(contentFrame);
						refreshList();
					}
				});				
			}
			break;
		// Types 58 and 59 reach both handle and filter. handle only ends progress or shows the
		// error, while filter changes the topic's star flag.
		case 58:
			if (response.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						ViewHelper.showErrorAlert(TopicList.this, response);
					}
				});
			} else {
				//updated by filter
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
					}
				});
			}
			break;
		case 59:
			if (response.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						ViewHelper.showErrorAlert(TopicList.this, response);
					}
				});
			} else {
				//updated by filter
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
					}
				});
			}
			break;
		}
	}
	
	@Override
	public final void filter(Response response) {
		switch (response.requestType) {
		// Types 55 and 57 reload the list from its first page, where the new or answered topic is.
		case 55:
		case 57:			
			if (!response.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						reload();
					}
				});
			}
			break;
		case 58:
			if (!response.failed) {
				// The topic is looked up by the topic_id header among the loaded pages only. A
				// topic not yet loaded is left unchanged and nothing is refreshed.
				Topic topic = findTopic(response.getHeader("topic_id"));
				if (topic != null) {
					topic.setStarred(true);
					runOnUiThread(new Runnable() {
						public void run() {
							refreshList();
						}
					});
				}
			}
			break;
		case 59:
			if (!response.failed) {
				Topic topic = findTopic(response.getHeader("topic_id"));
				if (topic != null) {
					topic.setStarred(false);
					runOnUiThread(new Runnable() {
						public void run() {
							refreshList();
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Scans the loaded topics in order and returns the first whose id equals topicId, or null when
	 * none does.
	 */
	private Topic findTopic(String topicId) {
		for (Iterator i = topics.iterator(); i.hasNext();) {
			Topic t = (Topic) i.next();
			if (t.getId().equals(topicId))
				return t;
		}
		return null;
	}

	/**
	 * Clearing first makes the list show the empty placeholder while page zero loads. The new
	 * requestId makes any page still in flight be dropped instead of appended.
	 */
	private void reload() {
		topics.clear();
		refreshList();
		ViewHelper.showProgress(contentFrame);
		requestId = ApiRequests.listTopics(appId, 0);
	}

	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter is cleared first, so refreshList calls still queued after this point do
		// nothing.
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		EventDispatcher.getInstance().removeResultHandler(this);
    	EventDispatcher.getInstance().removeFilter(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.okButton) {
			Intent intent = new Intent();
			intent.putExtra("app_id", appId);
			GameSession.navigator.open(ComposeTopic.class, intent);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The long-pressed position is kept for onContextItemSelected, which runs after the menu
		// closes.
		selectedPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		
		// The footer and the empty placeholder get no menu items. An empty list has size 0, so
		// position 0 fails this test.
		if (selectedPosition < topics.size()) {
			if (!GameSession.customHome) {
				HomeV3.contextActivity = this;
			}
	
	    	Topic topic = (Topic)getItem(selectedPosition);
			if (topic.isStarred()) {
				// Item id 2 is unstar and id 1 is star. onContextItemSelected switches on these
				// same ids.
				menu.add(ContextMenu.NONE, 2, ContextMenu.NONE, StringIds.unstarTopic);
			} else {
				menu.add(ContextMenu.NONE, 1, ContextMenu.NONE, StringIds.starTopic);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			ViewHelper.showProgress(contentFrame);
			// The star reply comes back as type 58. filter sets the flag, and handle ends the
			// progress.
			ApiRequests.starTopic(((Topic)getItem(selectedPosition)).getId());
			break;
		case 2:
			ViewHelper.showProgress(contentFrame);
			ApiRequests.unstarTopic(((Topic)getItem(selectedPosition)).getId());
			break;
		default:
			// Any other menu item is left to the default handling.
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
}
