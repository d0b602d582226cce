/*
 * Converts Android gamepad key codes and motion axis values into a PadModel.State snapshot. key()
 * and axes() only update stored fields: held button bits, the L2/R2 key flags, and cleaned axis
 * values. state() combines these whenever it is called. It ORs hat directions into the d-pad bits,
 * removes the stick dead zone, and takes the larger of the analog trigger and its digital key.
 * reset() returns every field to the released state.
 */
package com.briviza.lowlatencytest.input;

/**
 * Compact model of the Android gamepad subset. It converts physical key and
 * motion events into a PadModel.State while retaining enough state for
 * diagonals, split triggers, and button chords.
 */
public final class PhysicalPad {
    /**
     * Radial threshold on stick magnitude; it also serves as the offset removed before the stick
     * is rescaled to full range.
     */
    public static final float DEAD_ZONE = .12f;

    /**
     * Holds only key-driven bits from bit(); hat directions are never stored here and are merged
     * in state().
     */
    private int buttons;
    /**
     * Tracked apart from buttons because bit() returns 0 for L2 and R2; a held key forces its
     * trigger to 255.
     */
    private boolean l2Key, r2Key;
    private float lx, ly, rx, ry, lt, rt, hatX, hatY;

    /**
     * MODE counts as handled even though it has no bit, so key() returns false for it.
     */
    public static boolean handles(int keyCode) {
        return bit(keyCode) != 0 ||
                keyCode == KEYCODE_BUTTON_L2 ||
                keyCode == KEYCODE_BUTTON_R2 ||
                keyCode == KEYCODE_BUTTON_MODE;
    }

    /**
     * Returns true only if stored state actually changed, so a repeated down for a held button, or
     * any unmapped code, returns false.
     */
    public boolean key(int keyCode, boolean down) {
        int prevButtons = buttons;
        boolean prevL2 = l2Key, prevR2 = r2Key;
        if (keyCode == KEYCODE_BUTTON_L2) {
            l2Key = down;
        } else if (keyCode == KEYCODE_BUTTON_R2) {
            r2Key = down;
        } else {
            int bit = bit(keyCode);
            if (bit == 0) return false;
            buttons = down ? buttons | bit : buttons & ~bit;
        }
        return prevButtons != buttons || prevL2 != l2Key || prevR2 != r2Key;
    }

    /**
     * Replaces all eight values together; hats are not clamped because state() only compares them
     * against plus or minus 0.5.
     */
    public void axes(float lx, float ly, float rx, float ry,
            float lt, float rt, float hatX, float hatY) {
        this.lx = clean(lx);
        this.ly = clean(ly);
        this.rx = clean(rx);
        this.ry = clean(ry);
        // NaN axes read as released; triggers are clamped to [0, 1].
        this.lt = Float.isNaN(lt) ? 0f : Math.max(0f, Math.min(1f, lt));
        this.rt = Float.isNaN(rt) ? 0f : Math.max(0f, Math.min(1f, rt));
        this.hatX = Float.isNaN(hatX) ? 0f : hatX;
        this.hatY = Float.isNaN(hatY) ? 0f : hatY;
    }

    private static float clean(float value) {
        if (Float.isNaN(value)) return 0f;
        return Math.max(-1f, Math.min(1f, value));
    }

    public void reset() {
        buttons = 0;
        lx = ly = rx = ry = lt = rt = hatX = hatY = 0f;
        l2Key = r2Key = false;
    }

    /**
     * Hat and d-pad keys combine by OR, so either source can set a direction. The hat picks at
     * most one direction per axis: hatY = -1 adds UP.
     */
    public PadModel.State state() {
        int dpad = buttons;
        if (hatY < -.5f) dpad |= PadModel.UP; else if (hatY > .5f) dpad |= PadModel.DOWN;
        if (hatX < -.5f) dpad |= PadModel.LEFT; else if (hatX > .5f) dpad |= PadModel.RIGHT;

        int[] left = stick(lx, ly);
        int[] right = stick(rx, ry);
        int leftTrigger = trigger(lt, l2Key);
        int rightTrigger = trigger(rt, r2Key);
        return new PadModel.State(dpad, left[0], left[1],
                right[0], right[1], leftTrigger, rightTrigger);
    }

    static int[] stick(float x, float y) {
        // Example: x = 0.56, y = 0 gives mag 0.56, then (0.56 - 0.12) / 0.88 = 0.5, and x * scaled
        // = 0.5; the angle is unchanged, so diagonals keep their direction.
        double mag = Math.hypot(x, y);
        if (mag < DEAD_ZONE) return new int[]{PadModel.CENTRE, PadModel.CENTRE};
        // Preserve direction but remove the dead zone. The clamp keeps the
        // rescaled vector within unit length.
        double scaled = Math.min(1d,
                (mag - DEAD_ZONE) / (1f - DEAD_ZONE)) / mag;
        return new int[]{PadModel.axis(x * scaled), PadModel.axis(y * scaled)};
    }

    static int trigger(float axis, boolean keyDown) {
        // Example: axis 0.02 rounds to 5, which is below 8 and becomes 0. Axis 0.5 gives 128. A
        // held key returns 255 regardless of the axis.
        int value = Math.round(axis * 255f);
        if (value < 8) value = 0;
        return Math.max(keyDown ? 255 : 0, value);
    }

    /**
     * Returns 0 for unmapped codes, including L2, R2 and MODE; key() and handles() rely on that
     * zero.
     */
    public static int bit(int keyCode) {
        return switch (keyCode) {
            case KEYCODE_BUTTON_A -> PadModel.A;
            case KEYCODE_BUTTON_B -> PadModel.B;
            case KEYCODE_BUTTON_X -> PadModel.X;
            case KEYCODE_BUTTON_Y -> PadModel.Y;
            case KEYCODE_BUTTON_L1 -> PadModel.LB;
            case KEYCODE_BUTTON_R1 -> PadModel.RB;
            case KEYCODE_BUTTON_SELECT -> PadModel.SELECT;
            case KEYCODE_BUTTON_START -> PadModel.START;
            case KEYCODE_BUTTON_THUMBL -> PadModel.LS;
            case KEYCODE_BUTTON_THUMBR -> PadModel.RS;
            case KEYCODE_DPAD_UP -> PadModel.UP;
            case KEYCODE_DPAD_DOWN -> PadModel.DOWN;
            case KEYCODE_DPAD_LEFT -> PadModel.LEFT;
            case KEYCODE_DPAD_RIGHT -> PadModel.RIGHT;
            default -> 0;
        };
    }

    /**
     * Values match the Android KeyEvent key codes of the same names.
     */
    public static final int KEYCODE_BACK = 4;
    public static final int KEYCODE_DPAD_UP = 19;
    public static final int KEYCODE_DPAD_DOWN = 20;
    public static final int KEYCODE_DPAD_LEFT = 21;
    public static final int KEYCODE_DPAD_RIGHT = 22;
    public static final int KEYCODE_BUTTON_A = 96;
    public static final int KEYCODE_BUTTON_B = 97;
    public static final int KEYCODE_BUTTON_X = 99;
    public static final int KEYCODE_BUTTON_Y = 100;
    public static final int KEYCODE_BUTTON_L1 = 102;
    public static final int KEYCODE_BUTTON_R1 = 103;
    public static final int KEYCODE_BUTTON_L2 = 104;
    public static final int KEYCODE_BUTTON_R2 = 105;
    public static final int KEYCODE_BUTTON_THUMBL = 106;
    public static final int KEYCODE_BUTTON_THUMBR = 107;
    public static final int KEYCODE_BUTTON_START = 108;
    public static final int KEYCODE_BUTTON_SELECT = 109;
    public static final int KEYCODE_BUTTON_MODE = 110;
}
