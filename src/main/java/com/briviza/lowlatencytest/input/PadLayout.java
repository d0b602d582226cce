package com.briviza.lowlatencytest.input;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure (Android-free) possibly customized positions of the controls of the
 * touch gamepad (PadModel), stored normalized (0..1 fractions of the screen:
 * the same layout on a different size). Per-button position/scale/opacity/
 * hidden edits, groups resized around their center, a clamped global scale,
 * a global opacity and string serialization.
 */
public final class PadLayout {
    public static final float MIN_SCALE = 0.5f, MAX_SCALE = 2.5f;
    public static final float MIN_OPACITY = 0.15f, MAX_OPACITY = 1f, DEFAULT_OPACITY = 0.6f;

    /**
     * opacity -1 means "use the global opacity"; any value >= 0 is clamped to
     * MIN_OPACITY..MAX_OPACITY.
     */
    private static final class Entry {
        float nx, ny, scale;
        float opacity = -1f; // < 0 = follows the global opacity
        boolean hidden;
        Entry(float nx, float ny, float scale, float opacity, boolean hidden) {
            this.nx = nx;
            this.ny = ny;
            this.scale = scale;
            this.opacity = opacity;
            this.hidden = hidden;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private float global = 1f;
    private float opacity = DEFAULT_OPACITY;

    public float globalScale() {
        return global;
    }

    public void setGlobalScale(float g) {
        global = clamp(g, MIN_SCALE, MAX_SCALE);
    }

    public float opacity() {
        return opacity;
    }

    public void setOpacity(float o) {
        opacity = clamp(o, MIN_OPACITY, MAX_OPACITY);
    }

    public float scale(String name) {
        Entry e = entries.get(name);
        return e == null ? 1f : e.scale;
    }

    /** The control's opacity; defaults to the global opacity. */
    public float opacity(String name) {
        Entry e = entries.get(name);
        return (e == null || e.opacity < 0) ? opacity : e.opacity;
    }

    /** True when the control has its own opacity (not the global one). */
    public boolean ownOpacity(String name) {
        Entry e = entries.get(name);
        return e != null && e.opacity >= 0;
    }

    public boolean hidden(String name) {
        Entry e = entries.get(name);
        return e != null && e.hidden;
    }

    public boolean customised() {
        // The exact float comparison works because setOpacity and load store DEFAULT_OPACITY
        // unchanged.
        return !entries.isEmpty() || global != 1f || opacity != DEFAULT_OPACITY;
    }

    /** Stores a center in px (normalized by w, h) and the effective scale. */
    public void put(String name, float cx, float cy, float w, float h, float effectiveScale) {
        // Repositioning or rescaling keeps the control's own opacity and hidden flag.
        Entry prev = entries.get(name);
        entries.put(name, new Entry(clamp(cx / w, 0, 1), clamp(cy / h, 0, 1),
                clamp(effectiveScale, MIN_SCALE, MAX_SCALE),
                prev == null ? -1f : prev.opacity, prev != null && prev.hidden));
    }

    private Entry ensure(PadModel.Control c, float w, float h) {
        Entry e = entries.get(c.name);
        if (e == null) {
            // A new entry starts at the control's current center with scale 1, so an opacity or
            // hidden edit does not move the control.
            e = new Entry(clamp(c.cx / w, 0, 1), clamp(c.cy / h, 0, 1), 1f, -1f, false);
            entries.put(c.name, e);
        }
        return e;
    }

    /** Per-button opacity (< 0 = back to the global). */
    public void setOpacity(PadModel.Control c, float o, float w, float h) {
        ensure(c, w, h).opacity = o < 0 ? -1f : clamp(o, MIN_OPACITY, MAX_OPACITY);
    }

    public void setHidden(PadModel.Control c, boolean hidden, float w, float h) {
        ensure(c, w, h).hidden = hidden;
    }

    /** Resizes a group keeping its current center. */
    public void scaleGroup(List<PadModel.Control> group, float factor, float w, float h) {
        // Returning early avoids dividing by zero for an empty group.
        if (group.isEmpty()) return;
        factor = clamp(factor, MIN_SCALE, MAX_SCALE);
        float cx = 0, cy = 0, s = 0;
        for (PadModel.Control c : group) {
            cx += c.cx;
            cy += c.cy;
            s += scale(c.name);
        }
        cx /= group.size();
        cy /= group.size();
        float base = s / group.size(); // current effective scale
        // Every member gets the same scale, and offsets from the centroid grow by factor/base. For
        // example, with base 1.0 and factor 1.5, a control 100 px right of center moves to 150 px.
        float ratio = factor / base;
        for (PadModel.Control c : group) {
            float ncx = cx + (c.cx - cx) * ratio;
            float ncy = cy + (c.cy - cy) * ratio;
            put(c.name, ncx, ncy, w, h, factor);
        }
    }

    /** Representative effective scale of a group. */
    public float groupScale(List<PadModel.Control> group) {
        float s = 0;
        for (PadModel.Control c : group) s += scale(c.name);
        return group.isEmpty() ? 1f : s / group.size();
    }

    public void reset(List<PadModel.Control> group) {
        for (PadModel.Control c : group) entries.remove(c.name);
    }

    public void reset() {
        entries.clear();
        global = 1f;
        opacity = DEFAULT_OPACITY;
    }

    /** Applies the layout to the controls of a PadModel laid out on a w x h screen. */
    void apply(PadModel model, float w, float h) {
        for (PadModel.Control c : model.controls) {
            Entry e = entries.get(c.name);
            if (e != null) {
                c.cx = e.nx * w;
                c.cy = e.ny * h;
                c.r *= e.scale;
            }
            c.r *= global;
            // Without an entry a control is always shown, which undoes any previous hidden state.
            c.hidden = e != null && e.hidden;
            c.opacity = opacity(c.name);
        }
    }

    // --- serialization ---
    // v2 = v1 + opacity and hidden flag; load accepts v1 as well.

    public String serialize() {
        // Locale.US forces '.' as the decimal separator, so Float.parseFloat can read the output
        // back. Scales are rounded to 2 decimals, so 1.234 becomes "1.23".
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "v2;g=%.2f;o=%.2f", global, opacity));
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry en = e.getValue();
            sb.append(String.format(Locale.US, ";%s=%.4f,%.4f,%.2f,%.2f,%d",
                    e.getKey(), en.nx, en.ny, en.scale, en.opacity, en.hidden ? 1 : 0));
        }
        return sb.toString();
    }

    public boolean load(String data) {
        // Resetting first means every failed load leaves the default layout.
        reset();
        if (data == null) return false;
        boolean v1 = data.startsWith("v1;");
        boolean v2 = data.startsWith("v2;");
        if (!v1 && !v2) return false;
        PadModel ref = new PadModel();
        Map<String, Entry> parsed = new LinkedHashMap<>();
        float g = 1f, o = DEFAULT_OPACITY;
        try {
            // substring(3) removes the "v1;" or "v2;" prefix.
            String[] parts = data.substring(3).split(";");
            for (String p : parts) {
                int eq = p.indexOf('=');
                if (eq <= 0) return false;
                String k = p.substring(0, eq);
                String v = p.substring(eq + 1);
                if (k.equals("g")) { g = Float.parseFloat(v); continue; }
                if (k.equals("o")) { o = Float.parseFloat(v); continue; }
                // Names unknown to a fresh PadModel reject the whole string.
                if (ref.control(k) == null) return false; // unknown name
                String[] f = v.split(",");
                if (f.length != (v1 ? 3 : 5)) return false;
                float nx = Float.parseFloat(f[0]), ny = Float.parseFloat(f[1]), s = Float.parseFloat(f[2]);
                // v1 entries have no opacity or hidden field, so they follow the global opacity
                // and stay shown.
                float op = v1 ? -1f : Float.parseFloat(f[3]);
                String hiddenStr = v1 ? "0" : f[4];
                // The checks are written as negated ranges so that NaN fails them; a serialized -1
                // opacity must match -1 exactly.
                if (!(nx >= 0 && nx <= 1 && ny >= 0 && ny <= 1 && s >= MIN_SCALE && s <= MAX_SCALE
                        && (op < 0 ? op == -1f : (op >= MIN_OPACITY && op <= MAX_OPACITY))
                        && (hiddenStr.equals("0") || hiddenStr.equals("1")))) return false;
                parsed.put(k, new Entry(nx, ny, s, op, hiddenStr.equals("1")));
            }
            if (!(g >= MIN_SCALE && g <= MAX_SCALE && o >= MIN_OPACITY && o <= MAX_OPACITY)) return false;
        } catch (NumberFormatException ex) {
            return false; // the reset() above leaves the pristine default layout
        }
        // Entries are committed only after every field has been validated.
        entries.putAll(parsed);
        global = g;
        opacity = o;
        return true;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
