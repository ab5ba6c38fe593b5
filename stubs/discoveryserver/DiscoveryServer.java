// Stand-in for the contact discovery server: tells which of the phone numbers a client sends belong to users it holds, with their addresses.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The users it knows are in DIR/users.properties as "name=password"; the discoverable numbers are
 * DIR/numbers.properties as "number=address". A POST of a cpc_contact_discovery_request with the
 * user's Basic credentials is answered with every number it lists: with its address when the number
 * is known and not marked deleted, with an empty address otherwise. Each answer carries the next
 * revision; DIR/refresh.txt, when present, gives the refreshTime.
 * Run: java DiscoveryServer.java DIR [port]; the first line printed is "listening <port>".
 */
public class DiscoveryServer {

    private final Path dir;
    private long revision;

    private DiscoveryServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        DiscoveryServer discovery = new DiscoveryServer(Paths.get(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", discovery::handle);
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST") || body.length == 0) {
                send(exchange, 400, "");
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
                xml.append("<number aor=\"").append(escape(aor)).append("\">").append(escape(num)).append("</number>");
            }
            xml.append("</contacts></cpc_contact_discovery_response>");
            send(exchange, 200, xml.toString());
        } catch (Exception e) {
            send(exchange, 400, "");
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) throws IOException {
        if (header == null || !header.startsWith("Basic "))
            return false;
        String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(load("users.properties").getProperty(pair.substring(0, colon)));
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

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
