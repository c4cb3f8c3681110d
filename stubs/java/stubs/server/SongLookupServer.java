// Stand-in of the iTunes-style song lookup (ITunesSongLookup and its versions SongInfoLookup and
// StartingWithoutShort), for runs and tests: a loopback HTTP server on 127.0.0.1:8792 answering from the same
// folder of LRC files as LyricsCatalogServer (artist, title and album from their [ar:] [ti:] [al:] tags; cover art
// from <name>.jpg or <name>.png beside the .lrc file). The app reaches it through the string values
// FreeOrphanBeliefsDictionaryAfter, song_info_itunes_search_url and SukuWalterServedMinistryMaking.
//
// Routes:
//   /search?term=<words>   the songs whose artist, title and album words hold every word of the term, as
//                          {count, results: [{track, artist, album, artwork url}]} once under the field names of
//                          each app version (the values of the strings those versions read them by)
//   /art/<id>/<size>       the song's cover file
// An artwork url carries each version's size marker, which the app replaces with the size it wants.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class SongLookupServer {
    public static final int PORT = 8792;
    private static final String BASE = "http://127.0.0.1:" + PORT;

    /**
     * Field names per app version: count, results, track, artist, album, artwork, artwork size marker.
     */
    private static final String[][] VERSIONS = {
            {"EkpSetiyabudiPesantren", "DatabasesMagpieVolumeMagic", "EthnicallyMatsubayashiViaf",
                    "BiggerMusicServicesClaudius", "DatumGreekPudjanggaTalesBijdragen",
                    "OpportunitiesSeriesStephenThese", "HesoloensisLiteratiEventPaleoanthropology"},
            {"results_count", "songs", "track_name", "artist_name", "collection_name", "artwork_url",
                    "real_artworks_size"},
            {"FactorsDiminishedCensusNearest", "JoeCoastalRespectivelyUntilAcceptance", "RateHyodoGadjah",
                    "PatternIabadiuMigrants", "IssuesGatesConsideredPrior", "CultureeditHumanIncreasedSulawesi",
                    "NguyenLikeBetweenSemarangDemak"},
    };

    private final File root;
    private final HttpServer server;

    private SongLookupServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the folder on 127.0.0.1:{@link #PORT}. */
    public static SongLookupServer start(File root) throws IOException {
        return new SongLookupServer(root, PORT);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println(BASE);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            List<LyricsCatalogServer.Song> songs = LyricsCatalogServer.read(root);
            if (path.equals("/search")) {
                List<String> term = LyricsCatalogServer.words(
                        LyricsCatalogServer.query(ex.getRequestURI().getRawQuery()).get("term"));
                List<LyricsCatalogServer.Song> hits = new ArrayList<>();
                for (LyricsCatalogServer.Song s : songs) {
                    if (!term.isEmpty()
                            && LyricsCatalogServer.containsAll(s.artist + " " + s.title + " " + s.album, term)) {
                        hits.add(s);
                    }
                }
                StringBuilder out = new StringBuilder("{");
                for (String[] v : VERSIONS) {
                    if (out.length() > 1) out.append(',');
                    out.append('"').append(v[0]).append("\":").append(hits.size())
                            .append(",\"").append(v[1]).append("\":[");
                    for (int i = 0; i < hits.size(); i++) {
                        LyricsCatalogServer.Song s = hits.get(i);
                        if (i > 0) out.append(',');
                        out.append("{\"").append(v[2]).append("\":").append(LyricsCatalogServer.str(s.title))
                                .append(",\"").append(v[3]).append("\":").append(LyricsCatalogServer.str(s.artist))
                                .append(",\"").append(v[4]).append("\":").append(LyricsCatalogServer.str(s.album))
                                .append(",\"").append(v[5]).append("\":")
                                .append(LyricsCatalogServer.str(BASE + "/art/" + s.id + "/" + v[6] + ".jpg"))
                                .append('}');
                    }
                    out.append(']');
                }
                LyricsCatalogServer.send(ex, 200, out.append('}').toString());
            } else if (path.startsWith("/art/")) {
                int id = Integer.parseInt(path.split("/")[2]);
                for (LyricsCatalogServer.Song s : songs) {
                    if (s.id != id) continue;
                    String stem = s.file.substring(0, s.file.length() - 4);
                    for (String ext : new String[]{".jpg", ".png"}) {
                        File cover = new File(root, stem + ext);
                        if (!cover.isFile()) continue;
                        byte[] body = Files.readAllBytes(cover.toPath());
                        ex.getResponseHeaders().set("Content-Type", ext.equals(".jpg") ? "image/jpeg" : "image/png");
                        ex.sendResponseHeaders(200, body.length);
                        try (OutputStream o = ex.getResponseBody()) {
                            o.write(body);
                        }
                        return;
                    }
                }
                LyricsCatalogServer.send(ex, 404, "{}");
            } else {
                LyricsCatalogServer.send(ex, 404, "{}");
            }
        } catch (Exception e) {
            LyricsCatalogServer.send(ex, 500, "{}");
        }
    }
}
