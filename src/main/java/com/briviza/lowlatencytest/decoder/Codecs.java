package com.briviza.lowlatencytest.decoder;

import android.media.MediaCodecInfo;
import android.os.Build;

/**
 * A codec's classification as the platform states it. Android gives it from API 29; before that
 * each answer is null, which reports print as Unavailable.
 */
public final class Codecs {
    private Codecs() {}

    public static Boolean hardware(MediaCodecInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? info.isHardwareAccelerated() : null;
    }

    public static Boolean softwareOnly(MediaCodecInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? info.isSoftwareOnly() : null;
    }

    public static Boolean vendor(MediaCodecInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? info.isVendor() : null;
    }
}
