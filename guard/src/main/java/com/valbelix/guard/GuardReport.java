package com.valbelix.guard;

import com.valbelix.guard.util.HmacUtil;
import com.valbelix.guard.util.JsonWriter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Submits cheat alert reports to the monitoring backend.
 * Features:
 * - Asynchronous and synchronous (blocking) dispatch.
 * - Deduplication logic to avoid spamming the server for the same cheat class in rapid succession.
 * - HMAC-signed transmissions.
 */
public final class GuardReport {

    private static final String DEFAULT_ENDPOINT = "https://reports.example/api/protection/alert";
    private static String reportUrl;
    private static String hmacSecret;
    private static String sessionToken;

    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FPMC-Guard-Reporter");
        t.setDaemon(true);
        return t;
    });

    // Keys: "AlertType:TargetClass", Values: Timestamp of last alert in ms
    private static final ConcurrentHashMap<String, Long> deduplicationMap = new ConcurrentHashMap<>();
    private static final long DEDUP_WINDOW_MS = 10000; // Suppress duplicate reports within 10 seconds

    private GuardReport() {}

    /**
     * Initialize the report module.
     */
    public static void init(String endpoint, String secret, String token) {
        // Calls made before init() see reportUrl == null and only log locally.
        reportUrl = (endpoint != null && !endpoint.isBlank()) ? endpoint.trim() : DEFAULT_ENDPOINT;
        sessionToken = (token != null && !token.isBlank()) ? token.trim() : "anonymous";
        if (secret != null && !secret.isBlank()) {
            hmacSecret = secret.trim();
        } else {
            // Without a configured secret there is no private key to sign with, so alerts are
            // only logged locally.
            hmacSecret = null;
            System.out.println("[FPMC-Guard] No HMAC secret configured: alerts are only logged locally.");
        }
        System.out.println("[FPMC-Guard] Reporter initialized with endpoint: " + reportUrl);
    }

    /**
     * Sends an antiCheat/intrusion alert asynchronously.
     *
     * @param alertType Category (e.g. CHEAT_SIGNATURE_DETECTED)
     * @param targetClass Internal name of the class targeted (or impacted)
     * @param classLoader ClassLoader string identifier triggering the event
     * @param details Additional information details
     */
    public static void sendAlert(String alertType, String targetClass, String classLoader, String details) {
        String dedupKey = alertType + ":" + targetClass;
        long now = System.currentTimeMillis();

        // Check deduplication to prevent repeated POST spam from hooks
        Long lastReportTime = deduplicationMap.get(dedupKey);
        // The get/put pair is not atomic, so two concurrent callers with the same key can both
        // pass within the window. Entries are never removed, so the map grows with each distinct
        // type:class pair.
        if (lastReportTime != null && (now - lastReportTime) < DEDUP_WINDOW_MS) {
            return; // Deduplicate within window
        }
        // The timestamp is recorded before the reportUrl check, so suppression also applies while
        // the reporter is uninitialised.
        deduplicationMap.put(dedupKey, now);

        // Log locally to stderr for immediate visibility even if reporter is offline
        System.err.printf("[FPMC-GUARD-ALERT] [%s] Target: %s | Loader: %s | Details: %s%n",
                alertType, targetClass, classLoader, details);

        if (reportUrl == null || hmacSecret == null) {
            return; // Reporter hasn't been initialized, or has no secret to sign with
        }

        // Submit to background thread
        reportExecutor.submit(() -> {
            try {
                // Construct safe JSON object
                Map<String, Object> jsonPayload = new LinkedHashMap<>();
                jsonPayload.put("alertType", alertType != null ? alertType : "");
                jsonPayload.put("targetClass", targetClass != null ? targetClass : "");
                jsonPayload.put("classLoader", classLoader != null ? classLoader : "");
                jsonPayload.put("details", details != null ? details : "");
                // sessionToken is read when the task runs, not when the alert is raised.
                jsonPayload.put("sessionToken", sessionToken);
                jsonPayload.put("timestamp", now);

                String bodyJson = JsonWriter.toJson(jsonPayload);

                // Sign the Base64-encoded body
                String base64Body = Base64.getEncoder().encodeToString(bodyJson.getBytes(StandardCharsets.UTF_8));
                // The HMAC covers the Base64 text, not the raw JSON, so the receiver must verify
                // against the exact "payload" string.
                String hmacHex = HmacUtil.calculateHmac(base64Body, hmacSecret);

                // Construct payload wrapper
                Map<String, Object> requestWrapper = new LinkedHashMap<>();
                requestWrapper.put("payload", base64Body);
                requestWrapper.put("signature", hmacHex);

                String requestJson = JsonWriter.toJson(requestWrapper);

                // Build request
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(reportUrl))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) FrontPoleGuard/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(requestJson))
                        .build();

                // Dispatch async call
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                        .exceptionally(ex -> {
                            // Suppress network exceptions silently
                            return null;
                        });

            } catch (Throwable t) {
                // Ignore failures while building or sending the report
            }
        });
    }

    /**
     * Dispatches a critical alert synchronously with a direct HTTP request,
     * without deduplication, so it completes before the caller halts the client.
     */
    public static void sendAlertBlocking(String alertType, String targetClass, String classLoader, String details) {
        String dedupKey = alertType + ":" + targetClass;
        long now = System.currentTimeMillis();
        // This refreshes the dedup entry, so a sendAlert() for the same pair within 10 seconds is
        // suppressed. The blocking call itself is never suppressed.
        deduplicationMap.put(dedupKey, now);

        System.err.printf("[FPMC-GUARD-ALERT-SYNC] [%s] Target: %s | Loader: %s | Details: %s%n",
                alertType, targetClass, classLoader, details);

        if (reportUrl == null || hmacSecret == null) {
            return;
        }

        try {
            // JSON payload construction
            Map<String, Object> jsonPayload = new LinkedHashMap<>();
            jsonPayload.put("alertType", alertType != null ? alertType : "");
            jsonPayload.put("targetClass", targetClass != null ? targetClass : "");
            jsonPayload.put("classLoader", classLoader != null ? classLoader : "");
            jsonPayload.put("details", details != null ? details : "");
            jsonPayload.put("sessionToken", sessionToken != null ? sessionToken : "anonymous");
            jsonPayload.put("timestamp", now);

            String bodyJson = JsonWriter.toJson(jsonPayload);
            String base64Body = Base64.getEncoder().encodeToString(bodyJson.getBytes(StandardCharsets.UTF_8));
            String hmacHex = HmacUtil.calculateHmac(base64Body, hmacSecret);

            Map<String, Object> requestWrapper = new LinkedHashMap<>();
            requestWrapper.put("payload", base64Body);
            requestWrapper.put("signature", hmacHex);

            String requestJson = JsonWriter.toJson(requestWrapper);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(reportUrl))
                    .timeout(Duration.ofSeconds(4))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) FrontPoleGuard/1.0")
                    .POST(HttpRequest.BodyPublishers.ofString(requestJson))
                    .build();

            // Blocking POST send
            httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Throwable t) {
            // Failures are only logged, so callers go on to halt whether or not the report was
            // sent.
            System.err.println("[FPMC-Guard] Synchronous alert dispatch error: " + t.getMessage());
        }
    }
}
