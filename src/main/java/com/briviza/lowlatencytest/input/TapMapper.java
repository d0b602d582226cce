package com.briviza.lowlatencytest.input;

/** Maps a point tapped on the video view to normalized frame coordinates using the
 *  frame dimensions, frame rotation, and current view size.
 *  Frame-relative coordinate: normalized to the FRAME, top-left origin, rotation in
 *  degrees (one of 0/90/180/270).
 *
 *  The video is assumed to fill the view with uniform scaling and a CENTER crop, so this
 *  maths undoes the crop and the rotation and returns normalized frame coordinates in
 *  [0, {@link #NORM_MAX}].
 */
public final class TapMapper {

    public static final int NORM_MAX = 65535;

    private TapMapper() {}

    public static final class Result {
        public final int nx, ny;
        Result(int nx, int ny) { this.nx = nx; this.ny = ny; }
        @Override public String toString() { return nx + "," + ny; }
    }

    /**
     * @param viewW  view width in pixels
     * @param viewH  view height in pixels
     * @param tapX   tap x within the view
     * @param tapY   tap y within the view
     * @param frameW decoded frame width in pixels (0 if unknown)
     * @param frameH decoded frame height in pixels (0 if unknown)
     * @param rot    frame rotation: 0, 90, 180 or 270
     * @return normalized frame coordinates, or null if the tap is outside the view or the frame is unknown
     */
    public static Result map(int viewW, int viewH, float tapX, float tapY, int frameW, int frameH, int rot) {
        // A frame size of 0 means no frame is known yet, so the tap is rejected.
        if (viewW <= 0 || viewH <= 0 || frameW <= 0 || frameH <= 0) return null;
        if (rot != 0 && rot != 90 && rot != 180 && rot != 270) return null;
        // Written as a negation so that a NaN coordinate fails the test and is rejected.
        if (!(tapX >= 0 && tapY >= 0 && tapX < viewW && tapY < viewH)) return null;

        // Frame dimensions as displayed after rotation.
        boolean swap = (rot == 90 || rot == 270);
        // Example: a 1920x1080 frame at 90 degrees is displayed as 1080x1920, an aspect of 0.5625.
        double frameAspect = (swap ? (double) frameH : frameW) / (swap ? (double) frameW : frameH);
        double viewAspect = (double) viewW / viewH;

        // Fraction of the displayed frame visible along each axis after the center crop.
        double spanX, spanY;
        // Example: a 16:9 frame (1.778) in a 1000x1000 view gives spanX = 0.5625. A tap at x = 0
        // then lands at 0.5 - 0.28125 = 0.21875 of the frame width.
        if (frameAspect > viewAspect) {
            spanX = viewAspect / frameAspect;
            spanY = 1.0;
        } else {
            spanY = frameAspect / viewAspect;
            spanX = 1.0;
        }
        double displayedX = (tapX / (double) viewW - 0.5) * spanX + 0.5;
        double displayedY = (tapY / (double) viewH - 0.5) * spanY + 0.5;

        // Undo the rotation: displayed fraction -> frame relative fraction.
        double u, v;
        switch (rot) {
            case 90:  u = displayedY;       v = 1.0 - displayedX; break;
            case 180: u = 1.0 - displayedX; v = 1.0 - displayedY; break;
            case 270: u = 1.0 - displayedY; v = displayedX;       break;
            default:  u = displayedX;       v = displayedY;       break;
        }
        return new Result(norm(u), norm(v));
    }

    static int norm(double frac) {
        // Multiplying by 65536 and flooring gives equal-width buckets. For example, 0.5 maps to
        // 32768, and 1.0 would give 65536, which is clamped to 65535.
        long f = (long) Math.floor(frac * (NORM_MAX + 1));
        if (f < 0) f = 0;
        if (f > NORM_MAX) f = NORM_MAX;
        return (int) f;
    }

    /**
     * Like {@link #map} but CLAMPS taps to the view instead of rejecting them, so a point
     * past an edge maps to that edge. Returns null for an empty view, a NaN coordinate, or
     * an unknown frame/rotation.
     */
    public static Result mapClamped(int viewW, int viewH, float tapX, float tapY, int frameW, int frameH, int rot) {
        // NaN must be rejected here because Math.min and Math.max pass NaN through instead of
        // clamping it.
        if (viewW <= 0 || viewH <= 0 || Float.isNaN(tapX) || Float.isNaN(tapY)) return null;
        return map(viewW, viewH,
                Math.max(0f, Math.min(tapX, Math.nextDown((float) viewW))),
                Math.max(0f, Math.min(tapY, Math.nextDown((float) viewH))),
                frameW, frameH, rot);
    }
}
