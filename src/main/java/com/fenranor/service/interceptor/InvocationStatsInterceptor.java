package com.fenranor.service.interceptor;

import com.fenranor.service.metrics.Metrics;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;

/**
 * An invocation interceptor which records stats associated with the method invocation
 *
 */
public class InvocationStatsInterceptor implements Interceptor {

    private Meter methodInvocationRate;

    private Counter successfulInvocationCounter;

    private Meter methodInvocationExceptionRate;

    /**
     * Read unlocked on every invocation; must stay volatile for the double-checked init to work.
     */
    private volatile boolean inited;

    private void init() {
        // counter for successful method invocations (that didn't throw an exception)
        this.successfulInvocationCounter = Metrics.newCounter("SuccessfulMethodInvocationCounter");

        // metric for measuring the rate of method invocations (irrespective of exceptions/success)
        this.methodInvocationRate = Metrics.newMeter("MethodInvocationRate");

        // metric for measuring the (failed) method invocations that resulted in an exception
        this.methodInvocationExceptionRate = Metrics.newMeter("MethodInvocationExceptionRate");
    }

    @Override
    public Object processInvocation(InterceptorContext interceptorContext) throws Exception {

        if (!this.inited) {
            synchronized (this) {
                if (!this.inited) {
                    this.init();
                    // Set only after init() finishes, so the volatile write publishes all three
                    // metric fields and a thread skipping the lock never sees them null.
                    this.inited = true;
                }
            }
        }

        // mark the invocation rate
        try {
            // Metric failures are swallowed so recording stats never changes the invocation's
            // outcome.
            this.methodInvocationRate.mark();
        } catch (Throwable t) {
            // ignore
        }

        try {
            // proceed with the invocation
            final Object retval = interceptorContext.proceed();

            // increment the successful invocation counter
            try {
                this.successfulInvocationCounter.inc();
            } catch (Throwable t) {
                // ignore
            }

            // return the invocation return value
            return retval;

        } catch (Throwable e) {
            // mark the invocation exception rate
            try {
                // Runtime exceptions and errors count too; the same throwable is rethrown.
                this.methodInvocationExceptionRate.mark();
            } catch (Throwable t) {
                // ignore
            }
            // pass along the exception to the caller
            throw e;
        }
    }
}
