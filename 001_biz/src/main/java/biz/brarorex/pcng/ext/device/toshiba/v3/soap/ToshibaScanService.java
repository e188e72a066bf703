/*
 * Receives scan events pushed by the device over SOAP and turns job events into internal scan job
 * events on the event bus. Status, condition and scan-available notifications are only logged. A
 * job status event in the PROCESSING state, and any job end state event, looks up its job by id in
 * ToshibaScanJobRegistry, copies the reported scan count onto the job and posts the matching
 * event; a job not in the registry is skipped. End state events then also drop the subscription
 * named by the request's correlation header. Every request-style operation of the interface throws
 * UnsupportedOperationException.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionComponentBaseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionNameBaseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionSeverityBaseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetActiveJobsRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetActiveJobsResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetJobElementsRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetJobElementsResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetJobHistoryRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetJobHistoryResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetScannerElementsRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetScannerElementsResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.JobEndStateEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.JobStateReasonType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.JobStateWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.JobStatusEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RetrieveImageRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RetrieveImageResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScanAvailableEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElementsChangeEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerServiceType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasonType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusConditionClearedEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusConditionEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusSummaryEventType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketResponseType;
import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobEvent;
import com.papercut.device.web.scan.ScanJobProgressEvent;
import com.papercut.server.lang.EventBus;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.HeaderList;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exposed both as a Spring service and as a JAX-WS endpoint for the WS-Scan scanner interface,
 * bound to SOAP 1.2 over HTTP.
 */
@Service
@WebService(endpointInterface = "com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerServiceType")
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class ToshibaScanService implements ScannerServiceType {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaScanService.class);

  private final EventBus eventBus;
  private final ToshibaScanJobRegistry jobRegistry;
  /**
   * Injected by the JAX-WS runtime through setWsContext; it yields the message context of the
   * request currently being served, so it is only read from inside an incoming call.
   */
  private WebServiceContext wsContext;


  @Autowired
  public ToshibaScanService(final EventBus eventBus,
                            final ToshibaScanJobRegistry jobRegistry) {
    this.eventBus = eventBus;
    this.jobRegistry = jobRegistry;
    // Runs during construction, so the system property below is set as soon as Spring creates this
    // bean.
    configureEndpoint();
  }

  @Resource
  public final void setWsContext(final WebServiceContext wsContext) {
    this.wsContext = wsContext;
  }

  private void configureEndpoint() {
    // This is a JVM-wide system property, so it affects every JAX-WS endpoint in the process, not
    // only this one.
    System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "true");
    logger.debug("Toshiba SOAP endpoint initialized: {}", this);
  }


  /**
   * Only logs the client context and scan identifier; no job or registry state changes.
   */
  public void scanAvailableEvent(final ScanAvailableEventType event) {
    final String clientContext = event.getClientContext().getValue();
    final String scanIdentifier = event.getScanIdentifier().getValue();
    logger.debug("scanAvailableEvent received: cientContext={}, scanIdentifier={}", clientContext, scanIdentifier);
  }

  public void scannerElementsChangeEvent(final ScannerElementsChangeEventType event) {
    logger.debug("scannerElementsChangeEvent received");
  }

  public void scannerStatusSummaryEvent(final ScannerStatusSummaryEventType event) {
    final String scannerState = event.getStatusSummary().getScannerState().getValue();
    // Reason values are joined with commas, so reasons A and B log as A,B and an empty list logs
    // as an empty string.
    final String reasons =
        event.getStatusSummary().getScannerStateReasons().getScannerStateReason().stream()
            .map(ScannerStateReasonType::getValue).collect(Collectors.joining(","));
    logger.debug("scannerStatusSummaryEvent received: scannerState={}, reasons={}", scannerState, reasons);
  }

  public void scannerStatusConditionEvent(final ScannerStatusConditionEventType event) {
    final ConditionComponentBaseType component = event.getDeviceCondition().getComponent().getValue();
    final ConditionNameBaseType condition = event.getDeviceCondition().getName().getValue();
    final ConditionSeverityBaseType severity = event.getDeviceCondition().getSeverity().getValue();
    logger.debug("scannerStatusConditionEvent received: component={}, condition={}, severity={}", component, condition, severity);
  }

  public void scannerStatusConditionClearedEvent(final ScannerStatusConditionClearedEventType event) {
    final int conditionId = event.getDeviceConditionCleared().getConditionId().getValue();
    final Object conditionClearTime = event.getDeviceConditionCleared().getConditionClearTime().getValue();
    logger.debug("scannerStatusConditionClearedEvent received: conditionId={}, conditionClearTime={}", conditionId, conditionClearTime);
  }

  public void jobStatusEvent(final JobStatusEventType event) {

    // only processing updates are handled here
    final JobStateWKVType state = JobStateWKVType.fromValue(event.getJobStatus().getJobState().getValue());
    // Other states, such as a status event reporting COMPLETED, are dropped without a registry
    // lookup; end states are handled by jobEndStateEvent.
    if (state == JobStateWKVType.PROCESSING) {
      final int jobId = event.getJobStatus().getJobId().getValue();

      // Job ids from the device are matched against the keys the registry stores under
      // job.getId(); a null result means the job was never cached, was already removed, or
      // expired.
      final ToshibaScanJob job = jobRegistry.findJobById(jobId);
      if (job != null) {
        final Object created = event.getJobStatus().getJobCreatedTime().getValue();
        final int scansCompleted = event.getJobStatus().getScansCompleted().getValue();
        final List<String> reasons = stringReasons(event.getJobStatus().getJobStateReasons().getJobStateReason());
        logger.debug("jobStatusEvent received: jobId={}, scans={}, status={}, reasons={}, created={}",
            jobId, scansCompleted, state, reasons, created);

        // The state is always PROCESSING at this point, so this posts a progress event after
        // updating the page count.
        sendInternalEvents(job, state, scansCompleted);
      } else {
        logger.debug("Skipped jobStatusEvent processing, job not found in cache");
      }
    }
  }

  public void jobEndStateEvent(final JobEndStateEventType event) {
    // The job id is read before the try block, so a failure here skips the finally block and
    // leaves the subscription in place.
    final int jobId = event.getJobEndState().getJobId().getValue();

    final ToshibaScanJob job = jobRegistry.findJobById(jobId);
    // The finally block removes the subscription whether or not the job is cached, and even if
    // reading the event fields throws.
    try {
      if (job != null) {
        final Object completed = event.getJobEndState().getJobCompletedTime().getValue();
        final int scansCompleted = event.getJobEndState().getScansCompleted().getValue();
        final String username = event.getJobEndState().getJobOriginatingUserName().getValue();
        // Unlike jobStatusEvent, the completed state is passed on unfiltered, and
        // sendInternalEvents decides which event, if any, to post.
        final JobStateWKVType state = JobStateWKVType.fromValue(event.getJobEndState().getJobCompletedState().getValue());
        final List<String> reasons = stringReasons(event.getJobEndState().getJobCompletedStateReasons().getJobStateReason());
        logger.debug("jobEndStateEvent received: jobId={}, username={}, scans={}, status={}, reasons={}, completed={}",
            jobId, username, scansCompleted, state, reasons, completed);

        sendInternalEvents(job, state, scansCompleted);
      } else {
        logger.debug("Skipped jobEndStateEvent processing, job not found in cache");
      }
    } finally {
      // The subscription is found through the correlation header of this request, not through the
      // job id.
      removeSubscription();
    }
  }


  /**
   * Converts each reason to its string value for logging and keeps their order; an empty list
   * gives an empty list.
   */
  private static List<String> stringReasons(final List<JobStateReasonType> reasonList) {
    return reasonList.stream()
        .map(JobStateReasonType::getValue)
        .collect(Collectors.toList());
  }


  private void removeSubscription() {
    final String receivedOperationId = getOperationIdFromHeaders();
    final Subscription subscription = jobRegistry.findSubscriptionByOperationId(receivedOperationId);
    // A missing entry, such as one that expired after fifteen minutes without access, is logged as
    // an error rather than thrown.
    if (subscription != null) {
      jobRegistry.removeSubscription(subscription);
    } else {
      logger.error("Could not find subscription with operationId={}", receivedOperationId);
    }

  }


  private void sendInternalEvents(final ToshibaScanJob job, final JobStateWKVType state,
      final int scansCompleted) {
    // The count is set before posting so listeners of the internal event see the device's latest
    // scan total; getPagesCompleted on the job still adds pages from earlier jobs.
    job.setPagesCompleted(scansCompleted);
    ScanJobEvent<ToshibaScanJob> internalEvent;
    // CANCELED gives a canceled event, PROCESSING gives a progress event and ABORTED gives an
    // aborted event; COMPLETED and every other state post nothing and only log.
    switch (state) {
      case CANCELED:
        internalEvent = new ScanJobCanceledEvent<>(job, false);
        break;
      case PROCESSING:
        internalEvent = new ScanJobProgressEvent<>(job);
        break;
      case COMPLETED:
        internalEvent = null;
        logger.debug("Received {} event", JobStateWKVType.COMPLETED);
        break;
      case ABORTED:
        internalEvent = new ScanJobAbortedEvent<>(job);
        break;
      default:
        internalEvent = null;
    }
    if (internalEvent != null) {
      eventBus.post(internalEvent);
    } else {
      logger.trace("Not sending internal event for state {}", state);
    }
  }


  private String getOperationIdFromHeaders() {
    // Reads the raw JAX-WS header list stored in the message context under the HeaderList class
    // name.
    MessageContext messageContext = wsContext.getMessageContext();
    HeaderList headerList = (HeaderList) messageContext.get(HeaderList.class.getName());

    Header correlationHeader = headerList.get(WsEventing.CORRELATION_HEADER_QNAME, false);
    // Returns null when the correlation header is absent.
    return correlationHeader == null ? null : correlationHeader.getStringContent();
  }


  @Override
  public CreateScanJobResponseType createScanJob(CreateScanJobRequestType csjrt) {
    // Each request-style operation of ScannerServiceType below rejects calls in the same way.
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  @Override
  public RetrieveImageResponseType retrieveImage(RetrieveImageRequestType rirt) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  @Override
  public CancelJobResponseType cancelJob(CancelJobRequestType cjrt) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  @Override
  public ValidateScanTicketResponseType validateScanTicket(ValidateScanTicketRequestType vstrt) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  @Override
  public GetScannerElementsResponseType getScannerElements(GetScannerElementsRequestType gsert) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  public GetJobElementsResponseType getJobElements(GetJobElementsRequestType gjert) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  public GetActiveJobsResponseType getActiveJobs(GetActiveJobsRequestType gajrt) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }

  public GetJobHistoryResponseType getJobHistory(GetJobHistoryRequestType gjhrt) {
    throw new UnsupportedOperationException("Not an incoming operation.");
  }
}
