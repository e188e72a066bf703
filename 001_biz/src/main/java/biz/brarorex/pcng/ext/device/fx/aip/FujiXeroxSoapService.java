package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.SetupException;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.helper.WsClientSslConfig;

import jakarta.jws.WebMethod;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Base class used by other Apeos SOAP service classes.
 *
 * @param <PortType> the type of the SOAP port
 */

@SuppressWarnings("SameParameterValue")
abstract class FujiXeroxSoapService<PortType> {

    private static final Logger logger                = LoggerFactory.getLogger(FujiXeroxSoapService.class);
    private static final int    CONNECT_TIMEOUT = 30 * 1000; // 30 secs
    private static final int    READ_TIMEOUT = 30 * 1000; // 30 secs

    private final PortType _portType;
    private final URI      _uri;
    private final String   _username;
    private final String   _password;


    FujiXeroxSoapService(final PortType portType, final URI uri) {
        this(portType, uri, null, null);
    }


    FujiXeroxSoapService(final PortType portType, final URI uri, final String username, String password) {
        this._portType = proxyPortType(portType);
        this._uri = uri;
        this._username = username;
        this._password = password;
    }

    PortType getPortType() {
        return _portType;
    }


    private PortType proxyPortType(final PortType portType) {
        PortType proxied = portType;
        proxied = proxyForPortType(proxied, new WebMethodAnnotationInvocationHandler<PortType>(proxied));
        proxied = proxyForPortType(proxied, new LoggingInvocationHandler<PortType>(proxied));
        try {
            WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider)portType);
        }
        catch (KeyManagementException | NoSuchAlgorithmException ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
        return proxied;
    }


    /**
     * Creates a proxied port with the specified invocation handler
     *
     * @param <PortType> the generic port type
     * @param portType   the instance of the port type to proxy
     * @param handler    the invocation handler to use
     *
     * @return the proxied instance
     */
    @SuppressWarnings("unchecked")
    private static <PortType> PortType proxyForPortType(final PortType portType, final InvocationHandler handler) {
        return (PortType)Proxy.newProxyInstance(
                portType.getClass().getClassLoader(),
                portType.getClass().getInterfaces(),
                handler);
    }


    /**
     * Returns an instance of a URI for the specified scheme, hostname, port and path.
     *
     * @param scheme   the scheme
     * @param hostname the host name (or IPv* address)
     * @param port     the port number, or -1 for default
     * @param portPath the port path
     *
     * @return a URI instance
     */
    static URI getPortUri(final String scheme, final String hostname, final int port, final String portPath) {
        return UriBuilder.fromPath(portPath).scheme(scheme).host(hostname).port(port).build();
    }


    /**
     * Invokes a service call on the port, using the configured endpoint, timeouts and credentials.
     * <p>
     * We capture the SOAPAction header, if present, and log it in the log message.</p>
     *
     * @param <ReturnType>   the return type
     * @param serviceCall    a ServiceCall instance
     * @param extraHandlers  zero or more extra handlers that may be set
     *
     * @return whatever the ServiceCall returns as its ReturnType
     *
     * @throws SetupException if the service call fails for any reason
     */
    synchronized <ReturnType> ReturnType callService(final ServiceCall<ReturnType, PortType> serviceCall,
                                                     final Handler<?>... extraHandlers) throws SetupException {
        final BindingProvider bindingProvider = (BindingProvider)_portType;
        final Map<String, Object> requestContext = bindingProvider.getRequestContext();

        String soapAction = (String)requestContext.get(BindingProvider.SOAPACTION_URI_PROPERTY);

        try {

            // use the given URI, unchanged
            // the SOAPActionMessageHandler can override a SOAPAction header IF present
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, _uri.toString());

            // A JAX-WS RI extension, used to limit the amount of time a client will try
            // to connect to a server.
            requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);

            requestContext.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.connect.timeout", CONNECT_TIMEOUT);

            requestContext.put("com.sun.xml.internal.ws.request.timeout", READ_TIMEOUT);

            // set the credentials
            requestContext.put(BindingProvider.USERNAME_PROPERTY, _username);
            requestContext.put(BindingProvider.PASSWORD_PROPERTY, _password);

            // capture the HTTP request headers
            final Map<String, List<String> > requestHeaders = new HashMap<>();
            requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, requestHeaders);

            logger.debug("Invoke SOAP service: {}, SOAPAction: {}", _uri, soapAction);

            return callService(bindingProvider, serviceCall, extraHandlers);
        }
        catch (Exception ex) {

            soapAction = Optional.ofNullable(soapAction).orElse(
                    (String)requestContext.get(BindingProvider.SOAPACTION_URI_PROPERTY));

            logger
                    .error("Error after invoking: '{}' on {}, error: {}", soapAction, _uri,
                            String.valueOf(Throwables.getRootCause(ex)));

            throw new SetupException(
                    "Failed to invoke SOAP operation: " + soapAction + " on: " + _uri + ", error: " + ex,
                    ex);
        }
    }


    private <ReturnType> ReturnType callService(final BindingProvider bindingProvider,
                                                final ServiceCall<ReturnType, PortType> serviceCall,
                                                final Handler<?>... extraHandlers) throws SetupException {
        if (extraHandlers.length > 0) {
            final List<Handler> handlers = ImmutableList.copyOf(bindingProvider.getBinding().getHandlerChain());
            try {
                bindingProvider.getBinding()
                        .setHandlerChain(Lists.newArrayList(Iterables.concat(handlers, Arrays.asList(extraHandlers))));

                return serviceCall.serviceCall(_portType);
            }
            finally {
                bindingProvider.getBinding().setHandlerChain(handlers);
            }
        }
        else {
            return serviceCall.serviceCall(_portType);
        }
    }

    /**
     * Resolves the handler chain: SOAPAction header override and SOAP payload logging
     */
    static final HandlerResolver           HANDLER_RESOLVER  = portInfo -> {
        return ImmutableList.of(new SOAPActionMessageHandler(), SOAPLogMessageHandler.payloadLogger());
    };

    /**
     * A service call interface.
     *
     * @param <ReturnType> the return type of the service call (could be null)
     * @param <PortType>   the type of port on which the service call will be made
     */
    interface ServiceCall<ReturnType, PortType> {

        @Nullable
        ReturnType serviceCall(PortType portType) throws SetupException;

    }

    /**
     * A proxy (binding) around a Port used to log each invocation with its arguments, result exception
     * and duration. Usually with JAX-WS, it would simply log <em>Client out contents</em>,
     * which is not useful.
     *
     * @param <T> Generic class of the port's type
     */
    static class LoggingInvocationHandler<T> implements InvocationHandler {
        final T _decorated;


        LoggingInvocationHandler(final T decorated) {_decorated = decorated;}


        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final String packageName = method.getDeclaringClass().getPackage().getName();
            if (packageName.startsWith("javax.") || packageName.startsWith("jakarta.")) {
                // not interested, let it pass by
                return method.invoke(_decorated, args);
            }
            else {
                // log the invocation and how long it took
                final StringBuilder sb = new StringBuilder();
                final Stopwatch sw = Stopwatch.createStarted();
                try {
                    sb.append(method.getDeclaringClass().getSimpleName())
                            .append('#')
                            .append(method.getName())
                            .append('(')
                            .append(Arrays.toString(args))
                            .append(')');
                    return method.invoke(_decorated, args);
                }
                catch (final InvocationTargetException ex) {
                    sb.append(" -> ").append(ex.getTargetException());
                    throw ex.getTargetException();
                }
                finally {
                    sb.append(" Took: ").append(sw.elapsed(TimeUnit.MILLISECONDS)).append(" ms");
                    logger.debug(sb.toString());
                }
            }
        }
    }

    /**
     * Checks for WebMethod annotations and amend the "jakarta.xml.ws.soap.http.soapaction.uri"
     * request context property to respect the annotation
     *
     * @param <T> Generic class of the port's type
     */
    static class WebMethodAnnotationInvocationHandler<T> implements InvocationHandler {
        final T _decorated;


        WebMethodAnnotationInvocationHandler(final T decorated) {_decorated = decorated;}


        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // is there a 'action' URI in the @WebMethod position?
            String action = null;
            for (final Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof WebMethod) {
                    action = ((WebMethod)annotation).action();
                    break;
                }
            }
            if (action != null) {
                logger.debug("Set SOAPAction URI property using @WebMethod annotation to {}", action);
                final Map<String, Object> requestContext = ((BindingProvider)_decorated).getRequestContext();
                requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, action);

                // also force the SOAPAction to be used
                requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
            }
            try {
                return method.invoke(_decorated, args);
            }
            catch (final InvocationTargetException ex) {
                throw ex.getTargetException();
            }
        }
    }

    static class SOAPActionMessageHandler implements SOAPHandler<SOAPMessageContext> {
        @Override
        public boolean handleMessage(final SOAPMessageContext context) {
            final Boolean isOutbound = (Boolean)context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            if (isOutbound) {
                try {

                    Node payload = context.getMessage().getSOAPPart().getEnvelope().getBody().getFirstChild();
                    if (payload != null) {
                        Map<String, List<String>> headers = (Map)context.get(MessageContext.HTTP_REQUEST_HEADERS);

                        List<String>
                                soapActionHeader =
                                MoreObjects.firstNonNull(headers.get("SOAPAction"), Collections.<String>emptyList());

                        final String soapActionHeaderValue = soapActionHeader.isEmpty() ? null : soapActionHeader.getFirst();

                        final String soapAction = String.format("%s#%s", payload.getNamespaceURI(), payload.getLocalName());

                        if (!StringUtils.equals(soapAction, soapActionHeaderValue)) {
                            logger.debug("Override SOAPAction {} to {}", soapActionHeaderValue, soapAction);
                            headers.put("SOAPAction", Collections.singletonList(soapAction));
                        }
                    }

                }
                catch (SOAPException e) {
                    logger.error("Failed to handle SOAP message", e);
                }
            }

            return true;
        }

        @Override
        public boolean handleFault(final SOAPMessageContext soapMessageContext) {
            return true;
        }


        @Override
        public void close(final MessageContext messageContext) { }

        @Override
        public Set<QName> getHeaders() { return null; }
    }


}
