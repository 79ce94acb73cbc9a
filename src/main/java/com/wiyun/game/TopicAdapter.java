/*
 * Feeds TopicList's ListView from a copy of its topics taken at each notifyDataSetChanged, so the
 * row count and order hold steady until the next notify. Topic rows and the trailing message row
 * use two different layouts, told apart by getItemViewType so that a recycled view always matches
 * its row. A topic row shows the title, the category name, the star, who started it and when, and
 * the latest reply when there is one.
 */
package com.wiyun.game;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wiyun.game.model.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * TopicList's rows, in the order its clicks expect: the loaded topics, then a row that loads the
 * next page while there is one; with no topics, one row that invites to start one.
 */
final class TopicAdapter extends BaseAdapter {
	private final TopicList list;
	/**
	 * The topics and row count as of the last notifyDataSetChanged: topics arrive on the
	 * dispatcher's thread, and the ListView must not see them change before it is told.
	 */
	private List topics;
	private int count;

	TopicAdapter(TopicList list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		topics = new ArrayList(list.topics);
		int size = topics.size();
		// Example: 20 topics loaded of a totalCount of 45 gives 21 rows, the last of which loads
		// more; 45 of 45 gives 45 rows; no topics gives the single no-topics row.
		count = size == 0 ? 1 : list.totalCount > size ? size + 1 : size;
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		// The message row past the topics has no item behind it and yields null.
		return position < topics.size() ? topics.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < topics.size() ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= topics.size()) {
			TextView text = (TextView) (convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.topicTextRow, parent, false));
			// With no topics this is the only row; otherwise it is the load-more row at the end.
			text.setText(topics.isEmpty() ? StringIds.noTopics : StringIds.moreTopics);
			return text;
		}

		Topic topic = (Topic) topics.get(position);
		View row = convertView != null ? convertView
				: list.getLayoutInflater().inflate(LayoutIds.topicListRow, parent, false);
		((TextView) row.findViewById(ViewIds.titleText)).setText(topic.getTitle());
		((TextView) row.findViewById(ViewIds.label)).setText(categoryLabel(topic.getCategory()));
		row.findViewById(ViewIds.starText).setVisibility(topic.isStarred() ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(ViewIds.name_text)).setText(String.format(
				list.getString(StringIds.topicStartedBy), topic.getUsername(),
				list.dateFormatter.format(list, topic.getCreateTime())));

		// The latest reply, when the topic has one.
		TextView lastText = (TextView) row.findViewById(ViewIds.date_text);
		// Hiding the line, rather than leaving it alone, keeps a recycled row from showing another
		// topic's reply.
		if (TextUtils.isEmpty(topic.getLastUsername())) {
			lastText.setVisibility(View.GONE);
		} else {
			lastText.setVisibility(View.VISIBLE);
			lastText.setText(String.format(list.getString(StringIds.topicLastReply), topic.getLastUsername(),
					list.dateFormatter.format(list, topic.getLastTime())));
		}
		return row;
	}

	/**
	 * The name of one of ComposeTopic's four kinds; another kind shows as it is.
	 */
	private String categoryLabel(String category) {
		// The constants sit on the left, so a null category falls through every test and comes
		// back as null.
		if ("question".equals(category)) {
			return list.getString(StringIds.topicQuestion);
		} else if ("problem".equals(category)) {
			return list.getString(StringIds.topicProblem);
		} else if ("idea".equals(category)) {
			return list.getString(StringIds.topicIdea);
		} else if ("praise".equals(category)) {
			return list.getString(StringIds.topicPraise);
		}
		return category;
	}
}
