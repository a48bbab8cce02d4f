package com.fenranor.service.impl;

import com.fenranor.message.CFXMessage;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.Service;
import com.fenranor.service.client.internal.message.ServiceInvocationRequest;
import com.fenranor.service.interceptor.AuthorizationInterceptor;
import com.fenranor.service.interceptor.InvocationFormatInterceptor;
import com.fenranor.service.interceptor.InvocationStatsInterceptor;
import com.fenranor.service.interceptor.MethodInvocationInterceptor;
import com.fenranor.service.interceptor.ServiceAPIInvocationEventGenerator;
import com.fenranor.service.interceptor.ServiceInvocationExceptionConvertor;
import com.fenranor.service.interceptor.ServiceInvocationExceptionLoggingInterceptor;
import com.fenranor.service.interceptor.SidecarInvocationInterceptor;
import com.fenranor.service.interceptor.TCCLInterceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptor;
import org.jboss.invocation.InterceptorContext;
import org.jboss.invocation.InterceptorFactory;
import org.jboss.invocation.Interceptors;
import org.jboss.invocation.SimpleInterceptorFactoryContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs every incoming invocation through one interceptor chain. The chain is built once per
 * handler and reused for all calls.
 */
public class ServiceInvocationHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceInvocationHandler.class);
	
	private final ServiceDescriptor serviceDescriptor;
	
	private final ServiceControllerImpl serviceController;
	
	private final Interceptor chainedInterceptor;
	
	public ServiceInvocationHandler(final ServiceDescriptor serviceDescriptor, final ServiceControllerImpl serviceController) {
		this.serviceDescriptor = serviceDescriptor;
		this.serviceController = serviceController;
		
		final InterceptorFactory chainedInterceptorFactories = createOrderedInterceptorFactories();
		// The sidecar flag is read here to shape the chain and read again per call in
		// handleInvocation. Both reads must agree, or a sidecar chain would receive a resolved
		// Method, or the reverse.
		this.chainedInterceptor = chainedInterceptorFactories.create(new SimpleInterceptorFactoryContext());
	}
	
	public Object handleInvocation(final CFXMessage incomingMessage) throws Throwable {
		final long startTime = System.nanoTime();
		// Only ServiceInvocationRequest payloads are accepted. Any other underlying message fails
		// here with ClassCastException.
		final ServiceInvocationRequest serviceInvocationRequest = (ServiceInvocationRequest)incomingMessage.getUnderlyingMessage();
		
		//If this service is a sidecar, then we don't do any reflection on the service class
		//(since the actual class won't exist on the classpath for the service)
		//In this case the invoked method is left as null.
		//Else find the Method object on the service class matching the service method name
		final Method invokedMethod;
		if (!serviceController.isServiceSidecar()) {
			invokedMethod = findMethod(serviceInvocationRequest.getServiceMethodName(), serviceInvocationRequest.getServiceMethodParamTypes());
			if (invokedMethod == null) {
				throw new NoSuchMethodException(formNoSuchMethodException(serviceInvocationRequest, serviceDescriptor));
			}
		} else {
			invokedMethod = null;
		}
		
		final InterceptorContext interceptorContext = new InterceptorContext();
		interceptorContext.setTarget(serviceController.getService());
		// For sidecars the method is null, so every interceptor in a sidecar chain has to cope
		// without a Method.
		interceptorContext.setMethod(invokedMethod);
		interceptorContext.setParameters(serviceInvocationRequest.getMethodParams());
		// Interceptors look these up by class key, so the keys must match what they request.
		interceptorContext.putPrivateData(ServiceControllerImpl.class, serviceController);
		interceptorContext.putPrivateData(CFXMessage.class, incomingMessage);
		
		final Object output = this.chainedInterceptor.processInvocation(interceptorContext);
		// Elapsed nanoseconds are recorded only when the chain returns normally. Thrown
		// invocations never reach the histogram.
		final long timeTakenForRPCExecution = System.nanoTime() - startTime;
		ServiceMonitors.RPC_RESPONSE_TIMES_HISTOGRAM.update(timeTakenForRPCExecution);
		return output;
	}
	
	/**
	 * The first pass needs an exact match on Class.getName() per parameter, such as "int",
	 * "java.lang.String" or "[Ljava.lang.String;". getMethods() yields only public methods,
	 * inherited ones included. The first match found is returned.
	 */
	private Method findMethod(final String methodName, final String[] paramTypes) {
		final Service service = serviceController.getService();
		final List<Method> sameNameMethods = new ArrayList<>();
		for (final Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName)) {
				sameNameMethods.add(method);
				final Class<?>[] methodParamTypes = method.getParameterTypes();
				if (methodParamTypes.length == paramTypes.length) {
					boolean found = true;
					for (int i = 0; i < methodParamTypes.length; i++) {
						if (!methodParamTypes[i].getName().equals(paramTypes[i])) {
							found = false;
							break;
						}
					}
					if (found) {
						return method;
					}
				}
			}
		}
		
		//Ideally we would have found the method in the above for loop. 
		//If not found then it could be the case that the method signature takes List as the parameter
		//and the caller has passed in a List.toArray() meaning an Object[] array, in which case we
		//haven't found the method, until now.
		if (sameNameMethods.isEmpty()) {
			return null;
		}
		//Iterate through potential methods that have same name
		for (final Method potentialTargetMethod : sameNameMethods) {
			final Class<?>[] methodParamTypes = potentialTargetMethod.getParameterTypes();
			if (methodParamTypes.length != paramTypes.length) {
				//not our target 
				continue;
			}
			//Now check for parameter type again
			boolean found = true;
			for (int i = 0; i < methodParamTypes.length; i++) {
				final String methodParamType = methodParamTypes[i].getName();
				if (!methodParamType.equals(paramTypes[i])) {
					// Only a parameter declared exactly as java.util.List accepts an array name
					// here, in either "[Lx;" or "x[]" form. For example, foo(List) is matched by
					// {"[Ljava.lang.String;"}.
					if (methodParamType.equals(List.class.getName()) && (paramTypes[i].startsWith("[") || paramTypes[i].endsWith("[]"))) {
						//this is the case where the caller might have used List.toArray() method on a passed in List and passed
						//that as the param type. The params however are passed in as something like "[Ljava.lang.String;" which
						//is the java notation for string array (or any other known class/type).
						continue;
					}
					found = false;
					break;
				}
			}
			if (found) {
				return potentialTargetMethod;
			}
		}
		
		return null;
	}
	
	/**
	 * For example, name foo with types {"java.lang.String","int"} gives "Method
	 * foo(java.lang.String,int) not found on service " plus the descriptor. Null types give
	 * "foo()".
	 */
	private static String formNoSuchMethodException(final ServiceInvocationRequest serviceInvocationRequest, final ServiceDescriptor serviceDescriptor) {
		final StringBuilder sb = new StringBuilder("Method ");
		sb.append(serviceInvocationRequest.getServiceMethodName()).append("(");
		final String[] methodParamTypes = serviceInvocationRequest.getServiceMethodParamTypes();
		if (methodParamTypes != null) {
			for (int i = 0; i < methodParamTypes.length; i++) {
				if (i != 0) {
					sb.append(",");
				}
				sb.append(methodParamTypes[i]);
			}
		}
		sb.append(") not found on service ").append(serviceDescriptor);
		return sb.toString();
	}
	
	/**
	 * List order is call order. The first factory added wraps all later ones, and the last one
	 * added performs the actual call. Sidecar services get no format conversion and end in
	 * SidecarInvocationInterceptor; all others end in MethodInvocationInterceptor.
	 */
	private InterceptorFactory createOrderedInterceptorFactories() {
		final List<InterceptorFactory> orderedInterceptorFactories = new ArrayList<>();
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new ServiceAPIInvocationEventGenerator(serviceController)));
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new InvocationContextInterceptor()));
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new ServiceInvocationExceptionLoggingInterceptor(serviceDescriptor)));
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new AuthorizationInterceptor(serviceController)));
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new InvocationStatsInterceptor()));
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new TCCLInterceptor()));
		if (!serviceController.isServiceSidecar()) {
			//We don't do format conversion on sidecar's since we don't have access to their corresponding 
			//service (and methods) as the service code is not available
			orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new InvocationFormatInterceptor(serviceController)));
		}
		//Add the ServiceInvocationExceptionConvertor just before the async interceptor
		//which will handle translating exceptions thrown by the service (at the service method level)
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new ServiceInvocationExceptionConvertor()));
		//Any async request made to this service (as opposed to a sync RPC), gets handled by the AsyncInvocationInterceptor.
		//Note: This interceptor needs to go right before the final invocation interceptor since we want this
		//interceptor to be able to do async method execution right away
		orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new AsyncInvocationInterceptor()));
		if (serviceController.isServiceSidecar()) {
			orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new SidecarInvocationInterceptor(serviceController)));
		} else {
			orderedInterceptorFactories.add(new ImmediateInterceptorFactory(new MethodInvocationInterceptor()));
		}
		return Interceptors.getChainedInterceptorFactory(orderedInterceptorFactories);
	}

}
