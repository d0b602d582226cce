/*
 * Connection phases that ConnectRetry.step turns into status text.
 */
package com.briviza.lowlatencytest.session;

public enum ConnectionState {
    IDLE,
    DISCOVERING,
    CONNECTING,
    NEGOTIATING,
    STREAMING,
    RECONNECTING,
    ERROR,
    DISCONNECTED
}
