package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.DownloadLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app detail activity
 * 
 */
public class AppDetail extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ResultHandler {
	FrameLayout contentFrame;
    private String appId;
	private long requestId;
	private ImageView iconView;
	TextView nameView;
	TextView developerView;
	TextView priceView;
	TextView descriptionView;
	TextView updateNotesView;
	View screenshotsSection;
	View notesSection;
	private LinearLayout linksContainer;
	Gallery screenshotGallery;
	com.wiyun.game.model.AppDetail appInfo;
	Map imageCache;
	private boolean hasMarket;

	/**
	 * Inflates a one-line message row, used for the installed, no-links and not-for-Android
	 * messages.
	 */
	private View createMessageRow(String text) {
		View row = LayoutInflater.from(this).inflate(LayoutIds.message_row, null);
		((TextView) row.findViewById(ViewIds.text1)).setText(text);
		return row;
	}

	/**
	 * Fetches through ViewHelper.loadBitmap with imageCache, the "app_" prefix and the app id.
	 */
	final void loadIcon() {
		iconView.setImageBitmap(ViewHelper.loadBitmap(imageCache, false,
				"app_", appInfo.getAppId(), appInfo.getAppIcon()));
	}

	final void rebuildLinks() {
		// Clearing first lets rebuildLinks run again without duplicating rows.
		linksContainer.removeAllViews();
		boolean installed = false;
		PackageManager pm = getPackageManager();
		// A package that is not installed throws NameNotFoundException, which leaves installed
		// false. An empty package id skips the lookup.
		try {
			if (!TextUtils.isEmpty(appInfo.getPackageId())
					&& pm.getPackageInfo(appInfo.getPackageId(), 0) != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		if (installed) {
			View row = createMessageRow(String.format(
					getString(StringIds.app_installed), appInfo
							.getAppName()));
			linksContainer.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			// Three outcomes: an installed message, one row per usable Android link, or a
			// not-for-Android message.
			if (appInfo.supportsAndroid()) {
				int rows = 0;
				boolean divider = false;
				for (DownloadLink link : (List<DownloadLink>) appInfo.getDownloads()) {
					// Only links whose platform is exactly "android" are shown.
					if ("android".equals(link.getPlatform())) {
						if (!hasMarket && link.getUrl().startsWith("market://")) {
							continue;
						}
						// A divider goes between link rows but not before the first one.
						if (divider) {
							View div = new View(this);
							div.setBackgroundResource(DrawableIds.divider);
							linksContainer.addView(div, new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
						}
						View container = LayoutInflater.from(this).inflate(
								LayoutIds.download_link_row, null);
						TextView marketName = (TextView) container
								.findViewById(ViewIds.text1);
						TextView linkName = (TextView) container
								.findViewById(ViewIds.text2);
						TextView linkNote = (TextView) container
								.findViewById(ViewIds.text3);
						ImageView linkImg = ((ImageView) container
								.findViewById(ViewIds.icon));
						marketName
								.setText(String.format(
										getString(StringIds.download_from_market),
										link.getMarketName()));
						if (TextUtils.isEmpty(link.getName())) {
							linkName.setVisibility(View.GONE);
						} else {
							linkName.setVisibility(View.VISIBLE);
							linkName.setText(link.getName());
						}
						if (TextUtils.isEmpty(link.getNote())) {
							linkNote.setVisibility(View.GONE);
						} else {
							linkNote.setVisibility(View.VISIBLE);
							linkNote.setText(link.getNote());
						}
						// Market icons are looked up with the "mrk_" prefix and the market name; the
						// app icon uses "app_" and the app id.
						linkImg.setImageBitmap(ViewHelper.loadBitmap(imageCache,
								false, "mrk_", link.getMarketName(), link.getIcon()));
						container.setOnClickListener(this);
						// The tag lets onClick recover which link the row stands for.
						container.setTag(link);
						linksContainer.addView(container,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
						divider = true;
						++rows;
					}
				}
				if (rows == 0) {
					View row = createMessageRow(getString(StringIds.no_download_links));
					linksContainer.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			} else {
				View row = createMessageRow(String.format(
						getString(StringIds.app_not_for_android), appInfo
								.getAppName()));
				linksContainer.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	// Fills the views from the loaded app info
	static void showAppInfo(final AppDetail detail) {
		// Does nothing until a type 68 response has set appInfo.
		if (detail.appInfo != null) {
			detail.nameView.setText(detail.appInfo.getAppName());
			detail.developerView.setText(String.format(
					detail.getString(StringIds.developer_format),
					detail.appInfo.getSeller()));
			// A price of 0 or less shows the free label. "rmb" shows e.g. 6.0 as "¥6.00" and "usd"
			// shows "$6.00", while any other unit hides the price.
			if (detail.appInfo.getPrice() <= 0.0F) {
				detail.priceView.setVisibility(View.VISIBLE);
				detail.priceView.setText(StringIds.free);
			} else if ("rmb".equals(detail.appInfo.getPriceUnit())) {
				detail.priceView.setVisibility(View.VISIBLE);
				detail.priceView.setText(String.format("\u00a5%.02f",
						Float.valueOf(detail.appInfo.getPrice())));
			} else if ("usd".equals(detail.appInfo.getPriceUnit())) {
				detail.priceView.setVisibility(View.VISIBLE);
				detail.priceView.setText(String.format("$%.02f",
						Float.valueOf(detail.appInfo.getPrice())));
			} else {
				detail.priceView.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(detail.appInfo.getDescription())) {
				detail.descriptionView.setVisibility(View.GONE);
			} else {
				detail.descriptionView.setVisibility(View.VISIBLE);
				detail.descriptionView.setText(detail.appInfo.getDescription());
			}
			detail.loadIcon();
			detail.rebuildLinks();
			// The gallery adapter is refreshed only when there are screenshots to show.
			if (detail.appInfo.getScreenshots().isEmpty()) {
				detail.screenshotsSection.setVisibility(View.GONE);
			} else {
				detail.screenshotsSection.setVisibility(View.VISIBLE);
				((BaseAdapter) detail.screenshotGallery.getAdapter())
						.notifyDataSetChanged();
			}
			if (TextUtils.isEmpty(detail.appInfo.getUpdateNotes())) {
				detail.notesSection.setVisibility(View.GONE);
			} else {
				detail.notesSection.setVisibility(View.VISIBLE);
				detail.updateNotesView.setText(detail.appInfo.getUpdateNotes());
			}
		}
	}

	@Override
	public final void handle(final Response response) {
		switch (response.requestType) {
		case 68: {
			// Replies to a request other than the latest are ignored.
			if (response.timestamp != requestId) {
				break;
			}
			if (response.failed) {
				runOnUiThread(new AppDetailFailedTask(this, response));
				return;
			}
			appInfo = (com.wiyun.game.model.AppDetail) response.data;
			runOnUiThread(new AppDetailLoadedTask(this));
		}
			break;
		}
	}

	@Override
	public void onClick(final View v) {
		// Only link rows register this listener, so the tag is always a DownloadLink.
		DownloadLink link = (DownloadLink) v.getTag();
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link.getUrl()));
		// When no installed app can handle the URL, the RuntimeException, which covers
		// ActivityNotFoundException, is turned into a toast naming the market.
		try {
			startActivity(intent);
		} catch (final RuntimeException e) {
			Toast.makeText(
					AppDetail.this,
					String.format(getString(StringIds.cannot_open_market),
							link.getMarketName()), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.app_detail);
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		setTitle(intent.getStringExtra("app_name"));
		imageCache = new HashMap();
		final IntentFilter filter = new IntentFilter(
				"com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);
		EventDispatcher.getInstance().addResultHandler(this);
		PackageManager pm = getPackageManager();
		try {
			// hasMarket stays false when the market package is missing, because the lookup throws.
			hasMarket = pm.getPackageGids("com.android.vending") != null;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		iconView = (ImageView) findViewById(ViewIds.icon);
		nameView = (TextView) findViewById(ViewIds.text1);
		developerView = (TextView) findViewById(ViewIds.text2);
		priceView = (TextView) findViewById(ViewIds.text3);
		descriptionView = (TextView) findViewById(ViewIds.text4);
		updateNotesView = (TextView) findViewById(ViewIds.text5);
		screenshotsSection = findViewById(ViewIds.screenshots_panel);
		notesSection = findViewById(ViewIds.notes_panel);
		linksContainer = (LinearLayout) findViewById(ViewIds.links_panel);
		screenshotGallery = (Gallery) findViewById(ViewIds.gallery);
		screenshotGallery.setAdapter(new ScreenshotAdapter(this));
		screenshotGallery.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		ViewHelper.hideProgress(contentFrame);
		// The gallery is detached before its bitmaps are recycled below.
		screenshotGallery.setAdapter(null);
		unregisterReceiver(imageReceiver);
		EventDispatcher.getInstance().removeResultHandler(this);
		for (final Bitmap bmp : (Collection<Bitmap>) imageCache.values()) {
			if ((bmp != null) && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		imageCache.clear();
		super.onDestroy();
	}

	@Override
	public void onItemClick(final AdapterView parent, final View v,
			final int position, final long id) {
		if (parent == screenshotGallery) {
			Intent intent = new Intent(AppDetail.this,
					FullImageGallery.class);
			// The cast requires getScreenshots to return an ArrayList at runtime, which putExtra
			// can pass as a Serializable.
			intent.putExtra("screenshots",
					(ArrayList) appInfo.getScreenshots());
			intent.putExtra("start", position);
			intent.putExtra("app_id", appInfo.getAppId());
			startActivity(intent);
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewHelper.showProgress(contentFrame);
		requestId = ApiRequests.getApp(appId);
	}

	private BroadcastReceiver imageReceiver = new AppDetailImageReceiver(this);
}
