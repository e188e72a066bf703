/*
 * Publishes system events through the Spring application context that the container injects via
 * setApplicationContext. That injection must happen before either publish method is called.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.SystemEventManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.service.ApplicationLogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SystemEventManagerImpl implements SystemEventManager, ApplicationContextAware {
	
	private final static Logger logger = LoggerFactory.getLogger(SystemEventManagerImpl.class);

	private ApplicationContext _ctx;

	@Override
	public void publishEvent(SystemEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event cannot be null");
		}
		
		try {
			// Listener failures are logged and rethrown as ApplicationException, with the original
			// kept as the cause.
			_ctx.publishEvent(event);
		} catch (Exception e) {
			logger.error("Error publishing event: {}. {}", event, e.getMessage());
			throw new ApplicationException(e.getMessage(), e);
		}
	}
	
	public void publishEvent(ApplicationLogEvent event) {
		// Unlike the SystemEvent overload, this one has no null check and lets exceptions
		// propagate unwrapped.
		_ctx.publishEvent(event);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		_ctx = applicationContext;
	}
}
