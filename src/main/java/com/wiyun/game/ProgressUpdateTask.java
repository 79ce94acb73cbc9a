/*
 * Runnable that draws DownloadBlob's progress bar and status text from its byte counts, using the
 * bar's indeterminate mode while the total is unknown.
 */
package com.wiyun.game;

/**
 * Shows how much of DownloadBlob's blob has arrived: a share of the length when it is known, a
 * turning bar when not.
 */
final class ProgressUpdateTask implements Runnable {
    private DownloadBlob blob;

    ProgressUpdateTask(DownloadBlob blob) {
        this.blob = blob;
    }

    @Override
    public final void run() {
        // A paused download, or a total of 0 or less, shows the turning bar.
        if (blob.paused || blob.totalBytes <= 0) {
            blob.progressBar.setIndeterminate(true);
            blob.statusText.setText(StringIds.chalDownloading);
        } else {
            blob.progressBar.setIndeterminate(false);
            blob.progressBar.setMax(blob.totalBytes);
            blob.progressBar.setProgress(blob.downloadedBytes);
            // Downloaded bytes round down and the total rounds up: 1500 of 1025 gives 1 KB of 2
            // KB.
            blob.statusText.setText(String.format(blob.getString(StringIds.chalDownloadProgress),
                    blob.downloadedBytes / 1024, (blob.totalBytes + 1023) / 1024));
        }
    }
}
