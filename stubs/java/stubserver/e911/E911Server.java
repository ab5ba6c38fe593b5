// Stand-in for the carrier portal's emergency (E911) address service: answers a user's registered address from what it holds, and stores an address that is sent to it.
package stubserver.e911;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import stubserver.StubHttpServer;

/**
 * The users it knows are in DIR/users.properties as "name=password"; the registered address of a
 * user is DIR/name.properties with the keys streetNumber, streetName, suiteApartment, city,
 * province and postalCode. GET on any path, with the user's Basic credentials, answers the address
 * as XML with a hashCode that changes with it; POST of such an XML document replaces the address.
 * Run: java -cp target/classes stubserver.e911.E911Server DIR [port]; the first line printed is
 * "listening <port>".
 */
public class E911Server {

    private static final String[] FIELDS = { "streetNumber", "streetName", "suiteApartment", "city", "province", "postalCode" };

    private final Path dir;

    private E911Server(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        StubHttpServer.serve(args, null, new E911Server(Paths.get(args[0]))::handle);
    }

    private synchronized void handle(HttpExchange exchange, byte[] body) throws Exception {
        String user = authorizedUser(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            StubHttpServer.send(exchange, 401, null, null);
            return;
        }
        Path file = dir.resolve(user + ".properties");
        if (exchange.getRequestMethod().equals("POST")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Properties address = new Properties();
            for (String field : FIELDS)
                if (doc.getElementsByTagName(field).getLength() > 0)
                    address.setProperty(field, doc.getElementsByTagName(field).item(0).getTextContent());
            try (OutputStream out = Files.newOutputStream(file)) {
                address.store(out, null);
            }
            StubHttpServer.send(exchange, 200, null, null);
            return;
        }
        if (!Files.exists(file)) {
            StubHttpServer.send(exchange, 404, null, null);
            return;
        }
        Properties address = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            address.load(in);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String field : FIELDS)
            fields.put(field, address.getProperty(field, ""));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e911Address>");
        for (Map.Entry<String, String> field : fields.entrySet())
            xml.append('<').append(field.getKey()).append('>').append(StubHttpServer.escape(field.getValue())).append("</").append(field.getKey()).append('>');
        xml.append("<hashCode>").append(Integer.toHexString(fields.toString().hashCode())).append("</hashCode></e911Address>");
        StubHttpServer.send(exchange, 200, StubHttpServer.XML, xml.toString());
    }

    /** The user whose Basic credentials match DIR/users.properties, or null. */
    private String authorizedUser(String header) throws IOException {
        String[] credentials = StubHttpServer.basicCredentials(header);
        if (credentials == null)
            return null;
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("users.properties"))) {
            users.load(in);
        }
        return credentials[1].equals(users.getProperty(credentials[0])) ? credentials[0] : null;
    }
}
