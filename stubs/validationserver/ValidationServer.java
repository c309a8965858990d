// Replacement for the game maker's purchase-validation server, which cannot be had here: it refuses every purchase.
package validationserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on the loopback address, reads each request's body and answers purchaseStatus 1 (an
 * invalid receipt) in the shape BillingUtils parses. Runs in-process through start/stop, or alone:
 * java stubs/validationserver/ValidationServer.java [port]
 */
public class ValidationServer {
    public static final int DEFAULT_PORT = 18765;
    private static final byte[] REFUSAL = "{\"data\":\"{\\\"purchaseStatus\\\":1}\"}".getBytes(StandardCharsets.UTF_8);
    private static HttpServer sServer;

    public static synchronized void start(int port) throws IOException {
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                // The body is read only to drain it: whatever the receipt, the answer is the same.
                body.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Validation server refusing every purchase on " + sServer.getAddress());
    }
}
