/*
 * Builds WS-Addressing SOAP headers and adjusts the request context of JAX-WS ports, which are
 * passed in as plain objects and cast to WSBindingProvider. addressingHeaders produces the header
 * elements that applyOutboundHeaders then attaches to a port. setTimeout saves the current connect
 * and request timeouts under ".original" keys before overwriting them, and resetTimeout copies the
 * saved values back. Calls must therefore alternate on a port: two setTimeout calls without a
 * reset in between save the first timeout as the "original", and that value is what gets restored.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.sun.xml.ws.developer.WSBindingProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBElement;

import org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory;

public final class JaxWsUtils {

    private static final String EVENTING_ANONYMOUS_ROLE = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    private static final ObjectFactory ADDRESSING_OBJECT_FACTORY = new ObjectFactory();

    private JaxWsUtils() {
    }

    static String generateId() {
        // Each call yields a new random id with the "urn:uuid:" prefix, so every message built
        // from these headers gets its own MessageID.
        return "urn:uuid:" + UUID.randomUUID().toString();
    }

    static AttributedURI uri(final String address) {
        AttributedURI addressElem = new AttributedURI();
        addressElem.setValue(address);
        return addressElem;
    }

    static EndpointReferenceType reference(final String address) {
        EndpointReferenceType ref = new EndpointReferenceType();
        ref.setAddress(uri(address));
        return ref;
    }

    /**
     * Headers are added in the order Action, From, MessageID, ReplyTo, To. A null action, from or
     * to leaves that header out. A fresh MessageID is generated on every call.
     */
    static Object[] addressingHeaders(final String action, final String from, final URI to) {
        List<JAXBElement> headers = new ArrayList<>();
        if (action != null) {
            headers.add(ADDRESSING_OBJECT_FACTORY.createAction(uri(action)));
        }
        if (from != null) {
            headers.add(ADDRESSING_OBJECT_FACTORY.createFrom(reference(from)));
        }
        headers.add(ADDRESSING_OBJECT_FACTORY.createMessageID(uri(generateId())));
        // ReplyTo is always the anonymous role address, whatever the caller passes.
        headers.add(ADDRESSING_OBJECT_FACTORY.createReplyTo(reference(EVENTING_ANONYMOUS_ROLE)));
        if (to != null) {
            String toWithoutPath = to.resolve("/").toString();
            headers.add(ADDRESSING_OBJECT_FACTORY.createTo(uri(toWithoutPath)));
        }
        return headers.toArray();
    }

    static void applyOutboundHeaders(final Object port, final Object... os) {
        // Throws ClassCastException if the port is not a WSBindingProvider.
        WSBindingProvider bp = (WSBindingProvider) port;
        bp.setOutboundHeaders(os);
    }

    static void setTimeout(final Object port, final int timeoutMillis) {
        WSBindingProvider bp = (WSBindingProvider) port;

        // The current values must be saved before the puts below, or resetTimeout has nothing to
        // restore; an unset timeout is saved, and later restored, as null.
        copy(bp, "com.sun.xml.ws.connect.timeout", "com.sun.xml.ws.connect.timeout.original");
        copy(bp, "com.sun.xml.ws.request.timeout", "com.sun.xml.ws.request.timeout.original");

        put(bp, "com.sun.xml.ws.connect.timeout", timeoutMillis);
        put(bp, "com.sun.xml.ws.request.timeout", timeoutMillis);
    }

    static void resetTimeout(final Object port) {
        WSBindingProvider bp = (WSBindingProvider) port;

        copy(bp, "com.sun.xml.ws.connect.timeout.original", "com.sun.xml.ws.connect.timeout");
        copy(bp, "com.sun.xml.ws.request.timeout.original", "com.sun.xml.ws.request.timeout");
    }

    private static Object get(final WSBindingProvider bp, final String property) {
        return bp.getRequestContext().get(property);
    }

    private static Object put(final WSBindingProvider bp, final String property, final Object value) {
        return bp.getRequestContext().put(property, value);
    }

    /**
     * Returns the value previously held under toProperty.
     */
    private static Object copy(final WSBindingProvider bp, final String fromProperty, final String toProperty) {
        return put(bp, toProperty, get(bp, fromProperty));
    }
}
