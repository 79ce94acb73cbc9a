/*
 * Holds one ad's fields as fetchAd fills them from the server reply, including decoded bitmaps
 * that callers must release with recycleBitmaps. Two ads are equal when publisherId and siteId
 * match. hashCode uses publisherId alone, which keeps equal ads in the same bucket.
 */
package com.wiyun.game.ad;

import android.graphics.Bitmap;

final class AdInfo {
	String publisherId;
	String siteId;
	int adType;
	String referralId;
	String adSlotId;
	String text;
	String shortText;
	String subtitle;
	String backgroundImageUrl;
	int backgroundColor;
	int width;
	int height;
	String clickUrl;
	String clickTarget;
	String mimeType;
	int textColor;
	float textSize = 13;
	String imageUrl;
	Bitmap backgroundBitmap;
	Bitmap imageBitmap;

	/**
	 * Recycles each bitmap at most once and drops both references, so a second call does nothing
	 * more.
	 */
	public final void recycleBitmaps() {
		if (this.imageBitmap != null && !this.imageBitmap.isRecycled()) {
			this.imageBitmap.recycle();
		}
		this.imageBitmap = null;
		if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
			this.backgroundBitmap.recycle();
		}
		this.backgroundBitmap = null;
	}

	@Override
	public final boolean equals(Object obj) {
		// Dereferences publisherId and siteId without a null check; fetchAd sets both to non-empty
		// strings before returning an ad.
		return obj instanceof AdInfo ? (((AdInfo) obj).publisherId.equals(this.publisherId) && ((AdInfo) obj).siteId
				.equals(this.siteId)) : super.equals(obj);
	}

	@Override
	public final int hashCode() {
		return this.publisherId.hashCode();
	}
}
