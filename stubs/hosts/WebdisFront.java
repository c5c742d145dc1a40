/*
 * Stand-in for the home gateway's HTTP front (webdis) over its Redis (Debian's redis-server,
 * started by stubs/hosts/gateway.sh). Plain JDK: com.sun.net.httpserver, with GatewayResponder's
 * Redis protocol client and JSON writer. Only the calls that the app and the responder make:
 * - a command as path segments, GET /CMD/arg/..., or as a POST body CMD/arg/...; each segment is
 *   URL-decoded, an empty one an empty argument; a PUT body is added as the last argument as it is;
 * - replies as webdis writes them: {"CMD": value}, a status as [true,"OK"], an error as
 *   [false,"ERR ..."]; with ?type=T a string reply is sent as it is with that content type (404
 *   when there is none);
 * - PSUBSCRIBE/p1/p2/... as one chunked stream on its own Redis connection, one JSON object a
 *   chunk ({"PSUBSCRIBE":["psubscribe",p,n]} for each pattern, then
 *   {"PSUBSCRIBE":["pmessage",p,channel,payload]}), every acknowledgement after the headers.
 * GatewayResponder starts it on the webdis port that its discovery answer gives.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

final class WebdisFront {

    private final int redisPort;
    private final HttpServer server;
    private final GatewayResponder.Resp redis;
    private final Set<GatewayResponder.Resp> subscriptions = Collections.synchronizedSet(new HashSet<>());

    WebdisFront(int port, int redisPort) throws IOException {
        this.redisPort = redisPort;
        redis = new GatewayResponder.Resp(redisPort);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-webdis");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
        redis.close();
        new ArrayList<>(subscriptions).forEach(GatewayResponder.Resp::close);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> args = new ArrayList<>();
            // an empty segment is an empty argument, as webdis has it: SET/key/ sets the empty string
            for (String s : (method.equals("POST") ? body : exchange.getRequestURI().getRawPath().substring(1)).split("/", -1)) {
                args.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            if (method.equals("PUT")) args.add(body);
            if (args.get(0).isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String command = args.get(0).toUpperCase(Locale.ROOT);
            if (command.equals("PSUBSCRIBE")) {
                subscribe(exchange, args);
                return;
            }
            Object reply;
            synchronized (redis) {
                redis.send(args.toArray(new String[0]));
                reply = redis.read();
            }
            String query = Objects.toString(exchange.getRequestURI().getQuery(), "");
            String type = query.startsWith("type=") || query.contains("&type=") ? query.replaceAll("(^|.*&)type=([^&]*).*", "$2") : null;
            if (type != null && !(reply instanceof String)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = (type != null ? (String) reply : GatewayResponder.Json.write(Collections.singletonMap(command, webdis(reply)))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        }
    }

    /** Streams the subscription until the app hangs up (a failed write) or the front stops. */
    private void subscribe(HttpExchange exchange, List<String> command) throws IOException {
        GatewayResponder.Resp subscriber = new GatewayResponder.Resp(redisPort);
        subscriptions.add(subscriber);
        try {
            subscriber.send(command.toArray(new String[0]));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, 0); // chunked
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(GatewayResponder.Json.write(Collections.singletonMap("PSUBSCRIBE", subscriber.read())).getBytes(StandardCharsets.UTF_8));
                out.flush(); // one chunk a message
            }
        } catch (IOException | UncheckedIOException e) {
            // the app hung up, or the front stopped
        } finally {
            subscriptions.remove(subscriber);
            subscriber.close();
        }
    }

    /** A Redis reply in webdis's form. */
    private static Object webdis(Object reply) {
        if (reply instanceof GatewayResponder.Resp.Status s) return List.of(true, s.text());
        if (reply instanceof IOException e) return List.of(false, e.getMessage());
        if (reply instanceof List<?> l) return l.stream().map(WebdisFront::webdis).toList();
        return reply;
    }
}
