/*
 * Full-screen pager over the screenshot ImageSets passed in the "screenshots" extra, opened at the
 * "start" index. setupViews grows the workspace, inflates one item view per screen, tags it with
 * its ImageSet and records it in screenViews under the key appId plus "." plus its index.
 * onPostCreate loads each item's big image through ViewHelper.loadBitmap into bitmapCache, showing
 * the loading view where no bitmap is available yet, and a receiver for the IMAGE_DOWNLOADED
 * broadcast is kept registered meanwhile. Scroll and screen-change callbacks send messages to
 * hideHandler, and two 300 ms alpha animations fade the screen indicator; onDestroy releases the
 * workspace, unregisters the receiver and recycles the cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.wiyun.game.model.ImageSet;
import com.wiyun.game.widget.CellLayout;
import com.wiyun.game.widget.ScreenIndicatorView;
import com.wiyun.game.widget.Workspace;
import com.wiyun.game.widget.WorkspaceListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullImageGallery extends Activity
        implements View.OnLongClickListener, Animation.AnimationListener, WorkspaceListener {
    private List screenshots;
    private int startIndex;
    private String appId;
    private Workspace workspace;
    ScreenIndicatorView indicator;
    /**
     * Item views keyed by appId, a dot and the screen index; onPostCreate passes each key to
     * ViewHelper.loadBitmap.
     */
    Map screenViews;
    Map bitmapCache;
    Animation fadeOutAnimation;
    Animation fadeInAnimation;
    /**
     * Starts true in onCreate; the fade-in's end sets it true again.
     */
    boolean animationDone;
    private Handler hideHandler = new IndicatorHandler(this);
    private BroadcastReceiver downloadReceiver = new GalleryImageReceiver(this);

    private void setupViews() {
        this.workspace = (Workspace)this.findViewById(ViewIds.workspace);
        this.indicator = (ScreenIndicatorView)this.findViewById(ViewIds.screenIndicator);
        this.workspace.setScreenIndicator(this.indicator);
        this.workspace.addListener(this);
        // Adds screenshots.size() - 1 screens; the next loop reads screenshots.get(j) for every
        // workspace child, so the child count must not exceed the screenshot count.
        for (int i = this.screenshots.size() - 1; i > 0; --i) {
            this.workspace.addScreen();
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        for (int childCount = this.workspace.getChildCount(), j = 0; j < childCount; ++j) {
            final View itemView = inflater.inflate(LayoutIds.fullImageItem, null);
            final CellLayout layout = this.workspace.getScreen(j);
            layout.setOnLongClickListener(this);
            layout.addView(itemView);
            itemView.setTag(this.screenshots.get(j));
            final StringBuilder sb = new StringBuilder();
            // With app id "x", screen 2 gets the key "x.2".
            sb.append(this.appId).append('.').append(j);
            this.screenViews.put(sb.toString(), itemView);
        }
        this.workspace.setCurrentScreen(this.startIndex);
    }

    @Override
    public final void onScrollStarted() {
        // Acts only while the indicator is faded out or fading: animationDone turns false when the
        // fade-out starts and true again only when the fade-in ends, since only the fade-in has a
        // listener.
        if (!this.animationDone) {
            this.indicator.clearAnimation();
            this.hideHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void onScreenChanged(final int screen) {
        // Removing the pending message first restarts the 3-second delay, so only the last screen
        // change in a burst sends message 1.
        this.hideHandler.removeMessages(1);
        this.hideHandler.sendEmptyMessageDelayed(1, 3000L);
    }

    @Override
    public final void onScreenChanging(final int screen) {
    }

    public void onAnimationEnd(final android.view.animation.Animation animation) {
        this.animationDone = true;
    }

    public void onAnimationRepeat(final android.view.animation.Animation animation) {
    }

    public void onAnimationStart(final android.view.animation.Animation animation) {
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Both must be set before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(LayoutIds.fullImageGallery);
        final Intent intent = this.getIntent();
        this.screenshots = (List)intent.getSerializableExtra("screenshots");
        this.startIndex = intent.getIntExtra("start", 0);
        this.appId = intent.getStringExtra("app_id");
        this.screenViews = new HashMap();
        this.bitmapCache = new HashMap();
        this.animationDone = true;
        (this.fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f)).setDuration(300L);
        this.fadeOutAnimation.setFillAfter(true);
        (this.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f)).setDuration(300L);
        this.fadeInAnimation.setFillAfter(true);
        // Only the fade-in gets this activity as listener, so onAnimationEnd runs for it alone.
        this.fadeInAnimation.setAnimationListener(this);
        // Registered before the views are built so no download broadcast is missed; unregistered
        // in onDestroy.
        this.registerReceiver(this.downloadReceiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
        this.setupViews();
    }

    protected void onDestroy() {
        this.workspace.release();
        this.fadeInAnimation = null;
        this.fadeOutAnimation = null;
        this.unregisterReceiver(this.downloadReceiver);
        GameSession.releaseImages();
        // Null or already recycled bitmaps are skipped.
        final Iterator iterator = bitmapCache.values().iterator();
        while (iterator.hasNext()) {
            final Bitmap bitmap = (Bitmap)iterator.next();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        super.onDestroy();
    }

    public boolean onLongClick(final View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        // Screens are visited in HashMap order; each uses the ImageSet tagged on it in setupViews.
        for (Map.Entry entry : (Set<Map.Entry>)screenViews.entrySet()) {
            final View view = (View)entry.getValue();
            final ImageSet set = (ImageSet)view.getTag();
            final ImageView imageView = (ImageView)view.findViewById(ViewIds.image);
            final Bitmap bitmap = ViewHelper.loadBitmap(bitmapCache, false, "bscr_",
                (String)entry.getKey(), set.getBig());
            imageView.setImageBitmap(bitmap);
            // A null bitmap means the image is not available yet, so the loading view stays
            // visible.
            view.findViewById(ViewIds.loading).setVisibility((bitmap == null) ? View.VISIBLE : View.GONE);
        }
    }

    public boolean onSearchRequested() {
        return false;
    }
}
