package com.briviza.lowlatencytest.session;

/** True while ICE is connected, video is on and both counters have advanced. */
public final class ReceiverProgress {
    private ReceiverProgress() { }
    /**
     * ICE counts only in CONNECTED or COMPLETED. A null video flag counts as off.
     */
    public static boolean streaming(String state, Boolean video, long frames, long audio) {
        return ("CONNECTED".equals(state) || "COMPLETED".equals(state))
                && Boolean.TRUE.equals(video) && frames > 0 && audio > 0;
    }
}
