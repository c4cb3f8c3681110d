/*
 * Runs a search or a playlist fetch through a NewPipe StreamingService off the UI thread and turns
 * the stream items into VideoTrack objects for a SearchListener. onPreExecute maps preset and
 * default queries to playlists and flags playlist URLs. doInBackground then reads a playlist's
 * first page or a search page, continuing from the given page when there is one. The search page
 * it reads goes back through onPostExecute for the next request. Search results pass a keyword
 * blocklist, and each track gets an id, a duration label and download flags gated by the granted
 * permissions.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SearchTask extends AsyncTask<Context, Void, ArrayList<VideoTrack>> {

    public interface SearchListener {
        void onSearchCompleted(ArrayList<VideoTrack> results, ListExtractor.InfoItemsPage<InfoItem> page, boolean isYt);
        void onSearchError(boolean showError);
    }

    private String query;
    private SearchListener listener;
    private boolean isPlaylist;
    private boolean audioPermission = false;
    private boolean videoPermission = false;

    private StreamingService streamingService;

    private boolean newSearch;
    /**
     * The page a search continues from; doInBackground replaces it with the page just read, and
     * onPostExecute hands that to the listener.
     */
    private ListExtractor.InfoItemsPage<InfoItem> page;

    SearchTask(String query, ListExtractor.InfoItemsPage<InfoItem> page, boolean newSearch, SearchListener listener, StreamingService streamingService) {
        this.query = query;
        this.listener = listener;
        this.newSearch = newSearch;
        this.page = page;
        this.isPlaylist = false;
        this.streamingService = streamingService;
        // A null or blank query becomes the default query, which onPreExecute then turns into the
        // default playlist.
        try {
            if (query==null || query.trim().length()==0)
                this.query = StringResolver.getString(R.string.default_query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isYoutube(){
        return streamingService instanceof YoutubeService;
    }

    private static final String youTubeUrlRegEx = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
    /**
     * Tried in order and the first match wins: a v or vi parameter right after ?, v anywhere in a
     * watch query, an embed, v or vi path segment, and last a leading run of id characters.
     */
    private static final String[] videoIdRegex = { "\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9\\-]*)" };

    static String extractVideoIdFromUrl(String url)
    {
        String youTubeLinkWithoutProtocolAndDomain = youTubeLinkWithoutProtocolAndDomain(url);

        for(String regex : videoIdRegex) {
            Pattern compiledPattern = Pattern.compile(regex);
            Matcher matcher = compiledPattern.matcher(youTubeLinkWithoutProtocolAndDomain);

            if(matcher.find()){
                return matcher.group(1);
            }
        }

        return null;
    }

    private static String youTubeLinkWithoutProtocolAndDomain(String url) {
        Pattern compiledPattern = Pattern.compile(youTubeUrlRegEx);
        Matcher matcher = compiledPattern.matcher(url);
        if(matcher.find()){
            return url.replace(matcher.group(), "");
        }
        return url;
    }

    @Override
    protected void onPreExecute() {
        // Preset queries are replaced by the playlist they stand for
        if (query!=null && query.equals(StringResolver.getString(R.string.first_preset_query))) {
            query = StringResolver.getString(R.string.first_preset_playlist);
            isPlaylist = true;
        }
        if (query!=null && query.equals(StringResolver.getString(R.string.second_preset_query))) {
            query = StringResolver.getString(R.string.second_preset_playlist);
            isPlaylist = true;
        }
        if (query!=null && query.equals(StringResolver.getString(R.string.third_preset_query))) {
            query = StringResolver.getString(R.string.third_preset_playlist);
            isPlaylist = true;
        }
        if (query!=null && query.equals(StringResolver.getString(R.string.default_query))) {
            query = StringResolver.getString(R.string.default_playlist);
            isPlaylist = true;
        }
        // Any query containing the playlist marker is read as a playlist, whether or not it is a
        // preset.
        if (query!=null && query.contains(StringResolver.getString(R.string.playlist_url_marker)))
            isPlaylist = true;

        super.onPreExecute();
    }

    @Override
    protected ArrayList<VideoTrack> doInBackground(Context... params) {

        ArrayList<VideoTrack> tracks = new ArrayList<>();
        // Without a Context nothing can be checked, so the empty list goes back and onPostExecute
        // reports an error.
        if(params.length == 0 || params[0] == null) return tracks;

        // The permission flags are cached on the task and decide whether itemToTrack looks for
        // downloaded files.
        if (!audioPermission)
            audioPermission = MainActivity.isAudioPermissionGranted(params[0]);

        if (!videoPermission)
            videoPermission = MainActivity.isVideoPermissionGranted(params[0]);

        // When isLimited holds, no request is made and the empty list leads to onSearchError.
        if (MainActivity.isLimited(params[0]))
            return tracks;

        try {
            if (this.isPlaylist){
                PlaylistExtractor playlistExtractor = streamingService.getPlaylistExtractor(this.query);
                playlistExtractor.fetchPage();

                // This local page shadows the field, so after a playlist fetch the field still
                // holds the page passed in; only the playlist's initial page is read.
                ListExtractor.InfoItemsPage<StreamInfoItem> page = playlistExtractor.getInitialPage();
                tracks = addStreamInfoItemToList(page, params[0]);
            }
            else {
                SearchExtractor searchExtractor = streamingService.getSearchExtractor(this.query);
                // With a previous page its next-page reference is fetched; otherwise the search
                // starts from its initial page.
                if (this.page != null)
                    page = searchExtractor.getPage(this.page.getNextPage());
                else {
                    searchExtractor.fetchPage();
                    page = searchExtractor.getInitialPage();
                }
                tracks = addInfoItemToList(page, params[0]);
            }
        } catch (ExtractionException e){
            Logger.printStackTrace(e);
        } catch (IOException e){
            Logger.printStackTrace(e);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        return tracks;
    }

    @Override
    protected void onPostExecute(ArrayList<VideoTrack> tracks) {
        // An empty list is reported the same way whether the search failed or found nothing,
        // always with showError false.
        if (tracks!=null && tracks.size()>0)
            listener.onSearchCompleted(tracks, page, isYoutube());
        else
            listener.onSearchError(false);
    }

    private ArrayList<VideoTrack> addInfoItemToList(ListExtractor.InfoItemsPage<InfoItem> page, Context context){
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        ArrayList<VideoTrack> tracks = new ArrayList<>();

        // The blocklist is read once per page; a null array turns filtering off.
        JSONArray blacklist_matching = RestArchaeologyCornelis.getJSONArray(context, StringResolver.getString(R.string.blacklist_key), null);
        for (InfoItem infoItem: page.getItems()){
            // Only stream items become tracks; other item types in the results are dropped.
            if (infoItem.getInfoType() == InfoItem.InfoType.STREAM){
                StreamInfoItem streamInfoItem = (StreamInfoItem) infoItem;

                if (blacklist_matching!=null) {
                    boolean bl = false;
                    for (int x = 0; x < blacklist_matching.length(); x++) {
                        try {
                            // This is a case-insensitive substring test on title and uploader, so
                            // the entry "live" skips an uploader named "Oliver" too; an unreadable
                            // entry is logged and skipped.
                            if (streamInfoItem.getName().toLowerCase().contains(blacklist_matching.getString(x).toLowerCase()) ||
                                    streamInfoItem.getUploaderName().toLowerCase().contains(blacklist_matching.getString(x).toLowerCase()))
                                bl = true;
                        } catch (JSONException e) {
                            Logger.printStackTrace(e);
                        }
                    }
                    if (bl)
                        continue;
                }

                VideoTrack track = itemToTrack(dbHelper, streamInfoItem, context);
                tracks.add(track);
            }
        }
        return tracks;
    }

    private ArrayList<VideoTrack> addStreamInfoItemToList(ListExtractor.InfoItemsPage<StreamInfoItem> page, Context context){
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        ArrayList<VideoTrack> tracks = new ArrayList<>();

        // Playlist items become tracks without the blocklist check.
        for (StreamInfoItem streamInfoItem: page.getItems()){
            VideoTrack track = itemToTrack(dbHelper, streamInfoItem, context);
            tracks.add(track);
        }
        return tracks;
    }

    private VideoTrack itemToTrack(DatabaseHelper db, StreamInfoItem streamInfoItem, Context context){
        String title = streamInfoItem.getName();
        String uploaderName = streamInfoItem.getUploaderName();
        String duration = getDurationString(streamInfoItem.getDuration());

        String thumbnailUrl = null;
        try {
            // A missing or empty thumbnail list throws here, is logged, and leaves thumbnailUrl
            // null.
            thumbnailUrl = streamInfoItem.getThumbnails().get(0).getUrl();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        String id;
        // Other services use the URL's hashCode as the id, which may be negative, such as
        // "-12345".
        if (isYoutube())
            id = extractVideoIdFromUrl(streamInfoItem.getUrl());
        else
            id = String.valueOf(streamInfoItem.getUrl().hashCode());

        if (id==null)
            id = String.valueOf(streamInfoItem.getUrl().hashCode());

        // Download status is checked only when the matching permission was granted; otherwise both
        // flags stay false.
        boolean dlAudio = audioPermission && MediaFileUtils.isDownloaded(context, id, 0);
        boolean dlVideo = videoPermission && MediaFileUtils.isDownloaded(context, id, 1);
        VideoTrack track = new VideoTrack(context, title, uploaderName, thumbnailUrl, streamInfoItem.getUrl(), id, dlAudio, dlVideo);
        track.setDurationText(duration);
        track.isSoundcloud = !isYoutube();

        return track;
    }

    /**
     * Drops leading zero units: 65 seconds prints 1:05, 3725 prints 1:02:05, 90061 prints
     * 1:01:01:01, and a negative value prints 0:00.
     */
    private static String getDurationString(long videoLengthSecond) {
        if(videoLengthSecond < 0) videoLengthSecond = 0;
        long days = videoLengthSecond/86400; videoLengthSecond = videoLengthSecond%86400;
        long hours = videoLengthSecond/3600; videoLengthSecond = videoLengthSecond%3600;
        long minutes = videoLengthSecond/60; videoLengthSecond = videoLengthSecond%60;
        long seconds = videoLengthSecond;

        if(days > 0){
            return String.format(Locale.US, "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
        }
        else if(hours > 0){
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        else
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

}
