// Stand-in for the log server that Send Log uploads to: folders and files over HTTPS, behind Basic credentials.
package stubserver.logserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import stubserver.StubHttpServer;

/**
 * Listens with HTTPS on 127.0.0.1 (its key and certificate from the JDK's javax.net.ssl.keyStore
 * properties) and keeps what the client sends under the folder DIR, whose androidlogs folder is the
 * log folder: HEAD answers 200 for an existing folder or file and 404 otherwise; MKCOL makes a
 * folder (201; 405 when it exists, 409 when its parent is missing); PUT stores the body as the file
 * the path names in an existing folder (201); POST (the simplified log) stores the body as a file
 * named by the token parameter in the path's folder (200). Every request needs the Basic credentials
 * USER and PASSWORD (with PASSWORD "-", USER with any password); without them or with others it
 * answers 401 with a Basic challenge. Run: java
 * -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PW -cp target/classes
 * stubserver.logserver.LogServer DIR USER PASSWORD [port]; the first line printed is "listening
 * <port>". The client's address is https://logs.vendor.example (port 443).
 */
public class LogServer {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(root.resolve("androidlogs"));
        StubHttpServer.listening(StubHttpServer.startHttps(StubHttpServer.port(args, 3), exchange -> {
            try {
                answer(exchange, root, args[1], args[2]);
            } catch (Exception e) {
                System.out.println("failed: " + e);
                StubHttpServer.send(exchange, 500, null, null);
            } finally {
                exchange.close();
            }
        }));
    }

    static void answer(HttpExchange exchange, Path root, String user, String password) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String[] credentials = StubHttpServer.basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        try (InputStream body = exchange.getRequestBody()) {
            if (credentials == null || !credentials[0].equals(user) || !(password.equals("-") || credentials[1].equals(password))) {
                System.out.println(method + " " + uri + " refused");
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"logs\"");
                StubHttpServer.send(exchange, 401, null, null);
                return;
            }
            Path path = root.resolve(uri.getPath().substring(1)).normalize();
            int status;
            if (!path.startsWith(root)) {
                status = 403;
            } else if (method.equals("HEAD")) {
                status = Files.exists(path) ? 200 : 404;
            } else if (method.equals("MKCOL")) {
                status = Files.exists(path) ? 405 : !Files.isDirectory(path.getParent()) ? 409 : 201;
                if (status == 201)
                    Files.createDirectory(path);
            } else if (method.equals("PUT")) {
                status = Files.isDirectory(path.getParent()) ? 201 : 409;
                if (status == 201)
                    Files.copy(body, path, StandardCopyOption.REPLACE_EXISTING);
            } else if (method.equals("POST")) {
                String token = null;
                for (String param : String.valueOf(uri.getQuery()).split("&"))
                    if (param.startsWith("token="))
                        token = param.substring("token=".length());
                status = token == null || token.isEmpty() || token.contains("/") ? 400 : 200;
                if (status == 200)
                    Files.copy(body, Files.createDirectories(path).resolve(token + ".log"), StandardCopyOption.REPLACE_EXISTING);
            } else {
                status = 405;
            }
            System.out.println(method + " " + uri + " " + status);
            System.out.flush();
            StubHttpServer.send(exchange, status, null, null);
        }
    }
}
