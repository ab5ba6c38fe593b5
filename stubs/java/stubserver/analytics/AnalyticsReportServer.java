// Stand-in for the analytics (VQmon feedback) report server: takes the reports the client posts with the feedback account's credentials and prints each one.
package stubserver.analytics;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubHttpServer;

/**
 * Listens on 127.0.0.1 for the analytics reports that the client posts (an analytics_data XML
 * document, with app, user, token and device in the query). A post without the Basic credentials
 * USER and PASSWORD is asked for them with 401; a body that is not an analytics_data document is
 * refused with 400. Each report taken is answered 200 "OK" and printed as the line
 * "report PATH?QUERY", the document's lines, then the line "end of report".
 * Run: java -cp target/classes stubserver.analytics.AnalyticsReportServer USER PASSWORD [port];
 * the first line printed is "listening <port>".
 */
public class AnalyticsReportServer {

    public static void main(String[] args) throws Exception {
        final String user = args[0];
        final String password = args[1];
        StubHttpServer.listening(StubHttpServer.start(StubHttpServer.port(args, 2), exchange -> {
            try {
                take(exchange, exchange.getRequestBody().readAllBytes(), user, password);
            } catch (Exception e) {
                StubHttpServer.send(exchange, 400, "text/plain", "Bad or malformed request");
            }
        }));
    }

    static synchronized void take(HttpExchange exchange, byte[] body, String user, String password) throws Exception {
        String[] credentials = StubHttpServer.basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (credentials == null || !credentials[0].equals(user) || !credentials[1].equals(password)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"analytics\"");
            StubHttpServer.send(exchange, 401, null, null);
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        String root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement().getTagName();
        if (!exchange.getRequestMethod().equals("POST") || !root.equals("analytics_data")) {
            StubHttpServer.send(exchange, 400, "text/plain", "Bad or malformed request");
            return;
        }
        System.out.println("report " + exchange.getRequestURI());
        System.out.println(new String(body, StandardCharsets.UTF_8).trim());
        System.out.println("end of report");
        System.out.flush();
        StubHttpServer.send(exchange, 200, "text/plain", "OK");
    }
}
