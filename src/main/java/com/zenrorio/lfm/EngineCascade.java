package com.zenrorio.lfm;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The engine cascade, as the older search screen ran it through its DownloadResultListener: an audio link is asked of
 * the engines in DownloadTask.ENGINES order (those also in BASE_ENGINES), each through its resolver; an engine that
 * gives none leaves it to the next, and the first link is kept in StreamUrlCache. It runs on the calling thread: a
 * download's worker, or the player's loader when it opens a queued result's page address.
 */
final class EngineCascade implements DownloadResultListener {
    private String link;

    /** The resolver of an engine: 3 NewPipe, 7 Piped, 10 the m4a pick, 31 the link as it is (limited mode). */
    static StreamLinkTask engine(int key, VideoTrack t, Context c, boolean stream, DownloadResultListener l) {
        switch (key) {
            case NewPipeLinkProvider.ENGINE_ID: return new NewPipeLinkProvider(t, c, stream, l);
            case 7: return new PipedStreamResolver(t, c, stream, l);
            case 10: return new StreamLinkTask(t, c, stream, l) {
                { engineID = 10; }
                @Override protected String backgroundProcess() { return AudioStreamResolver.getURL(t.youtubeURL); }
                @Override protected String getName() { return "AudioStreamResolver"; }
                @Override protected int getType() { return TYPE_AUDIO; }
            };
            case 31: return new DirectLinkResolver(t, c, stream, l);
            default: return null;
        }
    }

    /** The link of the engine named: an audio engine starts the cascade, any other runs alone. Null when none gives one. */
    static String resolve(VideoTrack t, Context c, boolean stream, int engine) {
        EngineCascade cascade = new EngineCascade();
        boolean audio = ArrayUtils.contains(DownloadTask.BASE_ENGINES, engine);
        for (int e : audio ? DownloadTask.ENGINES : new int[]{engine}) {
            StreamLinkTask task = audio && !ArrayUtils.contains(DownloadTask.BASE_ENGINES, e) ? null : engine(e, t, c, stream, cascade);
            if (task == null) continue;
            task.onPostExecute(task.doInBackground());
            if (cascade.link != null) break;
        }
        return cascade.link;
    }

    /**
     * The player's resolving step: a queued result whose address is its page, not its file (limited mode's search
     * gives the file), is fetched from the link the cascade resolves for it.
     */
    static DataSpec resolve(DataSpec spec) {
        for (QueueTrack q : PlaylistManager.getInstance().getTracks()) {
            VideoTrack t = q.trackRemote;
            if (q.isLocal || t == null || !spec.uri.equals(q.getUri()) || spec.uri.toString().equals(t.resolvedDownloadLink)) continue;
            String link = resolve(t, MainApplication.getContext(), true, NewPipeLinkProvider.ENGINE_ID);
            return link != null ? spec.withUri(Uri.parse(link)) : spec;
        }
        return spec;
    }

    @Override
    public void onDownloadStarted(VideoTrack track, boolean isAudio, int engineId) {
    }

    @Override
    public void onConvertingProgressChange(VideoTrack track, boolean isAudio, int processed, int total) {
    }

    @Override
    public void onDownloadError(VideoTrack track, boolean isAudio, int engineId, String message, int errorCode, boolean isCritical) {
        Diagnostics.w("Cascade: engine " + engineId + " gave no link id=" + track.videoId);
    }

    /** Called as StreamLinkTask reports: the link, its stream type, then the engine. */
    @Override
    public void onDownloadComplete(VideoTrack track, boolean isAudio, String link, int type, int engineId) {
        this.link = link;
        StreamUrlCache.put(track.videoId, type, link);
        Diagnostics.d("Cascade: engine " + engineId + " gave the link id=" + track.videoId);
    }
}
