// Stand-in for the license server (a licence service that can't be had): it refuses every license request.
package stubserver.license;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import stubserver.StubHttpServer;

/**
 * Listens on 127.0.0.1 and answers every license request with HTTP 400 and an error document
 * saying that no license was found for the key. Run: java -cp target/classes
 * stubserver.license.LicenseServer [port]; port 0 (the default) picks a free one. The first line
 * printed is "listening <port>"; each request is then logged as "request <bytes>".
 */
public class LicenseServer {

    static final int ERROR_LICENSE_NOT_FOUND = 1202;

    public static void main(String[] args) throws IOException {
        StubHttpServer.listening(StubHttpServer.start(StubHttpServer.port(args, 0), LicenseServer::refuse));
    }

    static void refuse(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        System.out.println("request " + request.length);
        System.out.flush();
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<error>\n"
                + "  <errorCode>" + ERROR_LICENSE_NOT_FOUND + "</errorCode>\n"
                + "  <text>No license was found for this key.</text>\n"
                + "  <URL></URL>\n"
                + "</error>\n";
        StubHttpServer.send(exchange, 400, "application/xml", body);
    }
}
