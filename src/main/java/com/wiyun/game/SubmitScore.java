/*
 * Shows a pending score with a name field, and submits the score after making sure the player has
 * a server account with that name. Without a stored user id, onPostCreate fetches users: a String
 * payload turns on offline mode, and a list makes its first user current. OK creates a user in
 * offline mode, renames when the name changed, or else submits directly. Success replies for
 * create or rename go on to submit the score. A 409 failure offers a retry or submission of the
 * queued score. Other failures save the score locally, broadcast, and close after the alert.
 * GameSession.enterActivity and exitActivity, and ImageManager.init and release, are paired across
 * onCreate and onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import java.util.List;

public class SubmitScore extends Activity implements View.OnClickListener, ResultHandler {	
	FrameLayout contentFrame;
	EditText input;
	
	private TextView scoreView;
	/**
	 * Read from the pending_score extra. onCreate uses its score at once, so the extra must be
	 * present.
	 */
	private PendingScore pendingScore;
	/**
	 * Set only by the user fetch. Only type 4 replies are compared with it; the other types
	 * handled below are acted on whatever their timestamp.
	 */
	private long requestId;
	/**
	 * Starts false. It is set only by a type 4 reply, and it decides whether OK creates a user or
	 * renames and submits.
	 */
	private boolean offlineMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(GameSession.orientation);
        if (GameSession.fullScreen) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		// Android requires requestWindowFeature before setContentView, so this must stay ahead of
		// the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.submitScore);

		Intent intent = getIntent();
		pendingScore = (PendingScore)intent.getSerializableExtra("pending_score");

		GameSession.enterActivity();
		ImageManager.init(getFilesDir());
		EventDispatcher.getInstance().addResultHandler(this);
		
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
        input = (EditText) findViewById(ViewIds.inputText);
        scoreView = (TextView) findViewById(ViewIds.labelText);
        // The score label shows only the number until offline mode prefixes it with a hint.
        scoreView.setText(String.valueOf(pendingScore.score));
        input.setText(GameSession.getCurrentUser().getUsername());
        ((Button)findViewById(ViewIds.okButton)).setOnClickListener(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// When a user id already exists, nothing is fetched and offlineMode stays false. OK then
		// renames or submits.
		boolean hasUserId = !TextUtils.isEmpty(GameSession.getUserId());
		
		if (!hasUserId) {
			ViewHelper.showProgress(contentFrame);
			requestId = ApiRequests.fetchUsers();
		}
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.okButton) {
			final String inputText = input.getText().toString().trim();
			if (TextUtils.isEmpty(inputText)) {
				Toast.makeText(this, StringIds.emptyName, Toast.LENGTH_SHORT).show();
			} else {
				if (offlineMode) {
					// In offline mode the typed name is stored locally first. The 409 retry below
					// rereads it from getCurrentUser.
					GameSession.getCurrentUser().setUsername(inputText);
				}
				ViewHelper.showProgress(contentFrame);
				if (offlineMode) {
					ApiRequests.createUser(inputText);
				} else {
					// Online, a changed name is renamed first and the score is submitted from the
					// reply. An unchanged name queues the score in pendingScores and submits it at
					// once, keeping the returned id on the score.
					if (!inputText.equals(GameSession.getCurrentUser().getUsername())) {
						ApiRequests.renameUser(inputText);
					} else {
						GameSession.pendingScores.add(pendingScore);
						pendingScore.requestId = ApiRequests.submitScore(pendingScore.leaderboardId,
								pendingScore.score, pendingScore.data,
								pendingScore.options, pendingScore.meta);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		ViewHelper.hideProgress(contentFrame);
		EventDispatcher.getInstance().removeResultHandler(this);
        ImageManager.release();
        GameSession.exitActivity();
		super.onDestroy();
	}

	@Override
	public final void handle(Response response) {
		switch (response.requestType) {
		case 2:
			if (response.failed) {
				// Status 409 shows a confirm dialog. Its first runnable resends create or rename
				// with the stored username. Its second submits only the first entry in
				// GameSession.pendingScores, because the loop breaks after one.
				if (response.statusCode == 409) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.showConfirmAlert(SubmitScore.this,
							    			StringIds.nameTakenTitle, StringIds.nameTakenMessage, new Runnable() {
							    				public void run() {
							    					ViewHelper.showProgress(contentFrame);
							    					if (offlineMode) {
							    						ApiRequests.createUser(GameSession.getCurrentUser().getUsername());
							    					} else {
							    						ApiRequests.renameUser(GameSession.getCurrentUser().getUsername());
							    					}
							    				}
							    			}, new Runnable() {
							    				public void run() {
							    					for (Object pending : GameSession.pendingScores) {
							    						PendingScore ps = (PendingScore) pending;
								    					ps.requestId = ApiRequests.submitScore(
								    							ps.leaderboardId, ps.score, ps.data, ps.options, ps.meta);
								    					break;
							    					}
							    				}
											});
						}
					});
				} else {
					// Any other failure saves the score through ImageManager and broadcasts
					// SCORE_SUBMITTED. The runnable given to the error alert then finishes the
					// activity.
					ImageManager.savePendingScore(pendingScore);
					sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.showErrorAlert(SubmitScore.this, response, new Runnable() {
								public void run() {
									finish();
								}
							}, null);
						}
					});
				}
			} else {
				// On success the reply data is taken as the new user id. The score is queued and
				// submitted right away, without waiting on the UI thread.
				GameSession.getCurrentUser().setUserId((String) response.data);
				GameSession.pendingScores.add(pendingScore);
				pendingScore.requestId = ApiRequests.submitScore(
						pendingScore.leaderboardId, pendingScore.score, pendingScore.data,
						pendingScore.options, pendingScore.meta);
			}
			break;
		case 4:
			// Only the reply to this screen's own user fetch is used. A failure just removes the
			// progress overlay.
			if (response.timestamp == requestId) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
                            ViewHelper.hideProgress(contentFrame);
						}
					});
				} else if (response.data instanceof String) {
					// A String payload instead of a user list switches the screen to offline mode;
					// the label then asks for a name above the score.
					offlineMode = true;
					runOnUiThread(new Runnable() {
						public void run() {
                            ViewHelper.hideProgress(contentFrame);
                            TextView title = (TextView) findViewById(ViewIds.labelText);
                            title.setText(getString(StringIds.noUserHint) + "\n" + pendingScore.score);
						}
					});
				} else {
					offlineMode = false;
					List users = (List) response.data;
					// Only the first user in the returned list is used. Its id and name become the
					// current user's, and its name fills the input.
					final UserInfo user = (UserInfo) users.get(0);
					GameSession.getCurrentUser().setUserId(user.getUserId());
					GameSession.getCurrentUser().setUsername(user.getUsername());
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							input.setText(user.getUsername());
						}
					});
				}
			}
			break;
		case 13:
            // Any type 13 reply ends the progress here and is marked with continueDispatch set to
            // false.
            response.continueDispatch = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    ViewHelper.hideProgress(contentFrame);
                }
            });
			break;
		case 18:
			if (response.failed) {
				// Like the type 2 conflict, except the retry always renames and there is no
				// offline branch.
				if (response.statusCode == 409) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.showConfirmAlert(SubmitScore.this,
							    			StringIds.nameTakenTitle, StringIds.nameTakenMessage, new Runnable() {
							    				public void run() {
							    					ViewHelper.showProgress(contentFrame);
						    						ApiRequests.renameUser(GameSession.getCurrentUser().getUsername());
							    				}
							    			}, new Runnable() {
							    				public void run() {
							    					for (Object pending : GameSession.pendingScores) {
							    						PendingScore ps = (PendingScore) pending;
								    					ps.requestId = ApiRequests.submitScore(
								    							ps.leaderboardId, ps.score, ps.data, ps.options, ps.meta);
								    					break;
							    					}
							    				}
											});
						}
					});
				} else {
					ImageManager.savePendingScore(pendingScore);
					sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(contentFrame);
							ViewHelper.showErrorAlert(SubmitScore.this, response, new Runnable() {
								public void run() {
									finish();
								}
							}, null);
						}
					});
				}
			} else {
				// A successful type 18 reply queues and submits the score the same way as the
				// unchanged-name path in onClick.
				GameSession.pendingScores.add(pendingScore);
				pendingScore.requestId = ApiRequests.submitScore(
						pendingScore.leaderboardId, pendingScore.score, pendingScore.data,
						pendingScore.options, pendingScore.meta);
			}
			break;
		}
	}
}
