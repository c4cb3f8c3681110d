// Stand-in for the NewPipe extractor (not served to this build): one row of a search result or list.
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Unlike the NewPipe extractor, where InfoItem is abstract, this stub is a concrete class, so a
 * plain item can be built directly.
 */
public class InfoItem {
    /**
     * The library's InfoType also has COMMENT, which this stub lacks.
     */
    public enum InfoType { STREAM, PLAYLIST, CHANNEL }

    private final InfoType infoType;
    private final int serviceId;
    private final String url;
    private final String name;
    private final List<Image> thumbnails = new ArrayList<>();

    public InfoItem(InfoType infoType, int serviceId, String url, String name) {
        this.infoType = infoType;
        this.serviceId = serviceId;
        this.url = url;
        this.name = name;
    }

    public InfoType getInfoType() {
        return infoType;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    /** Builds an item from one entry of the stand-in site's JSON lists. */
    public static InfoItem fromJson(StreamingService service, JSONObject o) {
        boolean playlist = "playlist".equals(o.optString("type"));
        String id = o.optString("id");
        InfoItem item = playlist
                ? new InfoItem(InfoType.PLAYLIST, service.getServiceId(), service.urlFor(id, true), o.optString("name"))
                : new StreamInfoItem(service.getServiceId(), service.urlFor(id, false), o.optString("name"),
                        o.optString("uploader"), o.optLong("duration", -1));
        String thumb = o.optString("thumbnail", "");
        if (!thumb.isEmpty()) item.thumbnails.add(new Image(thumb));
        return item;
    }
}
