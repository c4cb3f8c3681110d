// Stand-in for the NewPipe extractor (not served to this build): one stream's page on the stand-in site (its
// name, uploader, length, language, audio/video/caption files and related streams).
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.SiteClient;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

/**
 * Unlike the NewPipe extractor's abstract StreamExtractor, this stub is concrete. onFetchPage
 * loads one JSON page, and each page getter reads that page after checking that it was fetched. A
 * missing field gives an empty string, 0, null or an empty list, where the library's getters can
 * throw a parsing error.
 */
public class StreamExtractor extends Extractor {
    private final String id;
    private JSONObject page;

    public StreamExtractor(StreamingService service, String id, String url) {
        super(service, url);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    protected void onFetchPage() throws IOException, ExtractionException {
        page = fetchJson("/streams/" + SiteClient.encode(id));
    }

    private JSONObject page() {
        assertPageFetched();
        return page;
    }

    public String getName() {
        return page().optString("name");
    }

    public String getUploaderName() {
        return page().optString("uploader");
    }

    /** Seconds. */
    public long getLength() {
        return page().optLong("duration", 0);
    }

    public List<Image> getThumbnails() {
        List<Image> list = new ArrayList<>();
        String t = page().optString("thumbnail", "");
        if (!t.isEmpty()) list.add(new Image(t));
        return list;
    }

    /** The language the stream is spoken in, or null if the site does not say. */
    public Locale getLanguageInfo() {
        String lang = page().optString("language", "");
        return lang.isEmpty() ? null : Locale.forLanguageTag(lang);
    }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> list = new ArrayList<>();
        JSONArray arr = page().optJSONArray("audio");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            String track = o.optString("track", "");
            list.add(new AudioStream(o.optString("url"), MediaFormat.fromSuffix(o.optString("format"), true),
                    o.optString("codec", null), new ItagItem(o.optInt("itag", -1), o.optLong("size", -1)),
                    o.optInt("bitrate"), track.isEmpty() ? null : AudioTrackType.valueOf(track.toUpperCase(Locale.ROOT))));
        }
        return list;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams(false);
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoStreams(true);
    }

    private List<VideoStream> videoStreams(boolean videoOnly) {
        List<VideoStream> list = new ArrayList<>();
        JSONArray arr = page().optJSONArray("video");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o.optBoolean("videoOnly") != videoOnly) continue;
            list.add(new VideoStream(o.optString("url"), MediaFormat.fromSuffix(o.optString("format"), false),
                    o.optString("codec", null), new ItagItem(o.optInt("itag", -1), o.optLong("size", -1)),
                    o.optString("resolution"), videoOnly, o.optInt("width"), o.optInt("height"), o.optInt("fps")));
        }
        return list;
    }

    public List<SubtitlesStream> getSubtitles(MediaFormat format) {
        List<SubtitlesStream> list = new ArrayList<>();
        JSONArray arr = page().optJSONArray("subtitles");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (format != null && !format.getSuffix().equalsIgnoreCase(o.optString("format", "vtt"))) continue;
            // Each entry is labelled VTT whatever its format field says, where the library reports
            // each subtitle's own format.
            list.add(new SubtitlesStream(o.optString("url"), MediaFormat.VTT, o.optString("lang"), o.optBoolean("auto")));
        }
        return list;
    }

    /**
     * Returns a plain list, where the NewPipe extractor returns an items collector.
     */
    public List<InfoItem> getRelatedItems() {
        List<InfoItem> list = new ArrayList<>();
        JSONArray arr = page().optJSONArray("related");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            list.add(InfoItem.fromJson(getService(), arr.optJSONObject(i)));
        }
        return list;
    }
}
