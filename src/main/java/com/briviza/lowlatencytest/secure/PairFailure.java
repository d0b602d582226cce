/*
 * Sorts a failed pairing attempt into one Kind and turns that Kind into a message in English or
 * Arabic. explain shortens the error text and strips the port from the PC address through pcOf. It
 * then asks kind for the category and picks the matching pair of sentences. kind first rules out a
 * phone with no Wi-Fi, then looks for a SecureClient.LanFailure in the cause chain and reads its
 * stage and the socket errors beneath it. The class keeps no state, and the private constructor
 * means only its static methods are used.
 */
package com.briviza.lowlatencytest.secure;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Turns a pairing failure into a message, in English or Arabic, that says
 * what went wrong while reaching the PC.
 */
public final class PairFailure {
    private PairFailure() {}

    enum Kind {
        /** This phone has no Wi-Fi connection at all. */
        NOT_ON_WIFI,
        /** The PC is on a different network than the phone. */
        OTHER_NETWORK,
        /** The PC did not answer: the connection timed out. */
        NO_ANSWER,
        /** The PC answered, but refused the connection. */
        REFUSED,
        /** No route to the PC on this network. */
        NOT_FOUND,
        /** Something answered, but the secure check did not finish. */
        HANDSHAKE,
        /**
         * A LanFailure was found, but no cause beneath it matched a timeout, a refusal or an
         * unreachable host.
         */
        CONNECT_OTHER,
        /**
         * The error chain holds no LanFailure, which includes a null error, so the message falls
         * back to a generic retry.
         */
        OTHER
    }

    /** What actually went wrong while reaching the PC. */
    static Kind kind(Throwable err, String phoneWifi, boolean pcOnPhoneLan) {
        String msg = "";
        // The loop walks outward through the causes and stops at the first LanFailure, so any
        // exceptions wrapped around it are looked through.
        SecureClient.LanFailure lan = null;
        for (Throwable t = err; t != null && lan == null; t = t.getCause()) {
            if (t instanceof SecureClient.LanFailure) lan = (SecureClient.LanFailure) t;
        }
        // Having no Wi-Fi outranks every other finding, even when err is null or holds no
        // LanFailure.
        if (phoneWifi == null || phoneWifi.isEmpty()) return Kind.NOT_ON_WIFI;
        if (lan == null) return Kind.OTHER;
        // The caller decides pcOnPhoneLan; when it is false, the socket error itself is never
        // examined.
        if (!pcOnPhoneLan) return Kind.OTHER_NETWORK;
        // The connection went through, but the secure handshake failed.
        if ("handshake".equals(lan.stage)) return Kind.HANDSHAKE;
        // The loop starts below the LanFailure, so the LanFailure's own message is never matched.
        // Each cause is tested for a timeout, then a refusal, then an unreachable host, and the
        // first throwable that matches decides the Kind.
        for (Throwable t = lan.getCause(); t != null; t = t.getCause()) {
            // A null message becomes the text "null", which matches none of the markers.
            msg = String.valueOf(t.getMessage());
            if (t instanceof SocketTimeoutException
                    || msg.contains("ETIMEDOUT")) return Kind.NO_ANSWER;
            // Errno names in the text catch errors wrapped as a plain exception. A
            // ConnectException counts as refused only when its text says "refused", in any case.
            if (msg.contains("ECONNREFUSED")
                    || (t instanceof ConnectException
                    && msg.toLowerCase(Locale.ROOT).contains("refused"))) return Kind.REFUSED;
            if (t instanceof NoRouteToHostException
                    || msg.contains("EHOSTUNREACH")
                    || msg.contains("ENETUNREACH")) return Kind.NOT_FOUND;
        }
        return Kind.CONNECT_OTHER;
    }

    static String pcOf(String ip) {
        int i = ip == null ? -1 : ip.lastIndexOf(':');
        return i > 0 ? ip.substring(0, i) : (ip == null ? "" : ip);
    }

    /**
     * Explains why this couldn't pair; {@code ar} selects the Arabic text.
     */
    public static String explain(Throwable err, String pcIp, String phoneWifi,
                                 boolean pcOnPhoneLan, boolean ar) {
        String pc = pcOf(pcIp);
        // Using an empty string sends a null Wi-Fi address through kind's no-Wi-Fi check and keeps
        // "null" out of the message.
        String phone = phoneWifi == null ? "" : phoneWifi;
        String msg = err == null ? "" : String.valueOf(err.getMessage());
        // Caps the detail at 140 characters plus "...", so a 200-character message becomes 143
        // characters.
        if (msg.length() > 140) msg = msg.substring(0, 140) + "...";

        // Only HANDSHAKE, CONNECT_OTHER and the default text show the raw error detail; the other
        // cases explain the cause in plain words.
        switch (kind(err, phone, pcOnPhoneLan)) {
            case NOT_ON_WIFI:
                return ar
                        ? "هذا الهاتف غير متصل بشبكة Wi-Fi. صِله بشبكة Wi-Fi نفسها التي يتصل بها حاسوبك (" + pc + ")، ثم امسح الرمز مجددًا."
                        : "This phone is not on Wi-Fi. Connect it to the same Wi-Fi as your PC (" + pc + "), then scan the code again.";
            case OTHER_NETWORK:
                return ar
                        ? "هذا الهاتف (" + phone + ") وحاسوبك (" + pc + ") على شبكتين مختلفتين. صِل الهاتف بشبكة Wi-Fi نفسها التي يتصل بها الحاسوب (وليس شبكة الضيوف)، ثم امسح الرمز مجددًا. إن كانا على الشبكة نفسها فقد أعطى الحاسوب عنوانًا خاطئًا: انظر العنوان تحت الرمز في Sila Host."
                        : "This phone (" + phone + ") and your PC (" + pc + ") are on different networks. Connect the phone to the same Wi-Fi as the PC (not a guest Wi-Fi), then scan the code again. If they are on the same Wi-Fi, the PC gave the wrong address: see the address under the code in Sila Host.";
            case NO_ANSWER:
                return ar
                        ? "لم يستجب حاسوبك (" + pc + ") مع أن هذا الهاتف (" + phone + ") على شبكة Wi-Fi نفسها. هناك ما يمنع Sila Host على الحاسوب، وغالبًا برنامج حماية أو جدار حماية آخر (مثل Norton أو McAfee أو Kaspersky أو Avast أو ESET أو Bitdefender). اسمح لـ Sila Host فيه، ثم امسح الرمز مجددًا. والراوتر الذي يعزل الأجهزة عن بعضها (AP isolation) يفعل الشيء نفسه."
                        : "Your PC (" + pc + ") did not answer, although this phone (" + phone + ") is on the same Wi-Fi. Something on the PC is blocking Sila Host: usually another antivirus or firewall (for example Norton, McAfee, Kaspersky, Avast, ESET or Bitdefender). Allow Sila Host there, then scan the code again. A router that keeps devices apart (AP isolation) does the same.";
            case REFUSED:
                return ar
                        ? "استجاب حاسوبك (" + pc + ") لكن Sila Host لا ينتظر عليه. افتح Sila Host على الحاسوب، واضغط «إضافة هاتف» مجددًا، وامسح الرمز الجديد."
                        : "Your PC (" + pc + ") answered, but Sila Host is not waiting there. On the PC, open Sila Host, press Add a phone again and scan the new code.";
            case NOT_FOUND:
                return ar
                        ? "لا يجد هذا الهاتف (" + phone + ") حاسوبك (" + pc + ") على شبكة Wi-Fi. قد يكون الحاسوب خارج الشبكة، أو أن الراوتر يعزل الأجهزة عن بعضها (شبكة الضيوف أو AP isolation)."
                        : "This phone (" + phone + ") cannot find your PC (" + pc + ") on the Wi-Fi. The PC may be off the network, or the router keeps devices apart (guest Wi-Fi or AP isolation).";
            case HANDSHAKE:
                return ar
                        ? "استجاب شيء على العنوان " + pc + "، لكن التحقق الآمن لم يكتمل. اعرض رمزًا جديدًا على الحاسوب وامسحه. إن تكرر ذلك، فقد يكون برنامج على الحاسوب يفحص الاتصالات (حماية الويب أو فحص HTTPS في برنامج الحماية). التفاصيل: " + msg
                        : "Something answered at " + pc + ", but the secure check did not finish. Show a new code on the PC and scan it. If this happens again, a program on the PC may be inspecting connections (antivirus web protection or HTTPS scanning). Detail: " + msg;
            case CONNECT_OTHER:
                return ar
                        ? "تعذّر الوصول إلى حاسوبك (" + pc + "): " + msg + ". هذا الهاتف: " + phone + "."
                        : "Your PC (" + pc + ") could not be reached: " + msg + ". This phone: " + phone + ".";
            default:
                return ar
                        ? "لم يكتمل الاقتران: " + msg + ". اعرض رمزًا جديدًا على الحاسوب وامسحه مجددًا."
                        : "Pairing did not finish: " + msg + ". Show a new code on the PC and scan it again.";
        }
    }
}
