/*
 * Shared base for fragments that list on-device audio or video tracks through a
 * LocalTracksAdapter, with subclasses supplying the media type and playlist id. Once the view is
 * created it records the MediaStore version and generation. On resume (Android 11 and up) it
 * compares them again and reloads from MediaLibrary when the store changed and the playlist id is
 * negative. EventBus events remove rows on the main thread, and a GestureManager drives the edit
 * and drag modes. A delete that hits a RecoverableSecurityException asks the user for consent and
 * is retried from onActivityResult with the remembered track and type.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.thesurix.gesturerecycler.GestureManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LocalMediaFragment extends BaseFragment implements LocalTracksAdapter.LocalTracksListener{
    RecyclerView recyclerView;
    private GestureManager gestureManager;
    /**
     * Request code that onActivityResult matches to recognize the consent screen launched by
     * onDelete.
     */
    protected static int DELETE_REQUEST = 784;
    private LocalTracksAdapter mAdapter;
    /**
     * version and generation hold the MediaStore state at the last load, and onResume compares
     * against them to decide whether to refresh; generation stays 0 below Android 11.
     */
    private String version = StringResolver.getEmpty();
    private long generation;

    public void onResume() {
        super.onResume();
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11
                // Only lists not tied to a playlist (negative id) reload here; for example, if the
                // external volume's generation is now larger than the stored value, refresh runs.
                if((!MediaStore.getVersion(context()).equals(version) || MediaStore.getGeneration(context(), "external") != generation) && (getPlaylistId() < 0)){
                    refresh();
                }
            }
        }catch (Exception ex){ex.printStackTrace();}
        // Runs whether or not a reload happened, redrawing the rows from the adapter's current
        // data.
        mAdapter.notifyDataSetChanged();
    }

    public void onPause() {
        super.onPause();
        // Leaving the screen always switches manual edit mode off in both the GestureManager and
        // the adapter.
        disableEdit();
    }

    /**
     * Reloads tracks (type 0) or videos (any other type) from MediaLibrary, stores a new
     * MediaStore snapshot and syncs the playing marker. The empty-view text changes only when the
     * matching permission is granted. Each phase has its own try, so a failure in one does not
     * stop the next.
     */
    void refresh() {
        try {
            if (getAdapter() != null) {
                ArrayList<LocalTrack> data = getType() == 0 ? MediaLibrary.getInstance().getTracks(context())
                        : MediaLibrary.getInstance().getVideos(context());
                getAdapter().setData(data);
                getAdapter().notifyDataSetChanged();
                try {
                    // The snapshot is taken after the reload, so onResume does not reload again
                    // for the same store state.
                    version = MediaStore.getVersion(context());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11
                        generation = MediaStore.getGeneration(context(), "external");
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
                updateLocalPlaylistsFromService();
            }
        } catch (Exception e) {Logger.printStackTrace(e);}
        try{
            if(getView() != null) {
                TextView tv = (TextView) getView().findViewById(R.id.bibcodescidoldestalways);
                if (getType() == 0) {
                    if (MainActivity.isAudioPermissionGranted(getContext())) {
                        tv.setText(StringResolver.get(context(), R.string.SukuProvincesTokens));
                    }
                } else {
                    if (getType() == 1) {
                        if (MainActivity.isVideoPermissionGranted(getContext())) {
                            tv.setText(StringResolver.get(context(), R.string.FertileStrongMinor));
                        }
                    }
                }
            }
        }catch (Exception e) { Logger.printStackTrace(e);}

        try{getMainActivity().checkItemCountADS();
        }catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Marks the playing row only when this fragment's playlist id equals the one PlaylistManager
     * holds. A ready player (state 3) with playWhenReady set counts as playing, and any other
     * state clears the marker.
     */
    private void updateLocalPlaylistsFromService() {
        try{
            if(PlaylistManager.getInstance().getPlaylistId() != getPlaylistId()){
                return;
            }
            MainActivity mainActivity = getMainActivity();
            if(getMainActivity() != null) {
                PlaybackService playerService = mainActivity.mService;
                if (mAdapter != null && playerService != null && playerService.getTrack() != null && playerService.getPlayer() != null) {
                    // playback state 3 means the player is ready
                    boolean isPlaying = (playerService.getTrack() != null && playerService.getPlayer().getPlaybackState() == 3 && playerService.getPlayer().getPlayWhenReady());
                    if (isPlaying) {
                        getAdapter().setPlaying(playerService.getTrack().id);
                    } else {
                        getAdapter().setStopped();
                    }
                }
            }
        }catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Expects a subclass to have set recyclerView and the adapter first, since both are used here;
     * LocalVideosFragment does that setup before calling this.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(getType() == 0) {
            updateLocalPlaylistsFromService();
        }
        if(view.findViewById(R.id.bibcodescidoldestalways) != null) {
            getAdapter().setEmptyView(view.findViewById(R.id.bibcodescidoldestalways));
        }
        // Both drag modes start off; subclasses switch them through enableDragDrop and the edit
        // methods below.
        gestureManager = new GestureManager.Builder(recyclerView)
                .setLongPressDragEnabled(false)
                .setManualDragEnabled(false)
                .build();
        try {
            version = MediaStore.getVersion(context());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11
                generation = MediaStore.getGeneration(context(), "external");
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * EventBus calls this on the main thread; events for another media type are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveEvent(Events.RemoveEvent event) {
        if(event.type != getType() || getAdapter() == null){
            return;
        }

        getAdapter().removeItemByVideoId(event.videoId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeletedEvent(Events.TrackDeletedEvent event) {
        // Unlike onRemoveEvent, this skips playlist views (id 0 or above), so a deleted file only
        // vanishes from library lists.
        if(event.type != getType() || getAdapter() == null || getPlaylistId() >= 0){
            return;
        }
        getAdapter().removeItemByVideoId(event.trackLocal.videoId);
    }

    /**
     * Edit mode lives only in the GestureManager's manual-drag flag, and the methods below keep
     * the adapter's edit flag in step with it.
     */
    boolean isEdit() {
        return gestureManager.isManualDragEnabled();
    }
    void toggleEdit() {
        gestureManager.setManualDragEnabled(!gestureManager.isManualDragEnabled());
        getAdapter().setEditModeEnabled(gestureManager.isManualDragEnabled());
    }

    void disableEdit() {
        gestureManager.setManualDragEnabled(false);
        getAdapter().setEditModeEnabled(false);
    }

    void enableEdit() {
        gestureManager.setManualDragEnabled(true);
        getAdapter().setEditModeEnabled(true);
    }

    void disableDragDrop() {
        gestureManager.setLongPressDragEnabled(false);
    }

    void enableDragDrop() {
        gestureManager.setLongPressDragEnabled(true);
    }

    /**
     * A negative id marks a library list rather than a playlist; onResume and onTrackDeletedEvent
     * rely on that sign.
     */
    abstract long getPlaylistId();
    abstract int getType();

    /**
     * The delete that is waiting for user consent; null and -1 mean nothing is pending.
     */
    private LocalTrack trackToDelete = null;
    private int typeToDelete = -1;

    /**
     * Stops playback first when a playing audio track is being deleted. On Android 10 and up, a
     * RecoverableSecurityException stores the track and type and launches the system consent
     * screen. A non-recoverable one only writes diagnostics, and other failures are printed and
     * dropped.
     */
    public void onDelete(LocalTrack track,  int type) {
        if(track != null) {
            try {
                if(type == 0 && track.isPlaying) {
                    sendStopCommand();
                }
                track.delete(context(), type);
                try{getMainActivity().checkItemCountADS();}catch (Exception ex) {ex.printStackTrace();}
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                    if (securityException instanceof RecoverableSecurityException) {
                        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                        IntentSender intentSender =
                                recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                        try {
                            trackToDelete = track;
                            typeToDelete = type;
                            startIntentSenderForResult(intentSender, DELETE_REQUEST, null, 0, 0,
                                    0, null);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Diagnostics.add("Delete", "Exception is not recoverable: " + securityException.getMessage());
                        Diagnostics.add("Delete", "Permission? " + MainActivity.isPermissionsGranted(context()));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * After the user approves, the stored delete is retried and the pending state cleared; a
     * cancelled result leaves the stored track in place.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DELETE_REQUEST && resultCode == Activity.RESULT_OK) {
            if(trackToDelete != null && typeToDelete > -1) {
                onDelete(trackToDelete, typeToDelete);
                trackToDelete = null;
                typeToDelete = -1;
            }
        }
    }

    /**
     * Rebuilds the PlaylistManager queue from tracks (or the whole audio library when null) under
     * this fragment's playlist id. It passes the requested videoId and a start id to the player in
     * the bundle. The start id is set only when the requested track's file is missing, and it is
     * the next track whose file exists. For example, with A, B (requested, missing), C and D it is
     * C; if B exists, it stays null.
     */
    void sendPlayCommand(String videoId, List<LocalTrack> tracks){
        Bundle bundle = new Bundle();
        bundle.putString(StringResolver.get(context(), R.string.SecondErasShrineCilegonReligious), videoId);
        PlaylistManager.getInstance().clear();
        String currName = null;
        boolean found=false;
        if(tracks == null) {
            tracks = MediaLibrary.getInstance().getTracks(context());
        }
        for(LocalTrack t : tracks){
            if (t.videoId.equals(videoId) && !t.exists(context()) && !found)
                found = true;
            if(found && currName == null && t.exists(context()))
                currName = t.videoId;
            PlaylistManager.getInstance().add(new QueueTrack(t, context()), getPlaylistId());
        }
        bundle.putString(StringResolver.get(context(), R.string.TheatreGlobeCultural), currName);
        initPlayerAndPlay(bundle);
    }

    /**
     * Hands a missing local file to RemoteTracksFragment to download again as audio (type 0) or
     * video, and flags the row so the adapter can show it; does nothing when the activity or that
     * fragment is absent.
     */
    public void onDownloadFromMissingLocal(LocalTrack track) {
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            RemoteTracksFragment remoteTracksFragment = mainActivity.getRemoteTracksFragment();
            if(remoteTracksFragment != null) {
                if(getType() == 0) {
                    remoteTracksFragment.downloadAudio(track.toTrackRemote(context()));
                    track.isDownloadingAudio = true;
                }else{
                    remoteTracksFragment.downloadVideo(track.toTrackRemote(context()));
                    track.isDownloadingVideo = true;
                }
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    LocalTracksAdapter getAdapter() { return this.mAdapter; }
    void setAdapter(LocalTracksAdapter adapter) {
        this.mAdapter = adapter;
    }
}
