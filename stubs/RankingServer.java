/*
 * Stand-in for the game's online ranking server, which can't be had. It speaks the protocol
 * written at the top of src/main/java/unnamed/HttpClient.java: keeps in memory the records it
 * is sent, per circuit, with their ghosts; answers a circuit's best ten by time and how many
 * records it holds; hands back a record's ghost by id. Listens on localhost only.
 *
 *   java stubs/RankingServer.java [port]      (port 18080 by default; 0 picks a free one)
 *
 * It prints "listening on http://localhost:PORT/" once it accepts connections.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    /** A record: fields as the game sent them; listed once its ghost (two lines) arrives. */
    static final class Entry {
        long id;
        int circuit, time;
        String name, phone, tyres, gearbox, ghost;
    }

    static final Map<Long, Entry> entries = new HashMap<>();
    static long lastId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", RankingServer::handle);   // default executor: one request at a time
        server.start();
        System.out.println("listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange x) throws IOException {
        String answer;
        try {
            answer = answer(x.getRequestMethod(), x.getRequestURI().getPath(), x.getRequestURI().getQuery(),
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] out = (answer == null ? "refused\n" : answer).getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(answer == null ? 400 : 200, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** The answer's text, or null to refuse. */
    static String answer(String method, String path, String query, String body) {
        String arg = query == null ? "" : query.substring(query.indexOf('=') + 1);
        switch (method + " " + path) {
            case "GET /top": {
                int circuit = Integer.parseInt(arg);
                List<Entry> held = new ArrayList<>();
                for (Entry e : entries.values()) {
                    if (e.circuit == circuit && e.ghost != null) {
                        held.add(e);
                    }
                }
                held.sort(Comparator.comparingInt((Entry e) -> e.time).thenComparingLong(e -> e.id));
                StringBuilder s = new StringBuilder().append(held.size()).append('\n');
                for (Entry e : held.subList(0, Math.min(10, held.size()))) {
                    s.append(String.join("\t", "" + e.id, e.name, "" + e.time, e.tyres, e.gearbox)).append('\n');
                }
                return s.toString();
            }
            case "POST /record": {
                String[] f = body.split("\n")[0].split("\t", -1);
                Entry e = new Entry();
                e.circuit = Integer.parseInt(f[0]);
                e.name = f[1];
                e.phone = f[2];
                e.time = Integer.parseInt(f[3]);
                e.tyres = "" + Integer.parseInt(f[4]);
                e.gearbox = "" + Integer.parseInt(f[5]);
                e.id = ++lastId;
                entries.put(e.id, e);
                return e.id + "\n";
            }
            case "POST /ghost": {
                Entry e = entries.get(Long.parseLong(arg));
                String[] lines = body.split("\n");
                if (e == null || lines.length != 2) {
                    return null;
                }
                e.ghost = lines[0] + "\n" + lines[1] + "\n";
                return "ok\n";
            }
            case "GET /ghost": {
                Entry e = entries.get(Long.parseLong(arg));
                return e == null ? null : e.ghost;
            }
            default:
                return null;
        }
    }
}
