// Stand-in of the video site's oEmbed endpoint (https://www.youtube.com/oembed) for runs and tests: the resolve worker
// (ClassicalBurdensReligions) asks it first for the title of an id imported without one. That address is fixed in the
// app's code, so the stand-in is a loopback proxy for the one host (127.0.0.1:8797 at the start, a free port in tests):
// start() makes the default ProxySelector send www.youtube.com through it (other hosts as before) and the run trust
// its certificate (system setting javax.net.ssl.trustStore: a PKCS12 key store made with the JDK's keytool, kept where
// start() is told). It takes CONNECT, then answers over TLS as www.youtube.com from the same folder as VideoSiteServer.
// Route: GET /oembed?url=<watch address, ?v=<id>>&format=json  {"title","author_name","type","version"}: the title and
//        uploader in youtube/videos/<id>/info.properties; 404 for an id the folder doesn't hold.
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class OEmbedServer {
    public static final int PORT = 8797;
    private static final String HOST = "www.youtube.com";
    private static final String PASSWORD = "changeit";

    private final File root;
    private final File keyStore;
    private final ServerSocket socket;
    private SSLContext tls;

    private OEmbedServer(File root, File keyStore, int port) throws IOException {
        this.root = root;
        this.keyStore = keyStore;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "oembed-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Serves the folder on the loopback port (0: a free one) and points www.youtube.com's https address at it: its
     * certificate in the key store (made there if missing) is the run's trust store, and the default ProxySelector
     * sends that host alone here while the server runs.
     */
    public static OEmbedServer start(File root, File keyStore, int port) throws IOException, InterruptedException {
        if (!keyStore.isFile()) keytool(keyStore);
        OEmbedServer s = new OEmbedServer(root, keyStore, port);
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        ProxySelector others = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, s.socket.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return HOST.equals(uri.getHost()) && !s.socket.isClosed() ? List.of(proxy) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                others.connectFailed(uri, address, e);
            }
        });
        return s;
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** A key pair for www.youtube.com (its name also as the certificate's DNS name), self-signed. */
    private static void keytool(File keyStore) throws IOException, InterruptedException {
        keyStore.getParentFile().mkdirs();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", HOST,
                "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650").inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed for " + keyStore);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket client) throws Exception {
        head(client.getInputStream());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (SSLSocket in = (SSLSocket) context().getSocketFactory().createSocket(client, HOST, client.getPort(), false)) {
            in.setUseClientMode(false);
            URI target = URI.create(head(in.getInputStream()).split(" ")[1]);
            String json = target.getPath().equals("/oembed")
                    ? oembed(VideoSiteServer.query(target.getRawQuery()).getOrDefault("url", "")) : null;
            boolean found = json != null;
            byte[] body = (found ? json : "Not Found").getBytes(StandardCharsets.UTF_8);
            OutputStream out = in.getOutputStream();
            out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: "
                    + (found ? "application/json" : "text/plain") + "; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    /** The answer for the id in the watch address's v= parameter, or null when the folder doesn't hold it. */
    private String oembed(String watch) throws IOException {
        String id = VideoSiteServer.query(URI.create(watch).getRawQuery()).get("v");
        File info = new File(root, "youtube/videos/" + id + "/info.properties");
        if (id == null || !info.isFile()) return null;
        Properties p = VideoSiteServer.props(info);
        return "{\"title\":" + VideoSiteServer.str(p.getProperty("title", "")) + ",\"author_name\":"
                + VideoSiteServer.str(p.getProperty("uploader", "")) + ",\"type\":\"video\",\"version\":\"1.0\"}";
    }

    /** Made at the first call, not at start(): made before Robolectric runs (the JDK's provider), its handshake fails. */
    private SSLContext context() throws Exception {
        if (tls == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
        }
        return tls;
    }

    /** Reads a request's line and headers up to the blank line that ends them; gives the request line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; b.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) b.append((char) c);
        return b.substring(0, Math.max(0, b.indexOf("\r\n")));
    }
}
