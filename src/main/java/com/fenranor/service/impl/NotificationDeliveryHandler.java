/*
 * Delivers a notification message to the service by reflection. It wraps the notification's
 * identifier and content, together with the publisher's project and tenant from the message
 * headers, in a Notification. It then invokes the first public method of the service class that
 * takes exactly one Notification parameter. The call runs with the service controller's class
 * loader as the thread's context class loader, which is restored afterwards, and an Exception
 * thrown by the service method reaches the caller unwrapped.
 */
package com.fenranor.service.impl;

import com.fenranor.message.CFXMessage;
import com.fenranor.message.ServiceNotification;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.notification.Notification;
import com.fenranor.service.api.notification.NotificationIdentifier;
import com.fenranor.service.api.notification.NotificationPublicationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationDeliveryHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(NotificationDeliveryHandler.class);
	
	/**
	 * These are the same header keys that InvocationContextInterceptor reads for the session's
	 * project and tenant.
	 */
	private static final String PUBLISHING_PROJECT_HEADER = "cfx.session.projectid";
	
	private static final String PUBLISHING_TENANT_HEADER = "cfx.session.tenantid";
	
	private final ServiceDescriptor serviceDescriptor;
	
	private final ServiceControllerImpl serviceController;
	
	public NotificationDeliveryHandler(final ServiceDescriptor serviceDescriptor, final ServiceControllerImpl serviceController) {
		this.serviceDescriptor = serviceDescriptor;
		this.serviceController = serviceController;
	}
	
	public void deliverNotification(final CFXMessage cfxMessage) throws Exception {
		// The cast expects the message to carry a ServiceNotification; any other payload throws
		// ClassCastException here, before anything is delivered.
		final ServiceNotification serviceNotification = (ServiceNotification) cfxMessage.getUnderlyingMessage();
		final Map<String, String> headers = cfxMessage.getMessageHeaders();
		final Notification<Object> notification = new DeliveredNotification(serviceNotification.getNotificationIdentifier(),
				serviceNotification.getNotification(), 
				new DeliveredNotificationPublicationContext(headers.get(PUBLISHING_PROJECT_HEADER), headers.get(PUBLISHING_TENANT_HEADER)));
		
		final Service service = this.serviceController.getService();
		// Without a service instance or a matching method, the notification is logged and dropped
		// rather than raising an error.
		final Method notificationMethod = service == null ? null : findNotificationMethod(service.getClass());
		if (notificationMethod == null) {
			logger.warn("Service " + this.serviceDescriptor + " has no public method accepting a single " + Notification.class.getName() 
					+ " parameter, notification " + notification.getIdentifier() + " is not delivered");
			return;
		}
		
		final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// The service's class loader is set for the duration of the call, so service code that
			// resolves classes through the context class loader sees the service's own classes.
			Thread.currentThread().setContextClassLoader(this.serviceController.getClassLoader());
			notificationMethod.invoke(service, notification);
			logger.debug("Delivered notification " + notification.getIdentifier() + " to service " + this.serviceDescriptor);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			// Unwrapping lets callers see the service's own exception; an Error cause leaves the
			// InvocationTargetException to be thrown as it is.
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		} finally {
			Thread.currentThread().setContextClassLoader(previousClassLoader);
		}
	}
	
	private Method findNotificationMethod(final Class<?> serviceClass) {
		// getMethods lists public methods, inherited ones included, in no fixed order, so when a
		// class has several matching methods, which one is chosen is not defined.
		for (final Method method : serviceClass.getMethods()) {
			final Class<?>[] paramTypes = method.getParameterTypes();
			// The parameter type must be exactly Notification; a method taking a subtype or Object
			// doesn't match.
			if (paramTypes.length == 1 && paramTypes[0].equals(Notification.class)) {
				return method;
			}
		}
		return null;
	}
	
	/**
	 * The view handed to the service; its content is passed on exactly as received in the message.
	 */
	private static class DeliveredNotification implements Notification<Object> {
		
		private final NotificationIdentifier identifier;
		
		private final Object content;
		
		private final NotificationPublicationContext publishingContext;
		
		DeliveredNotification(final NotificationIdentifier identifier, final Object content, final NotificationPublicationContext publishingContext) {
			this.identifier = identifier;
			this.content = content;
			this.publishingContext = publishingContext;
		}
		
		@Override
		public NotificationIdentifier getIdentifier() {
			return this.identifier;
		}
		
		@Override
		public Object getContent() {
			return this.content;
		}
		
		@Override
		public NotificationPublicationContext getPublishingContext() {
			return this.publishingContext;
		}
	}
	
	private static class DeliveredNotificationPublicationContext implements NotificationPublicationContext {
		
		private final String publishingProject;
		
		private final String publishingTenant;
		
		DeliveredNotificationPublicationContext(final String publishingProject, final String publishingTenant) {
			this.publishingProject = publishingProject;
			this.publishingTenant = publishingTenant;
		}
		
		@Override
		public String getPublishingProject() {
			return this.publishingProject;
		}
		
		@Override
		public String getPublishingTenant() {
			return this.publishingTenant;
		}
	}
}
