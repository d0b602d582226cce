/*
 * Turns raw diagnostic values into display text: null or blank becomes Unavailable, booleans
 * become Yes or No, and a map becomes one "key: value" line per entry, in the map's iteration
 * order.
 */
package com.briviza.lowlatencytest.diagnostics;

import java.util.Map;

public final class DiagnosticsFormatter {
    public static final String UNAVAILABLE = "Unavailable";
    private DiagnosticsFormatter() {}

    public static String value(Object value) {
        // Blankness is tested on toString, so a whitespace-only string also reads as Unavailable.
        if (value == null || value.toString().trim().isEmpty()) return UNAVAILABLE;
        if (value instanceof Boolean) return (Boolean) value ? "Yes" : "No";
        return value.toString();
    }

    public static String format(Map<String, ?> rows) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, ?> row : rows.entrySet()) {
            out.append(row.getKey()).append(": ").append(value(row.getValue())).append('\n');
        }
        return out.toString();
    }
}
