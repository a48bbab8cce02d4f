package com.fenranor.registry.access;

public class RetryPolicies {

  public static RetryPolicy noretry() {
    return failedAttempts -> -1;
  }

  // up to `attempts` attempts in all, waiting `waitMs` between two of them
  public static RetryPolicy multipleTimes(int attempts, long waitMs) {
    return failedAttempts -> failedAttempts < attempts ? waitMs : -1;
  }

  // up to `attempts` attempts in all, waiting `initialMs` after the first failure and twice as long after each
  // further one, never more than `maxMs`
  public static RetryPolicy exponentialBackoff(long initialMs, long maxMs, int attempts) {
    // Example with initialMs 100, maxMs 1000: failures 1 to 5 wait 100, 200, 400, 800, 1000. The
    // shift count is capped because Java takes a long shift count modulo 64.
    return failedAttempts -> failedAttempts < attempts
        ? Math.min(maxMs, initialMs << Math.min(failedAttempts - 1, 30)) : -1;
  }
}
