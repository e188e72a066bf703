/*
 * Logs each SOAP message passing through a JAX-WS service at debug level, optionally rewriting it
 * with a compiled XSL stylesheet first. The static factories build a handler, and attach installs
 * one in a service by wrapping the service's existing handler resolver, so this handler runs after
 * any handlers already configured. Each message and fault goes through log, which returns early
 * unless debug is on. It then calls format, which writes either the raw message or the transformed
 * SOAP part to a string.
 */
package com.papercut.server.lang.ext.device;

import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-WS handler that logs the SOAP messages sent to and received from a device at debug level. A "styled" logger
 * first transforms each message with an XSL stylesheet, e.g. to mask passwords and card numbers.
 */
public class SOAPLogMessageHandler implements SOAPHandler<SOAPMessageContext> {
    private static final Logger defaultLogger = LoggerFactory.getLogger(SOAPLogMessageHandler.class);

    private final Logger _logger;
    @Nullable
    private final Templates _stylesheet;

    /**
     * Private, so handlers come only from the factories; a null stylesheet means raw logging.
     */
    private SOAPLogMessageHandler(Logger logger, @Nullable Templates stylesheet) {
        _logger = logger;
        _stylesheet = stylesheet;
    }

    /**
     * @return a handler logging messages as they are
     */
    public static SOAPLogMessageHandler payloadLogger() {
        return new SOAPLogMessageHandler(defaultLogger, null);
    }

    /**
     * @param stylesheet the XSL stylesheet applied to each message before it is logged; null logs messages as they
     *                   are
     */
    public static SOAPLogMessageHandler payloadLogger(@Nullable InputStream stylesheet) {
        return new SOAPLogMessageHandler(defaultLogger, loadStylesheet(stylesheet));
    }

    /**
     * Adds a payload logger to the handler chain of every port of the service. Messages are logged under the logger
     * of the service class.
     */
    public static <T extends Service> T attachPayloadLogger(T service, Class<T> serviceClass) {
        // Uses the given class for the logger name and applies no stylesheet.
        return attach(service, new SOAPLogMessageHandler(LoggerFactory.getLogger(serviceClass), null));
    }

    /**
     * As {@link #attachPayloadLogger} with a stylesheet applied before logging.
     */
    public static <T extends Service> T attachStyledPayloadLogger(T service, Supplier<InputStream> stylesheet) {
        // The supplier is read once, here. loadStylesheet closes the stream it gives, and a
        // stylesheet that fails to load leaves the handler logging unstyled.
        return attach(service,
                new SOAPLogMessageHandler(LoggerFactory.getLogger(service.getClass()), loadStylesheet(stylesheet.get())));
    }

    @SuppressWarnings("rawtypes")
    private static <T extends Service> T attach(T service, SOAPLogMessageHandler handler) {
        final HandlerResolver previous = service.getHandlerResolver();
        // The resolver is asked once per port; every port gets a new list, but all of them share
        // this one handler instance.
        service.setHandlerResolver(portInfo -> {
            final List<Handler> chain = new ArrayList<>();
            if (previous != null) {
                // Earlier handlers keep their order and this one goes last, so calling attach
                // twice adds two loggers.
                chain.addAll(previous.getHandlerChain(portInfo));
            }
            chain.add(handler);
            return chain;
        });
        return service;
    }

    @Nullable
    private static Templates loadStylesheet(@Nullable InputStream stylesheet) {
        if (stylesheet == null) {
            return null;
        }
        try (InputStream in = stylesheet) {
            final TransformerFactory factory = TransformerFactory.newInstance();
            // Turns on the JAXP secure-processing feature for stylesheet compilation; the caller's
            // stream is closed whether or not compiling succeeds.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newTemplates(new StreamSource(in));
        } catch (Exception e) {
            defaultLogger.warn("Unable to load SOAP payload logger stylesheet, logging messages unstyled: {}",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        log(context, false);
        // Returning true lets the message continue along the handler chain.
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        log(context, true);
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }

    private void log(SOAPMessageContext context, boolean fault) {
        // Checked first, so messages are not serialized when nothing would be written.
        if (!_logger.isDebugEnabled()) {
            return;
        }
        // A missing direction property counts as inbound.
        final boolean outbound = Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY));
        try {
            _logger.debug("SOAP {} {}: {}", outbound ? "outbound" : "inbound", fault ? "fault" : "message",
                    format(context.getMessage()));
        } catch (Exception e) {
            _logger.debug("Unable to log SOAP message", e);
        }
    }

    private String format(SOAPMessage message) throws Exception {
        if (_stylesheet == null) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
        final StringWriter writer = new StringWriter();
        // A new Transformer is made for each message because the compiled Templates can be shared,
        // but one Transformer must not be used by two threads at once.
        _stylesheet.newTransformer().transform(new DOMSource(message.getSOAPPart()), new StreamResult(writer));
        return writer.toString();
    }
}
