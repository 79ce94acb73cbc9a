/*
 * Builds and sends a challenge. onPostCreate requests the challenge definition; the user then
 * picks recipients from three tabs, sets a bid through BidPicker and a message, and the ok button
 * sends the selected user ids with the score and blob from the starting intent. Each tab keeps its
 * own list, and mode picks which list getRowKind and getItem map positions onto, with a
 * placeholder row for an empty list and a load-more row after nearby users. Every list request
 * shares one requestId, and handle posts loaded, error and sent tasks to the UI thread. While
 * alive, the activity also serves as GameSession.navigator and opens pages itself.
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
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.AppDefinition;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Send challenge
 */
public class SendChallenge extends ListActivity implements View.OnClickListener,
         View.OnFocusChangeListener, ActivityHost, ResultHandler {
    /**
     * Request code for BidPicker, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_BID = 1;

    private BroadcastReceiver receiver = new SendChallengeReceiver(this);

    private static final int TAB_BUTTON_PRIMARY = ViewIds.tab_1;
    private static final int TAB_BUTTON_NEARBY = ViewIds.tab_2;
    private static final int TAB_BUTTON_FRIENDS = ViewIds.tab_3;
    /**
     * The mode picks the list shown; the row types are what getRowKind returns.
     */
    private static final int MODE_PRIMARY = 1;
    private static final int MODE_NEARBY = 2;
    private static final int MODE_FRIENDS = 3;
    private static final int ROW_TYPE_PRIMARY = 1;
    private static final int ROW_TYPE_PRIMARY_PLACE_HOLDER = 2;
    private static final int ROW_TYPE_NEARBY = 3;
    private static final int ROW_TYPE_FRIENDS = 4;
    private static final int ROW_TYPE_LOAD_MORE = 5;

    // Requests
    long requestId;
    /**
     * Compared with nearbyItems.size() before a load-more request is sent.
     */
    int nearbyTotal;

    /**
     * Set by the first successful reply, so returning to the nearby or friends tab does not
     * request again.
     */
    private boolean nearbyLoaded;
    private boolean friendsLoaded;

    // Data
    AppDefinition definition;
    /**
     * Maps user id to UserInfo; its keys become the recipient list when sending.
     */
    Map selectedUsers;
    private String defId;
    private String leaderboardId;
    private byte[] blob;
    /**
     * Taken from the intent; it is sent with the challenge and passed to the leaderboard-users
     * request.
     */
    int score;
    /**
     * 0 until BidPicker returns a value.
     */
    private int bid;

    Map bitmapCache;
    List friendItems;
    List primaryItems;
    List nearbyItems;

    // UI
    FrameLayout contentView;
    TextView headerLabel;
    TextView subtitleLabel;
    private EditText messageInput;
    ImageView avatarImage;
    private Button bidButton;
    private Button primaryTabButton;
    private Button nearbyTabButton;
    private Button friendsTabButton;

    int mode;

    /**
     * An empty list gives one placeholder row. In nearby mode, positions past the items give the
     * load-more row: with 20 nearby users, positions 0 to 19 are users and 20 is load-more.
     */
    private int getRowKind(int position) {
        int rt;

        if (mode == MODE_PRIMARY) {
            if (primaryItems.isEmpty()) {
                rt = ROW_TYPE_PRIMARY_PLACE_HOLDER;
            } else {
                rt = ROW_TYPE_PRIMARY;
            }
        } else if (mode == MODE_NEARBY) {
            if (nearbyItems.isEmpty()) {
                rt = ROW_TYPE_PRIMARY_PLACE_HOLDER;
            } else if (position < nearbyItems.size()) {
                rt = ROW_TYPE_NEARBY;
            } else {
                rt = ROW_TYPE_LOAD_MORE;
            }
        } else {
            if (friendItems.isEmpty()) {
                rt = ROW_TYPE_PRIMARY_PLACE_HOLDER;
            } else {
                rt = ROW_TYPE_FRIENDS;
            }
        }

        return rt;
    }

    static int rowKindAt(SendChallenge challenge, int position) {
        return challenge.getRowKind(position);
    }

    /**
     * Returns the placeholder text for an empty list, the user at that position, or null for the
     * nearby load-more row.
     */
    final Object getItem(int position) {
        Object result;

        if (mode == MODE_PRIMARY) {
            if (primaryItems.isEmpty()) {
                result = getString(StringIds.no_primary_users);
            } else {
                result = primaryItems.get(position);
            }
        } else if (mode == MODE_NEARBY) {
            if (nearbyItems.isEmpty()) {
                // The nearby placeholder says location unavailable when the session has no
                // location, and no nearby users otherwise.
                result = GameSession.hasLocation() ? getString(StringIds.no_nearby_users) : getString(StringIds.location_unavailable);
            } else if (position < nearbyItems.size()) {
                result = nearbyItems.get(position);
            } else {
                result = null;
            }
        } else {
            if (friendItems.isEmpty()) {
                result = getString(StringIds.no_friend_users);
            } else {
                result = friendItems.get(position);
            }
        }
        return result;
    }

    final void refreshList() {
        ListAdapter la = getListAdapter();
        if (la != null) {
            ((BaseAdapter) la).notifyDataSetChanged();
        }
    }

    /**
     * This host does not support its progress methods; progress here is shown through ViewHelper
     * on contentView.
     */
    public final void dismissProgress() {
        throw new UnsupportedOperationException("this method is not supported");
    }

    @Override
    public final void openForResult(ActivityProvider host, Intent intent, int requestCode) {
        // Starts the activity from the provider's activity, so the result is delivered there.
        host.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public final void handle(Response r) {
        switch (r.requestType) {
        case 15:
            // For a reply matching requestId, continueDispatch is cleared on the response before
            // the intercept task is posted.
            if (requestId == r.timestamp) {
                runOnUiThread(new SendChallengeInterceptTask(this));
                r.continueDispatch = false;
            }
            break;

        case 22:
            // List replies count only when they match the last requestId, so switching tabs
            // discards replies from the tab left behind.
            if (r.timestamp == requestId) {
                if (r.failed) {
                    runOnUiThread(new SendChallengeErrorTask(this, r));
                } else {
                    // The flag is set on the handler's thread before the task that fills the list
                    // is posted.
                    nearbyLoaded = true;
                    runOnUiThread(new SendChallengeUsersLoadedTask(this, nearbyItems, r));
                }
            }
            break;

        case 23:
            if (r.timestamp == requestId) {
                if (r.failed) {
                    runOnUiThread(new SendChallengeErrorTask(this, r));
                } else {
                    friendsLoaded = true;
                    runOnUiThread(new SendChallengeUsersLoadedTask(this, friendItems, r));
                }
            }
            break;

        case 24:
            if (r.timestamp == requestId) {
                if (r.failed) {
                    runOnUiThread(new SendChallengeErrorTask(this, r));
                } else {
                    runOnUiThread(new SendChallengeUsersLoadedTask(this, primaryItems, r));
                }
            }
            break;

        case 49:
            if (r.failed) {
                runOnUiThread(new SendChallengeDefinitionErrorTask(this, r));
            } else {
                // definition is stored before any task is posted, so the loaded task and later
                // clicks see it. The friends request then takes over requestId.
                definition = (AppDefinition) r.data;
                requestId = ApiRequests.getFriends(GameSession.getUserId());
                runOnUiThread(new SendChallengeDefinitionLoadedTask(this));
            }
            break;

        case 50:
            if (r.failed) {
                // Definition and send replies are not matched against any id.
                runOnUiThread(new SendChallengeErrorTask(this, r));
            } else {
                runOnUiThread(new SendChallengeSentTask(this));
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void open(Class cls, Intent intent) {
        // A null intent is replaced so the class name can always be set.
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClassName(this, cls.getName());
        startActivity(intent);
    }

    public final void showProgress() {
        throw new UnsupportedOperationException("this method is not supported");
    }

    public final Context getContext() {
        return this;
    }

    @Override
    public final void back() {
        finish();
    }

    /**
     * Closes the pages opened above this screen.
     */
    @Override
    public final void popToRoot() {
        Intent intent = new Intent(this, SendChallenge.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to this existing instance instead of
        // creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_PICK_BID:
            // Only RESULT_OK changes the bid; the button label is then reformatted with the new
            // value.
            if (resultCode == RESULT_OK) {
                bid = data.getIntExtra("value", 0);
                bidButton.setText(String.format(
                        getString(StringIds.bid_format), bid));
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.ok_button) {
            // Checks run in order: no recipient, then bid below the definition's minimum, then
            // total cost.
            if (selectedUsers.isEmpty()) {
                Toast.makeText(this,
                        StringIds.no_user_selected, Toast.LENGTH_SHORT)
                        .show();
            } else if (bid < definition.getMinPoint()) {
                Toast.makeText(this,
                        StringIds.bid_too_low, Toast.LENGTH_SHORT).show();
            } else if (bid > 0 &&
                    bid * selectedUsers.size() > GameSession.getCurrentUser().getPoint()) {
                Toast.makeText(this, String
                        .format(getString(StringIds.not_enough_points_format),
                                bid * selectedUsers.size()), Toast.LENGTH_SHORT)
                        .show();
            } else {
                StringBuilder b = new StringBuilder();
                // Joins the ids with commas and drops the trailing one, so ids a and b give "a,b";
                // the order follows HashMap iteration.
                for (Map.Entry e : (Set<Map.Entry>) selectedUsers.entrySet()) {
                    b.append((String) e.getKey()).append(',');
                }
                if (b.length() > 0) {
                    b.deleteCharAt(b.length() - 1);
                }

                ViewHelper.showProgress(contentView);
                // The message is trimmed; the reply comes back through handle.
                ApiRequests.sendChallenge(definition.getId(), 
                        messageInput.getText().toString().trim(), b.toString(),
                        score, bid, blob);
            }
        } else if (id == ViewIds.cancel_button) {
            finish();
        } else if (id == ViewIds.bid_button) {
            final Intent i = new Intent(this,
                    BidPicker.class);
            // The picker gets the definition's bounds and the current bid as its start value.
            i.putExtra("min", definition.getMinPoint());
            i.putExtra("max", definition.getMaxPoint());
            i.putExtra("init", bid);
            startActivityForResult(i, REQUEST_PICK_BID);
        } else if (id == TAB_BUTTON_PRIMARY || id == TAB_BUTTON_NEARBY
                || id == TAB_BUTTON_FRIENDS) {
            // Clicking the tab already selected does nothing.
            if (v.isSelected()) {
                return;
            }
            primaryTabButton.setSelected(false);
            nearbyTabButton.setSelected(false);
            friendsTabButton.setSelected(false);
            v.setSelected(true);

            if (id == TAB_BUTTON_PRIMARY) {
                mode = MODE_PRIMARY;
                refreshList();
            } else if (id == TAB_BUTTON_NEARBY) {
                // Nearby users are requested only the first time and only with a location; without
                // one the placeholder row explains why.
                if (!nearbyLoaded && GameSession.hasLocation()) {
                    ViewHelper.showProgress(contentView);
                    requestId = ApiRequests.getNearbyUsers(GameSession.getLatitude(),
                            GameSession.getLongitude(), 0);
                }
                mode = MODE_NEARBY;
                refreshList();
            } else {
                if (!friendsLoaded) {
                    ViewHelper.showProgress(contentView);
                    // The friends tab loads the leaderboard's users around this score, only until
                    // the first successful reply.
                    requestId = ApiRequests.getLeaderboardUsers(leaderboardId, score);
                }
                mode = MODE_FRIENDS;
                refreshList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Orientation, full screen and the title feature are all set before setContentView, as
        // Android requires for window features.
        setRequestedOrientation(GameSession.orientation);
        if (GameSession.fullScreen) {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.send_challenge);

        // Paired with exitActivity at the end of onDestroy.
        GameSession.enterActivity();

        Intent intent = getIntent();
        defId = intent.getStringExtra("def_id");
        score = intent.getIntExtra("score", 0);
        blob = intent.getByteArrayExtra("blob");
        leaderboardId = intent.getStringExtra("leaderboard_id");
        friendItems = new ArrayList();
        primaryItems = new ArrayList();
        nearbyItems = new ArrayList();
        selectedUsers = new HashMap();
        bitmapCache = new HashMap();
        mode = MODE_PRIMARY;

        IntentFilter filter = new IntentFilter(
                "com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(receiver, filter);

        EventDispatcher.getInstance().addResultHandler(this);

        // Pages opened through the session while this screen is alive go through open and
        // openForResult here.
        GameSession.navigator = this;

        contentView = (FrameLayout) findViewById(android.R.id.content);
        headerLabel = (TextView) findViewById(ViewIds.name_text);
        subtitleLabel = (TextView) findViewById(ViewIds.point_text);
        avatarImage = (ImageView) findViewById(ViewIds.avatar_image);
        messageInput = (EditText) findViewById(ViewIds.input_text);
        // setText with a resource id loads that string; with the focus listener, typing replaces
        // the default message.
        messageInput.setText(StringIds.default_challenge_message);
        messageInput.setOnFocusChangeListener(this);

        Button okButton = (Button) findViewById(ViewIds.ok_button);
        okButton.setOnClickListener(this);

        Button cancelButton = (Button) findViewById(ViewIds.cancel_button);
        cancelButton.setOnClickListener(this);

        bidButton = (Button) findViewById(ViewIds.bid_button);
        bidButton.setOnClickListener(this);
        bidButton.setText(String.format(getString(StringIds.bid_format), 0));

        primaryTabButton = (Button) findViewById(TAB_BUTTON_PRIMARY);
        primaryTabButton.setOnClickListener(this);
        primaryTabButton.setSelected(true);
        nearbyTabButton = (Button) findViewById(TAB_BUTTON_NEARBY);
        nearbyTabButton.setOnClickListener(this);
        friendsTabButton = (Button) findViewById(TAB_BUTTON_FRIENDS);
        friendsTabButton.setOnClickListener(this);
        // The friends tab is hidden when there is no leaderboard id, so its request is never made
        // without one.
        friendsTabButton.setVisibility(TextUtils.isEmpty(leaderboardId) ? View.GONE : View.VISIBLE);

        setListAdapter(new SendChallengeAdapter(this));
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the bitmaps it may draw are recycled.
        setListAdapter(null);
        ViewHelper.hideProgress(contentView);
        unregisterReceiver(receiver);
        EventDispatcher.getInstance().removeResultHandler(this);

        for (Bitmap b : (Collection<Bitmap>) bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();

        GameSession.onHostDestroying();
        // The navigator is cleared only if it still points here, so a newer host that took over is
        // left in place.
        if (GameSession.navigator == this) {
            GameSession.navigator = null;
        }
        GameSession.exitActivity();
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            messageInput.selectAll();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = getRowKind(position);
        switch (type) {
        case ROW_TYPE_PRIMARY:
        case ROW_TYPE_NEARBY:
        case ROW_TYPE_FRIENDS:
            final UserInfo user = (UserInfo)getItem(position);
            String userId = user.getUserId();
            // A click toggles the user in or out of the selection, and the refresh redraws the
            // rows with the new state.
            if (selectedUsers.containsKey(userId)) {
                selectedUsers.remove(userId);
            } else {
                selectedUsers.put(userId, user);
            }

            refreshList();
            break;

        case ROW_TYPE_LOAD_MORE:
            // A further page is requested from offset nearbyItems.size() only while nearbyTotal is
            // larger and a location exists.
            if (nearbyTotal > nearbyItems.size() && GameSession.hasLocation()) {
                int from = nearbyItems.size();

                ViewHelper.showProgress(contentView);
                requestId = ApiRequests.getNearbyUsers(GameSession.getLatitude(),
                        GameSession.getLongitude(), from);
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);

        // The rest of the setup follows from the definition reply handled in handle.
        ViewHelper.showProgress(contentView);

        ApiRequests.getChallengeDefinition(defId);
    }
}
