package com.zenrorio.lfm;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

/**
 * The player sheet of MainActivity (layout player_sheet): the mini player with artwork, titles,
 * progress, play/pause, lyrics and equalizer buttons, which also hosts a docked video, above the
 * full player, which a tap on the mini player opens and back closes. The audio state comes from the
 * activity's MediaController; while a video is docked, from the video player.
 */
final class PlayerSheetManager {

    private final MainActivity activity;
    private final View sheet;
    private final View miniPlayer;
    private final View fullPlayer;
    private final View miniArtFrame;
    private final ImageView miniArtwork;
    private final PlayerView miniVideo;
    private final TextView miniTitle;
    private final TextView miniSubtitle;
    private final ProgressBar miniProgress;
    private final PlayPauseButton miniPlayPause;
    private final View lyricsButton;
    private final View lyricsLoadingView;
    private final View eqButton;
    private final ImageView fullArtwork;
    private final TextView fullTitle;
    private final TextView fullArtist;
    private final PlayerControlView fullControls;
    // The mini progress follows the position while the sheet shows a playing track
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            updateMiniProgress();
            Player player = currentPlayer();
            if (isSheetVisible() && player != null && player.isPlaying()) sheet.postDelayed(this, 500);
        }
    };
    private String artworkVideoId;

    private boolean videoDocked;
    private boolean lyricsLoading;
    private boolean lyricsDropTarget;

    PlayerSheetManager(MainActivity activity, View sheet) {
        this.activity = activity;
        this.sheet = sheet;
        miniPlayer = sheet.findViewById(R.id.player_sheet_mini);
        fullPlayer = sheet.findViewById(R.id.player_sheet_full);
        miniArtFrame = sheet.findViewById(R.id.player_sheet_mini_art_frame);
        miniArtwork = sheet.findViewById(R.id.player_sheet_mini_art);
        miniVideo = sheet.findViewById(R.id.player_sheet_mini_video);
        miniTitle = sheet.findViewById(R.id.player_sheet_mini_title);
        miniSubtitle = sheet.findViewById(R.id.player_sheet_mini_subtitle);
        miniProgress = sheet.findViewById(R.id.player_sheet_mini_progress);
        miniPlayPause = sheet.findViewById(R.id.player_sheet_mini_play_pause);
        lyricsButton = sheet.findViewById(R.id.player_sheet_mini_lyrics);
        lyricsLoadingView = sheet.findViewById(R.id.player_sheet_mini_lyrics_loading);
        eqButton = sheet.findViewById(R.id.player_sheet_mini_eq);
        fullArtwork = sheet.findViewById(R.id.agamastoreykozoplantation);
        fullTitle = sheet.findViewById(R.id.player_sheet_full_title);
        fullArtist = sheet.findViewById(R.id.estimateentirelyprimarilymadagascar);
        fullControls = sheet.findViewById(R.id.signedlaidsuku);
        miniPlayer.setOnClickListener(v -> {
            miniPlayer.setVisibility(View.GONE);
            fullPlayer.setVisibility(View.VISIBLE);
        });
        // The cover viewer grows out of the full player's artwork while that stays on screen
        fullArtwork.setOnClickListener(v -> {
            if (fullArtwork.getDrawable() != null)
                new ArtworkDialog(activity, fullArtwork, () -> fullPlayer.getVisibility() == View.VISIBLE).show();
        });
        eqButton.setOnClickListener(v -> new EqualizerDialog(activity).show());
        miniPlayPause.setOnClickListener(v -> {
            Player player = currentPlayer();
            if (player == null) return;
            if (player.getPlayWhenReady()) player.pause();
            else player.play();
            refreshMiniIconState();
        });
        refreshEqActiveState();
    }

    /** The docked video's player while a video is docked, else the audio session's controller. */
    @Nullable
    private Player currentPlayer() {
        if (videoDocked && activity.videoPlayerManager != null)
            return activity.videoPlayerManager.getExoPlayer();
        return activity.mController;
    }

    boolean isSheetVisible() {
        return sheet.getVisibility() == View.VISIBLE;
    }

    void show() {
        sheet.setVisibility(View.VISIBLE);
        refreshMiniIconState();
        updateMiniProgress();
    }

    /** Returns whether the full player was open. */
    boolean collapseToMini() {
        boolean wasFull = fullPlayer.getVisibility() == View.VISIBLE;
        fullPlayer.setVisibility(View.GONE);
        miniPlayer.setVisibility(View.VISIBLE);
        return wasFull;
    }

    /** The audio session's controller (null once released) drives the full player's controls and the mini play/pause. */
    void attachController(@Nullable Player controller) {
        fullControls.setPlayer(controller);
        if (controller != null) controller.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                refreshMiniIconState();
            }
        });
    }

    boolean holdsVideo() {
        return activity.videoPlayerManager != null && activity.videoPlayerManager.getCurrentTrack() != null;
    }

    /** The audio session's track and its artwork, unless a video holds the sheet. */
    void updateTrackInfo(@Nullable QueueTrack info) {
        if (holdsVideo()) return;
        updateTrackInfoForVideo(info);
        String videoId = info != null ? info.videoID : null;
        if (videoId == null || videoId.equals(artworkVideoId)) return;
        artworkVideoId = videoId;
        miniArtwork.setImageDrawable(null);
        fullArtwork.setImageDrawable(null);
        ArtworkLoader.load(activity, info, 0, bitmap -> {
            if (bitmap == null || !videoId.equals(artworkVideoId)) return;
            miniArtwork.setImageBitmap(bitmap);
            fullArtwork.setImageBitmap(bitmap);
        });
    }

    boolean isVideoDocked() {
        return videoDocked;
    }

    /** A docked video plays in the mini player's artwork frame, covering the artwork. */
    void setVideoDocked(boolean docked) {
        videoDocked = docked;
        miniVideo.setVisibility(docked ? View.VISIBLE : View.GONE);
        miniArtwork.setVisibility(docked ? View.INVISIBLE : View.VISIBLE);
        refreshMiniIconState();
    }

    PlayerView getMiniVideoPlayerView() {
        return miniVideo;
    }

    View getMiniVideoDockTarget() {
        return miniArtFrame;
    }

    /** Height the lyrics strip adds to the mini player while it is shown. */
    int getMiniHeightExtraPx() {
        return lyricsButton.getVisibility() == View.VISIBLE && lyricsDropTarget ? lyricsButton.getHeight() : 0;
    }

    void onVideoStarted(QueueTrack info) {
        show();
        updateTrackInfoForVideo(info);
    }

    void onVideoStopped() {
        setVideoDocked(false);
        updateTrackInfoForVideo(activity.mService != null ? activity.mService.getTrack() : null);
    }

    void updateTrackInfoForVideo(@Nullable QueueTrack info) {
        miniTitle.setText(info == null ? "" : info.song != null && !info.song.isEmpty() ? info.song : info.title);
        miniSubtitle.setText(info == null ? "" : info.artist != null && !info.artist.isEmpty() ? info.artist : info.desc);
        fullTitle.setText(miniTitle.getText());
        fullArtist.setText(miniSubtitle.getText());
        refreshMiniIconState();
    }

    void refreshMiniIconState() {
        Player player = currentPlayer();
        miniPlayPause.setPause(player != null && player.getPlayWhenReady());
        sheet.removeCallbacks(progressTick);
        progressTick.run();
    }

    void updateMiniProgress() {
        Player player = currentPlayer();
        long duration = player != null ? player.getDuration() : C.TIME_UNSET;
        miniProgress.setMax(1000);
        miniProgress.setProgress(duration > 0 ? (int) (1000 * player.getCurrentPosition() / duration) : 0);
    }

    /** While a video is dragged, the lyrics button is highlighted as a place to drop it. */
    void setMiniLyricsAsDropTarget(boolean target) {
        setMiniLyricsAsDropTarget(target, false);
    }

    void setMiniLyricsAsDropTarget(boolean target, boolean redirecting) {
        lyricsDropTarget = target;
        lyricsButton.setActivated(target);
        if (redirecting) lyricsButton.performClick();
    }

    boolean isLyricsLoading() {
        return lyricsLoading;
    }

    void setLyricsLoading(boolean loading) {
        lyricsLoading = loading;
        lyricsLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    void refreshEqActiveState() {
        eqButton.setActivated(EqualizerManager.getInstance().isEnabled());
    }

    /** Copies the mini player's artwork into target when it shows the track videoId. */
    boolean copyMusicArtworkTo(ImageView target, String videoId) {
        QueueTrack track = activity.mService != null ? activity.mService.getTrack() : null;
        Drawable art = miniArtwork.getDrawable();
        if (track == null || videoId == null || !videoId.equals(artworkVideoId) || art == null
                || art.getConstantState() == null) return false;
        target.setImageDrawable(art.getConstantState().newDrawable());
        return true;
    }

    /** Morphs the lyrics dialog out of the mini player's artwork. */
    DialogMorphTransition createLyricsMorph(Dialog dialog, View root) {
        return new DialogMorphTransition(dialog, root, miniArtFrame);
    }
}
