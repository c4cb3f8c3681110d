/*
 * Video list screen built on LocalMediaFragment, with type 1 and fixed playlist id -5, so the base
 * class treats it as a library list. onViewCreated must set recyclerView and the adapter before
 * calling the base onViewCreated, which uses both, and it enables drag-and-drop afterwards. Order
 * changes from dragging and newly downloaded videos are written through DatabaseHelper.sort. Play
 * taps open the file in an external viewer.
 */
package com.zenrorio.lfm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.thesurix.gesturerecycler.GestureAdapter;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalVideosFragment extends LocalMediaFragment  {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.highcompanypromotedtakeoverendemic, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.decembercassavawhy);
        recyclerView.setLayoutManager(new LinearLayoutManager(context()));
        recyclerView.setHasFixedSize(true);
        // The adapter is created before super.onViewCreated because the base method attaches the
        // empty view to it.
        setAdapter(new LocalTracksAdapter(this, getType(), getPlaylistId()));
        ArrayList<LocalTrack> tracks = new ArrayList<>();
        // Without permission the list starts empty instead of querying MediaLibrary.
        if (MainActivity.isPermissionsGranted(context())) {
            tracks = MediaLibrary.getInstance().getVideos(context());
        }
        getAdapter().setData(tracks);
        recyclerView.setAdapter(getAdapter());
        getAdapter().setDataChangeListener(new GestureAdapter.OnDataChangeListener<LocalTrack>() {
            public void onItemReorder(LocalTrack track, int fromPos, int toPos) {
                // Dropping an item back at its own position writes nothing.
                if(fromPos != toPos){
                    saveSort();
                }
            }
            public void onItemRemoved(LocalTrack track, int fromPos, int toPos) {
            }
        });
        TextView tv = (TextView) view.findViewById(R.id.bibcodescidoldestalways);
        tv.setTypeface(TypefaceCache.get(context(), StringResolver.get(context(), R.string.KalinggaSomeMakesRegularly)));
        if(!MainActivity.isVideoPermissionGranted(getContext())) {
            tv.setText(StringResolver.get(context(), R.string.RizalAlreadyCoedesPleistocene));
            // Checked again on click, because permission may have been granted since the text was
            // set.
            tv.setOnClickListener(v -> {
                if (!MainActivity.isVideoPermissionGranted(getContext())) {
                    getMainActivity().requestVideoPermissions();
                }
            });
        }else {
            tv.setText(StringResolver.get(context(), R.string.FertileStrongMinor));
            refresh();
        }

        super.onViewCreated(view, savedInstanceState);

        // Done after the base call, because the base onViewCreated builds the GestureManager with
        // long-press drag off.
        enableDragDrop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(Events.DownloadedEvent event) {
        if(event.type != getType() || getAdapter() == null){
            return;
        }
        // The new row is flagged isNew, and the whole adapter order is saved right after it is
        // added.
        LocalTrack newTrack = new LocalTrack(event.trackRemote.title, event.uri, event.trackRemote.videoId, -1);
        newTrack.isNew = true;
        getAdapter().addTrack(newTrack);
        saveSort();
    }

    private void saveSort(){
        try {
            DatabaseHelper.getInstance(context()).sort(getAdapter().getData(), -2, context());
            saveSettingsOnExit();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public void onStop(LocalTrack track) {
        sendStopCommand();
    }

    /**
     * Opens the video through an ACTION_VIEW intent. Nothing happens when the uri is null or the
     * file no longer exists, and a launch failure shows its message in a toast.
     */
    public void onPlayVideo(LocalTrack track) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(track.uri != null && MediaFileUtils.isExists(context(), track.uri)) {
            try {
                intent.setDataAndType(track.uri, StringResolver.get(context(), R.string.YoungerFlatterRegionAnthropologicalMark));
                startActivity(intent);
            }catch (Exception ex) {
                ToastCompat.makeText(context(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onPlayFileNotFoundError(LocalTrack track, int type) {
        ToastCompat.makeText(context(), StringResolver.get(context(), R.string.SirMindanaoSystem), Toast.LENGTH_LONG).show();
    }

    /**
     * Has no effect for this list.
     */
    public void onPlay(List<LocalTrack> tracks, String videoId) {

    }

    /**
     * Negative, so the base class reloads this list on MediaStore changes and drops deleted files
     * from it.
     */
    long getPlaylistId(){
        return -5L;
    }

    int getType(){
        return 1;
    }

    public void onAddToPlaylistFromLocalTracks(LocalTrack track) {

    }
}
