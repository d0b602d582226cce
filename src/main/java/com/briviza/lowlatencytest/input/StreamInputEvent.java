/*
 * Defines the immutable event records passed to a StreamInputSink. Compact constructors run
 * position() on pointer coordinates and axis() on gamepad axis values, so the stored fields are
 * always finite and in range. Relative motion, scroll and keyboard records store their arguments
 * unchanged.
 */
package com.briviza.lowlatencytest.input;

/**
 * Immutable input events delivered to a StreamInputSink.
 */
public interface StreamInputEvent {
    /**
     * The constructor reassigns parameters before the fields are set, so x = 1.3 is stored as 1.
     */
    record PointerPosition(int pointerId, float x, float y)
            implements StreamInputEvent {
        public PointerPosition {
            x = position(x);
            y = position(y);
        }
    }

    record PointerButton(int pointerId, int button, boolean down,
            float x, float y) implements StreamInputEvent {
        public PointerButton {
            x = position(x);
            y = position(y);
        }
    }

    record RelativePointer(float dx, float dy) implements StreamInputEvent {}
    record Scroll(float horizontal, float vertical) implements StreamInputEvent {}

    record KeyboardKey(int keyCode, int scanCode, boolean down,
            int repeatCount, int modifiers) implements StreamInputEvent {}

    record GamepadButton(int deviceId, int buttonCode, boolean down)
            implements StreamInputEvent {}

    record GamepadAxis(int deviceId, int axisCode, float value)
            implements StreamInputEvent {
        public GamepadAxis {
            value = axis(value);
        }
    }

    record CancelAll() implements StreamInputEvent {}

    /** Clamps to [0, 1]; non-finite values become 0. */
    static float position(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    /** Clamps to [-1, 1]; non-finite values become 0. */
    static float axis(float value) {
        return Float.isFinite(value) ? Math.max(-1f, Math.min(1f, value)) : 0f;
    }
}
