/*
 * Loads one challenge through ApiRequests.getChallenge and fills the header and the opponent list
 * from the returned MatchInfo. The request goes out in onPostCreate. handle keeps only the type-48
 * reply whose timestamp equals the stored request id, and it moves all view work to the UI thread
 * with runOnUiThread. Images are drawn through ViewHelper.loadBitmap from bitmapCache.
 * IMAGE_DOWNLOADED broadcasts add newly decoded files to that cache and trigger a redraw. The
 * replay button opens DownloadBlob for a result, and onActivityResult forwards the returned bytes
 * to the game by broadcast.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.AppDefinition;
import com.wiyun.game.model.ChallengeOpponent;
import com.wiyun.game.model.MatchInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One challenge (extras app_id, challenge_id; type 48): the challenger with message, bid and
 * score, and the opponents' results. Its blob (the challenger's game data) is fetched through
 * DownloadBlob and handed to the game by the broadcast com.wiyun.game.PLAY_CHALLENGE (extras
 * app_id, challenge_id, definition_id, score, bid_point, blob), which also closes the home.
 */
public class ChallengeDetail extends ListActivity implements View.OnClickListener, ResultHandler,
        ActivityProvider {
    /**
     * Lets onActivityResult tell DownloadBlob's result from any other, which goes to the
     * superclass.
     */
    private static final int REQUEST_DOWNLOAD_BLOB = 1;

    private String appId;
    private String challengeId;
    /**
     * Id returned by getChallenge; a reply is used only when its timestamp equals this value.
     */
    private long requestId;
    /**
     * Null until the challenge arrives; onClick, onActivityResult, the image receiver and the
     * adapter all check it first.
     */
    private MatchInfo match;
    /**
     * Starts empty so the adapter can size itself before the reply; the reply replaces the list
     * rather than filling it.
     */
    private List opponents = new ArrayList();
    /**
     * Bitmaps keyed by file path; owned by this screen and recycled in onDestroy.
     */
    private final Map bitmapCache = new HashMap();

    private FrameLayout contentView;
    private ImageView iconImage;
    private TextView titleLabel;
    private ImageView avatarImage;
    private TextView nameLabel;
    private TextView messageLabel;
    private TextView bidLabel;
    private Button replayButton;

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("filePath");
            // Only files under the package download dir are taken, and a file that decodes to null
            // is dropped.
            if (path != null && path.startsWith(GameSession.getPackageDownloadDir())) {
                Bitmap bitmap = ImageManager.loadBitmapFromFile(path);
                if (bitmap != null) {
                    bitmapCache.put(path, bitmap);
                    // showImages reads match, so the header waits for it; the list is redrawn
                    // either way.
                    if (match != null) {
                        showImages();
                    }
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                }
            }
        }
    };

    public final Activity getActivity() {
        return this;
    }

    public final void handle(final Response r) {
        // Every response reaches this handler, so anything but this screen's own type-48 request
        // is ignored before any work.
        if (r.requestType == 48 && r.timestamp == requestId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The overlay goes away whether the request succeeded or failed.
                    ViewHelper.hideProgress(contentView);
                    if (r.failed) {
                        ViewHelper.showErrorAlert(ChallengeDetail.this, r);
                    } else {
                        // match and opponents are set on the UI thread before showMatch and the
                        // adapter read them.
                        match = (MatchInfo) r.data;
                        opponents = match.getOpponents();
                        showMatch();
                    }
                }
            });
        }
    }

    private void showMatch() {
        com.wiyun.game.model.ChallengeDetail challenge = match.getDetail();
        titleLabel.setText(match.getSummary().getName());
        nameLabel.setText(challenge.getUsername());
        messageLabel.setText(challenge.getMessage());
        bidLabel.setText(ChallengeList.bidAndScore(this, challenge));
        // The replay button shows only when the challenge has a blob and its blob URL is
        // non-empty, because onClick sends that URL to DownloadBlob.
        replayButton.setVisibility(challenge.hasBlob() && !TextUtils.isEmpty(challenge.getBlob()) ? View.VISIBLE
                : View.GONE);
        showImages();
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private void showImages() {
        AppDefinition definition = match.getSummary();
        com.wiyun.game.model.ChallengeDetail challenge = match.getDetail();
        // Icon keyed by def_ plus the definition id and avatar by p_ plus the user id; this runs
        // again each time a download lands.
        iconImage.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "def_", definition.getId(),
                definition.getIcon()));
        avatarImage.setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false, "p_", challenge.getUserId(),
                challenge.getAvatar()));
    }

    /**
     * DownloadBlob's result: the blob's bytes, or the reason it failed (none when the user
     * cancelled).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_DOWNLOAD_BLOB) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null && match != null) {
            byte[] blob = data.getByteArrayExtra("blob");
            com.wiyun.game.model.ChallengeDetail challenge = match.getDetail();
            Intent intent = new Intent("com.wiyun.game.PLAY_CHALLENGE");
            // Restricting the broadcast to this app's package keeps the blob inside the app.
            intent.setPackage(getPackageName());
            intent.putExtra("app_id", appId);
            intent.putExtra("challenge_id", challenge.getRecordId());
            intent.putExtra("definition_id", match.getSummary().getId());
            // Score and bid come from the challenger's detail, so the game can compare against
            // them.
            intent.putExtra("score", challenge.getScore());
            intent.putExtra("bid_point", challenge.getBidPoint());
            intent.putExtra("blob", blob);
            sendBroadcast(intent);
            // A missing blob extra reports 0 bytes rather than failing.
            Toast.makeText(this, String.format(getString(StringIds.chalBlobReceived), blob == null ? 0 : blob.length),
                    Toast.LENGTH_SHORT).show();
        } else if (data != null && data.hasExtra("error")) {
            Toast.makeText(this, data.getStringExtra("error"), Toast.LENGTH_SHORT).show();
        }
    }

    public void onClick(View v) {
        // Clicks before the challenge arrives are ignored.
        if (v.getId() == ViewIds.actionButton && match != null) {
            Intent intent = new Intent(this, DownloadBlob.class);
            intent.putExtra("blob_url", match.getDetail().getBlob());
            // Opened for a result, so the bytes come back through onActivityResult with
            // REQUEST_DOWNLOAD_BLOB.
            GameSession.navigator.openForResult(this, intent, REQUEST_DOWNLOAD_BLOB);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.challengeDetail);

        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        challengeId = intent.getStringExtra("challenge_id");

        // The window's content frame hosts the progress overlay for the whole screen.
        contentView = (FrameLayout) findViewById(android.R.id.content);
        iconImage = (ImageView) findViewById(ViewIds.icon);
        titleLabel = (TextView) findViewById(ViewIds.titleText);
        avatarImage = (ImageView) findViewById(ViewIds.avatar_image);
        nameLabel = (TextView) findViewById(ViewIds.name_text);
        messageLabel = (TextView) findViewById(ViewIds.message_text);
        bidLabel = (TextView) findViewById(ViewIds.point_text);
        replayButton = (Button) findViewById(ViewIds.actionButton);
        replayButton.setOnClickListener(this);

        // The receiver and the result handler are registered here and removed in onDestroy; the
        // two pairs must stay matched.
        registerReceiver(imageReceiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
        EventDispatcher.getInstance().addResultHandler(this);
        // The adapter exists before the request, but it shows no rows until match is set.
        setListAdapter(new OpponentAdapter());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sent once the views exist, so the overlay has a frame; the returned id is what handle
        // matches.
        ViewHelper.showProgress(contentView);
        requestId = ApiRequests.getChallenge(appId, challengeId);
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached first, so the list stops drawing bitmaps that are about to be
        // recycled.
        setListAdapter(null);
        ViewHelper.hideProgress(contentView);
        // Unregistering before recycling stops new bitmaps from entering the cache mid-loop.
        unregisterReceiver(imageReceiver);
        EventDispatcher.getInstance().removeResultHandler(this);
        for (Bitmap b : (Collection<Bitmap>) bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
        super.onDestroy();
    }

    /**
     * The opponents: avatar, name, and whether they played (score, result), refused or not yet;
     * one message row when there are none.
     */
    private final class OpponentAdapter extends BaseAdapter {
        public int getCount() {
            // Before the challenge arrives the list is empty, without its message.
            return match == null ? 0 : Math.max(1, opponents.size());
        }

        public Object getItem(int position) {
            // Null for the no-opponents message row, where position 0 holds no opponent.
            return position < opponents.size() ? opponents.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends on the whole list, not the position. All rows are opponents or the
            // single message, so a recycled view always has the matching layout.
            return opponents.isEmpty() ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are display only, so clicks do nothing.
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
            if (opponents.isEmpty()) {
                // Safe to reuse convertView, because getItemViewType gives it the message layout
                // too.
                View row = convertView != null ? convertView
                        : inflater.inflate(LayoutIds.chalMessageRow, parent, false);
                ((TextView) row.findViewById(ViewIds.text1)).setText(StringIds.chalNoOpponents);
                return row;
            }

            View row = convertView != null ? convertView : inflater.inflate(LayoutIds.challengeListRow, parent, false);
            ChallengeOpponent opponent = (ChallengeOpponent) opponents.get(position);
            ((ImageView) row.findViewById(ViewIds.icon)).setImageBitmap(ViewHelper.loadBitmap(bitmapCache, false,
                    "p_", opponent.getUserId(), opponent.getAvatar()));
            ((TextView) row.findViewById(ViewIds.text1)).setText(opponent.getUsername());
            // Status: 0 not played yet, 1 played, 2 refused.
            String state;
            // For example, status 1 with result 2 shows the played format with the formatted score
            // and the lost text.
            if (opponent.getStatus() == 1) {
                state = String.format(getString(StringIds.chalPlayedFormat),
                        GameSession.formatScore(opponent.getScore()),
                        ChallengeList.resultText(ChallengeDetail.this, opponent.getResult()));
            } else if (opponent.getStatus() == 2) {
                state = getString(StringIds.chalRefused);
            } else {
                state = getString(StringIds.chalNotPlayed);
            }
            ((TextView) row.findViewById(ViewIds.text2)).setText(state);
            // The shared challenge row has a third line that only ChallengeList fills.
            row.findViewById(ViewIds.text3).setVisibility(View.GONE);
            return row;
        }
    }
}
