package com.fenranor.registry.access;

public interface RetryPolicy {

  // failedAttempts: attempts failed so far (1 after the first failure); returns the milliseconds to wait
  // before the next attempt, or a negative number when no attempt is left
  long delayBeforeNextAttempt(int failedAttempts);
}
