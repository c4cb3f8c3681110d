// Stand-in of the app's feedback server for runs and tests: a loopback HTTP server on 127.0.0.1:8795 (the string
// value FendallAnyScatteredRulersCreole points at it). FeedbackTask posts the user's text (with the OS, app and
// device line it appends) as a form: SpitsbergenBecauseQuinineBrown (text), EmergenceBringingRemoveFebruaryAppreciative
// (package) and BuiltAlongDatumKahler (form version), the field names being the values of those strings. The server
// keeps each feedback, one properties file each in its folder.
// Routes: POST /feedback (answers "ok", which the app takes as sent), GET /feedbacks (the feedback kept, oldest
//         first, as text).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public final class FeedbackServer {
    public static final int PORT = 8795;

    private final File folder;
    private final HttpServer server;
    private int count;

    private FeedbackServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        String[] kept = folder.list();
        count = kept == null ? 0 : kept.length;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", this::feedback);
        server.createContext("/feedbacks", this::feedbacks);
        server.start();
    }

    /** Serves on the fixed loopback port that FendallAnyScatteredRulersCreole names, keeping feedback in the folder. */
    public static FeedbackServer start(File folder) throws IOException {
        return new FeedbackServer(folder, PORT);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "feedback"));
        System.out.println("http://127.0.0.1:" + PORT + "/feedback");
    }

    private void feedback(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            UpdateServer.send(ex, 405, "text/plain", "");
            return;
        }
        Map<String, String> form = UpdateServer.form(
                new String(UpdateServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        Properties p = new Properties();
        p.putAll(form);
        synchronized (this) {
            File f = new File(folder, String.format("feedback-%05d.properties", ++count));
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                p.store(w, null);
            }
        }
        UpdateServer.send(ex, 200, "text/plain; charset=utf-8", "ok");
    }

    private void feedbacks(HttpExchange ex) throws IOException {
        UpdateServer.send(ex, 200, "text/plain; charset=utf-8", ReportServer.listing(folder));
    }
}
