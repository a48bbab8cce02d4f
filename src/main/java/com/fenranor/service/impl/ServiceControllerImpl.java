/*
 * Runs the lifecycle of one hosted service instance. It builds the service object reflectively
 * under its own class loader, starts and stops it either on the calling thread or on a pooled
 * executor, and records its state. The topic setters fill in the messaging configuration and
 * create listeners that share two cached thread pools, and setState starts or stops the request
 * and notification listeners when the state moves into or out of UP. Starting bootstraps a client
 * context, injects @Inject fields, calls the service's start, then starts metrics, the heartbeat
 * and the listeners. Stopping undoes this and runs the queued post-stop tasks once.
 * initServiceInstance must come before start, because getService returns null until then.
 */
package com.fenranor.service.impl;

import com.fenranor.http.msg.Message;
import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.service.ServiceController;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.ServiceState;
import com.fenranor.service.api.InvocationContextProvider;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.ServiceException;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.config.Value;
import com.fenranor.service.client.api.RegistryInvoker;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;
import com.fenranor.service.config.messaging.MessagingConfiguration;
import com.fenranor.service.config.messaging.TopicIdentifier;
import com.fenranor.service.executors.CFXExecutorConfiguration;
import com.fenranor.service.executors.CFXExecutorFactory;
import com.fenranor.service.kafka.ServiceManagementTopicListener;
import com.fenranor.service.kafka.ServiceNotificationTopicListener;
import com.fenranor.service.kafka.ServiceRequestTopicListener;
import com.fenranor.service.metrics.MetricManager;
import com.fenranor.service.metrics.sink.KafkaSinkConfig;
import com.fenranor.service.metrics.sink.MoniterableEntityType;
import com.fenranor.service.registry.RegistryMethods;
import com.fenranor.service.utils.NamedPrefixThreadFactory;

import io.macaw.service.sidecar.api.ServiceSidecar;

import java.lang.reflect.Field;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most fields are plain and are filled by setters before start. Only service is volatile, so an
 * instance assigned in initServiceInstance is visible to the executor threads that run StartTask
 * and StopTask.
 */
public class ServiceControllerImpl implements ServiceController {

	private static final Logger logger = LoggerFactory.getLogger(ServiceControllerImpl.class);
	
	// service specific
	private String serviceIdentity;

	// the cluster id in which this service is uniquely identifiable
	private String clusterId;
	
	private final ServiceDescriptor serviceDescriptor;
	private final ServiceInfoInternal serviceInfo;
	
	// the public key corresponding to the service
	private PublicKey publicKey;
	
	// configuration for this service
	private Configuration serviceConfiguration;
	private Configuration platformConfiguration;
	private Configuration serviceDeploymentConfiguration;
	
	// messaging configuration for this particular service instance
	private final MessagingConfiguration messagingConfiguration;
	
	/**
	 * Null until the first setState call, and setState compares each new state against this
	 * previous value.
	 */
	private ServiceState serviceState;	
	
	// listeners - we need a notification topic listener,
	// a management topic listener and a request topic listener
	private ServiceTopicListener notifcationTopicListener;
	private ServiceTopicListener managementTopicListener;
	private ServiceTopicListener requestTopicListener;
	
	// executors used by the topic listeners
	private ExecutorService requestListenerTaskExecutorService;
	/**
	 * Both pools are created in the constructor and handed to every topic listener, so the
	 * listeners share their threads.
	 */
	private ExecutorService mesageProcessingTasksExecutorService;
	
	private final Class<Service> serviceClass;
	private final ClassLoader serviceClassLoader;
	private final boolean serviceSidecar;
	private final ServiceKiller serviceKiller;
	
	private InternalClientContext serviceClientContext;
	private ServiceRegistry serviceRegistry;
	/**
	 * Runs StartTask and StopTask for asyncstart and asyncstop through doExecute.
	 */
	protected CFXExecutorFactory.CFXExecutor executor;
	
	/**
	 * Both are created only by startHeart, and only when the state is UP at that moment.
	 */
	private Heart heart;
	private Timer heartbeatTimer;
	

	public ServiceInfoInternal getServiceInfo() {
		return serviceInfo;
	}	
	
	/**
	 * The pool keeps 5 core threads and grows to 15, with a 10 minute timeout. For a service named
	 * orders whose version value is 1.2, request listener threads get the prefix
	 * orders-1.2-request-listener.
	 */
	private void initServiceExecutor() {
		CFXExecutorConfiguration cpc = new CFXExecutorConfiguration()
				.setThreadNamePrefix("CFX service thread")
				.setCorePoolSize(5).setMaximumPoolSize(15)
				.setTimeOut(10).setTimeOutUnit(TimeUnit.MINUTES);

		this.executor = CFXExecutorFactory.getInstance().getNew(cpc);
		String serviceName = this.serviceDescriptor.getName().getName();
		String serviceVersion = this.serviceDescriptor.getVersion().getActualValue();
		this.requestListenerTaskExecutorService = Executors.newCachedThreadPool(new NamedPrefixThreadFactory(serviceName + "-" + serviceVersion + "-request-listener")); 
		this.mesageProcessingTasksExecutorService = Executors.newCachedThreadPool(new NamedPrefixThreadFactory(serviceName + "-" + serviceVersion + "-message-processor"));
	}
	
	/**
	 * A null task is ignored. If the pool rejects the task, it runs on the caller's thread, so the
	 * start or stop still happens, only synchronously.
	 */
	protected void doExecute(Runnable task) {
		if (task == null) {
			return;
		}
		try {
			this.executor.execute(task);
		} catch (RejectedExecutionException re) {
			task.run();
		}
	}	

	/**
	 * Follows the same steps as start(), but run cannot throw the checked ServiceException, so a
	 * failure is logged and marked START_FAILED instead. Metrics, heartbeat and listeners are
	 * skipped in that case.
	 */
	protected class StartTask implements Runnable {

		@Override
		public void run() {
			Service s = getService();
			try {
				setState(ServiceState.STARTING);
				// The context has to exist before injection, because its public view is what gets
				// written into ServiceClientContext fields.
				serviceClientContext = createAndBootStrapServiceClientContext();
				injectServiceClientContext(serviceClientContext.getPublicClientContext());				
				// The service's start runs with the service class loader as the thread's context
				// loader. The finally block restores the caller's loader even when start throws.
				ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
				try {
					//changing classloader of current thread
					Thread.currentThread().setContextClassLoader(serviceClassLoader);
					s.start(new StartContextImpl());					
				} finally {
					// roll back
					Thread.currentThread().setContextClassLoader(previousClassLoader);
				}
				
				// The previous state here is STARTING, so setState takes none of its listener
				// branches. That is why the listeners are started explicitly below.
				setState(ServiceState.UP);
				logger.info("Service: [" + serviceDescriptor + "] has started.");
			} catch (ServiceException e) {
				logger.error("Service: [" + serviceDescriptor + "] failed to start", e);
				setState(ServiceState.START_FAILED);
				return;
			}
			
			startSupportingInfra();
			startRequestTopicListener();
			startNotificationTopicListener();
		}
	}
	
	/**
	 * Follows the same steps as stop(), but a ServiceException is swallowed after marking
	 * STOP_FAILED, and supporting infrastructure is stopped either way.
	 */
	protected class StopTask implements Runnable {

		@Override
		public void run() {
			try {
				Service s = getService();
				// Going from UP to STOPPING matches no setState branch, so the listeners are
				// stopped explicitly right after.
				setState(ServiceState.STOPPING);
				safeStopRequestTopicListener();
				safeStopNotifcationTopicListener();
				ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(serviceClassLoader);
					s.stop(new StopContextImpl());					
				} finally {
					// roll back
					Thread.currentThread().setContextClassLoader(previousClassLoader);
				}
				setState(ServiceState.DOWN);
				// Post-stop tasks run only when the service stopped without a ServiceException.
				// Clearing them also drops the registry destroy task, so it will not run again on
				// a later stop unless setServiceRegistry queues a new one.
				safeRunPostStopTasks();
				postStopTasks.clear();
				logger.info("Service: [" + serviceDescriptor + "] has stopped.");
			} catch (ServiceException e) {
				setState(ServiceState.STOP_FAILED);
			} finally {
				// Cleared even on failure, so getServiceClientContext throws from here until the
				// next start.
				serviceClientContext = null;
			}
			
			// The catch does not return, so this also runs after a failed stop.
			stopSupportingInfra();
		}
		
	}
	
	/**
	 * The sidecar flag is true when the service class is ServiceSidecar or a subtype of it. The
	 * executors are created here so the listeners built later by the topic setters can use them.
	 */
	public ServiceControllerImpl(Class<Service> serviceClass, ClassLoader serviceClassLoader, 
			ServiceDescriptor serviceDescriptor, ServiceInfoInternal serviceInfo, ServiceKiller serviceKiller) {
		this.serviceClass = serviceClass;
		this.serviceClassLoader = serviceClassLoader;
		this.serviceSidecar = ServiceSidecar.class.isAssignableFrom(this.serviceClass);
		this.serviceDescriptor = serviceDescriptor;
		this.messagingConfiguration = new MessagingConfiguration();
		this.serviceInfo = serviceInfo;
		this.serviceKiller = serviceKiller;
		this.initServiceExecutor();
	}
	
	
	@Override
	public ServiceState getState() {
		return serviceState;
	}

	/**
	 * Null until initServiceInstance succeeds.
	 */
	public Service getService() {
		return this.service;
	}

	public Configuration getServiceConfiguration() {
		return serviceConfiguration;
	}

	public Properties getServiceConfigurationAsProperties() {
		return ConfigurationImpl.toProperties(this.serviceConfiguration);
	}
	
	@Override
	public ClassLoader getClassLoader() {
		return this.serviceClassLoader;
	}

	/**
	 * A null or blank identity, such as three spaces, throws IllegalStateException instead of
	 * being returned.
	 */
	@Override
	public String getServiceIdentity() throws IllegalStateException {
		if (this.serviceIdentity == null || this.serviceIdentity.trim().isEmpty()) {
			throw new IllegalStateException("Service hasn't yet been assigned an identity");
		}

		return this.serviceIdentity;
	}
		
	/**
	 * Only set between a start that reached bootstrap and the end of the next stop.
	 */
	public InternalClientContext getServiceClientContext() {
		if (this.serviceClientContext == null) {
			throw new IllegalStateException("Service client context hasn't yet been setup");
		}
		return this.serviceClientContext;
	}

	public void setServiceIdentity(String identity) {
		this.serviceIdentity = identity;
	}	
	
	/**
	 * Each call queues its own destroy task for the registry passed in, so calling this twice
	 * before a stop destroys both registries.
	 */
	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
		this.postStopTasks.add(new PostStopTask() {
			@Override
			public void stop() throws Exception {
				serviceRegistry.destroy();
			}
		});
	}
	
	public ServiceRegistry getServiceRegistry() {
		return this.serviceRegistry;
	}

	/**
	 * The topic can be set once. The listener is created and initialised at once but not started;
	 * only startManagementTopicListener starts it, and neither setState nor stop touches it.
	 */
	public void setManagementTopic(TopicIdentifier managementTopic) {
		if (this.messagingConfiguration.getManagementTopic() != null) {
			throw new IllegalStateException("Management topic has already been set on the service controller");
		}

		this.messagingConfiguration.setManagementTopic(managementTopic);

		this.managementTopicListener = new ServiceManagementTopicListener(this, 
				this.requestListenerTaskExecutorService,
				this.mesageProcessingTasksExecutorService);
		this.managementTopicListener.init();
	}	
	/**
	 * Set once. Its listener is started by start, by StartTask, or by a move into UP through
	 * setState.
	 */
	public void setRequestTopic(TopicIdentifier requestTopic) {
		if (this.messagingConfiguration.getRequestTopic() != null) {
			throw new IllegalStateException("Request topic has already been set on the service controller");
		}
		this.messagingConfiguration.setRequestTopic(requestTopic);
		
		this.requestTopicListener = new ServiceRequestTopicListener(this, 
				this.requestListenerTaskExecutorService,
				this.mesageProcessingTasksExecutorService);
		this.requestTopicListener.init();
	}

	
	/**
	 * Set once, and handled in the same way as the request topic listener.
	 */
	public void setNotificationTopic(TopicIdentifier notificationTopic) {
		if (this.messagingConfiguration.getNotificationTopic() != null) {
			throw new IllegalStateException("Notification topic has already been set on the service controller");
		}
		this.messagingConfiguration.setNotificationTopic(notificationTopic);
		
		this.notifcationTopicListener = new ServiceNotificationTopicListener(this, 
				this.requestListenerTaskExecutorService,
				this.mesageProcessingTasksExecutorService);
		this.notifcationTopicListener.init();
	}

	
	/**
	 * Unlike the other topics, this has no set-once guard and creates no listener.
	 */
	public void setResponseTopic(TopicIdentifier responseTopic) {
		this.messagingConfiguration.setResponseTopic(responseTopic);
	}
	
	public void setServiceConfiguration(
			Configuration serviceConfiguration) {
		this.serviceConfiguration = serviceConfiguration;
	}

	/**
	 * Moving from UP to PAUSED or DOWN stops the request and notification listeners. Moving from
	 * PAUSED, RESUMED or DOWN to UP starts them again. Any other change, such as STARTING to UP or
	 * UP to UP, only records the new state.
	 */
	public void setState(ServiceState serviceState) {
		if (serviceState == null) {
			throw new IllegalArgumentException("Service state cannot be set to null");
		}

		// On the first call the previous state is null, which matches neither branch.
		ServiceState previousState = this.serviceState;
		this.serviceState = serviceState;
		if ((previousState == ServiceState.UP) && (this.serviceState == ServiceState.PAUSED || this.serviceState == ServiceState.DOWN)) {
			// service is no longer accepting requests, so stop the request related listeners
			this.safeStopRequestTopicListener();	
			this.safeStopNotifcationTopicListener();
		} else if ((previousState == ServiceState.PAUSED || previousState == ServiceState.RESUMED || previousState == ServiceState.DOWN ) 
				&& (this.serviceState == ServiceState.UP)) 
		{
			// service is accepting requests again, so start the request related listeners
			this.startRequestTopicListener();
			this.startNotificationTopicListener();
		}	
	}

	public MessagingConfiguration getMessagingConfiguration() {
		return messagingConfiguration;
	}
	
	@Override
	public ServiceDescriptor getServiceDescriptor() {
		return this.serviceDescriptor;
	}


	/**
	 * The caller must have run initServiceInstance, otherwise s is null and s.start throws
	 * NullPointerException. On a ServiceException the state becomes START_FAILED, the exception is
	 * rethrown, and no metrics, heartbeat or listeners start.
	 */
	@Override
	public void start() throws ServiceException {
		Service s = getService();
		try {
			setState(ServiceState.STARTING);
			serviceClientContext = createAndBootStrapServiceClientContext();
			// The client context has to exist before injection, because its public view is what
			// gets written into ServiceClientContext fields.
			injectServiceClientContext(serviceClientContext.getPublicClientContext());
			ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				//changing classloader of current thread
				Thread.currentThread().setContextClassLoader(serviceClassLoader);
				s.start(new StartContextImpl());					
			} finally {
				// roll back
				Thread.currentThread().setContextClassLoader(previousClassLoader);
			}			
			setState(ServiceState.UP);
			logger.info("Service: [" + serviceDescriptor + "] has started.");
		} catch (ServiceException e) {
			setState(ServiceState.START_FAILED);
			throw e;
		}
		
		this.startSupportingInfra();
		
		// start request listening tasks
		this.startRequestTopicListener();
		this.startNotificationTopicListener();	
	}

	/**
	 * Unlike StopTask, a ServiceException is rethrown here, so stopSupportingInfra is not reached
	 * after a failed stop.
	 */
	@Override
	public void stop() throws ServiceException {
		Service s = getService();
		try {
			setState(ServiceState.STOPPING);
			this.safeStopRequestTopicListener();
			this.safeStopNotifcationTopicListener();
			ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(serviceClassLoader);
				s.stop(new StopContextImpl());					
			} finally {
				// roll back
				Thread.currentThread().setContextClassLoader(previousClassLoader);
			}
			setState(ServiceState.DOWN);
			// Post-stop tasks run only when the service stopped without a ServiceException.
			// Clearing them also drops the registry destroy task, so it will not run again on a
			// later stop unless setServiceRegistry queues a new one.
			safeRunPostStopTasks();
			postStopTasks.clear();
			logger.info("Service: [" + serviceDescriptor + "] has stopped.");
		} catch (ServiceException e) {
			setState(ServiceState.STOP_FAILED);
			throw e;
		}
		finally {
			
			// Runs on success and on failure, so the context is never reused after a stop attempt.
			serviceClientContext = null;
		}
		
		this.stopSupportingInfra();		
	}
	
	void kill() {
		this.serviceKiller.kill();
	}

	/**
	 * Returns as soon as the task is handed to the executor, unless the executor rejects it and
	 * the task runs inline.
	 */
	@Override
	public void asyncstart() {
		doExecute(new StartTask());
	}

	@Override
	public void asyncstop() {
		doExecute(new StopTask());
	}

	// registers a closeable to be closed once the service
	// controller has successfully stopped
	public void closeOnStop(final AutoCloseable closeable) {
		// A null closeable is ignored instead of being queued.
		if (closeable == null) {
			return;
		}
		// The closeable is closed only after a stop that succeeds, in the order it was registered
		// with the other post-stop tasks.
		this.postStopTasks.add(new PostStopTask() {
			@Override
			public void stop() throws Exception {
				closeable.close();				
			}
		});

	}
	
	
	// Safely runs through all the post stop tasks 
	// NOTE: Make sure you invoke this method *after* successfully
	// stopping this service controller
	private void safeRunPostStopTasks() {
		// Returns at once when nothing has been queued.
		if (this.postStopTasks.isEmpty()) {
			return;
		}
		
		// Tasks run in insertion order. A task that throws is logged, and the remaining tasks
		// still run.
		for (PostStopTask postStopTask : postStopTasks) {
			if (postStopTask == null) {
				continue;
			}
			try {
				postStopTask.stop();
			} catch (Exception e) {
				// Just log and ignore
				logger.error("Operation failed during stopping of service " + this.serviceDescriptor, e);
			}
		}
	}
	
	
	/**
	 * A plain ArrayList that keeps registration order. It is filled by setServiceRegistry,
	 * closeOnStop and each client context bootstrap, and emptied after every successful stop.
	 */
	private final Collection<PostStopTask> postStopTasks = new ArrayList<PostStopTask>();

	/**
	 * stop may throw any Exception, and safeRunPostStopTasks logs it and moves on.
	 */
	private interface PostStopTask {
		public void stop() throws Exception;
	}

	
	/**
	 * Each getter reads the controller's fields at the time of the call, so later changes to
	 * identity or cluster id are visible.
	 */
	private final class StartContextImpl implements StartContext {

		public String getServiceIdentity() {
			return ServiceControllerImpl.this.serviceIdentity;
		}

		public String getClusterIdentity() {
			return ServiceControllerImpl.this.clusterId;
		}

		public String getServiceName() {
			return ServiceControllerImpl.this.serviceDescriptor.getName().getName();
		}

		public String getServiceVersion() {
			// Uses the version's toString, while thread names use getActualValue and the metrics
			// type uses getNormalized, so the three strings may differ.
			return ServiceControllerImpl.this.serviceDescriptor.getVersion().toString();
		}
		
		public String getServiceNamespace() {
			return ServiceControllerImpl.this.serviceDescriptor.getName().getNamespace();		
		}
		
	}

	private final class StopContextImpl implements StopContext {

		public String getServiceIdentity() {
			return ServiceControllerImpl.this.serviceIdentity;
		}

	}
	
	
	/**
	 * A new client context is built on each start from the registry, public key and class loader
	 * held at that moment, so those must be set first. Its close is queued only after bootstrap
	 * returns.
	 */
	private InternalClientContext createAndBootStrapServiceClientContext() {
		final InterServiceClientContext serviceClientContext = new InterServiceClientContext(this, this.messagingConfiguration, 
				this.serviceRegistry, this.publicKey, this.serviceClassLoader);
		serviceClientContext.bootstrap();
		this.postStopTasks.add(new PostStopTask() {
			@Override
			public void stop() throws Exception {
				serviceClientContext.close();
			}
		});
		return serviceClientContext.getInternalClientContext();
	}

	private volatile Service service;
	
	@Override
	public PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * Calls the service class's no-argument constructor and then initialize, both under the
	 * service class loader. Any Exception is wrapped in ServiceException, and the field is
	 * replaced only on success, so a failure leaves the previous instance in place.
	 */
	@Override
	public void initServiceInstance(Configuration serviceConfiguration) throws ServiceException {
		ClassLoader previousClassloader = Thread.currentThread().getContextClassLoader();
		Service newServiceInstance = null;
		try {
			Thread.currentThread().setContextClassLoader(this.serviceClassLoader);
			newServiceInstance = this.serviceClass.newInstance();
			newServiceInstance.initialize(serviceConfiguration);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(previousClassloader);
		}
		this.service = newServiceInstance;
	}
	
	/**
	 * Stops listening on the notification topic
	 */
	private void safeStopNotifcationTopicListener() {
		if (this.notifcationTopicListener == null) {
			return;
		}
		try {
			this.notifcationTopicListener.stop();
		} catch (Exception e) {
			logger.warn("Failed to stop notification topic listener for service instance " + this.serviceIdentity +
					" of service " + this.serviceDescriptor, e);
			// Returns early so the success message below is logged only when the listener actually
			// stopped.
			return;
		}
		logger.info("Stopped listening " + "on notification topic for service instance " +
				this.serviceIdentity + " of service " + this.serviceDescriptor);

	}

	/**
	 * Does nothing until setManagementTopic has created the listener.
	 */
	public void startManagementTopicListener() {
		if (this.managementTopicListener == null) {
			return;
		}
		this.managementTopicListener.start();
	}

	
	/**
	 * Starts listening to the notification topic of this service. If the notification topic wasn't previously configured or set on this 
	 * {@link ServiceControllerImpl} then this method doesn't do anything.
	 */
	private void startNotificationTopicListener() {
		if (this.notifcationTopicListener == null) {
			return;
		}
		this.notifcationTopicListener.start();
		logger.info("Started listening on "
				+ "notification topic for service instance " +
				this.serviceIdentity + " of service " + this.serviceDescriptor);
	}
	
	
	/**
	 * Stops listening on the request topic
	 */
	private void safeStopRequestTopicListener() {
		if (this.requestTopicListener == null) {
			return;
		}
		try {
			this.requestTopicListener.stop();
		} catch (Exception e) {
			logger.warn("Failed to stop request topic listener for service instance " + this.serviceIdentity +
					" of service " + this.serviceDescriptor, e);
			return;
		}
		logger.info("Stopped listening " + "on request topic of service instance " +
				this.serviceIdentity + " of service " + this.serviceDescriptor);
	}
	
	/**
	 * Starts listening to the request topic of this service. If the request topic wasn't previously configured or set on this 
	 * {@link ServiceControllerImpl} then this method doesn't do anything.
	 */
	private void startRequestTopicListener() {
		if (this.requestTopicListener == null) {
			return;
		}
		this.requestTopicListener.start();
		logger.info("Started listening on "
				+ "request topic for service instance " +
				this.serviceIdentity + " of service " + this.serviceDescriptor);
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}
	
	/**
	 * The interval is 60 seconds and the first beat fires 60 seconds after scheduling. The timer
	 * thread is a daemon, so it does not keep the JVM alive.
	 */
	private void startHeart() {
		if (ServiceState.UP.equals(this.serviceState)) {
			int heartbeatEmitIntervalInSecs = 60;
			logger.info("Starting heartbeat timer; emit interval is: "
							+ heartbeatEmitIntervalInSecs + " seconds");
			this.heart = new Heart(this.serviceIdentity, this.serviceConfiguration);

			this.heartbeatTimer = new Timer("HeartbeatTimer", true);			
			this.heartbeatTimer.schedule(heart, 60 * 1000L, heartbeatEmitIntervalInSecs * 1000L);
		}
	}

	/**
	 * Destroys the heart and cancels the timer, but leaves both fields set.
	 */
	private void stopHeart() {
		if (this.heart != null) {
			this.heart.destroy();
		}		
		if (this.heartbeatTimer != null) {
			this.heartbeatTimer.cancel();
		}
	}
	
	/**
	 * Falls back to defaults for missing keys, so with no interval configured metrics are
	 * published every 30 seconds. For namespace shop and service orders the metrics group is shop
	 * and the type is orders.v followed by the normalized version.
	 */
	private void startSupportingInfra() {
		String topicName = getStr("cfx.service.metrics.topic", "cfx-service-metrics");
		String kafkaServers = getStr("cfx.kafka.servers", "localhost:9092");
		int publishingIntervalInSeconds = getInt("cfx.metrics.publishing.interval.in.secs", 30);
		String mbeanGroup = this.serviceDescriptor.getName().getNamespace();
		String mbeanType = this.serviceDescriptor.getName().getName() + ".v" + this.serviceDescriptor.getVersion().getNormalized();
		
		KafkaSinkConfig sinkConfig = new KafkaSinkConfig(ConfigurationImpl.toProperties(this.serviceConfiguration));	
		sinkConfig.setMbeanGroup(mbeanGroup);
		sinkConfig.setMbeanType(mbeanType);
		sinkConfig.setMetricsServerHost(kafkaServers);
		sinkConfig.setPublishingIntervalInSeconds(publishingIntervalInSeconds);
		sinkConfig.setTopicName(topicName);
		sinkConfig.setEntityId(this.serviceIdentity);
		sinkConfig.setEntityType(MoniterableEntityType.SERVICE_INSTANCE);
		
		MetricManager.getInstance().start(sinkConfig);
		
		ServiceMonitors.initialize();
		
		// Called after setState(UP) by both start paths, so the UP check inside startHeart passes.
		this.startHeart();
	}
	
	/**
	 * Returns the default only when the key is missing or its value is null. An empty string is
	 * returned as it is.
	 */
	private String getStr(String propertyName, String defaultValue) {
		Value<String> value = this.serviceConfiguration.getValue(propertyName);
		if (value == null || value.getValue() == null) {
			return defaultValue;
		}
		return value.getValue();
	}
	
	/**
	 * A missing or null value gives the default. A non-numeric value such as 30s makes parseInt
	 * throw NumberFormatException.
	 */
	private int getInt(String propertyName, int defaultValue) {
		Value<String> value = this.serviceConfiguration.getValue(propertyName);
		if (value == null || value.getValue() == null) {
			return defaultValue;
		}
		return Integer.parseInt(value.getValue());
	}
	
	
	/**
	 * Stops the heartbeat before shutting down the metric manager.
	 */
	private void stopSupportingInfra() {
		this.stopHeart();
		MetricManager.getInstance().stop();		
	}

	
	private void injectServiceClientContext(ServiceClientContext serviceClientContext) {
		Field[] declaredFields = this.serviceClass.getDeclaredFields();
		if (declaredFields.length == 0) {
			return;
		}
		for (Field declaredField : declaredFields) {			
			if (declaredField.getDeclaredAnnotation(Inject.class) != null) {
				Class fieldType = declaredField.getType();
				try {
					if (fieldType.equals(ServiceClientContext.class)) {
						injectField(this.service, declaredField, serviceClientContext);
					} else if (fieldType.equals(InvocationContextProvider.class)) {
						injectField(this.service, declaredField, CurrentInvocationContextProvider.INSTANCE);
					} else if (fieldType.equals(RegistryInvoker.class)) {
						// The registry, identity and public key are read on each invocation, so
						// getServiceIdentity throws IllegalStateException if the identity is still
						// blank at that point.
						injectField(this.service, declaredField, new RegistryInvoker() {
							public Object invoke(String methodToInvoke, Object msg,
									Class responseClazz,
									RetryPolicy retryPolicy) throws Exception {							
								RegistryMethods method = RegistryMethods.get(methodToInvoke);
								return getServiceRegistry().callRegistry(method, (Message) msg, responseClazz,getServiceIdentity(),  getPublicKey(), retryPolicy);							
							}								
						});
					}
				} catch (IllegalAccessException iae) {
					logger.warn("Failed to inject field " + declaredField + " of service " + serviceClass, iae);
				}
			} 
		}
	}
	
	
	/**
	 * Returns null when the property is missing.
	 */
	private <T> T getConfigurationValue(String property) {
		Value<T> value = this.serviceConfiguration.getValue(property);
		return value == null ? null : value.getValue();
	}

	/**
	 * The field's previous accessibility flag is restored in finally, even when set throws.
	 */
	private void injectField(Object instance, Field field, Object value) throws IllegalAccessException {
		boolean oldAccessibility = field.isAccessible();
		try {
			field.setAccessible(true);
			field.set(this.service, value);
		} finally {
			field.setAccessible(oldAccessibility);
		}

	}


	@Override
	public String getClusterIdentity() {
		return clusterId;
	}	

	public Configuration getPlatformConfiguration() {
		return platformConfiguration;
	}

	public void setPlatformConfiguration(
			Configuration platformConfiguration) {
		this.platformConfiguration = platformConfiguration;
	}

	public Configuration getServiceDeploymentConfiguration() {
		return serviceDeploymentConfiguration;
	}

	public void setServiceDeploymentConfiguration(
			Configuration serviceDeploymentConfiguration) {
		this.serviceDeploymentConfiguration = serviceDeploymentConfiguration;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}
	
	/**
	 * Fixed in the constructor from the service class's type.
	 */
	public boolean isServiceSidecar() {
		return this.serviceSidecar;
	}



}
