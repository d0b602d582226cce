package com.briviza.lowlatencytest.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The phone's identity and its saved pairings.
 *
 * The key is an EC signing key inside the Android KeyStore; pairings are kept
 * in private shared preferences.
 */
public final class AndroidDevice implements SecureClient.Keys {
    private static final String ALIAS = "briviza-device-identity-v1";
    private static final String PREFS = "briviza-secure";
    private static final String LIST = "pairings";
    private static final String CHOSEN = "chosen";

    private final PrivateKey key;
    private final X509Certificate cert;

    /**
     * Generates the key only when the alias is missing, so every later call returns the same key
     * and certificate and the phone keeps one identity across launches.
     */
    public static AndroidDevice load() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android KeyStore must be loaded, with a null parameter, before any alias can be
        // read.
        store.load(null);
        // Generating again here would replace the phone's key and certificate under the same
        // alias.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            gen.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE,
                            KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384,
                            KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(new javax.security.auth.x500.X500Principal(
                            "CN=PC Stream device"))
                    .setCertificateSerialNumber(java.math.BigInteger.ONE)
                    .setCertificateNotBefore(
                            new Date(System.currentTimeMillis() - 86_400_000L))
                    // The self-signed device certificate is valid for about 30 years.
                    .setCertificateNotAfter(
                            new Date(System.currentTimeMillis() + 946080000000L))
                    .build());
            gen.generateKeyPair();
        }
        // Keys held in the Android KeyStore have no password, so null is passed.
        return new AndroidDevice(
                (PrivateKey) store.getKey(ALIAS, null),
                (X509Certificate) store.getCertificate(ALIAS));
    }

    private AndroidDevice(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    @Override public PrivateKey privateKey() { return key; }
    @Override public X509Certificate certificate() { return cert; }

    private static SharedPreferences prefs(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // One pairing used to be saved under its own key. Carry it into the
        // list, written synchronously with commit().
        String legacy = p.getString("pairing", null);
        // Migrates only while no list exists, so a stored list is never overwritten by the older
        // single entry.
        if (legacy != null && !p.contains(LIST)) {
            try {
                SecureClient.Pairing one =
                        SecureClient.Pairing.parse(legacy);
                // The migrated entry becomes the whole list and is also the chosen host.
                p.edit().putString(LIST, legacy).putString(CHOSEN, one.hostId)
                        .remove("pairing").commit();
            } catch (IllegalArgumentException e) {
                // A legacy pairing that cannot be parsed is dropped.
                p.edit().remove("pairing").commit();
            }
        }
        return p;
    }

    /**
     * All pairings, one serialized Pairing per entry, joined by a line break.
     * A corrupt line is skipped instead of taking the rest of the list with it.
     */
    public static List<SecureClient.Pairing> allPairings(Context ctx) {
        List<SecureClient.Pairing> out = new ArrayList<>();
        String raw = prefs(ctx).getString(LIST, "");
        // An empty stored value splits to one empty line, which is skipped, so the result is an
        // empty list. A serialized Pairing must not contain a line break, or it would be read back
        // as two corrupt lines.
        for (String line : raw.split("\n")) {
            if (line.isEmpty()) continue;
            try {
                out.add(SecureClient.Pairing.parse(line));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    private static void write(Context ctx, List<SecureClient.Pairing> list,
                              String chosenId) {
        StringBuilder sb = new StringBuilder();
        for (SecureClient.Pairing p : list) {
            // Breaks go only between entries, with none trailing.
            if (sb.length() > 0) sb.append('\n');
            sb.append(p.serialize());
        }
        SharedPreferences.Editor ed = prefs(ctx).edit()
                .putString(LIST, sb.toString());
        // With no chosen id, savedPairing falls back to the first entry.
        if (chosenId == null) ed.remove(CHOSEN); else ed.putString(CHOSEN, chosenId);
        // Written synchronously with commit().
        ed.commit();
    }

    /** The chosen pairing, else the first saved one; null if there is none. */
    public static SecureClient.Pairing savedPairing(Context ctx) {
        List<SecureClient.Pairing> all = allPairings(ctx);
        if (all.isEmpty()) return null;
        // A missing or stale choice matches no host, so the first entry is returned.
        String chosen = prefs(ctx).getString(CHOSEN, "");
        for (SecureClient.Pairing p : all) {
            // Host ids are compared ignoring case here and when saving or forgetting, so ids that
            // differ only in case count as one host.
            if (p.hostId.equalsIgnoreCase(chosen)) return p;
        }
        return all.get(0);
    }

    /** Adds a pairing, replacing any earlier one for the same host, and selects it. */
    public static void savePairing(Context ctx, SecureClient.Pairing p) {
        List<SecureClient.Pairing> all = allPairings(ctx);
        // Removing before adding keeps at most one pairing per host; the new one goes last.
        all.removeIf((x) -> x.hostId.equalsIgnoreCase(p.hostId));
        all.add(p);
        write(ctx, all, p.hostId);
    }

    /** Chooses the PC that the next session will reach. */
    public static void choosePairing(Context ctx, String hostId) {
        // The id is not checked against the list. An unknown id is stored, but savedPairing then
        // falls back to the first entry.
        write(ctx, allPairings(ctx), hostId);
    }

    /** Forgets the selected pairing and selects the first one left, if any. */
    public static void forgetPairing(Context ctx) {
        // Removes whatever savedPairing returns: the chosen pairing, or the first one if none is
        // chosen.
        SecureClient.Pairing one = savedPairing(ctx);
        if (one == null) return;
        List<SecureClient.Pairing> all = allPairings(ctx);
        all.removeIf((x) -> x.hostId.equalsIgnoreCase(one.hostId));
        write(ctx, all, all.isEmpty() ? null : all.get(0).hostId);
    }
}
