/*
 * Holds back a start request while a close is in progress: request() refuses it and keeps the
 * first request time, and due() releases it once closed() ends the close or WAIT_MS passes, which
 * counts the close as abandoned.
 */
package com.briviza.lowlatencytest.session;

final class StartQueue {
    static final long WAIT_MS = 3000L;

    private boolean pending;
    private long since;
    private int closing;
    private int seq;
    private int abandoned;

    /**
     * Each call issues a new ticket, so closed() from an older close no longer matches and is
     * ignored.
     */
    int beginClosing() { return closing = ++seq; }
    boolean closing() { return closing != 0; }

    boolean closed(int ticket) {
        if (ticket != closing) return false;
        closing = 0;
        return true;
    }

    boolean request(long now) {
        if (closing == 0) return true;
        if (!pending) {
            pending = true;
            since = now;
        }
        return false;
    }

    boolean pending() { return pending; }

    boolean due(long now) {
        if (!pending) return false;
        if (closing != 0) {
            // Example: requested at 1000, due(3999) is false and due(4000) gives up the close.
            if (now - since < WAIT_MS) return false;
            abandoned++;
            closing = 0;
        }
        pending = false;
        return true;
    }

    void cancel() { pending = false; }
    int abandoned() { return abandoned; }
}
