package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.wiyun.game.event.Response;

/**
 * The progress overlay and the alerts that the SDK's screens show.
 */
public final class ViewHelper {
	private static final String PROGRESS_TAG = "wiyun_progress";

	/**
	 * Covers the container with a spinner that takes the touches until hideProgress.
	 */
	public static void showProgress(ViewGroup container) {
		if (container.findViewWithTag(PROGRESS_TAG) != null) {
			return;
		}
		FrameLayout overlay = new FrameLayout(container.getContext());
		overlay.setTag(PROGRESS_TAG);
		overlay.setClickable(true);
		overlay.setBackgroundColor(0x80000000);
		overlay.addView(new ProgressBar(container.getContext()), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		container.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static void hideProgress(ViewGroup container) {
		View overlay = container.findViewWithTag(PROGRESS_TAG);
		if (overlay != null) {
			container.removeView(overlay);
		}
	}

	/**
	 * An OK / Cancel alert; either action may be null.
	 */
	public static void showConfirmAlert(Activity activity, int titleId, int messageId, Runnable onOk, Runnable onCancel) {
		new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, run(onOk))
				.setNegativeButton(android.R.string.cancel, run(onCancel))
				.setOnCancelListener(cancel(onCancel)).show();
	}

	/**
	 * Shows the error text that a failed response carries as its data.
	 */
	public static void showErrorAlert(Activity activity, Response response, Runnable onOk, Runnable onCancel) {
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(String.valueOf(response.data))
				.setPositiveButton(android.R.string.ok, run(onOk))
				.setOnCancelListener(cancel(onCancel)).show();
	}

	private static DialogInterface.OnClickListener run(final Runnable action) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (action != null) {
					action.run();
				}
			}
		};
	}

	private static DialogInterface.OnCancelListener cancel(final Runnable action) {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (action != null) {
					action.run();
				}
			}
		};
	}
}
