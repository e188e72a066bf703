/*
 * Ties an EventHandler's OSGi registration to the Resource life cycle. Obtaining registers the
 * handler with a topic property, and Resource keeps the returned ServiceRegistration as _value.
 * Releasing unregisters that registration.
 */
package biz.brarorex.samsung.util;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Registers an OSGi event handler for one topic (wildcards allowed) when obtained and unregisters
 * it when released.
 */
public class OsgiEventHandler extends Resource<ServiceRegistration<EventHandler>> {

    private final BundleContext _bundleContext;
    private final String _topic;
    private final EventHandler _handler;

    public OsgiEventHandler(BundleContext bundleContext, String topic, EventHandler handler) {
        super("event handler " + topic);
        _bundleContext = bundleContext;
        _topic = topic;
        _handler = handler;
    }

    @Override
    protected ServiceRegistration<EventHandler> obtainImpl() {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // The topic goes in as a one-element String array under EVENT_TOPIC, the property the OSGi
        // Event Admin reads to pick handlers.
        props.put(EventConstants.EVENT_TOPIC, new String[] {_topic});
        return _bundleContext.registerService(EventHandler.class, _handler, props);
    }

    @Override
    protected void releaseImpl() {
        // Resource.release calls this only when _value is non-null, so a registration always
        // exists here.
        _value.unregister();
    }
}
