// Stand-in for the ITSP server (a provider list service that can't be had): serves the account templates it holds and their icons.
package stubserver.itsp;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import stubserver.StubHttpServer;

/**
 * Listens on 127.0.0.1 for the client's POST for the account templates (ItspManager) and answers it
 * with DIR/accounts.xml, one account element of data name/value pairs a provider. A GET of DIR's
 * name.png (a template's iconUrl) answers that image; anything else is 404. The templates and icons
 * are in stubs/itspserver. Run: java -cp target/classes stubserver.itsp.ItspServer DIR [port]; the
 * first line printed is "listening <port>".
 */
public class ItspServer {

    public static void main(String[] args) throws IOException {
        final File dir = new File(args[0]);
        StubHttpServer.listening(StubHttpServer.start(StubHttpServer.port(args, 1), exchange -> answer(exchange, dir)));
    }

    static void answer(HttpExchange exchange, File dir) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        if (exchange.getRequestMethod().equals("POST")) {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, StubHttpServer.XML, new File(dir, "accounts.xml"));
        } else if (exchange.getRequestMethod().equals("GET") && name.endsWith(".png") && new File(dir, name).isFile()) {
            reply(exchange, "image/png", new File(dir, name));
        } else {
            StubHttpServer.send(exchange, 404, null, null);
        }
    }

    private static void reply(HttpExchange exchange, String contentType, File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
