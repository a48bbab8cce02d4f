/*
 * Exercises the server side of a call without a network. ServiceInvocationHandler's private
 * findMethod is reached by reflection and resolves a sample service's methods by name and
 * parameter type names. ServiceInvocationExceptionConvertor runs ahead of a throwing interceptor
 * for the binary and JSON formats. MessageChunker splits a payload, and ChunkedMessageCollector
 * reassembles it from chunks fed in reverse order.
 */
package com.fenranor.service.impl;

import com.fenranor.message.CFXMessage;
import com.fenranor.message.ChunkedMessageCollector;
import com.fenranor.message.MessageChunker;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.MethodParamType;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;
import com.fenranor.service.interceptor.MethodInvocationInterceptor;
import com.fenranor.service.interceptor.ServiceInvocationExceptionConvertor;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rules of serving a call: method lookup, exception conversion per invocation format, chunking and reassembly.
 */
public class ServingRulesTest {

    /**
     * Two echo overloads that differ only in parameter type, plus a List-taking join, so
     * resolution by type names can be checked.
     */
    public static class Overloaded implements Service {

        public void initialize(Configuration configuration) {
        }

        public void start(StartContext startContext) {
        }

        public void stop(StopContext stopContext) {
        }

        public String echo(int value) {
            return "int " + value;
        }

        public String echo(String value) {
            return "String " + value;
        }

        public String join(List<String> parts) {
            return String.join("+", parts);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void methodsAreFoundByNameAndParameterTypesAndAListTakesAnArray() throws Exception {
        // The class is cast through Class<?> to fit the constructor's Class<Service> parameter;
        // initServiceInstance runs before the handler is built and before invoke reads getService.
        ServiceControllerImpl controller = new ServiceControllerImpl((Class<Service>) (Class<?>) Overloaded.class, getClass().getClassLoader(),
                ServiceDescriptor.createFrom("test", "overloaded", "1.0"), null, () -> { });
        controller.initServiceInstance(null);
        ServiceInvocationHandler handler = new ServiceInvocationHandler(controller.getServiceDescriptor(), controller);
        // findMethod is private, so it is fetched by name and signature and opened with
        // setAccessible.
        Method findMethod = ServiceInvocationHandler.class.getDeclaredMethod("findMethod", String.class, String[].class);
        findMethod.setAccessible(true);

        // The type names pick the overload: "java.lang.String" gives echo(String) and "int" gives
        // echo(int).
        assertEquals("String x", invoke((Method) findMethod.invoke(handler, "echo", new String[] {"java.lang.String"}), controller, "x"));
        assertEquals("int 3", invoke((Method) findMethod.invoke(handler, "echo", new String[] {"int"}), controller, 3));
        // There is no widening: "long" finds no echo even though an int overload exists. A wrong
        // parameter count or an unknown name also gives null.
        assertNull(findMethod.invoke(handler, "echo", new String[] {"long"}));
        assertNull(findMethod.invoke(handler, "echo", new String[] {"java.lang.String", "java.lang.String"}));
        assertNull(findMethod.invoke(handler, "multiply", new String[0]));
        // a caller that sent List.toArray(): the array reaches the List parameter as a List
        Method join = (Method) findMethod.invoke(handler, "join", new String[] {"[Ljava.lang.String;"});
        // The JVM array name "[Ljava.lang.String;" and the source form "java.lang.String[]"
        // resolve to the same join.
        assertEquals(join, findMethod.invoke(handler, "join", new String[] {"java.lang.String[]"}));
        // The (Object) cast passes the String[] as one argument instead of spreading it over the
        // varargs.
        assertEquals("a+b", invoke(join, controller, (Object) new String[] {"a", "b"}));
    }

    /**
     * Calls the method on the controller's service instance through an interceptor chain holding
     * only MethodInvocationInterceptor.
     */
    private static Object invoke(Method method, ServiceControllerImpl controller, Object... parameters) throws Exception {
        InterceptorContext context = new InterceptorContext();
        context.setTarget(controller.getService());
        context.setMethod(method);
        context.setParameters(parameters);
        context.setInterceptors(Collections.singletonList(new MethodInvocationInterceptor()));
        return context.proceed();
    }

    /**
     * The binary format returns the method's Exception itself and wraps an Error as a cause. The
     * JSON format replaces any exception with a plain Exception, whose stack trace appends the
     * cause's frames after a marker frame.
     */
    @Test
    public void binaryCallersGetTheExceptionItselfAndJsonCallersADescriptionWithTheWholeCauseChain() throws Exception {
        ArithmeticException thrown = new ArithmeticException("/ by zero");
        // The InvocationTargetException wrapper is removed, and the very same instance comes back.
        assertSame(thrown, convert(MethodParamType.BINARY, new InvocationTargetException(thrown)));
        // An Error is not an Exception, so it comes back as the cause of one.
        Exception wrapped = convert(MethodParamType.BINARY, new InvocationTargetException(new StackOverflowError("deep")));
        assertTrue(wrapped.getCause() instanceof StackOverflowError);

        IllegalStateException inner = new IllegalStateException("inner");
        Exception detyped = convert(MethodParamType.JSON, new InvocationTargetException(new RuntimeException("outer", inner)));
        // JSON callers get java.lang.Exception itself, and its message joins the original class
        // name and message with " : ".
        assertEquals(Exception.class, detyped.getClass());
        assertEquals("java.lang.RuntimeException : outer", detyped.getMessage());
        List<StackTraceElement> trace = Arrays.asList(detyped.getStackTrace());
        // The cause chain is flattened into the trace: a pseudo frame whose class name starts with
        // "... Caused by: inner" separates the outer frames from the inner ones.
        StackTraceElement separator = trace.stream().filter(e -> e.getClassName().startsWith("... Caused by: inner")).findFirst().get();
        // All frames after the separator are inner's. For example, a 71-frame trace with the
        // separator at index 40 leaves 71 - 40 - 1 = 30 inner frames.
        assertEquals(inner.getStackTrace().length, trace.size() - trace.indexOf(separator) - 1);
    }

    /**
     * Stores a request of the given format as private data keyed by CFXMessage.class, then runs
     * the convertor ahead of an interceptor that throws, and returns whatever escapes the chain.
     */
    private static Exception convert(MethodParamType format, Exception thrownByTheMethod) {
        InterceptorContext context = new InterceptorContext();
        context.putPrivateData(CFXMessage.class, new CFXMessage((short) 1, null, new ServiceInvocationRequest((short) 1, format,
                "test", "svc", "1.0", "m", new String[0], new Object[0], null)));
        Interceptor method = c -> {
            throw thrownByTheMethod;
        };
        context.setInterceptors(Arrays.asList(new ServiceInvocationExceptionConvertor(), method));
        try {
            context.proceed();
        } catch (Exception e) {
            return e;
        }
        // Reached only if the chain returned normally, which the throwing interceptor rules out.
        throw new AssertionError("no exception");
    }

    @Test
    public void largeMessagesAreChunkedAndReassembledInAnyOrder() throws Exception {
        // The first argument reappears as the leading short of every chunk; 1000 is the largest
        // allowed chunk length.
        MessageChunker chunker = new MessageChunker((short) 1, 1000);
        byte[] small = new byte[999];
        // Below the limit the message is not split: the list holds the very same array, since list
        // equality compares arrays by identity.
        assertEquals(Collections.singletonList(small), chunker.chunk(small));

        byte[] content = new byte[2500];
        // The fixed seed 7 makes the content the same on every run.
        new Random(7).nextBytes(content);
        List<byte[]> chunks = new ArrayList<>(chunker.chunk(content));
        assertEquals(4, chunks.size()); // 3 chunks of at most 1000 bytes each, headers included, and the tail
        // Reversed so the tail arrives first and the data chunks arrive out of order; the
        // collector must wait until every part is in.
        Collections.reverse(chunks);
        ChunkedMessageCollector collector = new ChunkedMessageCollector();
        byte[] merged = null;
        for (byte[] chunk : chunks) {
            assertTrue(chunk.length <= 1000);
            // Only the last chunk fed may produce a result, so merged must still be null whenever
            // another chunk follows.
            assertNull(merged);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunk));
            // Each chunk starts with the chunker's short, a type short, a UTF correlation id and
            // an int. Type 8 passes that int to collectTail with no data; type 7 follows it with a
            // length-prefixed data block.
            assertEquals(1, in.readShort());
            short type = in.readShort();
            String correlationId = in.readUTF();
            int number = in.readInt();
            if (type == 8) {
                merged = collector.collectTail(correlationId, number);
            } else {
                assertEquals(7, type);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                merged = collector.collect(correlationId, number, data);
            }
        }
        // The last chunk fed is the first data chunk, and once it is in, the merged bytes must
        // equal all 2500 original bytes.
        assertArrayEquals(content, merged);
    }
}
