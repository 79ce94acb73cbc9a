/*
 * Hosts three tabs, "app", "my_wiyun" and "wiyun", each with its own stack of child activities
 * started through the local activity manager. open pulls each child's content frame out of its
 * window, adds it to the current tab's container and hides the page below it. popToDepth destroys
 * pages from the top down. Package-visible static fields (the bars, currentTab, the ticker and the
 * title stacks) are set in onCreate and cleared in onDestroy. Stacks are written to the
 * saved-state bundle and rebuilt by reopening each page, and user-info responses feed pending
 * counts to the status ticker.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.wiyun.game.ad.AdContainerListener;
import com.wiyun.game.ad.AdView;
import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.Category;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * onCreate stores this in GameSession.navigator, so open, back and popToRoot are reached through
 * that field as well as directly.
 */
public class HomeV3 extends ActivityGroup implements View.OnClickListener,
        TabHost.OnTabChangeListener, AdContainerListener, ActivityHost, EventFilter {
    /**
     * Its visibility is taken from the current tab's slot in tabTopVisibility; onDestroy sets it
     * back to null.
     */
    static View topBar;
    static View bottomBar;
    /**
     * Holds "app", "my_wiyun" or "wiyun" and selects the stack, container, title stack and
     * bar-visibility slot that almost every method works on, so it must be set before calling
     * them.
     */
    static String currentTab;
    static NoticeSwitcher statusTicker;
    /**
     * When non-null, it receives the next context-menu selection, and it is cleared right after
     * that one use.
     */
    static Activity contextActivity;
    static private TextView titleView;
    /**
     * Maps a TabKey to a Stack of title strings; this is separate from the StackEntry titles that
     * updateTitle shows.
     */
    private static Map titleStacks;

    /**
     * Wrapped by statusTicker in onCreate.
     */
    private TextSwitcher titleSwitcher;

    /**
     * Does nothing before onCreate or after onDestroy, because titleStacks is null then. If
     * currentTab is not one of the three ids, the key stays null and HashMap files the title under
     * the null key.
     */
    static void pushTitle(String title) {
        if (titleStacks == null) {
            return;
        }

        TabKey key = null;
        if ("app".equals(currentTab)) {
            key = AppTab.KEY;
        } else if ("my_wiyun".equals(currentTab)) {
            key = MyWiYunTab.KEY;
        } else if ("wiyun".equals(currentTab)) {
            key = WiYunTab.KEY;
        }

        // A stack is created the first time a title is pushed for that key.
        Stack stack = (Stack) titleStacks.get(key);
        if (stack == null) {
            stack = new Stack();
            titleStacks.put(key, stack);
        }
        stack.push(title);

        // The ticker is refreshed only while someone is logged in and the activity is alive.
        if (GameSession.isLoggedIn() && statusTicker != null) {
            statusTicker.update();
        }
    }

    /**
     * Uses the same tab-to-key mapping as pushTitle; popping a missing or empty stack does
     * nothing, so an extra pop cannot throw.
     */
    static void popTitle() {
        if (titleStacks == null) {
            return;
        }

        TabKey key = null;
        if ("app".equals(currentTab)) {
            key = AppTab.KEY;
        } else if ("my_wiyun".equals(currentTab)) {
            key = MyWiYunTab.KEY;
        } else if ("wiyun".equals(currentTab)) {
            key = WiYunTab.KEY;
        }

        Stack stack = (Stack) titleStacks.get(key);
        if (stack != null && !stack.isEmpty()) {
            stack.pop();
        }

        if (GameSession.isLoggedIn() && statusTicker != null) {
            statusTicker.update();
        }
    }

    /**
     * Drops the title stacks of all tabs, not only the current one.
     */
    static void clearTitles() {
        if (titleStacks != null) {
            titleStacks.clear();
        }

        if (GameSession.isLoggedIn() && statusTicker != null) {
            statusTicker.update();
        }
    }

    /**
     * Returns the title pushed last for the current tab, or an empty string before onCreate, after
     * onDestroy or when nothing is stacked.
     */
    static String currentTitle() {
        if (titleStacks == null) {
            return "";
        }

        TabKey key = null;
        if ("app".equals(currentTab)) {
            key = AppTab.KEY;
        } else if ("my_wiyun".equals(currentTab)) {
            key = MyWiYunTab.KEY;
        } else if ("wiyun".equals(currentTab)) {
            key = WiYunTab.KEY;
        }

        Stack stack = (Stack) titleStacks.get(key);
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        return (String) stack.peek();
    }

    private ImageButton appTabButton;
    ImageButton myWiYunTabButton;
    ImageButton wiYunTabButton;
    private FrameLayout appContainer;
    private FrameLayout myWiYunContainer;
    private FrameLayout wiYunContainer;
    /**
     * Read from the launch intent in onCreate; onPostCreate uses it to disable the two WiYun tabs
     * and show the offline message.
     */
    private boolean offline;
    View loadingView;
    TextView messageView;
    ProgressBar progressBar;
    View footerView;
    AdView adView;

    /**
     * Recomputes only the current tab's slots from its stack depth, then applies them. The top bar
     * shows on the root page of app and wiyun and never on my_wiyun; the bottom bar shows only
     * below the root. Example: after open pushes a second page on app, the size is 2, so slot 0 of
     * the top array becomes GONE and slot 0 of the bottom array VISIBLE.
     */
    private void updateTabViews() {
        if ("app".equals(currentTab)) {
            tabTopVisibility[0] = isRootPage() ? View.VISIBLE : View.GONE;
        } else if ("my_wiyun".equals(currentTab)) {
            tabTopVisibility[1] = View.GONE;
        } else if ("wiyun".equals(currentTab)) {
            tabTopVisibility[2] = isRootPage() ? View.VISIBLE : View.GONE;
        }
        updateTopBar();

        if ("app".equals(currentTab)) {
            tabBottomVisibility[0] = isRootPage() ? View.GONE : View.VISIBLE;
        } else if ("my_wiyun".equals(currentTab)) {
            tabBottomVisibility[1] = isRootPage() ? View.GONE : View.VISIBLE;
        } else if ("wiyun".equals(currentTab)) {
            tabBottomVisibility[2] = isRootPage() ? View.GONE : View.VISIBLE;
        }
        updateBottomBar();

        updateTitle();
    }

    private PendingResult pendingResult;
    /**
     * Any tab id other than the two named falls back to the app container.
     */
    private FrameLayout currentContainer() {
        if ("my_wiyun".equals(currentTab)) {
            return this.myWiYunContainer;
        } else if ("wiyun".equals(currentTab)) {
            return this.wiYunContainer;
        }
        return this.appContainer;
    }

    /**
     * Creates and stores an empty stack the first time a tab id is used, so callers never get
     * null.
     */
    private Stack currentStack() {
        Stack stack = (Stack) tabStackMap.get(currentTab);
        if (stack == null) {
            stack = new Stack();
            tabStackMap.put(currentTab, stack);
        }
        return stack;
    }

    /**
     * Maps a tab id to a Stack of StackEntry whose bottom entry is the tab's root page.
     */
    private Map tabStackMap;
    /**
     * Index 0 is app, 1 my_wiyun and 2 wiyun; each entry holds a View visibility constant.
     */
    private int tabTopVisibility[];
    private int tabBottomVisibility[];

    /**
     * Any tab id outside the three hides the bar.
     */
    private void updateTopBar() {
        if (topBar != null) {
            topBar.setVisibility("app".equals(currentTab) ? tabTopVisibility[0]
                    : ("my_wiyun".equals(currentTab) ? tabTopVisibility[1]
                    : ("wiyun".equals(currentTab) ? tabTopVisibility[2] : View.GONE)));
        }
    }

    private void updateBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility("app".equals(currentTab) ? tabBottomVisibility[0]
                    : ("my_wiyun".equals(currentTab) ? tabBottomVisibility[1]
                    : ("wiyun".equals(currentTab) ? tabBottomVisibility[2] : View.GONE)));
        }
    }

    /**
     * Shows the title the top child had when open started it; an empty stack clears the text.
     */
    private void updateTitle() {
        if (titleView != null) {
            Stack stack = currentStack();
            StackEntry top = stack.isEmpty() ? null : (StackEntry) stack.peek();

            titleView.setText(top == null ? null : top.title);
        }
    }

    /**
     * True for zero or one page, so an empty tab also counts as its root.
     */
    private boolean isRootPage() {
        return currentStack().size() <= 1;
    }

    /**
     * Registered in onCreate for the login, login-failure, challenge, exit and clear-stack
     * broadcasts, and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new LoginReceiver(this);

    /**
     * True while a saved state is rebuilt, so onTabChanged does not open default root pages;
     * onRestoreInstanceState clears it before reopening the saved pages.
     */
    private boolean restoring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(GameSession.orientation);

        // A non-null bundle means the activity is being recreated, and session state is restored
        // before any page is opened.
        if (savedInstanceState != null) {
            restoring = true;

            GameSession.restoreState(savedInstanceState);
            GameSession.setContext(HomeV3.this);
        }

        if (GameSession.fullScreen) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The framework requires window features to be requested before setContentView and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_home);

        GameSession.onHomeCreated();

        // These maps and arrays must exist before onClick(appTabButton) at the end. That call goes
        // through onTabChanged and open, which read them.
        titleStacks = new HashMap();

        tabStackMap = new HashMap();
        tabTopVisibility = new int[3];
        tabBottomVisibility = new int[3];

        final Intent intent = getIntent();
        // When absent, this defaults to online.
        offline = intent.getBooleanExtra("offline", false);

        IntentFilter filter = new IntentFilter("com.wiyun.game.LOGGED_IN");
        filter.addAction("com.wiyun.game.LOGIN_FAILED");
        filter.addAction("com.wiyun.game.PLAY_CHALLENGE");
        filter.addAction("com.wiyun.game.EXIT");
        filter.addAction("com.wiyun.game.CLEAR_STACK");
        registerReceiver(receiver, filter);

        // Lets filter see dispatched responses until onDestroy removes it.
        EventDispatcher.getInstance().addFilter(this);

        appTabButton = (ImageButton) findViewById(R.id.app_tab);
        appTabButton.setOnClickListener(this);
        myWiYunTabButton = (ImageButton) findViewById(R.id.my_wiyun_tab);
        myWiYunTabButton.setOnClickListener(this);
        wiYunTabButton = (ImageButton) findViewById(R.id.wiyun_tab);
        wiYunTabButton.setOnClickListener(this);

        appContainer = (FrameLayout) findViewById(R.id.app_container);

        myWiYunContainer = (FrameLayout) findViewById(R.id.my_wiyun_container);

        wiYunContainer = (FrameLayout) findViewById(R.id.wiyun_container);

        topBar = findViewById(R.id.top_bar);
        loadingView = findViewById(R.id.loading_view);

        bottomBar = findViewById(R.id.bottom_bar);
        titleView = (TextView) findViewById(R.id.title_text);
        messageView = (TextView) findViewById(R.id.message_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        titleSwitcher = (TextSwitcher) findViewById(R.id.title_switcher);
        // The ticker drives the switcher, which shows the loading text until the ticker updates
        // it.
        statusTicker = new NoticeSwitcher(titleSwitcher);

        titleSwitcher.setInAnimation(this, R.anim.push_up_in);
        titleSwitcher.setOutAnimation(this, R.anim.push_up_out);
        titleSwitcher.setCurrentText(getString(StringIds.LOADING));

        footerView = findViewById(R.id.footer_view);
        footerView.setVisibility(View.GONE);

        adView = (AdView) findViewById(R.id.ad_view);
        // Ad state changes reach onAdStateChanged.
        adView.setListener(this);

        Button btn;
        btn = (Button) findViewById(R.id.btn_close);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btn_home);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btn_back);
        btn.setOnClickListener(this);

        {
            // Clears the frame's foreground drawable; open does the same for each child's frame.
            final FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
            if (layout != null) {
                layout.setForeground(null);
            }
        }

        // Set before the first tab is chosen, because choosing it can already open a page.
        GameSession.navigator = this;
        onClick(appTabButton); // activate app tab by default
    }

    /**
     * Clears the static references so static helpers such as pushTitle return early once
     * titleStacks is null. The ticker is released before it is dropped.
     */
    @Override
    protected void onDestroy() {
        topBar = null;
        bottomBar = null;
        titleView = null;
        statusTicker.release();
        statusTicker = null;
        titleStacks.clear();
        titleStacks = null;

        adView.setListener(null);

        tabStackMap.clear();

        pendingResult = null;
        unregisterReceiver(receiver);
        EventDispatcher.getInstance().removeFilter(this);
        GameSession.onHomeDestroyed();

        super.onDestroy();
    }

    /**
     * All three items sit in group 1, so onPrepareOptionsMenu can hide them together; their ids 1
     * to 3 are matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, 0, StringIds.MENU_SEARCH)
                .setIcon(DrawableIds.searchUserIcon);
        menu.add(1, 2, 0, StringIds.MENU_FRIENDS)
                .setIcon(DrawableIds.friendListIcon);
        menu.add(1, 3, 0, StringIds.MENU_EXIT)
                .setIcon(DrawableIds.exitIcon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Pushed onto the current tab's stack like any other page.
                GameSession.navigator.open(SearchUser.class, null);
                return true;
            case 2: {
                Intent intent = new Intent();
                // Opens the friend list of the logged-in user.
                final String userId = GameSession.getUserId();
                intent.putExtra("user_id", userId);
                intent.putExtra("username", GameSession.getCurrentUser().getUsername());
                GameSession.navigator.open(FriendList.class, intent);
                return true;
            }
            case 3:
                // Finishes the whole home activity, not just the top page.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While nobody is logged in, the whole group is hidden.
        boolean enabled = GameSession.isLoggedIn();
        menu.setGroupVisible(1, enabled);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The stored activity is used for one selection only and then cleared.
        if (contextActivity != null) {
            boolean result = contextActivity.onContextItemSelected(item);
            contextActivity = null;
            return result;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Switches only the stack, the bars and the title; onClick calls this and then sets container
     * and button visibility itself. An empty stack gets its root page (Dashboard, MyWiYun or
     * WiYun) unless restoring.
     */
    @Override
    public void onTabChanged(String tabId) {
        // Must be set first, because currentStack and open read it.
        currentTab = tabId;
        final String TAB_APP = "app";
        final String TAB_MY_WEIYUN = "my_wiyun";
        final String TAB_WEIYUN = "wiyun";

        final Stack stack = currentStack();
        if (TAB_APP.equals(tabId)) {
            if (stack.isEmpty() && !restoring) {
                open(Dashboard.class, null);
            }
        } else if (TAB_MY_WEIYUN.equals(tabId)) {
            if (stack.isEmpty() && !restoring) {
                open(MyWiYun.class, null);
            }

            // Refreshes the user only on the root page and when the last refresh is over 60000 ms
            // old. Example: 90000 ms since the last refresh on a one-page stack sends a request,
            // and 30000 ms does not.
            if (GameSession.isLoggedIn() && System.currentTimeMillis() - GameSession.lastProfileRefreshTime >
                    60000L && isRootPage()) {
                ApiRequests.refreshUser(GameSession.getUserId());
            }
        } else if (TAB_WEIYUN.equals(tabId)) {
            if (stack.isEmpty() && !restoring) {
                open(WiYun.class, null);
            }
        }

        updateTopBar();
        updateBottomBar();
        updateTitle();

        if (GameSession.isLoggedIn()) {
            statusTicker.update();
        }
    }

    /**
     * Keeps only the bottom entry of the current tab.
     */
    @Override
    public final void popToRoot() {
        popToDepth(1);
    }

    /**
     * Another user took over the session: every tab drops all its pages, and the current tab
     * starts again from a fresh root page (the others get theirs when next shown).
     */
    final void clearStacks() {
        final String tab = currentTab;
        for (Object key : tabStackMap.keySet().toArray()) {
            // popToDepth works on the current tab only, so currentTab is pointed at each key in
            // turn and restored after the loop.
            currentTab = (String) key;
            popToDepth(0);
        }
        currentTab = tab;
        onTabChanged(tab);
    }

    /**
     * Pops until the size equals depth. Example: size 4 with depth 1 pops indices 3, 2 and 1. A
     * depth at or above the size pops nothing but still reshows the top and refreshes the bars.
     */
    protected final void popToDepth(int depth) {
        Stack stack = currentStack();
        for (int i = stack.size() - 1; i >= depth; --i) {
            StackEntry e = (StackEntry) stack.pop();
            // Uses the uuid given in open. The child activity is finished, and then its
            // detached content view is dropped from the tab container.
            getLocalActivityManager().destroyActivity(e.uuid, true);
            currentContainer().removeView(e.container);
        }

        StackEntry top = stack.isEmpty() ? null : (StackEntry) stack.peek();
        // open hid this page when a page was pushed over it, so it is shown and focused again.
        if (top != null) {
            top.container.setVisibility(View.VISIBLE);
            top.container.requestFocus();
        }

        updateTabViews();
    }

    /**
     * Only one pending request is kept, and a new call replaces it. The intent is started from
     * this host as a normal activity, not inside a tab, and its result is passed to the holder in
     * onActivityResult.
     */
    @Override
    public final void openForResult(ActivityProvider activityHolder, Intent intent, int requestCode) {
        PendingResult result = new PendingResult();
        result.holder = activityHolder;
        result.intent = intent;
        result.requestCode = requestCode;
        pendingResult = result;

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no stored request is dropped. Otherwise it goes to the stored holder, and
        // the entry is cleared so only one result is delivered.
        if (pendingResult != null) {
            pendingResult.holder.onActivityResult(requestCode, resultCode, data);
            pendingResult = null;
        }
    }

    /**
     * For each tab, writes the depth under "<tab>_stack_depth", then for each entry from the
     * bottom up its class under "<tab>_<i>_class" and its intent under "<tab>_<i>_extra". Example:
     * app with two pages writes app_stack_depth=2, app_0_class, app_0_extra, app_1_class and
     * app_1_extra.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tab_id", currentTab);
        for (Object o : tabStackMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Stack stack = (Stack) entry.getValue();
            String key = (String) entry.getKey();
            int count = stack.size();
            outState.putInt(key + "_" + "stack_depth", count);
            for (int i = 0; i < count; ++i) {
                final String prefix = key + "_" + i + "_";
                StackEntry e = (StackEntry) stack.get(i);
                outState.putSerializable(prefix + "class", e.activityClass);
                // This is the intent passed to open, so it also carries the uuid extra, or it is
                // null when the page was opened without an intent.
                outState.putParcelable(prefix + "extra", e.extras);
            }
        }

        // The holder itself is not saved; onRestoreInstanceState binds it again.
        if (pendingResult != null) {
            outState.putInt("prc", pendingResult.requestCode);
            outState.putParcelable("pri", pendingResult.intent);
        }

        GameSession.saveState(outState);
    }

    /**
     * Rebuilds each tab by reopening every saved class with its saved intent from the bottom up,
     * which starts new child activities with new ids.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Cleared first, so the onClick at the end can open a default root page for a tab that had
        // no saved pages.
        restoring = false;

        final String[] tabs = new String[]{"app", "my_wiyun", "wiyun"};
        for (final String key : tabs) {
            // open targets the stack and container of currentTab, so each tab must be
            // selected before its pages are pushed. A missing depth key reads as 0 and pushes
            // nothing.
            currentTab = key;

            int depth = savedInstanceState.getInt(key + "_" + "stack_depth");
            for (int i = 0; i < depth; ++i) {
                final String prefix = key + "_" + i + "_";
                Class clazz = (Class)
                        savedInstanceState.getSerializable(prefix + "class");
                Intent intent = savedInstanceState.getParcelable(prefix + "extra");

                open(clazz, intent);
            }
        }

        // The holder is bound to the child the activity manager reports as current, and only if
        // that child is an ActivityProvider.
        Activity current = HomeV3.this.getCurrentActivity();
        if (current instanceof ActivityProvider) {
            Intent pendingIntent = savedInstanceState.getParcelable("pri");
            if (pendingIntent != null) {
                int pendingRequestCode = savedInstanceState.getInt("prc");

                pendingResult = new PendingResult();
                pendingResult.intent = pendingIntent;
                pendingResult.requestCode = pendingRequestCode;
                pendingResult.holder = (ActivityProvider) current;
            }
        }

        // A missing or unknown saved tab id falls back to the app tab.
        final String tabId = savedInstanceState.getString("current_tab_id");
        if ("my_wiyun".equals(tabId)) {
            onClick(myWiYunTabButton);
        } else if ("wiyun".equals(tabId)) {
            onClick(wiYunTabButton);
        } else {
            onClick(appTabButton);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // There are three states. Offline disables the WiYun tabs and shows a message. Logged out
        // shows the spinner, disables those tabs and requests the user. Logged in hides both and
        // updates the ticker.
        if (offline) {
            myWiYunTabButton.setEnabled(false);
            wiYunTabButton.setEnabled(false);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(StringIds.OFFLINE);
            progressBar.setVisibility(View.GONE);
            statusTicker.update();
        } else if (!GameSession.isLoggedIn()) {
            messageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            myWiYunTabButton.setEnabled(false);
            wiYunTabButton.setEnabled(false);
            ApiRequests.refreshUser(GameSession.getUserId());
        } else {
            messageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            statusTicker.update(); // force an update
        }

        // Ads are set up when an ad app id is present or test mode is on, and HideAdRunnable is
        // posted on the ad view to run 3000 ms later.
        if (!TextUtils.isEmpty(GameSession.getAdAppId()) || GameSession.isAdTestMode()) {
            adView.setAppId(GameSession.getAdAppId());
            adView.setTestMode(GameSession.isAdTestMode());
            adView.setBackgroundColor(GameSession.getAdBackgroundColor());
            adView.setForegroundColor(GameSession.getAdForegroundColor());
            adView.loadAd();
            adView.postDelayed(new HideAdRunnable(this), 3000L);
        }

        {
            final Intent intent = getIntent();
            // The launch intent can ask for a first page on top of the current tab: 2 opens the
            // scores of leaderboard lb_id, and 3 opens the leaderboard list. 0 or any other value
            // does nothing.
            switch (intent.getIntExtra("pending_action", 0)) {
                case 2: {
                    final String leaderboardId = intent.getStringExtra("lb_id");
                    Category leaderboard = LeaderboardCache.find(leaderboardId);
                    Intent scoreListIntent = new Intent();
                    scoreListIntent.putExtra("leaderboard_id", leaderboardId);
                    // Falls back to the untitled text when the leaderboard is not in the cache.
                    scoreListIntent.putExtra("leaderboard_name", leaderboard == null
                            ? getString(StringIds.UNTITLED_LEADERBOARD)
                            : leaderboard.getName());
                    GameSession.navigator.open(ScoreList.class, scoreListIntent);
                    break;
                }
                case 3:
                    GameSession.navigator.open(LeaderboardList.class, null);
                    break;
            }
        }
    }

    /**
     * Searches the current tab from the top for the highest entry of exactly the child's class.
     * Index 0 finishes the home, a higher index pops that page and all pages above it, and no
     * match ignores the call. Example: [Dashboard, A, B] with child A gives index 1, and
     * popToDepth(1) removes B and A.
     */
    @Override
    public void finishFromChild(Activity child) {
        Stack stack = currentStack();
        int childIndex = -1;
        for (int i = stack.size() - 1; i >= 0; --i) {
            StackEntry e = (StackEntry) stack.get(i);
            if (e.activityClass == child.getClass()) {
                childIndex = i;
                break;
            }
        }

        if (childIndex != -1) {
            if (childIndex == 0) {
                finish();
            } else {
                popToDepth(childIndex);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // For tab buttons, onTabChanged runs first and may open a root page into the container
        // shown next; then only the chosen container and button are made active.
        if (id == R.id.app_tab) {
            onTabChanged("app");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            appContainer.setVisibility(View.VISIBLE);
            myWiYunContainer.setVisibility(View.GONE);
            wiYunContainer.setVisibility(View.GONE);
            v.setSelected(true);
        } else if (id == R.id.my_wiyun_tab) {
            onTabChanged("my_wiyun");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            appContainer.setVisibility(View.GONE);
            myWiYunContainer.setVisibility(View.VISIBLE);
            wiYunContainer.setVisibility(View.GONE);
            v.setSelected(true);
        } else if (id == R.id.wiyun_tab) {
            onTabChanged("wiyun");
            appTabButton.setSelected(false);
            myWiYunTabButton.setSelected(false);
            wiYunTabButton.setSelected(false);
            appContainer.setVisibility(View.GONE);
            myWiYunContainer.setVisibility(View.GONE);
            wiYunContainer.setVisibility(View.VISIBLE);
            v.setSelected(true);
        } else if (id == R.id.btn_close) {
            finish();
        } else if (id == R.id.btn_home) {
            // Goes through GameSession.navigator, which onCreate sets to this.
            GameSession.navigator.popToRoot();
        } else if (id == R.id.btn_back) {
            GameSession.navigator.back();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops one page while the tab holds more than one; on the root page the key goes to
        // the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Stack stack = currentStack();
            if (stack.size() > 1) {
                popToDepth(stack.size() - 1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each child gets a fresh random UUID as its id, so one class can appear many times on a
     * stack, and popToDepth destroys it by that id. Pages below are hidden, not destroyed, so they
     * keep their state. Without a window or content frame nothing is pushed.
     */
    @Override
    public final void open(Class clazz, Intent intent) {
        Intent launchIntent = intent;
        // The replacement is only for launching; the entry keeps the original null, so the saved
        // state stores null too.
        if (launchIntent == null) {
            launchIntent = new Intent();
        }
        launchIntent.setClass(this, clazz);

        String uuid = UUID.randomUUID().toString();
        launchIntent.putExtra("uuid", uuid);

        Window window = getLocalActivityManager().startActivity(uuid, launchIntent);
        View v = window != null ? window.getDecorView() : null;
        if (v != null) {
            FrameLayout layout = (FrameLayout) v.findViewById(android.R.id.content);
            if (layout != null) {
                layout.setForeground(null);
                ((ViewGroup) layout.getParent()).removeView(layout);

                Context c = window != null ? window.getContext() : null;
                final CharSequence title = c instanceof Activity ? ((Activity) c).getTitle() : null;

                Stack stack = currentStack();
                // Read before the push, so this is the page that is hidden below.
                StackEntry top = stack.isEmpty() ? null : (StackEntry) stack.peek();

                StackEntry e = new StackEntry();
                e.uuid = uuid;
                e.activityClass = clazz;
                e.extras = intent;
                e.container = layout;
                e.title = title;
                stack.push(e);

                if (e.container != null) {
                    e.container.setVisibility(View.VISIBLE);
                    // Lets the frame hold focus for requestFocus below, while its descendants are
                    // still offered focus first.
                    e.container.setFocusableInTouchMode(true);
                    ((ViewGroup) e.container).setDescendantFocusability(
                            ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                if (top != null) {
                    top.container.setVisibility(View.GONE);
                }
                currentContainer().addView(e.container, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                e.container.requestFocus();

                updateTabViews();
            }
        }
    }

    /**
     * Does nothing on the root page; unlike the back key, it never leaves the activity.
     */
    @Override
    public final void back() {
        Stack stack = currentStack();
        int size = stack.size();
        if (size > 1) {
            popToDepth(size - 1);
        }
    }

    @Override
    public final void onAdStateChanged() {
        // Panels are adjusted only while someone is logged in.
        if (GameSession.isLoggedIn()) {
            ViewHelper.adjustPanels(bottomBar, loadingView, footerView);
        }
    }

    public final Context asContext() {
        return this;
    }

    @Override
    public final void filter(Response response) {
        // Type 15 carries a UserInfo (a failed one, its error text). It is ignored unless it
        // succeeded and the user_id header matches the current user.
        switch (response.requestType) {
            case 15: {
                final String userId = response.getHeader("user_id");
                if (!response.failed && TextUtils.equals(GameSession.getUserId(), userId)) {
                    // Adds one notice for each positive count, in the order friends, sharing,
                    // messages, notices. Zero counts add nothing, so all zeros show an empty
                    // array. Example: 2 pending friends and nothing else gives one formatted
                    // notice.
                    List notices = new ArrayList();
                    UserInfo info = (UserInfo) response.data;
                    int count = info.getPendingFriendCount();
                    if (count > 0) {
                        notices.add(String.format(
                                getString(StringIds.PENDING_FRIENDS), count));
                    }
                    count = info.getPendingSharingCount();
                    if (count > 0) {
                        notices.add(String.format(
                                getString(StringIds.PENDING_SHARING), count));
                    }
                    count = info.getUnreadMessageCount();
                    if (count > 0) {
                        notices.add(String.format(
                                getString(StringIds.UNREAD_MESSAGES), count));
                    }
                    count = info.getNoticeCount();
                    if (count > 0) {
                        notices.add(String.format(
                                getString(StringIds.NOTICES), count));
                    }

                    // The ticker is null after onDestroy.
                    if (statusTicker != null) {
                        statusTicker.show(
                                (String[]) notices.toArray(new String[notices.size()]));
                    }
                }
                break;
            }
        }
    }
}
