package com.briviza.lowlatencytest.input;

import java.util.ArrayList;
import java.util.List;

/**
 * Which PC action each action slot of the touch gamepad maps to. The slots
 * are FIXED; only the assignment is editable.
 */
public final class PadKeyMap {
    /**
     * The action dropdown lists exactly the codes in ACTIONS; SLOT_NAMES gives
     * the display name of each slot.
     */
    public static final int SLOTS = 22;
    /**
     * SLOT_NAMES and DEFAULT must both hold exactly SLOTS entries, in the same slot order; reset
     * and serialize index them by SLOTS.
     */
    public static final String[] SLOT_NAMES = {
        "A", "B", "X", "Y", "LB", "RB", "START", "SELECT",
        "D-pad UP", "D-pad DOWN", "D-pad LEFT", "D-pad RIGHT",
        "LS (stick press)", "RS (stick press)", "SHIFT", "CTRL", "LT", "RT",
        "Left stick UP", "Left stick DOWN", "Left stick LEFT", "Left stick RIGHT"
    };
    /** Mouse button codes (above the key code range). */
    public static final int MOUSE_LEFT = 257, MOUSE_RIGHT = 258, MOUSE_MIDDLE = 259;

    /**
     * The "(none)" action must remain first in ACTIONS, because indexOf falls back to index 0.
     */
    public static final int NONE = 0; // slot disabled

    /** Default assignment, in slot order. */
    public static final int[] DEFAULT = {
        32, 67, 82, 70, 81, 69, 27, 9, // A, B, X, Y, LB, RB, START, SELECT
        38, 40, 37, 39,                // d-pad up/down/left/right (VK arrows)
        160, 86,                       // L3 = Left Shift, R3 = V
        160, 162,                      // SHIFT = Left Shift, CTRL = Left Ctrl
        MOUSE_RIGHT, MOUSE_LEFT,       // LT = right click, RT = left click
        87, 83, 65, 68                 // left stick = W, S, A, D
    };

    /**
     * code is the value stored in a slot; label is what the dropdown shows through toString.
     */
    public static final class Action {
        public final int code;
        public final String label;

        Action(int code, String label) {
            this.code = code;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Fixed display order of the dropdown. */
    public static final List<Action> ACTIONS = new ArrayList<>();

    static {
        ACTIONS.add(new Action(NONE, "(none)"));
        ACTIONS.add(new Action(MOUSE_LEFT, "Mouse LEFT"));
        ACTIONS.add(new Action(MOUSE_RIGHT, "Mouse RIGHT"));
        ACTIONS.add(new Action(MOUSE_MIDDLE, "Mouse MIDDLE"));
        ACTIONS.add(new Action(32, "Space"));
        ACTIONS.add(new Action(13, "Enter"));
        ACTIONS.add(new Action(27, "Esc"));
        ACTIONS.add(new Action(9, "Tab"));
        ACTIONS.add(new Action(8, "Backspace"));
        ACTIONS.add(new Action(160, "Left Shift"));
        ACTIONS.add(new Action(162, "Left Ctrl"));
        ACTIONS.add(new Action(164, "Left Alt"));
        ACTIONS.add(new Action(38, "Arrow UP"));
        ACTIONS.add(new Action(40, "Arrow DOWN"));
        ACTIONS.add(new Action(37, "Arrow LEFT"));
        ACTIONS.add(new Action(39, "Arrow RIGHT"));
        // Letters and digits use their ASCII codes, so 'A' is 65 and '0' is 48.
        for (char c = 'A'; c <= 'Z'; c++) ACTIONS.add(new Action(c, String.valueOf(c)));
        for (char c = '0'; c <= '9'; c++) ACTIONS.add(new Action(c, String.valueOf(c)));
        // F1..F12 run from 0x70 to 0x7B.
        for (int f = 1; f <= 12; f++) ACTIONS.add(new Action(0x70 + f - 1, "F" + f));
    }

    /**
     * The scan is linear, and a duplicate code in ACTIONS would make indexOf return the first
     * match.
     */
    public static boolean allowed(int keyCode) {
        for (Action a : ACTIONS) if (a.code == keyCode) return true;
        return false;
    }

    public static int indexOf(int keyCode) {
        for (int i = 0; i < ACTIONS.size(); i++) if (ACTIONS.get(i).code == keyCode) return i;
        return 0; // falls back to "(none)"
    }

    /**
     * A code not in ACTIONS is labelled "(none)", but the slot keeps its value.
     */
    public static String label(int keyCode) {
        return ACTIONS.get(indexOf(keyCode)).label;
    }

    private final int[] actions = DEFAULT.clone();

    /**
     * The slot is not range-checked here; an index outside 0..SLOTS-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int get(int slot) {
        return actions[slot];
    }

    public void set(int slot, int keyCode) {
        if (slot < 0 || slot >= SLOTS || !allowed(keyCode)) {
            throw new IllegalArgumentException("slot/action not allowed");
        }
        actions[slot] = keyCode;
    }

    /** A copy of the actions, in slot order. */
    public int[] toArray() {
        return actions.clone();
    }

    public void reset() {
        System.arraycopy(DEFAULT, 0, actions, 0, SLOTS);
    }

    /**
     * Output is SLOTS comma-joined integers, which is exactly the shape load accepts.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SLOTS; i++) {
            if (i > 0) sb.append(',');
            sb.append(actions[i]);
        }
        return sb.toString();
    }

    /**
     * Loading is all-or-nothing: values are parsed into a temporary array, so any bad field leaves
     * the current assignment unchanged.
     */
    public boolean load(String data) {
        if (data == null) return false;
        String[] p = data.split(",");
        if (p.length != SLOTS) return false;
        int[] parsed = new int[SLOTS];
        for (int i = 0; i < p.length; i++) {
            try {
                // trim lets "32, 67" parse; an empty field throws NumberFormatException and the
                // load fails.
                parsed[i] = Integer.parseInt(p[i].trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (!allowed(parsed[i])) return false;
        }
        System.arraycopy(parsed, 0, actions, 0, SLOTS);
        return true;
    }
}
