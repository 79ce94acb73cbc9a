/*
 * Lets the current user switch location sharing and status sharing with two checkboxes that start
 * from the GameSession user's settings. Each toggle writes straight to that UserInfo and marks the
 * screen as changed; the action button reports completion to GameSession, sends one updateSharing
 * request only if anything was toggled, and closes the screen. GameSession.enterActivity and
 * exitActivity bracket the screen's lifetime.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wiyun.game.model.UserInfo;

public class GetMostOut extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Set on any toggle, even one later undone, so the request may resend the original values.
     */
    private boolean changed;

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        final UserInfo user = GameSession.getCurrentUser();
        final int id = compoundButton.getId();
        if (id == ViewIds.shareLocation) {
            user.setShareLocation(checked);
        }
        else if (id == ViewIds.shareStatus) {
            user.setShareStatus(checked);
        }
        changed = true;
    }

    public void onClick(final View view) {
        if (view.getId() == ViewIds.actionButton) {
            // Reported whether or not anything changed.
            GameSession.onGetMostOutDone();
            if (changed) {
                final UserInfo user = GameSession.getCurrentUser();
                ApiRequests.updateSharing(user.isShareLocation(), user.isShareStatus());
            }
            finish();
        }
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Orientation and full-screen mode follow the session settings; the window flags must be
        // set before setContentView.
        setRequestedOrientation(GameSession.orientation);
        if (GameSession.fullScreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.getMostOut);
        GameSession.enterActivity();
        ((Button)this.findViewById(ViewIds.actionButton)).setOnClickListener(this);
        final UserInfo user = GameSession.getCurrentUser();
        final CheckBox locationCheck = (CheckBox)this.findViewById(ViewIds.shareLocation);
        // Each box is checked before its listener is attached, so the initial state does not mark
        // the screen as changed.
        locationCheck.setChecked(user.isShareLocation());
        locationCheck.setOnCheckedChangeListener(this);
        final CheckBox statusCheck = (CheckBox)this.findViewById(ViewIds.shareStatus);
        statusCheck.setChecked(user.isShareStatus());
        statusCheck.setOnCheckedChangeListener(this);
    }

    protected void onDestroy() {
        // Paired with GameSession.enterActivity in onCreate.
        GameSession.exitActivity();
        super.onDestroy();
    }

}
