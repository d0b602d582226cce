package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the PC host program's input side, one per stream: it answers each input request on
 * the data channels ({"id":N,"error":null}, or an error for an input kind switched off on its
 * console: mouse, touch, typing, gamepad), prints what it receives in a readable form (positions on its
 * 1280x720 screen), reports its virtual Xbox controller ({"controller":"on"}) when the gamepad
 * turns on as one, and leaves repeats of an unchanged touch or gamepad state unprinted. The
 * messages are the app's own (ControlMessages, TouchModel, TypingMessages, PadController,
 * VideoQuality).
 */
final class PcInput {
    private static final int WIDTH = 1280, HEIGHT = 720;
    private static final String[] BUTTONS = {"A", "B", "X", "Y", "LB", "RB", "START", "SELECT", "UP", "DOWN", "LEFT",
            "RIGHT", "LS", "RS", "SHIFT", "CTRL"};

    private final Set<String> off;
    private boolean keys;
    private String lastTouch, lastPad;

    /** off: the input kinds refused now, shared by every stream. */
    PcInput(Set<String> off) {
        this.off = off;
    }

    /** A message from the phone: an input request is printed, and what goes back on its channel is
     *  returned, in order; null for any other message. */
    synchronized List<String> received(String text) {
        JsonObject request, r, s;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
            r = request.getAsJsonObject("request");
            s = r.getAsJsonObject("structure");
        } catch (RuntimeException notAnInputRequest) {
            return null;
        }
        String name = r.has("structureName") ? r.get("structureName").getAsString() : "";
        String kind = name.equals("briviza-input-v2") ? "mouse" : name.equals("briviza-touch-v1") ? "touch"
                : name.equals("briviza-text-v1") ? "typing" : name.equals("briviza-pad-v1") ? "gamepad" : null;
        String line = kind == null ? padType(name, s) : kind.equals("mouse") ? mouse(s) : kind.equals("touch") ? touch(s)
                : kind.equals("typing") ? typing(s) : gamepad(s);
        if (line == null) return null;
        boolean refused = kind != null && off.contains(kind);
        if (!line.isEmpty()) System.out.println(refused ? "Refused (" + kind + " is off): " + line : line);
        List<String> back = new ArrayList<>();
        if (request.has("id")) {
            back.add("{\"id\":" + request.get("id").getAsLong() + ",\"error\":"
                    + (refused ? "\"" + kind + " is off on this PC\"}" : "null}"));
        }
        if (!refused && "gamepad".equals(kind) && str(s, "kind").equals("enable") && !keys) back.add("{\"controller\":\"on\"}");
        return back;
    }

    private static String mouse(JsonObject s) {
        String kind = str(s, "kind");
        String at = s.has("nx") ? " at " + x(s, "nx") + "," + y(s, "ny") : "";
        switch (kind) {
            case "enable": return "Mouse on";
            case "disable": return "Mouse off";
            case "tap": return "Mouse click" + at;
            case "rclick": return "Mouse right click" + at;
            case "down": return "Mouse button down" + at;
            case "move": return "Mouse move" + at;
            case "up": return "Mouse button up" + at;
            case "hover": return "Mouse hover" + at;
            case "wheel": return "Mouse wheel " + (num(s, "up") == 1 ? "up " : "down ")
                    + (s.has("delta") ? num(s, "delta") : num(s, "steps") + " steps") + at;
            default: return null;
        }
    }

    /** The touch contacts, printed when they change. */
    private String touch(JsonObject s) {
        StringBuilder line = new StringBuilder("Touch:");
        long n = num(s, "n");
        for (int i = 0; i < n; i++) {
            line.append(i == 0 ? " " : ", ").append("contact ").append(num(s, "i" + i)).append(" at ")
                    .append(x(s, "x" + i)).append(',').append(y(s, "y" + i));
        }
        if (n == 0) line.append(" no fingers");
        for (int i = 0; i < num(s, "e"); i++) {
            line.append("; contact ").append(num(s, "ei" + i)).append(num(s, "em" + i) == 1 ? " lifted at " : " tapped at ")
                    .append(x(s, "ex" + i)).append(',').append(y(s, "ey" + i));
        }
        if (num(s, "c") == 1) line.append("; cancelled");
        String now = line.toString();
        if (now.equals(lastTouch)) return "";
        lastTouch = now;
        return now;
    }

    private static String typing(JsonObject s) {
        if (s.has("key")) {
            return "Key " + modNames(num(s, "mods")) + keyName(num(s, "key"));
        }
        if (s.has("osk")) return "Windows keyboard opened";
        String back = num(s, "back") > 0 ? "delete " + num(s, "back") : "";
        String text = s.has("text") ? "\"" + s.get("text").getAsString() + "\"" : "";
        return "Text: " + back + (back.isEmpty() || text.isEmpty() ? "" : ", then ") + text;
    }

    private static String modNames(long mods) {
        return ((mods & 1) != 0 ? "Ctrl+" : "") + ((mods & 2) != 0 ? "Alt+" : "") + ((mods & 4) != 0 ? "Shift+" : "")
                + ((mods & 8) != 0 ? "Win+" : "");
    }

    private static String keyName(long vk) {
        if (vk >= 'A' && vk <= 'Z' || vk >= '0' && vk <= '9') return String.valueOf((char) vk);
        switch ((int) vk) {
            case 9: return "Tab";
            case 27: return "Esc";
            case 37: return "Left";
            case 38: return "Up";
            case 39: return "Right";
            case 40: return "Down";
            case 46: return "Delete";
            case 0x5B: return "Win";
            default: return "key " + vk;
        }
    }

    /** The gamepad: on, off, its key map, and its state when it changes. */
    private String gamepad(JsonObject s) {
        String kind = str(s, "kind");
        if (kind.equals("enable")) {
            lastPad = null;
            return "Gamepad on" + (keys ? " (keyboard keys)" : " (Xbox controller)");
        }
        if (kind.equals("disable")) return "Gamepad off";
        if (kind.equals("map")) {
            StringBuilder map = new StringBuilder("Gamepad keys:");
            for (int i = 0; s.has("k" + i); i++) map.append(' ').append(num(s, "k" + i));
            return map.toString();
        }
        StringBuilder line = new StringBuilder("Gamepad:");
        long buttons = num(s, "buttons");
        for (int b = 0; b < BUTTONS.length; b++) if ((buttons & (1L << b)) != 0) line.append(' ').append(BUTTONS[b]);
        if (stick(s, "lx", "ly")) line.append(" left stick ").append(num(s, "lx")).append(',').append(num(s, "ly"));
        if (stick(s, "rx", "ry")) line.append(" right stick ").append(num(s, "rx")).append(',').append(num(s, "ry"));
        if (num(s, "lt") > 0) line.append(" LT ").append(num(s, "lt"));
        if (num(s, "rt") > 0) line.append(" RT ").append(num(s, "rt"));
        String state = line.length() == "Gamepad:".length() ? "Gamepad: nothing pressed" : line.toString();
        String extra = (s.has("mdx") ? " look " + (num(s, "mdx") - 32768) + "," + (num(s, "mdy") - 32768) : "")
                + (s.has("cx") ? " cursor tap at " + x(s, "cx") + "," + y(s, "cy") : "");
        if (extra.isEmpty() && state.equals(lastPad)) return "";
        lastPad = state;
        return state + extra;
    }

    private static boolean stick(JsonObject s, String x, String y) {
        return s.has(x) && (num(s, x) != 32768 || num(s, y) != 32768);
    }

    /** The gamepad's type, from its request on the quality channel; null for other requests. */
    private String padType(String name, JsonObject s) {
        if (!name.equals("pcstream-padmode-v1")) return null;
        keys = num(s, "keys") == 1;
        return "Gamepad type: " + (keys ? "keyboard keys" : "Xbox controller");
    }

    private static int x(JsonObject s, String key) {
        return (int) (num(s, key) * WIDTH / 65536);
    }

    private static int y(JsonObject s, String key) {
        return (int) (num(s, key) * HEIGHT / 65536);
    }

    private static long num(JsonObject s, String key) {
        JsonElement value = s.get(key);
        return value == null ? 0 : value.getAsLong();
    }

    private static String str(JsonObject s, String key) {
        JsonElement value = s.get(key);
        return value == null ? "" : value.getAsString();
    }
}
