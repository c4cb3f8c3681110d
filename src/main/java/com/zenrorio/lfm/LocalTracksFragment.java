/*
 * Shows the on-device track list. onViewCreated builds the recycler view and adapter and fills it
 * from the media library only when permissions are granted. It also sets a header text that either
 * asks for the audio permission on tap or refreshes the list. Drag reorders, move-to-top and newly
 * downloaded tracks all go through saveSort, which writes the adapter's full order to the database
 * under list id -1 and then saves settings. Reorders also post a ReorderEvent so the queue
 * follows. Play events highlight a row only while the shared queue's playlist id is -1, as this
 * list's is.
 */
package com.zenrorio.lfm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalTracksFragment extends TrackListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.highcompanypromotedtakeoverendemic, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Lookup the recyclerview in the fragment layout
		this.recyclerView = view.findViewById(R.id.decembercassavawhy);

		// Attach the layout manager to the recycler view
		recyclerView.setLayoutManager(new LinearLayoutManager(context()));
		recyclerView.setHasFixedSize(true);

		this.setAdapter(new TrackListAdapter(this,getType(),getPlaylistId()));
		// Starts empty so the adapter always gets a list, even without permissions.
		List<LocalTrack> data = new ArrayList<>();
		if (MainActivity.isPermissionsGranted(context())) {
			data = MediaLibrary.getInstance().getTracks(context());
		}
		getAdapter().setData(data);
		recyclerView.setAdapter(getAdapter());

		TextView text = view.findViewById(R.id.bibcodescidoldestalways);
		text.setTypeface(TypefaceCache.get(context(), StringResolver.get(context(), R.string.KalinggaSomeMakesRegularly)));
		if( ! MainActivity.isAudioPermissionGranted(getContext()) ){
			text.setText(StringResolver.get(context(),R.string.NotableGeriatricDerCanada));
			// The click checks again because the permission may have been granted after the view
			// was built.
			text.setOnClickListener(v -> {
				if( !MainActivity.isAudioPermissionGranted(getContext())  ) {
					getMainActivity().requestAudioPermissions();
				}
			});
		} else {
			text.setText(StringResolver.get(context(),R.string.SukuProvincesTokens));
			refresh();
		}
		super.onViewCreated(view,savedInstanceState);
		enableDragDrop();
	}

			@Override
			protected void onItemReorder(LocalTrack item, int from, int to) {
				// Dropping a track back where it started changes nothing, so no event is posted
				// and nothing is saved.
				if( from != to)
				{
					// The target position goes through calculateMediaIndex before being posted
					// with list id -1 and the track's video id.
					EventBus.getDefault().post(new Events.ReorderEvent(calculateMediaIndex(to),getPlaylistId(),item.videoId));
					saveSort();
				}
			}

	// The adapter has already put the track on top: the queue and the stored order follow, as after a drag.
	@Override
	public void onMoveToTop(LocalTrack track) {
		EventBus.getDefault().post(new Events.ReorderEvent(0,getPlaylistId(),track.videoId));
		saveSort();
	}

	@SuppressWarnings(value = "unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayEvent(Events.PlayEvent event) {
		// A play event for a queue from another playlist stops this list's highlight instead.
		if( getAdapter() != null  && PlaylistManager.getInstance().getPlaylistId() == this.getPlaylistId() ) {
			// BUFFERING counts as playing, so the row stays marked while the stream loads.
			if( (event.status == Events.PlayEvent.PlayStatus.PLAYING || event.status == Events.PlayEvent.PlayStatus.BUFFERING) && event.track != null )
				getAdapter().setPlaying(event.track.id);
			else
				getAdapter().setStopped();
		} else if( getAdapter() != null ) {
			getAdapter().setStopped();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownloadedEvent(Events.DownloadedEvent event) {
		Diagnostics.add("Fragment Local Tracks","on Download Event.");
		// Downloads of another type are ignored; this list is type 0.
		if( event.type != this.getType() || getAdapter() == null)
			return;
        LocalTrack track = new LocalTrack(event.trackRemote.title,event.uri, event.trackRemote.videoId,-1);
        track.isNew = true;
        getAdapter().addTrack(track);
        // Saving right away keeps the added track's place in the stored order.
        saveSort();
        if( recyclerView != null )
        	recyclerView.scrollToPosition(0);
	}

	private void saveSort() {
		try {
			List<LocalTrack> list = getAdapter().getFullData();
			// The whole adapter list is written as the order for list id -1.
			DatabaseHelper.getInstance(context()).sort(list,-1,context());
			saveSettingsOnExit();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}

	@Override
	long getPlaylistId() {
		// -1 is also the id PlaylistManager.add(VideoTrack, Context) gives the queue, which is how
		// onPlayEvent matches it.
		return -1;
	}

	@Override
	int getType() {
		return 0;
	}

	@Override
	public void onPlay(List<LocalTrack> data, String uri) {
		Diagnostics.add("Fragment Local Tracks","Clicked play.");
		try {
			// A failure to start playback is logged and its message is shown in a long toast.
			sendPlayCommand(uri,data);
		} catch (Exception e) {
			Logger.printStackTrace(e);
			ToastCompat.makeText(context(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPlayVideo(LocalTrack itemToPlay) {

	}

	@Override
	public void onStop(LocalTrack itemToStop) {
		Diagnostics.add("Fragment Local Tracks","onStop.");
		sendStopCommand();
	}

	@Override
	public void onPlayFileNotFoundError(LocalTrack removedItem, int removedIndex) {
		Diagnostics.add("Fragment Local Tracks","File not found.");
		// Only a toast is shown here; the item and index passed in are not used.
		ToastCompat.makeText(context(), StringResolver.get(context(),R.string.SirMindanaoSystem), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAddToPlaylistFromLocalTracks(LocalTrack itemToAdd) {
		addToPlaylist(itemToAdd);
	}

}
