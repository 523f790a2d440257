/*
 * Stand-in for the crash-log report endpoint (a server that can't be had here): a small HTTP
 * server on loopback that keeps each JSON report posted to it and answers 201, or 400 when the
 * body is not a JSON object.
 */
package crashlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashLogServer {
    /** The reports received, oldest first. */
    public final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public CrashLogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/terminal/crash-log", this::receive);
        server.start();
    }

    /** The address to set as the crash.report.url system property. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/api/v1/terminal/crash-log";
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        int status = 201;
        try {
            JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reports.add(report);
            System.out.println("[crash-log endpoint] received: " + report.optString("error_title"));
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = ("{\"received\":" + (status == 201) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
