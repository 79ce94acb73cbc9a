/*
 * Shows one user's profile: avatar, name, level and points, plus a three-row list leading to
 * friends, apps and a map location. onPostCreate asks for fresh data with ApiRequests.refreshUser
 * and keeps its id in requestId. filter copies any result for this user into the user object and
 * posts UserUpdatedTask. For other users an action panel offers messaging and adding or removing a
 * friend, and adding goes through an input panel for a message. For the signed-in user the avatar
 * opens ChangeMyPortrait instead.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

public class UserDashboard extends ListActivity implements View.OnClickListener, ResultHandler,
        EventFilter {

    /**
     * Starts with the id, name and avatar from the intent and is filled in by type 15 responses.
     */
    UserInfo user;
    boolean isSelf;

    FrameLayout rootLayout;
    private LinearLayout inputPanel;
    private EditText messageInput;
    private View actionPanel;

    ImageView avatarView;
    TextView lastPlayedView;
    TextView usernameView;
    TextView levelView;
    TextView pointsView;
    Button followButton;

    private Bitmap avatarBitmap;

    /**
     * Id of the last request this screen sent; only failures whose timestamp matches it are shown.
     */
    long requestId;

    private BroadcastReceiver imageReceiver = new UserDashboardImageReceiver(this);

    /**
     * Type 26 is reported only for this screen's latest request: failures through
     * UserDashboardErrorTask and successes through FriendRequestSentTask.
     */
    public final void handle(final Response response) {
        switch (response.requestType) {
            case 26: {
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        runOnUiThread(new UserDashboardErrorTask(this, response));
                    } else {
                        runOnUiThread(new FriendRequestSentTask(this));
                    }
                }
                break;
            }
        }
    }

    public final void filter(final Response response) {
        switch (response.requestType) {
            // Matched by the user_id header rather than requestId, so any successful refresh of
            // this user updates the screen. Only failures need the matching requestId.
            case 15: {
                final String userId = response.getHeader("user_id");
                if (TextUtils.equals(user.getUserId(), userId)) {
                    if (response.failed) {
                        if (response.timestamp == requestId)
                            runOnUiThread(new UserDashboardErrorTask(this, response));
                    } else {
                        final UserInfo result = (UserInfo) response.data;
                        user.setUsername(result.getUsername());
                        user.setStatus(result.getStatus());
                        user.setRemark(result.getRemark());
                        user.setLastAppName(result.getLastAppName());
                        user.setPoint(result.getPoint());
                        user.setMyFriend(result.isMyFriend());
                        user.setLat(result.getLat());
                        user.setLon(result.getLon());
                        user.setLevel(result.getLevel());
                        // AVATAR
                        String oldAvatar = user.getAvatar();
                        if (oldAvatar == null) oldAvatar = "";
                        String newAvatar = result.getAvatar();
                        if (newAvatar == null) newAvatar = "";
                        final boolean avatarChanged = !oldAvatar.equals(newAvatar);
                        if (avatarChanged) {
                            user.setAvatar(result.getAvatar());
                        }

                        runOnUiThread(new UserUpdatedTask(this, avatarChanged, response));
                    }
                }
                break;
            }
            case 27: {
                final String userId = response.getHeader("user_id");
                if (TextUtils.equals(user.getUserId(), userId)) {
                    if (response.failed) {
                        if (response.timestamp == requestId)
                            runOnUiThread(new UserDashboardErrorTask(this, response));
                    } else {
                        // The friend flag is cleared locally at once and a fresh copy of the user
                        // is requested. That request is not stored in requestId, so its failure is
                        // not shown.
                        user.setMyFriend(false);
                        ApiRequests.refreshUser(user.getUserId());
                        runOnUiThread(new DeleteFriendDoneTask(this, response));
                    }
                }
                break;
            }
        }
    }

    public void onClick(final View v) {
        final int id = v.getId();
        if (id == ViewIds.button1) {
            final Intent intent = new Intent();
            intent.putExtra("user_id", user.getUserId());
            intent.putExtra("username", user.getUsername());
            intent.putExtra("avatar", user.getAvatar());
            GameSession.navigator.open(MessageList.class, intent);
        } else if (id == ViewIds.button2) {
            // For a friend the friendship is deleted at once. Otherwise the input panel opens so a
            // message can go with the request that button4 sends.
            if (user.isMyFriend()) {
                ViewHelper.showProgress(rootLayout);
                requestId = ApiRequests.deleteFriend(user.getUserId());
            } else {
                inputPanel.setVisibility(View.VISIBLE);
                inputPanel.startLayoutAnimation();
                messageInput.requestFocus();
            }
        } else if (id == ViewIds.button3) {
        } else if (id == ViewIds.button4) {
            // The panel is hidden and the trimmed message sent, which may be empty; button5 only
            // hides the panel.
            ViewHelper.showProgress(rootLayout);
            inputPanel.setVisibility(View.GONE);
            final String userId = user.getUserId();
            final String message = messageInput.getText().toString().trim();
            requestId = ApiRequests.addFriend(userId, message);
        } else if (id == ViewIds.button5) {
            inputPanel.setVisibility(View.GONE);
        } else if (id == ViewIds.portrait) {
            GameSession.navigator.open(ChangeMyPortrait.class, null);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.userDashboard);

        user = new UserInfo();
        final Intent intent = getIntent();
        user.setUserId(intent.getStringExtra("user_id"));
        user.setUsername(intent.getStringExtra("username"));
        user.setAvatar(intent.getStringExtra("avatar_url"));
        setTitle(user.getUsername());

        // Requires the user_id extra; without it getUserId() returns null and this equals call
        // throws.
        isSelf = user.getUserId().equals(GameSession.getUserId());

        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        EventDispatcher.getInstance().addResultHandler(this);
        EventDispatcher.getInstance().addFilter(this);

        // The progress overlay is attached to contentFrame, not the window's content view.
        rootLayout = (FrameLayout) findViewById(ViewIds.contentFrame);

        avatarView = (ImageView) findViewById(ViewIds.portrait);
        lastPlayedView = (TextView) findViewById(ViewIds.text1);
        usernameView = (TextView) findViewById(ViewIds.text2);
        levelView = (TextView) findViewById(ViewIds.text3);
        pointsView = (TextView) findViewById(ViewIds.text4);
        inputPanel = (LinearLayout) findViewById(ViewIds.inputPanel);
        messageInput = (EditText) findViewById(ViewIds.edit1);
        actionPanel = findViewById(ViewIds.actionPanel);
        // The action panel is hidden on the signed-in user's own page.
        actionPanel.setVisibility(isSelf ? View.GONE : View.VISIBLE);
        if (isSelf) {
            avatarView.setClickable(true);
            avatarView.setOnClickListener(this);
        }

        ((Button) findViewById(ViewIds.button1)).setOnClickListener(this);
        followButton = (Button) findViewById(ViewIds.button2);
        followButton.setOnClickListener(this);
        ((Button) findViewById(ViewIds.button3)).setOnClickListener(this);
        ((Button) findViewById(ViewIds.button4)).setOnClickListener(this);
        ((Button) findViewById(ViewIds.button5)).setOnClickListener(this);

        setListAdapter(new UserDashboardAdapter(this));

        usernameView.setText(user.getUsername());
        // The avatar is drawn from the id and avatar_url given in the intent, before the refresh
        // reply arrives.
        avatarView.setImageBitmap(ViewHelper.loadBitmap(null, false, "p_", user.getUserId(), user.getAvatar()));
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached and all listeners removed before the activity goes away, so no
        // later response or broadcast reaches this screen.
        setListAdapter(null);

        ViewHelper.hideProgress(rootLayout);

        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeResultHandler(this);
        EventDispatcher.getInstance().removeFilter(this);

        if (avatarBitmap != null && (!avatarBitmap.isRecycled())) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Positions 0, 1 and 2 lead to friends, apps and map. Rows 0 and 1 pass the user's id and
        // name, and row 1 adds the avatar under avatar_url, the key UserAppList reads.
        switch (position) {
            case 0: {
                final Intent intent = new Intent();
                intent.putExtra("user_id", user.getUserId());
                intent.putExtra("username", user.getUsername());
                GameSession.navigator.open(FriendList.class, intent);
                break;
            }
            case 1: {
                final Intent intent = new Intent();
                intent.putExtra("user_id", user.getUserId());
                intent.putExtra("username", user.getUsername());
                intent.putExtra("avatar_url", user.getAvatar());
                GameSession.navigator.open(UserAppList.class, intent);
                break;
            }
            case 2: {
                // The q parameter is latitude, a comma, longitude and then the name in
                // parentheses. Latitude 39.9, longitude 116.4 and name bob give 39.9,116.4(bob),
                // and the view intent lets the system choose the app.
                final StringBuilder s = new StringBuilder();
                s.append("http://maps.google.com/maps?q=");
                s.append(user.getLat());
                s.append(',');
                s.append(user.getLon());
                s.append('(').append(user.getUsername()).append(')');
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(s.toString()));
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The refresh id goes into requestId so that filter shows this refresh's failure.
        ViewHelper.showProgress(rootLayout);
        requestId = ApiRequests.refreshUser(user.getUserId());
    }

}
