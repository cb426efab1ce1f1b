package com.valbelix.guard;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuardReportTest {

    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static HttpServer receiver;
    private static String url;

    @BeforeAll
    static void startReceiver() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/api/protection/alert", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        url = "http://localhost:" + receiver.getAddress().getPort() + "/api/protection/alert";
    }

    @AfterAll
    static void stopReceiver() {
        receiver.stop(0);
    }

    @Test
    void blockingAlertIsSignedWithTheSecretAndNotSentWithoutOne() throws Exception {
        GuardReport.init(url, "secret", "token");
        GuardReport.sendAlertBlocking("CHEAT_SIGNATURE_DETECTED", "x.Cheat", "x.Loader", "said \"hi\"\n");
        String alert = verified(received.poll(5, TimeUnit.SECONDS), "secret");
        assertEquals("{\"alertType\":\"CHEAT_SIGNATURE_DETECTED\",\"targetClass\":\"x.Cheat\",\"classLoader\":\"x.Loader\","
                        + "\"details\":\"said \\\"hi\\\"\\u000a\",\"sessionToken\":\"token\",\"timestamp\":0}",
                alert.replaceAll("\"timestamp\":\\d+", "\"timestamp\":0"));

        GuardReport.init(url, null, "token2");
        GuardReport.sendAlertBlocking("SUSPICIOUS_CLASSLOADER", "x.Other", "x.Loader", "d");
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void asyncAlertDropsARepeatWithinTenSeconds() throws Exception {
        GuardReport.init(url, "secret", "token");
        GuardReport.sendAlert("SUSPICIOUS_CLASSLOADER", "x.Repeated", "x.Loader", "d");
        GuardReport.sendAlert("SUSPICIOUS_CLASSLOADER", "x.Repeated", "x.Loader", "d");
        assertTrue(verified(received.poll(5, TimeUnit.SECONDS), "secret").contains("\"targetClass\":\"x.Repeated\""));
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    /** Checks the body's signature against its payload text and returns the decoded alert. */
    private static String verified(String body, String key) throws Exception {
        Matcher m = Pattern.compile("\\{\"payload\":\"([^\"]+)\",\"signature\":\"([0-9a-f]{64})\"}").matcher(body);
        assertTrue(m.matches(), body);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        assertEquals(HexFormat.of().formatHex(mac.doFinal(m.group(1).getBytes(UTF_8))), m.group(2));
        return new String(Base64.getDecoder().decode(m.group(1)), UTF_8);
    }
}
