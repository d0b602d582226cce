/*
 * Lifecycle for a session without an engine: start() always moves to ERROR, and stop() moves any
 * state other than IDLE to DISCONNECTED.
 */
package com.briviza.lowlatencytest.session;

public final class UnimplementedSessionState {
    public static final String MESSAGE = "Streaming engine not integrated yet.";

    private ConnectionState state = ConnectionState.IDLE;

    public ConnectionState state() { return state; }
    public void start() { state = ConnectionState.ERROR; }
    public void stop() { if (state != ConnectionState.IDLE) state = ConnectionState.DISCONNECTED; }
}
