/*
 * Runs on the main looper, so the animations start on the UI thread whichever thread sends the
 * messages. It reads the gallery's animation fields and indicator directly, and marks
 * animationDone false before a fade-out starts.
 */
package com.wiyun.game;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Fades the gallery's screen indicator: message 1 (some seconds after the last screen change)
 * fades it out, message 2 (a new drag while it is hidden) fades it back in.
 */
final class IndicatorHandler extends Handler {
    private FullImageGallery gallery;

    IndicatorHandler(FullImageGallery gallery) {
        super(Looper.getMainLooper());
        this.gallery = gallery;
    }

    @Override
    public void handleMessage(Message msg) {
        // Unknown message codes fall through the switch and do nothing.
        switch (msg.what) {
            case 1:
                // onDestroy drops the animations; a message left over from then does nothing.
                if (gallery.fadeOutAnimation != null) {
                    gallery.animationDone = false;
                    gallery.indicator.startAnimation(gallery.fadeOutAnimation);
                }
                break;
            case 2:
                if (gallery.fadeInAnimation != null) {
                    gallery.indicator.startAnimation(gallery.fadeInAnimation);
                }
                break;
        }
    }
}
