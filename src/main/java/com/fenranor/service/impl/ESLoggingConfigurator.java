/*
 * Attaches an appender to the root logback logger that ships log events to the URL under
 * cfx.logging.es.url, tagged with the host IP, instance id and cluster id. Nothing happens when
 * the configuration or the URL is absent or blank, or when an appender named ES is already
 * attached, so within a process only the first caller that gets this far attaches one.
 */
package com.fenranor.service.impl;

import ch.qos.logback.classic.LoggerContext;

import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.config.Value;
import com.fenranor.service.logback.es.ESAppender;
import com.fenranor.service.logback.es.writer.HttpBulkWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESLoggingConfigurator {
	
	private static final Logger logger = LoggerFactory.getLogger(ESLoggingConfigurator.class);
	
	private static final String ES_URL_PROPERTY_KEY = "cfx.logging.es.url";
	
	private static final String ES_APPENDER_NAME = "ES";
	
	private final ServiceDeploymentEnv serviceDeploymentEnv;
	
	public ESLoggingConfigurator(final ServiceDeploymentEnv serviceDeploymentEnv) {
		this.serviceDeploymentEnv = serviceDeploymentEnv;
	}
	
	public void configureAppender(final Configuration platformConfig, final String hostIp, final String instanceId, final String clusterId) {
		if (platformConfig == null || !platformConfig.has(ES_URL_PROPERTY_KEY)) {
			return;
		}
		final Value<String> esUrlValue = platformConfig.getValue(ES_URL_PROPERTY_KEY);
		// A value of only whitespace counts as unset; the appender gets the trimmed URL.
		if (esUrlValue == null || esUrlValue.getValue() == null || esUrlValue.getValue().trim().isEmpty()) {
			return;
		}
		final String esUrl = esUrlValue.getValue().trim();
		
		// The cast requires logback to be the SLF4J binding; any other binding makes it throw
		// ClassCastException.
		final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		final ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
		// the services of this runtime share the root logger, so it carries one ES appender, 
		// which is the one the appender state management messages address by name
		synchronized (rootLogger) {
			// The check and the attach happen under the same lock, so two services configuring at
			// once can't both attach an appender.
			if (rootLogger.getAppender(ES_APPENDER_NAME) != null) {
				logger.debug("Log appender " + ES_APPENDER_NAME + " is already attached to the root logger, not attaching another one for service instance " + instanceId);
				return;
			}
			final ESAppender esAppender = new ESAppender(new HttpBulkWriter(esUrl), hostIp, instanceId, clusterId);
			esAppender.setName(ES_APPENDER_NAME);
			esAppender.setContext(loggerContext);
			esAppender.start();
			rootLogger.addAppender(esAppender);
		}
		logger.info("Log events of service instance " + instanceId + " are shipped to " + esUrl);
	}
}
