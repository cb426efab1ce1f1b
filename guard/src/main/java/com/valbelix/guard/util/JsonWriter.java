package com.valbelix.guard.util;

import java.util.Map;

/**
 * Minimal JSON writer for the flat report objects built by GuardReport.
 */
public final class JsonWriter {

    private JsonWriter() {}

    /**
     * Writes the map as a JSON object in the map's order: numbers bare, every other value as a
     * JSON string.
     */
    public static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A length above 1 means a field follows the opening brace, so a comma is needed. An
            // empty map gives "{}".
            if (sb.length() > 1) {
                sb.append(',');
            }
            appendString(sb, entry.getKey());
            sb.append(':');
            Object value = entry.getValue();
            if (value instanceof Number) {
                sb.append(value);
            } else {
                appendString(sb, String.valueOf(value));
            }
        }
        return sb.append('}').toString();
    }

    private static void appendString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
