/*
 * Exposes a WS-Eventing EventSource SOAP endpoint with member-submission addressing. Each of its
 * three operations only writes a log line. It uses none of the helpers it inherits from
 * HPAbstractService, and no subscription state is kept.
 */
package biz.brarorex.pcng.ext.device.hp;

import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.BindingType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventSource;
import org.xmlsoap.schemas.ws._2004._08.eventing.Subscribe;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscribeResponse;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionEnd;

@WebService(name="EventSource", targetNamespace="http://schemas.xmlsoap.org/ws/2004/08/eventing")
@XmlSeeAlso({org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory.class, org.xmlsoap.schemas.ws._2004._08.eventing.ObjectFactory.class, org.dmtf.schemas.wbem.wsman._1.wsman.ObjectFactory.class})
@SOAPBinding(parameterStyle=SOAPBinding.ParameterStyle.BARE)
@MemberSubmissionAddressing
@BindingType("http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPEventSource extends HPAbstractService
  implements EventSource
{
  private static final Log logger = LogFactory.getLog(HPEventSource.class);

  // As a @Oneway operation, the caller gets no reply.
  @WebMethod(operationName="Ack", action="http://schemas.dmtf.org/wbem/wsman/1/wsman/Ack")
  @Oneway
  public void ack()
  {
    // Logs at error level even though no failure occurred.
    logger.error("ack");
  }

  @WebMethod(operationName="SubscribeOp", action="http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe")
  @WebResult(name="SubscribeResponse", targetNamespace="http://schemas.xmlsoap.org/ws/2004/08/eventing", partName="body")
  public SubscribeResponse subscribeOp(Subscribe details) {
    logger.error("[HP FutureSmart] SubscribeOp");
    // The response body returned to the caller is null.
    return null;
  }

  // This is also one-way, and it is logged at debug level only.
  @WebMethod(operationName="SubscriptionEnd", action="http://schemas.xmlsoap.org/ws/2004/08/eventing/SubscriptionEnd")
  @Oneway
  public void subscriptionEnd(SubscriptionEnd details)
  {
    logger.debug("[HP FutureSmart] SubscriptionEnd");
  }
}
