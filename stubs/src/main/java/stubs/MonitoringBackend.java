// Stand-in for the monitoring backend that receives the agent's alerts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: MonitoringBackend &lt;port&gt; &lt;hmacSecret&gt;. Listens on localhost at
 * /api/protection/alert and checks each {"payload": ..., "signature": ...} POST: 200 when the
 * signature is the HMAC-SHA256 of the payload text with the secret, 401 when not. Prints one line
 * per alert with the verdict and the decoded alert JSON. Runs until stopped.
 */
public class MonitoringBackend {

    private static final Pattern FIELD = Pattern.compile("\"(payload|signature)\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        SecretKeySpec key = new SecretKeySpec(args[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/protection/alert", exchange -> {
            try (exchange) {
                exchange.sendResponseHeaders(verify(exchange, key), -1);
            } catch (Exception e) {
                System.out.println("[Backend stand-in] Rejected request: " + e);
            }
        });
        server.start();
        System.out.println("[Backend stand-in] Listening on http://localhost:" + port + "/api/protection/alert");
    }

    private static int verify(HttpExchange exchange, SecretKeySpec key) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return 405;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String payload = null;
        String signature = null;
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            if (m.group(1).equals("payload")) {
                payload = m.group(2);
            } else {
                signature = m.group(2);
            }
        }
        if (payload == null || signature == null) {
            System.out.println("[Backend stand-in] MALFORMED request: " + body);
            return 400;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        boolean valid = HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))).equals(signature);
        String alert = new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8);
        System.out.println("[Backend stand-in] " + (valid ? "VALID signature" : "BAD signature") + ": " + alert);
        return valid ? 200 : 401;
    }
}
