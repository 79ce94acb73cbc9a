/*
 * Posted when DownloadBlob's download is over; it closes that screen.
 */
package com.wiyun.game;

/**
 * DownloadBlob's download ended and its result is set: the screen closes, unless the user already
 * closed it.
 */
final class DownloadFinishedTask implements Runnable {
    private DownloadBlob blob;

    DownloadFinishedTask(DownloadBlob blob) {
        this.blob = blob;
    }

    @Override
    public final void run() {
        // finish is asked for only once: a screen that is already closing is left alone.
        if (!blob.isFinishing()) {
            blob.finish();
        }
    }
}
