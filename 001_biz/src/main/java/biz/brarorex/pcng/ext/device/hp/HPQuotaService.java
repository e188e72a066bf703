/*
 * Answers the GetTransactionTicket request a device sends when a job starts at its panel, deciding
 * whether the job may run and on what cost limits. A job whose UserInfo names a different
 * authentication agent is told to IGNORE. Any other job is handed to withDevice, where
 * device.newJob returns the credit and the device's cost methods fill a JobProcessingLimits with
 * that credit and with either per-media-size copy costs or a single scan or fax cost. Results go
 * back only through the Holder out-parameters. ticketRevision is always "1.0", and either
 * jobProcessingLimits or notification is set, or neither when no limits apply or the job costs
 * nothing. A failure inside the device callback cancels the job by its UUID, and the error then
 * becomes a STOP notification.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Maps;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ActionWhenLimitReached;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ChoiceTimeoutAction;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSize;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSizes;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.IQuotaService;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCost;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSize;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.JobProcessingLimits;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Message;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Notification;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ObjectFactory;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ScanCost;
import com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.SupportedResponseTicketRevisions;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.DataSource;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destinations;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobCategory;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.UserInfo;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import jakarta.jws.HandlerChain;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Action;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Served over the HTTP binding with member-submission WS-Addressing, and each message passes
 * through the handlers in HPSOAPHandlers.xml; the XmlSeeAlso list lets JAXB bind the schema types
 * these operations can carry.
 */
@MemberSubmissionAddressing
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/" +
                                        "03/01", name = "IQuotaService")
@HandlerChain(file = "HPSOAPHandlers.xml")
@XmlSeeAlso({
		 ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.dictionaries._1.ObjectFactory.class,
		 org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.dictionaries._2009._04._06.ObjectFactory.class,
		 org.dmtf.schemas.wbem.wsman._1.wsman.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.bsi._2008._01._21.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.bsi._2003._08._21.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.supplies._2010._01._25.ObjectFactory.class,
		 org.xmlsoap.schemas.wsdl.ObjectFactory.class, org.xmlsoap.schemas.ws._2004._09.transfer.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.dictionaries._2008._10._10.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.security._2009._02._11.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.counter._2007._12._18.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.pwg.sm._1.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.events._2007._07._09.ObjectFactory.class,
		 com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.ObjectFactory.class
})
@BindingType("http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPQuotaService extends HPAbstractService implements IQuotaService
{
	private static final Logger logger = LoggerFactory.getLogger(HPQuotaService.class);


    // Prefix put on every log line this class writes.
    private static final String LT = "[HP FutureSmart]";
    // Only a job whose UserInfo carries exactly this authentication agent UUID is priced; any
    // other value, including null, takes the IGNORE path.
    private static final String AUTHENTICATION_AGENT_UUID = "9b7d4006-fb2e-4820-a6cd-f01eea733006";

    @WebMethod(operationName = "GetTransactionTicket", action = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01/GetTransactionTicket")
    @RequestWrapper(localName = "GetTransactionTicket", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", className = "com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.GetTransactionTicket")
    @ResponseWrapper(localName = "GetTransactionTicketResponse", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", className = "com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.GetTransactionTicketResponse")
    @Action(input = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01/GetTransactionTicketRequestMsg", output = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01/GetTransactionTicketResponseMsg")
    public void getTransactionTicket(@WebParam(name = "UUID", targetNamespace = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/") final String uuid,
                                     @WebParam(name = "Language", targetNamespace = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/") final String language,
                                     @WebParam(name = "UserInfo", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") final UserInfo userInfo,
                                     @WebParam(name = "JobCategory", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") final JobCategory jobCategory,
                                     @WebParam(name = "DataSource", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") final DataSource dataSource,
                                     @WebParam(name = "Destinations", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") final Destinations destinations,
                                     @WebParam(name = "SupportedResponseTicketRevisions", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01") final SupportedResponseTicketRevisions supportedResponseTicketRevisions,
                                     @WebParam(name = "ApplicationName", targetNamespace = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/") final String applicationName,
                                     @WebParam(name = "TicketRevision", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", mode = WebParam.Mode.OUT) final Holder<String> ticketRevision,
                                     @WebParam(name = "Notification", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", mode = WebParam.Mode.OUT) final Holder<Notification> notification,
                                     @WebParam(name = "JobProcessingLimits", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", mode = WebParam.Mode.OUT) final Holder<JobProcessingLimits> jobProcessingLimits) {
        // The revision list is joined only when the result will be logged, with a space after each
        // entry.
        if (logger.isDebugEnabled()) {
            final StringBuilder msg = new StringBuilder();
            msg.append(LT).append(" New at-panel job notification. [jobId=").append(uuid).append("]");
            if (supportedResponseTicketRevisions != null) {
                final StringBuilder revisionString = new StringBuilder();
                for (String revision : supportedResponseTicketRevisions.getRevision()) {
                    revisionString.append(revision).append(" ");
                }
                msg.append(" [supported revisions=").append(revisionString).append("]");
            }

			logger.debug( msg.toString());
        }

        // Set before any branch, so IGNORE, limits and error replies all carry revision 1.0.
        ticketRevision.value = "1.0";

        // Only jobs authenticated through our own agent are tracked; others are ignored
        if (!AUTHENTICATION_AGENT_UUID.equals(userInfo.getAuthenticationAgentUUID())) {
            logger.debug("{} responding to untracked event with IGNORE", LT);
            // IGNORE reply; header and text are set to a single space and the choice timeout is
            // set to CONTINUE.
            notification.value = new Notification() {{
                setAction(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Action.IGNORE);
                setMessage(new Message() {{
                    setMessageHeader(" ");
                    setMessageString(" ");
                }});
                setChoiceTimeoutAction(ChoiceTimeoutAction.CONTINUE);
            }};
        } else {
            try {
                // Everything the device callback throws is first handled by the inner catch, which
                // cancels the job, and then by the outer catches, which turn it into a
                // notification.
                withDevice(device -> {
					JobType jobType = getJobType(destinations);
                    // A negative credit means no limits. Neither jobProcessingLimits nor
                    // notification is set, so the reply carries only the ticket revision.
                    long credit = device.newJob(jobType, userInfo.getFullyQualifiedUserName(), uuid);
					try {
						if (credit < 0) {
							logger.debug(LT + " No limits applied to job");
						} else {
							boolean allowColor = device.allowColor();
							// A null paper size yields the default per-page cost; the boolean
							// selects the gray (true) or color (false) rate, as the variable names
							// show.
							long grayCost = device.calculateCopyPageCost(null, true);
							// With color disallowed the color cost becomes Long.MAX_VALUE. For
							// example, gray 0 and color disallowed gives 0 and MAX_VALUE, so
							// isZeroCopyCost is false and limits are still sent.
							long colorCost = allowColor ? device.calculateCopyPageCost(null, false) : Long.MAX_VALUE;

							boolean isZeroCopyCost = grayCost == 0 && colorCost == 0;

							final BigInteger defaultGrayCopyCost = BigInteger.valueOf(grayCost);
							final BigInteger defaultColorCopyCost = BigInteger.valueOf(colorCost);

							// Maps each paper-size key to {gray, color} cost; it is filled only
							// for COPY jobs and read when the copy limits are built.
							Map<String, BigInteger[]> psmCopyCosts = Maps.newHashMap();

							// Scan and fax costs are computed for every job type up front, and the
							// anonymous classes below can read them because these locals are
							// effectively final.
							long scanningCost = device.calculateJobCost(new ScanJobDetails("", 1));
							long faxCost = device.calculateJobCost(new FaxJobDetails("", 1));
							// A job whose relevant costs are all zero gets no JobProcessingLimits
							// at all.
							boolean isZeroCost = switch (jobType) {
								case COPY -> {
									// Each PaperSizeMap entry is priced separately, and any
									// nonzero gray or color cost clears the flag. For example,
									// default costs of 0 and 0 with one size at gray 2 still yield
									// false.
									for (final Map.Entry<String, PaperSizeEnum> entry : PaperSizeMap.entries()) {
										grayCost = device.calculateCopyPageCost(entry.getValue(), true);
										colorCost = allowColor ? device.calculateCopyPageCost(entry.getValue(), false) : Long.MAX_VALUE;
										if (grayCost != 0 || colorCost != 0) {
											isZeroCopyCost = false;
										}
										psmCopyCosts.put(entry.getKey(), new BigInteger[]{BigInteger.valueOf(grayCost), BigInteger.valueOf(colorCost)});
									}
									yield isZeroCopyCost;
								}
								case SCAN -> scanningCost == 0;
								case FAX -> faxCost == 0;
							};

							if (!isZeroCost) {
								// Double-brace initialization: the anonymous subclass's
								// initializer fills the limits as soon as the object is created.
								jobProcessingLimits.value = new JobProcessingLimits() {{
									// Holds the cheapest per-size copy cost. It is an AtomicLong
									// because the nested anonymous initializers cannot assign a
									// captured local. MAX_VALUE means no size has been seen, which
									// stays true for SCAN and FAX.
									final AtomicLong minCost = new AtomicLong(Long.MAX_VALUE);
									setTotalCredits(credit);
									switch (jobType) {
										case COPY -> {
											// Copy jobs carry a zero scan-image cost.
											setScanCost(new ScanCost() {{
												setScanImageCost(BigInteger.ZERO);
											}});
											setImpressionCost(new ImpressionCost() {{
												// The blank and mono lists use the gray cost and the
												// color list uses the color cost; the defaults come
												// from the null-size lookup.
												setImpressionCostByMediaSize(new ImpressionCostByMediaSize() {{
													setBlankImpressionCostByMediaSize(new ImpressionCostByMediaSizeType() {{
														setDefaultCost(defaultGrayCopyCost);
														setCostByMediaSizes(new CostByMediaSizes());
													}});
													setMonoImpressionCostByMediaSize(new ImpressionCostByMediaSizeType() {{
														setDefaultCost(defaultGrayCopyCost);
														setCostByMediaSizes(new CostByMediaSizes());
													}});
													setColorImpressionCostByMediaSize(new ImpressionCostByMediaSizeType() {{
														setDefaultCost(defaultColorCopyCost);
														setCostByMediaSizes(new CostByMediaSizes());
													}});
													// The entries come from a HashMap, so the media
													// sizes appear in no fixed order.
													for (final Map.Entry<String, BigInteger[]> entry : psmCopyCosts.entrySet()) {

														final BigInteger grayCost = entry.getValue()[0];
														final BigInteger colorCost = entry.getValue()[1];

														// The same CostByMediaSize instance is added to both
														// the blank and the mono lists.
														CostByMediaSize blankMonoCBMS = new CostByMediaSize();
														blankMonoCBMS.setCost(grayCost);
														blankMonoCBMS.setMediaSizeID(entry.getKey());
														// Both the gray and the color cost count toward the
														// minimum, but a disallowed color cost is MAX_VALUE
														// and never becomes it.
														if (grayCost.longValue() < minCost.get()) {
															minCost.set(grayCost.longValue());
														}
														if (colorCost.longValue() < minCost.get()) {
															minCost.set(colorCost.longValue());
														}
														getBlankImpressionCostByMediaSize().getCostByMediaSizes().getCostByMediaSize().add(blankMonoCBMS);
														getMonoImpressionCostByMediaSize().getCostByMediaSizes().getCostByMediaSize().add(blankMonoCBMS);
														getColorImpressionCostByMediaSize().getCostByMediaSizes().getCostByMediaSize().add(new CostByMediaSize() {{
															setCost(colorCost);
															setMediaSizeID(entry.getKey());
														}});
													}
												}
												});
											}});
										}
										case SCAN -> setScanCost(new ScanCost() {{
											setScanImageCost(BigInteger.valueOf(scanningCost));
										}});
										case FAX -> setScanCost(new ScanCost() {{
											// A fax with zero credit and a positive cost is
											// refused. The exception leaves through the
											// initializer to the catch below, which cancels the
											// job.
											if (credit == 0 && faxCost > 0) {
												throw new ServiceException("out of credit");
											}
											setScanImageCost(BigInteger.valueOf(faxCost));
										}});
										// Any job type not listed above aborts with the bundled
										// system-error text.
										default -> throw new ServiceException(HPQuotaService.this.getMessage("system-error"));
									}
									// When the credit runs out, the device is told to STOP and
									// show the insufficient-balance title and text.
									setActionWhenLimitReached(new ActionWhenLimitReached() {{
										setAction(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Action.STOP);
										setChoiceTimeoutAction(ChoiceTimeoutAction.STOP);
										setMessage(new Message() {{
											setMessageHeader(HPQuotaService.this.getMessage("insufficient-balance.title"));
											setMessageString(HPQuotaService.this.getMessage("insufficient-balance.msg"));
										}});
									}});
									// If even the cheapest size costs more than the credit, the
									// credit is reported as 0. For example, a credit of 3 and a
									// minimum of 5 gives 0; a minimum of 3 with a credit of 3 is
									// left unchanged.
									if (minCost.get() != Long.MAX_VALUE && minCost.get() > credit) {
										setTotalCredits(0L);
									}
								}};
							}
						}
					} catch (Exception e) {
						// The job is cancelled before any error propagates, so a refused or failed
						// job is closed on the device side too.
						logger.debug(LT + " Cancelling job.");
						device.cancelJob(uuid);
						// A ServiceException is rethrown as is, so its message key reaches the
						// outer catch. Any other exception is logged and wrapped with the same
						// message.
						if (e instanceof  ServiceException se) {
							throw se;
						} else {
							logger.error(e.getMessage(), e);
							throw new ServiceException(e.getMessage());
						}
					}
									});

            } catch (ServiceException se) {
				String title, body;

				// The message is used as a key: these two known keys get their own bundled titles
				// with the user message as the body.
				if ("no-account-selected".equals(se.getMessage())) {
					title = getMessage("no-account-selected.title");
					body = se.getUserMessage();

                } else if ("restricted-multiple-txns".equals(se.getMessage())) {
					title = getMessage("restricted-multiple-txns.title");
					body = se.getUserMessage();

					} else {
					// Any other ServiceException is logged with the generic error header; its body
					// falls back to the raw message when there is no user message.
					logger.error(se.getMessage(), se);
					title = getMessage("error-header");
					body = se.getUserMessage() == null ? se.getMessage() : se.getUserMessage();

					}
                // Final copies, because the anonymous Message initializer can capture only
                // effectively final locals.
                final String finalTitle = title;
                final String finalBody = body;
                logger.debug(LT + " Responding to job start with notification [title={},body={}]", title, body);
                // The job is stopped, and CONTINUE is set as the action when the choice times out.
                notification.value = new Notification() {{
                    setMessage(new Message() {{
                        setMessageHeader(finalTitle);
                        setMessageString(finalBody);
                        }});
                    setAction(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Action.STOP);
                    setChoiceTimeoutAction(ChoiceTimeoutAction.CONTINUE);
                    }};

			} catch (Throwable t) {
				// Any other throwable gets fixed English text rather than bundled messages.
				logger.error("{} Unexpected error determining costs for job {}: {}", LT, uuid, t.getMessage(), t);
				notification.value = new Notification() {{
					setMessage(new Message() {{
						setMessageHeader("Error");
						setMessageString("Your job could not be processed at this time.  Please try again.");
						}});
					setAction(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Action.STOP);
					setChoiceTimeoutAction(ChoiceTimeoutAction.CONTINUE);
				}};
            }
        }
    }

	// Looks up a text by key through Messages, scoped to this class.
	private String getMessage(final String key) {
		return Messages.getString(HPQuotaService.class, key);
	}
}
