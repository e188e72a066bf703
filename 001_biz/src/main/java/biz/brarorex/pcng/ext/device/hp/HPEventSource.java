/*
 * Exposes the WS-Eventing EventSource SOAP endpoint for HP devices, with bare parameters and
 * member-submission WS-Addressing. Each operation only writes a log line: the WS-Management Ack
 * and SubscribeOp log at error level, and SubscriptionEnd logs at debug. SubscribeOp returns null
 * rather than a SubscribeResponse. The class inherits the device lookup helpers of
 * HPAbstractService but does not call them.
 */
package biz.brarorex.pcng.ext.device.hp;

import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventSource;
import org.xmlsoap.schemas.ws._2004._08.eventing.Subscribe;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscribeResponse;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionEnd;

@WebService(
        name = "EventSource",
        targetNamespace = "http://schemas.xmlsoap.org/ws/2004/08/eventing"
)
@BindingType(
        value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/"
)
@XmlSeeAlso({ObjectFactory.class, org.xmlsoap.schemas.ws._2004._08.eventing.ObjectFactory.class, org.dmtf.schemas.wbem.wsman._1.wsman.ObjectFactory.class})
@MemberSubmissionAddressing
@SOAPBinding(
        parameterStyle = SOAPBinding.ParameterStyle.BARE
)
public class HPEventSource
        extends HPAbstractService
        implements EventSource
{
    private static final Logger logger;

    static
    {
        logger = LoggerFactory.getLogger(HPEventSource.class);
    }

    // One-way operation, so the JAX-WS runtime sends no reply message to the device.
    @Override
    @WebMethod(
            action = "http://schemas.dmtf.org/wbem/wsman/1/wsman/Ack",
            operationName = "Ack"
    )
    @Oneway
    public void ack()
    {
        logger.error("ack");
    }

    // The response is bound as the bare SubscribeResponse element in the eventing namespace, with
    // part name body.
    @Override
    @WebMethod(
            action = "http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe",
            operationName = "SubscribeOp"
    )
    @WebResult(
            name = "SubscribeResponse",
            targetNamespace = "http://schemas.xmlsoap.org/ws/2004/08/eventing",
            partName = "body"
    )
    public SubscribeResponse subscribeOp(Subscribe details)
    {
        logger.error("[HP FutureSmart] SubscribeOp");
        return null;
    }

    // Also one-way; the ending notice is only logged, and no subscription state is changed here.
    @WebMethod(
            action = "http://schemas.xmlsoap.org/ws/2004/08/eventing/SubscriptionEnd",
            operationName = "SubscriptionEnd"
    )
    @Oneway
    public void subscriptionEnd(SubscriptionEnd details)
    {
        logger.debug("[HP FutureSmart] SubscriptionEnd");
    }
}
