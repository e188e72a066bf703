/*
 * Builds WS-Addressing SOAP headers and adjusts request-context timeouts on JAX-WS ports.
 * addressingHeaders wraps each value in a JAXBElement from the shared ObjectFactory and returns an
 * array that applyOutboundHeaders sets on a port. setTimeout saves the current connect and request
 * timeouts under ".original" keys in the port's request context before overwriting them, and
 * resetTimeout copies them back, so the two are meant to be called as a pair around a call. Every
 * port argument is cast to WSBindingProvider, so passing anything else throws ClassCastException.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.sun.xml.ws.developer.WSBindingProvider;

import jakarta.xml.bind.JAXBElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory;
import org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ToType;

public final class JaxWsUtils {
	/**
	 * The ReplyTo address added to every header set, marking the reply as going back on the
	 * anonymous role.
	 */
	private static final String EVENTING_ANONYMOUS_ROLE =
			"http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
	private static final ObjectFactory ADDRESSING_OBJECT_FACTORY = new ObjectFactory();

	private JaxWsUtils() { }

	/**
	 * Produces a fresh random identifier in "urn:uuid:<uuid>" form; addressingHeaders uses it as
	 * the MessageID, so each header set gets a new one.
	 */
	static String generateId() {
		return "urn:uuid:" + UUID.randomUUID();
	}

	static ToType toType(final String address) {
		ToType addressElem = new ToType();
		addressElem.setValue(address);
		return addressElem;
	}

	/**
	 * Despite its name this returns a MessageIdType; it is also used to wrap the Action value and
	 * the ReplyTo/From address.
	 */
	static MessageIdType uri(final String address) {
		MessageIdType addressElem = new MessageIdType();
		addressElem.setValue(address);
		return addressElem;
	}

	static ReplyToType reference(final String address) {
		ReplyToType ref = new ReplyToType();
		ref.setAddress(uri(address));
		return ref;
	}

	static Object[] addressingHeaders(final String action, final String from, final URI to) {
		List<JAXBElement<?>> headers = new ArrayList<>();
		if (action != null) {
			headers.add(ADDRESSING_OBJECT_FACTORY.createAction(uri(action)));
		}
		if (from != null) {
			headers.add(ADDRESSING_OBJECT_FACTORY.createFrom(reference(from)));
		}
		headers.add(ADDRESSING_OBJECT_FACTORY.createMessageID(uri(generateId())));
		headers.add(ADDRESSING_OBJECT_FACTORY.createReplyTo(reference(EVENTING_ANONYMOUS_ROLE)));
		if (to != null) {
			String toWithoutPath = to.resolve("/").toString();
			headers.add(ADDRESSING_OBJECT_FACTORY.createTo(toType(toWithoutPath)));
		}
		return headers.toArray();
	}

	/**
	 * Replaces the port's outbound headers with the given elements, typically the array from
	 * addressingHeaders.
	 */
	static void applyOutboundHeaders(final Object port, final Object... os) {
		WSBindingProvider bp = (WSBindingProvider) port;
		bp.setOutboundHeaders(os);
	}

	// Keeps the previous timeouts under ".original" keys so resetTimeout can restore them
	static void setTimeout(final Object port, final int timeoutMillis) {
		WSBindingProvider bp = (WSBindingProvider) port;
		// The originals are saved before the new value is put; two calls without a reset in
		// between save the first call's timeout as the "original".
		copy(bp, JAXWSProperties.CONNECT_TIMEOUT, JAXWSProperties.CONNECT_TIMEOUT + ".original");
		copy(bp, JAXWSProperties.REQUEST_TIMEOUT, JAXWSProperties.REQUEST_TIMEOUT + ".original");
		put(bp, JAXWSProperties.CONNECT_TIMEOUT, timeoutMillis);
		put(bp, JAXWSProperties.REQUEST_TIMEOUT, timeoutMillis);
	}

	/**
	 * Copies back whatever setTimeout saved, so it only restores meaningful values after
	 * setTimeout has run on the same port.
	 */
	static void resetTimeout(final Object port) {
		WSBindingProvider bp = (WSBindingProvider) port;
		copy(bp, JAXWSProperties.CONNECT_TIMEOUT + ".original", JAXWSProperties.CONNECT_TIMEOUT);
		copy(bp, JAXWSProperties.REQUEST_TIMEOUT + ".original", JAXWSProperties.REQUEST_TIMEOUT);
	}

	private static Object get(final WSBindingProvider bp, final String property) {
		return bp.getRequestContext().get(property);
	}

	private static Object put(final WSBindingProvider bp, final String property, final Object value) {
		return bp.getRequestContext().put(property, value);
	}

	/**
	 * Returns the value previously held by the target key, as Map.put does.
	 */
	private static Object copy(final WSBindingProvider bp, final String fromProperty, final String toProperty) {
		return put(bp, toProperty, get(bp, fromProperty));
	}

}
