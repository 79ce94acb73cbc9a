/*
 * Callback that DialogPositiveListener invokes with the confirmed dialog's id.
 */
package com.wiyun.game.support;

/**
 * Called with the dialog id when the positive button of a dialog is clicked.
 */
public interface DialogResultListener {
    public void onButtonClicked(int dialogId);
}
