/*
 * Holds one decoder and MIME pair's advertised capabilities and renders them as an indented text
 * block. The flags are nullable Booleans, and report passes each one through
 * DiagnosticsFormatter.value, so an unanswered query prints as Unavailable rather than No.
 */
package com.briviza.lowlatencytest.decoder;

import com.briviza.lowlatencytest.diagnostics.DiagnosticsFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DecoderCapability {
    public final String componentName, mimeType, warning;
    /**
     * Null means the platform gave no answer, which is kept apart from false.
     */
    public final Boolean hardwareAccelerated, softwareOnly, vendor, supports1080p60, supports1440p60, lowLatency;
    public final List<String> profilesAndLevels;

    public DecoderCapability(String componentName, String mimeType, Boolean hardwareAccelerated, Boolean softwareOnly,
                             Boolean vendor, Boolean supports1080p60, Boolean supports1440p60, Boolean lowLatency,
                             List<String> profilesAndLevels, String warning) {
        this.componentName = componentName;
        this.mimeType = mimeType;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
        this.supports1080p60 = supports1080p60;
        this.supports1440p60 = supports1440p60;
        this.lowLatency = lowLatency;
        // The list is copied, so later changes to the caller's list don't show here, and the field
        // itself can't be modified; a null argument throws here.
        this.profilesAndLevels = Collections.unmodifiableList(new ArrayList<>(profilesAndLevels));
        this.warning = warning;
    }

    public String report() {
        return componentName + "\n  MIME: " + mimeType
                + "\n  Hardware: " + DiagnosticsFormatter.value(hardwareAccelerated)
                + " | Software only: " + DiagnosticsFormatter.value(softwareOnly)
                + " | Vendor: " + DiagnosticsFormatter.value(vendor)
                + "\n  1920x1080 @ 60: " + DiagnosticsFormatter.value(supports1080p60)
                + " | 2560x1440 @ 60: " + DiagnosticsFormatter.value(supports1440p60)
                + "\n  FEATURE_LowLatency: " + DiagnosticsFormatter.value(lowLatency)
                + "\n  Profiles/levels (hex): " + (profilesAndLevels.isEmpty() ? DiagnosticsFormatter.UNAVAILABLE : String.join(", ", profilesAndLevels))
                + (warning == null ? "" : "\n  Warning: " + warning)
                + "\n";
    }
}
