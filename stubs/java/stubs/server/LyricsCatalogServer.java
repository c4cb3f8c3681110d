// Stand-in of the synced-lyrics catalog that LyricsFetchTask asks (exact lookup and search), for runs and tests:
// a loopback HTTP server on 127.0.0.1:8793 answering from a local folder of LRC files. The app reaches it
// through the string values lrclibGetUrl and lrclibSearchUrl, which point at this port.
//
// Folder: one <name>.lrc file per record (record id = its position in name order, from 1), with the usual LRC
// ID tags [ar:artist] [ti:title] [al:album] [length:m:ss] (other ID tags such as [re:] are skipped) and the
// lyrics lines; a file without time stamps is a plain-lyrics-only record.
// Routes:
//   /api/get?artist_name=&track_name=[&duration=s]   the record whose artist and title match (and whose length
//                                                     is within 2 s of duration when given), else 404
//   /api/search?track_name=[&artist_name=]           JSON array of the records whose title (and artist) contain
//                                                     the words asked for
// A record carries id, duration (s), artistName, trackName (the names the app reads as such) and the lyrics
// under the names the app reads them by (the values of its strings syncedLyricsKey, plainLyricsKey,
// trackNameKey, artistNameKey).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LyricsCatalogServer {
    public static final int PORT = 8793;

    private static final Pattern TAG = Pattern.compile("^\\[(ar|ti|al|length):([^\\]]*)\\]\\s*$");
    private static final Pattern OTHER_TAG = Pattern.compile("^\\[[A-Za-z#]+:[^\\]]*\\]$");
    private static final Pattern STAMP = Pattern.compile("\\[\\d{1,3}:\\d{2}(?:[.:]\\d{1,3})?\\]");

    /** One song of the folder. */
    static final class Song {
        int id;
        String artist = "", title = "", album = "";
        long durationSecs;
        String synced;
        String plain;
        String file;
    }

    private final File root;
    private final HttpServer server;

    private LyricsCatalogServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the folder on 127.0.0.1:{@link #PORT}. */
    public static LyricsCatalogServer start(File root) throws IOException {
        return new LyricsCatalogServer(root, PORT);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("http://127.0.0.1:" + PORT);
    }

    /** Reads every .lrc file of the folder, in name order. */
    static List<Song> read(File root) throws IOException {
        List<Song> out = new ArrayList<>();
        String[] names = root.list((d, n) -> n.endsWith(".lrc"));
        if (names == null) return out;
        Arrays.sort(names);
        for (String name : names) {
            Song s = new Song();
            s.id = out.size() + 1;
            s.file = name;
            StringBuilder timed = new StringBuilder(), plain = new StringBuilder();
            for (String line : Files.readAllLines(new File(root, name).toPath(), StandardCharsets.UTF_8)) {
                Matcher tag = TAG.matcher(line.trim());
                if (tag.matches()) {
                    String v = tag.group(2).trim();
                    switch (tag.group(1)) {
                        case "ar": s.artist = v; break;
                        case "ti": s.title = v; break;
                        case "al": s.album = v; break;
                        default: s.durationSecs = seconds(v); break;
                    }
                    continue;
                }
                if (OTHER_TAG.matcher(line.trim()).matches()) continue;
                Matcher m = STAMP.matcher(line);
                if (m.lookingAt()) timed.append(line.trim()).append('\n');
                plain.append(STAMP.matcher(line).replaceAll("").trim()).append('\n');
            }
            s.synced = timed.length() > 0 ? timed.toString() : null;
            s.plain = plain.toString().trim();
            out.add(s);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            List<Song> songs = read(root);
            if (path.equals("/api/get")) {
                String artist = norm(q.get("artist_name")), title = norm(q.get("track_name"));
                long duration = q.containsKey("duration") ? Long.parseLong(q.get("duration")) : -1;
                for (Song s : songs) {
                    if (!norm(s.artist).equals(artist) || !norm(s.title).equals(title)) continue;
                    if (duration >= 0 && s.durationSecs > 0 && Math.abs(s.durationSecs - duration) > 2) continue;
                    send(ex, 200, json(s));
                    return;
                }
                send(ex, 404, "{\"code\":404,\"message\":\"Failed to find specified track\"}");
            } else if (path.equals("/api/search")) {
                List<String> title = words(q.get("track_name")), artist = words(q.get("artist_name"));
                StringBuilder out = new StringBuilder("[");
                for (Song s : songs) {
                    if (title.isEmpty() || !containsAll(s.title, title) || !containsAll(s.artist, artist)) continue;
                    if (out.length() > 1) out.append(',');
                    out.append(json(s));
                }
                send(ex, 200, out.append(']').toString());
            } else {
                send(ex, 404, "{}");
            }
        } catch (Exception e) {
            send(ex, 500, "{}");
        }
    }

    private static String json(Song s) {
        return "{\"id\":" + s.id
                + ",\"duration\":" + s.durationSecs
                + ",\"artistName\":" + str(s.artist) + ",\"trackName\":" + str(s.title)
                + ",\"albumName\":" + str(s.album)
                + ",\"artistNameKey\":" + str(s.artist) + ",\"trackNameKey\":" + str(s.title)
                + ",\"plainLyricsKey\":" + str(s.plain) + ",\"syncedLyricsKey\":" + str(s.synced) + "}";
    }

    static long seconds(String text) {
        long total = 0;
        for (String part : text.split(":")) total = total * 60 + (long) Double.parseDouble(part.trim());
        return total;
    }

    /** Lowercase, accents dropped, punctuation and runs of spaces made single spaces. */
    static String norm(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).split(" ")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    static boolean containsAll(String text, List<String> words) {
        List<String> have = words(text);
        return have.containsAll(words);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String str(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
