/*
 * Full-screen stream player. An intent supplies a list of URLs and a title, the list is widened
 * into candidate sources, and ExoPlayer tries them one at a time, moving to the next on each
 * playback error. When all candidates fail, it hands the first raw URL to an external player app.
 * The shared state is currentUrlIdx, urls and player: handleIntent resets them, startPlayback
 * replaces the player, and the error listener advances the index. A HUD overlay reports each state
 * and hides itself after four seconds only once playing. Remote keys and ACTION_CONTROL broadcasts
 * carrying a cmd extra can also control playback.
 */
package com.torritor.tvreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import app.collections.CollectionHelpers;
import app.collections.EmptyLists;
import app.collections.Lists;

import java.util.LinkedHashSet;
import java.util.List;

import app.checks.NullChecks;
import app.text.BlankCheckKt;
import app.text.TextUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PlayerActivity extends AppCompatActivity {
    /**
     * Broadcast action the control receiver listens for; its cmd extra may be play_new, play_pause
     * or stop.
     */
    public static final String ACTION_CONTROL = "com.torritor.tvreceiver.PLAYER_CONTROL";
    public static final Companion Companion = new Companion(null);
    /**
     * Index into urls of the source being tried; handleIntent resets it to 0 and only the error
     * listener advances it.
     */
    private int currentUrlIdx;
    private PlayerView playerView;
    private LinearLayout hudOverlay;
    private TextView hudTitle;
    private TextView hudSubtitle;
    private ExoPlayer player;
    /**
     * Intent URLs exactly as given, kept for the external-player fallback, which uses the first of
     * them.
     */
    private List<String> rawUrls = EmptyLists.EMPTY;
    /**
     * Trimmed, expanded, de-duplicated candidates that startPlayback indexes into.
     */
    private List<String> urls = EmptyLists.EMPTY;
    /**
     * Replaced by the intent title, or "Stream", before any playback starts.
     */
    private String streamTitle = "Live Stream";
    /**
     * Main-looper handler, so the delayed HUD hide runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so showHud and onDestroy can cancel a pending hide with
     * removeCallbacks.
     */
    private final Runnable hideHudRunnable = () -> hideHud(this);
    private final BroadcastReceiver ctrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra;
            if (intent != null) {
                stringExtra = intent.getStringExtra("cmd");
            } else {
                stringExtra = null;
            }
            if (stringExtra != null) {
                // The switch is on hashCode, but each case also compares the string, so another
                // command with the same hash just returns without acting; unknown or missing
                // commands are ignored.
                switch (stringExtra.hashCode()) {
                    case 1879091733:
                        // play_new restarts with the broadcast's urls and title, exactly as a new
                        // launch intent would.
                        if (stringExtra.equals("play_new") && intent != null) {
                            PlayerActivity.this.handleIntent(intent);
                            return;
                        }
                        return;
                    case 1922620715:
                        if (stringExtra.equals("play_pause")) {
                            ExoPlayer exoPlayer = PlayerActivity.this.player;
                            if (exoPlayer == null) {
                                return;
                            }
                            if (exoPlayer.isPlaying()) {
                                exoPlayer.pause();
                            } else {
                                exoPlayer.play();
                            }
                            // The HUD is shown with auto-hide so the toggle is visible briefly.
                            PlayerActivity.this.showHud(true);
                            return;
                        }
                        return;
                    case 3540994:
                        if (stringExtra.equals("stop")) {
                            // stop only finishes; onDestroy then releases the player and
                            // unregisters this receiver.
                            PlayerActivity.this.finish();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    };

    /**
     * Static so hideHudRunnable can call it with the activity; fails if onCreate has not yet bound
     * the overlay.
     */
    private static void hideHud(PlayerActivity playerActivity) {
        LinearLayout linearLayout = playerActivity.hudOverlay;
        if (linearLayout == null) {
            NullChecks.throwUninitialized("hudOverlay");
            throw null;
        }
        linearLayout.setVisibility(View.GONE);
    }

    // Live ".ts" URLs are tried as HLS (".m3u8") first, then as given.
    private final List<String> expandCandidateUrls(List<String> list) {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        for (String url : list) {
            String trimmed = TextUtilsKt.trim(url).toString();
            // Blank entries are skipped, so an all-blank list yields no candidates.
            if (trimmed.length() != 0) {
                if (TextUtilsKt.contains(trimmed, "/live/", false) && BlankCheckKt.endsWith(trimmed, ".ts", true)) {
                    linkedHashSet.add(TextUtilsKt.dropLast(3, trimmed).concat(".m3u8"));
                    linkedHashSet.add(trimmed);
                } else {
                    linkedHashSet.add(trimmed);
                }
            }
        }
        return CollectionHelpers.toList(linkedHashSet);
    }

    private final void handleIntent(Intent intent) {
        // A missing urls extra counts as an empty list, which ends in the toast-and-finish path
        // below.
        List<String> stringArrayListExtra = intent.getStringArrayListExtra("urls");
        if (stringArrayListExtra == null) {
            stringArrayListExtra = EmptyLists.EMPTY;
        }
        this.rawUrls = stringArrayListExtra;
        this.urls = expandCandidateUrls(stringArrayListExtra);
        String stringExtra = intent.getStringExtra("title");
        if (stringExtra == null) {
            stringExtra = "Stream";
        }
        this.streamTitle = stringExtra;
        // Reset so the error fallback counts from the first candidate of the new list.
        this.currentUrlIdx = 0;
        if (this.urls.isEmpty()) {
            Toast.makeText(this, "No stream URLs provided", Toast.LENGTH_SHORT).show();
            // With nothing to play, the activity closes instead of showing an empty player.
            finish();
        } else {
            startPlayback(this.currentUrlIdx);
        }
    }

    /**
     * Can be called repeatedly: a null player is skipped, and the field always ends up null.
     */
    private final void releasePlayer() {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        this.player = null;
    }

    /**
     * Shows the overlay and cancels any pending hide first, so at most one hide is queued.
     * autoHide true queues a hide after 4000 ms; false leaves the HUD up until a later
     * showHud(true). Throws if the overlay is unbound.
     */
    private final void showHud(boolean autoHide) {
        LinearLayout linearLayout = this.hudOverlay;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
            this.handler.removeCallbacks(this.hideHudRunnable);
            if (autoHide) {
                this.handler.postDelayed(this.hideHudRunnable, 4000L);
                return;
            }
            return;
        }
        NullChecks.throwUninitialized("hudOverlay");
        throw null;
    }

    private final void startPlayback(final int index) {
        List<String> urls = this.urls;
        // An out-of-range index (e.g. 3 for a three-item list) returns without touching the
        // current player.
        final String url = (index >= 0 && index <= Lists.lastIndex(urls)) ? urls.get(index) : null;
        if (url == null) {
            return;
        }
        // The old player is released before a new one is built, so only one player exists and the
        // view is rebound to the new instance.
        releasePlayer();
        // Shared by HLS and progressive sources. It follows redirects between http and https, and
        // gives up on a connect after 12 s or a read after 15 s; such failures arrive through
        // onPlayerError.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VLC/3.0.20 LibVLC/3.0.20").setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000).setReadTimeoutMs(15000);
        NullChecks.checkNotNullExpressionValue("setReadTimeoutMs(...)", dataSourceFactory);
        // Decoder fallback lets the renderer try another decoder when the first one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        NullChecks.checkNotNullExpressionValue("setEnableDecoderFallback(...)", renderersFactory);
        ExoPlayer exoPlayer = new ExoPlayer.Builder(this, renderersFactory).build();
        NullChecks.checkNotNullExpressionValue("build(...)", exoPlayer);
        this.player = exoPlayer;
        PlayerView playerView = this.playerView;
        if (playerView == null) {
            NullChecks.throwUninitialized("playerView");
            throw null;
        }
        playerView.setPlayer(exoPlayer);
        // The listener captures index for the HUD text; the error path works from currentUrlIdx
        // instead.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                TextView bufferingView;
                TextView playingView;
                TextView endedView;
                // Only buffering, ready and ended change the HUD; idle and any other state return
                // without effect.
                if (state != Player.STATE_BUFFERING) {
                    if (state != Player.STATE_READY) {
                        if (state == Player.STATE_ENDED) {
                            endedView = PlayerActivity.this.hudSubtitle;
                            if (endedView != null) {
                                endedView.setText("Stream ended");
                                PlayerActivity.this.showHud(false);
                                return;
                            } else {
                                NullChecks.throwUninitialized("hudSubtitle");
                                throw null;
                            }
                        }
                        return;
                    }
                    playingView = PlayerActivity.this.hudSubtitle;
                    if (playingView != null) {
                        // Playing is the only state that lets the HUD auto-hide; e.g. index 0 of 3
                        // shows "Source 1/3".
                        playingView.setText("Playing \u2022 Source " + (index + 1) + "/" + PlayerActivity.this.urls.size());
                        PlayerActivity.this.showHud(true);
                        return;
                    }
                    NullChecks.throwUninitialized("hudSubtitle");
                    throw null;
                }
                bufferingView = PlayerActivity.this.hudSubtitle;
                if (bufferingView != null) {
                    bufferingView.setText("Buffering... (" + (index + 1) + "/" + PlayerActivity.this.urls.size() + ")");
                    // Buffering keeps the HUD up with no hide queued.
                    PlayerActivity.this.showHud(false);
                    return;
                }
                NullChecks.throwUninitialized("hudSubtitle");
                throw null;
            }

            @Override
            public void onPlayerError(PlaybackException playbackException) {
                NullChecks.checkNotNullParameter("error", playbackException);
                // Example with three candidates: errors at indices 0 and 1 advance to 1 and 2. An
                // error at 2 gives nextIdx 3, which is not below 3, so the fallback runs.
                int nextIdx = PlayerActivity.this.currentUrlIdx + 1;
                if (nextIdx < PlayerActivity.this.urls.size()) {
                    PlayerActivity.this.currentUrlIdx = nextIdx;
                    TextView subtitleView = PlayerActivity.this.hudSubtitle;
                    if (subtitleView != null) {
                        subtitleView.setText("Switching source " + (PlayerActivity.this.currentUrlIdx + 1) + "/" + PlayerActivity.this.urls.size() + "...");
                        PlayerActivity.this.showHud(false);
                        // Recurses through startPlayback, which builds a fresh player for the next
                        // candidate.
                        PlayerActivity.this.startPlayback(nextIdx);
                        return;
                    }
                    NullChecks.throwUninitialized("hudSubtitle");
                    throw null;
                }
                // If the external player cannot be launched, the activity stays open with a toast
                // naming the error code.
                if (PlayerActivity.this.tryFallbackToVlc()) {
                    return;
                }
                Toast.makeText(PlayerActivity.this, "Stream failed on all sources: " + playbackException.getErrorCodeName(), Toast.LENGTH_LONG).show();
            }
        });
        // Title and subtitle are set before the media loads, so the HUD shows Connecting until the
        // first state change.
        TextView titleView = this.hudTitle;
        if (titleView != null) {
            titleView.setText(this.streamTitle);
            TextView subtitleView = this.hudSubtitle;
            if (subtitleView != null) {
                subtitleView.setText("Connecting... (" + (index + 1) + "/" + this.urls.size() + ")");
                showHud(false);
                MediaItem mediaItem = MediaItem.fromUri(url);
                NullChecks.checkNotNullExpressionValue("fromUri(...)", mediaItem);
                BaseMediaSource mediaSource;
                // ".m3u8" is matched anywhere in the URL, so a query string after it still selects
                // HLS.
                if (TextUtilsKt.contains(url, ".m3u8", true)) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem);
                } else {
                    // Any other URL is read as a progressive stream, with constant-bitrate seeking
                    // for streams that carry no seek index.
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                    NullChecks.checkNotNullExpressionValue("setConstantBitrateSeekingEnabled(...)", extractorsFactory);
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem);
                }
                exoPlayer.setMediaSource(mediaSource);
                exoPlayer.prepare();
                // Playback starts as soon as the source is ready, without user input.
                exoPlayer.setPlayWhenReady(true);
                return;
            }
            NullChecks.throwUninitialized("hudSubtitle");
            throw null;
        }
        NullChecks.throwUninitialized("hudTitle");
        throw null;
    }

    private final boolean tryFallbackToVlc() {
        List<String> rawUrls = this.rawUrls;
        // Uses the first URL exactly as received, not the expanded candidates.
        String str = rawUrls.isEmpty() ? null : rawUrls.get(0);
        if (str == null) {
            return false;
        }
        try {
            Toast.makeText(this, "Falling back to VLC...", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The explicit component sends the launch only to that app's player activity. If the
            // app is absent, startActivity throws and the catch returns false.
            intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
            intent.setDataAndType(Uri.parse(str), "video/*");
            intent.putExtra("title", this.streamTitle);
            intent.putExtra("from_start", true);
            // NEW_TASK together with CLEAR_TOP and SINGLE_TOP reuse an existing instance of that
            // activity instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This activity closes once the other player has been launched.
            finish();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Views are bound before handleIntent runs, because startPlayback and showHud throw on
        // unbound views.
        setContentView(R.layout.activity_player);
        View view = findViewById(R.id.playerView);
        NullChecks.checkNotNullExpressionValue("findViewById(...)", view);
        this.playerView = (PlayerView) view;
        View overlayView = findViewById(R.id.hudOverlay);
        NullChecks.checkNotNullExpressionValue("findViewById(...)", overlayView);
        this.hudOverlay = (LinearLayout) overlayView;
        View titleView = findViewById(R.id.hudTitle);
        NullChecks.checkNotNullExpressionValue("findViewById(...)", titleView);
        this.hudTitle = (TextView) titleView;
        View subtitleView = findViewById(R.id.hudSubtitle);
        NullChecks.checkNotNullExpressionValue("findViewById(...)", subtitleView);
        this.hudSubtitle = (TextView) subtitleView;
        IntentFilter intentFilter = new IntentFilter(ACTION_CONTROL);
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver commands to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, this.ctrlReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.ctrlReceiver, intentFilter);
        }
        Intent intent = getIntent();
        NullChecks.checkNotNullExpressionValue("getIntent(...)", intent);
        // The launch intent is handled here; later intents arrive through onNewIntent.
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Any pending HUD hide is dropped so it cannot run on a destroyed activity.
        this.handler.removeCallbacks(this.hideHudRunnable);
        try {
            // Exceptions are swallowed so that an unregistered receiver does not block the player
            // release that follows.
            unregisterReceiver(this.ctrlReceiver);
        } catch (Exception e) {
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Centre, Enter and media play/pause toggle playback; with no player, the key falls
        // through to default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            ExoPlayer exoPlayer = this.player;
            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                } else {
                    exoPlayer.play();
                }
                showHud(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        NullChecks.checkNotNullParameter("intent", intent);
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; handleIntent then replaces the list and restarts from
        // the first candidate.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Holds no members; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
