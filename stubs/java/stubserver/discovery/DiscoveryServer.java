// Stand-in for the contact discovery server: tells which of the phone numbers a client sends belong to users it holds, with their addresses.
package stubserver.discovery;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubserver.StubHttpServer;

/**
 * The users it knows are in DIR/users.properties as "name=password"; the discoverable numbers are
 * DIR/numbers.properties as "number=address". A POST of a cpc_contact_discovery_request with the
 * user's Basic credentials is answered with every number it lists: with its address when the number
 * is known and not marked deleted, with an empty address otherwise. Each answer carries the next
 * revision; DIR/refresh.txt, when present, gives the refreshTime.
 * Run: java -cp target/classes stubserver.discovery.DiscoveryServer DIR [port]; the first line
 * printed is "listening <port>".
 */
public class DiscoveryServer {

    private final Path dir;
    private long revision;

    private DiscoveryServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        StubHttpServer.serve(args, StubHttpServer.XML, new DiscoveryServer(Paths.get(args[0]))::handle);
    }

    private synchronized void handle(HttpExchange exchange, byte[] body) throws Exception {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StubHttpServer.send(exchange, 401, StubHttpServer.XML, "");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST") || body.length == 0) {
            StubHttpServer.send(exchange, 400, StubHttpServer.XML, "");
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Properties numbers = load("numbers.properties");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cpc_contact_discovery_response version=\"1.0\">");
        Path refresh = dir.resolve("refresh.txt");
        if (Files.exists(refresh))
            xml.append("<refreshTime>").append(new String(Files.readAllBytes(refresh), StandardCharsets.UTF_8).trim()).append("</refreshTime>");
        xml.append("<contacts revision=\"").append(++revision).append("\">");
        NodeList sent = request.getElementsByTagName("number");
        for (int i = 0; i < sent.getLength(); i++) {
            Element number = (Element) sent.item(i);
            String num = number.getTextContent().trim();
            String aor = "deleted".equals(number.getAttribute("state")) ? "" : numbers.getProperty(num, "");
            xml.append("<number aor=\"").append(StubHttpServer.escape(aor)).append("\">").append(StubHttpServer.escape(num)).append("</number>");
        }
        xml.append("</contacts></cpc_contact_discovery_response>");
        StubHttpServer.send(exchange, 200, StubHttpServer.XML, xml.toString());
    }

    private boolean authorized(String header) throws IOException {
        String[] credentials = StubHttpServer.basicCredentials(header);
        return credentials != null && !credentials[0].isEmpty()
                && credentials[1].equals(load("users.properties").getProperty(credentials[0]));
    }

    private Properties load(String name) throws IOException {
        Properties properties = new Properties();
        Path file = dir.resolve(name);
        if (Files.exists(file))
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        return properties;
    }
}
