// Stand-in for the ITSP server (a provider list service that can't be had): serves the account templates it holds and their icons.
package stubserver.itsp;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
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
            StubHttpServer.sendBytes(exchange, 200, StubHttpServer.XML, Files.readAllBytes(new File(dir, "accounts.xml").toPath()));
        } else if (exchange.getRequestMethod().equals("GET") && name.endsWith(".png") && new File(dir, name).isFile()) {
            StubHttpServer.sendBytes(exchange, 200, "image/png", Files.readAllBytes(new File(dir, name).toPath()));
        } else {
            StubHttpServer.send(exchange, 404, null, null);
        }
    }
}
