package com.briviza.lowlatencytest.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone-side "type text" protocol. Pure, with no Android dependencies.
 *
 * <p>Every message is a {@code customUpstreamEvent} request:
 *
 * <pre>
 * {"id": 6000000001,
 *  "request": {
 *    "type": "customUpstreamEvent",
 *    "structureName": "briviza-text-v1",
 *    "structure": {"v": 1, "seq": 1, "sentMs": 1000, "back": 1, "text": "hello"}
 *  }}
 * </pre>
 *
 * <p>{@code back} counts Unicode code points to delete; if {@code text} is present it follows
 * that deletion. A key message carries {@code key} and {@code mods} instead. {@code sentMs} is the
 * phone's uptime clock.
 */
public final class TypingMessages {

    private TypingMessages() {}

    /** Structure name of this protocol. */
    public static final String STRUCTURE = "briviza-text-v1";

    /** Request ids of everything this protocol sends are {@code ID_BASE + seq}, so the acks can be
     *  told apart from other requests. */
    public static final long ID_BASE = 6_000_000_000L;

    public static boolean isTypingAck(long requestId) {
        // Ids from ID_BASE up to ID_BASE + 999,999,999 count as typing acks; the controller's
        // sequence starts at 1.
        return requestId >= ID_BASE && requestId < ID_BASE + 1_000_000_000L;
    }

    // Modifier bits.
    public static final int CTRL = 1;
    public static final int ALT = 2;
    public static final int WIN = 8;
    public static final int SHIFT = 4;

    // Windows virtual-key codes that matter to the phone.
    public static final int VK_TAB = 9;
    public static final int VK_ESCAPE = 27;
    public static final int VK_LEFT = 37;
    public static final int VK_UP = 38;
    public static final int VK_RIGHT = 39;
    public static final int VK_DOWN = 40;
    public static final int VK_DELETE = 46;
    public static final int VK_LWIN = 0x5B;

    /** Largest {@code back} in one message; longer deletions are split. */
    public static final int MAX_BACK = 64;

    /** Largest text piece in one message, in UTF-16 units; longer text is split. */
    public static final int MAX_UNITS = 200;

    /**
     * Builds the delta messages for one edit, in order.
     *
     * <p>Deletions above {@link #MAX_BACK} and text above {@link #MAX_UNITS} are split into several
     * messages, each with its own sequence number. Pieces after the first carry {@code back = 0}, so
     * applying them in order reproduces the original edit.
     */
    public static List<String> edit(long[] seqHolder, long sentMs, int back, String text) {
        List<String> messages = new ArrayList<>();
        String safe = text == null ? "" : text;
        int remain = Math.max(0, back);

        // Example: back = 150 gives two messages of 64, and the remaining 22 go with the first
        // text piece.
        while (remain > MAX_BACK) {
            // Increments the caller's counter in place, so it holds the last number used
            // afterwards.
            long seq = seqHolder[0] += 1;
            messages.add(head(seq, sentMs) + ",\"back\":" + MAX_BACK + "}}}");
            remain -= MAX_BACK;
        }

        int from = 0;
        while (true) {
            int to = Math.min(safe.length(), from + MAX_UNITS);
            // Example: if unit 200 is a high surrogate, this piece takes 199 units and the pair
            // starts the next one.
            if (to < safe.length() && to > from
                    && Character.isHighSurrogate(safe.charAt(to - 1))) {
                // Never split a surrogate pair; the next piece takes it whole.
                to -= 1;
            }
            String piece = safe.substring(from, to);
            // An empty edit (back 0, no text) produces no message and uses no sequence number.
            if (remain > 0 || !piece.isEmpty()) {
                long seq = seqHolder[0] += 1;
                StringBuilder s = new StringBuilder(head(seq, sentMs)).append(",\"back\":").append(remain);
                if (!piece.isEmpty()) s.append(",\"text\":\"").append(escape(piece)).append('"');
                s.append("}}}");
                messages.add(s.toString());
            }
            if (to >= safe.length()) break;
            from = to;
            // Only the first piece carries the leftover deletion.
            remain = 0;
        }
        return messages;
    }

    /** One key with modifiers. Shares the sequence with text, so both are applied in order. */
    public static String key(long seq, long sentMs, int vk, int mods) {
        return head(seq, sentMs) + ",\"key\":" + vk + ",\"mods\":" + (mods & 0xF) + "}}}";
    }

    /** Asks the PC for its on-screen keyboard. */
    public static String windowsKeyboard(long seq, long sentMs) {
        return head(seq, sentMs) + ",\"osk\":1}}}";
    }

    private static String head(long seq, long sentMs) {
        // Leaves the structure object open; every caller appends its fields and closes it with
        // "}}}".
        return "{\"id\":" + (ID_BASE + seq)
                + ",\"request\":{\"type\":\"customUpstreamEvent\",\"structureName\":\"" + STRUCTURE
                + "\",\"structure\":{\"v\":1,\"seq\":" + seq + ",\"sentMs\":" + Math.max(0L, sentMs);
    }

    /**
     * Escapes a string for a JSON string literal. Control characters and the two Unicode line
     * separators become unicode escapes.
     */
    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"':  out.append("\\\""); break;
                case '\n': out.append("\\n");  break;
                case '\r': out.append("\\r");  break;
                case '\t': out.append("\\t");  break;
                default:
                    // JSON requires escapes below 0x20; U+2028 and U+2029 are escaped too, so the
                    // output is also a valid JavaScript string literal.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        // Locale.ROOT keeps the hex digits ASCII whatever the default locale.
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Maps a letter or digit to its Windows virtual-key code. Anything else returns 0.
     */
    public static int vkOf(char c) {
        // Example: 'c' (99) maps to 'C' (67).
        if (c >= 'a' && c <= 'z') return c - 'a' + 'A';    // VK_A..VK_Z equal the upper-case letters
        if (c >= 'A' && c <= 'Z') return c;
        if (c >= '0' && c <= '9') return c;                // VK_0..VK_9 equal the digits
        return 0;
    }
}
