/*
 * Stands in for the network path (DNS and TLS) between the app and the remote hosts. A JVM-wide
 * URL stream handler factory makes http and https URLs for the photo-sharing service's hosts
 * and the three profile-picture sites open plain http connections to the local ServiceStub,
 * with the original host in the x-stub-host request header. Every other URL works as usual.
 */
package instastub;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Set;

final class Routing extends URLStreamHandler {
    static final Set<String> STUB_HOSTS = Set.of("www.instagram.com", "instagram.com", "i.instagram.com",
            "instadp.io", "www.instadp.com", "instadphd.com");

    /** A URL made before the factory was installed, so it keeps the JDK's handler for its protocol. */
    private final URL defaultBase;
    private final URL httpBase;
    private final String stub;

    private Routing(URL defaultBase, URL httpBase, int port) {
        this.defaultBase = defaultBase;
        this.httpBase = httpBase;
        this.stub = "http://127.0.0.1:" + port;
    }

    /** Called once per JVM by ServiceStub.start(). */
    static void install(int port) throws MalformedURLException {
        URL http = new URL("http://127.0.0.1/");
        URL https = new URL("https://127.0.0.1/");
        Routing forHttp = new Routing(http, http, port);
        Routing forHttps = new Routing(https, http, port);
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) ? forHttp : "https".equals(protocol) ? forHttps : null);
        } catch (Error e) {
            System.err.println("instastub: URL routing not installed, another factory is set: " + e);
        }
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return open(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        return open(u, proxy);
    }

    @Override
    protected int getDefaultPort() {
        return defaultBase.getDefaultPort();
    }

    private URLConnection open(URL u, Proxy proxy) throws IOException {
        String host = u.getHost().toLowerCase(Locale.ROOT);
        if (!STUB_HOSTS.contains(host)) {
            // Inherits the JDK's handler from defaultBase, as the protocols match.
            URL plain = new URL(defaultBase, u.toExternalForm());
            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
        }
        URL local = new URL(httpBase, stub + u.getFile());
        URLConnection connection = proxy == null ? local.openConnection() : local.openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty("x-stub-host", host);
        return connection;
    }
}
