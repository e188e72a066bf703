package com.papercut.device.web.config;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxws.EndpointImpl;

/**
 * Creates the CXF endpoints of the SOAP services that devices call.
 */
public final class CxfEndpointConfig {

    private CxfEndpointConfig() {
    }

    /**
     * An endpoint of the given service implementation on the given bus, not yet published.
     */
    public static EndpointImpl initEndpoint(final Bus bus, final Object implementor) {
        return new EndpointImpl(bus, implementor);
    }
}
