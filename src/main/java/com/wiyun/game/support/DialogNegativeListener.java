/*
 * Negative-button click handler that only asks the owning activity to remove the dialog with the
 * stored id; the caller gets no callback for this click.
 */
package com.wiyun.game.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class DialogNegativeListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final int dialogId;
    private final DialogResultListener listener;
    
    DialogNegativeListener(Context context, int dialogId, DialogResultListener listener) {
        this.context = context;
        this.dialogId = dialogId;
        this.listener = listener;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // removeDialog exists only on Activity, so with other contexts the click just closes the
        // dialog.
        if (this.context instanceof Activity) {
            ((Activity) this.context).removeDialog(this.dialogId);
        }
    }
}
