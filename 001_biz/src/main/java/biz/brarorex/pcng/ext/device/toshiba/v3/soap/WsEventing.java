/*
 * Shared constants for building WS-Eventing SOAP subscriptions: the push delivery mode and
 * Subscribe action URIs, the Identifier header name, and a JAXB object factory.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import javax.xml.namespace.QName;

import org.xmlsoap.schemas.ws._2004._08.eventing.ObjectFactory;

public final class WsEventing {
    static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/eventing";

    static final String PUSH_MODE =
            NAMESPACE + "/DeliveryModes/Push";
    static final String SUBSCRIBE_ACTION =
            NAMESPACE + "/Subscribe";

    static final QName CORRELATION_HEADER_QNAME =
            new QName(NAMESPACE, "Identifier");

    /**
     * One factory instance is shared by every user of this class.
     */
    static final ObjectFactory OBJECT_FACTORY =
            new ObjectFactory();

    private WsEventing() {
    }
}
