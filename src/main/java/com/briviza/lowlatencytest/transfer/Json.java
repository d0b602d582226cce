/*
 * Converts between JSON text and plain Java maps, lists, strings, longs and booleans with a
 * recursive-descent parser over one shared cursor. parse makes one instance per document, reads a
 * single value, skips trailing whitespace and rejects any text left over; object adds the rule
 * that the root must be a map. value and string each advance pos past what they consume, so every
 * helper leaves the cursor on the next unread character. write walks a value tree recursively
 * through put and emits no whitespace at all.
 */
package com.briviza.lowlatencytest.transfer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON parser + compact writer. Values are {@code Map<String,Object>},
 * {@code List<Object>}, {@code String}, {@code Long}, {@code Boolean}, or null.
 */
public final class Json {
    private final String text;
    /**
     * Index of the next unread character; ws, value and string only ever move it forward.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Parses a JSON document into plain Java structures. */
    public static Object parse(String input) {
        Json p = new Json(input);
        Object out = p.value();
        p.ws();
        if (p.pos != p.text.length()) {
            throw new IllegalArgumentException("bad json");
        }
        return out;
    }

    /** Parses a document and requires a top-level object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String input) {
        Object value = parse(input);
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        throw new IllegalArgumentException("bad json");
    }

    /**
     * Every char at or below space counts as whitespace, including all control characters.
     */
    private void ws() {
        while (pos < text.length() && text.charAt(pos) <= ' ') pos++;
    }

    private Object value() {
        ws();
        if (pos >= text.length()) throw new IllegalArgumentException("bad json");
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            ws();
            // An immediately closing brace returns an empty map before the loop, which expects a
            // key.
            if (text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            while (true) {
                ws();
                String key = string();
                ws();
                if (text.charAt(pos++) != ':') throw new IllegalArgumentException("bad json");
                // LinkedHashMap keeps document order; a repeated key replaces the earlier value
                // but keeps its first position.
                map.put(key, value());
                ws();
                char s = text.charAt(pos++);
                if (s == '}') break;
                // Anything other than a comma or closing brace after a member is rejected, so a
                // trailing comma fails when the next key is read.
                if (s != ',') throw new IllegalArgumentException("bad json");
            }
            return map;
        } else if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            ws();
            if (text.charAt(pos) == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                ws();
                char s = text.charAt(pos++);
                if (s == ']') break;
                if (s != ',') throw new IllegalArgumentException("bad json");
            }
            return list;
        } else if (c == '"') {
            return string();
        } else if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        } else if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        } else if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        } else {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            if (start == pos) throw new IllegalArgumentException("bad json");
            return Long.valueOf(text.substring(start, pos));
        }
    }

    private String string() {
        if (text.charAt(pos++) != '"') throw new IllegalArgumentException("bad json");
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = text.charAt(pos++);
            // Characters other than a quote or backslash are copied unchanged, raw control
            // characters included.
            if (c == '"') break; else if (c != '\\') out.append(c);
            else {
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    // Escapes such as \", \\ and \/ append the escaped character itself.
                    default: out.append(e);
                }
            }
        }
        return out.toString();
    }

    /** Serialises plain Java JSON values to a compact single-line document. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        put(out, value);
        return out.toString();
    }

    private static void put(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                put(out, entry.getKey());
                out.append(':');
                put(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object v : (Iterable<?>) value) {
                if (!first) out.append(',');
                first = false;
                put(out, v);
            }
            out.append(']');
        } else {
            // Long, Boolean and any other value use their string form, so Boolean.TRUE is written
            // as true.
            out.append(value);
        }
    }
}
