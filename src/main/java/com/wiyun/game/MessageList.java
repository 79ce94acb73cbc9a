/*
 * Loads the conversation a page at a time through ApiRequests, sends new messages, and applies
 * each reply from the EventDispatcher to one shared list that the inner adapter draws. onCreate
 * registers the image broadcast receiver and the result handler, and onDestroy removes both. The
 * first page is requested in onPostCreate, after the views exist. loadId and sendId hold the ids
 * of the latest requests, so handle ignores replies to any other request. The server's totalCount,
 * set against the list size, decides whether the top row offers earlier messages.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.Message;
import com.wiyun.game.support.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages between the current user and another (extras user_id, username, avatar), oldest
 * at the top, own ones on the right; an "earlier messages" row on top while the server has more.
 * A message is written and sent at the bottom.
 */
public class MessageList extends ListActivity implements ResultHandler, View.OnClickListener {
	/**
	 * userId keys the message requests and the portrait file path.
	 */
	private String userId;
	private String avatar;

	/**
	 * Oldest first; changed on the UI thread only.
	 */
	private final List messages = new ArrayList();
	/**
	 * The server's total for the conversation; hasEarlier compares it with messages.size().
	 */
	private int totalCount;

	private FrameLayout contentFrame;
	private EditText input;
	/**
	 * The other user's portrait, shared by every peer row; it is replaced when its file finishes
	 * downloading.
	 */
	private Bitmap peerPortrait;
	private RelativeTimeFormatter dateFormatter = new RelativeTimeFormatter(true);

	/**
	 * Ids of the most recent load and send. A newer request overwrites them, so a reply to an
	 * older one no longer matches and is dropped.
	 */
	private long loadId;
	private long sendId;

	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the broadcast for this conversation's portrait file reloads the bitmap;
			// broadcasts for other images are ignored.
			if (portraitPath().equals(intent.getStringExtra("filePath"))) {
				peerPortrait = ImageManager.loadBitmapFromFile(portraitPath());
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.messageList);

		Intent intent = getIntent();
		userId = intent.getStringExtra("user_id");
		avatar = intent.getStringExtra("avatar");
		setTitle(String.format(getString(StringIds.messagesTitle), intent.getStringExtra("username")));

		contentFrame = (FrameLayout) findViewById(ViewIds.contentFrame);
		input = (EditText) findViewById(ViewIds.edit1);
		((Button) findViewById(ViewIds.button1)).setOnClickListener(this);

		registerReceiver(imageReceiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
		EventDispatcher.getInstance().addResultHandler(this);
		// Read after the receiver is registered, so a file that arrives later still reaches
		// imageReceiver.
		peerPortrait = ViewHelper.loadBitmap(null, false, "p_", userId, avatar);

		// The adapter field is initialised when the object is built, so it already exists here
		// even though it is declared further down.
		setListAdapter(adapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewHelper.showProgress(contentFrame);
		// Offset 0 asks for the newest page; the progress overlay stays until handle sees the
		// matching reply.
		loadId = ApiRequests.getMessages(userId, 0);
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached before the rest is torn down, so the list stops calling into it.
		setListAdapter(null);
		ViewHelper.hideProgress(contentFrame);
		unregisterReceiver(imageReceiver);
		// Removing the handler stops later replies from posting work into a destroyed activity.
		EventDispatcher.getInstance().removeResultHandler(this);
		super.onDestroy();
	}

	private String portraitPath() {
		return GameSession.getPackageDownloadDir() + "p_" + userId;
	}

	private boolean hasEarlier() {
		// Example: a total of 30 with 20 loaded gives true, and row 0 is the earlier row; once all
		// 30 are loaded it is false.
		return totalCount > messages.size();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0 && hasEarlier()) {
			ViewHelper.showProgress(contentFrame);
			// The offset is the number already loaded, so the next page holds only older messages;
			// with 20 shown it asks from offset 20.
			loadId = ApiRequests.getMessages(userId, messages.size());
		}
	}

	public void onClick(View v) {
		String body = input.getText().toString().trim();
		// Text that is only whitespace trims to empty and is rejected with a toast; no request is
		// sent.
		if (body.length() == 0) {
			Toast.makeText(this, StringIds.messageEmpty, Toast.LENGTH_SHORT).show();
			return;
		}
		ViewHelper.showProgress(contentFrame);
		// The input is cleared only when the send succeeds, so a failed send keeps the text.
		sendId = ApiRequests.sendMessage(userId, body);
	}

	public void handle(final Response response) {
		// Runs on the thread that calls handle; every list change is posted to the UI thread.
		switch (response.requestType) {
		case 63:
			// A reply whose timestamp is not the latest loadId, such as one from an earlier load,
			// is ignored.
			if (response.timestamp == loadId) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						if (response.failed) {
							showError(response);
							return;
						}
						// A page comes newest first and holds messages older than those shown.
						List page = new ArrayList((List) response.data);
						// Reversed to oldest first before it is inserted at index 0, so the whole
						// list stays oldest first.
						Collections.reverse(page);
						// Read before the insert: only the first page scrolls to the bottom, and a
						// later page leaves the position alone.
						boolean first = messages.isEmpty();
						messages.addAll(0, page);
						totalCount = response.totalCount;
						adapter.notifyDataSetChanged();
						if (first) {
							getListView().setSelection(adapter.getCount() - 1);
						}
					}
				});
			}
			break;
		case 65:
			if (response.timestamp == sendId) {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						if (response.failed) {
							showError(response);
							return;
						}
						// response.data is the message just sent; it goes at the bottom as the
						// newest.
						messages.add(response.data);
						// The total rises with the list, so hasEarlier keeps its answer. Example:
						// 30 total and 20 shown become 31 and 21; without this, sending could hide
						// the earlier row too soon.
						totalCount++;
						input.setText("");
						adapter.notifyDataSetChanged();
						getListView().setSelection(adapter.getCount() - 1);
					}
				});
			}
			break;
		}
	}

	private void showError(Response response) {
		// No alert is shown once the activity is finishing.
		if (!isFinishing()) {
			ViewHelper.showErrorAlert(this, response);
		}
	}

	/**
	 * Row 0 is the "earlier messages" row while there are more; each message is laid out by
	 * side: own ones right, the other's left with their portrait.
	 */
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			// Example: 20 of 30 loaded gives 21 rows.
			return messages.size() + (hasEarlier() ? 1 : 0);
		}

		public Object getItem(int position) {
			// Shifts past the earlier row. Position 0 then maps to -1 and returns null, and that
			// null marks the earlier row.
			int i = hasEarlier() ? position - 1 : position;
			return i < 0 ? null : messages.get(i);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is an own message, 1 a peer message and 2 the earlier row; separate types
			// keep each recycled row in its matching layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Message message = (Message) getItem(position);
			if (message == null) {
				return 2;
			}
			// A message is own when its sender id equals the session user's id; TextUtils.equals
			// accepts nulls.
			return TextUtils.equals(message.getUserId(), GameSession.getUserId()) ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the earlier row can be tapped; message rows are disabled.
			return getItem(position) == null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == 2) {
				TextView row = (TextView) (convertView != null ? convertView
						: LayoutInflater.from(MessageList.this).inflate(LayoutIds.homeTextRow, parent, false));
				row.setText(StringIds.earlierMessages);
				return row;
			}
			View row = convertView != null ? convertView : LayoutInflater.from(MessageList.this).inflate(
					type == 0 ? LayoutIds.messageRowOwn : LayoutIds.messageRowPeer, parent, false);
			Message message = (Message) getItem(position);
			((TextView) row.findViewById(ViewIds.text1)).setText(message.getBody());
			((TextView) row.findViewById(ViewIds.date_text)).setText(
					dateFormatter.format(MessageList.this, message.getSentTime()));
			// Only the peer layout has a portrait view.
			if (type == 1) {
				((ImageView) row.findViewById(ViewIds.portrait)).setImageBitmap(peerPortrait);
			}
			return row;
		}
	};
}
