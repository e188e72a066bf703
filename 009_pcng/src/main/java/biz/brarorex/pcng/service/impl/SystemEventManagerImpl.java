/*
 * Publishes system events through the Spring ApplicationContext handed to it as an
 * ApplicationContextAware bean, rejecting null events and rethrowing any publishing failure as an
 * ApplicationException.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.SystemEventManager;
import biz.brarorex.pcng.util.ApplicationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implementation of SystemEventManager using spring publish/event messaging.
 * 
 */
public class SystemEventManagerImpl implements SystemEventManager, ApplicationContextAware
{
    private final static Log logger = LogFactory.getLog(SystemEventManagerImpl.class);
    
    private ApplicationContext _ctx;
    

    /**
     * A null event is rejected before the context is touched. Any exception from publishEvent is
     * logged with its message only and rethrown wrapped.
     */
    public void publishEvent(SystemEvent event)
    {
        if (event == null)
        {
            throw new IllegalArgumentException("event cannot be null");
        }
        
        try
        {
            _ctx.publishEvent(event);
        }
        catch (Exception e)
        {
            logger.error("Error publishing event: " + event + ". " + e.getMessage());
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    /**
     * Spring calls this when the bean is set up, and publishEvent relies on it having been called
     * first.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this._ctx = applicationContext;     
    }
}
