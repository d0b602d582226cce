/*
 * Grades ping, loss, jitter and control round-trip samples against two thresholds each and
 * combines them into one overall level. The overall level is the worst grade of any metric. The
 * reason text names every metric that shares that worst grade. Metrics passed as null are skipped
 * and shown as "-" in the summary text.
 */
package com.briviza.lowlatencytest.session;

import java.util.Locale;

/** Maps each control sample to a coarse Wi-Fi/control-path health level. */
public final class NetworkQuality {
    /**
     * Each pair holds inclusive upper bounds: up to the first value is GOOD, up to the second is
     * FAIR, anything above is POOR.
     */
    static final double PING_GOOD = 20, PING_FAIR = 60, LOSS_GOOD = 0.5, LOSS_FAIR = 2;
    static final double JITTER_GOOD = 15, JITTER_FAIR = 40, CTRL_GOOD = 40, CTRL_FAIR = 120;

    public enum Level { GOOD, FAIR, POOR }

    public static final class Result {
        public final Level level; public final String text; public final String reason;
        Result(Level l, String t, String r) { level = l; text = t; reason = r; }
    }

    public static Result of(Double ping, Double loss, Double jitter, Double ctrlRtt) {
        Level worst = Level.GOOD; String reason = "";
        Object[][] checks = {
            {ping, PING_GOOD, PING_FAIR, "high ping"}, {loss, LOSS_GOOD, LOSS_FAIR, "packet loss"},
            {jitter, JITTER_GOOD, JITTER_FAIR, "jitter"}, {ctrlRtt, CTRL_GOOD, CTRL_FAIR, "slow controls"}};
        for (Object[] check : checks) {
            if (check[0] == null) continue;
            // Because both comparisons use <=, a ping of exactly 20 is GOOD, 60 is FAIR and 60.1
            // is POOR.
            double value = (Double) check[0]; Level level = value <= (double) check[1]
                    ? Level.GOOD : value <= (double) check[2] ? Level.FAIR : Level.POOR;
            // A worse grade replaces the reason, while an equal non-GOOD grade appends to it. For
            // example, ping 30 and jitter 20 are both FAIR and give "high ping, jitter", but
            // adding loss 3 makes it POOR with reason "packet loss" only.
            if (level.ordinal() > worst.ordinal()) { worst = level; reason = (String) check[3]; }
            else if (level.ordinal() == worst.ordinal() && level != Level.GOOD && !reason.contains((String) check[3]))
                reason += ", " + check[3];
        }
        // Loss is printed with one decimal and a percent sign, and the other metrics are rounded
        // to whole milliseconds.
        String text = "Wi-Fi ping " + ms(ping) + " · loss "
                + (loss == null ? "-" : String.format(Locale.US, "%.1f%%", loss))
                + " · jitter " + ms(jitter) + " · controls " + ms(ctrlRtt) + " · " + worst
                + (reason.isEmpty() ? "" : " (" + reason + ")");
        return new Result(worst, text, reason);
    }

    static String ms(Double v) { return v == null ? "-" : Math.round(v) + " ms"; }
    /**
     * Returns a fixed ARGB color int for GOOD, another for FAIR, and a third for any other level.
     */
    public static int color(Level level) { return level == Level.GOOD ? 0xFF7CFC7C
            : level == Level.FAIR ? 0xFFFFD54F : 0xFFFF6E6E; }
}
