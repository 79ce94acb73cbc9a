/*
 * Runs the HTTP GET for the blob on its own thread and collects the whole body in memory. The
 * outcome is written to DownloadBlob with setResult before postDownloadFinished, so the screen
 * already carries its result when it closes.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.ByteArrayOutputStream;

/**
 * Downloads DownloadBlob's blob_url. The bytes become the Activity's result (RESULT_OK, extra
 * "blob"); a failed download leaves RESULT_CANCELED with the error text as extra "error". Either
 * way the screen then closes.
 */
final class BlobDownloadThread extends Thread {
    private DownloadBlob blob;

    BlobDownloadThread(DownloadBlob blob) {
        this.blob = blob;
    }

    @Override
    public void run() {
        byte[] data = null;
        try {
            HttpResponse response = ApiRequests.getHttpClient().execute(new HttpGet(blob.blobUrl));
            HttpEntity entity = response.getEntity();
            // Only status 200 reads the body; any other status drains the entity so the connection
            // is released, and leaves data null.
            if (response.getStatusLine().getStatusCode() == 200) {
                long length = entity.getContentLength();
                if (length > 0) {
                    // The reported length is narrowed to int and stored as the total the download
                    // counts against.
                    blob.totalBytes = (int) length;
                } else {
                    // Without a length there is no share to count: the bar just turns.
                    DownloadBlob.setPaused(blob);
                    blob.runOnUiThread(new ProgressUpdateTask(blob));
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // When readBody returns false, data stays null and the download ends as cancelled.
                if (blob.readBody(response, baos)) {
                    data = baos.toByteArray();
                }
            } else if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
            // Any exception, from the request or the read, ends as RESULT_CANCELED with the error
            // text.
            data = null;
        }

        if (data != null) {
            blob.setResult(Activity.RESULT_OK, new Intent().putExtra("blob", data));
        } else {
            blob.setResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("error", blob.getString(StringIds.chalBlobFailed)));
        }
        DownloadBlob.postDownloadFinished(blob);
    }
}
