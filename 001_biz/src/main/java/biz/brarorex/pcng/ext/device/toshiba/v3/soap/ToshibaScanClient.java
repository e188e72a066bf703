/*
 * Runs scan jobs on a device's WSD scanner service over SOAP: it validates a scan ticket, checks
 * scanner readiness, creates a job, retrieves the scanned image and cancels jobs. A static pool
 * keyed by endpoint URI supplies a configured scanner port, acquired in the constructor and
 * released by close(), so each instance must be closed. Status and configuration are read through
 * getScannerElements, which createScanJob calls before the request and again after a SOAP fault to
 * decide whether to report a start failure. A created job is posted on the event bus before it is
 * returned, and retrieveImage raises the port timeout only while the image call is made.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaClientBase;
import biz.brarorex.pcng.util.SimpleObjectPool;

import com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionComponentBaseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionNameBaseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetScannerElementsRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.GetScannerElementsResponseType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RequestedScannerElementsType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RetrieveImageRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElementDataType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerService;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerServiceType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasonType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateWKVType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketRequestType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketResponseType;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.device.web.scan.ScanJobCreatedEvent;
import com.papercut.device.web.scan.ScanJobStartFailedException;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.scan.FileTypeEnum;

import jakarta.activation.DataHandler;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToshibaScanClient extends ToshibaClientBase implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(ToshibaScanClient.class);

  /**
   * Timeout for JPEG, that is single-page, retrieval; other formats take theirs from the job's WSD
   * document format.
   */
  private static final int RETRIEVE_SINGLE_PAGE_TIMEOUT_MILLIS = 60_000;

  private static final String CREATE_SCAN_JOB_ACTION = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/CreateScanJob";
  private static final String RETRIEVE_IMAGE_ACTION = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/RetrieveImage";
  private static final String VALIDATE_ACTION = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/ValidateScanTicket";

  private static final String PAYLOAD_LOGGER_STYLESHEET = "toshiba-soap-payload-stylesheet.xsl";

  /**
   * Declared before PORT_POOL, whose factory getScannerPort reads it, so it is set when the pool
   * is created.
   */
  private static final ScannerService SCANNER_SERVICE = createScannerSoapService();
  private static final String SCANNER_SERVICE_URI = "/ScannerService/";

  /**
   * One configured scanner port per endpoint URI, created by getScannerPort.
   */
  private static final SimpleObjectPool<URI, ScannerServiceType> PORT_POOL = new SimpleObjectPool<>(
      ToshibaScanClient::getScannerPort,
      POOL_TIMEOUT, POOL_TIMEOUT_UNIT
  );

  protected final SimpleObjectPool.PoolRef portRef;
  protected final ScannerServiceType port;

  private final EventBus eventBus;

  public ToshibaScanClient(String hostname, int port, boolean secure, EventBus eventBus) {
    super(hostname, port, secure, SCANNER_SERVICE_URI);

    logger.debug("ToshibaScanClient initializing for: {}", hostname);

    this.eventBus = eventBus;

    portRef = PORT_POOL.acquire(uri);
    this.port = getPort();
  }

  /**
   * Builds a ticket from settings, config and scanConfig, has the device validate it, then runs
   * the bean validator over request and response together; any violation is thrown as
   * ConstraintViolationException, and an empty set lets the method return normally.
   */
  public void validateSettings(final ScanSettings settings, final ScannerConfigurationType config, final String username, final ToshibaScanConfig scanConfig, final Validator validator)
      throws ConstraintViolationException{
    logger.trace("Validating scanner settings: {} with advanced config: {}", settings, scanConfig);

    ValidateScanTicketRequestType request =  WsdScanTypes.validationRequestOf(settings, config, username, scanConfig);
    JaxWsUtils.applyOutboundHeaders(port,
      JaxWsUtils.addressingHeaders(VALIDATE_ACTION, null, uri));

    ValidateScanTicketResponseType response = port.validateScanTicket(request);

    // Pairing the request with the device's response lets constraints compare what was asked for
    // with what the device accepted.
    Set<ConstraintViolation<ScanTicketValidation>> violations = validator.validate(new ScanTicketValidation(request, response));
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }

  public ToshibaScanJob createScanJob(ScanSettings settings, ScannerConfigurationType config, Subscription subscription,
      long deviceId, String username, String serverJobId, ToshibaScanConfig scanConfig)
      throws ScanJobStartFailedException {
    logger.trace("Creating scan job with: settings={} subscription={} username={} serverJobId={}",
        settings, subscription, username, serverJobId
    );

    // The subscription's fromId is sent as From, the same id the event client used when it
    // subscribed.
    JaxWsUtils.applyOutboundHeaders(port,
        JaxWsUtils.addressingHeaders(CREATE_SCAN_JOB_ACTION, subscription.fromId, uri));

    // verify device is ready before making request
    Optional<ScannerStatusType> scannerStatus = getScannerStatus();
    // An empty status counts as not ready, and the resulting start failure carries no cause.
    if (!isReady(scannerStatus)) {
      throw new ScanJobStartFailedException((Exception) null);
    }

    // Status is non-empty past this point, since isReady rejects an empty one. The feeder is used
    // only when the configuration has one and the state reasons do not include INPUT_TRAY_EMPTY;
    // for example a device with a feeder that reports an empty input tray scans from the platen.
    boolean scanFromFeeder = false;
    if (WsdScanTypes.hasFeeder(config)) {
      boolean feederEmpty = scannerStatus
          .map(status -> {
            Set<String> stateReasons = status.getScannerStateReasons()
                .getScannerStateReason()
                .stream()
                .map(ScannerStateReasonType::getValue)
                .collect(Collectors.toSet());
            return stateReasons.contains(ConditionNameBaseType.INPUT_TRAY_EMPTY.value());
          })
          .orElse(true);
      scanFromFeeder = !feederEmpty;
    }

    ScanInputSource source = scanFromFeeder
        ? ScanInputSource.FEEDER
        : ScanInputSource.PLATEN;

    CreateScanJobRequestType scanJobRequest = WsdScanTypes.scanJobRequestOf(settings, config, source, username, scanConfig);
    CreateScanJobResponseType result;

    // a fault while the device is not ready is reported as a start failure,
    // any other fault is rethrown
    try {
      result = port.createScanJob(scanJobRequest);
    } catch(SOAPFaultException e) {
      // Status is read again after the fault, so the choice reflects the device state at that
      // moment rather than the earlier check.
      if (!isReady(getScannerStatus())) {
        throw new ScanJobStartFailedException(e);
      } else {
        throw e;
      }
    }

    // construct job, set ids
    int jobId = result.getJobId().getValue();
    String jobToken = result.getJobToken().getValue();

    // The device may settle on a different source or format than requested, so the job stores the
    // final values from the response; the file type and WSD format later decide the retrieval
    // timeout in detectTimeout.
    ScanInputSource finalInputSource = WsdScanTypes.finalInputSourceOf(result);
    FileTypeEnum finalFileType = WsdScanTypes.finalFileTypeOf(result);
    WsdDocumentFormat finalWsdDocFormat = WsdScanTypes.finalWsdFileTypeOf(result);

    ToshibaScanJob scanJob = new ToshibaScanJob(jobId, jobToken, deviceId, username, finalInputSource, finalFileType, serverJobId, finalWsdDocFormat);
    logger.debug("Scan job created: {} for subscription {}", scanJob, subscription);

    // Bus subscribers learn of the job before createScanJob returns.
    eventBus.post(new ScanJobCreatedEvent(scanJob));
    return scanJob;
  }

  /**
   * Builds a cancel request from the job id alone and logs the device's reply; SOAP faults
   * propagate to the caller.
   */
  public void cancelScanJob(int jobId) {
    CancelJobRequestType cancelJobRequest = WsdScanTypes.cancelJobRequestOf(jobId);

    CancelJobResponseType result = port.cancelJob(cancelJobRequest);
    logger.debug("Scan job canceled on device: {}", result);
  }

  public InputStream retrieveImage(ToshibaScanJob scanJob) throws IOException {
    logger.debug("Retrieving image stream for {}", scanJob);

    RetrieveImageRequestType retrieveImageRequest = WsdScanTypes.retrieveImageRequestOf(scanJob);

    JaxWsUtils.applyOutboundHeaders(port,
        JaxWsUtils.addressingHeaders(RETRIEVE_IMAGE_ACTION, null, uri));

    // For example a JPEG job gets 60,000 ms, while any other file type uses the multipage timeout
    // of its WSD document format.
    int timeout = detectTimeout(scanJob);
    JaxWsUtils.setTimeout(port, timeout);
    logger.debug("Setting timeout for scan job to {} millis", timeout);

    long t1 = System.currentTimeMillis();
    DataHandler handler;
    InputStream image;
    // The timeout is reset in finally, so a failed retrieval does not leave the longer timeout on
    // the pooled port, which other clients for the same URI receive.
    try {
      handler = port.retrieveImage(retrieveImageRequest).getScanData().getValue();
      // Only the stream is opened here; the caller reads it later, so the logged duration covers
      // the call and opening the stream, not the full read.
      image = handler.getInputStream();
    } finally {
      JaxWsUtils.resetTimeout(port);
    }
    long t2 = System.currentTimeMillis();

    logger.debug("Retrieved image stream for {} in {} secs, type: {}, name: {}",
        scanJob, ((double)(t2 - t1))/1000, handler.getContentType(), handler.getName());

    return image;
  }

  @SuppressWarnings("java:S1452")
  protected ScannerServiceType getPort() {
    return (ScannerServiceType) portRef.getValue();
  }

  /**
   * The WSDL is resolved relative to the generated ScannerService class's location, and a
   * malformed URL fails class initialisation with an unchecked exception. The payload logger gets
   * its stylesheet through a supplier that loads a classpath resource next to this class.
   */
  private static ScannerService createScannerSoapService() {

    URL wsdlURL;
    try {
      URL baseURL = ScannerService.class.getResource("ScannerService.class");
      wsdlURL = new URL(baseURL, "WSDL/WSDScannerService.wsdl");

    } catch (MalformedURLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    ScannerService scannerService = new ScannerService(wsdlURL, new QName("http://schemas.microsoft.com/windows/2006/08/wdp/scan", "ScannerService"));

    return SOAPLogMessageHandler.attachStyledPayloadLogger(scannerService, () -> ToshibaScanClient.class.getResourceAsStream(PAYLOAD_LOGGER_STYLESHEET));
  }

  /**
   * Pool factory: creates a port from the shared service and points it at uri.
   */
  static ScannerServiceType getScannerPort(URI uri) {
    ScannerServiceType port = SCANNER_SERVICE.getScannerPort();
    ToshibaUtils.configureOutboundSoapPort((BindingProvider) port, uri);
    return port;
  }

  public Optional<ScannerConfigurationType> getScannerConfiguration() {
    return getScannerElement(ScannerElement.SCANNER_CONFIGURATION)
        .map(ScannerElementDataType::getScannerConfiguration);
  }

  public Optional<ScannerStatusType> getScannerStatus() {
    return getScannerElement(ScannerElement.SCANNER_STATUS)
        .map(ScannerElementDataType::getScannerStatus);
  }

  /**
   * Requests a single element; the Optional is empty when the device returns no element data.
   */
  public Optional<ScannerElementDataType> getScannerElement(ScannerElement element) {
    return getScannerElements(Collections.singletonList(element))
        .stream()
        .findFirst();
  }

  /**
   * All requested names go in one call; the result is the device's element data list as returned,
   * not matched back to the requested names.
   */
  public List<ScannerElementDataType> getScannerElements(List<ScannerElement> elements) {
    GetScannerElementsRequestType requestType = new GetScannerElementsRequestType();
    RequestedScannerElementsType requestedElements = new RequestedScannerElementsType();

    requestedElements.getName().addAll(
        elements.stream()
            .map(ScannerElement::getQName)
            .toList()
    );

    requestType.setRequestedElements(requestedElements);
    GetScannerElementsResponseType responseType = port.getScannerElements(requestType);
    return responseType.getScannerElements().getElementData();
  }

  @Override
  public void close() {
    logger.debug("Releasing scan port for device: {}", hostname);
    portRef.release();
  }

  /**
   * Null checks on the state and its value make a status without a state count as not ready, and
   * an empty Optional is never ready. For example IDLE is ready, STOPPED with an ADF condition is
   * ready, and STOPPED with conditions on other components only is not.
   */
  private static boolean isReady(final Optional<ScannerStatusType> scannerStatus) {
    boolean idle = scannerStatus
      .map(status -> status.getScannerState() != null &&
          status.getScannerState().getValue() != null &&
          ScannerStateWKVType.fromValue(status.getScannerState().getValue()) == ScannerStateWKVType.IDLE)
      .orElse(false);

    // a stopped scanner with an active ADF condition also counts as ready
    if (idle) {
      return true;
    } else {
      boolean stopped = scannerStatus
        .map(status -> status.getScannerState() != null &&
            status.getScannerState().getValue() != null &&
            ScannerStateWKVType.fromValue(status.getScannerState().getValue()) == ScannerStateWKVType.STOPPED)
        .orElse(false);

        boolean adfCoverOpen = scannerStatus
            .map(status -> {
              // Collects the component of every active device condition, so the ADF test holds
              // however many conditions are listed.
              Set<ConditionComponentBaseType> components = status.getActiveConditions().getDeviceCondition().stream().map(c -> c.getComponent().getValue()).collect(Collectors.toSet());
              return components.contains(ConditionComponentBaseType.ADF);
            })
            .orElse(false);

      return stopped && adfCoverOpen;
    }
  }

  @SuppressWarnings("java:S116")
  protected int detectTimeout(final ToshibaScanJob scanJob) {
    boolean singlePage = FileTypeEnum.JPEG.equals(scanJob.getFileType());
    int retrieveMultiPageTimeoutMillis = scanJob.getWsdDocumentFormat().multipageRetrievalTimeout;
    return singlePage ? RETRIEVE_SINGLE_PAGE_TIMEOUT_MILLIS : retrieveMultiPageTimeoutMillis;
  }
}
