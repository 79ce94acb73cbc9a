/*
 * Lets the current user set a new password for their account. To do so they give a username or an
 * email and, if they already have a password, a secondary code. onCreate prefills the form from
 * the session user and registers the activity with the shared EventDispatcher. onClick checks the
 * input, shows progress and sends the request. handle receives the type 21 reply, updates the
 * session user and posts the done or failed task to the UI thread. onDestroy undoes the
 * registration made in onCreate, so those two calls must stay paired.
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
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.util.Md5Util;
import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.UserInfo;

/**
 * The activity for account retrieval
 * 
 */
public class AccountRetrieval extends Activity implements View.OnClickListener,
		ResultHandler {
	FrameLayout contentFrame;
	private EditText usernameField;
	private EditText emailField;
	private EditText secondaryCodeField;
	private EditText passwordField;
	private EditText confirmPasswordField;

	@Override
	public final void handle(final Response response) {
		// Only type 21 replies are acted on; responses of any other type pass through untouched.
		switch (response.requestType) {
		case 21: {
			if (response.failed) {
				runOnUiThread(new AccountRetrievalFailedTask(this, response));
				return;
			}
			// On success the entered username is stored as the user's signature and the email as
			// the bio, the same two fields onCreate reads back to prefill the form. The user is
			// then marked as having a usable password, so a later visit shows the secondary code
			// field.
			UserInfo user = GameSession.getCurrentUser();
			user.setSignature(usernameField.getText().toString().trim());
			user.setBio(emailField.getText().toString().trim());
			user.setHasUsablePassword(true);
			// Asks for a refresh of the session user by id before the done task is posted to the
			// UI thread.
			ApiRequests.refreshUser(GameSession.getUserId());
			runOnUiThread(new AccountRetrievalDoneTask(this));
		}
			break;
		}
	}

	@Override
	public void onClick(final View v) {
		int vid = v.getId();
		if (vid == ViewIds.positive_button) {
			String username = usernameField.getText().toString().trim();
			String email = emailField.getText().toString().trim();
			// The code and both passwords are not trimmed, unlike username and email, so
			// surrounding spaces count toward them and toward the equality check below.
			String secondaryCode = secondaryCodeField.getText().toString();
			String password = passwordField.getText().toString();
			String confirmation = confirmPasswordField.getText().toString();
			// One of username or email is enough: an empty username with email "a@b" passes this
			// check.
			if (TextUtils.isEmpty(username) && TextUtils.isEmpty(email)) {
				Toast.makeText(this, StringIds.enter_username_or_email, Toast.LENGTH_SHORT).show();
				return;
			}
			// The username format is only checked when one was typed.
			if (!TextUtils.isEmpty(username) && !ViewHelper.isValidUsername(username)) {
				Toast.makeText(this, StringIds.invalid_username, Toast.LENGTH_SHORT).show();
				return;
			}
			// The code is required only for users who already have a password, matching the
			// visibility of the code field set in onCreate.
			if (GameSession.getCurrentUser().hasUsablePassword()) {
				if (TextUtils.isEmpty(secondaryCode)) {
					Toast.makeText(this, StringIds.enter_secondary_code, Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, StringIds.enter_password, Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(confirmation)) {
				Toast.makeText(this, StringIds.enter_password_confirmation, Toast.LENGTH_SHORT).show();
				return;
			}
			// Exact, case-sensitive comparison: "Abc" and "abc" are rejected as a mismatch.
			if (!password.equals(confirmation)) {
				Toast.makeText(this, StringIds.password_mismatch, Toast.LENGTH_SHORT).show();
				return;
			}
			// Only MD5 hex digests of the encoded code and password are passed to the ApiRequests. With
			// the code field hidden, an empty code is still encoded, hashed and sent.
			ViewHelper.showProgress(contentFrame);
			ApiRequests.retrieveAccount(username, email, Md5Util
					.hexDigest(ViewHelper.encode(secondaryCode)), Md5Util
					.hexDigest(ViewHelper.encode(password)));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.account_retrieval);
		EventDispatcher.getInstance().addResultHandler(this);
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		usernameField = (EditText) findViewById(ViewIds.edit1);
		emailField = (EditText) findViewById(ViewIds.edit2);
		secondaryCodeField = (EditText) findViewById(ViewIds.edit3);
		passwordField = (EditText) findViewById(ViewIds.edit4);
		confirmPasswordField = (EditText) findViewById(ViewIds.edit5);
		final UserInfo user = GameSession.getCurrentUser();
		// The code field, its label and the hint text all follow hasUsablePassword, which is read
		// once here.
		secondaryCodeField.setVisibility(user.hasUsablePassword() ? View.VISIBLE
				: View.GONE);
		((TextView) findViewById(ViewIds.text1))
				.setVisibility(user.hasUsablePassword() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(ViewIds.text2))
				.setText(user.hasUsablePassword() ? StringIds.account_retrieval_hint_with_password
						: StringIds.account_retrieval_hint_without_password);
		usernameField.setText(user.getSignature());
		emailField.setText(user.getBio());
		((Button) findViewById(ViewIds.positive_button)).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Clears a progress indicator that may still be showing if a request is outstanding when
		// the activity closes.
		ViewHelper.hideProgress(contentFrame);
		EventDispatcher.getInstance().removeResultHandler(this);
		super.onDestroy();
	}
}
