/*
 * Receives job-complete events that HP devices push over SOAP, turns each event's accounting data
 * into usage records and hands them to the device service. The one-way jobCompleteEvent reads the
 * message id for the incoming message and drops the event if there is none. Otherwise it runs a
 * callback through withDevice. Inside the callback, the job type derived from the destinations
 * decides whether copy, scan or fax details are built into a list. Any failure while building is
 * logged, and the list, possibly empty or partial, is still reported through jobComplete, whose
 * own errors are logged too.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;

import com.hp.schemas.imaging.con.dictionaries._1.Plex;
import com.hp.schemas.imaging.con.events._2007._07._09.Event;
import com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.ObjectFactory;
import com.hp.schemas.imaging.con.supplies._2010._01._25.Agent;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AgentUsedPerAgentID;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destination;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxCall;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.IJobAccountingService;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobAccountingData;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobDoneStatus;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintedSheet;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScannedSheet;
import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import javax.jws.HandlerChain;
import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.Action;
import javax.xml.ws.BindingType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;

@MemberSubmissionAddressing
@WebService(name = "IJobAccountingService", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13")
@HandlerChain(file = "HPSOAPHandlers.xml")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso( { ObjectFactory.class,
		com.hp.schemas.imaging.con.bsi._2003._08._21.ObjectFactory.class, com.hp.schemas.imaging.con.security._2009._02._11.ObjectFactory.class,
		com.hp.schemas.imaging.con.dictionaries._2009._04._06.ObjectFactory.class, com.hp.schemas.imaging.con.supplies._2010._01._25.ObjectFactory.class,
		com.hp.schemas.imaging.con.events._2007._07._09.ObjectFactory.class, com.hp.schemas.imaging.con.dictionaries._2008._10._10.ObjectFactory.class,
		org.xmlsoap.schemas.wsdl.ObjectFactory.class, com.hp.schemas.imaging.con.dictionaries._1.ObjectFactory.class,
		com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ObjectFactory.class, com.hp.schemas.imaging.con.counter._2007._12._18.ObjectFactory.class,
		com.hp.schemas.imaging.con.pwg.sm._1.ObjectFactory.class })
@BindingType("http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPJobAccountingService extends HPAbstractService implements IJobAccountingService {

	private static final Log logger = LogFactory.getLog(HPJobAccountingService.class);

	// Shared JAXB context over the WS-Management and WS-Addressing schema packages, joined with a
	// colon, which is JAXB's context-path separator. It is built once when the class loads; a
	// JAXBException is rethrown wrapped in ApplicationException, so the class then fails to
	// initialise.
	static final JAXBContext WSMAN_JAXB_CONTEXT;
	static {
		try {
			WSMAN_JAXB_CONTEXT = JAXBContext.newInstance(ResourceURI.class.getPackage().getName() + ":" + EndpointReferenceType.class.getPackage().getName());
		} catch (JAXBException ex) {
			throw new ApplicationException(ex);
		}
	}

	// This is a one-way operation: the device gets no reply, so every error below ends only in the
	// log.
	@WebMethod(operationName = "JobCompleteEvent", action = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13/Job/jobComplete")
	@Oneway
	@Action(input = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13/Job/jobComplete")
	public void jobCompleteEvent(@WebParam(name = "JobCompleteEvent", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13", partName = "parameters") final Event event) {
		try {

			final String messageId = IncomingSOAPHandler.getMessageId();
			logger.debug("[HP FutureSmart] incoming JobCompleteEvent [messageId=" + messageId + "]");
			// Without a message id the event is ignored and nothing is reported to the device
			// service.
			if (messageId == null) {
				return;
			}

			withDevice(new HPServiceManager.DeviceWrapper() {

				@Override
				public void run(HPServiceManager.DeviceService device) throws ServiceException {

					// The accounting data is the value of the first element nested inside the
					// event payload.
					final JobAccountingData accountingData = ((JAXBElement<JobAccountingData>) event.getPayload().getAny().getAny().get(0)).getValue();
					String jobId = accountingData.getJobInfo().getUUID();
					logger.debug("[HP FutureSmart] handling JobCompleteEvent [jobId=" + jobId + ",messageId=" + messageId + "]");

					List<ExtDeviceIntegrationAPI.JobDetails> jobDetails = new LinkedList<ExtDeviceIntegrationAPI.JobDetails>();

					try {

						// An unknown job type reaches the default branch. Its ServiceException is
						// caught and logged below, so jobComplete is then called with an empty
						// list.
						switch (getJobType(accountingData.getJobInfo().getDestinations())) {
						case COPY:
							if (accountingData.getPrintInfo() != null) {

								// pick the special marker colour used for monochrome printing
								String blackAgentId = null;
								// The first agent whose marker colour is black, ignoring case, is
								// taken. If none matches, blackAgentId stays null and every agent
								// with nonzero use counts as colour.
								for (Agent agent : accountingData.getPrintInfo().getAgents().getAgent()) {
									if ("black".equalsIgnoreCase(agent.getMarkerColor())) {
										blackAgentId = agent.getAgentID();
										break;
									}
								}

								// Each printed side produces its own CopyDetails with a count of
								// one, so a two-sided sheet yields two records; duplex is true for
								// any plex other than SIMPLEX. Example: a duplex sheet whose front
								// used only black and whose back used cyan with significand 3
								// gives one mono and one colour record, both marked duplex.
								for (PrintedSheet printedSheet : accountingData.getPrintInfo().getPrintedSheets().getPrintedSheet()) {

									boolean duplex = !printedSheet.getPlex().equals(Plex.SIMPLEX);
									PaperSizeEnum paperSizeEnum = PaperSizeMap.get(printedSheet.getMediaSizeID());

									boolean color = false;

									if (printedSheet.getFrontImpression() != null) {

										for (AgentUsedPerAgentID agentUsedPerAgentId : printedSheet.getFrontImpression().getAgentUsedPerAgentID()) {
											// A side is colour as soon as any non-black agent
											// shows a nonzero significand; entries with zero use
											// are ignored.
											if (!agentUsedPerAgentId.getAgentID().equals(blackAgentId) && !agentUsedPerAgentId.getCounter().getFixedPointNumber().getSignificand().equals(BigInteger.ZERO)) {
												color = true;
												break;
											}
										}

										// The mono flag of the record is the negation of color.
										jobDetails.add(new ExtDeviceIntegrationAPI.CopyDetails(paperSizeEnum.getName(), !color, duplex, 1));
									}

									if (printedSheet.getBackImpression() != null) {
										// Reset so that the front side's colour result does not
										// carry over to the back side.
										color = false;

										for (AgentUsedPerAgentID agentUsedPerAgentId : printedSheet.getBackImpression().getAgentUsedPerAgentID()) {
											if (!agentUsedPerAgentId.getAgentID().equals(blackAgentId) && !agentUsedPerAgentId.getCounter().getFixedPointNumber().getSignificand().equals(BigInteger.ZERO)) {
												color = true;
												break;
											}
										}

										jobDetails.add(new ExtDeviceIntegrationAPI.CopyDetails(paperSizeEnum.getName(), !color, duplex, 1));
									}
								}
							}
							break;

						case SCAN:

							if (accountingData.getScanInfo() != null) {

								// Only succeeded or partially succeeded scans are counted; any
								// other status is reported as a scan with no destination and zero
								// pages.
								if (accountingData.getJobInfo().getJobDoneStatus().equals(JobDoneStatus.SUCCEEDED) || accountingData.getJobInfo().getJobDoneStatus().equals(JobDoneStatus.PARTIALLY_SUCCEEDED)) {

									final String destination;

									// The destination is chosen by first match: the first e-mail
									// recipient, then the folder's UNC path, then fixed labels for
									// FTP and web service. After that comes USB when the first job
									// destination is removable storage, otherwise an empty string.
									if (accountingData.getEmailInfo() != null) {
										destination = accountingData.getEmailInfo().getToAddresses().getToAddress().get(0).getEmailAddress();
									} else if (accountingData.getFolderInfo() != null) {
										destination = accountingData.getFolderInfo().getUNCPath();
									} else if (accountingData.getFTPInfo() != null) {
										destination = "FTP";
									} else if (accountingData.getHTTPInfo() != null) {
										destination = "Web Service";
									} else if (accountingData.getJobInfo().getDestinations().getDestination().get(0).equals(Destination.REMOVABLE_STORAGE)) {
										destination = "USB";
									} else {
										destination = "";
									}

									// Duplex and manual duplex sheets count two pages and simplex
									// counts one; any other plex adds nothing. Example: three
									// simplex and two duplex sheets give 7 pages.
									int pages = 0;
									for (ScannedSheet scannedSheet : accountingData.getScanInfo().getScannedSheets().getScannedSheet()) {
										switch (scannedSheet.getPlex()) {
										case DUPLEX:
											pages += 2;
											break;
										case MANUAL_DUPLEX:
											pages += 2;
											break;
										case SIMPLEX:
											pages++;
											break;
										}
									}
									jobDetails.add(new ExtDeviceIntegrationAPI.ScanJobDetails(destination, pages));

								} else {

									jobDetails.add(new ExtDeviceIntegrationAPI.ScanJobDetails("", 0));
								}
							}

							break;

						case FAX:

							// Fax usage is recorded only when scan info exists and at least one
							// fax call is listed.
							if ((accountingData.getScanInfo() != null) && (accountingData.getAFaxOutInfo() != null) && (accountingData.getAFaxOutInfo().getFaxCalls().getFaxCall().size() > 0)) {

								String destination = "";
								int successfulFaxCount = 0;
								// A call counts as successful when its duration is longer than
								// zero; the destination is the number of the first such call.
								for (FaxCall faxCall : accountingData.getAFaxOutInfo().getFaxCalls().getFaxCall()) {
									if (faxCall.getDuration().isLongerThan(DatatypeFactory.newInstance().newDuration(0L))) {
										successfulFaxCount++;
										if (StringUtils.isBlank(destination)) {
											destination = faxCall.getFaxNumber();
										}
									}
								}

								int pages = 0;
								for (ScannedSheet scannedSheet : accountingData.getScanInfo().getScannedSheets().getScannedSheet()) {
									switch (scannedSheet.getPlex()) {
									case DUPLEX:
										pages += 2;
										break;
									case MANUAL_DUPLEX:
										pages += 2;
										break;
									case SIMPLEX:
										pages++;
										break;
									}
								}
								// Pages are charged once per successful call. Example: 4 scanned
								// pages sent by 3 calls, of which 2 had nonzero duration, give 8.
								// With no successful call the total is 0 and the destination stays
								// empty.
								jobDetails.add(new ExtDeviceIntegrationAPI.FaxJobDetails(destination, pages * successfulFaxCount));

							}

							break;

						default:
							throw new ServiceException(Messages.getString(getClass(), "system-error"));
						}

					} catch (Exception ex) {
						logger.error(ex, ex);
					}

					// Kept in its own try so that a failure while reporting is logged rather than
					// escaping the callback.
					try {
						device.jobComplete(messageId, jobId, jobDetails);
					} catch (Exception ex) {
						logger.error(ex, ex);
					}
				}
			});

		} catch (ServiceException ex) {
			// A ServiceException from withDevice is only logged, because the one-way call has no
			// caller to receive it.
			logger.error(ex, ex);
		}
	}

}
