// Stand-in for the sync server, for tests: it takes the POST on /api/v1/syncdata on 127.0.0.1,
// keeps each URL-decoded data field and answers with the number of records in it.
package syncserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncServer {

    public static final String PATH = "/api/v1/syncdata";

    /** Each data field received, URL-decoded, in arrival order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 400;
            String answer = "no data field";
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                answer = "POST only";
            } else {
                for (String field : body.split("&")) {
                    if (field.startsWith("data=")) {
                        String data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                        received.add(data);
                        status = 200;
                        answer = "records: " + (data.split("\"actype\"", -1).length - 1);
                    }
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
