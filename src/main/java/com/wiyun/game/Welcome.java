/*
 * Shows a screen with login and exit buttons and turns the reply to the login request into the
 * next screen. Pressing login shows a progress overlay over the content frame and calls
 * ApiRequests.login. The reply reaches handle because onCreate registers the activity with the
 * event dispatcher, and onDestroy removes it again. A failed reply opens an error dialog and keeps
 * this screen open. A successful one starts LoginOrSwitch or SwitchAccount and finishes this
 * activity.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;

/**
 * Welcome controller
 * 
 */
public class Welcome extends Activity implements View.OnClickListener, ResultHandler {
    /**
     * Content frame that hosts the progress overlay shown while the login request runs; onDestroy
     * hides the overlay again.
     */
    private FrameLayout rootFrame;

    /**
     * Only replies with request type 1 are acted on; every other type falls through the switch
     * untouched.
     */
    @Override
    public final void handle(final Response response) {
        switch (response.requestType) {
        case 1:
            // Clearing continueDispatch marks the reply as handled here, for both the failed and
            // the successful case.
            response.continueDispatch = false;
            if (response.failed) {
                // The error dialog is built on the UI thread through runOnUiThread, and the screen
                // stays open so login can be pressed again.
                runOnUiThread(new ErrorDialogTask(this, response));
            }
            else {
                // A String reply is taken as the name for a new account, so LoginOrSwitch opens
                // with new_user true and only that name.
                if (response.data instanceof String) {
                    Intent intent = new Intent(this, LoginOrSwitch.class);
                    intent.putExtra("new_user", true);
                    intent.putExtra("username", (String) response.data);
                    startActivity(intent);
                }
                else {
                    // Any other reply is read as the list of bound users.
                    @SuppressWarnings("unchecked")
                    ArrayList<UserInfo> users = (ArrayList<UserInfo>) response.data;
                    // Two or more users go to SwitchAccount with the whole list. For example, a
                    // list of 3 opens the chooser, while a list of 1 skips it.
                    if (users.size() > 1) {
                        Intent intent = new Intent(this, SwitchAccount.class);
                        intent.putParcelableArrayListExtra("bound_users", users);
                        startActivity(intent);
                    }
                    else {
                        // With a single user, its name, id, points and avatar URL are passed to
                        // LoginOrSwitch with new_user false.
                        UserInfo u = users.get(0);
                        Intent intent = new Intent(this, LoginOrSwitch.class);
                        intent.putExtra("new_user", false);
                        intent.putExtra("username", u.getUsername());
                        intent.putExtra("user_id", u.getUserId());
                        intent.putExtra("points", u.getPoint());
                        intent.putExtra("avatar_url", u.getAvatar());
                        startActivity(intent);
                    }
                }
                // This screen is finished only after a successful reply, once the next screen has
                // been started.
                finish();
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The ids match the two buttons wired to this listener in onCreate.
        if (id == ViewIds.LOGIN_BUTTON) {
            ViewHelper.showProgress(this.rootFrame);
            // The result arrives later through handle, not as a return value.
            ApiRequests.login();
        }
        else if (id == ViewIds.EXIT_BUTTON) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and full-screen mode come from session-wide settings in GameSession.
        setRequestedOrientation(GameSession.orientation);
        if (GameSession.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Android requires requestWindowFeature to run before setContentView; called after it, the
        // call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.WELCOME);

        // The session entered here is left in onDestroy, and the handler registered here is
        // removed there.
        GameSession.enterActivity();

        EventDispatcher.getInstance().addResultHandler(this);

        // android.R.id.content is the frame that holds the inflated layout, and it is used as the
        // host of the progress overlay.
        this.rootFrame = (FrameLayout) findViewById(android.R.id.content);

        Button button = (Button) findViewById(ViewIds.EXIT_BUTTON);
        button.setOnClickListener(this);
        button = (Button) findViewById(ViewIds.LOGIN_BUTTON);
        button.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the handler first means no login reply reaches handle while the activity is
        // being torn down.
        EventDispatcher.getInstance().removeResultHandler(this);

        ViewHelper.hideProgress(this.rootFrame);

        GameSession.exitActivity();

        super.onDestroy();
    }
}
