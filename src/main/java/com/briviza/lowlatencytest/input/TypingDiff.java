package com.briviza.lowlatencytest.input;

/**
 * Splits a before/after pair of editor contents into a single edit: the longest common prefix is
 * kept, whatever followed it in the old content is removed, and whatever follows it in the new
 * content is inserted.
 *
 * <p>{@code back} counts Unicode code points, and the common prefix never ends inside a surrogate
 * pair.
 */
public final class TypingDiff {

    private TypingDiff() {}

    /** One edit in spelled-out form. {@code back} is what {@code BackSpace} would have to remove. */
    public static final class Edit {
        public final int back;
        public final String text;

        Edit(int back, String text) {
            this.back = back;
            this.text = text;
        }

        public boolean empty() {
            return back == 0 && text.isEmpty();
        }

        @Override public String toString() {
            return "-" + back + " +" + text;
        }
    }

    public static Edit between(String before, String after) {
        // Null on either side counts as empty.
        String b = before == null ? "" : before;
        String a = after == null ? "" : after;

        // Common prefix, by code unit but stepping back off a pair that was cut in half.
        int i = 0;
        int limit = Math.min(b.length(), a.length());
        while (i < limit && b.charAt(i) == a.charAt(i)) i += 1;
        // Example: before "a😀", after "a😁". The high surrogates match, so the prefix reaches 2 and
        // cuts the pair; stepping back to 1 gives back = 1 and the whole new emoji as text.
        while (i > 0
                && (i < b.length() && Character.isLowSurrogate(b.charAt(i))
                    || i < a.length() && Character.isLowSurrogate(a.charAt(i)))
                && Character.isHighSurrogate(b.charAt(i - 1))) {
            i -= 1;
        }

        // Code points, not UTF-16 units, so one emoji deleted is back = 1.
        int back = b.codePointCount(i, b.length());
        return new Edit(back, a.substring(i));
    }
}
