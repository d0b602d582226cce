/*
 * Holds the result of one final statistics request: it starts pending and accepts exactly one
 * terminal outcome along with its completion time.
 */
package com.briviza.lowlatencytest.session;

final class FinalStatsCompletion {
    enum Outcome { PENDING, CALLBACK, TIMEOUT, NO_PEER, REQUEST_FAILED }

    private final long requestNs;
    private Outcome outcome = Outcome.PENDING;
    private Long completionNs;

    FinalStatsCompletion(long requestNs) { this.requestNs = requestNs; }

    boolean complete(Outcome result, long completedNs) {
        if (result == null || result == Outcome.PENDING)
            throw new IllegalArgumentException("Terminal outcome required");
        // Later completions are ignored and return false, so the first outcome to arrive wins.
        if (outcome != Outcome.PENDING) return false;
        outcome = result;
        completionNs = completedNs;
        return true;
    }

    Outcome outcome() { return outcome; }
    long requestNs() { return requestNs; }
    Long completionNs() { return completionNs; }
}
