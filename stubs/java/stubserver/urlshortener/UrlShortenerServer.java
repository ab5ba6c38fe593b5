// Stand-in for the URL shortener that Share -> Twitter asks for a short link: over HTTPS, gives each long URL it is sent a short link of its own.
package stubserver.urlshortener;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubHttpServer;

/**
 * Listens with HTTPS on 127.0.0.1 (its key and certificate from the JDK's javax.net.ssl.keyStore
 * properties). POST /urlshortener/v1/url with the JSON {"longUrl": URL} answers {"id": SHORT}, SHORT
 * being https://HOST/CODE for the Host the request names and the code the stand-in gives that long
 * URL (the next one for a URL it has not been sent before), and prints "shortened URL SHORT"; a body
 * without longUrl gets 400, other requests 404. Run: java -Djavax.net.ssl.keyStore=KEYSTORE
 * -Djavax.net.ssl.keyStorePassword=PW -cp target/classes stubserver.urlshortener.UrlShortenerServer
 * [port]; the first line printed is "listening <port>". The client's address is
 * https://127.0.0.1/urlshortener/v1/url (port 443).
 */
public class UrlShortenerServer {

    private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final List<String> longUrls = new ArrayList<String>();

    public static void main(String[] args) throws Exception {
        StubHttpServer.listening(StubHttpServer.startHttps(StubHttpServer.port(args, 0), UrlShortenerServer::answer));
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/urlshortener/v1/url")) {
            StubHttpServer.send(exchange, 404, null, null);
            return;
        }
        Matcher longUrl = LONG_URL.matcher(body);
        if (!longUrl.find()) {
            StubHttpServer.send(exchange, 400, null, null);
            return;
        }
        // JSON escapes, e.g. the "\/" of a JSON writer that escapes slashes, taken back to their characters
        String url = longUrl.group(1).replaceAll("\\\\(.)", "$1");
        if (!longUrls.contains(url))
            longUrls.add(url);
        String shortUrl = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/" + Integer.toString(longUrls.indexOf(url) + 1, 36);
        System.out.println("shortened " + url + " " + shortUrl);
        System.out.flush();
        StubHttpServer.send(exchange, 200, "application/json", "{\"id\":\"" + shortUrl + "\"}");
    }
}
