/*
 * Enumerates lifecycle states and decides which transitions are allowed. busy covers the
 * in-progress states and canStart covers the resting ones, which together include every state
 * except IDLE.
 */
package com.briviza.lowlatencytest.benchmark;

/** Benchmark lifecycle states and their allowed transitions. */
public enum BenchmarkState {
  IDLE,
  LOADING,
  READY,
  STARTING,
  RUNNING,
  STOPPING,
  COMPLETED,
  CANCELLED,
  ERROR;

  public boolean busy() {
    return this == LOADING || this == STARTING || this == RUNNING || this == STOPPING;
  }

  public boolean canStart() {
    return this == READY || this == COMPLETED || this == CANCELLED || this == ERROR;
  }

  /**
   * Self-transitions always pass, and LOADING is reachable from any non-busy state. ERROR is
   * reachable from every state except IDLE. Otherwise STOPPING leads only to CANCELLED, and IDLE
   * reaches only LOADING.
   */
  public boolean canTransitionTo(BenchmarkState next) {
    if (next == this) return true;
    if (next == LOADING) return !busy();
    if (next == ERROR) return busy() || canStart();
    switch (this) {
      case LOADING: return next == READY || next == STOPPING || next == CANCELLED;
      case READY:
      case COMPLETED:
      case CANCELLED:
      case ERROR: return next == STARTING;
      case STARTING: return next == RUNNING || next == STOPPING || next == CANCELLED;
      case RUNNING: return next == COMPLETED || next == STOPPING || next == CANCELLED;
      case STOPPING: return next == CANCELLED;
      default: return false;
    }
  }
}
