package com.briviza.lowlatencytest.session;

/**
 * Decides whether and when to retry a failed connection. Transient errors
 * wait 1 s, then 2 s, then 3 s; an unreachable PC gets one retry after 2 s.
 * At most MAX_TRIES retries, after which the failure is final.
 *
 * A session that streamed for at least PLAYED_MS first is a new incident and
 * gets the full budget again.
 */
public final class ConnectRetry {

    public static final int FINAL = 0;
    public static final int TRANSIENT = 1;
    public static final int UNREACHABLE = 2;

    /** Play time after which the retry budget starts over. */
    static final long PLAYED_MS = 10_000;
    /** Retries allowed for an unreachable PC. */
    static final int MAX_UNREACHABLE_TRIES = 1;
    /** Retries allowed in total. */
    static final int MAX_TRIES = 3;

    private int tries;
    private int unreachableTries;

    /**
     * Wait before the next try, depending on the error class. FINAL never
     * retries. -1 means give up.
     */
    public long next(int errorClass, long playedMs) {
        // The reset happens before the budget check, so a long session gets its full retries back.
        if (playedMs >= PLAYED_MS) {
            tries = 0;
            unreachableTries = 0;
        }
        // Once the budget is used, every class gives up until reset() or a long enough session.
        if (tries >= MAX_TRIES) return -1;
        if (errorClass == TRANSIENT) {
            tries++;
            // Waits of 1000, 2000 and 3000 ms.
            return tries * 1000L;
        }
        // An unreachable retry also counts toward MAX_TRIES. A second unreachable error, FINAL, or
        // an unknown class gives up.
        if (errorClass == UNREACHABLE && unreachableTries < MAX_UNREACHABLE_TRIES) {
            unreachableTries++;
            tries++;
            return 2000L;
        }
        return -1;
    }

    public int tries() { return tries; }

    public void reset() {
        tries = 0;
        unreachableTries = 0;
    }

    /**
     * Plain text for what the app is currently waiting for. States without
     * their own text keep the given detail.
     */
    public static String step(ConnectionState state, String detail, boolean sayKnockAgain) {
        switch (state) {
            case DISCOVERING:
                return sayKnockAgain ? "Connecting again..." : "Waiting for your PC...";
            case CONNECTING:
            case IDLE:
                return sayKnockAgain ? "Connecting again..." : "Connecting to your PC...";
            case RECONNECTING:
                return "Reconnecting...";
            case NEGOTIATING:
                // The prefix "ICE connected" marks that the network path is up.
                return (detail != null && detail.startsWith("ICE connected"))
                        ? "Starting the picture..."
                        : "Starting the stream...";
            default:
                return detail;
        }
    }
}
