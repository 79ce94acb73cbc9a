/*
 * Signs in with an existing account or hands off to account creation. onClick checks the email,
 * nickname and password fields, shows the progress overlay and calls ApiRequests.login. The answer
 * arrives later in handle, which EventDispatcher calls only between onCreate and onDestroy. The
 * embedded flag decides both exits: embedded screens use EmbeddedLoginTask or
 * GameSession.navigator, and the others start LoginOrSwitch with FLAG_ACTIVITY_CLEAR_TOP and
 * finish.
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
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;
import com.wiyun.game.util.Md5Util;

public class UseAnotherAccount extends Activity implements View.OnClickListener, ResultHandler {

    private EditText emailInput;
    private EditText passwordInput;
    private EditText nicknameInput;

    FrameLayout rootLayout;

    /**
     * Copied from the "embedded" intent extra, false when absent, and forwarded unchanged to
     * LoginOrSwitch.
     */
    boolean embedded;

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Only request type 6 is handled. On success the data is cast to UserInfo. When not embedded,
     * its id, name, points and avatar become extras for LoginOrSwitch with new_user false, and
     * this activity finishes so it is not left behind.
     */
    public final void handle(final Response response) {
        switch (response.requestType) {
            case 6:
                if (response.failed) {
                    runOnUiThread(new LoginErrorTask(this, response));
                } else {
                    final UserInfo user = (UserInfo) response.data;
                    if (embedded) {
                        runOnUiThread(new EmbeddedLoginTask(this, user));
                    } else {
                        final Intent intent = new Intent(UseAnotherAccount.this,
                                LoginOrSwitch.class);
                        intent.putExtra("new_user", false);
                        intent.putExtra("user_id", user.getUserId());
                        intent.putExtra("username", user.getUsername());
                        intent.putExtra("points", user.getPoint());
                        intent.putExtra("avatar_url", user.getAvatar());
                        intent.putExtra("embedded", embedded);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == ViewIds.button1) {
            final String email = emailInput.getText().toString().trim();
            final String nickname = nicknameInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();

            // At least one of email and nickname is required. Every field is trimmed first, so
            // input made only of spaces counts as empty.
            if (TextUtils.isEmpty(email) && TextUtils.isEmpty(nickname)) {
                Toast.makeText(this, StringIds.enterEmailOrName,
                        Toast.LENGTH_SHORT).show();
            } else {
                // An email, when present, must pass ViewHelper.isValidEmail. With email "",
                // nickname "bob" and password "pw", the else branch below logs in with an empty
                // email.
                if (!TextUtils.isEmpty(email)) {
                    if (!ViewHelper.isValidEmail(email)) {
                        Toast.makeText(this, StringIds.invalidEmail,
                                Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(password)) {
                        Toast.makeText(this, StringIds.enterPassword,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ViewHelper.showProgress(rootLayout);
                        // The password is not sent as typed but through ViewHelper.encode and then
                        // Md5Util.hexDigest. Both email and nickname are passed even when one is
                        // empty.
                        ApiRequests.login(email, nickname, Md5Util.hexDigest(
                                ViewHelper.encode(password)));
                    }
                } else {
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(this, StringIds.enterPassword,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ViewHelper.showProgress(rootLayout);
                        ApiRequests.login(email, nickname, Md5Util.hexDigest(
                                ViewHelper.encode(password)));
                    }
                }
            }
        } else if (id == ViewIds.button2) {
            // The create-account button sets new_user true. Embedded screens open LoginOrSwitch
            // through the shared navigator and stay open, while standalone ones start it directly
            // with FLAG_ACTIVITY_CLEAR_TOP and close.
            if (embedded) {
                final Intent intent = new Intent();
                intent.putExtra("new_user", true);
                intent.putExtra("embedded", embedded);
                GameSession.navigator.open(LoginOrSwitch.class, intent);
            } else {
                final Intent intent = new Intent(this, LoginOrSwitch.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("new_user", true);
                intent.putExtra("embedded", embedded);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(GameSession.orientation);
        if (GameSession.fullScreen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature has to run before setContentView, because Android throws if a
        // window feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.useAnotherAccount);

        // Read before the handler is registered, so every response handled afterwards sees the
        // right value.
        embedded = getIntent().getBooleanExtra("embedded", false);

        EventDispatcher.getInstance().addResultHandler(this);

        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        emailInput = (EditText) findViewById(ViewIds.edit1);
        nicknameInput = (EditText) findViewById(ViewIds.edit2);
        passwordInput = (EditText) findViewById(ViewIds.edit3);

        ((Button) findViewById(ViewIds.button1)).setOnClickListener(this);
        ((Button) findViewById(ViewIds.button2)).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        ViewHelper.hideProgress(rootLayout);

        EventDispatcher.getInstance().removeResultHandler(this);

        super.onDestroy();
    }
}
