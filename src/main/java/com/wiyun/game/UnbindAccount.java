/*
 * Shows a prompt with the current user's name. A button press asks ApiRequests to unbind the
 * signed-in user's account while a progress overlay covers the screen. The activity registers with
 * EventDispatcher in onCreate and unregisters in onDestroy. Between those two calls, handle
 * receives responses and posts the outcome of type 3 requests to the UI thread.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;

public class UnbindAccount extends Activity implements View.OnClickListener, ResultHandler {

    private TextView messageView;
    FrameLayout rootLayout;

    /**
     * Only request type 3 is acted on. A failed response goes to UnbindErrorTask and any other
     * goes to UnbindDoneTask, both run through runOnUiThread.
     */
    public final void handle(final Response response) {
        switch (response.requestType) {
            case 3:
                if (response.failed) {
                    runOnUiThread(new UnbindErrorTask(this, response));
                } else {
                    runOnUiThread(new UnbindDoneTask(this));
                }
                break;
            default:
                break;
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.button1) {
            // Progress is shown before the request is sent, and onDestroy hides it if the screen
            // closes before an answer arrives.
            ViewHelper.showProgress(rootLayout);
            ApiRequests.unbindAccount(GameSession.getUserId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.unbindAccount);

        EventDispatcher.getInstance().addResultHandler(this);

        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        messageView = (TextView) findViewById(ViewIds.text1);
        messageView.setText(String.format(getString(StringIds.unbindAccountPrompt),
                GameSession.getCurrentUser().getUsername()));

        ((Button) findViewById(ViewIds.button1)).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        ViewHelper.hideProgress(rootLayout);

        EventDispatcher.getInstance().removeResultHandler(this);

        super.onDestroy();
    }

}
