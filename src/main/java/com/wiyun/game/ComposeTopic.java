/*
 * Composes a new topic with an optional title, required content and one of four topic types. The
 * four type buttons work as a single-choice group through their selected state, and topicType
 * mirrors whichever one is selected, starting as "question". Posting trims both fields, rejects
 * empty content, shows a progress overlay and calls ApiRequests.postTopic. handle maps the type-55
 * result to a success or failure task on the UI thread.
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
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;

public class ComposeTopic extends Activity
    implements View.OnClickListener, ResultHandler {

  private String appId;
  private EditText titleEdit;
  private EditText contentEdit;
  private Button questionButton;
  private Button problemButton;
  private Button ideaButton;
  private Button praiseButton;
  /**
   * Always one of "question", "problem", "idea" or "praise". onCreate sets it, and after that it
   * changes only to match the selected type button.
   */
  private String topicType;

  FrameLayout rootLayout;

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  public final void handle(Response response) {
    switch (response.requestType) {
    case 55:
      if (response.failed) {
        runOnUiThread(new TopicPostFailedTask(this, response));
      } else {
        runOnUiThread(new TopicPostedTask(this));
      }
      break;
    }
  }

  public void onClick(View v) {
    final int id = v.getId();
    // button_5 posts, button_6 cancels, and button_1 to button_4 choose the type.
    if (id == ViewIds.button_5) {
      final String content = contentEdit.getText().toString().trim();
      if (TextUtils.isEmpty(content)) {
        Toast.makeText(this, StringIds.content_empty, Toast.LENGTH_SHORT).show();
      } else {
        ViewHelper.showProgress(rootLayout);
        // The title is trimmed but not checked, so an empty title is sent as an empty string.
        final String title = titleEdit.getText().toString().trim();
        ApiRequests.postTopic(appId, title, content, topicType);
      }
    } else if (id == ViewIds.button_6) {
      finish();
    } else if (id == ViewIds.button_1 || id == ViewIds.button_2 ||
        id == ViewIds.button_3 || id == ViewIds.button_4) {
      // Clicking the button that is already selected does nothing, so one type always stays
      // selected.
      if (!v.isSelected()) {
        questionButton.setSelected(false);
        problemButton.setSelected(false);
        ideaButton.setSelected(false);
        praiseButton.setSelected(false);
        v.setSelected(true);

        // Reads back which button is now selected. Tapping the idea button, for example, clears
        // the other three, selects it and sets topicType to "idea".
        if (questionButton.isSelected()) {
          topicType = "question";
        } else if (problemButton.isSelected()) {
          topicType = "problem";
        } else if (ideaButton.isSelected()) {
          topicType = "idea";
        } else if (praiseButton.isSelected()) {
          topicType = "praise";
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.compose_topic);

    final Intent intent = getIntent();
    appId = intent.getStringExtra("app_id");

    // Sets the default type before the buttons are bound, to match the question button's initial
    // selection.
    topicType = "question";

    EventDispatcher.getInstance().addResultHandler(this);
    rootLayout = (FrameLayout) findViewById(android.R.id.content);

    titleEdit = (EditText) findViewById(ViewIds.edit_text_1);

    contentEdit = (EditText) findViewById(ViewIds.edit_text_2);

    // The question button starts selected, matching the default topic type.
    questionButton = (Button) findViewById(ViewIds.button_1);
    questionButton.setOnClickListener(this);
    questionButton.setSelected(true);

    problemButton = (Button) findViewById(ViewIds.button_2);
    problemButton.setOnClickListener(this);

    ideaButton = (Button) findViewById(ViewIds.button_3);
    ideaButton.setOnClickListener(this);

    praiseButton = (Button) findViewById(ViewIds.button_4);
    praiseButton.setOnClickListener(this);

    ((Button) findViewById(ViewIds.button_5)).setOnClickListener(this);
    ((Button) findViewById(ViewIds.button_6)).setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    // Hides any progress overlay left by an unfinished post and unregisters so later results are
    // not delivered here.
    ViewHelper.hideProgress(rootLayout);
    EventDispatcher.getInstance().removeResultHandler(this);
    super.onDestroy();
  }
}
