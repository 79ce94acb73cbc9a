/*
 * Account settings menu whose rows are string resource ids. onListItemClick routes each click on
 * the row id, not its position, and opens the matching screen through GameSession.navigator. The
 * switch and new account screens get an extra marking them as embedded, and new account also sets
 * new_user.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class ControlPanel extends ListActivity {

  /**
   * The same menu as fullMenuIds without the unbind_account row. Both arrays hold string resource
   * ids, which onListItemClick compares against the row id.
   */
  static final int[] menuIdsWithoutUnbind = {
      StringIds.account_retrieval,
      StringIds.change_my_name,
      StringIds.change_my_portrait,
      StringIds.switch_account,
      StringIds.new_account,
      StringIds.privacy_and_other_settings,
      StringIds.search_user
  };

  static final int[] fullMenuIds = {
      StringIds.account_retrieval,
      StringIds.change_my_name,
      StringIds.change_my_portrait,
      StringIds.switch_account,
      StringIds.new_account,
      StringIds.unbind_account,
      StringIds.privacy_and_other_settings,
      StringIds.search_user
  };

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.control_panel);
    setListAdapter(new ControlPanelAdapter(this));
  }

  @Override
  protected void onDestroy() {
    // Detaches the adapter before the activity is torn down.
    setListAdapter(null);
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Matching on id lets this one handler serve either menu array. It relies on the adapter
    // reporting each row's string resource id as its item id, and an id outside this chain does
    // nothing.
    if (id == StringIds.account_retrieval) {
      GameSession.navigator.open(AccountRetrieval.class, null);
    } else if (id == StringIds.change_my_name) {
      GameSession.navigator.open(ChangeMyName.class, null);
    } else if (id == StringIds.change_my_portrait) {
      GameSession.navigator.open(ChangeMyPortrait.class, null);
    } else if (id == StringIds.switch_account) {
      final Intent intent = new Intent();
      intent.putExtra("embedded", true);
      GameSession.navigator.open(SwitchAccount.class, intent);
    } else if (id == StringIds.new_account) {
      final Intent intent = new Intent();
      intent.putExtra("new_user", true);
      intent.putExtra("embedded", true);
      GameSession.navigator.open(LoginOrSwitch.class, intent);
    } else if (id == StringIds.unbind_account) {
      GameSession.navigator.open(UnbindAccount.class, null);
    } else if (id == StringIds.privacy_and_other_settings) {
      GameSession.navigator.open(PrivacyAndOtherSettings.class, null);
    } else if (id == StringIds.search_user) {
      GameSession.navigator.open(SearchUser.class, null);
    }
  }
}
