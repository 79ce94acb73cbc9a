/*
 * Cancel callback that DialogFactory attaches to every dialog it builds; on cancel it uses the
 * stored context and dialog id to have the activity drop its managed dialog.
 */
package com.wiyun.game.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

// Removes the dialog from its activity when the dialog is cancelled.
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final Context context;
    private final int dialogId;
    
    DialogCancelListener(Context context, int dialogId) {
        this.context = context;
        this.dialogId = dialogId;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Only an Activity has removeDialog, so with any other context cancelling leaves nothing
        // to remove here.
        if (this.context instanceof Activity) {
            ((Activity) this.context).removeDialog(this.dialogId);
        }
    }
}
