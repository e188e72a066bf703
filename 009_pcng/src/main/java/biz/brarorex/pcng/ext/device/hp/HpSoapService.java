/*
 * Sends SOAP requests to a device through one JAX-WS port per instance, created lazily, with
 * WS-Addressing switched on and HTTP credentials and timeouts fixed on that port. Each soapCall
 * points the port at the scheme, host, port and given path, stores the caller's headers in a
 * shared field and then runs the supplied call. On the way out, the inner handler reads that field
 * and marshals each stored header into the SOAP header, so the headers must be set before the call
 * runs. soapCall, getPort and getHeaders all lock this instance.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.collect.ImmutableList;
import com.sun.xml.ws.developer.MemberSubmissionAddressingFeature;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;

/**
 * Helper for building or working with SOAP requests.
 */
public class HpSoapService<PortType> {
  private static final Log logger = LogFactory.getLog(HpSoapService.class);

  /**
   * Enables and requires WS-Addressing, in the member submission variant, on the port created in
   * getPort.
   */
  private static final MemberSubmissionAddressingFeature MSAF = new MemberSubmissionAddressingFeature(true, true);
  
  /**
   * Built once from two JAXB packages joined by a colon, as a JAXB context path; the handler
   * creates a fresh marshaller from it for each outbound message.
   */
  private static final JAXBContext WSMAN_JAXB_CONTEXT;
  static {
    try {
      WSMAN_JAXB_CONTEXT = JAXBContext.newInstance(
          ResourceURI.class.getPackage().getName()
              + ":"
              + EndpointReferenceType.class.getPackage().getName());
    } catch (JAXBException ex) {
      // A failure here stops this class from loading, so no instance can be created.
      throw new ApplicationException(ex);
    }
  }

  private final Service _service;
  private final Class<PortType> _portClass;
  private final String _urlScheme;
  private final String _urlHostname;
  private final int _urlPort;
  private final String _username;
  private final String _password;

  /**
   * Created on the first getPort call and reused for every later call.
   */
  @GuardedBy("this")
  @CheckForNull
  private PortType _port;

  /**
   * Headers for the call in progress; set by soapCall and read by the handler while the message is
   * being sent.
   */
  @GuardedBy("this")
  @Nullable
  private List<JAXBElement<? extends Object>> _headers;

  public HpSoapService(
      Service service,
      Class<PortType> portClass,
      String urlScheme,
      String urlHostname,
      int urlPort,
      String username,
      String password) {
    _service = service;
    _portClass = portClass;
    _urlScheme = urlScheme;
    _urlHostname = urlHostname;
    _urlPort = urlPort;
    _username = username;
    _password = password;
  }

  /**
   * Call a SOAP service with headers. Web service errors are turned into a
   * SetupException.
   * 
   * @param <ReturnType>
   *          The return type of the service call.
   * @param urlPath
   *          The path of the SOAP service endpoint on the device.
   * @param headers
   *          Optional soap headers.
   * @param serviceCall
   *          The service call method.
   * 
   * @throws SetupException
   *           If the call fails or the endpoint URL is malformed.
   */
  @CheckForNull
  public synchronized <ReturnType extends Object> ReturnType soapCall(
      String urlPath,
      @Nullable List<JAXBElement<? extends Object>> headers,
      SoapOutbound.ServiceCall<ReturnType, PortType> serviceCall) throws SetupException {
    try {
      PortType port = getPort();
      URL url = new URL(_urlScheme, _urlHostname, _urlPort, urlPath);
      Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
      requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
      // A null list becomes an empty one, so the handler's loop adds nothing.
      if(headers == null) {
        this._headers = Collections.emptyList();
      } else {
        this._headers = headers;
      }
      return serviceCall.call(port);
    } catch(WebServiceException ex) {
      // The status is recognised only by its digits appearing in the message text; a message
      // holding both 403 and 404 is reported as wrong credentials.
      if(StringUtils.contains(ex.getMessage(), "403")) {
        throw new SetupException("admin-credentials-wrong", ex);
      } else if(StringUtils.contains(ex.getMessage(), "404")) {
        throw new SetupException("device-booting", ex);
      } else {
        throw new SetupException(ex.getMessage(), ex);
      }
    } catch(MalformedURLException ex) {
      throw new SetupException(ex.getMessage(), ex);
    }
  }

  protected synchronized PortType getPort() {
    PortType port = _port;
    // The resolver is set before the port is requested so that the new port's handler chain
    // includes ResourceSOAPHandler.
    if(port == null) {
      _service.setHandlerResolver(
          new HandlerResolver() {
            @Override
            public List<Handler> getHandlerChain(PortInfo portInfo) {
              return ImmutableList.<Handler> of(new ResourceSOAPHandler());
            }
          });
      port = _service.getPort(_portClass, MSAF);

      Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
      requestContext.put(BindingProvider.USERNAME_PROPERTY, _username);
      requestContext.put(BindingProvider.PASSWORD_PROPERTY, _password);
      // Connect and request timeouts of 10000 ms for the JAX-WS reference implementation; these
      // settings and the credentials stay on the cached port for all calls.
      requestContext.put("com.sun.xml.ws.connect.timeout", 10000);
      requestContext.put("com.sun.xml.ws.request.timeout", 10000);
      
      _port = port;
    }
    return port;
  }

  protected synchronized List<JAXBElement<? extends Object>> getHeaders() {
    return _headers;
  }
  
  protected class ResourceSOAPHandler implements SOAPHandler<SOAPMessageContext> {
    @Override
    public Set<QName> getHeaders() {
      return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext messageContext) {
      try {
        Boolean outbound = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        // Only outbound requests get headers; responses pass through untouched.
        if(outbound) {
          SOAPHeader header = messageContext.getMessage().getSOAPHeader();
          Marshaller marshaller = WSMAN_JAXB_CONTEXT.createMarshaller();
          for (JAXBElement<? extends Object> wsManHeader : HpSoapService.this.getHeaders()) {
            marshaller.marshal(wsManHeader, header);
          }
        }
      } catch (JAXBException ex) {
        // Marshalling or SOAP errors are only logged and the message is still sent, possibly
        // missing some headers; runtime errors are logged and rethrown.
        logger.error(ex, ex);
      } catch (SOAPException ex) {
        logger.error(ex, ex);
      } catch (RuntimeException re) {
        logger.error("Error adding custom headers to SOAP message: " + re.getMessage(), re);
        throw re;
      }
      // Returning true lets the handler chain and the send continue.
      return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext messageContext) {
      return true;
    }

    @Override
    public void close(MessageContext messageContext) {
    }
  }
}
