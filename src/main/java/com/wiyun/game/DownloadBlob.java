/*
 * Screen that shows progress for a background download of the URL in the blob_url extra.
 * onPostCreate starts BlobDownloadThread on a low-priority daemon thread. readBody copies an HTTP
 * response body into a buffer, counts the bytes and posts progress tasks to the UI thread. It
 * stops early once the user cancels or the activity is destroyed.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class DownloadBlob extends Activity implements View.OnClickListener {

  String blobUrl;
  int totalBytes;
  int downloadedBytes;
  TextView statusText;
  ProgressBar progressBar;
  private boolean finished;
  private boolean cancelled;
  boolean paused;

  /**
   * Returns true only when the stream reaches its end. It returns false when there is no content,
   * when a read throws, or when finished or cancelled is seen between chunks. An IOException from
   * getContent itself is not caught and propagates to the caller.
   */
  final boolean readBody(HttpResponse response,
      ByteArrayOutputStream baos) throws IOException {
    final byte[] buf = new byte[4096];
    // read starts at 0, so the first pass writes nothing and posts a zero-byte progress update
    // before the first real read.
    int read = 0;
    boolean success = true;
    final InputStream content = response.getEntity().getContent();
    if (content != null) {
      try {
        do {
          baos.write(buf, 0, read);
          if (finished || cancelled) {
            return false;
          }
          // While paused, chunks are still buffered but no longer counted or reported.
          if (!paused) {
            downloadedBytes += read;
            runOnUiThread(new ProgressUpdateTask(this));
          }
          read = content.read(buf);
        } while (read != -1);
      } catch (Exception e) {
        success = false;
      }
    } else {
      success = false;
    }

    return success;
  }

  static void setPaused(DownloadBlob blob) {
    blob.paused = true;
  }

  static void postDownloadFinished(DownloadBlob blob) {
    blob.runOnUiThread(new DownloadFinishedTask(blob));
  }

  public void onClick(View v) {
    if (v.getId() == ViewIds.button_1) {
      // Makes readBody stop at its next chunk, then closes the screen.
      cancelled = true;
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.download_blob);

    blobUrl = getIntent().getStringExtra("blob_url");

    progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
    statusText = (TextView) findViewById(ViewIds.label);

    ((Button) findViewById(ViewIds.button_1)).setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    // Lets a running readBody stop at its next chunk.
    finished = true;
    super.onDestroy();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    final Thread t = new BlobDownloadThread(this);
    // A daemon thread does not keep the process alive. It starts after onCreate has read blobUrl
    // and bound the views.
    t.setDaemon(true);
    t.setName("Blob Download Thread");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }
}
