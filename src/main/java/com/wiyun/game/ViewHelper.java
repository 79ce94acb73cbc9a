/*
 * Static helpers shared by the SDK's screens. They cover a tagged overlay that blocks a layout
 * while a request runs, alert dialogs whose buttons run optional callbacks, and checks on input.
 * Image loading falls back from a cache map to a file and then to a background download into the
 * package download folder; each finished download is announced by a broadcast that image receivers
 * use to refresh their screens. The class also escapes urls and hides empty footer panels.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.wiyun.game.event.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The progress overlay, the alerts and the downloaded images of the SDK's screens.
 */
public final class ViewHelper {
	/**
	 * Marks the overlay so that show and hide can find it in the container without holding a
	 * reference to it.
	 */
	private static final String PROGRESS_TAG = "wiyun_progress";

	/**
	 * Paths of the images being downloaded now.
	 */
	private static final Set<String> downloading = new HashSet<String>();

	/**
	 * Covers the container with a spinner that takes the touches until hideProgress.
	 */
	public static void showProgress(ViewGroup container) {
		// A second call while an overlay is showing adds nothing, so a single hideProgress always
		// clears it.
		if (container.findViewWithTag(PROGRESS_TAG) != null) {
			return;
		}
		FrameLayout overlay = new FrameLayout(container.getContext());
		overlay.setTag(PROGRESS_TAG);
		// Clickable so the overlay takes the touches instead of passing them to the views beneath
		// it; the colour is black at half alpha.
		overlay.setClickable(true);
		overlay.setBackgroundColor(0x80000000);
		overlay.addView(new ProgressBar(container.getContext()), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Added as the last child, so it draws over the container's other children.
		container.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static void hideProgress(ViewGroup container) {
		View overlay = container.findViewWithTag(PROGRESS_TAG);
		if (overlay != null) {
			container.removeView(overlay);
		}
	}

	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * An OK / Cancel alert; either action may be null.
	 */
	public static void showConfirmAlert(Activity activity, int titleId, int messageId, Runnable onOk, Runnable onCancel) {
		// onCancel runs both for the Cancel button and when the alert is cancelled, for example
		// with back.
		new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, run(onOk))
				.setNegativeButton(android.R.string.cancel, run(onCancel))
				.setOnCancelListener(cancel(onCancel)).show();
	}

	public static void showErrorAlert(Activity activity, Response response) {
		showErrorAlert(activity, response, null, null);
	}

	/**
	 * Shows the error text that a failed response carries as its data.
	 */
	public static void showErrorAlert(Activity activity, Response response, Runnable onOk, Runnable onCancel) {
		// String.valueOf shows "null" when the response carries no data. OK runs onOk, and
		// cancelling the alert runs onCancel.
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(String.valueOf(response.data))
				.setPositiveButton(android.R.string.ok, run(onOk))
				.setOnCancelListener(cancel(onCancel)).show();
	}

	public static void showInfoAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Wraps an optional action, so a null action makes its button just close the alert.
	 */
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

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * 2 to 20 letters, digits or underscores.
	 */
	public static boolean isValidUsername(String username) {
		// The pattern must match the whole string, so "ab" passes while "a", or a name containing
		// a space, fails.
		return username.matches("[A-Za-z0-9_]{2,20}");
	}

	public static byte[] encode(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The number in the text, or 0 when there is none.
	 */
	public static int parseInt(String text) {
		try {
			// Null text and out-of-range numbers also throw NumberFormatException, so they give 0
			// as well.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The image stored as prefix + id in the download folder, from the cache (keyed by its path)
	 * or the file. When there is none, or a fresh copy is asked for, it is downloaded from the url
	 * in the background, and IMAGE_DOWNLOADED announces its path.
	 */
	public static Bitmap loadBitmap(Map cache, boolean refresh, String prefix, String id, String url) {
		String path = GameSession.getPackageDownloadDir() + prefix + id;
		Bitmap bitmap = cache == null ? null : (Bitmap) cache.get(path);
		// A cache miss reads the file and caches what it decodes, so the next call for the same
		// path skips the disk.
		if (bitmap == null && new File(path).exists()) {
			bitmap = ImageManager.loadBitmapFromFile(path);
			if (bitmap != null && cache != null) {
				cache.put(path, bitmap);
			}
		}
		// The stale or null bitmap is returned at once, and the fresh image reaches screens only
		// through the broadcast. Example: refresh with a stored file returns that file's image and
		// still starts a download.
		if ((bitmap == null || refresh) && !TextUtils.isEmpty(url)) {
			download(url, path);
		}
		return bitmap;
	}

	private static void download(final String url, final String path) {
		synchronized (downloading) {
			// add returns false when the path is already downloading, so a second caller just
			// returns.
			if (!downloading.add(path)) {
				return;
			}
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse reply = ApiRequests.getHttpClient().execute(new HttpGet(url));
					if (reply.getStatusLine().getStatusCode() == 200) {
						// Writing to a .part file and then renaming it means a reader of the path
						// never sees a half-written image.
						File part = new File(path + ".part");
						OutputStream out = new FileOutputStream(part);
						try {
							reply.getEntity().writeTo(out);
						} finally {
							out.close();
						}
						part.renameTo(new File(path));
						// The broadcast comes only after the rename and carries the same path
						// loadBitmap builds, so receivers can compare it or use it as a cache key.
						GameSession.getContext().sendBroadcast(
								new Intent("com.wiyun.game.IMAGE_DOWNLOADED").putExtra("filePath", path));
					} else {
						// Consuming the body of an unsuccessful reply releases the connection for
						// reuse.
						reply.getEntity().consumeContent();
					}
				} catch (Exception e) {
					// The image stays missing; a later call tries again.
				} finally {
					// The path is removed in every outcome, so a failed download never blocks a
					// later try.
					synchronized (downloading) {
						downloading.remove(path);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The url made safe for a GET: every byte that may not stand in a URL as it is (spaces,
	 * quotes, brackets, '#', non-ASCII as UTF-8...) is percent-encoded; '%' escapes already in it
	 * are kept.
	 */
	public static String processUrl(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			// Masking turns the signed byte into 0 to 255, so UTF-8 bytes above 0x7F are escaped
			// rather than read as negative numbers.
			int c = b & 0xFF;
			// Kept as they are: printable ASCII from '!' to '~', except the listed characters.
			// Example: "a b#é" becomes "a%20b%23%C3%A9".
			if (c > ' ' && c < 0x7F && "\"<>\\^`{|}[]#".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				// %% is a literal percent sign, and %02X gives two upper-case hex digits.
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}

	/**
	 * The home's ad bar shows: the footer panel that holds it (hidden until an ad comes) shows,
	 * and the bar and the status panel beside it give it their room when they show nothing (no
	 * child visible, as the status panel once the user is logged in).
	 */
	public static void adjustPanels(View bar, View statusPanel, View footer) {
		hideIfEmpty(bar);
		hideIfEmpty(statusPanel);
		setVisibility(footer, View.VISIBLE);
	}

	private static void hideIfEmpty(View panel) {
		// A null panel, or a view that isn't a ViewGroup, is never hidden.
		if (!(panel instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) panel;
		// One visible child keeps the panel; a panel with no children at all is hidden.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
				return;
			}
		}
		panel.setVisibility(View.GONE);
	}
}
