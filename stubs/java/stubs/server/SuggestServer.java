// Stand-in of the search-suggestion service that RemoteSuggester asks while the user types, for runs and tests: a
// loopback HTTP server on 127.0.0.1:8796 (the string value suggestUrlFormat points at it). It completes the typed
// text from the same folder as VideoSiteServer: the titles and uploader names in youtube/videos/<id>/info.properties.
// Route: GET /complete?q=<text>  ["<text>",[completions]]: the titles and names that begin with the text, then those
//        with a word that begins with it (case ignored, each once, folder order, at most 10).
// It also stands in for the alternative search that limited mode uses (FakeSearchTask; search_url_format points here):
// GET /search?q=<text>&page=<from 1>&hl=<locale>  [{"link","artist","track"}]: the videos whose title and uploader
//        hold every word, 20 a page, each with the direct address of its first audio file on the video site stand-in
//        (the system setting "videosite.url"), its uploader and its title; videos with no audio file are left out.
// And for the Piped-style stream API that PipedStreamResolver asks (its default base points here):
// GET /streams/<id>  {"audioStreams":[{"url","format","bitrate"}]}: the video's audio files on the video site stand-in,
//        format the file's extension in capitals (M4A, WEBM, MP3, OPUS), bitrate in bits a second; 404 for no video.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SuggestServer {
    public static final int PORT = 8796;
    private static final int MAX = 10;
    private static final Pattern AUDIO = Pattern.compile("audio-(\\d+)(?:-dubbed)?\\.(m4a|webm|mp3|opus)");

    private final File root;
    private final HttpServer server;

    private SuggestServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/complete", this::complete);
        server.createContext("/search", this::search);
        server.createContext("/streams/", this::streams);
        server.start();
    }

    /** Serves completions from the video site's folder on the fixed loopback port that suggestUrlFormat names. */
    public static SuggestServer start(File videoSiteFolder) throws IOException {
        return new SuggestServer(videoSiteFolder, PORT);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("http://127.0.0.1:" + PORT + "/complete?q=");
    }

    private void complete(HttpExchange ex) throws IOException {
        try {
            String q = "";
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    if (kv.startsWith("q=")) q = URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8);
                }
            }
            String typed = q.trim().toLowerCase(Locale.ROOT);
            List<String> starts = new ArrayList<>();
            List<String> words = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            if (!typed.isEmpty()) {
                for (String text : candidates()) {
                    String t = text.trim();
                    String lower = t.toLowerCase(Locale.ROOT);
                    if (t.isEmpty() || !seen.add(lower)) continue;
                    if (lower.startsWith(typed)) starts.add(t);
                    else if (lower.contains(" " + typed)) words.add(t);
                }
            }
            starts.addAll(words);
            StringBuilder out = new StringBuilder("[").append(UpdateServer.str(q)).append(",[");
            for (int i = 0; i < Math.min(MAX, starts.size()); i++) {
                if (i > 0) out.append(',');
                out.append(UpdateServer.str(starts.get(i)));
            }
            UpdateServer.send(ex, 200, "application/json; charset=utf-8", out.append("]]").toString());
        } finally {
            ex.close();
        }
    }

    private void search(HttpExchange ex) throws IOException {
        try {
            String q = "";
            int page = 1;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    if (kv.startsWith("q=")) q = URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8);
                    if (kv.startsWith("page=")) page = Math.max(1, Integer.parseInt(kv.substring(5)));
                }
            }
            String site = System.getProperty("videosite.url", "http://127.0.0.1:8790");
            List<String> rows = new ArrayList<>();
            File videos = new File(root, "youtube/videos");
            String[] ids = videos.list((d, n) -> new File(d, n).isDirectory());
            if (ids != null) Arrays.sort(ids);
            for (String id : ids == null ? new String[0] : ids) {
                Properties p = props(new File(videos, id + "/info.properties"));
                String text = (p.getProperty("title", "") + " " + p.getProperty("uploader", "")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : q.toLowerCase(Locale.ROOT).split("\\s+")) all &= text.contains(w);
                String[] audio = new File(videos, id).list((d, n) -> n.startsWith("audio-"));
                if (!all || audio == null || audio.length == 0) continue;
                Arrays.sort(audio);
                rows.add("{\"link\":" + UpdateServer.str(site + "/files/youtube/" + id + "/" + audio[0]) + ",\"artist\":"
                        + UpdateServer.str(p.getProperty("uploader", "")) + ",\"track\":"
                        + UpdateServer.str(p.getProperty("title", "")) + "}");
            }
            List<String> shown = rows.subList(Math.min(rows.size(), (page - 1) * 20), Math.min(rows.size(), page * 20));
            UpdateServer.send(ex, 200, "application/json; charset=utf-8", "[" + String.join(",", shown) + "]");
        } finally {
            ex.close();
        }
    }

    private void streams(HttpExchange ex) throws IOException {
        try {
            String id = ex.getRequestURI().getPath().substring("/streams/".length());
            String site = System.getProperty("videosite.url", "http://127.0.0.1:8790");
            String[] audio = new File(root, "youtube/videos/" + id).list((d, n) -> AUDIO.matcher(n).matches());
            if (id.contains("/") || audio == null) {
                UpdateServer.send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"no video\"}");
                return;
            }
            Arrays.sort(audio);
            List<String> rows = new ArrayList<>();
            for (String f : audio) {
                Matcher m = AUDIO.matcher(f);
                m.matches();
                rows.add("{\"url\":" + UpdateServer.str(site + "/files/youtube/" + id + "/" + f) + ",\"format\":"
                        + UpdateServer.str(m.group(2).toUpperCase(Locale.ROOT)) + ",\"bitrate\":" + Integer.parseInt(m.group(1)) * 1000 + "}");
            }
            UpdateServer.send(ex, 200, "application/json; charset=utf-8", "{\"audioStreams\":[" + String.join(",", rows) + "]}");
        } finally {
            ex.close();
        }
    }

    private static Properties props(File info) throws IOException {
        Properties p = new Properties();
        if (!info.isFile()) return p;
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(info), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private List<String> candidates() throws IOException {
        List<String> out = new ArrayList<>();
        File videos = new File(root, "youtube/videos");
        String[] ids = videos.list((d, n) -> new File(d, n).isDirectory());
        if (ids == null) return out;
        Arrays.sort(ids);
        for (String id : ids) {
            File info = new File(videos, id + "/info.properties");
            if (!info.isFile()) continue;
            Properties p = new Properties();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(info), StandardCharsets.UTF_8)) {
                p.load(r);
            }
            out.add(p.getProperty("title", ""));
            out.add(p.getProperty("uploader", ""));
        }
        return out;
    }
}
