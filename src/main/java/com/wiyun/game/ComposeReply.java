/*
 * Collects a reply to a topic and posts it. onCreate reads the app id, topic id, title and
 * starting content from the Intent extras, pre-fills the editor and labels the topic. The send
 * button checks the text and calls ApiRequests.replyTopic behind a progress overlay. handle turns
 * the type-57 result into a success or failure task on the UI thread, and the cancel button just
 * finishes the activity.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;

public class ComposeReply extends Activity
    implements View.OnClickListener, ResultHandler {

  /**
   * Read from the launching Intent; appId and targetId are passed unchanged to replyTopic.
   */
  private String appId;
  private String targetId;
  private String title;
  private String content;
  private EditText contentEdit;

  FrameLayout rootLayout;

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  /**
   * Handles only request type 57; any other response sent to this handler is ignored.
   */
  public final void handle(Response response) {
    switch (response.requestType) {
    case 57:
      if (response.failed) {
        runOnUiThread(new ReplyFailedTask(this, response));
      } else {
        runOnUiThread(new ReplySentTask(this));
      }
      break;
    }
  }

  public void onClick(View v) {
    final int id = v.getId();
    if (id == ViewIds.button_1) {
      // This local shadows the content field. Trimming makes a whitespace-only reply count as
      // empty.
      final String content = contentEdit.getText().toString().trim();
      if (TextUtils.isEmpty(content)) {
        Toast.makeText(this, StringIds.content_empty, Toast.LENGTH_SHORT).show();
      } else {
        ViewHelper.showProgress(rootLayout);
        // Sends the trimmed text, not the raw editor content.
        ApiRequests.replyTopic(appId, targetId, content);
      }
    } else if (id == ViewIds.button_2) {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.compose_reply);

    final Intent intent = getIntent();
    appId = intent.getStringExtra("app_id");
    targetId = intent.getStringExtra("id");
    title = intent.getStringExtra("title");
    content = intent.getStringExtra("content");

    // Registers in onCreate and unregisters in onDestroy, so results that arrive after the screen
    // closes are not delivered to it.
    EventDispatcher.getInstance().addResultHandler(this);
    rootLayout = (FrameLayout) findViewById(android.R.id.content);

    contentEdit = (EditText) findViewById(ViewIds.edit_text_1);
    // The content extra seeds the editor, so a caller can open the screen with a draft.
    contentEdit.setText(content);

    ((TextView) findViewById(ViewIds.label)).setText(getString(StringIds.topic) +
        ": " + title);

    ((Button) findViewById(ViewIds.button_1)).setOnClickListener(this);
    ((Button) findViewById(ViewIds.button_2)).setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    ViewHelper.hideProgress(rootLayout);
    EventDispatcher.getInstance().removeResultHandler(this);
    super.onDestroy();
  }
}
