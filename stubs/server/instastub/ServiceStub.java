/*
 * Stands in for the remote web servers the app talks to: the photo-sharing service's web site,
 * its private API and media hosts, and three profile-picture lookup sites. It is one plain
 * HTTP/1.1 server on 127.0.0.1 that answers each request and closes the connection. Routing
 * sends the app's requests for those hosts here and names the original host in the x-stub-host
 * request header; Services answers them from data.json.
 */
package instastub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public final class ServiceStub {
    /** JVM-wide guard: Robolectric may load this class once per sandbox class loader. */
    public static final String PORT_PROPERTY = "instastub.port";
    /** When set to deflate, answers to requests that accept deflate are compressed so. */
    public static final String ENCODING_PROPERTY = "instastub.encoding";

    private ServiceStub() {
    }

    /**
     * Starts the server and installs the URL routing once per JVM, and returns the port. When
     * the instastub.port property is already set, returns it and starts nothing.
     */
    public static int start() {
        synchronized (System.class) {
            String running = System.getProperty(PORT_PROPERTY);
            if (running != null) {
                return Integer.parseInt(running);
            }
            try {
                ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                int port = server.getLocalPort();
                Services services = new Services(readData(), "http://127.0.0.1:" + port);
                daemon("instastub-accept", () -> accept(server, services));
                Routing.install(port);
                System.setProperty(PORT_PROPERTY, String.valueOf(port));
                return port;
            } catch (IOException e) {
                throw new UncheckedIOException("instastub: cannot start the server", e);
            }
        }
    }

    private static String readData() throws IOException {
        try (InputStream in = ServiceStub.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IOException("instastub/data.json is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void accept(ServerSocket server, Services services) {
        while (true) {
            try {
                Socket socket = server.accept();
                daemon("instastub-connection", () -> exchange(socket, services));
            } catch (IOException e) {
                System.err.println("instastub: accept failed: " + e);
            }
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private static void exchange(Socket socket, Services services) {
        try (socket) {
            socket.setSoTimeout(30_000);
            Request request;
            try {
                request = Request.read(new BufferedInputStream(socket.getInputStream()));
            } catch (IOException | RuntimeException e) {
                Response.text(400, "bad request: " + e.getMessage()).write(socket.getOutputStream());
                return;
            }
            if (request == null) {
                return;
            }
            Response response;
            try {
                response = services.handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = Response.text(500, "instastub failed: " + e);
            }
            // Deflate is applied whenever the accept-encoding value contains the word, so
            // "deflate;q=0" still gets a compressed answer, although HTTP reads q=0 as refusing
            // that coding; gzip and other codings are never offered.
            if ("deflate".equals(System.getProperty(ENCODING_PROPERTY))
                    && request.headers.getOrDefault("accept-encoding", "").contains("deflate")) {
                response.deflate();
            }
            response.write(socket.getOutputStream());
        } catch (IOException e) {
            // The client went away; nothing left to answer.
        }
    }

    /** One parsed HTTP request; header names are lower case. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers;
        final String body;
        final String host;

        private Request(String method, String target, Map<String, String> headers, String body) {
            int mark = target.indexOf('?');
            this.method = method;
            this.path = mark < 0 ? target : target.substring(0, mark);
            this.query = mark < 0 ? Map.of() : form(target.substring(mark + 1));
            this.headers = headers;
            this.body = body;
            this.host = headers.getOrDefault("x-stub-host", "").toLowerCase(Locale.ROOT);
        }

        /** Returns null when the client closed the connection without sending anything. */
        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            // Only a request line of exactly three single-space-separated parts with an HTTP/1.x
            // version is accepted, and anything else becomes a 400 answer.
            if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
                throw new IOException("bad request line: " + line);
            }
            Map<String, String> headers = new HashMap<>();
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    // A repeated header name keeps only its last value, whereas HTTP lets a server
                    // combine repeated fields into one comma-separated value.
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            header.substring(colon + 1).trim());
                }
            }
            // The body length comes only from content-length, so a chunked request body
            // (transfer-encoding: chunked, which HTTP/1.1 servers must accept) is not decoded and
            // is read as empty.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            if (body.length != length) {
                throw new IOException("body shorter than content-length");
            }
            return new Request(parts[0], parts[1], headers, new String(body, StandardCharsets.UTF_8));
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                }
                line.write(b);
            }
            String text = line.toString(StandardCharsets.ISO_8859_1);
            return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        }

        /** Decodes "a=1&b=x%20y" (a query string or a url-encoded form body). */
        static Map<String, String> form(String encoded) {
            Map<String, String> fields = new HashMap<>();
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            return fields;
        }

        /** The Cookie header as name to value, e.g. "ds_user_id=1; sessionid=ab;". */
        Map<String, String> cookies() {
            Map<String, String> cookies = new HashMap<>();
            for (String pair : headers.getOrDefault("cookie", "").split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            return cookies;
        }
    }

    /** One HTTP response; header names are written in lower case. */
    static final class Response {
        final int status;
        final String contentType;
        byte[] body;
        String encoding;
        final List<String> cookies = new ArrayList<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response text(int status, String text) {
            return of(status, "text/plain", text);
        }

        static Response html(int status, String html) {
            return of(status, "text/html", html);
        }

        static Response json(int status, Object json) {
            return of(status, "application/json", json.toString());
        }

        private static Response of(int status, String type, String text) {
            return new Response(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** Compresses the body with deflate (zlib format). */
        void deflate() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (OutputStream zip = new DeflaterOutputStream(out)) {
                zip.write(body);
            }
            this.body = out.toByteArray();
            this.encoding = "deflate";
        }

        /** Adds one set-cookie line, e.g. "sessionid=ab; Path=/; HttpOnly". */
        Response cookie(String setCookie) {
            cookies.add(setCookie);
            return this;
        }

        void write(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder()
                    .append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
                    .append("content-type: ").append(contentType).append("\r\n")
                    .append("content-length: ").append(body.length).append("\r\n");
            if (encoding != null) {
                head.append("content-encoding: ").append(encoding).append("\r\n");
            }
            for (String cookie : cookies) {
                head.append("set-cookie: ").append(cookie).append("\r\n");
            }
            head.append("connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }

        private static String reason(int status) {
            // Any status outside these five gets the phrase "Internal Server Error", unlike the
            // standard phrases; for example 302 would be sent as "302 Internal Server Error"
            // rather than "302 Found".
            return Map.of(200, "OK", 400, "Bad Request", 403, "Forbidden", 404, "Not Found",
                    405, "Method Not Allowed").getOrDefault(status, "Internal Server Error");
        }
    }
}
