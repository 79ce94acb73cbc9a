/*
 * Runs a three-tab home screen with the tags "app", "my_wiyun" and "wiyun", whose content comes
 * from AppTab, MyWiYunTab and WiYunTab, along with a title bar, notice ticker, retry and progress
 * area, and an ad view. onCreate builds the tabs and wires the listeners. onPostCreate picks the
 * offline, logging-in or logged-in display and runs any pending action passed in the intent, and
 * onDestroy undoes the static and registration state. Static helpers let other package code push
 * and pop titles in per-tab stacks, choosing the stack through currentTabTag, which onTabChanged
 * keeps current. Responses of request type 15 for the current user arrive through filter and
 * become notice messages.
 */
package com.wiyun.game;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The static fields are set in onCreate and nulled in onDestroy, so the static title helpers only
 * work while a Home exists and skip their work otherwise.
 */
public class Home extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener, AdContainerListener, EventFilter {	
	static View tabFrame;
	static View rankPanel;
	static TextView titleText;
	static NoticeSwitcher noticeSwitcher;
	/**
	 * Maps each tab's KEY to a Stack of title strings. It is created in onCreate, so title calls
	 * made before that do nothing.
	 */
	private static Map titleStacks;
	/**
	 * Holds "app", "my_wiyun" or "wiyun". It is set in onCreate and then by onTabChanged.
	 */
	private static String currentTabTag;

	/**
	 * True when the intent carries the "offline" extra. onPostCreate then shows the retry text,
	 * and a retry tap resets it to false.
	 */
	private boolean offline;

	private TextSwitcher noticeText;
	private ImageButton appTabButton;
	ImageButton myWiYunTabButton;
	ImageButton wiyunTabButton;
	TextView retryText;
	ProgressBar progressBar;
	View contentPanel;
	View emptyPanel;
	AdView adView;
		
	/**
	 * Registered in onCreate for the LOGGED_IN, LOGIN_FAILED, PLAY_CHALLENGE and EXIT actions, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver eventReceiver = new LoginReceiver(this);

	/*package */static void popTitle() {
		if (titleStacks != null) {
			TabKey tabKey = null;
			if ("app".equals(currentTabTag)) {
				tabKey = AppTab.KEY;
			} else if ("my_wiyun".equals(currentTabTag)) {
				tabKey = MyWiYunTab.KEY;
			} else if ("wiyun".equals(currentTabTag)) {
				tabKey = WiYunTab.KEY;
			}
			// An unknown tab tag leaves tabKey null. HashMap accepts a null key, so such titles
			// share one stack instead of failing.
			Stack stack = (Stack) titleStacks.get(tabKey);
			// A missing or empty stack is left alone, so extra pops are harmless.
			if (stack != null && !stack.isEmpty()) stack.pop();

			// The ticker is refreshed after a title change only while logged in.
			if (GameSession.isLoggedIn() && noticeSwitcher != null) {
				noticeSwitcher.update();
			}
		}
	}

	/*package*/ static void pushTitle(String title) {
		if (titleStacks != null) {
			TabKey tabKey = null;
			if ("app".equals(currentTabTag)) {
				tabKey = AppTab.KEY;
			} else if ("my_wiyun".equals(currentTabTag)) {
				tabKey = MyWiYunTab.KEY;
			} else if ("wiyun".equals(currentTabTag)) {
				tabKey = WiYunTab.KEY;
			}
			Stack stack = (Stack) titleStacks.get(tabKey);
			// Stacks are created lazily. For example, the first push of "Scores" on the "app" tab
			// stores a new stack [Scores] under AppTab.KEY, and currentTitle then returns
			// "Scores".
			if (stack == null) {
				stack = new Stack();
				titleStacks.put(tabKey, stack);
			}
			stack.push(title);
			
			if (GameSession.isLoggedIn() && noticeSwitcher != null) {
				noticeSwitcher.update();
			}
		}
	}
	
	/*package*/ static void clearTitles() {
		// Clears the stacks of all tabs, not only the current one.
		if (titleStacks != null) titleStacks.clear();
		
		if (GameSession.isLoggedIn() && noticeSwitcher != null) {
			noticeSwitcher.update();
		}
	}
	
	/*package*/ static String currentTitle() {	
		// Returns "" when Home is gone or the current tab has no titles. It never returns null.
		if (titleStacks == null) return "";

		TabKey tabKey = null;
		if ("app".equals(currentTabTag)) {
			tabKey = AppTab.KEY;
		} else if ("my_wiyun".equals(currentTabTag)) {
			tabKey = MyWiYunTab.KEY;
		} else if ("wiyun".equals(currentTabTag)) {
			tabKey = WiYunTab.KEY;
		}
		Stack stack = (Stack) titleStacks.get(tabKey);
		if (stack == null || stack.isEmpty()) return "";
		// peek leaves the top in place, so repeated calls return the same title until popTitle
		// runs.
		return (String) stack.peek();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event goes straight to the tab content view without the activity's default
		// dispatch, so the selected tab's activity decides how keys such as Back behave.
		return getTabHost().getTabContentView().dispatchKeyEvent(event);
	}

	@Override
	public final void onAdStateChanged() {
		if (GameSession.isLoggedIn()) {
			// Re-lays out the rank, content and empty panels when the ad state changes. This is
			// skipped while not logged in.
			ViewHelper.adjustPanels(rankPanel, contentPanel, emptyPanel);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each tab button switches the TabHost, clears the selected state of all three buttons and
		// then marks the tapped one, so only one shows as selected.
		if (id == ViewIds.appTab) {
			getTabHost().setCurrentTabByTag("app");
			appTabButton.setSelected(false);
			myWiYunTabButton.setSelected(false);
			wiyunTabButton.setSelected(false);
			v.setSelected(true);
		} else if (id == ViewIds.myWiYunTab) {
			getTabHost().setCurrentTabByTag("my_wiyun");
			appTabButton.setSelected(false);
			myWiYunTabButton.setSelected(false);
			wiyunTabButton.setSelected(false);
			v.setSelected(true);
		} else if (id == ViewIds.wiyunTab) {
			getTabHost().setCurrentTabByTag("wiyun");
			appTabButton.setSelected(false);
			myWiYunTabButton.setSelected(false);
			wiyunTabButton.setSelected(false);
			v.setSelected(true);
		} else if (id == ViewIds.closeButton) {
			finish();
		} else if (id == ViewIds.backButton) {
			// Back and Home are delegated to the current tab's KEY, which onTabChanged keeps in
			// step with the TabHost.
			GameSession.currentTab.goBack();
		} else if (id == ViewIds.homeButton) {
			GameSession.currentTab.goHome();
		} else if (id == ViewIds.retryText) {
			// The tap is ignored while logged in or while a login is under way, so repeated taps
			// do not start duplicate refreshUser requests. The steps match the not-logged-in start
			// in onPostCreate.
			if (!GameSession.isLoggedIn() && !GameSession.isLoggingIn()) {
				offline = false;
				retryText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				myWiYunTabButton.setEnabled(false);
				wiyunTabButton.setEnabled(false);
				ApiRequests.refreshUser(GameSession.getUserId());
			}
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(GameSession.orientation);
		
		// On recreation, the session is restored from the bundle written in onSaveInstanceState
		// and pointed at this new activity.
		if (savedInstanceState != null) {
			GameSession.restoreState(savedInstanceState);
			GameSession.setContext(this);
		}
		
		// Window flags and requestWindowFeature must come before setContentView, since Android
		// rejects a feature request once content has been added.
		if (GameSession.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.home);

		GameSession.onHomeCreated();
		
		// A fresh map on each creation, so titles do not survive recreation.
		titleStacks = new HashMap();
						
		offline = getIntent().getBooleanExtra("offline", false);
		
		IntentFilter intentFilter = new IntentFilter("com.wiyun.game.LOGGED_IN");
		intentFilter.addAction("com.wiyun.game.LOGIN_FAILED");
		intentFilter.addAction("com.wiyun.game.PLAY_CHALLENGE");		
		intentFilter.addAction("com.wiyun.game.EXIT");
		registerReceiver(eventReceiver, intentFilter);
		
		EventDispatcher.getInstance().addFilter(this);

		TabHost tabHost = getTabHost();
		// The indicators are empty; switching is done through the image buttons handled in
		// onClick.
		tabHost.addTab(tabHost.newTabSpec("app").setIndicator("").setContent(new Intent(this, AppTab.class)));
        tabHost.addTab(tabHost.newTabSpec("my_wiyun").setIndicator("").setContent(new Intent(this, MyWiYunTab.class)));
        tabHost.addTab(tabHost.newTabSpec("wiyun").setIndicator("").setContent(new Intent(this, WiYunTab.class)));
		tabHost.setOnTabChangedListener(this);

		appTabButton = (ImageButton) findViewById(ViewIds.appTab);
		appTabButton.setOnClickListener(this);
		myWiYunTabButton = (ImageButton) findViewById(ViewIds.myWiYunTab);
		myWiYunTabButton.setOnClickListener(this);
		wiyunTabButton = (ImageButton) findViewById(ViewIds.wiyunTab);
		wiyunTabButton.setOnClickListener(this);
		tabFrame = findViewById(ViewIds.tabFrame);
		contentPanel = findViewById(ViewIds.contentPanel);
		rankPanel = findViewById(ViewIds.rankPanel);
		titleText = (TextView) findViewById(ViewIds.titleText);
		retryText = (TextView) findViewById(ViewIds.retryText);
		progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
		retryText.setOnClickListener(this);
		noticeText = (TextSwitcher) findViewById(ViewIds.noticeText);
		noticeSwitcher = new NoticeSwitcher(noticeText);
		noticeText.setInAnimation(this, AnimIds.noticeIn);
		noticeText.setOutAnimation(this, AnimIds.noticeOut);
		noticeText.setCurrentText(getString(StringIds.defaultNotice));
		emptyPanel = findViewById(ViewIds.emptyPanel);
		emptyPanel.setVisibility(View.GONE);
		adView = (AdView) findViewById(ViewIds.adView);
		adView.setListener(this);
		
		Button btn = (Button) findViewById(ViewIds.closeButton);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(ViewIds.backButton);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(ViewIds.homeButton);
		btn.setOnClickListener(this);

		if (tabFrame instanceof RoundRectFrameLayout) {
			((RoundRectFrameLayout) tabFrame).setRounded(false);
		}
		
		// The listener is attached after the tabs are added and "app" is already the current tab,
		// so onTabChanged may not fire here. The tag and GameSession.currentTab are therefore set
		// directly.
		currentTabTag = "app";
		onClick(appTabButton);
		
		GameSession.currentTab = AppTab.KEY;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 1 to 3 are the cases in onOptionsItemSelected. All three items are in group
		// 1, which onPrepareOptionsMenu hides while not logged in.
		menu.add(1, 1, 0, StringIds.searchUserMenu).setIcon(DrawableIds.searchUserIcon);
		menu.add(1, 2, 0, StringIds.friendListMenu).setIcon(DrawableIds.friendListIcon);
		menu.add(1, 3, 0, StringIds.exitMenu).setIcon(DrawableIds.exitIcon);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the statics makes the static title helpers no-ops once this activity is gone.
		tabFrame = null;
		rankPanel = null;
		titleText = null;

		noticeSwitcher.release();
		noticeSwitcher = null;
		
		titleStacks.clear();
		titleStacks = null;

		adView.setListener(null);
		
		unregisterReceiver(eventReceiver);
		EventDispatcher.getInstance().removeFilter(this);
		
		GameSession.onHomeDestroyed();
		
		super.onDestroy();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
		{
			// Pages open inside whichever tab is current.
			GameSession.currentTab.startPage(SearchUser.class, null);
			return true;
		}
		case 2:
		{
			Intent intent = new Intent();
			intent.putExtra("user_id", GameSession.getUserId());
			// The menu is visible only when logged in, so a current user is expected here.
			intent.putExtra("username", GameSession.getCurrentUser().getUsername());
		    GameSession.currentTab.startPage(FriendList.class, intent);
		    return true;
		}
		case 3:
		{
			finish();
			return true;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
				
		// There are three start states. Offline shows the offline message with the two user tabs
		// disabled. Not logged in disables those tabs, shows progress and starts refreshUser.
		// Logged in hides both indicators and refreshes the ticker.
		if (offline) {
			myWiYunTabButton.setEnabled(false);
			wiyunTabButton.setEnabled(false);
			retryText.setVisibility(View.VISIBLE);
			retryText.setText(StringIds.offlineMessage);
			progressBar.setVisibility(View.GONE);
			noticeSwitcher.update();
		} else if (!GameSession.isLoggedIn()) {
			retryText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			myWiYunTabButton.setEnabled(false);
			wiyunTabButton.setEnabled(false);
			ApiRequests.refreshUser(GameSession.getUserId());
		} else {
			retryText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			noticeSwitcher.update();
		}
		
		// Ads load when an app id is set or test mode is on, and a HideAdRunnable is posted to run
		// 3000 ms later.
		if (!TextUtils.isEmpty(GameSession.getAdAppId()) || GameSession.isAdTestMode()) {
			adView.setAppId(GameSession.getAdAppId());
			adView.setTestMode(GameSession.isAdTestMode());
			adView.setBackgroundColor(GameSession.getAdBackgroundColor());
			adView.setForegroundColor(GameSession.getAdForegroundColor());
			adView.loadAd();
			adView.postDelayed(new HideAdRunnable(this), 3000);
		}
	
		Intent intent = getIntent();
		// Action 2 opens the score list for "lb_id", falling back to the default name when
		// LeaderboardCache has no entry. Action 3 opens the leaderboard list, and 0 or any other
		// value does nothing.
		int pendingAction = intent.getIntExtra("pending_action", 0);
		switch (pendingAction) {
		case 2:
		{
			String leaderboardId = intent.getStringExtra("lb_id");
			Category category = LeaderboardCache.find(leaderboardId);
			Intent scoreListIntent = new Intent();
			scoreListIntent.putExtra("leaderboard_id", leaderboardId);
			scoreListIntent.putExtra("leaderboard_name", category == null ? getString(StringIds.defaultLeaderboardName) : category.getName());
			GameSession.currentTab.startPage(ScoreList.class, scoreListIntent);
			break;
		}
		case 3:
			GameSession.currentTab.startPage(LeaderboardList.class, null);
			break;
		}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(1, GameSession.isLoggedIn());
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing or unknown tag falls back to "app". onClick updates both the TabHost and the
		// button states.
		String currentTabId = savedInstanceState.getString("current_tab_id");
		if ("my_wiyun".equals(currentTabId)) {
			onClick(myWiYunTabButton);
		} else if ("wiyun".equals(currentTabId)) {
			onClick(wiyunTabButton);
		} else {
			onClick(appTabButton);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This tag is read back by onRestoreInstanceState, and the session state goes into the
		// same bundle that onCreate hands to restoreState.
		outState.putString("current_tab_id", getTabHost().getCurrentTabTag());
		GameSession.saveState(outState);
	}
	
	@Override
	public void onTabChanged(String tabId) {		
		// Keeps the static tag in step with the TabHost so the title stack helpers use the right
		// tab's stack.
		currentTabTag = tabId;
		if ("app".equals(tabId)) {
			GameSession.currentTab = AppTab.KEY;
		} else if ("my_wiyun".equals(tabId)) {
			GameSession.currentTab = MyWiYunTab.KEY;
			// refresh the own profile at most once a minute
			if (GameSession.isLoggedIn() && System.currentTimeMillis() - GameSession.lastProfileRefreshTime > 60 * 1000 && MyWiYunTab.KEY.needsRefresh()) {
				ApiRequests.refreshUser(GameSession.getUserId());
			}
		} else if ("wiyun".equals(tabId)) {
			GameSession.currentTab = WiYunTab.KEY;
		}	
		
		if (GameSession.isLoggedIn()) {
			noticeSwitcher.update();
		}
	}

	@Override
    public final void filter(Response response) {	
    	// Only request type 15 is handled; all other responses pass through untouched.
    	switch (response.requestType) {
    	case 15:
        {
    		if (!response.failed) {
    			String userId = response.getHeader("user_id");
    			// Responses about other users are ignored, so the ticker only shows the current
    			// user's counts. TextUtils.equals also copes with null ids.
    			if (TextUtils.equals(GameSession.getUserId(), userId)) {
    				ArrayList<String> messages = new ArrayList<String>();
    				UserInfo user = (UserInfo) response.data;
    				int num = user.getUnreadMessageCount();
	    			// Each count adds a message only when it is positive. For example, 3 unread
	    			// messages with every other count at 0 gives one message, and all zeros give
	    			// an empty array to show.
	    			if (num > 0) {
	    				messages.add(String.format(getString(StringIds.messageCountFormat), num));
	    			}
	    			num = user.getPendingFriendCount();
	    			if (num > 0) {
	    				messages.add(String.format(getString(StringIds.friendRequestCountFormat), num));
	    			}
	    			num = user.getPendingSharingCount();
	    			if (num > 0) {
	    				messages.add(String.format(getString(StringIds.challengeCountFormat), num));
	    			}
	    			num = user.getNoticeCount();
	    			if (num > 0) {
	    				messages.add(String.format(getString(StringIds.noticeCountFormat), num));
	    			}
	    			// Skips the ticker once onDestroy has nulled it.
	    			if (noticeSwitcher != null) {
	    				noticeSwitcher.show(messages.toArray(new String[messages.size()]));
	    			}
	    		}
    		}
        	break;
        }
    	}
	}
}
