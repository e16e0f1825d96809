// Stand-in for the key-restore (licence) server: answers every HTTP request with a refusal, never with a key.
//
// Run: java stubs/KeyServer.java [port]      (listens on 127.0.0.1, default port 8080)
//
// Written from the client's code: NetworkClient.postStatistics POSTs "phone=...&newtext=..." as
// application/x-www-form-urlencoded and keeps the whole body as NetworkClient.statsResult.
// GameState state 120 then looks for "Key:" in that text: found -> state 122 (key taken),
// any other non-empty text -> state 121 (refused). An empty body, or an HTTP error status (the
// client's openInputStream may throw), leaves statsResult "" -> state 119 (no connection), so the
// refusal is a 200 with a short non-empty text that holds no "Key:".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class KeyServer {
    static final String REFUSAL = "REFUSED";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", KeyServer::refuse);
        server.start();
        System.out.println("KeyServer (always refuses) on http://127.0.0.1:" + port + "/");
    }

    static void refuse(HttpExchange ex) throws IOException {
        int bodyLength = 0;
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) bodyLength += n;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + bodyLength
                + " bytes posted) -> " + REFUSAL);
        byte[] answer = REFUSAL.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
        ex.close();
    }
}
