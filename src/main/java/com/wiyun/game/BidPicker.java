/*
 * Lets the user pick a bid and returns it to the caller through setResult under the "value" extra.
 * The min, max and init extras set the range and starting value; a max of 0 means no upper limit.
 * The confirm button checks the bid against the range and the user's points. The neutral button
 * returns 0 with RESULT_OK, and the negative button closes without setting a result.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The bid picker activity
 * 
 */
public class BidPicker extends Activity implements View.OnClickListener {
	private TextView valueLabel;
	private EditText bidInput;
	private int minBid;
	private int maxBid;
	private int initialBid;

	@Override
	public void onClick(final View v) {
		int vid = v.getId();
		if (vid == ViewIds.positive_button) {
			String input = bidInput.getText().toString().trim();
			int bid = ViewHelper.parseInt(input);
			// Example with min 10 and max 0: a bid of 5 is rejected and 500 skips the upper check,
			// but still fails if the user has fewer than 500 points.
			if (bid < minBid) {
				Toast.makeText(this, StringIds.bid_too_low,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (maxBid > 0 && bid > maxBid) {
				Toast.makeText(this, StringIds.bid_too_high,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (bid > GameSession.getCurrentUser().getPoint()) {
				Toast.makeText(this, StringIds.not_enough_points,
						Toast.LENGTH_SHORT).show();
				return;
			}
			final Intent intent = new Intent();
			intent.putExtra("value", bid);
			setResult(RESULT_OK, intent);
			finish();
		} else if (vid == ViewIds.neutral_button) {
			final Intent intent = new Intent();
			// Returns 0 with RESULT_OK, which the caller can tell apart from a cancel by the
			// result code.
			intent.putExtra("value", 0);
			setResult(RESULT_OK, intent);
			finish();
		} else if (vid == ViewIds.negative_button) {
			// With no setResult call, the caller receives the default RESULT_CANCELED.
			finish();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.bid_picker);
		Intent intent = getIntent();
		minBid = intent.getIntExtra("min", 0);
		maxBid = intent.getIntExtra("max", 0);
		initialBid = intent.getIntExtra("init", 0);
		// An init of 0, or a missing init, starts the input at the minimum bid.
		if (initialBid == 0) {
			initialBid = minBid;
		}
		valueLabel = (TextView) findViewById(ViewIds.text1);
		bidInput = (EditText) findViewById(ViewIds.edit1);
		// The range label shows the minimum, the maximum or the no-limit text when max is 0, and
		// the user's current points.
		valueLabel
				.setText(String.format(
						getString(StringIds.bid_range),
						String.valueOf(minBid),
						maxBid == 0 ? getString(StringIds.no_limit) : String
								.valueOf(maxBid), GameSession.getCurrentUser()
								.getPoint()));
		bidInput.setText(String.valueOf(initialBid));
		((Button) findViewById(ViewIds.positive_button)).setOnClickListener(this);
		((Button) findViewById(ViewIds.neutral_button)).setOnClickListener(this);
		((Button) findViewById(ViewIds.negative_button)).setOnClickListener(this);
	}
}
