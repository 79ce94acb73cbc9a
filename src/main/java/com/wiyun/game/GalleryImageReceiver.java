/*
 * Callback for a downloaded full-size screenshot. It caches the bitmap by file path, then finds
 * every shown screen whose key matches the file, puts the bitmap in its image view and hides its
 * loading view.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;
import java.util.Set;

/**
 * Shows a big screenshot of the gallery on its screen once it is downloaded.
 */
final class GalleryImageReceiver extends ImageReceiver {
    private FullImageGallery gallery;

    GalleryImageReceiver(FullImageGallery gallery) {
        this.gallery = gallery;
    }

    @Override
    void onImage(String filePath, Bitmap bitmap) {
        gallery.bitmapCache.put(filePath, bitmap);
        // The screens' keys are what the gallery stores its big images under, after the "bscr_"
        // prefix.
        for (Map.Entry entry : (Set<Map.Entry>) gallery.screenViews.entrySet()) {
            // A file matches when it equals the download folder plus "bscr_" plus the screen's
            // key. All screens that share a key get the image.
            if (filePath.equals(GameSession.getPackageDownloadDir() + "bscr_" + entry.getKey())) {
                View view = (View) entry.getValue();
                ((ImageView) view.findViewById(ViewIds.image)).setImageBitmap(bitmap);
                view.findViewById(ViewIds.loading).setVisibility(View.GONE);
            }
        }
    }
}
