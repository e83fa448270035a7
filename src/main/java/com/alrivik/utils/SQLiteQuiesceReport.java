package com.alrivik.utils;

import java.util.List;

/**
 * JSON builders for the SQLite quiesce report. JSON is built by hand, so every
 * string field is escaped here.
 */
public final class SQLiteQuiesceReport {

    private SQLiteQuiesceReport() {
    }

    /** One database's quiesce outcome. */
    public static String database(String dbName, int busy, int walFrames, int checkpointed) {
        // Only the name needs escaping; the counts are ints and go in as they are.
        return "{"
                + "\"name\":\"" + jsonEscape(dbName) + "\""
                + ",\"busy\":" + busy
                + ",\"walFrames\":" + walFrames
                + ",\"checkpointed\":" + checkpointed
                + "}";
    }

    /**
     * Each report must already be a JSON object and is joined unescaped. A null or empty list
     * reports failure instead.
     */
    public static String quiesced(List<String> databaseReports) {
        if (databaseReports == null || databaseReports.isEmpty()) {
            return failed("no open database to checkpoint");
        }
        return "{\"status\":\"quiesced\",\"databases\":[" + String.join(",", databaseReports) + "]}";
    }

    public static String failed(String detail) {
        return "{\"status\":\"failed\",\"detail\":\"" + jsonEscape(detail) + "\"}";
    }

    /**
     * Minimal JSON string escaper; a null input yields an empty string.
     */
    public static String jsonEscape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            switch (character) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * A checkpoint is clean when no writer held the lock ({@code busy == 0}) and
     * every WAL frame was checkpointed.
     */
    public static boolean isClean(int busy, int walFrames, int checkpointed) {
        // Example: busy 0, walFrames 12, checkpointed 12 is clean; busy 1 or checkpointed 11 is
        // not.
        return busy == 0 && checkpointed >= walFrames;
    }
}
