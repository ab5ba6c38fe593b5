// Plain stand-in for the remote debug (help desk) server: starts a session and sends the commands it is given.
package stubserver.remotedebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubserver.StubHttpServer;

/**
 * Listens on 127.0.0.1 for one client at a time. Each line on a connection is one JSON message
 * ({"type", "content", "source", "refId", ...}). When a client announces itself with "init", the
 * server answers "init start" with a new reference id and "init joined SECONDS", then sends each
 * command given on the command line as a request and prints every line the client sends back.
 * Run: java -cp target/classes stubserver.remotedebug.RemoteDebugServer [port [seconds [command ...]]];
 * the first line printed is "listening <port>".
 */
public class RemoteDebugServer {

    public static void main(String[] args) throws Exception {
        int port = StubHttpServer.port(args, 0);
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            StubHttpServer.listening(server.getLocalPort());
            int session = 0;
            while (true) {
                try (Socket client = server.accept()) {
                    session++;
                    serve(client, "RD" + session, seconds, args);
                } catch (Exception e) {
                    System.out.println("session ended: " + e);
                }
            }
        }
    }

    static void serve(Socket client, String refId, int seconds, String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("client: " + line);
            System.out.flush();
            if (line.contains("\"content\":\"init\"")) {
                request(out, "init start", refId);
                request(out, "init joined " + seconds, refId);
                for (int i = 2; i < args.length; i++) {
                    request(out, args[i], refId + "-" + (i - 1));
                }
            }
        }
    }

    static void request(Writer out, String content, String refId) throws Exception {
        out.write("{\"type\":\"request\",\"content\":\"" + content.replace("\"", "\\\"")
                + "\",\"source\":\"remote_debug_server\",\"refId\":\"" + refId + "\"}\n");
        out.flush();
    }
}
