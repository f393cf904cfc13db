// Stand-in for the AI endpoint that AIHandler posts to (a language model can't be rebuilt here):
// a small HTTP server on this machine that answers each POST with the prompt it received, in the
// reply shape AIHandler reads. Start it with
//   java -cp target/classes aiendpoint.AIEndpointStub 8089
// and point the app at it with -Dai.primary.url=http://127.0.0.1:8089/
package aiendpoint;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AIEndpointStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("AI endpoint stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String prompt = stringField(body, "prompt");
            int status = prompt == null ? 400 : 200;
            byte[] reply = (prompt == null ? "{\"error\":\"no prompt\"}"
                    : "{\"choices\":[{\"message\":{\"content\":" + prompt + "}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        return server;
    }

    /** The JSON string literal of a field, quotes and escapes kept as sent; null when absent. */
    static String stringField(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        int start = at < 0 ? -1 : json.indexOf('"', json.indexOf(':', at));
        if (start < 0) {
            return null;
        }
        for (int i = start + 1; i < json.length(); i++) {
            if (json.charAt(i) == '\\') {
                i++;
            } else if (json.charAt(i) == '"') {
                return json.substring(start, i + 1);
            }
        }
        return null;
    }
}
