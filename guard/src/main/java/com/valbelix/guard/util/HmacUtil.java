package com.valbelix.guard.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

/**
 * HMAC-SHA256 signing for the reports sent by GuardReport.
 */
public final class HmacUtil {

    private HmacUtil() {}

    /**
     * @return the lower-case hex HMAC-SHA256 of data's UTF-8 bytes, keyed with secret's UTF-8 bytes.
     */
    public static String calculateHmac(String data, String secret) throws GeneralSecurityException {
        // A new Mac is built per call because Mac instances are not thread-safe, and signing runs
        // on both the reporter thread and blocking callers' threads.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
