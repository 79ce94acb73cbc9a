/*
 * Edits the current user's location-sharing and status-sharing flags through two checkboxes. Each
 * toggle writes straight into GameSession's current UserInfo and marks the settings as changed.
 * Pressing the left button sends both flags with ApiRequests.updateSharing, and it does so only
 * after a change has been made. The type-16 result is handled off the UI thread and shown with
 * runOnUiThread.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

public class PrivacyAndOtherSettings extends Activity implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, ResultHandler {

  FrameLayout progressFrame;

  /**
   * Set by any toggle, even one that restores the original value. Nothing shown here clears it
   * again.
   */
  private boolean settingsChanged;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.privacySettings);

    Button btn = (Button) findViewById(ViewIds.leftButton);
    btn.setOnClickListener(this);

    UserInfo user = GameSession.getCurrentUser();
    CheckBox cb = (CheckBox) findViewById(ViewIds.shareLocationCheckBox);
    // The checked state is set before the listener is attached, so filling in the initial values
    // does not mark the settings as changed.
    cb.setChecked(user.isShareLocation());
    cb.setOnCheckedChangeListener(this);

    cb = (CheckBox) findViewById(ViewIds.shareStatusCheckBox);
    cb.setChecked(user.isShareStatus());
    cb.setOnCheckedChangeListener(this);

    EventDispatcher.getInstance().addResultHandler(this);
    progressFrame = (FrameLayout) this.findViewById(android.R.id.content);
  }

  @Override
  public void handle(Response response) {
    switch (response.requestType) {
    case 16: // settings saved
      if (response.failed) {
        runOnUiThread(new ShowSettingsError(this, response));
        break;
      }

      runOnUiThread(new ShowSettingsSaved(this));
      break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    UserInfo user = GameSession.getCurrentUser();
    int id = buttonView.getId();
    if (id == ViewIds.shareLocationCheckBox) {
      // Updates the session's user object at once, before the server has confirmed the change.
      user.setShareLocation(isChecked);
    } else if (id == ViewIds.shareStatusCheckBox) {
      user.setShareStatus(isChecked);
    }

    settingsChanged = true;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == ViewIds.leftButton) {
      // With no toggles made, the left button sends nothing and shows no progress.
      if (settingsChanged) {
        ViewHelper.showProgress(progressFrame);
        UserInfo user = GameSession.getCurrentUser();
        ApiRequests.updateSharing(user.isShareLocation(), user.isShareStatus());
      }
    }
  }

  @Override
  protected void onDestroy() {
    ViewHelper.hideProgress(progressFrame);
    // Unregistering keeps EventDispatcher from delivering results to this destroyed activity.
    EventDispatcher.getInstance().removeResultHandler(this);
    super.onDestroy();
  }

}
