/*
 * Keeps a lock in step with two flags: it is held only when the feature is requested and the app
 * is in the foreground. Each update records both flags, then acquires or releases only when the
 * lock's state differs. Runtime failures from the lock are stored as text for error() instead of
 * thrown.
 */
package com.briviza.lowlatencytest.wifi;

public final class LowLatencyLockPolicy {
    public interface Lock {
        void acquire();
        void release();
        boolean isHeld();
    }

    private final Lock lock;
    private boolean requested;
    private boolean foreground;
    private String error;

    public LowLatencyLockPolicy(Lock lock) {this.lock=lock;}

    public void update(boolean requested, boolean foreground) {
        this.requested=requested;
        this.foreground=foreground;
        // Cleared first so that a message from an earlier failure does not outlive a successful
        // update.
        error=null;
        // The lock is held only while requested and the app is in the foreground.
        boolean hold=requested && foreground;
        try {
            if (hold && !lock.isHeld()) lock.acquire();
            if (!hold && lock.isHeld()) lock.release();
        } catch (RuntimeException exception) {
            error=exception.getClass().getSimpleName()+": "+exception.getMessage();
        }
    }

    public boolean isRequested() {return requested;}
    public boolean isForeground() {return foreground;}
    public boolean isHeld() {
        try {return lock.isHeld();}
        catch (RuntimeException e) {error=e.toString(); return false;}
    }
    public String error() {return error;}
}
