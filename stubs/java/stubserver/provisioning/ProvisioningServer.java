// Stand-in for the provisioning server: serves the document it holds for a user name and password, refuses a wrong password.
package stubserver.provisioning;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import stubserver.StubHttpServer;

/**
 * Listens on 127.0.0.1 for the client's provisioning login (a cpc_mobile document with a login
 * element carrying user and password, or HTTP basic authentication; a request with neither is
 * asked for credentials with 401). The users it knows are in DIR/users.properties as
 * "name=password"; the account and settings document of a user is DIR/name.xml. A known user with
 * the right password gets that document; anyone else gets a login response with success="false".
 * The users and documents of the tests are in stubs/provisioningserver. Run: java -cp target/classes
 * stubserver.provisioning.ProvisioningServer DIR [port]; the first line printed is "listening <port>".
 */
public class ProvisioningServer {

    public static void main(String[] args) throws IOException {
        final File dir = new File(args[0]);
        final Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "users.properties"))) {
            users.load(in);
        }
        StubHttpServer.listening(StubHttpServer.start(StubHttpServer.port(args, 1), exchange -> answer(exchange, dir, users)));
    }

    static void answer(HttpExchange exchange, File dir, Properties users) throws IOException {
        String user = null;
        String password = null;
        try {
            Element login = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getElementsByTagName("login").item(0);
            if (login != null) {
                user = login.getAttribute("user");
                password = login.getAttribute("password");
            }
        } catch (Exception e) {
            System.out.println("unreadable login: " + e);
        }
        if (user == null) {
            String[] credentials = StubHttpServer.basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
            if (credentials != null) {
                user = credentials[0];
                password = credentials[1];
            }
        }
        if (user == null) {
            // No credentials at all: ask for them, as an HTTP server does.
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"provisioning\"");
            StubHttpServer.send(exchange, 401, null, null);
            return;
        }
        String expected = users.getProperty(user);
        String body;
        if (expected != null && expected.equals(password) && new File(dir, user + ".xml").isFile()) {
            System.out.println("login " + user + " accepted");
            body = new String(Files.readAllBytes(new File(dir, user + ".xml").toPath()), StandardCharsets.UTF_8);
        } else {
            System.out.println("login " + user + " refused");
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<cpc_mobile version=\"1.0\">\n"
                    + " <login_response>\n"
                    + "  <status success=\"false\" error_text=\"Invalid user name or password.\"/>\n"
                    + " </login_response>\n"
                    + "</cpc_mobile>\n";
        }
        System.out.flush();
        StubHttpServer.send(exchange, 200, "text/xml", body);
    }
}
