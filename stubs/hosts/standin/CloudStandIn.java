/*
 * Stand-in for the cloud version server that GetAirosVersionTask asks: HTTP on 127.0.0.1:8085
 * serving /robot-cloud/api/v0.1/airos-version/ with the latest robot OS version as JSON. The app
 * reaches cloud.vendor.example here through the hosts file stubs/hosts.txt, given to Java with
 * -Djdk.net.hosts.file.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudStandIn {
    public static final int PORT = 8085;
    public static final String LATEST = "{\"airos-version\":\"6.2.0\",\"api-version\":\"3\",\"build-version\":\"6\"}";

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/robot-cloud/api/v0.1/airos-version/", exchange -> {
            byte[] body = LATEST.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
