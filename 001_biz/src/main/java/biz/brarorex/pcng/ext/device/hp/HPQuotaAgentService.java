/*
 * Receives one-way QuotaDataEvent SOAP notifications and does nothing with them except log them.
 * When debug logging is on, it takes the first element of the event payload's nested any list as a
 * quota-data payload and logs the event id, category, description and a reflective dump of that
 * payload. Nothing is sent back to the caller and no state is kept between calls.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.ObjectUtils;

import com.hpjedi.schemas.imaging.con.events._2007._07._09.Event;
import com.hpjedi.schemas.imaging.con.security._2009._02._11.ObjectFactory;
import com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.IQuotaAgentService;
import com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaDataEventPayload;
import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import jakarta.jws.HandlerChain;
import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Action;
import jakarta.xml.ws.BindingType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Served over the HTTP binding with member-submission WS-Addressing, and every message passes
 * through the handlers named in HPSOAPHandlers.xml; parameters are bound bare, so the whole Event
 * element is the single argument.
 */
@MemberSubmissionAddressing
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10",
				 name = "IQuotaAgentService")
@HandlerChain(file = "HPSOAPHandlers.xml")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
		 ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.dictionaries._2008._10._10.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.events._2007._07._09.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.dictionaries._2009._04._06.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.bsi._2008._01._21.ObjectFactory.class,
		 org.xmlsoap.schemas.wsdl.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.dictionaries._1.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.pwg.sm._1.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.bsi._2003._08._21.ObjectFactory.class
})
@BindingType("http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPQuotaAgentService implements IQuotaAgentService
{
	private static final Logger logger = LoggerFactory.getLogger(HPQuotaAgentService.class);

	// Marked one-way, so the caller gets no response body; the only effect of a call is the debug
	// log entry built below.
	@Override
	@WebMethod(operationName = "QuotaDataEvent",
				  action = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10" +
							"/QuotaData")
	@Oneway
	@Action(input = "http://www.hp.com/schemas/imaging/con/service/quotaagent/2010/02/10" +
						 "/QuotaData")
	public void quotaDataEvent(
			 @WebParam(name = "QuotaDataEvent",
						  targetNamespace = "http://www.hp.com/schemas/imaging/con/service/" +
												  "quotaagent/2010/02/10",
						  partName = "parameters")Event params)
	{

		// The payload extraction and the reflective dump only run when the entry would actually be
		// written.
		if (logger.isDebugEnabled())
		{
			QuotaDataEventPayload qdep;

			try
			{
				// Walks payload, any, any and takes the first element; its JAXBElement value is
				// cast to the quota payload type.
				qdep = (QuotaDataEventPayload) ((JAXBElement) params.getPayload().getAny().getAny().getFirst()).getValue();
			}
			catch (RuntimeException re)
			{
				// A broken chain, such as a null link or a value of another type, ends here, so
				// the event's header fields are still logged with a null payload.
				qdep = null;
			}

			logger.debug
					 ("[HP FutureSmart] QuotaDataEvent[eventId={},category={},description={}," +
							  "payload.any.any[0].value={}",
					 params.getEventID(), params.getCategory(), params.getDescription(),
					 ToStringBuilder.reflectionToString(qdep, ObjectUtils.TO_STRING_STYLE));
		}
	}
}
