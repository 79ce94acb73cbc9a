/*
 * Builds an alert dialog with the system alert icon, an optional title and message, and up to two
 * buttons wired to this package's listener classes. The positive button removes the dialog from
 * its activity and then reports the dialog id to the caller's listener. The negative button and
 * cancelling only remove it. Removal works only when the context is an Activity and dialogId is
 * the id that activity used to show the dialog.
 */
package com.wiyun.game.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class DialogFactory {
    
    /**
     * Creates an AlertDialog.
     * 
     * @param context The context which call this dialog
     * @param dialogId The id
     * @param title If null, no title is shown
     * @param message If null, no message is shown
     * @param positiveButtonNameId The text id of positive button, 0 to remove it
     * @param negativeButtonNameId The text id of negative button, 0 to remove it
     * @param listener Notified with the dialog id when the positive button is clicked, may be null
     * @return the created dialog
     */
    public static Dialog createAlertDialog(Context context, int dialogId, String title, String message, 
            int positiveButtonNameId, int negativeButtonNameId, DialogResultListener listener) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        
        // A button text id of 0 omits that button, so passing 0 for both leaves cancelling as the
        // only way to close the dialog.
        if (positiveButtonNameId != 0) {
            builder.setPositiveButton(
                    positiveButtonNameId, 
                    new DialogPositiveListener(context, dialogId, listener));
        }
        if (negativeButtonNameId != 0) {
            builder.setNegativeButton(
                    negativeButtonNameId, 
                    new DialogNegativeListener(context, dialogId, listener));
        }
        // Cancel handling is attached whatever buttons exist, so dismissing with the back key also
        // drops the managed dialog.
        builder.setOnCancelListener(new DialogCancelListener(context, dialogId));
        
        return builder.create();
    }
}
