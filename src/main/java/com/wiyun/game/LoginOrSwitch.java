/*
 * The activity registers itself with the event dispatcher and picks out replies to its own
 * requests by comparing each response's timestamp with the request id it saved. In new-user mode a
 * successful create (type 2) chains straight into a switch-account login (type 7) for the returned
 * id; a found user's button sends that login directly. Replies are handled off the UI thread, so
 * every screen change is posted with runOnUiThread. onDestroy undoes onCreate: the handler is
 * removed, the receiver is unregistered in found-user mode, the bitmaps are recycled and
 * exitActivity is called.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The login screen. With "new_user" it asks for the name of a new account (prefilled with the
 * suggested "username"), creates it (type 2) and logs in as it; otherwise it shows the user found
 * ("user_id", "username", "points", "avatar_url") and logs in as that user (type 7). From here the
 * user may switch to another account of the device or log in with a password instead. Once logged
 * in the home opens; "embedded" (shown inside the home) clears the home's pages instead.
 */
public class LoginOrSwitch extends Activity implements View.OnClickListener, ResultHandler {
	FrameLayout contentFrame;
	EditText nameInput;
	ImageView avatarView;
	/**
	 * Downloaded avatars keyed by path; every bitmap here is recycled in onDestroy.
	 */
	Map bitmapCache;

	private boolean newUser;
	private boolean embedded;
	private String userId;
	private String avatarPath;
	/**
	 * Ids returned by ApiRequests for the last create and login; a response counts only when its
	 * timestamp equals one of them. They are volatile because handle, unlike onClick, is expected
	 * to run off the UI thread.
	 */
	private volatile long createRequestId;
	private volatile long loginRequestId;

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(GameSession.orientation);
		if (GameSession.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.loginOrSwitch);

		// Paired with exitActivity in onDestroy.
		GameSession.enterActivity();
		EventDispatcher.getInstance().addResultHandler(this);
		bitmapCache = new HashMap();

		Intent intent = getIntent();
		newUser = intent.getBooleanExtra("new_user", false);
		embedded = intent.getBooleanExtra("embedded", false);
		String username = intent.getStringExtra("username");

		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		nameInput = (EditText) findViewById(ViewIds.inputText);
		avatarView = (ImageView) findViewById(ViewIds.avatar_image);
		TextView title = (TextView) findViewById(ViewIds.labelText);
		Button loginButton = (Button) findViewById(ViewIds.button1);
		loginButton.setOnClickListener(this);
		((Button) findViewById(ViewIds.button2)).setOnClickListener(this);
		((Button) findViewById(ViewIds.button3)).setOnClickListener(this);

		if (newUser) {
			title.setText(StringIds.loginCreateTitle);
			loginButton.setText(StringIds.loginCreateButton);
			nameInput.setText(username);
			findViewById(ViewIds.contentPanel).setVisibility(View.GONE);
			// A new user has no other account on this device to switch to.
			findViewById(ViewIds.button2).setVisibility(View.GONE);
		} else {
			// Only found-user mode has a user id; new-user mode leaves it null and never uses it.
			userId = intent.getStringExtra("user_id");
			title.setText(StringIds.loginFoundTitle);
			loginButton.setText(StringIds.loginAsButton);
			findViewById(ViewIds.inputPanel).setVisibility(View.GONE);
			((TextView) findViewById(ViewIds.name_text)).setText(username);
			((TextView) findViewById(ViewIds.point_text)).setText(
					getString(StringIds.accountPointsFormat, intent.getIntExtra("points", 0)));
			// Must match the filePath of the download broadcast exactly, so the receiver can pick
			// this user's avatar out of all image downloads.
			avatarPath = GameSession.getPackageDownloadDir() + "p_" + userId;
			// Registered only in found-user mode, which is why onDestroy unregisters only when
			// newUser is false.
			registerReceiver(avatarReceiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
			avatarView.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "p_", userId,
					intent.getStringExtra("avatar_url")));
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.button1) {
			if (newUser) {
				// A name made only of spaces counts as empty and is refused with a toast, so no
				// request is sent.
				String name = nameInput.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(this, StringIds.emptyName, Toast.LENGTH_SHORT).show();
				} else {
					ViewHelper.showProgress(contentFrame);
					createRequestId = ApiRequests.createUser(name);
				}
			} else {
				ViewHelper.showProgress(contentFrame);
				loginRequestId = ApiRequests.switchAccount(userId);
			}
		} else if (id == ViewIds.button2) {
			open(SwitchAccount.class);
		} else if (id == ViewIds.button3) {
			open(UseAnotherAccount.class);
		}
	}

	/**
	 * Opens one of the switch screens, inside the home when this screen is there.
	 */
	private void open(Class screen) {
		if (embedded) {
			Intent intent = new Intent();
			intent.putExtra("embedded", true);
			GameSession.navigator.open(screen, intent);
		} else {
			// Outside the home, the switch screen opens as a normal activity on top of this one.
			startActivity(new Intent(this, screen));
		}
	}

	public final void handle(final Response response) {
		switch (response.requestType) {
		case 2:
			// Replies to other requests of the same type are left for other handlers.
			if (response.timestamp != createRequestId) {
				break;
			}
			// Later handlers do not get this reply.
			response.continueDispatch = false;
			if (response.failed) {
				runOnUiThread(new NameTakenTask(this, contentFrame, response));
			} else {
				// The new user's id: log in as them.
				loginRequestId = ApiRequests.switchAccount((String) response.data);
			}
			break;
		case 7:
			if (response.timestamp != loginRequestId) {
				break;
			}
			// The session's LoginFilter has already taken the user in (or reported the failure).
			response.continueDispatch = false;
			if (response.failed) {
				runOnUiThread(new ErrorDialogTask(this, contentFrame, response));
			} else if (embedded) {
				// Inside the home, this broadcast makes its LoginReceiver restart every tab;
				// FLAG_RECEIVER_REGISTERED_ONLY limits it to receivers registered at runtime.
				Intent intent = new Intent("com.wiyun.game.CLEAR_STACK");
				intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				sendBroadcast(intent);
				GameSession.onAccountSwitched();
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						ViewHelper.hideProgress(contentFrame);
						// Outside the home, the login screen gives way to HomeV3 and is finished,
						// so Back does not return to it.
						startActivity(new Intent(LoginOrSwitch.this, HomeV3.class));
						finish();
					}
				});
			}
			break;
		}
	}

	/**
	 * Shows the avatar once it is downloaded.
	 */
	private BroadcastReceiver avatarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String filePath = intent.getStringExtra("filePath");
			if (filePath != null && filePath.equals(avatarPath)) {
				final Bitmap bmp = ImageManager.loadBitmapFromFile(filePath);
				if (bmp != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							bitmapCache.put(filePath, bmp);
							avatarView.setImageBitmap(bmp);
						}
					});
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		ViewHelper.hideProgress(contentFrame);
		// Removing the handler stops further replies from reaching this screen.
		EventDispatcher.getInstance().removeResultHandler(this);
		if (!newUser) {
			unregisterReceiver(avatarReceiver);
		}
		// The view lets go of the avatar before the cached bitmaps are recycled, so it never draws
		// a recycled bitmap.
		avatarView.setImageBitmap(null);
		for (Bitmap bmp : (Collection<Bitmap>) bitmapCache.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
		GameSession.exitActivity();
		super.onDestroy();
	}
}
