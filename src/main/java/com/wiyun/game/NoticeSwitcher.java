/*
 * Rotates the home's ticker through the current title and the notice lines. Every change is posted
 * to a Handler on the main looper, so lines, index and the switcher are only touched on that
 * thread. update and show may be called from any thread. The object is itself the Runnable that
 * advances one line and posts itself again after INTERVAL_MS.
 */
package com.wiyun.game;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home's ticker: shows in turn, on the TextSwitcher, the current page title and the notice
 * lines (unread messages, friend requests...), one line every few seconds. Safe to call from any
 * thread; the switcher is changed on the UI thread.
 */
public class NoticeSwitcher implements Runnable {
	private static final long INTERVAL_MS = 4000;

	private final TextSwitcher switcher;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because show may write it from another thread while restart reads it on the main
	 * thread.
	 */
	private volatile String[] notices = new String[0];
	private final List lines = new ArrayList();
	private int index;
	private boolean released;

	NoticeSwitcher(TextSwitcher switcher) {
		this.switcher = switcher;
	}

	/**
	 * Shows the current title and the notice lines again, from the first.
	 */
	public void update() {
		handler.post(new Runnable() {
			public void run() {
				restart();
			}
		});
	}

	/**
	 * Takes new notice lines (none when every count is zero) and shows them.
	 */
	public void show(String[] notices) {
		this.notices = notices == null ? new String[0] : notices;
		update();
	}

	/**
	 * Stops the rotation for good.
	 */
	public void release() {
		released = true;
		// Drops every pending update and tick; the released flag stops any that are already
		// running.
		handler.removeCallbacksAndMessages(null);
	}

	private void restart() {
		if (released) {
			return;
		}
		// Removes the pending tick so that only one rotation chain runs after each restart.
		handler.removeCallbacks(this);
		lines.clear();
		String title = HomeV3.currentTitle();
		if (TextUtils.isEmpty(title)) {
			// Home's title is the fallback when HomeV3 has none.
			title = Home.currentTitle();
		}
		if (!TextUtils.isEmpty(title)) {
			lines.add(title);
		}
		for (String notice : notices) {
			lines.add(notice);
		}
		index = 0;
		// With no title and no notices the switcher shows an empty line.
		roll(lines.isEmpty() ? "" : (String) lines.get(0));
		// A single line does not rotate, so nothing is scheduled.
		if (lines.size() > 1) {
			handler.postDelayed(this, INTERVAL_MS);
		}
	}

	/**
	 * Rolls the line in, unless it already shows.
	 */
	private void roll(String line) {
		CharSequence current = ((TextView) switcher.getCurrentView()).getText();
		// An unchanged line is not set again, so the switcher does not animate it back in.
		if (TextUtils.equals(current, line)) {
			return;
		}
		switcher.setText(line);
	}

	/**
	 * The next line, in a loop.
	 */
	public void run() {
		if (released || lines.size() < 2) {
			return;
		}
		// Example with 3 lines: the index goes 1, 2, 0, 1.
		index = (index + 1) % lines.size();
		roll((String) lines.get(index));
		handler.postDelayed(this, INTERVAL_MS);
	}
}
