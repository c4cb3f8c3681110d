/*
 * Runs a background media browser service that plays a queue of tracks through an ExoPlayer and
 * exposes it to a media session, a media notification and app-wide EventBus events that edit the
 * queue. Playback begins when the session asks to prepare from a media id: the player is rebuilt,
 * the shared queue's TrackItems become progressive media sources in one concatenating playlist,
 * and the player seeks to the requested track. Each media source carries its TrackItem as its tag,
 * which is how index lookups, removals and the current track map playlist positions back to
 * tracks. Player callbacks fill the cached playbackState and playWhenReady fields, which
 * refreshPlaybackState turns into posted state events, audio-focus requests and, two seconds
 * later, a foreground start or stop. Repeat mode and the flag handled in Q are saved to default
 * shared preferences and read back whenever a player is built.
 */
package com.zenrorio.lfm;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoSize;

import core.AddToPlaylistEvent;
import core.AppDataSourceFactory;
import core.AppLogger;
import core.CustomNotificationManager;
import core.DeletedEvent;
import core.DownloadedEvent;
import core.LocalTrack;
import core.MediaQueueNavigator;
import core.MessageEvent;
import core.NotificationActionProvider;
import core.NotificationTagProvider;
import core.RemoveFromPlaylistEvent;
import core.Track;
import core.TrackRepository;
import core.UriUtils;

import io.sentry.SentryLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import playback.PlaybackSession;
import toast.ToastHelper;
import util.TextMatcher;

/**
 * Serves three listener roles: ExoPlayer events arrive through Player.Listener, audio-focus
 * changes through onAudioFocusChange, and the MediaPlayer completion callback only releases the
 * player it is given.
 */
public class EndangeredWesternAttracts extends MediaBrowserServiceCompat
        implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        Player.Listener {

    /**
     * Serializable snapshot of one queue entry. localUri is transient because android.net.Uri is
     * not Serializable; writeObject and readObject carry it by hand as a string so a deserialized
     * local item still resolves in getUri.
     */
    public static class TrackItem implements Serializable{
        public String title;
        public String subtitle;
        public String mediaId;
        public String uriString;
        public String album;
        public int index;
        /**
         * True only when a usable local Uri was found; getUri then returns localUri instead of
         * parsing uriString.
         */
        public boolean isLocal;
        public transient Uri localUri;
        /**
         * secondaryName and primaryName hold the two halves of the title around a separator
         * resource string, or the whole title in both when it does not occur exactly once.
         */
        public String secondaryName;
        public String primaryName;

        public TrackItem(Track track, Context context) {
            this.index = track.index;
            this.title = track.title;
            this.subtitle = track.subtitle;
            this.mediaId = track.mediaId;
            // uriString is kept as it is when it already starts with one resource prefix;
            // otherwise a second resource string is put in front of it.
            this.uriString = track.uriString.startsWith(StringResolver.getString(context, R.string.BorderedBiroGrowthBurdens)) ? track.uriString : StringResolver.getString(context, R.string.SchismCountrysParPartsFlourished)+track.uriString;
            this.album = track.album;
            try {
                if(track.isLocal){
                    // Looks the track up by mediaId in the repository; any exception here is
                    // swallowed and leaves isLocal false, so getUri falls back to uriString.
                    LocalTrack trackInfo = TrackRepository.getInstance().getTrack(context, 0, track.mediaId);
                    // The stored uri must be non-null and accessible according to UriUtils;
                    // otherwise the item plays from uriString.
                    if(track.isLocal && trackInfo != null && trackInfo.uri != null && UriUtils.isAccessible(context, trackInfo.uri)) {
                        this.isLocal = true;
                        this.localUri = trackInfo.uri;
                    }
                }
            }catch (Exception e){
            }
            try {
                // Exactly one separator match splits the title: for a title "A", separator, "B",
                // primaryName becomes "A" and secondaryName "B", each trimmed. Any exception
                // leaves both names unset.
                if (TextMatcher.countMatches(track.title, StringResolver.getString(context, R.string.AtlasJapanShaivism))==1) {
                    String[] parts = track.title.split(StringResolver.getString(context, R.string.AtlasJapanShaivism));
                    secondaryName = parts[1].trim();
                    primaryName = parts[0].trim();
                } else {
                    primaryName = track.title;
                    secondaryName = track.title;
                }
            } catch (Exception e) {}
        }

        /**
         * Builds an item from a local track: album repeats the title, subtitle stays null, and
         * uriString is formatted from a resource pattern with the mediaId.
         */
        public TrackItem(LocalTrack track, Context context) {
            this.index = track.index;
            this.title = track.title;
            this.album = track.title;
            this.mediaId = track.mediaId;
            this.uriString = String.format(StringResolver.getString(context, R.string.YuzhnyImpactAre), track.mediaId);
            this.subtitle = null;
            Uri localUri = track.uri;
            // Unlike the other constructor, this marks the item local whenever the track has a
            // uri, with no accessibility check.
            if(localUri != null) {
                this.isLocal = true;
                this.localUri = localUri;
            }
            try {
                if (TextMatcher.countMatches(track.title, StringResolver.getString(context, R.string.AtlasJapanShaivism))==1) {
                    String[] parts = track.title.split(StringResolver.getString(context, R.string.AtlasJapanShaivism));
                    secondaryName = parts[1].trim();
                    primaryName = parts[0].trim();
                } else {
                    primaryName = track.title;
                    secondaryName = track.title;
                }
            } catch (Exception e) {}
        }

        /**
         * Local items resolve to localUri; the rest parse uriString on every call.
         */
        public Uri getUri(){
            if(isLocal)
                return localUri;
            return Uri.parse(uriString);
        }

        /**
         * Writes the default fields first and then localUri as a String or null; readObject must
         * read them back in the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(localUri != null ? localUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String s = (String) in.readObject();
            localUri = s != null ? Uri.parse(s) : null;
        }
    }

    /**
     * Returned by onBind for any intent that is not a media browser connection; it declares no
     * members, so a client gets only a handle to the bound service.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Description adapter handed to CustomNotificationManager in onCreate. It is an inner class
     * because decoding the launcher icon at construction needs the service's getResources.
     */
    public class BitmapProvider implements PlayerNotificationManager.MediaDescriptionAdapter{
        public Bitmap icon;
        public BitmapProvider(){
            icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    public final IBinder binder = new LocalBinder();
    /**
     * Fallback item index used by the seeks in onPlayerError.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Null until onPrepareFromMediaId calls initializePlayer; released and replaced on each
     * prepare, and set to null in onDestroy.
     */
    public ExoPlayer player;
    public MediaSessionCompat mediaSession;
    public MediaSessionConnector mediaSessionConnector;
    public PlayerNotificationManager notificationManager;
    public Notification notification;
    public DataSource.Factory dataSourceFactory;
    public ExtractorsFactory extractorsFactory;
    /**
     * One concatenating source reused across prepares: cleared in onPrepareFromMediaId and edited
     * in place by the event handlers, so positions here match the player's item indices.
     */
    public ConcatenatingMediaSource playlist = new ConcatenatingMediaSource();
    /**
     * playbackState and playWhenReady are cached from listener callbacks; refreshPlaybackState
     * reads these fields rather than asking the player.
     */
    public int playbackState = Player.STATE_IDLE;
    public boolean playWhenReady = false;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * service.
     */
    public Handler handler = new Handler();
    /**
     * Guards startForeground and stopForeground so each runs only on a change between playing and
     * not playing.
     */
    public boolean isForeground = false;
    /**
     * Scheduled 2000 ms after every posted state; it re-evaluates isPlaying and moves the service
     * into or out of the foreground. Rescheduling in postPlaybackState collapses a burst of state
     * changes into one check two seconds after the last.
     */
    public Runnable delayedStopRunnable = new Runnable() {
        @Override
        public void run() {
            onIsPlayingChanged(isPlaying());
        }
    };
    /**
     * Set when a transient focus loss paused playback; refreshPlaybackState clears it whenever the
     * cached state is idle or ended, or playWhenReady is false.
     */
    public boolean resumeOnFocusGain = false;

    public final MediaSessionConnector.PlaybackPreparer playbackPreparer = new MediaSessionConnector.PlaybackPreparer() {
        @Override
        public void onPrepareFromMediaId(String mediaId, boolean playWhenReady, @Nullable Bundle extras) {
            try {
                // The old player is released and a new one built, and both the session connector
                // and the notification manager are pointed at the new instance because each keeps
                // its own player reference.
                if (player != null) {
                    player.release();
                }
                initializePlayer();
                mediaSessionConnector.setPlayer(player);
                notificationManager.setPlayer(player);
                // A null extras bundle throws here and ends in the outer catch, which logs the
                // exception and shows its message as a toast.
                String startAtMediaId = extras.getString(StringResolver.getString(EndangeredWesternAttracts.this, R.string.PresentCodesPeninsulasProxyThen));
                String startItem = extras.getString(StringResolver.getString(EndangeredWesternAttracts.this, R.string.SakhalinNowColonialismRegardedTantu));
                // Copies the shared queue's tracks into a new list before the playlist is rebuilt
                // from them.
                ArrayList<TrackItem> tracks = new ArrayList<>(PlaybackQueue.getInstance().tracks);
                // Clearing first keeps sources from the previous session out of the new playlist.
                playlist.clear();
                addTracks(tracks);
                // The first key's id is preferred and the second is the fallback; when neither is
                // found both lookups return -1 and Math.max below turns that into item 0.
                int startIndex = indexOfTrack(startAtMediaId);
                if(startIndex == -1){
                    startIndex = indexOfTrack(startItem);
                }
                player.setMediaSource(playlist);
                player.prepare();
                try {
                    // C.TIME_UNSET starts the chosen item at its default position; if the seek
                    // throws, the exception is logged and playback starts from item 0 instead.
                    player.seekTo(Math.max(0, startIndex), C.TIME_UNSET);
                } catch (Exception e) {
                    AppLogger.captureException(e);
                    player.seekTo(0, C.TIME_UNSET);
                }
                // Playback starts only when audio focus is granted; otherwise the player stays
                // prepared but paused.
                if (requestAudioFocus()) {
                    player.setPlayWhenReady(true);
                }
            }catch (Exception e){
                AppLogger.captureException(e);
                ToastHelper.makeText(EndangeredWesternAttracts.this, e.getMessage(), Toast.LENGTH_LONG).toast.show();
            }
        }

        @Override
        public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
            return false;
        }
    };

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only this app's own package gets a root, named by the app_name resource; any other
        // caller receives null, which refuses its connection.
        return TextUtils.equals(clientPackageName, getPackageName())
                ? new MediaBrowserServiceCompat.BrowserRoot(StringResolver.getString(this, R.string.app_name), null) : null;
    }

    @Override
    public void onEvents(Player player, Player.Events events) {

    }

    @Override
    public void D(boolean value) {

    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {

    }

    @Override
    public void F() {

    }

    @Override
    public void onTracksInfoChanged(TracksInfo tracksInfo) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Caches the new state and republishes the derived state.
        this.playbackState = playbackState;
        refreshPlaybackState();
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends null, so a browsing client gets no child items for any parent id.
        result.sendResult(null);
    }

    @Override
    public void O(MediaMetadata mediaMetadata) {

    }

    @Override
    public void Q(boolean enabled) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Compares the incoming value with the boolean stored under a resource key (default
            // false) and writes and toasts only on a change, so a repeated callback with the same
            // value stays silent. initializePlayer reads the same key back. Any exception is
            // swallowed.
            boolean isEnabled = preferences.getBoolean(StringResolver.getString(this, R.string.TheirHinduIntelligencePdf), false);
            if(isEnabled != enabled){
                preferences.edit().putBoolean(StringResolver.getString(this, R.string.TheirHinduIntelligencePdf), enabled).apply();
                ToastHelper.makeText(this, enabled ? StringResolver.getString(this, R.string.NaimTradeInterpretationTengger) : StringResolver.getString(this, R.string.EarlierPudjanggaYingyaPenetrating), Toast.LENGTH_SHORT).toast.show();
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    /**
     * Inserts at the given playlist position; the TrackItem is attached as the media item's tag so
     * the index lookups can find it later. onDownloadedEvent uses this to put a rebuilt item back
     * where it was.
     */
    public final void insertTrack(int index, TrackItem track){
        ensureDependencies();
        ConcatenatingMediaSource prependTarget = playlist;
        MediaSource mediaSourceTemp = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build());
        prependTarget.addMediaSource(index, mediaSourceTemp);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void V(boolean value, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    @Override
    public void Y() {

    }

    /**
     * Linear scan that returns the first position whose tagged TrackItem has the given mediaId. A
     * null trackId never matches, and an exception during the scan is printed; both cases return
     * -1.
     */
    public final int indexOfTrack(String trackId){
        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                TrackItem track = (TrackItem) playlist.getMediaSource(i).getMediaItem().localConfiguration.tag;
                if (track != null && track.mediaId.equals(trackId)) {
                    return i;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Also called by delayedStopRunnable. stopForeground(false) leaves the notification showing,
     * and id 3 is the same notification id given to CustomNotificationManager and cancelled in
     * onDestroy.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying){
        if(!isPlaying){
            if(isForeground) {
                stopForeground(false);
                AppLogger.log("EndangeredWesternAttracts", "StopForeground", SentryLevel.INFO);
                isForeground = false;
            }
        }else if(!isForeground){
            AppLogger.log("EndangeredWesternAttracts", "StartForeground", SentryLevel.INFO);
            startForeground(3, notification);
            isForeground = true;
        }
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        // Republishes state so listeners receive the new current track.
        refreshPlaybackState();
    }

    @Override
    public void b0(boolean doPlay, int reason) {
        // Caches the flag and republishes the derived state.
        this.playWhenReady = doPlay;
        refreshPlaybackState();
    }

    /**
     * Maps the cached fields to three posted states: READY only when ready and playWhenReady (also
     * asking for audio focus again), BUFFERING only when buffering and playWhenReady, and IDLE for
     * everything else. For example, a ready but paused player posts IDLE and clears
     * resumeOnFocusGain. Exceptions are swallowed.
     */
    public void refreshPlaybackState() {
        try {
            if (playbackState == Player.STATE_READY && playWhenReady) {
                requestAudioFocus();
                postPlaybackState(Player.STATE_READY);
            } else if (playbackState == Player.STATE_BUFFERING && playWhenReady) {
                postPlaybackState(Player.STATE_BUFFERING);
            } else {
                postPlaybackState(Player.STATE_IDLE);
            }

            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                resumeOnFocusGain = false;
            }
        }catch (Exception e){
        }
    }

    /**
     * Reads the tag of the source at the player's current item index; returns null when there is
     * no player or when the lookup throws, such as on an empty playlist.
     */
    public TrackItem getCurrentTrack(){
        TrackItem track = null;
        if(player != null){
            int index = player.getCurrentMediaItemIndex();
            try {
                ConcatenatingMediaSource playlist = this.playlist;
                if(playlist != null) {
                    track = (TrackItem) playlist.getMediaSource(index).getMediaItem().localConfiguration.tag;
                }
            }catch (Exception e){
            }
        }
        return track;
    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException playbackException) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    /**
     * Creates each factory only once, on first use; every path that builds a media source calls
     * this first.
     */
    public final void ensureDependencies(){
        if(extractorsFactory == null)
            extractorsFactory = new DefaultExtractorsFactory();

        if(dataSourceFactory == null) {
            // The data source factory is built with a resource string and a null third argument.
            dataSourceFactory = new AppDataSourceFactory(this, StringResolver.getString(this, R.string.PrincipalitiesOffClassicTropicalAgricultural), null);
        }
    }

    /**
     * Appends in list order, each track becoming a progressive source tagged with its TrackItem.
     */
    public final void addTracks(ArrayList<TrackItem> tracks) {
        for (TrackItem track : tracks) {
            ensureDependencies();
            ConcatenatingMediaSource prependTarget = playlist;
            MediaSource mediaSourceTemp = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(track.getUri()).buildUpon().setTag(track).build());
            prependTarget.addMediaSource(mediaSourceTemp);
        }
    }

    /**
     * False with no player or in the ENDED or IDLE state; otherwise the result is whatever
     * player.k() returns.
     */
    public boolean isPlaying() {
        return player != null && player.getPlaybackState() != Player.STATE_ENDED &&
                player.getPlaybackState() != Player.STATE_IDLE && player.k();
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        // Drop the failing item and carry on with what is left of the playlist
        try {
            // With a following item, the failing item is removed and the same playlist is set and
            // prepared again. Seeking to the old index then lands on the next track: in five items
            // with index 2 failing, four remain and index 2 holds the former item 3.
            if (player.hasNext()) {
                int oldIndex = player.getCurrentMediaItemIndex();
                playlist.removeMediaSource(player.getCurrentMediaItemIndex());
                player.setMediaSource(playlist);
                player.prepare();
                if (playlist.getSize() > oldIndex) {
                    player.seekTo(oldIndex, -1L);
                } else {
                    // When the old index is past the shortened playlist, playback goes back to
                    // item 0, or stops when nothing is left.
                    if (playlist.getSize() > 0) {
                        player.seekTo(0, -1L);
                    } else {
                        player.stop(true);
                    }
                }
                player.seekTo(playlist.getSize() > oldIndex ? oldIndex : DEFAULT_INDEX, -1L);
            } else {
                // With no following item, the failing item is still removed; any remaining items
                // are passed to player.P and played from item 0, and an empty playlist stops the
                // player.
                playlist.removeMediaSource(player.getCurrentMediaItemIndex());
                if (playlist.getSize() > 0) {
                    player.P(playlist);
                    player.seekTo(DEFAULT_INDEX, -1L);
                    player.setPlayWhenReady(true);
                } else {
                    player.stop(true);
                }
            }
        }catch (Exception er){
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored repeat mode defaults to REPEAT_MODE_ALL; the mode is saved and a toast shown
            // only when it differs from what is stored.
            int prevPref = preferences.getInt(StringResolver.getString(this, R.string.CoreLowCoedesEvidenceCommunication), Player.REPEAT_MODE_ALL);
            if(repeatMode != prevPref) {
                preferences.edit().putInt(StringResolver.getString(this, R.string.CoreLowCoedesEvidenceCommunication), repeatMode).apply();
                // One of three messages: one for REPEAT_MODE_OFF, one for REPEAT_MODE_ALL, and the
                // third for any other mode.
                ToastHelper.makeText(this, repeatMode == Player.REPEAT_MODE_OFF ? StringResolver.getString(this, R.string.SpecialcapitalregionofjakartaJawawutRapidlyCoordinatedPasisir) : repeatMode == Player.REPEAT_MODE_ALL ? StringResolver.getString(this, R.string.FifthInvasionAlongOftenEffect) : StringResolver.getString(this, R.string.CeramicsPestilenceBaliGloballyBaduy), Toast.LENGTH_SHORT).toast.show();
            }
        }catch (Exception e){
        }
    }

    public final void postPlaybackState(int state){
        try {
            // Every post carries the current track, which may be null, alongside the state.
            EventBus.getDefault().post(new PlaybackStateChangedEvent(getCurrentTrack(), state));
            // Removing before posting keeps at most one pending foreground check.
            handler.removeCallbacks(delayedStopRunnable);
            handler.postDelayed(delayedStopRunnable, 2000);
        }catch (Exception e){
        }
    }

    /**
     * Returns false when focus is denied or no AudioManager is available (result 0 is not the
     * granted code); an exception during the request leaves the result true.
     */
    public boolean requestAudioFocus(){
        boolean granted = true;
        try {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int result = mAudioManager != null ? mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0;
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                granted = false;
            }
        }catch (Exception e){
        }
        return granted;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(AddToPlaylistEvent event){
        try {
            if(isPlaying() && playlist != null) {
                if(event.sessionId != PlaybackQueue.getInstance().sessionId)
                    return;
                // Falls back to a LocalTrack with no uri and index -1 when the repository has no
                // entry, and puts the new item at the front of the playlist.
                LocalTrack track = TrackRepository.getInstance().getTrack(this, 0, event.track.mediaId);
                if(track == null){
                    track = new LocalTrack(event.track.title, null, event.track.mediaId, -1);
                }
                prependTrack(new TrackItem(track, this));
            }
        }catch (Exception e){
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(DownloadedEvent event){
        try {
            if(isPlaying() && playlist != null) {
                boolean isInPlaylist = event.track != null && indexOfTrack(event.track.mediaId) != -1;
                if (event.track != null && !isInPlaylist) {
                    prependTrack(new TrackItem(TrackRepository.getInstance().getTrack(this, 0, event.track.mediaId), this));
                } else {
                    if(getCurrentTrack() != null && event.track != null && !getCurrentTrack().mediaId.equals(event.track.mediaId)) {
                        int removed = removeTrack(event.track.mediaId);
                        insertTrack(removed, new TrackItem(TrackRepository.getInstance().getTrack(this, 0, event.track.mediaId), this));
                    }
                }
            }
        }catch (Exception e){
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedEvent(DeletedEvent event){
        if(event.type == 0 && playlist != null) {
            try {
                removeTrack(event.track.mediaId);
            } catch (Exception e) {
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        ConcatenatingMediaSource playlist = this.playlist;
        if(playlist != null && playlist.getSize() > messageEvent.fromIndex && playlist.getSize() > messageEvent.toIndex) {
            if (PlaybackQueue.getInstance().sessionId != messageEvent.sessionId)
                return;
            this.playlist.moveMediaSource( messageEvent.fromIndex, messageEvent.toIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(RemoveFromPlaylistEvent event){
        try {
            if(isPlaying() && playlist != null) {
                if(event.sessionId != PlaybackQueue.getInstance().sessionId)
                    return;
                removeTrack(event.mediaId);
            }
        }catch (Exception e){
        }
    }

    /**
     * Builds a fresh player; the caller must still hand it to the session connector and
     * notification manager, as onPrepareFromMediaId does. WAKE_MODE_NETWORK keeps wake and Wi-Fi
     * locks held during playback, and noisy-audio handling pauses it when audio output becomes
     * noisy, such as when headphones are unplugged.
     */
    public final void initializePlayer() {
        player = new ExoPlayer.Builder(this).build();
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setHandleAudioBecomingNoisy(true);
        player.setVolume(1.0f);
        ((ExoPlayer)player).addListener(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies the boolean that Q stores (default false) and the stored repeat mode (default
        // REPEAT_MODE_ALL).
        player.n(preferences.getBoolean(StringResolver.getString(this, R.string.TheirHinduIntelligencePdf), false));
        int repeat = preferences.getInt(StringResolver.getString(this, R.string.CoreLowCoedesEvidenceCommunication), Player.REPEAT_MODE_ALL);
        player.setRepeatMode(repeat);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media browser clients get the framework binder; any other intent gets LocalBinder.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        } else {
            return binder;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.log("EndangeredWesternAttracts", "onCreate", SentryLevel.INFO);
        // Guarded so a second onCreate on the same EventBus does not register twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mediaSession = new MediaSessionCompat(this, getPackageName());
        try {
            // Failure to publish the session token is swallowed.
            setSessionToken(mediaSession.getSessionToken());
        } catch (Exception e) {
        }
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // player is still null here; onPrepareFromMediaId sets the real one later.
        mediaSessionConnector.setPlayer(player);

        mediaSessionConnector.setPlaybackPreparer(playbackPreparer);
        mediaSessionConnector.setQueueNavigator(new MediaQueueNavigator(this));
        mediaSession.setActive(true);

        NotificationTagProvider tagProvider = new NotificationTagProvider(this);
        // Notification id 3 matches startForeground and the cancel in onDestroy; the channel id
        // comes from a resource.
        notificationManager = new CustomNotificationManager(this, StringResolver.getString(this, R.string.JournalIntroductionIncreasingThroughoutKulon), 3,
                new BitmapProvider(),
                tagProvider,
                new NotificationActionProvider(this));

        notificationManager.setPlayer(player);
        // Notification action flags and priority; each change refreshes the notification
        if (!notificationManager.D) {
            notificationManager.D = true;
            notificationManager.invalidate();
        }
        if (notificationManager.z) {
            notificationManager.z = false;
            notificationManager.invalidate();
        }
        if (notificationManager.y) {
            notificationManager.y = false;
            notificationManager.invalidate();
        }
        if (notificationManager.B) {
            notificationManager.B = false;
            notificationManager.invalidate();
        }
        if (!notificationManager.x) {
            notificationManager.x = true;
            notificationManager.invalidate();
        }
        if (notificationManager.G != 2) {
            notificationManager.G = 2;
            notificationManager.invalidate();
        }
        notificationManager.setSmallIcon(android.R.drawable.ic_media_play);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        AppLogger.log("EndangeredWesternAttracts", "onDestroy", SentryLevel.INFO);
        try{
            // Removing the pending runnable first keeps a delayed foreground check from running
            // after the player is released.
            if(handler != null)
                handler.removeCallbacks(delayedStopRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The notification is detached from the player before the player is released.
        if(notificationManager != null)
            notificationManager.setPlayer(null);
        if(player != null)
            player.release();
        player = null;
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        if(mediaSession != null) mediaSession.release();
        NotificationManagerCompat.from(this).cancel(3);
        EventBus.getDefault().unregister(this);
        // Both ids are reset to -1, so session-checked events carrying an older id are ignored
        // afterwards.
        PlaybackSession.activeId = -1;
        PlaybackQueue.getInstance().sessionId = -1;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(mediaSession != null) {
            // Media button intents go to the session; START_NOT_STICKY means the system does not
            // recreate the service after killing it.
            MediaButtonReceiver.handleIntent(this.mediaSession, intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if(player != null) {
                        // Resumes only after a transient loss that paused playback, and only when
                        // player.k() is false; the volume always returns to 1.0, undoing ducking.
                        if (resumeOnFocusGain && !player.k())
                            player.setPlayWhenReady(true);
                        player.setVolume(1.0f);
                    }
                }catch (Exception e){
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    // Permanent loss pauses only when player.k() is true and a preference (default
                    // true) allows it; resumeOnFocusGain is not set, so a later gain does not
                    // resume.
                    if(player != null && player.k()
                            && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.getString(this, R.string.SurroundedTranslationShabaitsabajteManyComposition), true)) {
                        player.setPlayWhenReady(false);
                    }
                }catch (Exception e){
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    // Same pause condition as permanent loss, but the resume flag is set so
                    // AUDIOFOCUS_GAIN can restart playback.
                    if(player != null && player.k()
                            && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StringResolver.getString(this, R.string.SurroundedTranslationShabaitsabajteManyComposition), true)) {
                        player.setPlayWhenReady(false);
                        resumeOnFocusGain = true;
                    }
                }catch (Exception e){
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if(player != null) {
                        // Ducking lowers the volume to 0.3; AUDIOFOCUS_GAIN restores it to 1.0.
                        player.setVolume(0.3f); // Lower volume temporarily
                    }
                }catch (Exception e){
                }
                break;
        }
    }

    @Override
    public void n(boolean value) {

    }

    /**
     * Removes only the first source whose TrackItem matches the id and returns its former index;
     * returns -1 when there is no match or the scan throws.
     */
    public final int removeTrack(String trackId){
        ensureDependencies();
        try {
            for (int i = 0; i < playlist.getSize(); i++) {
                TrackItem track = (TrackItem) playlist.getMediaSource(i).getMediaItem().localConfiguration.tag;
                if (track != null && track.mediaId.equals(trackId)) {
                    playlist.removeMediaSource(i);
                    return i;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Always inserts at position 0, ahead of every queued item, tagged with its TrackItem like the
     * other builders.
     */
    public final void prependTrack(TrackItem mediaItem){
        ensureDependencies();
        ConcatenatingMediaSource prependTarget = playlist;
        MediaSource mediaSourceTemp = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(mediaItem.getUri()).buildUpon().setTag(mediaItem).build());
        prependTarget.addMediaSource(0, mediaSourceTemp);
    }

    @Override
    public void onCues(List<Cue> list) {

    }

    @Override
    public void A(int value) {

    }

    @Override
    public void x(int value) {

    }

    @Override
    public void z(boolean value) {

    }

}
