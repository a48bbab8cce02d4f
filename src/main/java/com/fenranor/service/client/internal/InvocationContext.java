/*
 * Holds one service call's session, method name and arguments, and is where the thread that issues
 * the call meets the thread that delivers its outcome. The delivering side calls resultAvailable
 * with a ResultProducer. Callers block in awaitResult, with or without a deadline, until that
 * producer is set, and then return whatever it yields, including any exception it throws. A
 * correlation id can be set explicitly; otherwise it comes from the current
 * MessageCorrelationTracker.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.client.api.Session;

public abstract class InvocationContext {
    private final Session session;
    private final String methodName;
    private final Object[] methodArgs;
    /**
     * Volatile so that the unlocked fast-path checks see a producer published by another thread.
     * It is assigned before notifyAll, so a woken waiter finds it set.
     */
    private volatile ResultProducer<?> resultProducer;
    private final Object resultLock = new Object();
    private volatile String correlationId;

    public InvocationContext(Session session, String methodName, Object[] methodArgs) {
        this.session = session;
        this.methodName = methodName;
        this.methodArgs = methodArgs;
    }

    public boolean isAsyncInvocation() {
        return false;
    }

    public Session getSession() {
        return session;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    /**
     * An explicitly set id takes precedence; otherwise the current tracker's id is used, and null
     * is returned when neither exists.
     */
    public String getCorrelationId() {
        if (this.correlationId != null) {
            return this.correlationId;
        }
        MessageCorrelationTracker rootRequest = MessageCorrelationTracker.getCurrent();
        return (rootRequest == null) ? null : rootRequest.getCorrelationId();
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void resultAvailable(ResultProducer<?> resultProducer) {
        this.resultProducer = resultProducer;
        synchronized (resultLock) {
            // let all the waiting threads know about the result
            this.resultLock.notifyAll();
        }
    }

    public boolean isResultAvailable() {
        return (this.resultProducer != null);
    }

    public Object awaitResult() throws Exception {
        if (this.resultProducer != null) {
            return this.resultProducer.getResult();
        }
        // wait for result; re-check under the lock so a result published meanwhile isn't missed
        synchronized (this.resultLock) {
            while (this.resultProducer == null) {
                try {
                    // The surrounding loop guards against spurious wakeups; on interruption the
                    // flag is restored and the exception propagates to the caller.
                    this.resultLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        return this.resultProducer.getResult();
    }

    public Object awaitResult(long timeoutInMilliSec) throws InvocationTimeoutException, Exception {
        if (this.resultProducer != null) {
            return this.resultProducer.getResult();
        }
        // wait for result
        long expectedEndTime = System.currentTimeMillis() + timeoutInMilliSec;
        synchronized (this.resultLock) {
            // A zero or negative timeout gives timeToWait <= 0, so the loop is skipped and the
            // timeout exception follows at once, instead of calling wait(0), which would block
            // indefinitely. For example, with a 500 ms timeout, a thread woken empty after 200 ms
            // waits again for about 300 ms.
            long timeToWait = expectedEndTime - System.currentTimeMillis();
            while (timeToWait > 0 && this.resultProducer == null) {
                try {
                    this.resultLock.wait(timeToWait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Interruption ends the wait early with the flag restored; if no result has
                    // arrived, the method then reports a timeout rather than InterruptedException.
                    break;
                }
                // did a result become available
                if (this.resultProducer != null) {
                    break;
                }
                // wait again if we do have the wait time left
                timeToWait = expectedEndTime - System.currentTimeMillis();
            }
        }
        if (this.resultProducer == null) {
            throw new InvocationTimeoutException("Failed to obtain result within the specified timeout of " + timeoutInMilliSec + " milli sec");
        }
        return this.resultProducer.getResult();
    }

}
