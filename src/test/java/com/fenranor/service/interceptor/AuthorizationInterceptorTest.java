/*
 * Sets up an AuthorizationInterceptor on a ServiceControllerImpl whose client context is a chain
 * of dynamic proxies. The chain ends at an IdentityService double that records each token it is
 * asked about and answers from validTokens. Every test drives calls through call(), which places
 * the interceptor ahead of a last interceptor returning "served". A result of "served" therefore
 * means the call was let through, and a SecurityException means it was refused. checkedTokens then
 * shows which calls reached the identity service and which were answered by AuthTokenCache, a
 * singleton shared by all tests.
 */
package com.fenranor.service.interceptor;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.Service;
import com.fenranor.service.client.api.ServiceLocator;
import com.fenranor.service.client.internal.IdentityServiceLocatorFactory;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.impl.ServiceControllerImpl;

import http.macaw.io.schema.identity.service.rev150707.IdentityService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The authorization rule of a served call and the invalidation of cached tokens, with the identity service as a double.
 */
public class AuthorizationInterceptorTest {

    // tokens the identity service double takes as valid, and the tokens it was asked about
    private final Set<String> validTokens = new HashSet<>();
    /**
     * Kept in call order with duplicates, so a test can count how many lookups reached the
     * identity service.
     */
    private final List<String> checkedTokens = new ArrayList<>();

    private AuthorizationInterceptor interceptor;

    @Before
    public void setUp() {
        // The cache is process-wide through getInstance, so a token cached by an earlier test
        // would skip the double and change checkedTokens.
        AuthTokenCache.getInstance().clearCache();
        // The handler answers every method the same way and casts the first argument to String, so
        // any method the interceptor calls on it must take the token first.
        IdentityService identityService = proxy(IdentityService.class, (p, method, args) -> {
            this.checkedTokens.add((String) args[0]);
            return this.validTokens.contains((String) args[0]);
        });
        // newServiceLocator returns a locator whose every method returns the identity double, so
        // whatever lookup the interceptor makes on the locator yields that double.
        IdentityServiceLocatorFactory locatorFactory = new IdentityServiceLocatorFactory() {
            public ServiceDescriptor getIdentityServiceDescriptor() {
                return ServiceDescriptor.createFrom("io.macaw.services", "identity", "1.0");
            }

            public TopicIdentifier getIdentityServiceRequestTopic() {
                return null;
            }

            public ServiceLocator newServiceLocator() {
                return proxy(ServiceLocator.class, (p, method, args) -> identityService);
            }
        };
        // Every method of the client context returns the locator factory.
        InternalClientContext clientContext = proxy(InternalClientContext.class, (p, method, args) -> locatorFactory);
        // getServiceClientContext is overridden so the interceptor reaches the proxies above
        // instead of a real client.
        @SuppressWarnings({"unchecked", "rawtypes"})
        ServiceControllerImpl serviceController = new ServiceControllerImpl((Class) Service.class, getClass().getClassLoader(),
                ServiceDescriptor.createFrom("com.fenranor.it", "calc", "1.0"), null, null) {
            @Override
            public InternalClientContext getServiceClientContext() {
                return clientContext;
            }
        };
        this.interceptor = new AuthorizationInterceptor(serviceController);
    }

    @Test
    public void aCallWithoutTokenOrWithAValidTokenProceedsAndTheValidTokenIsCheckedOnce() throws Exception {
        this.validTokens.add("good");
        assertEquals("served", call(null));
        assertEquals("served", call("good"));
        assertEquals("served", call("good"));
        assertEquals(Collections.singletonList("good"), this.checkedTokens);
    }

    @Test
    public void aCallWithARevokedOrUnknownTokenFails() {
        // A refused token is not cached: both calls reach the identity service, which is why
        // "unknown" appears twice.
        assertThrows(SecurityException.class, () -> call("unknown"));
        assertThrows(SecurityException.class, () -> call("unknown"));
        assertEquals(Arrays.asList("unknown", "unknown"), this.checkedTokens);
    }

    @Test
    public void invalidatedTokensAreCheckedAgainOnTheirNextCall() throws Exception {
        this.validTokens.addAll(Arrays.asList("a", "b"));
        call("a");
        call("b");
        this.validTokens.clear();
        // revoked at the identity service, still trusted while cached
        assertEquals("served", call("a"));
        assertEquals("served", call("b"));

        // Removing only "a" sends its next call back to the identity service, which now refuses
        // it, while "b" stays cached.
        AuthTokenCache.getInstance().removeTokensFromCache(Collections.singletonList("a"));
        assertThrows(SecurityException.class, () -> call("a"));
        assertEquals("served", call("b"));

        AuthTokenCache.getInstance().clearCache();
        assertThrows(SecurityException.class, () -> call("b"));
        // The four lookups are the first calls of "a" and "b" and the two calls made after
        // invalidation; the cached calls add none.
        assertEquals(Arrays.asList("a", "b", "a", "b"), this.checkedTokens);
    }

    private Object call(String token) throws Exception {
        Map<String, String> headers = new HashMap<>();
        // With a null token the header is left out entirely rather than set empty.
        if (token != null) {
            headers.put("cfx.session.token", token);
        }
        InterceptorContext context = new InterceptorContext();
        // The message is stored under its class as private data, where the interceptor looks it
        // up.
        context.putPrivateData(CFXMessage.class, new CFXMessage((short) 1, headers, null));
        context.setTarget(new Object());
        // proceed runs the interceptor first, and only its own call onward reaches the lambda
        // returning "served".
        context.setInterceptors(Arrays.asList(this.interceptor, (Interceptor) ignored -> "served"));
        return context.proceed();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy is defined in the interface's own class loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }
}
