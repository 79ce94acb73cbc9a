/*
 * Feeds AppDetail's gallery with screenshot thumbnails, read on every call from the detail's
 * appInfo. Each new ImageView gets a fixed dp size and a placeholder background once. The bitmap
 * is reset on every bind, because the view may be a recycled one.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.wiyun.game.model.ImageSet;

import java.util.Collections;
import java.util.List;

/**
 * The small screenshots of the app detail's gallery; a tap opens the big ones.
 */
final class ScreenshotAdapter extends BaseAdapter {
	private AppDetail detail;

	ScreenshotAdapter(AppDetail detail) {
		this.detail = detail;
	}

	private List screenshots() {
		// Until appInfo arrives the gallery has no items.
		return detail.appInfo == null ? Collections.EMPTY_LIST : detail.appInfo.getScreenshots();
	}

	public int getCount() {
		return screenshots().size();
	}

	public Object getItem(int position) {
		return screenshots().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			// Density turns dp into pixels: at 1.5 the view is 150 x 225 px.
			float density = detail.getResources().getDisplayMetrics().density;
			view = new ImageView(detail);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setBackgroundResource(DrawableIds.appsIconPlaceholder);
			// Screenshots are mostly upright: 100 x 150 dp, the gallery's height.
			view.setLayoutParams(new Gallery.LayoutParams((int) (100 * density), (int) (150 * density)));
		}
		// The item is an ImageSet; only its small image is shown here.
		ImageSet set = (ImageSet) getItem(position);
		// Keyed like the big ones of FullImageGallery: app id, '.', index.
		view.setImageBitmap(ViewHelper.loadBitmap(detail.imageCache, false, "sscr_",
				detail.appInfo.getAppId() + '.' + position, set.getSmall()));
		return view;
	}
}
