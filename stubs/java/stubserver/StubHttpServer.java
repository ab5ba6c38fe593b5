// Stand-in helper: the HTTP plumbing that the server stand-ins of stubserver.* share (listen on 127.0.0.1, tell the port, credentials, responses).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * What the stand-in servers do alike: an HTTP server on 127.0.0.1 with a handler per path, the
 * "listening PORT" line that a test starting a stand-in as a process reads first, the user name and
 * password of a Basic Authorization header, a response with a body or none, and XML escaping.
 */
public final class StubHttpServer {

    /** The content type of the XML answers. */
    public static final String XML = "application/xml; charset=UTF-8";

    private StubHttpServer() {
    }

    /** The port in args[index] of a stand-in's command line, or 0 (a free one) when it is not given. */
    public static int port(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 0;
    }

    /** Starts an HTTP server on 127.0.0.1:port (0 picks a free one) that serves every path with handler. */
    public static HttpServer start(int port, HttpHandler handler) throws IOException {
        return start(port, Collections.singletonMap("/", handler));
    }

    /** Starts an HTTP server on 127.0.0.1:port (0 picks a free one) with a handler per path. */
    public static HttpServer start(int port, Map<String, HttpHandler> handlers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        for (Map.Entry<String, HttpHandler> handler : handlers.entrySet())
            server.createContext(handler.getKey(), handler.getValue());
        server.start();
        return server;
    }

    /**
     * Starts an HTTPS server on 127.0.0.1:port (0 picks a free one), its key and certificate from the
     * JDK's javax.net.ssl.keyStore properties, that serves every path with handler.
     */
    public static HttpsServer startHttps(int port, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Answers one request, whose body it is given. */
    public interface BodyHandler {
        void handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    /**
     * Runs a stand-in whose command line is DIR [port]: serves every path with handler, answers 400 of
     * errorType (null: none) to what it throws, and prints "listening PORT".
     */
    public static void serve(String[] args, String errorType, BodyHandler handler) throws IOException {
        listening(start(port(args, 1), exchange -> {
            try {
                handler.handle(exchange, exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                send(exchange, 400, errorType, null);
            } finally {
                exchange.close();
            }
        }));
    }

    /** Prints "listening PORT" with the port of server, the first line of a stand-in run as a process. */
    public static void listening(HttpServer server) {
        listening(server.getAddress().getPort());
    }

    /** Prints "listening PORT", the first line of a stand-in run as a process. */
    public static void listening(int port) {
        System.out.println("listening " + port);
        System.out.flush();
    }

    /**
     * The user name and password of a "Basic" Authorization header, or null when there is no such
     * header or no ':' in it.
     */
    public static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }

    /**
     * Answers with status and body (UTF-8; null or "" sends no body) of the given content type (null
     * sends none), and ends the exchange.
     */
    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        sendBytes(exchange, status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with status and those bytes (none: no body) of the given content type (null sends none), and ends the exchange. */
    public static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** value with &amp;, &lt;, &gt; and &quot; escaped, for XML text and attributes. */
    public static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
