// Stand-in for Spigot's update endpoint (a web server out of reach here): on a loopback port, answers
// GET /legacy/update.php?resource=ID with the latest version it holds for that resource, and 404 for a
// resource it doesn't know. Point UpdateCheck at it with -Dupdatecheck.api=<base()>.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class UpdateServer implements AutoCloseable {

    private final HttpServer http;

    /** Serves {@code latest}, version by resource id, on {@code port} (0 for any free one). */
    public UpdateServer(int port, Map<String, String> latest) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/legacy/update.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String version = query != null && query.startsWith("resource=") ? latest.get(query.substring(9)) : null;
            byte[] body = (version == null ? "Not found" : version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    /** What the updatecheck.api setting takes. */
    public String base() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** {@code UpdateServer PORT ID=VERSION...}: serves until stopped. */
    public static void main(String[] args) throws IOException {
        Map<String, String> latest = new HashMap<>();
        for (int i = 1; i < args.length; i++) latest.put(args[i].split("=")[0], args[i].split("=")[1]);
        System.out.println("Serving " + latest + " at " + new UpdateServer(Integer.parseInt(args[0]), latest).base());
    }
}
