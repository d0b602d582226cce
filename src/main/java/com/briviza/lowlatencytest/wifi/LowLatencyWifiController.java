/*
 * Backs the lock policy with a real platform Wi-Fi lock, which is created on the first acquire and
 * reused afterwards. The public methods delegate to that policy, so the hold rule and error
 * capture live there. close() routes through the same update path with both flags false, which
 * releases the lock and records any failure instead of throwing.
 */
package com.briviza.lowlatencytest.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class LowLatencyWifiController implements AutoCloseable {
    private final LowLatencyLockPolicy policy;

    public LowLatencyWifiController(Context context) {
        WifiManager manager = context.getApplicationContext()
                .getSystemService(WifiManager.class);
        policy = new LowLatencyLockPolicy(new LowLatencyLockPolicy.Lock() {
            private WifiManager.WifiLock lock;

            @Override public void acquire() {
                // The policy catches this and turns it into error() text, so a device without the
                // Wi-Fi service does not crash the caller.
                if (manager == null) {
                    throw new IllegalStateException("Wi-Fi service unavailable");
                }
                if (lock == null) {
                    // Low-latency mode exists from API 29; older versions fall back to high-perf.
                    lock = manager.createWifiLock(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "PCStreamingPhase0:LowLatency");
                    // With no reference counting, a single release drops the lock however many
                    // times it was acquired.
                    lock.setReferenceCounted(false);
                }
                lock.acquire();
            }

            @Override public void release() {
                // Safe to call before any acquire: there is no lock yet, so this does nothing.
                if (lock != null && lock.isHeld()) lock.release();
            }

            @Override public boolean isHeld() {
                return lock != null && lock.isHeld();
            }
        });
    }

    public void update(boolean requested, boolean foreground) {
        policy.update(requested, foreground);
    }

    public boolean isRequested() {return policy.isRequested();}
    public boolean isHeld() {return policy.isHeld();}
    public boolean isForeground() {return policy.isForeground();}
    public String error() {return policy.error();}

    /**
     * This leaves isRequested() and isForeground() reading false after close.
     */
    @Override public void close() {policy.update(false, false);}
}
