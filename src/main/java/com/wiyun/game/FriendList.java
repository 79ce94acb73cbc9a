/*
 * Shows either the friends of one user or the current user's pending invitations, with tabMode
 * choosing which (1 for friends, 2 for invitations). onCreate reads the user and starting tab from
 * the intent, registers this activity with EventDispatcher as both result handler and filter, and
 * installs the adapter; onPostCreate and each tab switch issue a request and keep its id in
 * requestId. Responses arrive through handle and filter and are replayed on the UI thread, where a
 * response counts as the answer to this screen's request only when its timestamp equals requestId.
 * Those responses fill friends or invitations and post tasks that refresh the list, while
 * getRowType and getRowItem map list positions to rows for whichever tab is showing. onDestroy
 * undoes the registrations and recycles cached bitmaps.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.UserInfo;
import com.wiyun.game.support.RelativeTimeFormatter;
import com.wiyun.game.support.SortKeyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FriendList extends ListActivity implements View.OnClickListener,
        ResultHandler, EventFilter {
    /**
     * Labels for the 27 slots of letterIndex: "#" for slot 0, then A to Z for slots 1 to 26.
     */
    static final String[] INDEX_LETTERS = new String[]{
        "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z"
    };
    /**
     * The user whose friends are listed, taken from the "user_id" extra; it need not be the
     * session user.
     */
    String userId;
    FrameLayout container;
    RelativeTimeFormatter dateFormatter;
    /**
     * UserInfo entries for the friends tab, re-sorted with friendComparator after each load.
     */
    List friends;
    /**
     * ChatMessage entries for the invitations tab; pages are appended as the load-more row is
     * used.
     */
    List invitations;
    /**
     * 1 for the friends tab, 2 for the invitations tab; getRowType, getRowItem and the response
     * handlers all branch on it.
     */
    int tabMode;
    /**
     * Id returned by the latest ApiRequests call made here; responses whose timestamp differs are
     * not taken as answers to this screen's request.
     */
    long requestId;
    /**
     * Bitmaps kept for this screen; onDestroy recycles each one that is not null and not already
     * recycled.
     */
    Map bitmapCache;
    /**
     * Server-side invitation count from response.totalCount; the load-more row only fetches while
     * fewer invitations than this are loaded.
     */
    int totalInvitations;
    /**
     * List position of the row whose context menu is open; set in onCreateContextMenu and
     * onListItemClick, read by onContextItemSelected.
     */
    private int contextPosition;
    private boolean isSelf;
    private Button friendsTabButton;
    private Button invitationsTabButton;
    /**
     * Holds 27 slots, allocated in onCreate and filled after each friends load; slot i holds the
     * position of the first friend whose sort key's first letter falls in slot i or later.
     */
    int[] letterIndex;

    private Comparator friendComparator = new FriendComparator(this);

    /**
     * Registered for the IMAGE_DOWNLOADED broadcast in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new FriendImageReceiver(this);

    // Row types: 1 = friend, 2 = load more invitations, 3 = empty message, 4 = invitation
    int getRowType(final int position) {
        // On the friends tab the position is not checked: an empty list yields type 3 for every
        // position, so a single message row is shown.
        if (tabMode == 1) {
            if (this.friends.isEmpty()) {
                return 3;
            }
            return 1;
        }
        else {
            if (this.invitations.isEmpty()) {
                return 3;
            }
            // The position just past the last invitation is the load-more row; with 20
            // invitations, positions 0 to 19 give 4 and position 20 gives 2.
            if (position >= this.invitations.size()) {
                return 2;
            }
            return 4;
        }
    }

    /**
     * Walks invitations in order and returns the first whose id equals the given id, or null when
     * none matches.
     */
    private ChatMessage findInvitation(String id) {
        final Iterator iterator = this.invitations.iterator();
        ChatMessage result;
        while (true) {
            if (iterator.hasNext()) {
                final ChatMessage chatMessage = (ChatMessage)iterator.next();
                if (chatMessage.getId().equals(id)) {
                    result = chatMessage;
                    break;
                }
                continue;
            }
            result = null;
            break;
        }
        return result;
    }

    /**
     * Does nothing before onCreate sets the adapter or after onDestroy clears it; the cast assumes
     * the adapter is a BaseAdapter.
     */
    final void refresh() {
        final ListAdapter listAdapter = this.getListAdapter();
        if (listAdapter != null) {
            ((BaseAdapter)listAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Returns the object for the same row types as getRowType: a message string for type 3, a
     * UserInfo for type 1, a ChatMessage for type 4, and null for the load-more row.
     */
    Object getRowItem(final int position) {
        if (tabMode == 1) {
            if (friends.isEmpty()) {
                if (isSelf) {
                    return getString(StringIds.noFriendsSelf);
                }
                else {
                    return getString(StringIds.noFriendsOther);
                }
            }
            else {
                return this.friends.get(position);
            }
        }
        else {
            if (invitations.isEmpty()) {
                return getString(StringIds.noInvitations);
            }
            if (position >= invitations.size()) {
                return null;
            }
            else {
                return this.invitations.get(position);
            }
        }
    }

    /**
     * Called by EventDispatcher, to which onCreate adds this activity as a result handler.
     */
    @Override
    public final void handle(final Response response) {
        // The lists the adapter shows change on the UI thread only.
        runOnUiThread(new Runnable() {
            public void run() {
                handleOnUiThread(response);
            }
        });
    }

    /**
     * Handles results of this screen's own list requests: type 24 carries a list of UserInfo, type
     * 25 a page of invitations.
     */
    final void handleOnUiThread(final Response response) {
        switch (response.requestType) {
            case 24:
                // A reply to an older request is dropped, so after switching tabs the previous
                // tab's late reply changes nothing.
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        // Already on the UI thread here, so Activity.runOnUiThread runs the task
                        // at once rather than queueing it.
                        this.runOnUiThread(new FriendsErrorTask(this, response));
                    }
                    else {
                        final List data = (List)response.data;
                        // Entries are only added while the friends tab is still showing, though
                        // the sort-key loop below still runs over them.
                        if (tabMode == 1) {
                            this.friends.addAll(data);
                        }

                        for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
                            final UserInfo userInfo = (UserInfo)iterator.next();
                            // The remark field holds the sort key that the letter index reads;
                            // only the newly received entries need it computed.
                            userInfo.setRemark(SortKeyHelper.toSortKey(userInfo.getUsername()));
                        }
                        // The letter index below only moves forward through slots, so it relies on
                        // this order putting keys in ascending first-letter order.
                        Collections.sort(this.friends, this.friendComparator);
                        // For each index letter, store the position of the first entry at or after it
                        this.letterIndex[0] = 0;
                        // position counts the entries walked so far; lastSlot is the highest slot
                        // filled so far.
                        int position = 0;
                        int lastSlot = 0;
                        for (final UserInfo friend : (List<UserInfo>)this.friends) {
                            int letterNumber;
                            if (!TextUtils.isEmpty(friend.getRemark())) {
                                // 'a' maps to 1 and 'z' maps to 26. A key that starts below 'a'
                                // gives 0 or less, which never passes lastSlot, so its entry is
                                // counted without moving any slot.
                                letterNumber = friend.getRemark().charAt(0) - 'a' + 1;
                            }
                            else {
                                // An empty or null key counts as slot 0, the "#" slot.
                                letterNumber = 0;
                            }
                            // Keys starting above 'z' are clamped into slot 26.
                            final int slot = Math.min(26, letterNumber);
                            int newLastSlot;
                            // Fill every slot from lastSlot+1 up to this letter with the current
                            // position. Example: keys "alice", "bob", "dan" fill slots 1=0, 2=1,
                            // 3=2, 4=2.
                            if (slot > lastSlot) {
                                for (int i = ++lastSlot; i <= slot; ++i) {
                                    this.letterIndex[i] = position;
                                }
                                newLastSlot = slot;
                            }
                            else {
                                newLastSlot = lastSlot;
                            }
                            ++position;
                            lastSlot = newLastSlot;
                        }
                        // Slots after the last letter seen point one past the end; with keys
                        // "alice", "bob" and "dan", slots 5 to 26 all get 3.
                        for (int j = lastSlot + 1; j < this.letterIndex.length; ++j) {
                            this.letterIndex[j] = position;
                        }
                        this.runOnUiThread(new FriendsLoadedTask(this));
                    }
                }
                break;
            case 25:
                if (response.timestamp == requestId) {
                    if (response.failed) {
                        this.runOnUiThread(new FriendsErrorTask(this, response));
                    }
                    else {
                        // The total is replaced by the server's count on every page, while the
                        // page itself is appended.
                        this.totalInvitations = response.totalCount;
                        final List data = (List)response.data;
                        this.invitations.addAll(data);
                        this.runOnUiThread(new FriendsLoadedTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Called by EventDispatcher for responses it passes through this activity as a filter,
     * including requests this screen did not start.
     */
    @Override
    public final void filter(final Response response) {
        // The lists the adapter shows change on the UI thread only.
        runOnUiThread(new Runnable() {
            public void run() {
                filterOnUiThread(response);
            }
        });
    }

    /**
     * Watches requests that change friends or invitations so this screen can update even when they
     * came from elsewhere.
     */
    final void filterOnUiThread(final Response response) {
        switch (response.requestType) {
            case 27:
                if (!response.failed) {
                    final String header = response.getHeader("user_id");
                    // Proceeds only on the friends tab and only when this is the session user's
                    // own list or the response's user_id header names the user shown.
                    if ((!TextUtils.equals(userId, GameSession.getUserId()) && !TextUtils.equals(header, userId))
                            || tabMode != 1) {
                        break;
                    }
                    this.runOnUiThread(new FriendsChangedTask(this));
                    break;
                }
                break;
            case 29:
                if (response.failed) {
                    if (response.timestamp == requestId) {
                        this.runOnUiThread(new FriendsErrorTask(this, response));
                    }
                    break;
                }
                // On success the whole loaded invitation list is emptied, whoever made the
                // request.
                invitations.clear();
                totalInvitations = 0;
                // If this screen made the request, user data is refreshed and the loaded task
                // runs; otherwise only the invitations-changed task runs.
                if (response.timestamp == requestId) {
                    ApiRequests.refreshUser(GameSession.getUserId());
                    this.runOnUiThread(new FriendsLoadedTask(this));
                    break;
                }
                else {
                    this.runOnUiThread(new InvitationsChangedTask(this));
                    break;
                }
            case 31:
                if (response.failed) {
                    if (response.timestamp == requestId) {
                        this.runOnUiThread(new FriendsErrorTask(this, response));
                    }
                    break;
                }
                invitations.clear();
                totalInvitations = 0;
                if (response.timestamp == requestId) {
                    ApiRequests.refreshUser(GameSession.getUserId());
                    this.runOnUiThread(new FriendsLoadedTask(this));
                    break;
                }
                else {
                    this.runOnUiThread(new InvitationsChangedTask(this));
                    break;
                }
            case 28:
                if (response.failed) {
                    if (response.timestamp == requestId) {
                        this.runOnUiThread(new FriendsErrorTask(this, response));
                    }
                    break;
                }
                // The invitation is found by the response's invitation_id header; if it is not
                // loaded here, neither the list nor totalInvitations changes.
                final ChatMessage acceptedInvitation = this.findInvitation(response.getHeader("invitation_id"));
                if (acceptedInvitation != null) {
                    this.invitations.remove(acceptedInvitation);
                    --this.totalInvitations;
                    this.runOnUiThread(new InvitationsChangedTask(this));
                }
                if (response.timestamp == requestId) {
                    ApiRequests.refreshUser(GameSession.getUserId());
                    this.runOnUiThread(new FriendsLoadedTask(this));
                    break;
                }
                break;
            case 30:
                if (response.failed) {
                    if (response.timestamp == requestId) {
                        this.runOnUiThread(new FriendsErrorTask(this, response));
                    }
                    break;
                }
                // Same handling as type 28: remove the matching loaded invitation, decrement the
                // count, and refresh user data only for this screen's own request.
                final ChatMessage rejectedInvitation = this.findInvitation(response.getHeader("invitation_id"));
                if (rejectedInvitation != null) {
                    this.invitations.remove(rejectedInvitation);
                    --this.totalInvitations;
                    this.runOnUiThread(new InvitationsChangedTask(this));
                }
                if (response.timestamp == requestId) {
                    ApiRequests.refreshUser(GameSession.getUserId());
                    this.runOnUiThread(new FriendsLoadedTask(this));
                    break;
                }
                break;
        }
    }

    public void onClick(final View view) {
        final int id = view.getId();
        if (id == ViewIds.friendsTab || id == ViewIds.invitationsTab) {
            // Tapping the tab that is already selected does nothing.
            if (!view.isSelected()) {
                this.friendsTabButton.setSelected(false);
                this.invitationsTabButton.setSelected(false);
                view.setSelected(true);
                if (id == ViewIds.friendsTab) {
                    ViewHelper.showProgress(container);
                    tabMode = 1;
                    // The list is emptied and refreshed before the request so the old tab's rows
                    // disappear at once; the new requestId also makes any late reply for the old
                    // tab ignored.
                    this.friends.clear();
                    // Fast scroll is on only for the friends tab, the one with a letter index.
                    this.getListView().setFastScrollEnabled(true);
                    this.refresh();
                    requestId = ApiRequests.getFriends(userId);
                }
                else {
                    ViewHelper.showProgress(container);
                    tabMode = 2;
                    // The invitations tab always reloads from offset 0 with the count reset.
                    totalInvitations = 0;
                    invitations.clear();
                    this.getListView().setFastScrollEnabled(false);
                    this.refresh();
                    requestId = ApiRequests.getInvitations(userId, 0);
                }
            }
        }
        else if (id == ViewIds.actionButton) {
            GameSession.navigator.open(SearchUser.class, null);
        }
    }

    /**
     * Item ids 1 to 4 are the ones added in onCreateContextMenu, which adds them only for
     * invitation rows, so the ChatMessage casts hold for the row at contextPosition.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onContextItemSelected(menuItem);
            case 1:
                final ChatMessage invitationToAccept = (ChatMessage)this.getRowItem(this.contextPosition);
                ViewHelper.showProgress(this.container);
                this.requestId = ApiRequests.acceptInvitation(invitationToAccept.getId());
                return true;
            case 3:
                final ChatMessage invitationToReject = (ChatMessage)this.getRowItem(this.contextPosition);
                ViewHelper.showProgress(this.container);
                this.requestId = ApiRequests.rejectInvitation(invitationToReject.getId());
                return true;
            case 2:
                ViewHelper.showProgress(this.container);
                // The all-variants need no row; the result arrives through filterOnUiThread, which
                // matches it against this requestId.
                this.requestId = ApiRequests.acceptAllInvitations();
                return true;
            case 4:
                ViewHelper.showProgress(this.container);
                this.requestId = ApiRequests.rejectAllInvitations();
                return true;
        }
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.friendList);
        friends = new ArrayList();
        invitations = new ArrayList();
        bitmapCache = new HashMap();
        // 27 slots, one per INDEX_LETTERS label.
        letterIndex = new int[27];
        dateFormatter = new RelativeTimeFormatter(true);
        final Intent intent = this.getIntent();
        userId = intent.getStringExtra("user_id");
        // False when the "user_id" extra is missing, since equals on null returns false.
        isSelf = GameSession.getUserId().equals(userId);
        // Without the "init_tab_id" extra the friends tab opens.
        tabMode = intent.getIntExtra("init_tab_id", 1);
        if (isSelf) {
            setTitle(StringIds.myFriendsTitle);
        }
        else {
            setTitle(String.format(this.getString(StringIds.userFriendsTitle),
                intent.getStringExtra("username")));
        }
        final IntentFilter intentFilter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        this.registerReceiver(this.imageReceiver, intentFilter);
        // Both registrations are removed again in onDestroy.
        EventDispatcher.getInstance().addResultHandler(this);
        EventDispatcher.getInstance().addFilter(this);
        container = (FrameLayout)this.findViewById(android.R.id.content);
        friendsTabButton = (Button)this.findViewById(ViewIds.friendsTab);
        friendsTabButton.setOnClickListener(this);
        this.friendsTabButton.setSelected(tabMode == 1);
        invitationsTabButton = (Button)this.findViewById(ViewIds.invitationsTab);
        invitationsTabButton.setOnClickListener(this);
        this.invitationsTabButton.setSelected(tabMode == 2);
        ((Button)this.findViewById(ViewIds.actionButton)).setOnClickListener(this);
        // Actions and their divider are shown only on the session user's own list.
        this.findViewById(ViewIds.ownerActions).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        this.findViewById(ViewIds.ownerActionsDivider).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        this.getListView().setOnCreateContextMenuListener(this);
        this.getListView().setFastScrollEnabled(tabMode == 1);
        this.setListAdapter(new FriendListAdapter(this));
    }

    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The "all" entries are offered only when more than one invitation is loaded.
        contextPosition = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
        if (getRowType(contextPosition) == 4) {
            if (!GameSession.customHome) {
                HomeV3.contextActivity = this;
            }
            menu.add(0, 1, 0, StringIds.acceptInvitation);
            if (invitations.size() > 1) {
                menu.add(0, 2, 0, StringIds.acceptAllInvitations);
            }
            menu.add(0, 3, 0, StringIds.rejectInvitation);
            if (invitations.size() > 1) {
                menu.add(0, 4, 0, StringIds.rejectAllInvitations);
            }
        }
    }

    protected void onDestroy() {
        // The adapter is detached before the bitmaps it may display are recycled below.
        this.setListAdapter(null);
        ViewHelper.hideProgress(this.container);
        this.unregisterReceiver(this.imageReceiver);
        EventDispatcher.getInstance().removeResultHandler(this);
        EventDispatcher.getInstance().removeFilter(this);
        final Iterator iterator = bitmapCache.values().iterator();
        while (iterator.hasNext()) {
            final Bitmap bitmap = (Bitmap)iterator.next();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        super.onDestroy();
    }

    /**
     * Friend rows open that user's dashboard; invitation rows open the same context menu as a long
     * press; the empty-message row does nothing.
     */
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        switch (this.getRowType(position)) {
            default:
                break;
            case 1:
                final UserInfo userInfo = (UserInfo)this.getRowItem(position);
                final Intent intent = new Intent();
                intent.putExtra("user_id", userInfo.getUserId());
                intent.putExtra("username", userInfo.getUsername());
                intent.putExtra("avatar_url", userInfo.getAvatar());
                GameSession.navigator.open(UserDashboard.class, intent);
                break;
            case 2:
                // Pages continue from the loaded count: with 20 of 45 invitations loaded, the
                // request asks from offset 20; once all are loaded the row does nothing.
                if (invitations.size() < totalInvitations) {
                    ViewHelper.showProgress(container);
                    requestId = ApiRequests.getInvitations(userId, invitations.size());
                    break;
                }
                break;
            case 4:
                this.contextPosition = position;
                listView.showContextMenuForChild(view);
                break;
        }
    }

    protected void onPostCreate(final Bundle bundle) {
        // The first request is issued once the view exists, and its id is stored before any reply
        // can be matched against it.
        super.onPostCreate(bundle);
        ViewHelper.showProgress(this.container);
        if (tabMode == 1) {
            requestId = ApiRequests.getFriends(userId);
        }
        else {
            requestId = ApiRequests.getInvitations(userId, 0);
        }
    }

    /**
     * Returning false keeps the search key from opening search on this screen.
     */
    public boolean onSearchRequested() {
        return false;
    }

}
