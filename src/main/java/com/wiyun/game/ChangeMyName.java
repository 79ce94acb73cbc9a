/*
 * Lets the user edit their own name and sends a rename request, then waits for the reply through
 * the event dispatcher. onCreate registers the screen as a result handler and fills in the current
 * name. onClick checks the input and sends the request, keeping its id. handle takes only the
 * reply that matches that type and id, and hands its UI work to the UI thread. onDestroy hides the
 * overlay and unregisters the handler.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;

/**
 * Renames the current user (type 18). A name another player has (409) is told as "name taken";
 * on success the session's user takes the new name and the screen closes.
 */
public class ChangeMyName extends Activity implements View.OnClickListener, ResultHandler {
	FrameLayout contentFrame;
	EditText input;

	/**
	 * Id of the rename request in flight. It is written in onClick and read in handle, whose UI
	 * work is posted with runOnUiThread, so it is volatile. It stays zero until a request is sent.
	 */
	private volatile long requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.changeMyName);

		// Registered before any request can go out, so no reply is missed; onDestroy removes it
		// again.
		EventDispatcher.getInstance().addResultHandler(this);

		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		input = (EditText) findViewById(ViewIds.inputText);
		input.setText(GameSession.getCurrentUser().getUsername());
		((Button) findViewById(ViewIds.okButton)).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == ViewIds.okButton) {
			// Surrounding spaces are dropped, so "  " counts as empty and " Bob " becomes "Bob".
			String name = input.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(this, StringIds.emptyName, Toast.LENGTH_SHORT).show();
			} else if (name.equals(GameSession.getCurrentUser().getUsername())) {
				// Nothing to change.
				finish();
			} else {
				ViewHelper.showProgress(contentFrame);
				// The reply's timestamp must equal this id for handle to take it.
				requestId = ApiRequests.renameUser(name);
			}
		}
	}

	public final void handle(final Response response) {
		// Replies to other request types, or to an earlier or foreign rename, are ignored.
		if (response.requestType != 18 || response.timestamp != requestId) {
			return;
		}
		// Once this screen has taken the reply, later handlers no longer see it.
		response.continueDispatch = false;
		if (response.failed) {
			runOnUiThread(new NameTakenTask(this, contentFrame, response));
		} else {
			// The stored name is the one the server returns in the username header, not the typed
			// text. It is set before the screen closes.
			GameSession.getCurrentUser().setUsername(response.getHeader("username"));
			runOnUiThread(new Runnable() {
				public void run() {
					ViewHelper.hideProgress(contentFrame);
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Hidden here as well, in case the screen closes while a request is still running.
		ViewHelper.hideProgress(contentFrame);
		EventDispatcher.getInstance().removeResultHandler(this);
		super.onDestroy();
	}
}
