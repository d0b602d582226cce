package com.briviza.lowlatencytest.session;

/** Tracks whether a screen is on the way, so a sender can wait until the previous one arrived. */
final class ScreenHandoff {
    static final long MAX_WAIT_MS = 25;
    private boolean onTheWay;

    /** Waits until no screen is on the way; false when none arrived within the given time. */
    boolean awaitFree(long maxWaitMs) throws InterruptedException {
        // wait releases this monitor so arrived or reset can run. A zero wait returns false at
        // once if a screen is on the way.
        synchronized (this) {
            long deadline = System.nanoTime() + maxWaitMs * 1_000_000L;
            while (onTheWay) {
                long remainingNs = deadline - System.nanoTime();
                if (remainingNs <= 0) return false;
                // The remainder is split into ms and ns for wait. The loop rechecks after early or
                // spurious wakeups.
                wait(remainingNs / 1_000_000L, (int) (remainingNs % 1_000_000L));
            }
            return true;
        }
    }

    synchronized void sent() {
        onTheWay = true;
    }

    synchronized void arrived() {
        onTheWay = false;
        notifyAll();
    }

    /**
     * Same as arrived: it frees every waiter.
     */
    synchronized void reset() {
        onTheWay = false;
        notifyAll();
    }
}
