/*
 * Find-friends screen with two buttons; the second opens user search through
 * GameSession.navigator.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class FindFriends extends Activity implements View.OnClickListener {

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  public void onClick(View v) {
    final int id = v.getId();
    if (id == ViewIds.button_1) {
      return;
    }
    if (id == ViewIds.button_2) {
      GameSession.navigator.open(SearchUser.class, null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.find_friends);

    ((Button) findViewById(ViewIds.button_1)).setOnClickListener(this);
    ((Button) findViewById(ViewIds.button_2)).setOnClickListener(this);
  }
}
