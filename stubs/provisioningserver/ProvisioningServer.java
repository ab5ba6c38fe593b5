// Stand-in for the provisioning server: serves the document it holds for a user name and password, refuses a wrong password.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Listens on 127.0.0.1 for the client's provisioning login (a cpc_mobile document with a login
 * element carrying user and password, or HTTP basic authentication; a request with neither is
 * asked for credentials with 401). The users it knows are in DIR/users.properties as
 * "name=password"; the account and settings document of a user is DIR/name.xml. A known user with
 * the right password gets that document; anyone else gets a login response with success="false".
 * Run: java ProvisioningServer.java DIR [port]; the first line printed is "listening <port>".
 */
public class ProvisioningServer {

    public static void main(String[] args) throws IOException {
        final File dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        final Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "users.properties"))) {
            users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, dir, users));
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
        System.out.flush();
    }

    static void answer(HttpExchange exchange, File dir, Properties users) throws IOException {
        String user = null;
        String password = null;
        try {
            Element login = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(readAll(exchange.getRequestBody())))
                    .getElementsByTagName("login").item(0);
            if (login != null) {
                user = login.getAttribute("user");
                password = login.getAttribute("password");
            }
        } catch (Exception e) {
            System.out.println("unreadable login: " + e);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (user == null && authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            user = pair[0];
            password = pair.length > 1 ? pair[1] : "";
        }
        if (user == null) {
            // No credentials at all: ask for them, as an HTTP server does.
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"provisioning\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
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
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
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
