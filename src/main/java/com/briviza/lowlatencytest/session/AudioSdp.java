/*
 * Reads and rewrites SDP text for the audio path: checkOffer vets an offer's audio sections,
 * offerWithoutLipSync renames the audio msid stream, and answerWithStereo forces stereo on the
 * answer's Opus payload. All three split the text with sections(), which groups lines by media
 * section. checkOffer and answerWithStereo find the Opus payload with opusPayload(). The two
 * rewriters join every kept line back with the line break the input used and drop blank lines.
 */
package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** SDP handling for the PC's audio: this app only receives Opus audio and
    never sends audio of its own. */
public final class AudioSdp {
    /** Appended to the audio msid stream id so audio is not synced with the picture. */
    public static final String AUDIO_STREAM_SUFFIX = "-pcaudio";

    private AudioSdp() {
    }

    /** Null when the PC's audio offer is something this app can play. */
    public static String checkOffer(String offer) {
        // An audio section without Opus, or with a recvonly or sendrecv attribute, is rejected at
        // once. So the more-than-one-stream message only appears when every audio section passed
        // those checks. The session-level group is skipped because its first line is not an
        // m=audio line.
        int audioSections = 0;
        for (List<String> section : sections(offer)) {
            if (!section.get(0).startsWith("m=audio")) {
                continue;
            }
            audioSections++;
            if (opusPayload(section) == null) {
                return "The PC offered audio without Opus; this app plays Opus only.";
            }
            for (String line : section) {
                if (line.equals("a=recvonly") || line.equals("a=sendrecv")) {
                    return "The PC asked this phone to send audio; this app never sends audio.";
                }
            }
        }
        if (audioSections > 1) {
            return "The PC offered more than one audio stream.";
        }
        return null;
    }

    public static boolean hasAudio(String sdp) {
        for (String line : sdp.split("\\r?\\n")) {
            if (line.startsWith("m=audio")) {
                return true;
            }
        }
        return false;
    }

    /** Marks the Opus payload in the audio section as stereo, adding an fmtp
        line if there is none. Keeps the answer's line breaks. */
    public static String answerWithStereo(String answer) {
        // If any CRLF appears, every output line ends with CRLF, including the last; blank input
        // lines are not reproduced.
        String eol = answer.contains("\r\n") ? "\r\n" : "\n";
        List<List<String>> parts = sections(answer);
        StringBuilder out = new StringBuilder();
        for (List<String> section : parts) {
            if (section.get(0).startsWith("m=audio")) {
                String opus = opusPayload(section);
                if (opus != null) {
                    boolean hadFmtp = false;
                    for (int i = 0; i < section.size(); i++) {
                        String line = section.get(i);
                        if (line.startsWith("a=fmtp:" + opus + " ")) {
                            hadFmtp = true;
                            // An fmtp line that already holds stereo=1 is left alone. A stereo=0
                            // is flipped in place, keeping its leading space or semicolon.
                            // Otherwise ";stereo=1" is appended, so "a=fmtp:111 minptime=10"
                            // becomes "a=fmtp:111 minptime=10;stereo=1".
                            if (line.matches(".*[ ;]stereo=1.*")) {
                                continue;
                            }
                            section.set(i, line.matches(".*[ ;]stereo=0.*")
                                    ? line.replaceFirst("([ ;])stereo=0", "$1stereo=1")
                                    : line + ";stereo=1");
                        }
                    }
                    if (!hadFmtp) {
                        // The new fmtp line goes right after the Opus rtpmap line; the end of the
                        // section is only a fallback position.
                        int at = section.size();
                        for (int i = 0; i < section.size(); i++) {
                            if (section.get(i).startsWith("a=rtpmap:" + opus + " ")) {
                                at = i + 1;
                                break;
                            }
                        }
                        section.add(at, "a=fmtp:" + opus + " stereo=1");
                    }
                }
            }
            for (String line : section) {
                out.append(line).append(eol);
            }
        }
        return out.toString();
    }

    /** Moves the PC audio into its own msid stream so it is not lip-synced
        against the picture. Only the stream id changes, in both the msid
        line and the SSRC msid attribute; every other line stays untouched. */
    public static String offerWithoutLipSync(String offer) {
        String eol = offer.contains("\r\n") ? "\r\n" : "\n";
        List<List<String>> parts = sections(offer);
        StringBuilder out = new StringBuilder();
        for (List<String> section : parts) {
            if (section.get(0).startsWith("m=audio")) {
                for (int i = 0; i < section.size(); i++) {
                    String line = section.get(i);
                    int streamStart;
                    if (line.startsWith("a=msid:")) {
                        streamStart = "a=msid:".length();
                    } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                        streamStart = line.indexOf(" msid:") + " msid:".length();
                    } else {
                        continue;
                    }
                    // The stream id runs from after the msid prefix to the next space or the line
                    // end. So "a=msid:abc t1" becomes "a=msid:abc-pcaudio t1", and "a=ssrc:5
                    // msid:abc t1" becomes "a=ssrc:5 msid:abc-pcaudio t1".
                    int streamEnd = line.indexOf(' ', streamStart);
                    if (streamEnd < 0) {
                        streamEnd = line.length();
                    }
                    String stream = line.substring(streamStart, streamEnd);
                    // Empty ids, "-", and ids already carrying the suffix are left as they are, so
                    // running the rewrite twice adds nothing more.
                    if (!stream.isEmpty() && !stream.equals("-")
                            && !stream.endsWith(AUDIO_STREAM_SUFFIX)) {
                        section.set(i, line.substring(0, streamEnd) + AUDIO_STREAM_SUFFIX
                                + line.substring(streamEnd));
                    }
                }
            }
            for (String line : section) {
                out.append(line).append(eol);
            }
        }
        return out.toString();
    }

    /**
     * Returns the payload text of the first rtpmap line whose encoding starts with opus/48000,
     * ignoring case, e.g. "111" from "a=rtpmap:111 opus/48000/2". Returns null when no line
     * matches.
     */
    static String opusPayload(List<String> section) {
        for (String line : section) {
            if (!line.startsWith("a=rtpmap:")) {
                continue;
            }
            int separator = line.indexOf(' ');
            if (separator >= 0 && line.substring(separator + 1)
                    .toLowerCase(Locale.ROOT).startsWith("opus/48000")) {
                return line.substring("a=rtpmap:".length(), separator);
            }
        }
        return null;
    }

    /**
     * The first group collects session-level lines before any m= line and is dropped when empty.
     * Each m= line starts a new group, so a group's first line names its media kind. Empty input
     * gives an empty list.
     */
    static List<List<String>> sections(String sdp) {
        List<List<String>> result = new ArrayList<>();
        List<String> current = new ArrayList<>();
        result.add(current);
        for (String line : sdp.split("\\r?\\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                result.add(current);
            }
            current.add(line);
        }
        if (result.get(0).isEmpty()) {
            result.remove(0);
        }
        return result;
    }
}
