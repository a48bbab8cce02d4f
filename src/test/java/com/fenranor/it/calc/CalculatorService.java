/*
 * A calculator service whose add shifts every sum by an offset read once, in initialize, from the
 * required "calc.offset" value. addLater runs the same add asynchronously. whoAmI reports the
 * user, project and tenant of the invocation context current at the time of the call. start and
 * stop only log.
 */
package com.fenranor.it.calc;

import com.fenranor.it.api.Calculator;
import com.fenranor.service.api.InvocationContext;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatorService implements Service, Calculator {

    private static final Logger logger = LoggerFactory.getLogger(CalculatorService.class);

    @Inject
    private InvocationContextProvider invocationContextProvider;

    private int offset;

    @Override
    public void initialize(Configuration configuration) throws ServiceException {
        // The value is cast to String and then parsed, so non-numeric text throws
        // NumberFormatException when the service initializes.
        this.offset = Integer.parseInt((String) configuration.requireValue("calc.offset").getValue());
        logger.info("Calculator initialized with offset " + this.offset);
    }

    @Override
    public void start(StartContext startContext) throws ServiceException {
        logger.info("Calculator started as " + startContext.getServiceIdentity());
    }

    @Override
    public void stop(StopContext stopContext) throws ServiceException {
        logger.info("Calculator stopped");
    }

    @Override
    public int add(int a, int b) {
        // With offset 5, add(2, 3) gives 10; the int sum wraps on overflow.
        return a + b + this.offset;
    }

    @Override
    public int divide(int a, int b) {
        // Integer division truncates toward zero: divide(7, 2) is 3 and divide(-7, 2) is -3, while
        // b of 0 throws ArithmeticException.
        return a / b;
    }

    @Override
    public int length(byte[] data) {
        return data.length;
    }

    @Override
    public Future<Integer> addLater(int a, int b) {
        // supplyAsync without an executor runs on ForkJoinPool.commonPool(), and the offset is
        // read when the task runs.
        return CompletableFuture.supplyAsync(() -> add(a, b));
    }

    @Override
    public String whoAmI() {
        InvocationContext context = this.invocationContextProvider.getCurrentInvocationContext();
        // Parts are joined as user/project/tenant, and a null part prints as "null".
        return context.getUserId() + "/" + context.getProjectId() + "/" + context.getTenantId();
    }
}
