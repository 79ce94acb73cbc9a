/*
 * Lets the user replace or remove their profile portrait from a three-row list. toActionCode turns
 * a row click into an action code. The first two rows launch the camera or an image picker for a
 * result, and the third asks the server to remove the portrait. onActivityResult compresses the
 * returned bitmap to PNG and uploads it. Both server calls report back through handle, and the
 * activity receives them only between its registration in onCreate and its removal in onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.event.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ChangeMyPortrait extends ListActivity
    implements ActivityProvider, ResultHandler {

  FrameLayout rootLayout;

  /**
   * Returns null for a null bitmap or when the stream reports an IOException, and onActivityResult
   * skips the upload on null.
   */
  private static byte[] toPngBytes(Bitmap b) {
    if (b != null) {
      // Sets the initial buffer capacity to the raw size at 4 bytes per pixel, so a 128 by 128
      // bitmap gives 65536 bytes and the compressed output seldom needs the buffer to grow.
      final int size = b.getWidth() * b.getHeight() * 4;
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
      try {
        // PNG is lossless, so the quality value 100 does not change the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, baos);
        baos.flush();
        baos.close();
        return baos.toByteArray();
      } catch (IOException e) {
        Log.w("WiYun", "unable to compress bitmap to png data");
        return null;
      }
    } else {
      return null;
    }
  }

  // Maps a list position to the action it triggers.
  static int toActionCode(int position) {
    // Any position past the three rows yields -1, which matches no case in onListItemClick, so
    // such a click does nothing.
    switch (position) {
    case 0:
      return 1;
    case 1:
      return 2;
    case 2:
      return 3;
    default:
      return -1;
    }
  }

  /**
   * Acts only on request types 19 (upload) and 20 (removal). Each outcome goes through
   * runOnUiThread, so the Response may arrive on any thread. On success, refreshUser is called for
   * the session user before the UI task is queued.
   */
  public final void handle(Response response) {
    switch (response.requestType) {
    case 19:
      if (response.failed) {
        runOnUiThread(new PortraitUploadFailedTask(this, response));
      } else {
        ApiRequests.refreshUser(GameSession.getUserId());
        runOnUiThread(new PortraitUploadedTask(this));
      }
      break;
    case 20:
      if (response.failed) {
        runOnUiThread(new PortraitRemoveFailedTask(this, response));
      } else {
        ApiRequests.refreshUser(GameSession.getUserId());
        runOnUiThread(new PortraitRemovedTask(this));
      }
      break;
    }
  }

  public final Activity getActivity() {
    return this;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    switch (toActionCode(position)) {
    case 1: {
      // Uses request code 2. With no output location given, the camera returns a small bitmap in
      // the "data" extra, which is what onActivityResult reads.
      final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      GameSession.navigator.openForResult(this, intent, 2);
      break;
    }
    case 2: {
      // Uses request code 1. The extras ask the picker for a square crop scaled to 128 by 128 and
      // returned inline as "data", the same extra the camera path yields.
      final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
      intent.setType("image/*");
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", 1);
      intent.putExtra("aspectY", 1);
      intent.putExtra("outputX", 128);
      intent.putExtra("outputY", 128);
      intent.putExtra("noFaceDetection", true);
      intent.putExtra("return-data", true);
      GameSession.navigator.openForResult(this, intent, 1);
      break;
    }
    case 3:
      // Shows progress before the request goes out; onDestroy hides it if it is still showing.
      ViewHelper.showProgress(rootLayout);
      ApiRequests.removePortrait();
      break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both request codes share one path because both launches deliver the bitmap in the "data"
    // extra. A cancelled pick, missing extras or a failed compression leave the screen unchanged
    // and show no progress.
    switch (requestCode) {
    case 1:
    case 2:
      if (resultCode == RESULT_OK) {
        final Bundle extras = data.getExtras();
        if (extras != null) {
          final Bitmap b = (Bitmap) extras.getParcelable("data");
          final byte[] bytes = toPngBytes(b);
          if (bytes != null) {
            ViewHelper.showProgress(rootLayout);
            ApiRequests.uploadPortrait(bytes);
          }
        }
      }
      break;

    default:
      // Any other request code gets the default handling.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.change_my_portrait);
    // Registers before any request can be issued, so no result is missed; onDestroy removes the
    // handler again.
    EventDispatcher.getInstance().addResultHandler(this);
    rootLayout = (FrameLayout) findViewById(android.R.id.content);
    setListAdapter(new ChangeMyPortraitAdapter(this));
  }

  @Override
  protected void onDestroy() {
    // Detaches the adapter, hides any progress overlay, then unregisters so late responses no
    // longer reach the destroyed activity.
    setListAdapter(null);
    ViewHelper.hideProgress(rootLayout);
    EventDispatcher.getInstance().removeResultHandler(this);
    super.onDestroy();
  }
}
