// Stand-in for the game's online ranking server, which can't be had: for local runs and tests
// only. It keeps the scores it is sent while it runs and answers each request with the rank of
// the sent score among them. Start it with `java stubs/RankingServer.java [port]` (default 8099)
// and point the MIDlet's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer implements HttpHandler {
    private final List<Integer> scores = new ArrayList<>();
    private int lastUserId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RankingServer());
        server.start();
        System.out.println("ranking stand-in on 127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        byte[] body = answer(query.get("uid"), query.get("s")).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * "*r|ok|<user id>|~<rank>;", where the rank counts the kept scores above this one; a new
     * user id is given when uid is empty.
     */
    synchronized String answer(String uid, String score) {
        int userId;
        int value;
        try {
            userId = uid == null || uid.isEmpty() ? ++lastUserId : Integer.parseInt(uid);
            value = Integer.parseInt(score);
        } catch (NumberFormatException e) {
            return "*r|invalidentry;";
        }
        scores.add(value);
        int rank = 1;
        for (int kept : scores) {
            if (kept > value) {
                rank++;
            }
        }
        return "*r|ok|" + userId + "|~" + rank + ";";
    }
}
