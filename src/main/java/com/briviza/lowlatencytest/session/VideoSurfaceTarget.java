/*
 * Source of a video Surface. SurfaceViewTarget reports null and a 0×0 size when the surface goes
 * away.
 */
package com.briviza.lowlatencytest.session;

import android.view.Surface;

public interface VideoSurfaceTarget {
    interface Listener {
        void onSurfaceChanged(Surface surface, int width, int height);
    }

    void setListener(Listener listener);
    Surface currentSurface();
}
