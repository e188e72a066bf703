package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Lists;
import com.hpjedi.schemas.imaging.con.counter._2007._12._18.Counter;
import com.hpjedi.schemas.imaging.con.dictionaries._1.EmailAddressDisplay;
import com.hpjedi.schemas.imaging.con.dictionaries._1.Plex;
import com.hpjedi.schemas.imaging.con.events._2007._07._09.Event;
import com.hpjedi.schemas.imaging.con.supplies._2010._01._25.Agent;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AFaxOutInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AgentUsedPerAgentID;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destination;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.EmailInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FTPInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxCall;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FolderInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.HTTPInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.IJobAccountingService;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobAccountingData;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobDoneStatus;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintSettings;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintSummary;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintedSheet;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanInfo;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScannedSheet;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import jakarta.jws.HandlerChain;
import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Action;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.handler.MessageContext;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MemberSubmissionAddressing
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13", name = "IJobAccountingService")
@HandlerChain(file = "HPSOAPHandlers.xml")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.bsi._2003._08._21.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.security._2009._02._11.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.dictionaries._2009._04._06.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.supplies._2010._01._25.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.events._2007._07._09.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.dictionaries._2008._10._10.ObjectFactory.class,
		org.xmlsoap.schemas.wsdl.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.dictionaries._1.ObjectFactory.class,
		com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.counter._2007._12._18.ObjectFactory.class,
		com.hpjedi.schemas.imaging.con.pwg.sm._1.ObjectFactory.class, })
@BindingType(value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPJobAccountingService extends HPAbstractService implements IJobAccountingService {

	private static final Logger logger = LoggerFactory.getLogger(HPJobAccountingService.class);
	private static final String LT = "[HP FutureSmart]";

	// Counter names are matched exactly and case-sensitively against the names the device sends;
	// unknown names are ignored.
	private static final String COUNTER_NAME_COLOR_IMPRESSIONS = "ColorImpressions";
	private static final String COUNTER_NAME_DUPLEX_SHEETS = "DuplexSheets";
	private static final String COUNTER_NAME_TOTAL_IMPRESSIONS = "TotalImpressions";
	private static final String COUNTER_NAME_TOTAL_IMAGES = "TotalImages";

	@Override
	@WebMethod(operationName = "JobCompleteEvent", action = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13/Job/jobComplete")
	@Oneway
	@Action(input = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13/Job/jobComplete")
	public void jobCompleteEvent(
			@WebParam(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13", name = "JobCompleteEvent", partName = "parameters") Event event) {
		try {
			final String messageId = IncomingSOAPHandler.getMessageId();
			logger.debug("{} incoming JobCompleteEvent [messageId={}]", LT, messageId);

			// Without a messageId the device is never told the job completed.
			if (messageId == null) {
				logger.error("{} unable to determine messageId for JobCompleteEvent, cannot process", LT);
				return;
			}

			withDevice(new HPServiceManager.DeviceWrapper() {
				@Override
				public void run(HPServiceManager.DeviceService device) {

					// Only the first element of the payload is used, and it must be a JAXBElement
					// wrapping JobAccountingData. Any other shape throws here, before jobComplete
					// is called.
					JobAccountingData accountingData = (JobAccountingData) ((JAXBElement<?>) event.getPayload().getAny()
							.getAny().getFirst()).getValue();
					JobInfo jobInfo = accountingData.getJobInfo();

					String jobId = jobInfo.getUUID();
					logger.debug("{} handling JobCompleteEvent [jobId={},messageId={}]", LT, jobId, messageId);

					// Stays empty if building the details fails, so the job is still completed
					// below, with no details.
					List<JobDetails> jobDetails = Collections.emptyList();

					try {

						// Determine the job type from the job's destinations.
						switch (getJobType(jobInfo.getDestinations())) {
						case COPY:
							// A copy destination with no PrintInfo is still completed, with an
							// empty detail list.
							if (accountingData.getPrintInfo() == null) {
								logger.debug("{} ignoring job (not a copy/scan/fax)", LT);
								break;
							}

							// Here we use the PrintInfo in the JobAccountingData to
							// determine if we are presented with Level 2 or Level 3
							// job data. If Printed Sheets is present we have Level
							// 3. If it's not present we have Level 2.
							if (accountingData.getPrintInfo().getPrintedSheets() == null) {
								logger.debug("{} Using Level 2 info (PrintedSheets not present).", LT);
								jobDetails = getCopyJobDetailsLevel2(accountingData);
							} else {
								logger.debug("{} Using Level 3 info (PrintedSheets present).", LT);
								jobDetails = getCopyJobDetailsLevel3(accountingData);
							}
							break;

						case SCAN:
							// Here we use the ScanInfo in the JobAccountingData to
							// determine if we are presented with Level 2 or Level 3
							// job data. If Scanned Sheets is present we have Level
							// 3. If it's not present we have Level 2.
							if (accountingData.getScanInfo().getScannedSheets() == null) {
								logger.debug("{} Using Level 2 info (ScannedSheets not present).", LT);
								jobDetails = getScanJobDetailsLevel2(accountingData);
							} else {
								logger.debug("{} Using Level 3 info (ScannedSheets present).", LT);
								jobDetails = getScanJobDetailsLevel3(accountingData);
							}
							break;

						case FAX:
							// Here we use the ScanInfo in the JobAccountingData to
							// determine if we are presented with Level 2 or Level 3
							// job data. If Scanned Sheets is present we have Level
							// 3. If it's not present we have Level 2.
							if (accountingData.getScanInfo().getScannedSheets() == null) {
								logger.debug("{} Using Level 2 info (ScannedSheets not present).", LT);
								jobDetails = getFaxJobDetailsLevel2(accountingData);
							} else {
								logger.debug("{} Using Level 3 info (ScannedSheets present).", LT);
								jobDetails = getFaxJobDetailsLevel3(accountingData);
							}
							break;
						default:
							// Unrecognised job types are logged below and completed with no
							// details.
							throw new ServiceException(Messages.getString(getClass(), "system-error"));
						}
					} catch (ServiceException | RuntimeException se) {
						// Caught so that jobComplete still runs even when the details could not be
						// built.
						logger.error("{} {} {}", LT, se, se.getMessage());
					}

					try {
						// Runs on every path through run(), including failed detail extraction.
						device.jobComplete(messageId, jobId, jobDetails);
					} catch (Throwable t) {
						// Caught here so that a failure in jobComplete is logged and never reaches
						// the outer handler that sets a 503.
						logger.error("{} {} unable to complete job: {}", LT, t.getMessage(), t);
					}
				}
			});
		} catch (ServiceException se) {
			// A ServiceException is only logged, and the response status is left unchanged.
			logger.error("{} Error processing JobCompleteEvent: {}", LT, se.getMessage(), se);
		} catch (Throwable t) {
			// Cannot return HTTP 503 the usual way via a ServiceException (since
			// this is a one-way operation). Instead we directly request an SC_503
			// response.

			HttpServletResponse response =
					(HttpServletResponse) getWebServiceContext().getMessageContext()
							.get(MessageContext.SERVLET_RESPONSE);
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

			logger.error("{} Unexpected error processing JobCompleteEvent: {}", LT, t.getMessage(), t);
		}
	}

	/**
	 * 
	 * Given the accounting data for a copy job (level 2) produce job details for it. The colour and duplex
	 * information is taken from the print summary counters.
	 * 
	 * @param accountingData
	 * @return a list with a mono entry, preceded by a colour entry if colour impressions were counted
	 * @throws ServiceException
	 */
	protected List<JobDetails> getCopyJobDetailsLevel2(JobAccountingData accountingData)
			throws ServiceException {
		List<JobDetails> jobDetails = Lists.newLinkedList();

		PrintInfo printInfo = accountingData.getPrintInfo();
		if (printInfo == null) {
			throw new ServiceException("PrintInfo missing from copy job");
		}

		PrintSettings printSettings = printInfo.getPrintSettings();
		if (printSettings == null) {
			throw new ServiceException("PrintSettings missing from copy job");
		}

		PrintSummary printSummary = printInfo.getPrintSummary();
		if (printSummary == null) {
			throw new ServiceException("PrintSummary missing from copy job");
		}

		// Level 2 data gives a single paper size, taken from the first printed sheet, for the
		// whole job.
		PaperSizeEnum paperSize = PaperSizeMap.get(printSettings.getFirstPrintedSheet().getMediaSizeID());

		Counter colorImpressions = null, duplexSheets = null, totalImpressions = null;
		// If a counter name appears more than once, the last one wins.
		for (Counter counter : printSummary.getCounter()) {
			switch (counter.getCounterName()) {
			case COUNTER_NAME_COLOR_IMPRESSIONS:
				colorImpressions = counter;
				break;
			case COUNTER_NAME_DUPLEX_SHEETS:
				duplexSheets = counter;
				break;
			case COUNTER_NAME_TOTAL_IMPRESSIONS:
				totalImpressions = counter;
				break;
			default:
				break;
			}
		}

		// The counter value for duplex sheets appears to be greater
		// than 0 if the job contained at least one duplex sheet.  If every
		// sheet was simplex then the counter value is zero.
		boolean duplex =
				duplexSheets != null && duplexSheets.getFixedPointNumber().getSignificand().signum() == 1;

		if (totalImpressions == null) {
			// Without a total, a single mono entry with zero pages is reported.
			jobDetails.add(new CopyJobDetails(paperSize.getName(), true, duplex, 0));
		} else {
			// TotalImpressions includes colour, so colour is subtracted for the mono entry. For
			// example, total 10 and colour 3 give a colour entry of 3 and a mono entry of 7.
			int monochromePages = totalImpressions.getFixedPointNumber().getSignificand().intValue();

			if (colorImpressions != null) {
				int colorPages = colorImpressions.getFixedPointNumber().getSignificand().intValue();
				if (colorPages != 0) {
					jobDetails.add(new CopyJobDetails(paperSize.getName(), false, duplex, colorPages));
					monochromePages -= colorPages;
				}
			}

			// The mono entry is always added, even when it comes to zero pages.
			jobDetails.add(new CopyJobDetails(paperSize.getName(), true, duplex, monochromePages));
		}

		return jobDetails;
	}

	/**
	 * Given the accounting data for a copy job (level 3) produce job details for it.
	 * 
	 * @param accountingData
	 * @return List<JobDetails> (one or more per copy job)
	 * @throws ServiceException
	 * @throws RuntimeException
	 */

	protected List<JobDetails> getCopyJobDetailsLevel3(JobAccountingData accountingData)
			throws ServiceException {
		List<JobDetails> jobDetails = Lists.newLinkedList();

		PrintInfo printInfo = accountingData.getPrintInfo();
		if (printInfo == null) {
			throw new ServiceException("PrintInfo missing from copy job");
		}

		// Iterate through the list of agents to find the consumable ID for "black"
		String blackAgentId = null;
		for (Agent agent : printInfo.getAgents().getAgent()) {
			if ("black".equalsIgnoreCase(agent.getMarkerColor())) {
				blackAgentId = agent.getAgentID();
				break;
			}
		}

		// One entry of one page per impression, so a two-sided sheet adds two entries.
		for (PrintedSheet printedSheet : printInfo.getPrintedSheets().getPrintedSheet()) {
			// Any plex other than SIMPLEX counts as duplex.
			boolean isDuplex = !printedSheet.getPlex().equals(Plex.SIMPLEX);
			PaperSizeEnum paperSize = PaperSizeMap.get(printedSheet.getMediaSizeID());
			boolean foundColor = false;

			if (printedSheet.getFrontImpression() != null) {
				for (AgentUsedPerAgentID agentUsed : printedSheet.getFrontImpression()
						.getAgentUsedPerAgentID()) {
					// Colour means a non-black agent with a non-zero usage. Black-only or
					// zero-usage agents leave the impression mono.
					if (!agentUsed.getAgentID().equals(blackAgentId)
							&& !agentUsed.getCounter().getFixedPointNumber().getSignificand()
									.equals(BigInteger.ZERO)) {
						foundColor = true;
						break;
					}
				}
				jobDetails.add(new CopyJobDetails(paperSize.getName(), !foundColor, isDuplex, 1));
			}

			// foundColor is reset, so a back impression is judged on its own agents only.
			foundColor = false;
			if (printedSheet.getBackImpression() != null) {
				for (AgentUsedPerAgentID agentUsed : printedSheet.getBackImpression()
						.getAgentUsedPerAgentID()) {
					if (!agentUsed.getAgentID().equals(blackAgentId)
							&& !agentUsed.getCounter().getFixedPointNumber().getSignificand()
									.equals(BigInteger.ZERO)) {
						foundColor = true;
						break;
					}
				}
				jobDetails.add(new CopyJobDetails(paperSize.getName(), !foundColor, isDuplex, 1));
			}
		}

		return jobDetails;
	}

	/**
	 * Given the accounting data for a scan job (level 2) produce job details for it. Since this accounting level does
	 * not contain any colour information, scan jobs will always be considered mono.
	 * 
	 * @param accountingData
	 * @return a one element list containing the specified JobDetails
	 * @throws ServiceException
	 */
	protected List<JobDetails> getScanJobDetailsLevel2(JobAccountingData accountingData)
			throws ServiceException {
		List<JobDetails> jobDetails = Lists.newLinkedList();

		JobInfo jobInfo = accountingData.getJobInfo();
		// Jobs that neither succeeded nor partially succeeded get one zero-page entry with a blank
		// destination. This check runs before the ScanInfo check.
		if (jobInfo.getJobDoneStatus().equals(JobDoneStatus.SUCCEEDED)
				|| jobInfo.getJobDoneStatus().equals(JobDoneStatus.PARTIALLY_SUCCEEDED)) {

			ScanInfo scanInfo = accountingData.getScanInfo();
			if (scanInfo == null) {
				throw new ServiceException("ScanInfo missing from scan job");
			}

			String destination = getScanDestination(accountingData);

			int pages = 0;
			for (Counter counter : scanInfo.getCounter()) {
				// Pages stay 0 if no TotalImages counter is present; if there are several, the
				// last one wins.
				if (counter.getCounterName().equals(COUNTER_NAME_TOTAL_IMAGES)) {
					pages = counter.getFixedPointNumber().getSignificand().intValue();
				}
			}

			jobDetails.add(new ScanJobDetails(destination, pages));
		} else {
			jobDetails.add(new ScanJobDetails("", 0));
		}

		return jobDetails;
	}

	/**
	 * Given the accounting data for a scan job (level 3) produce job details for it.
	 * 
	 * @param accountingData
	 * @return a one element list containing the specified JobDetails
	 * @throws ServiceException
	 */
	protected List<JobDetails> getScanJobDetailsLevel3(JobAccountingData accountingData)
			throws ServiceException {
		List<JobDetails> jobDetails = Lists.newLinkedList();

		ScanInfo scanInfo = accountingData.getScanInfo();
		if (scanInfo == null) {
			throw new ServiceException("ScanInfo missing from scan job");
		}

		JobInfo jobInfo = accountingData.getJobInfo();
		if (jobInfo.getJobDoneStatus().equals(JobDoneStatus.SUCCEEDED)
				|| jobInfo.getJobDoneStatus().equals(JobDoneStatus.PARTIALLY_SUCCEEDED)) {

			String destination = getScanDestination(accountingData);

			int pages = 0;
			// Pages are counted from sheet plex: 2 for duplex or manual duplex, 1 for simplex, 0
			// otherwise. For example, 2 duplex sheets and 1 simplex sheet give 5.
			for (ScannedSheet scannedSheet : scanInfo.getScannedSheets().getScannedSheet()) {
				switch (scannedSheet.getPlex()) {
				case DUPLEX:
				case MANUAL_DUPLEX:
					pages += 2;
					break;
				case SIMPLEX:
					pages += 1;
					break;
				default:
					break;
				}
			}

			jobDetails.add(new ScanJobDetails(destination, pages));
		} else {
			jobDetails.add(new ScanJobDetails("", 0));
		}

		return jobDetails;
	}

	// Checked in priority order: email, network folder, FTP, HTTP, then USB. Returns "" if none
	// match or if reading the data throws.
	protected String getScanDestination(JobAccountingData accountingData) {
		try {
			EmailInfo emailInfo = accountingData.getEmailInfo();
			if (emailInfo != null) {
				// Email destination: try to, cc and then bcc.
				List<EmailAddressDisplay> toAddresses = emailInfo.getToAddresses().getToAddress();
				if (!toAddresses.isEmpty()) {
					// Only the first address of the first non-empty list is reported.
					return toAddresses.getFirst().getEmailAddress();
				}

				List<EmailAddressDisplay> ccAddresses = emailInfo.getCcAddresses().getCcAddress();
				if (!ccAddresses.isEmpty()) {
					return ccAddresses.getFirst().getEmailAddress();
				}

				List<EmailAddressDisplay> bccAddresses = emailInfo.getBccAddresses().getBccAddress();
				if (!bccAddresses.isEmpty()) {
					return bccAddresses.getFirst().getEmailAddress();
				}

				// An email job with no addresses in any list still reports a non-blank
				// destination.
				return "EMAIL";
			}

			FolderInfo folderInfo = accountingData.getFolderInfo();
			if (folderInfo != null) {
				// Network folder
				return folderInfo.getUNCPath();
			}

			FTPInfo ftpInfo = accountingData.getFTPInfo();
			if (ftpInfo != null) {
				// FTP folder
				return "FTP";
			}

			HTTPInfo httpInfo = accountingData.getHTTPInfo();
			if (httpInfo != null) {
				// Web Service (via HTTP)
				return "Web Service";
			}

			JobInfo jobInfo = accountingData.getJobInfo();
			List<Destination> destinations = jobInfo.getDestinations().getDestination();
			// Only the first destination is checked for removable storage.
			if (!destinations.isEmpty() && destinations.getFirst().equals(Destination.REMOVABLE_STORAGE)) {
				// USB device
				return "USB";
			}
		} catch (RuntimeException re) {
			logger.warn("{} Unable to determine job destination", LT, re);
		}

		// Catch-all
		return "";
	}

	/**
	 * Given the accounting data for a fax job (level 2) produce job details for it.
	 * 
	 * @param accountingData
	 * @return a one element list containing the specified JobDetails
	 * @throws ServiceException
	 */
	protected List<JobDetails> getFaxJobDetailsLevel2(JobAccountingData accountingData)
			throws ServiceException {
		List<JobDetails> jobDetails = Lists.newLinkedList();

		JobInfo jobInfo = accountingData.getJobInfo();
		AFaxOutInfo faxOutInfo = accountingData.getAFaxOutInfo();
		if (faxOutInfo == null) {
			throw new ServiceException("AFaxOutInfo missing from fax job");
		}

		// Fails, or has no fax calls: one zero-page entry with a blank destination.
		if ((jobInfo.getJobDoneStatus().equals(JobDoneStatus.SUCCEEDED)
				|| jobInfo.getJobDoneStatus().equals(JobDoneStatus.PARTIALLY_SUCCEEDED))
				&& !faxOutInfo.getFaxCalls().getFaxCall().isEmpty()) {

			String destination = "";
			int succeededCalls = 0;
			for (FaxCall faxCall : faxOutInfo.getFaxCalls().getFaxCall()) {
				try {
					// Only calls with a duration above zero count as succeeded. The first
					// succeeded call with a non-blank number supplies the destination.
					if (faxCall.getDuration().isLongerThan(DatatypeFactory.newInstance().newDuration(0L))) {
						succeededCalls++;
						if (StringUtils.isBlank(destination)) {
							destination = faxCall.getFaxNumber();
						}
					}
				} catch (DatatypeConfigurationException dtce) {
					logger.error("Unable to determine duration of fax job", dtce);
					// Wrapped so that the caller logs the failure and completes the job with no
					// details.
					throw new ServiceException("Unable to determine duration of fax job");
				}
			}

			// Try to get the "TotalImages" counter, otherwise count a single page.
			int pages = 1;
			ScanInfo scanInfo = accountingData.getScanInfo();
			if (scanInfo == null) {
				logger.warn("ScanInfo missing from fax job.");
			} else {
				for (Counter counter : scanInfo.getCounter()) {
					if (counter.getCounterName().equals(COUNTER_NAME_TOTAL_IMAGES)) {
						pages = counter.getFixedPointNumber().getSignificand().intValue();
					}
				}
			}

			// Pages are charged once per succeeded call. For example, 3 pages sent over 2
			// connected calls give 6; no connected calls give 0.
			jobDetails.add(new FaxJobDetails(destination, pages * succeededCalls));
		} else {
			jobDetails.add(new FaxJobDetails("", 0));
		}

		return jobDetails;
	}

	/**
	 * Given the accounting data for a fax job (level 3) produce job details for it.
	 * 
	 * @param accountingData
	 * @return a list containing the specified JobDetails, empty if there were no fax calls
	 * @throws ServiceException
	 */
	protected List<JobDetails> getFaxJobDetailsLevel3(JobAccountingData accountingData)
			throws ServiceException {
		List<JobDetails> jobDetails = Lists.newLinkedList();

		// Unlike Level 2, ScanInfo is required here, and the job's done status is not checked.
		ScanInfo scanInfo = accountingData.getScanInfo();
		if (scanInfo == null) {
			throw new ServiceException("ScanInfo missing from fax job");
		}

		AFaxOutInfo faxOutInfo = accountingData.getAFaxOutInfo();
		if (faxOutInfo == null) {
			throw new ServiceException("AFaxOutInfo missing from fax job");
		}

		// With no fax calls the list is returned empty rather than holding a zero entry.
		if (!faxOutInfo.getFaxCalls().getFaxCall().isEmpty()) {

			String destination = "";
			int succeededCalls = 0;
			for (FaxCall faxCall : faxOutInfo.getFaxCalls().getFaxCall()) {
				try {
					if (faxCall.getDuration().isLongerThan(DatatypeFactory.newInstance().newDuration(0L))) {
						succeededCalls++;
						if (StringUtils.isBlank(destination)) {
							destination = faxCall.getFaxNumber();
						}
					}
				} catch (DatatypeConfigurationException dtce) {
					logger.error("Unable to determine duration of fax job", dtce);
					throw new ServiceException("Unable to determine duration of fax job");
				}
			}

			int pages = 0;
			// Counted as for Level 3 scans: 2 per duplex or manual-duplex sheet, 1 per simplex
			// sheet, 0 otherwise.
			for (ScannedSheet scannedSheet : scanInfo.getScannedSheets().getScannedSheet()) {
				switch (scannedSheet.getPlex()) {
					case DUPLEX:
					case MANUAL_DUPLEX:
						pages += 2;
						break;
					case SIMPLEX:
						pages += 1;
						break;
					default:
						break;
				}
			}

			// For example, 2 duplex sheets (4 pages) sent over 3 connected calls give 12.
			jobDetails.add(new FaxJobDetails(destination, pages * succeededCalls));
		}

		return jobDetails;
	}
}
