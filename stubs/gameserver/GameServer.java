// Stand-in for the game server, which is not part of this app: a small HTTP server on this machine
// that answers the app's form posts with {"success":1} or {"success":0}, from what it was sent and kept.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    private final HttpServer server;
    /** "code id" for each player that joined a game and has not disconnected. */
    private final Set<String> joined = new HashSet<>();
    /** The params of the last post to each call. */
    public final Map<String, Map<String, String>> lastPosts = new ConcurrentHashMap<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        GameServer gameServer = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        gameServer.start();
        System.out.println("Game server stand-in on http://127.0.0.1:" + gameServer.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parseForm(exchange.getRequestBody());
        lastPosts.put(call, params);
        Boolean success = answer(call, params);
        byte[] body = (success == null ? "{}" : "{\"success\":" + (success ? 1 : 0) + "}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(success == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The rule of each call; null for a call the server does not have. */
    private synchronized Boolean answer(String call, Map<String, String> params) {
        String player = params.get("code") + " " + params.get("id");
        switch (call) {
            case "send_code":
                String id = params.get("id"), code = params.get("code");
                if (id == null || id.isEmpty() || code == null || code.length() != 4) {
                    return false;
                }
                joined.add(player);
                return true;
            case "send_question":
                String question = params.get("question");
                return joined.contains(player) && question != null && !question.isEmpty();
            case "disconnect":
                return joined.remove(player);
            case "start_game":
                return !ids(params.get("ids_array")).isEmpty();
            case "next":
                return ids(params.get("ids_array")).contains(params.get("id_player"));
            default:
                return null;
        }
    }

    /** The ids of a JSON array of numbers such as [3,5]. */
    private static List<String> ids(String array) {
        String inside = array == null ? "" : array.replaceAll("[\\[\\]\"\\s]", "");
        return inside.isEmpty() ? Arrays.<String>asList() : Arrays.asList(inside.split(","));
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
