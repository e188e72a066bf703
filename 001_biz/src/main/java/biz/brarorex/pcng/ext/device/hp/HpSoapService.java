package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.helper.WsClientSslConfig;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;
import com.sun.xml.ws.developer.MemberSubmissionAddressingFeature;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.soap.Name;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPHeaderElement;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;

/**
 * HpSoapService encapsulates all common SOAP client code needed to work with SOAP services on an HP FutureSmart device.
 */
public class HpSoapService<P> {

  private static final Logger logger = LoggerFactory.getLogger(HpSoapService.class);

  private static final MemberSubmissionAddressingFeature MSAF = new MemberSubmissionAddressingFeature(true, true);

  // Exposes the JAXB marshalling of WSMAN JAXB classes
  private static final JAXBContext WSMAN_JAXB_CONTEXT;
  private static final String JAX_WS_TRANSPORT_TUBE_FACTORY_NAME = TransportTubeFactory.class.getName();

  static {
    try {
      WSMAN_JAXB_CONTEXT = JAXBContext.newInstance(
          ResourceURI.class.getPackage().getName() + ":" + EndpointReferenceType.class.getPackage().getName());
    } catch (final JAXBException ex) {
      throw new ApplicationException(ex);
    }
  }

  private final Service _service; // JAX-WS service

  private final Class<P> _portClass; // Type of the port of the service

  private final String _urlScheme;
  private final String _urlHostname;
  private final int _urlPort;
  private final String _username;
  private final String _password;

  @Nullable
  @GuardedBy("this")
  private P _port; // JAX-WS client proxy for the service
  @Nullable
  @GuardedBy("this")
  private List<JAXBElement<?>> _headers;

  public HpSoapService(final Service service, final Class<P> portClass, final String urlScheme,
                       final String urlHostname,
                       final int urlPort, final String username, final String password) {
    this._service = service;
    this._portClass = portClass;
    this._urlScheme = urlScheme;
    this._urlHostname = urlHostname;
    this._urlPort = urlPort;
    this._username = username;
    this._password = password;
  }

  /**
   * Encapsulates a web service call.
   * <p/>
   * <p>It will <b>bind</b> a SOAP service port to a target device, as specified by the URL scheme, hostname and port
   * passed in to the {@link HpSoapService} constructor, and the <b>urlPath</b> passed in.</p>
   * <p/>
   * <p>Note that <b>headers</b> is for <i>any</i> SOAPHeaders that are supplied with the WS call, e.g. WSMAN headers.</p>
   *
   * @param urlPath     the urlPath for the service URI.
   * @param headers     the SOAPHeaders to be sent with the SOAP call.
   * @param serviceCall the runnable that will be executed as the service call.
   * @param <R>         the return type of the service call.
   * @return the result of the service call, which may be null.
   * @throws SetupException if the service call fails, e.g. on wrong credentials or a booting device
   */
  @Nullable
  public synchronized <R> R soapCall(final String urlPath, @Nullable final List<JAXBElement<?>> headers,
                                     final SoapOutbound.ServiceCall<R, P> serviceCall)
      throws SetupException {

    final var originalClassLoader = Thread.currentThread().getContextClassLoader();

    try {
      Thread.currentThread().setContextClassLoader(new HPClassLoader(originalClassLoader));

      final var port = getPort(); // get the service port proxy object

      // Bind to the service
      final var url = new URL(_urlScheme, _urlHostname, _urlPort, urlPath);
      final Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
      requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
      requestContext.put("com.sun.xml.ws.connect.timeout", 10000);
      requestContext.put("com.sun.xml.ws.request.timeout", 30000);

      WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider) port);

      _headers = Objects.requireNonNullElse(headers, Collections.emptyList());

      // NB: this can throw unchecked exceptions during a service call!
      return serviceCall.call(port);
    } catch (final WebServiceException ex) {
      if (StringUtils.contains(ex.getMessage(), "403")) {
        throw new SetupException("admin-credentials-wrong", ex);
      } else if (StringUtils.contains(ex.getMessage(), "404")) {
        throw new SetupException("device-booting", ex);
      } else {
        throw new SetupException(ex.getMessage(), ex);
      }
    } catch (final MalformedURLException | KeyManagementException | NoSuchAlgorithmException ex) {
      throw new SetupException(ex.getMessage(), ex);
    } finally {
      Thread.currentThread().setContextClassLoader(originalClassLoader);
    }
  }

  /**
   * Obtains a (synchronized) SOAP service port endpoint to the target device.
   *
   * @return the SOAP service port endpoint.
   */
  protected synchronized P getPort() {
    if (_port == null) {

      synchronized (_service) {
        _service.setHandlerResolver(portInfo -> ImmutableList
            .of(new ResourceSOAPHandler(), SOAPLogMessageHandler.payloadLogger()));

        _port = _service.getPort(_portClass, MSAF);
      }
      final Map<String, Object> requestContext = ((BindingProvider) _port).getRequestContext();
      requestContext.put(BindingProvider.USERNAME_PROPERTY, _username);
      requestContext.put(BindingProvider.PASSWORD_PROPERTY, _password);
      requestContext.put("com.sun.xml.ws.connect.timeout", 10000);
      requestContext.put("com.sun.xml.ws.request.timeout", 10000);
    }

    return _port;
  }

  protected synchronized List<JAXBElement<?>> getHeaders() {
    return _headers;
  }

  /**
   * Intercepts outgoing messages to add the custom headers of the current call and to remove the FaultTo header.
   */
  protected class ResourceSOAPHandler implements SOAPHandler<SOAPMessageContext> {

    @Override
    public Set<QName> getHeaders() {
      return null;
    }

    @Override
    public boolean handleMessage(final SOAPMessageContext messageContext) {
      try {
        if ((Boolean) messageContext.get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
          final var header = messageContext.getMessage().getSOAPHeader();
          final var marshaller = WSMAN_JAXB_CONTEXT.createMarshaller();
          for (final var first : HpSoapService.this.getHeaders()) {
            marshaller.marshal(first, header);
          }
        }
      } catch (JAXBException | SOAPException ex) {
        logger.error(ex.toString(), ex);
      } catch (RuntimeException re) {
        logger.error("Error adding custom headers to SOAP message: {}", re.getMessage(), re);
        throw re;
      }

      // look for FaultTo and remove it if it is present
      try {
        final SOAPEnvelope envelope = messageContext.getMessage().getSOAPPart().getEnvelope();
        final SOAPHeader soapHeader = envelope.getHeader();
        if (soapHeader == null) {
          return true;
        }

        final Iterator<SOAPHeaderElement> headerIterator = soapHeader.examineAllHeaderElements();

        while (headerIterator.hasNext()) {
          final SOAPHeaderElement headerElement = headerIterator.next();
          final Name name = headerElement.getElementName();
          final String localName = name.getLocalName();

          if (localName.equals("FaultTo")) {
            logger.debug("[HP FutureSmart] Removing FaultTo element...");
            headerElement.detachNode();
            break;
          }
        }
      } catch (final SOAPException e) {
        logger.error("[HP FutureSmart] SOAP exception processing request message:", e);
      }
      return true;
    }

    @Override
    public boolean handleFault(final SOAPMessageContext messageContext) {
      return true;
    }

    @Override
    public void close(final MessageContext context) {

    }

  }

  protected static class HPClassLoader extends ClassLoader {

    private final ClassLoader _originalClassLoader;

    HPClassLoader(final ClassLoader oldClassLoader) {
      _originalClassLoader = oldClassLoader;
    }

    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
      if (StringUtils.endsWith(name, JAX_WS_TRANSPORT_TUBE_FACTORY_NAME)) {
        // Serve the bundled SPI configuration for the JAX-WS transport tube factory instead
        final var resource = HpSoapService.class.getResource(JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
        Preconditions.checkNotNull(resource, "Custom SPI configuration for JAX-WS not found: "
            + JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
        return Collections.enumeration(Collections.singletonList(resource));
      } else {
        return super.getResources(name);
      }
    }

    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
      // Delegates all class loading to the original class loader
      return _originalClassLoader.loadClass(name);
    }
  }
}
