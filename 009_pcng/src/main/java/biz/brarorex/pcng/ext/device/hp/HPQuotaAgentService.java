/*
 * Receives quota-data events that HP devices push as a one-way SOAP operation and does nothing
 * with them beyond logging. The event is inspected only when debug logging is enabled. It then
 * tries to pull the quota payload from the first nested payload element and writes the event id,
 * category, description and a reflective dump of that payload.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.ObjectUtils;

import com.hp.schemas.imaging.con.events._2007._07._09.Event;
import com.hp.schemas.imaging.con.security._2009._02._11.ObjectFactory;
import com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.IQuotaAgentService;
import com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaDataEventPayload;
import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import javax.jws.HandlerChain;
import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.BindingType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MemberSubmissionAddressing
@WebService(name = "IQuotaAgentService", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10")
@HandlerChain(file = "HPSOAPHandlers.xml")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso( { ObjectFactory.class, com.hp.schemas.imaging.con.dictionaries._2008._10._10.ObjectFactory.class,
               com.hp.schemas.imaging.con.events._2007._07._09.ObjectFactory.class, com.hp.schemas.imaging.con.dictionaries._2009._04._06.ObjectFactory.class,
               com.hp.schemas.imaging.con.bsi._2008._01._21.ObjectFactory.class, org.xmlsoap.schemas.wsdl.ObjectFactory.class,
               com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.ObjectFactory.class, com.hp.schemas.imaging.con.dictionaries._1.ObjectFactory.class,
               com.hp.schemas.imaging.con.pwg.sm._1.ObjectFactory.class, com.hp.schemas.imaging.con.bsi._2003._08._21.ObjectFactory.class })
@BindingType("http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPQuotaAgentService implements IQuotaAgentService {

	private static final Log logger = LogFactory.getLog(HPQuotaAgentService.class);

	@WebMethod(operationName = "QuotaDataEvent", action = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10/QuotaData")
	@Oneway
	@Action(input = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10/QuotaData")
	@Override
	public void quotaDataEvent(@WebParam(name = "QuotaDataEvent", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10", partName = "parameters")
	Event event) {

		// With debug off the method returns without touching the event, so no payload extraction
		// or string building takes place.
		if (logger.isDebugEnabled()) {
			
			QuotaDataEventPayload qdep;			
			// Any runtime failure while extracting, such as a missing element or an element of
			// another type, leaves the payload null. The event's own fields are still logged in
			// that case.
			try {
				@SuppressWarnings("unchecked")
				QuotaDataEventPayload temp = ((JAXBElement<QuotaDataEventPayload>) event.getPayload().getAny().getAny().get(0)).getValue();
				qdep = temp;
			} catch (RuntimeException re) {
				// unmarshalled doc didn't contain a QuotaDataEventPayload
				qdep = null;
			}

			// The payload is rendered field by field through reflection, using the style constant
			// from ObjectUtils.
			logger.debug("[HP FutureSmart] QuotaDataEvent[eventId=" + event.getEventID() + ",category=" + event.getCategory() + ",description=" + event.getDescription()
					+ ",payload.any.any[0].value=" + ToStringBuilder.reflectionToString(qdep, ObjectUtils.TO_STRING_STYLE));
		}
	}

}
