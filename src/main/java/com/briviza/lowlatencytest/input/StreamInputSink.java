/*
 * Receives every StreamInputEvent through one callback.
 */
package com.briviza.lowlatencytest.input;

public interface StreamInputSink {
    void onInput(StreamInputEvent event);
}
