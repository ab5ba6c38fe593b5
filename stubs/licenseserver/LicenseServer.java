// Stand-in for the license server (a licence service that can't be had): it refuses every license request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1 and answers every license request with HTTP 400 and an error document
 * saying that no license was found for the key. Run: java LicenseServer.java [port]; port 0 (the
 * default) picks a free one. The first line printed is "listening <port>"; each request is then
 * logged as "request <bytes>".
 */
public class LicenseServer {

    static final int ERROR_LICENSE_NOT_FOUND = 1202;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServer::refuse);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static void refuse(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        System.out.println("request " + request.length);
        System.out.flush();
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<error>\n"
                + "  <errorCode>" + ERROR_LICENSE_NOT_FOUND + "</errorCode>\n"
                + "  <text>No license was found for this key.</text>\n"
                + "  <URL></URL>\n"
                + "</error>\n";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
