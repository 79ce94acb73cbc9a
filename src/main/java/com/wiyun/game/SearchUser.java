/*
 * Lets the user enter a keyword, sends it with ApiRequests.searchUser, and lists the users that
 * come back; clicking a row opens that user's dashboard. handle moves every dispatched response
 * onto the UI thread, where a successful search reply replaces results and a loaded or error task
 * is posted. The static resultAt and refreshList give package code access to the rows and to the
 * adapter.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search user
 */
public class SearchUser extends ListActivity implements View.OnClickListener,
        ResultHandler {
    /**
     * Registered for image-download broadcasts in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new SearchUserReceiver(this);

    FrameLayout contentView;
    private EditText searchInput;
    /**
     * Replaced as a whole by each successful search reply rather than appended to.
     */
    List results;
    /**
     * Bitmaps recycled in onDestroy after the adapter is detached.
     */
    Map bitmapCache;

    private Object getResult(int position) {
        // A list position indexes results directly, since the list has no header rows.
        return results.get(position);
    }

    static Object resultAt(SearchUser search, int position) {
        return search.getResult(position);
    }

    static void refreshList(SearchUser search) {
        // Assumes the adapter is a BaseAdapter; with no adapter nothing is refreshed.
        ListAdapter la = search.getListAdapter();
        if (la != null) {
            ((BaseAdapter) la).notifyDataSetChanged();
        }
    }

    @Override
    public final void handle(Response r) {
        // The results the adapter shows change on the UI thread only.
        runOnUiThread(new Runnable() {
            public void run() {
                handleOnUiThread(r);
            }
        });
    }

    final void handleOnUiThread(Response r) {
        switch (r.requestType) {
        // No request id is checked, so whichever search reply arrives last decides the results
        // shown.
        case 61:
            if (r.failed) {
                runOnUiThread(new SearchUserErrorTask(this, r));
            } else {
                List users = (List)r.data;
                // Runs on the UI thread, so the adapter never sees the list while it is only half
                // replaced.
                results.clear();
                results.addAll(users);
                runOnUiThread(new SearchUserLoadedTask(this));
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.ok_button) {
            // Whitespace is trimmed, so a keyword of only spaces triggers the toast and no
            // request.
            String text = searchInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this, StringIds.search_keyword_empty, 
                        Toast.LENGTH_SHORT).show();
            } else {
                ViewHelper.showProgress(contentView);
                ApiRequests.searchUser(text);
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.search_user);

        // Created before the receiver and handler are registered, so a response never finds
        // results null.
        results = new ArrayList();
        bitmapCache = new HashMap();

        IntentFilter filter = new IntentFilter(
                "com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(receiver, filter);

        EventDispatcher.getInstance().addResultHandler(this);

        contentView = (FrameLayout) findViewById(android.R.id.content);
        searchInput = (EditText) findViewById(ViewIds.input_text);

        Button sb = (Button)findViewById(ViewIds.ok_button);
        sb.setOnClickListener(this);

        setListAdapter(new SearchUserAdapter(this));
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);
        ViewHelper.hideProgress(contentView);
        unregisterReceiver(receiver);
        EventDispatcher.getInstance().removeResultHandler(this);

        // Null and already-recycled bitmaps are skipped, and the map is cleared afterwards.
        for (Bitmap b : (Collection<Bitmap>)bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight to results, and each row is expected to hold a UserInfo.
        UserInfo ui = (UserInfo)getResult(position);

        final Intent intent = new Intent();
        intent.putExtra("user_id", ui.getUserId());
        intent.putExtra("username", ui.getUsername());
        intent.putExtra("avatar_url", ui.getAvatar());
        GameSession.navigator.open(UserDashboard.class, intent);
    }

    @Override
    public boolean onSearchRequested() {
        return false; // disallow to show keyboard
    }
}
