/*
 * Stand-in for an Elasticsearch server, which no registry serves in a form that runs here: a small HTTP server that
 * answers what the maintenance mode's search service and the example's search delegate send, with real indexes kept in
 * memory for the life of the process. GET / answers 200; HEAD /{index} answers 200 when the index exists, else 404;
 * PUT /{index} creates it (200), or answers 400 when it exists.
 * Start: java stubs/standin/SearchServer.java <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SearchServer {
  private final Set<String> indexes = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", new SearchServer()::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String index = exchange.getRequestURI().getPath().substring(1);
    if (index.isEmpty() && method.equals("GET")) {
      respond(exchange, 200, "{\"name\":\"search-stand-in\",\"tagline\":\"You Know, for Search\"}");
    } else if (index.isEmpty() || index.contains("/")) {
      respond(exchange, 404, "{\"error\":\"no handler found for [" + method + " /" + index + "]\",\"status\":404}");
    } else if (method.equals("HEAD")) {
      exchange.sendResponseHeaders(indexes.contains(index) ? 200 : 404, -1);
      exchange.close();
    } else if (method.equals("PUT")) {
      if (indexes.add(index)) {
        respond(exchange, 200, "{\"acknowledged\":true,\"index\":\"" + index + "\"}");
      } else {
        respond(exchange, 400, "{\"error\":\"index [" + index + "] already exists\",\"status\":400}");
      }
    } else {
      respond(exchange, 405, "{\"error\":\"method [" + method + "] is not allowed\",\"status\":405}");
    }
  }

  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
