/*
 * Answers the quota request a device sends when a job starts. It registers the job with the device
 * service, reads the user's credit and returns either a cost table with a credit limit or a
 * notification that stops the job. getTransactionTicket does its work in a callback passed to the
 * inherited withDevice. The callback picks the job type from the destinations, calls newJob and
 * fills the JobProcessingLimits holder. Failures become a Notification holder, and the text shown
 * on the device comes from message keys resolved by getMessage.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.Messages;

import com.hp.schemas.imaging.con.service.quota._2010._03._01.ActionWhenLimitReached;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.ChoiceTimeoutAction;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSize;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSizes;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.IQuotaService;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.ImpressionCost;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSize;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.JobProcessingLimits;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.Message;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.Notification;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.ObjectFactory;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.ScanCost;
import com.hp.schemas.imaging.con.service.quota._2010._03._01.SupportedResponseTicketRevisions;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.DataSource;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destinations;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobCategory;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.UserInfo;
import com.sun.xml.ws.developer.MemberSubmissionAddressing;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.HandlerChain;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.BindingType;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Embedded service implementing the HP Quota Web Service to integrate with
 * PaperCut.
 */
@MemberSubmissionAddressing
@WebService(name = "IQuotaService", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01")
@HandlerChain(file = "HPSOAPHandlers.xml")
@XmlSeeAlso({
      // Lists the JAXB object factories for every schema package the operation touches, so the
      // binding context can marshal the nested request and reply types from those packages.
      ObjectFactory.class,
      com.hp.schemas.imaging.con.dictionaries._1.ObjectFactory.class,
      org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory.class,
      com.hp.schemas.imaging.con.dictionaries._2009._04._06.ObjectFactory.class,
      org.dmtf.schemas.wbem.wsman._1.wsman.ObjectFactory.class,
      com.hp.schemas.imaging.con.bsi._2008._01._21.ObjectFactory.class,
      com.hp.schemas.imaging.con.bsi._2003._08._21.ObjectFactory.class,
      com.hp.schemas.imaging.con.supplies._2010._01._25.ObjectFactory.class,
      org.xmlsoap.schemas.wsdl.ObjectFactory.class,
      org.xmlsoap.schemas.ws._2004._09.transfer.ObjectFactory.class,
      com.hp.schemas.imaging.con.dictionaries._2008._10._10.ObjectFactory.class,
      com.hp.schemas.imaging.con.security._2009._02._11.ObjectFactory.class,
      com.hp.schemas.imaging.con.counter._2007._12._18.ObjectFactory.class,
      com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ObjectFactory.class,
      com.hp.schemas.imaging.con.pwg.sm._1.ObjectFactory.class,
      com.hp.schemas.imaging.con.events._2007._07._09.ObjectFactory.class,
      com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.ObjectFactory.class})
@BindingType("http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HPQuotaService
      extends HPAbstractService
      implements IQuotaService {
   private static final Log logger =
         LogFactory
               .getLog(HPQuotaService.class);

   // The annotations bind this method to its SOAP action and wrapper elements. All results go out
   // through the three OUT holders, and both catch blocks at the end turn failures into a
   // notification instead of propagating them.
   @RequestWrapper(localName = "GetTransactionTicket", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", className = "com.hp.schemas.imaging.con.service.quota._2010._03._01.GetTransactionTicket")
   @Action(input = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01/GetTransactionTicketRequestMsg",
           output = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01/GetTransactionTicketResponseMsg")
   @ResponseWrapper(localName = "GetTransactionTicketResponse", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", className = "com.hp.schemas.imaging.con.service.quota._2010._03._01.GetTransactionTicketResponse")
   @WebMethod(action = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01/GetTransactionTicket", operationName = "GetTransactionTicket")
   @Override
   public void getTransactionTicket(@WebParam(name = "UUID", targetNamespace = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/") String uuid,
                                    @WebParam(name = "Language", targetNamespace = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/") String language,
                                    @WebParam(name = "UserInfo", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") UserInfo userInfo,
                                    @WebParam(name = "JobCategory", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") JobCategory jobCategory,
                                    @WebParam(name = "DataSource", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") DataSource dataSource,
                                    @WebParam(name = "Destinations", targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13") Destinations destinations,
                                    @WebParam(name = "SupportedResponseTicketRevisions", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01") SupportedResponseTicketRevisions supportedResponseTicketRevisions,
                                    @WebParam(name = "ApplicationName", targetNamespace = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/") String applicationName,
                                    @WebParam(name = "TicketRevision", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", mode = WebParam.Mode.OUT) Holder<String> ticketRevision,
                                    @WebParam(name = "Notification", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", mode = WebParam.Mode.OUT) Holder<Notification> notification,
                                    @WebParam(name = "JobProcessingLimits", targetNamespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", mode = WebParam.Mode.OUT) Holder<JobProcessingLimits> jobProcessingLimits) {
      // The revision list is only walked when debug logging is on, so normal requests skip
      // building the message.
      if (logger.isDebugEnabled()) {
         StringBuilder msg = new StringBuilder();
         msg.append("[HP FutureSmart] incoming getTransactionTicket (new job). [jobId=" + uuid + "]");
         if (supportedResponseTicketRevisions != null) {
            StringBuilder revisionString = new StringBuilder();
            // Each advertised revision is followed by a space, so revisions "1.0" and "2.0" log as
            // "1.0 2.0 " with a trailing space.
            for (String revision : supportedResponseTicketRevisions.getRevision()) {
               revisionString.append(revision).append(" ");
            }
            msg.append(" [supported revisions=" + revisionString + "]");
         }
         logger.debug(msg.toString());
      }
      // The reply always claims ticket revision "1.0", whatever revisions the request advertised.
      // It is set before the try, so error replies carry it as well.
      ticketRevision.value = "1.0";
      try {
         // The callback is handed the device service, which supplies the credit, the job
         // registration, the colour permission and every cost lookup below.
         withDevice(new HPServiceManager.DeviceWrapper() {
            @Override
            public void run(final HPServiceManager.DeviceService device)
                  throws ServiceException {
               // The switch below handles COPY, SCAN and FAX. Any other type derived from the
               // destinations reaches the default branch and fails the request.
               final ExtDeviceIntegrationAPI.JobType jobType = getJobType(destinations);
               // The job is registered under the request's uuid, and the returned credit drives
               // everything below. This call sits outside the inner try, so a failure here does
               // not reach the cancelJob call.
               final long credit =
                     device.newJob(jobType, userInfo.getFullyQualifiedUserName(), uuid);

               // Once the job is registered, any exception while building the limits must cancel
               // it under the same uuid. Without that, the device service would keep a job the
               // device was never allowed to run.
               try {
                  // if a negative limit is returned, no credit limits are
                  // applied

                  if (credit < 0) {
                     logger.debug("[HP FutureSmart] No limits applied to job");
                  } else {
                     // The double-brace initializer runs while the object is constructed. The
                     // holder is therefore assigned only after the whole body succeeds, and an
                     // exception thrown inside leaves it unset.
                     jobProcessingLimits.value = new JobProcessingLimits() {
                        {
                           // A mutable holder is needed because the nested anonymous classes can
                           // only capture effectively final locals. It starts at 0 and is only
                           // changed in the COPY branch, so for SCAN and FAX the final check
                           // compares 0 with a non-negative credit and never triggers.
                           final AtomicLong minCost = new AtomicLong();
                           // The full credit is set first and may be lowered to 0 by the check at
                           // the end of the initializer.
                           setTotalCredits(credit);
                           switch (jobType) {
                              case COPY:
                                 // Copies are charged per printed impression, so scanned images
                                 // cost nothing.
                                 setScanCost(new ScanCost() {
                                    {
                                       setScanImageCost(BigInteger.ZERO);
                                    }
                                 });

                                 // The colour permission is read once and reused for the default
                                 // colour cost and for every media size.
                                 final boolean allowColor = device.allowColor();
                                 setImpressionCost(new ImpressionCost() {
                                    {
                                       setImpressionCostByMediaSize(new ImpressionCostByMediaSize() {
                                          {
                                             // The cost computed with a null paper size becomes
                                             // the default for media sizes that have no entry. The
                                             // boolean argument is true for the grey cost and
                                             // false for the colour cost.
                                             final BigInteger defaultGrayCost =
                                                   BigInteger.valueOf(device.calculateCopyPageCost(null, true));
                                             // When colour is not allowed, a colour page costs
                                             // Long.MAX_VALUE, so even a single colour impression
                                             // exceeds any credit. For example, with a credit of
                                             // 500 no colour page fits. That value can also never
                                             // become the minimum.
                                             final BigInteger defaultColorCost =
                                                   allowColor ? BigInteger.valueOf(device.calculateCopyPageCost(null,
                                                         false)) : BigInteger.valueOf(Long.MAX_VALUE);
                                             // Seeds the minimum from the defaults. For example, a
                                             // grey default of 10 and a colour default of 40 give
                                             // 10.
                                             minCost.set(Math.min(defaultGrayCost.longValue(), defaultColorCost.longValue()));

                                             // Blank impressions are charged at the grey rate.
                                             // Each of the three lists starts with an empty
                                             // per-size container that the loop fills.
                                             setBlankImpressionCostByMediaSize(new ImpressionCostByMediaSizeType() {
                                                {
                                                   setDefaultCost(defaultGrayCost);
                                                   setCostByMediaSizes(new CostByMediaSizes());
                                                }
                                             });
                                             setMonoImpressionCostByMediaSize(new ImpressionCostByMediaSizeType() {
                                                {
                                                   setDefaultCost(defaultGrayCost);
                                                   setCostByMediaSizes(new CostByMediaSizes());
                                                }
                                             });
                                             setColorImpressionCostByMediaSize(new ImpressionCostByMediaSizeType() {
                                                {
                                                   setDefaultCost(defaultColorCost);
                                                   setCostByMediaSizes(new CostByMediaSizes());
                                                }
                                             });

                                             // Each mapped media size adds one entry to each of
                                             // the three per-size lists, keyed by the map's string
                                             // ID.
                                             for (final Map.Entry<String, PaperSizeEnum> entry : PaperSizeMap.entries()) {
                                                final BigInteger grayCost =
                                                      BigInteger.valueOf(device.calculateCopyPageCost(entry.getValue(), true));
                                                // The same entry object is added to both the blank
                                                // and the mono lists, because both use the grey cost
                                                // for this size.
                                                final CostByMediaSize blankMonoCBMS = new CostByMediaSize();
                                                blankMonoCBMS.setCost(grayCost);
                                                blankMonoCBMS.setMediaSizeID(entry.getKey());

                                                final BigInteger colorCost =
                                                      allowColor ? BigInteger.valueOf(device.calculateCopyPageCost(entry.getValue(),
                                                            false)) : BigInteger.valueOf(Long.MAX_VALUE);

                                                // track the lowest page cost, compared with the credit below
                                                if (grayCost.longValue() < minCost.get()) {
                                                   minCost.set(grayCost.longValue());
                                                }
                                                // With colour disabled, colorCost is Long.MAX_VALUE
                                                // and never lowers the minimum.
                                                if (colorCost.longValue() < minCost.get()) {
                                                   minCost.set(colorCost.longValue());
                                                }

                                                // add the entries to each list.
                                                getBlankImpressionCostByMediaSize().getCostByMediaSizes().getCostByMediaSize().add(blankMonoCBMS);
                                                getMonoImpressionCostByMediaSize().getCostByMediaSizes().getCostByMediaSize().add(blankMonoCBMS);
                                                // Colour needs its own entry, because its cost
                                                // differs from the shared grey entry.
                                                getColorImpressionCostByMediaSize().getCostByMediaSizes().getCostByMediaSize().add(new CostByMediaSize() {
                                                   {
                                                      setCost(colorCost);
                                                      setMediaSizeID(entry.getKey());
                                                   }
                                                });
                                             }
                                          }
                                       });
                                    }
                                 });
                                 break;
                              case SCAN:
                                 // The per-image scan price is the cost of a one-page scan job
                                 // with an empty name.
                                 setScanCost(new ScanCost() {
                                    {
                                       final long cost =
                                             device.calculateJobCost(new ExtDeviceIntegrationAPI.ScanJobDetails("", 1));
                                       setScanImageCost(BigInteger.valueOf(cost));
                                    }
                                 });
                                 break;
                              case FAX:
                                 // Fax uses the scan-cost field with the cost of a one-page fax
                                 // job.
                                 setScanCost(new ScanCost() {
                                    {
                                       final long cost =
                                             device.calculateJobCost(new ExtDeviceIntegrationAPI.FaxJobDetails("", 1));
                                       // With no credit and a positive per-page cost, the request
                                       // fails at once instead of returning a limit. For example,
                                       // credit 0 and cost 5 throw "out of credit", which the
                                       // catch below cancels and rethrows.
                                       if (credit == 0 && cost > 0) {
                                          throw new ServiceException("out of credit");
                                       }
                                       setScanImageCost(BigInteger.valueOf(cost));
                                    }
                                 });
                                 break;
                              default:
                                 // Throwing here also goes through the inner catch, so the
                                 // registered job is cancelled before the system-error text is
                                 // shown.
                                 throw new ServiceException(HPQuotaService.this.getMessage("system-error"));
                           }

                           // When the credit is used up, the device is told to stop the job, also
                           // on a choice timeout, and to show the insufficient-balance title and
                           // text.
                           setActionWhenLimitReached(new ActionWhenLimitReached() {
                              {
                                 setAction(com.hp.schemas.imaging.con.service.quota._2010._03._01.Action.STOP);
                                 setChoiceTimeoutAction(ChoiceTimeoutAction.STOP);
                                 setMessage(new Message() {
                                    {
                                       setMessageHeader(HPQuotaService.this.getMessage("insufficient-balance.title"));
                                       setMessageString(HPQuotaService.this.getMessage("insufficient-balance.msg"));
                                    }
                                 });
                              }
                           });

                           // If even the cheapest page costs more than the credit, the total is
                           // reported as 0. For example, a credit of 8 with a minimum page cost of
                           // 10 becomes 0, so the device cannot start with a credit that buys
                           // nothing.
                           if (minCost.get() > credit) {
                              setTotalCredits(0);
                           }

                        }
                     };
                  }
               } catch (Exception e) {
                  // The job is cancelled first, then ServiceExceptions are rethrown unchanged. Any
                  // other exception is logged and wrapped with its own message, so the outer
                  // handler sees a single exception type.
                  logger.debug("[HP FutureSmart] Cancelling job.");
                  device.cancelJob(uuid);
                  if (e instanceof ServiceException) {
                     throw (ServiceException) e;
                  }
                  logger.error(e);
                  throw new ServiceException(e.getMessage());
               }
            }
         });
      } catch (final ServiceException se) {
         // Two message codes get their own titles, and the exception's user message becomes the
         // body. Every other code is logged with its stack trace, and its body falls back to the
         // raw message when there is no user message.
         String title;
         String body;
         if ("no-account-selected".equals(se.getMessage())) {
            title = getMessage("no-account-selected.title");
            body = se.getUserMessage();
         } else if ("restricted-multiple-txns".equals(se.getMessage())) {
            title = getMessage("restricted-multiple-txns.title");
            body = se.getUserMessage();
         } else {
            logger.error(se.getMessage(), se);
            title = getMessage("error-header");
            body = se.getUserMessage() == null ? se.getMessage() : se.getUserMessage();
         }
         logger.debug("[HP FutureSmart] Responding to job start with notification [title=" + title + ",body=" + body + "]");
         // The reply carries only a notification and no limits from this path. It uses STOP as the
         // action and CONTINUE as the choice-timeout action.
         notification.value = new Notification() {
            {
               setMessage(new Message() {
                  {
                     setMessageHeader(title);
                     setMessageString(body);
                  }
               });
               setAction(com.hp.schemas.imaging.con.service.quota._2010._03._01.Action.STOP);
               setChoiceTimeoutAction(ChoiceTimeoutAction.CONTINUE);
            }
         };
      } catch (final Throwable t) {
         // Catches everything else, including runtime exceptions and errors, and answers with
         // fixed English text that needs no message lookup.
         logger.error("[HP FutureSmart] Unexpected error determining costs for job " + uuid + ": " + t.getMessage(), t);
         notification.value = new Notification() {
            {
               setMessage(new Message() {
                  {
                     setMessageHeader("Error");
                     setMessageString("Your job could not be processed at this time.  Please try again.");
                  }
               });
               setAction(com.hp.schemas.imaging.con.service.quota._2010._03._01.Action.STOP);
               setChoiceTimeoutAction(ChoiceTimeoutAction.CONTINUE);
            }
         };
      }
   }

   // Resolves the text for a key from the messages bound to this class, passing no substitution
   // arguments.
   private String getMessage(String key) {
      return Messages.getString(HPQuotaService.class, key, new String[0]);
   }
}
