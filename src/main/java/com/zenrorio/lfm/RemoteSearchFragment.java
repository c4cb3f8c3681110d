/*
 * Shows a paged list of remote search results and lets the user stream, download or open each
 * item. It also receives the callbacks for searches, downloads, playback events and adapter
 * clicks. A search clears the adapter and goes to LimitedSearch or NewPipeSearch, with
 * FallbackSearch used if starting fails or error code 0 comes back. Results arrive in
 * onSearchCompleted, which appends them and sets endOfPages; the scroll listener asks for the next
 * page while loadingMore and endOfPages are false. Download clicks start a task or DownloadEngine
 * whose callbacks update per-item status codes, and on success the link is handed to
 * DownloaderService. The list and latest query are serialized to a private file in onDestroy, read
 * back and deleted in onViewCreated, and also kept in the saved-instance Bundle.
 */
package com.zenrorio.lfm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import j$.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteSearchFragment extends BaseFragment
        implements NewPipeSearch.NewpipeSearchResultsListener, TrackDownloadListener,
        RemoteAdapter.AdapterListener,
        DownloadReceiver.ReceiverListener,
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * Set when the scroll listener requests a page and cleared by onSearchCompleted or
     * onSearchError, so one scroll burst requests at most one page. onSearchCompleted also skips
     * checkItemCountADS while it is set.
     */
    private boolean loadingMore;
    private RecyclerView list;
    private RemoteAdapter mAdapter;
    private TextView emptyView;
    /**
     * Set after the dialog in onSearchCompleted has been shown, so that dialog appears at most
     * once per fragment instance.
     */
    private boolean youtubeErrorShown = false;
    /**
     * Set from !hasNext after each page and to true in readFromDisk's final step. While it is true
     * the scroll listener requests no more pages.
     */
    private boolean endOfPages;
    /**
     * Playlist id used when this fragment fills PlayQueue. onPlayEvent and
     * updateLocalPlaylistsFromService compare the queue's id with it to tell whether the current
     * queue came from this list.
     */
    private static final int PLAYLIST_ID = -2;
    /**
     * Last query passed to search, reused by refresh. The empty initial value makes refresh fall
     * back to a default string resource.
     */
    private String query = "";
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.britishalliedscatteredencyclopedianews, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        list = view.findViewById(R.id.easteavesverysouthcentral);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context());
        list.setLayoutManager(mLayoutManager);
        // Adapter changes do not change the RecyclerView's own size, so it can skip relayout of
        // itself when items change.
        list.setHasFixedSize(true);
        ((SimpleItemAnimator) Objects.requireNonNull(list.getItemAnimator())).setSupportsChangeAnimations(false);
        emptyView = view.findViewById(R.id.periplusaccountshighlymasayuki);
        emptyView.setText(StringResolver.get(context(), R.string.PenetratingSurrenderWorldPmidPerformance));

        mSwipeRefreshLayout = view.findViewById(R.id.divisionsowngorontalo);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.myPrimaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(this);


        // On a first view mAdapter is still null and this returns early. It only marks the playing
        // item when the adapter survives from an earlier view.
        updateLocalPlaylistsFromService();

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try {
                    // Despite the name, this is the number of attached child views, roughly the
                    // visible rows.
                    int lastFirst = mLayoutManager.getChildCount();
                    int totalCount = mLayoutManager.getItemCount();
                    int firstPost = mLayoutManager.findFirstVisibleItemPosition();

                    // Prefetch rule: request the next page when the last visible row is within
                    // five of the end. Example: 10 rows visible from position 36 of 50 gives 46 >=
                    // 45, so a page is loaded. loadingMore then blocks a second request until the
                    // result arrives.
                    if (!loadingMore && !endOfPages && lastFirst + firstPost >= totalCount - 5) {
                        loadingMore = true;
                        loadNextPage();
                    }

                    // Image loads under the shared Picasso tag pause only while the list settles
                    // after a fling, and resume on drag or idle.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE){
                        Picasso.get().resumeTag(StringResolver.get(context(), R.string.DepartmentEstatesYearsDistrictEconomyedit));
                    }else{
                        Picasso.get().pauseTag(StringResolver.get(context(), R.string.DepartmentEstatesYearsDistrictEconomyedit));
                    }

                    // Starting a drag hides the soft keyboard and collapses the activity's search
                    // view if it is expanded.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING){
                        closeKayboard();
                        if (getMainActivity() != null){
                            SearchView mSearchView = getMainActivity().mSearchView;
                            if (mSearchView != null && !mSearchView.isIconified()) {
                                mSearchView.onActionViewCollapsed();
                            }
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                super.onScrollStateChanged(recyclerView, newState);

            }
        });

        // When the fragment outlives its view, mAdapter survives. Its data is reattached, and none
        // of the cache or search loading below runs again.
        if (mAdapter != null){
            list.setAdapter(mAdapter);
            return;
        }

        mAdapter = new RemoteAdapter(new ArrayList<>(), context(), RemoteSearchFragment.this, isLimited());

        list.setAdapter(mAdapter);


        try {
            // The disk cache is discarded in limited mode or when the WarriorRelatedParahyangan
            // preference is off (default on). Otherwise it is read into the new, empty adapter.
            if (isLimited() || !prefs.getBoolean(StringResolver.get(context(), R.string.WarriorRelatedParahyangan), true)){
                deleteCachedAdapterData();
            }else {
                readFromDisk();
            }

        }catch (Exception e){
            Logger.printStackTrace(e);
        }

        if (!MainActivity.isOnline(context())){
            showNoNetworkText(true);
        }

        // A fresh search starts only if the list is still empty after the cache step, so a cached
        // list is shown without refetching.
        if (mAdapter != null && mAdapter.getData().size() == 0 && getMainActivity() != null){
            searchLatestQuery();
        }

        super.onViewCreated(view, savedInstanceState);


    }

    /**
     * Serializes the current adapter list together with MainActivity.latestQuery into a private
     * file; onDestroy calls it. getFD().sync() after flush forces the bytes to storage before
     * try-with-resources closes the file. Writing needs every VideoTrack to be serializable; if
     * writeObject throws, the failure is only logged.
     */
    private void writeToDisk(){
        try(FileOutputStream fileOutputStream = Objects.requireNonNull(context()).openFileOutput(StringResolver.get(context(), R.string.ScriptIdentifiedAscendantIndustry), Context.MODE_PRIVATE);){

            // Try-with-resources closes only the FileOutputStream, so flush has to push the object
            // stream's buffered bytes into it first.
            ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream);
            oos.writeObject(new Cache(mAdapter.getData(),MainActivity.latestQuery));
            oos.flush();
            fileOutputStream.getFD().sync();
        } catch (Exception e) {
            try {
                Logger.printStackTrace(e);
            } catch (Throwable t) {
                // logging itself failed, drop the cache file
                try {
                    Objects.requireNonNull(context()).deleteFile(StringResolver.get(context(), R.string.ScriptIdentifiedAscendantIndustry));
                } catch (Exception e1) {
                    Logger.printStackTrace(e1);
                }
                Logger.printStackTrace(t);
            }
        } catch (Throwable e) {
            try {
                Logger.printStackTrace(e);
            } catch (Throwable t) {
                // logging itself failed, drop the cache file
                try {
                    Objects.requireNonNull(context()).deleteFile(StringResolver.get(context(), R.string.ScriptIdentifiedAscendantIndustry));
                } catch (Exception ex) {
                    Logger.printStackTrace(ex);
                }
                Logger.printStackTrace(t);
            }
        }

    }

    /**
     * Every failure is swallowed, including a null context, so callers can call it whether or not
     * the file exists.
     */
    private void deleteCachedAdapterData(){
        try {

            Objects.requireNonNull(context()).deleteFile(StringResolver.get(context(), R.string.ScriptIdentifiedAscendantIndustry));
        } catch (Exception e) {
        }
    }

    /**
     * Loads the file written by writeToDisk and appends its tracks to mAdapter. The
     * downloaded-before flags are recomputed against the local library by id. Progress and status
     * fields are zeroed, so no item shows values left over from the session that wrote the file. A
     * missing or unreadable file leaves the list empty.
     */
    private void readFromDisk(){
        try(FileInputStream fileInputStream = Objects.requireNonNull(context()).openFileInput(StringResolver.get(context(), R.string.ScriptIdentifiedAscendantIndustry));){
            ObjectInputStream objectInputStream
                    = new ObjectInputStream(fileInputStream);

            Cache fetchedCache =
                    (Cache) objectInputStream.readObject();

            // Ids of local audio and video entries. A cached item whose id appears here is marked
            // as downloaded before.
            ArrayList<LocalTrack> tracks = LocalLibrary.getInstance().getTracks(context());
            ArrayList<LocalTrack> videos = LocalLibrary.getInstance().getVideos(context());
            ArrayList<Integer> trackIds = new ArrayList<>(), videoIds = new ArrayList<>();
            for (LocalTrack t : tracks){
                trackIds.add(t.id);
            }

            for (LocalTrack t : videos){
                videoIds.add(t.id);
            }

            // Example: a cached item with id 12 that matches a local video but no local track gets
            // only isVideoDownloadedBefore set to true.
            for (VideoTrack cached : fetchedCache.data){
                if (trackIds.contains(cached.id)) cached.isAudioDownloadedBefore = true;
                if (videoIds.contains(cached.id)) cached.isVideoDownloadedBefore = true;

                cached.audioDownloadProgress = 0;
                cached.videoDownloadProgress = 0;

                cached.streamStatus = 0;
                cached.audioDownloadStatus = 0;
                cached.videoDownloadStatus = 0;

            }

            // The adapter was created empty just before this call in onViewCreated, so after this
            // append the list holds only the cached items.
            mAdapter.getData().addAll(fetchedCache.data);

            // Restores the static query, so onRefresh and the next writeToDisk use the cached
            // search.
            MainActivity.latestQuery = fetchedCache.latestSearch;
            if (fetchedCache.latestSearch != null && getMainActivity() != null){
                getMainActivity().setTitle(fetchedCache.latestSearch);
            }

            // Turns off both pull-to-refresh and its spinner for the cached list.
            disableRefreshLayout();

        } catch (Exception e) {
            // missing or unreadable cache
        }catch (Throwable t) {
            // missing or unreadable cache
        }finally {
            // Runs whether or not the read succeeded. The file is deleted so it is consumed only
            // once, and endOfPages is set so scrolling the cached list requests no page. If the
            // playing-state update throws, the file is still deleted but endOfPages keeps its
            // value.
            try {
                updateLocalPlaylistsFromService();
            } catch (Throwable e) {
                deleteCachedAdapterData();
                return;
            }

            try {
                deleteCachedAdapterData();
            } catch (Throwable e) {
                deleteCachedAdapterData();
                return;
            }
            endOfPages = true;

        }

    }

    /**
     * Repeats the last query given to search. If there was none, a default string resource is
     * used, with a separate default in limited mode.
     */
    void refresh(){

        if (query != null && !query.isEmpty()) search(query);
        else if (isLimited()) search(StringResolver.get(context(), R.string.RecededResidentsCanadaArrived));
        else search(StringResolver.get(context(), R.string.LevelSoegijantoTranslationParisBrought));
    }

    /**
     * Starts a new search: records it in query and in the static MainActivity.latestQuery, shows
     * the spinner and clears the list. Results come back later through onSearchCompleted or
     * onSearchError. Without a context it returns after setting query, leaving latestQuery and the
     * list as they were.
     */
    void search(String query){
        try {
            this.query = query;
            try {
                ActivityLog.add("FragmentRemote", "Search "+query);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (context() == null) return;
            MainActivity.latestQuery = query;
            enableRefreshLayout(true);
            if (mAdapter != null) mAdapter.clear();

            // Limited mode uses LimitedSearch. Otherwise NewPipeSearch is used, and FallbackSearch
            // takes over only when starting it throws right away.
            if (isLimited()) LimitedSearch.getInstance(this).search(query);
            else {
                try{
                    NewPipeSearch.getInstance(this).search(query);
                }catch (Exception e){
                    e.printStackTrace();
                    FallbackSearch.getInstance(this, context()).search(query);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Continues the current search. The caller has already set loadingMore. Only the non-limited
     * path shows the spinner.
     */
    private void loadNextPage() {
        if (isLimited()) LimitedSearch.getInstance(this).nextPage();
        else {
            enableRefreshLayout(true);
            NewPipeSearch.getInstance(this).nextPage();
        }

    }

    /**
     * Chooses the first query for an empty list. With the WarriorRelatedParahyangan preference on
     * and a saved value under PutImproveText, that value is searched. Otherwise a default that
     * depends on isLimited is used. The activity title is set only for the saved query, and for
     * the non-limited default when the preference is off.
     */
    void searchLatestQuery(){
        if (prefs.getBoolean(StringResolver.get(context(), R.string.WarriorRelatedParahyangan), true)){
            String latest = prefs.getString(StringResolver.get(context(), R.string.PutImproveText), null);
            if (latest == null){
                if (isLimited()) search(StringResolver.get(context(), R.string.RecededResidentsCanadaArrived));
                else {
                    search(StringResolver.get(context(), R.string.LevelSoegijantoTranslationParisBrought));
                }
            }else{
                search(latest);
                if (getMainActivity() != null) getMainActivity().setTitle(latest);
            }

        }else {
            if (isLimited()) search(StringResolver.get(context(), R.string.RecededResidentsCanadaArrived));
            else {
                search(StringResolver.get(context(), R.string.LevelSoegijantoTranslationParisBrought));
                if (getMainActivity() != null) getMainActivity().setTitle(StringResolver.get(context(), R.string.LevelSoegijantoTranslationParisBrought));
            }
        }
    }

    /**
     * Uses the list's window token, so list must already be set. It is called only from the scroll
     * listener, which is attached after list is assigned.
     */
    private void closeKayboard(){
        if (context() != null){
            InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks connectivity on every resume to show or hide the offline text.
        showNoNetworkText(!MainActivity.isOnline(context()));
    }

    /**
     * Runs a search the activity queued in pendingSearch, then clears it so it runs only once. On
     * a first attach emptyView is still null, so showNoNetworkText has no effect until the view
     * exists.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        MainActivity activity = getMainActivity();
        if (activity != null) {
            if (activity.pendingSearch != null) {
                search(activity.pendingSearch);
                activity.pendingSearch = null;
            }

            showNoNetworkText(!MainActivity.isOnline(context()));
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the whole list in the Bundle under adapterData. A null mAdapter throws inside the
        // try and is only logged.
        super.onSaveInstanceState(outState);
        try {
            outState.putSerializable("adapterData", mAdapter.getData());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The file written here is what readFromDisk consumes the next time a fresh adapter is
        // built.
        writeToDisk();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Puts back the list saved under adapterData. The unchecked cast relies on
        // onSaveInstanceState having stored an ArrayList of VideoTrack. If the cast or addItems
        // fails, the error is logged and the playing-state refresh still runs.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("adapterData")){
            try {
                getAdapter().addItems((Collection<? extends VideoTrack>) savedInstanceState.getSerializable("adapterData"));
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            updateLocalPlaylistsFromService();

        }
    }

    @Override
    public void OnUpdateDownloadProgress(int trackId, int downloaded, File file, int type, VideoTrack track) {
        if (mAdapter != null){
            VideoTrack item = mAdapter.getItemById(trackId);
            if (item != null){
                mAdapter.setDownloadProgress(trackId, downloaded, type);
            }
        }
    }

    @Override
    public void OnPlayProgressUpdate(int trackId, int playProgress) {
        // do nothing
    }

    @Override
    public void onConvertingProgressChange(VideoTrack track, boolean isStreamDownload, int type, int progress) {

    }

    @Override
    public void OnPlayProgressUpdate(String videoId, int playProgress) {
        // do nothing
    }

    @Override
    public void OnFailed(int trackId, VideoTrack track, boolean isStreamDownload, int downloadType, int engineKey) {
        // The snackbar, whose action starts an activity for the action string in
        // SavannaVaidyanathaWithAtlasIsbnpermanent, appears only for stream failures while the
        // fragment is resumed and has a view.
        if (isStreamDownload && isAdded() && isResumed() && getView() != null){
            try {
                MainActivity main = getMainActivity();
                if (main != null && MainActivity.isRunning() && main.mCoordinator != null){
                    Snackbar.make(main.mCoordinator, StringResolver.get(context(), R.string.MargaritiferMostFaminesCirebonese), Snackbar.LENGTH_LONG).setAction(StringResolver.get(context(), R.string.CornelisContributedDance), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(StringResolver.get(context(), R.string.SavannaVaidyanathaWithAtlasIsbnpermanent));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
                }
            }catch (Exception e){
                Logger.printStackTrace(e);
            }
        }
        // onDownloadError runs first and may start another engine; the adapter status below is
        // then set separately.
        onDownloadError(track, false, engineKey, "", downloadType, isStreamDownload);
        boolean canRetry = false;
        // Retry is possible only for download type 0 when the failing engine is not the last entry
        // of DownloadEngine.ENGINES. Example: a failure on the last engine gives canRetry false,
        // so the status becomes -1 and progress goes back to 0.
        if (downloadType == 0 && engineKey != DownloadEngine.ENGINES[DownloadEngine.ENGINES.length-1]){
            canRetry = true;
        }

        if (mAdapter != null){
            // Status -1 is held back while a retry is possible, except for streams. Progress is
            // reset in every case.
            if (!canRetry || isStreamDownload) mAdapter.setDownloadStatus(trackId, -1, downloadType);
            mAdapter.setDownloadProgress(trackId, 0, downloadType);
        }
    }

    @Override
    public void OnFailedWillRetry(int trackId, int downloadType) {
        // do  nothing
    }

    @Override
    public void OnCancelled(int trackId, int downloadType) {
        if (mAdapter != null){
            // A cancel puts the item back to status 0 with no progress.
            mAdapter.setDownloadStatus(trackId, 0, downloadType);
            mAdapter.setDownloadProgress(trackId, 0, downloadType);
        }


    }
    @Override
    public void OnBufferUpdate(int trackId, int bufferedPercent) {
        // do nothing
    }
    @Override
    public void OnStreamStarted(int trackId, String extension, boolean success) {
        // do nothing
    }
    @Override
    public void OnStreamStarted(String videoId, String extension, boolean success) {
        // do nothing
    }

    @Override
    public void onMissingDownloadedFile(String videoId, String filePath) {

    }

    @Override
    public void onPlayerError() {

    }

    @Override
    public void OnStreamFinished(int trackId) {
        // do nothing

    }

    /**
     * Applies a finished download reported by DownloadedEvent. The URI is set on the track object
     * and through the adapter, and the status becomes 3. downloadType 0 updates the audio URI; any
     * other value updates the video URI. Ids not in the current list are ignored.
     */
    private void addDownloadedTrack(int id, Uri uri,int downloadType ){
        if (mAdapter != null) {
            VideoTrack track = mAdapter.getItemById(id);
            if (track != null){
                track.setUri(uri, downloadType);
                mAdapter.setDownloadStatus(id, 3, downloadType);
                if (downloadType == 0) mAdapter.setAudioUri(id, uri);
                else mAdapter.setVideoUri(id, uri);
            }

        }
    }


    @Override
    public void OnStreamFinished(String videoId) {
        // do nothing

    }
    @Override
    public void OnDownloadStarted(int trackId, int downloadType, int engineKey) {
        // Sets status 4, which is different from the 7 that onDownloadStarted sets. Both values
        // fall in the range that downloadAudio and downloadVideo hand to DownloaderService.
        if (mAdapter != null) mAdapter.setDownloadStatus(trackId, 4, downloadType);
    }


    @Override
    public void onDownloadStarted(VideoTrack track, boolean isStreamDownload, int downloadType) {
        // Streams change only the stream status to 1. Downloads get status 7 for their download
        // type.
        if (isStreamDownload){
            if (mAdapter != null) mAdapter.setStreamStatus(track.id, 1);
        }else {
            if (mAdapter != null) mAdapter.setDownloadStatus(track.id, 7, downloadType);
        }
    }

    /**
     * Called once a download link has been resolved. For a download it sets status 5 and starts
     * DownloaderService with the link, the track, the type, the method and a DownloadReceiver.
     * That receiver reports back to this fragment through a Handler on the calling thread's
     * looper. It then posts an indeterminate progress notification. For a stream it only resets
     * the status to 0 when audioDownloadStatus is 6.
     */
    @Override
    public void onDownloadComplete(VideoTrack track, boolean isStreamDownload, String downloadLink, int downloadType, int method) {
        track.resolvedDownloadLink = downloadLink;
        if (!isStreamDownload){
            if (mAdapter != null) mAdapter.setDownloadStatus(track.id, 5, downloadType);
            if (context() != null){
                Intent intent = new Intent(context(), DownloaderService.class);
                intent.putExtra(StringResolver.get(context(), R.string.VastArrivalStatistik), downloadLink);
                intent.putExtra(StringResolver.get(context(), R.string.AdministeredChangedPointKyushuBibcodescim), track);

                intent.putExtra(StringResolver.get(context(), R.string.RoadAjiReferredRenaud), new DownloadReceiver(new Handler(), RemoteSearchFragment.this, context()));
                intent.putExtra(StringResolver.get(context(), R.string.DoipnasSciencesAuthorityCeramics), downloadType);
                intent.putExtra(StringResolver.get(context(), R.string.CourtMinangProducesWhileGanjuran), method);
                intent.putExtra(StringResolver.get(context(), R.string.WithoutEkspedisiAppointedInfluencesMendut), isLimited());
                startServiceF(intent);

                NotificationManager mNotifyManager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
                String notificationChannel = StringResolver.get(context(), R.string.FlourishedHalfAwakeningDoijjhevol);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context(), notificationChannel);
                // PendingIntent.FLAG_IMMUTABLE exists from API 23 and is required for new
                // PendingIntents from Android 12, so older versions pass 0.
                mBuilder.setContentIntent(PendingIntent.getActivity(context(), 0, new Intent(),
                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setContentTitle(track.title)
                        .setContentText(StringResolver.get(context(), R.string.BastinTalangoSunnis))
                        .setProgress(100, 0, true);

                if (mNotifyManager != null){
                    // Audio and video get separate notification ids: track 42 uses 42 for audio
                    // and 1042 for video.
                    mNotifyManager.notify(track.id + (downloadType == 0 ? 0 : 1000),
                            mBuilder.build());
                }

            }
        }else {
            if (track.audioDownloadStatus == 6)
                if (mAdapter != null) mAdapter.setDownloadStatus(track.id, 0, downloadType);
        }


    }

    /**
     * Decides what follows a failed download. Type 1 fails at once with -1. For other types, being
     * offline or out of space also gives -1. Otherwise the failed method is recorded on the track
     * and the next untried engine starts. Only when no engine is left does the item get -1, or
     * stream status 0 for a stream.
     */
    @Override
    public void onDownloadError(VideoTrack track, boolean isStreamDownload, int method, String downloadLink, int downloadType, boolean noSpace) {
        try {
            ActivityLog.add("FragmentRemote", "Download error."+downloadLink+". Nospace: "+noSpace);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (downloadType == 1){
            if (mAdapter != null) mAdapter.setDownloadStatus(track.id, -1, downloadType);
        }else {
            if (!MainActivity.isOnline(context())) {
                if (mAdapter != null) mAdapter.setDownloadStatus(track.id, -1, downloadType);
                return;
            }

            if (noSpace){
                if (mAdapter != null) mAdapter.setDownloadStatus(track.id, -1, downloadType);
            }else{
                // Recording the method lets getNextEngine skip it. Example: if engine 7 failed and
                // 3 is the next untried key in ENGINES that is also listed in BASE_ENGINES,
                // DownloadEngine3 runs next.
                track.addEngine(method);

                DownloadEngine e = getNextEngine(track, isStreamDownload);
                if (e != null) {
                    runAsyncTask(e);
                }else{
                    if (!isStreamDownload){
                        if (mAdapter != null) mAdapter.setDownloadStatus(track.id, -1, downloadType);
                    }else{
                        if (mAdapter != null) mAdapter.setStreamStatus(track.id, 0);
                    }
                }
            }
        }

    }

    /**
     * emptyView's text is set in onViewCreated. Before then emptyView is null and this call does
     * nothing.
     */
    private void showNoNetworkText(boolean show){
        if (emptyView != null){
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSearchCompleted(ArrayList<VideoTrack> results, boolean hasNext, boolean warning) {
        // The dialog is shown at most once per fragment, and only for a non-empty result without
        // the warning flag.
        if (!warning && results != null && results.size() > 0 && !youtubeErrorShown){
            AlertDialog alertDialog = new AlertDialog.Builder(context()).create();
            alertDialog.setTitle(StringResolver.get(context(), R.string.ArabBothGovernorsReform));
            alertDialog.setCancelable(true);
            alertDialog.setMessage(StringResolver.get(context(), R.string.UtamaSpecialMeru));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    getString(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();
            youtubeErrorShown = true;
        }

        if (mAdapter != null){
            mAdapter.addItems(results);
            if (results!= null && results.size() > 0){
                // Refreshing the playing state after a non-empty page marks a track that is
                // already playing from this list's queue.
                updateLocalPlaylistsFromService();
            }
        }

        if (isAdded()){
            if (!MainActivity.isOnline(context())){
                showNoNetworkText(true);
            }else {
                if (emptyView != null && emptyView.getVisibility() == View.VISIBLE){
                    showNoNetworkText(false);
                }
            }

            // The snackbar appears only when the search returned nothing and the list is still
            // empty, not for an empty later page.
            if (results!= null && results.size() == 0){
                if (mAdapter != null && mAdapter.getItemCount() == 0){
                    showSnackbar(R.string.LocatedOwnPrincipalitiesSidoarjo);
                }
            }


        }


        // checkItemCountADS runs for pages not requested by scrolling. A null activity throws and
        // is caught.
        if (!loadingMore) {

            try {
                getMainActivity().checkItemCountADS();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        // Finishing a page clears the paging guard and sets endOfPages from hasNext. Together
        // these re-arm or stop the scroll listener.
        disableRefreshLayout();
        loadingMore = false;
        endOfPages = !hasNext;
    }

    @Override
    public void onSearchError(int code, String query) {
        // Code 0 retries the same query with FallbackSearch. Any other code stops the spinner but
        // leaves pull-to-refresh enabled for a manual retry.
        if (code == 0){
            FallbackSearch.getInstance(this, context()).search(query);
        }else {
            enableRefreshLayout(false);
        }

        // Cleared in both cases so scrolling can request a page again.
        loadingMore = false;

    }

    /**
     * withLoading false leaves the gesture enabled without a spinner. disableRefreshLayout differs
     * in that it also turns the gesture off.
     */
    private void enableRefreshLayout(boolean withLoading){
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(withLoading);
        }
    }

    private void disableRefreshLayout(){
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(false);
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onSearchStarted() {
        enableRefreshLayout(true);
    }


    /**
     * Toggles streaming by streamStatus: 0 sets it to 1 and starts playback, and 2 sets it to 0
     * and stops. Any other value, such as 1, is ignored, so repeated taps while it is 1 do
     * nothing.
     */
    @Override
    public void play(VideoTrack track) {
        ActivityLog.add("Fragment Remote Tracks", "Clicked play.");
        try{
            if (track.streamStatus == 0) {
                if (mAdapter != null) mAdapter.setStreamStatus(track.id, 1);
                sendPlayCommand(track.videoId);
            } else if (track.streamStatus == 2) {
                if (mAdapter != null) mAdapter.setStreamStatus(track.id, 0);
                sendStopCommand();
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }


    }

    /**
     * Starts the player with the video id, then rebuilds PlayQueue from every item in the list
     * under PLAYLIST_ID. onPlayEvent later relies on that id to recognise playback from this list.
     */
    private void sendPlayCommand(String videoId){
        if (mAdapter == null) return;
        Bundle b = new Bundle();
        b.putString(StringResolver.get(context(), R.string.SecondErasShrineCilegonReligious), videoId);
        initPlayerAndPlay(b);

        PlayQueue.getInstance().clear();
        for (VideoTrack t : getAdapter().getData()){
            PlayQueue.getInstance().add(new PlayerService.Track(t, context()), PLAYLIST_ID);
        }
    }

    /**
     * Checks readability by opening and closing a stream through the ContentResolver. A null URI,
     * a missing file or an I/O error give false. Other exceptions, such as SecurityException,
     * reach the caller.
     */
    private boolean isUriExists(Uri uri){
        if (uri == null) return false;
        ContentResolver contentResolver = context().getContentResolver();
        try {
            InputStream file = contentResolver.openInputStream(uri);
            if (file != null) {
                file.close();
                return true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // target file doesn't exist.

        } catch (IOException e) {
            // some error occurred while trying to access target file.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles the audio button in three ways. An item already on disk is opened in a viewer. An
     * item with status 3 to 7 is handed to DownloaderService with its ids and type 0. Anything
     * else starts a new download. Without audio permission it only requests the permission and
     * returns.
     */
    @Override
    public void downloadAudio(VideoTrack track) {
        ActivityLog.add("FragmentRemote", "Clicked download audio.");

        if (!MainActivity.isAudioPermissionGranted(context())){
            getMainActivity().requestAudioPermissions();
            return;
        }

        try {
            // Status 3 counts as on disk only if its URI still resolves. Status 3 with a missing
            // file falls through to the service branch below.
            if (track.isAudioDownloadedBefore() || (track.audioDownloadStatus == 3 && track.getAudioUri() != null && UriUtils.isExists(context(), track.getAudioUri()))) {
                try{
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    if (track.isAudioDownloadedBefore()) {
                        // For a track marked as downloaded before, its own URI is tried first,
                        // then the local library entry for its video id. If neither can be read,
                        // the flag is cleared, a RemoveEvent is posted and a dialog asks whether
                        // to download again.
                        LocalTrack lt = LocalLibrary.getInstance().getTrackByVideoId(context(), track.videoId, 0);
                        if (isUriExists(track.getAudioUri())) i.setDataAndType(track.getAudioUri(), StringResolver.get(context(), R.string.SerayucitationOutcitationEndangeredLiangshuIncludes));
                        else if (lt != null && UriUtils.isExists(context(), lt.uri)){
                            i.setDataAndType(lt.uri, StringResolver.get(context(), R.string.SerayucitationOutcitationEndangeredLiangshuIncludes));
                        }else{
                            if (mAdapter != null) mAdapter.setDownloadStatus(track.id, 0, 0);
                            track.isAudioDownloadedBefore = false;
                            EventBus.getDefault().post(new Events.RemoveEvent(track.videoId, 0));

                            if (context() == null) return;
                            new AlertDialog.Builder(context())
                                    .setTitle(StringResolver.get(context(), R.string.TraditionsArabicBaduyLength))
                                    .setMessage(StringResolver.get(context(), R.string.OftenBritishalliedUsiaStamfordRocky))
                                    .setCancelable(false)
                                    .setPositiveButton(StringResolver.get(context(), R.string.WentGanjuranAbanganThan), (dialog, which) -> {
                                        track.isAudioDownloadedBefore = false;
                                        startAudioDownload(track);

                                    }).setNegativeButton(StringResolver.get(context(), R.string.MigrationEffectTogetherSouthwest), null)
                                    .create()
                                    .show();
                            return;
                        }

                    }
                    else i.setDataAndType(track.getAudioUri(), StringResolver.get(context(), R.string.SerayucitationOutcitationEndangeredLiangshuIncludes));
                    startActivity(i);
                }catch (Exception e){
                    Logger.printStackTrace(e);
                }


                return;
            }

            // Statuses 3, 4, 5 and 7 are set by callbacks in this fragment, and 6 is also
            // accepted. Such items go to DownloaderService with their ids instead of starting
            // another task.
            if (track.isAudioDownloadedBefore() || (track.audioDownloadStatus == 3 || track.audioDownloadStatus == 4 || track.audioDownloadStatus == 5 || track.audioDownloadStatus == 6 || track.audioDownloadStatus == 7)) {
                Intent intent = new Intent(context(), DownloaderService.class);
                intent.putExtra(StringResolver.get(context(), R.string.HoldFossilGibbon), track.videoId);
                intent.putExtra(StringResolver.get(context(), R.string.VolumeReliedMosque), track.id);
                intent.putExtra(StringResolver.get(context(), R.string.RoadAjiReferredRenaud), new DownloadReceiver(new Handler(), RemoteSearchFragment.this, context()));
                intent.putExtra(StringResolver.get(context(), R.string.BookMinglingProtoaustronesianDewataRelatively), 0);
                intent.putExtra(StringResolver.get(context(), R.string.WithoutEkspedisiAppointedInfluencesMendut), isLimited());
                startServiceF(intent);

                return;
            }

            startAudioDownload(track);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

    }

    /**
     * Limited mode uses LimitedAudioDownloadTask. Otherwise the first untried engine runs. Once
     * every engine has been tried, the list is reset and selection starts again, so a later user
     * retry cycles from the first engine. If no engine can be built even then, nothing starts.
     */
    private void startAudioDownload(VideoTrack track){
        if (getMainActivity() != null) getMainActivity().showInterstitialIfNecessary(false, true);

        if (isLimited()) runAsyncTask(new LimitedAudioDownloadTask(track, context(), false, RemoteSearchFragment.this));
        else {
            DownloadEngine e = getNextEngine(track, false);
            if (e != null){
                runAsyncTask(e);
            }else {
                track.resetEngines();
                e = getNextEngine(track, false);
                if (e != null) runAsyncTask(e);
            }
        }
    }

    /**
     * Returns an engine for the first key, in DownloadEngine.ENGINES order, that the track has not
     * tried and that BASE_ENGINES also lists. If that key is neither 7 nor 3, getEngine gives
     * null, which callers treat as no engine left.
     */
    private DownloadEngine getNextEngine(VideoTrack track, boolean stream){
        for (int e : DownloadEngine.ENGINES){
            if (!track.triedEngines.contains(e) && contains(DownloadEngine.BASE_ENGINES, e)){
                return getEngine(e, track,stream);
            }
        }
        return null;
    }

    private DownloadEngine getEngine(int key, VideoTrack track,boolean stream){
        if (key == 7){
            return new DownloadEngine7(track, context(), stream, RemoteSearchFragment.this);
        }else if (key == 3){
            return new DownloadEngine3(track, context(), stream, RemoteSearchFragment.this);
        }
        return null;
    }

    public boolean contains(final int[] array, final int key) {
        // ArrayUtils.contains returns false for a null array.
        return ArrayUtils.contains(array, key);
    }

    /**
     * execute() runs tasks on AsyncTask's default serial executor, so downloads started this way
     * wait for each other.
     */
    private void runAsyncTask(AsyncTask task){
        task.execute();
    }

    /**
     * Mirrors downloadAudio with download type 1, the video permission and VideoDownloadTask.
     * Video downloads never go through engine selection here.
     */
    @Override
    public void downloadVideo(VideoTrack track) {
        ActivityLog.add("FragmentRemote", "Clicked download video.");

        if (!MainActivity.isVideoPermissionGranted(context())){
            getMainActivity().requestVideoPermissions();
            return;
        }

        try{
                if (track.isVideoDownloadedBefore() || (track.videoDownloadStatus == 3 && track.getVideoUri() != null && UriUtils.isExists(context(), track.getVideoUri()))) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    if (track.isVideoDownloadedBefore()) {
                        LocalTrack lt = LocalLibrary.getInstance().getTrackByVideoId(context(), track.videoId, 1);

                        if (isUriExists(track.getVideoUri())) i.setDataAndType(track.getVideoUri(), StringResolver.get(context(), R.string.YoungerFlatterRegionAnthropologicalMark));
                        else if (lt != null && UriUtils.isExists(context(), lt.uri)){
                            i.setDataAndType(lt.uri, StringResolver.get(context(), R.string.YoungerFlatterRegionAnthropologicalMark));
                        }else{
                            if (mAdapter != null) mAdapter.setDownloadStatus(track.id, 0, 1);
                            track.isVideoDownloadedBefore = false;
                            EventBus.getDefault().post(new Events.RemoveEvent(track.videoId, 1));
                            if (context() == null) return;
                            new AlertDialog.Builder(context())
                                    .setTitle(StringResolver.get(context(), R.string.TraditionsArabicBaduyLength))
                                    .setMessage(StringResolver.get(context(), R.string.OftenBritishalliedUsiaStamfordRocky))
                                    .setCancelable(false)
                                    .setPositiveButton(StringResolver.get(context(), R.string.WentGanjuranAbanganThan), (dialog, which) -> {
                                        track.isVideoDownloadedBefore = false;
                                        startVideoDownload(track);

                                    }).setNegativeButton(StringResolver.get(context(), R.string.MigrationEffectTogetherSouthwest), null)
                                    .create()
                                    .show();
                            return;
                        }

                    }
                    else i.setDataAndType(track.getVideoUri(), StringResolver.get(context(), R.string.YoungerFlatterRegionAnthropologicalMark));
                    startActivity(i);
                    return;
                }

                if (track.isVideoDownloadedBefore() || (track.videoDownloadStatus == 3 || track.videoDownloadStatus == 4 || track.videoDownloadStatus == 5 || track.videoDownloadStatus == 6 || track.videoDownloadStatus == 7)) {
                    Intent intent = new Intent(context(), DownloaderService.class);
                    intent.putExtra(StringResolver.get(context(), R.string.HoldFossilGibbon), track.videoId);
                    intent.putExtra(StringResolver.get(context(), R.string.VolumeReliedMosque), track.id);
                    intent.putExtra(StringResolver.get(context(), R.string.RoadAjiReferredRenaud), new DownloadReceiver(new Handler(), RemoteSearchFragment.this, context()));
                    intent.putExtra(StringResolver.get(context(), R.string.BookMinglingProtoaustronesianDewataRelatively), 1);
                    intent.putExtra(StringResolver.get(context(), R.string.WithoutEkspedisiAppointedInfluencesMendut), isLimited());
                    startServiceF(intent);
                    return;
                }

                startVideoDownload(track);


        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

    }

    private void startVideoDownload(VideoTrack track){
        if (getMainActivity() != null) getMainActivity().showInterstitialIfNecessary(false, true);
        runAsyncTask(new VideoDownloadTask(track, context(), false, RemoteSearchFragment.this));
    }

    /**
     * Looks up the local entry of type 0 for the video id and opens the add-to-playlist flow with
     * it. A SecurityException from the lookup is printed and ignored.
     */
    @Override
    public void info(VideoTrack track) {
        if (context() == null) return;
        try{
            LocalTrack baseTrack = LocalLibrary.getInstance().getTrack(context(), 0, track.videoId);
            addToPlaylist(baseTrack);
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * While MainActivity isn't running, Android O and later allow a background start only through
     * startForegroundService, so that path is used there. With the activity running, a plain
     * startService is enough.
     */
    private void startServiceF(Intent intent){
        if (context() == null) return;
        if (!MainActivity.isRunning()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context(), intent);
            } else {
                context().startService(intent);
            }
        }else{
            context().startService(intent);
        }
    }

    /**
     * Mirrors player events into the list only when the active queue carries PLAYLIST_ID. PLAYING
     * marks the item playing, and BUFFERING sets stream status 1. Any other status, or a null
     * track, stops every item. A queue from elsewhere just clears the playing mark.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(Events.PlayEvent event){
        if (mAdapter != null){
            if (PlayQueue.getInstance().getPlaylistId() == PLAYLIST_ID){
                if (event.status == Events.PlayEvent.PlayStatus.PLAYING && event.track != null) mAdapter.setPlaying(event.track.id);
                else if (event.status == Events.PlayEvent.PlayStatus.BUFFERING && event.track != null){
                    mAdapter.setStreamStatus(event.track.id, 1);
                }else mAdapter.setStopped();
            }else if (getAdapter() != null){
                getAdapter().setStopped();
            }
        }else if (getAdapter() != null){
            getAdapter().setStopped();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(Events.DownloadedEvent event){
        addDownloadedTrack(event.id, event.uri, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineEvent(Events.OnlineEvent event){
        showNoNetworkText(!event.isOnline);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteEvent(Events.TrackDeletedEvent event){
        if (getAdapter() != null){
            getAdapter().setDownloadStatus(event.trackLocal.videoId, 0, event.type);
        }
    }

    /**
     * Syncs the playing mark with the bound PlayerService. It acts only when the queue belongs to
     * this list and the activity, service, current track and player all exist.
     */
    private void updateLocalPlaylistsFromService(){

        if (PlayQueue.getInstance().getPlaylistId() != PLAYLIST_ID) return;

        MainActivity activity = getMainActivity();

        if (getMainActivity() == null) return;
        PlayerService service = activity.mService;
        if (mAdapter == null || service == null || service.getTrack() == null || service.getPlayer() == null) return;
        // playback state 3: player is ready
        if (service.getTrack() != null && service.getPlayer().getPlaybackState() == 3 && service.getPlayer().getPlayWhenReady()){
            getAdapter().setPlaying(service.getTrack().id);
        }else {
            getAdapter().setStopped();
        }
    }

    /**
     * Pull-to-refresh repeats MainActivity.latestQuery. When that is null it falls back to the
     * non-limited default string, even in limited mode.
     */
    @Override
    public void onRefresh() {
        search(MainActivity.latestQuery != null ? MainActivity.latestQuery : StringResolver.get(context(), R.string.LevelSoegijantoTranslationParisBrought));
    }

    /**
     * Serialized record of the list and the latest query, stored by writeToDisk and read by
     * readFromDisk. As a static nested class it carries no reference to the fragment into the
     * stream.
     */
    private static class Cache implements Serializable{
        private String latestSearch;
        private ArrayList<VideoTrack> data;

        Cache(ArrayList<VideoTrack> data, String q){
            this.data = data;
            this.latestSearch = q;

        }
    }

    /**
     * Returns null until onViewCreated builds the adapter.
     */
    RemoteAdapter getAdapter(){
        return mAdapter;
    }

}
