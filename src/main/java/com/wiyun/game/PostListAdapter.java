/*
 * Draws PostList's current page from list.posts, working out each row's floor from currentPage and
 * position. The row count is cached and refreshed only in notifyDataSetChanged, so the ListView
 * sees a new count at the moment it is told. Rows are recycled, so every bind sets the tint, the
 * title's visibility and the avatar again.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.TopicPost;

/**
 * The posts of PostList's page, each with its floor: on the first page the topic itself is floor
 * 0 and the replies follow; later pages hold replies only. The current user's posts are tinted.
 */
final class PostListAdapter extends BaseAdapter {
	private static final int OWN_POST_COLOR = 0xFFE2EDF9;
	private static final int POST_COLOR = 0xFFFFFFFF;

	private final PostList list;
	/**
	 * The row count as of the last notifyDataSetChanged: a page arrives on the dispatcher's thread,
	 * and the ListView must not see the count change before it is told.
	 */
	private int count;

	PostListAdapter(PostList list) {
		this.list = list;
		count = list.posts.size();
	}

	@Override
	public void notifyDataSetChanged() {
		// The count is updated before the super call, because the ListView reads getCount as soon
		// as it is notified.
		count = list.posts.size();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		// Guards against positions beyond the list while the cached count is larger than the posts
		// now held.
		return position < list.posts.size() ? list.posts.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: list.getLayoutInflater().inflate(LayoutIds.postListRow, parent, false);
		TopicPost post = (TopicPost) getItem(position);
		if (post == null) {
			// The page is being replaced; the next notifyDataSetChanged draws it.
			return row;
		}

		// The same numbering as PostList's "reply to floor".
		int floor = list.currentPage == 0 ? position : list.currentPage * 25 + position + 1;
		TextView floorText = (TextView) row.findViewById(ViewIds.label);
		TextView titleText = (TextView) row.findViewById(ViewIds.titleText);
		if (floor == 0) {
			floorText.setText(StringIds.topic);
			titleText.setText(post.getTitle());
			titleText.setVisibility(View.VISIBLE);
		} else {
			floorText.setText(String.format(list.getString(StringIds.floorFormat), floor));
			// Hidden for replies, because a recycled row may have shown a topic title.
			titleText.setVisibility(View.GONE);
		}

		// Own posts get the other tint; both colours are set on each bind so a recycled row does
		// not keep the wrong one.
		boolean own = post.getUserId().equals(GameSession.getUserId());
		row.setBackgroundColor(own ? OWN_POST_COLOR : POST_COLOR);
		((ImageView) row.findViewById(ViewIds.avatar_image)).setImageBitmap(ViewHelper.loadBitmap(
				list.bitmapCache, false, "p_", post.getUserId(), post.getAvatar()));
		((TextView) row.findViewById(ViewIds.name_text)).setText(post.getUsername());
		((TextView) row.findViewById(ViewIds.date_text)).setText(list.dateFormatter.format(list,
				post.getCreateTime()));
		((TextView) row.findViewById(ViewIds.message_text)).setText(post.getContent());
		return row;
	}
}
