/*
 * Stand-in for the LUX payment gateway (a server that can't be had here): a small HTTP server on
 * loopback that decides each card authorization from what it is sent. A request without the card
 * and transaction fields is refused with "30" (format error); an amount above the card's balance
 * is declined with "51" (insufficient funds); anything else is approved with "00", a fresh
 * reference and the request's rrn and stan, and the amount comes off the balance.
 */
package lux;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class LuxGatewayServer {
    private static final String[] REQUIRED = {"pan", "stan", "rrn", "amount", "icc_data", "track2_data"};

    private final HttpServer server;
    private long balanceKobo;

    public LuxGatewayServer(long balanceKobo) throws IOException {
        this.balanceKobo = balanceKobo;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/authorize", this::authorize);
        server.start();
    }

    /** The address to give the app as its gateway_url. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/authorize";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String field : REQUIRED) {
                if (request.optString(field).isEmpty()) {
                    throw new IllegalArgumentException("missing " + field);
                }
            }
            long amountKobo = new BigDecimal(request.getString("amount")).movePointRight(2).longValueExact();
            answer.put("rrn", request.getString("rrn"));
            answer.put("stan", request.getString("stan"));
            if (amountKobo > balanceKobo) {
                answer.put("response_code", "51");
                answer.put("description", "Insufficient funds");
            } else {
                balanceKobo -= amountKobo;
                answer.put("response_code", "00");
                answer.put("description", "Approved");
                answer.put("reference", "LUX" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase());
            }
        } catch (Exception e) {
            status = 400;
            answer.put("response_code", "30");
            answer.put("description", "Format error: " + e.getMessage());
        }
        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
