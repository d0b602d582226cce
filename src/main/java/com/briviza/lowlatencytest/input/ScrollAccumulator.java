package com.briviza.lowlatencytest.input;

/**
 * Accumulates scroll motion and splits its whole part into pieces of at most
 * MAX_PART, keeping the fractional remainder for later.
 */
public final class ScrollAccumulator {
    public static final int MAX_PART = 1200;
    private float acc;

    public void addDp(float dp, float unitsPerDp) { acc += dp * unitsPerDp; }
    public float pending() { return acc; }
    public void reset() { acc = 0f; }

    /**
     * The cast truncates toward zero, so the fraction keeps its sign and stays in acc. Example:
     * 2500.7 drains as 1200, 1200, 100 and leaves 0.7.
     */
    public int[] drain() {
        int whole = (int) acc;
        if (whole == 0) return new int[0];
        int parts = (Math.abs(whole) + MAX_PART - 1) / MAX_PART;
        int[] out = new int[parts];
        int remaining = whole;
        for (int i = 0; i < out.length; ++i) {
            int part = Math.max(-MAX_PART, Math.min(MAX_PART, remaining));
            out[i] = part;
            acc -= part;
            remaining -= part;
        }
        return out;
    }
}
