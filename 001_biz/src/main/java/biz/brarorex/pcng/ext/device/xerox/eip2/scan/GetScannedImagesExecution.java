/*
 * Polls a Xerox device every 500 ms for the images of one scan job and attaches each returned file
 * to the server job through ExtDeviceAPI. Each run makes one GetImageFile call through
 * ScanSoapOutbound and acts on the reported status. The job ends by posting a downloaded, canceled
 * or aborted event on the EventBus and cancelling its own scheduled future. submit must be called
 * before the first run, since every ending path uses that future.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.ScanJobDownloadedEvent;

import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobCanceledException;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.xerox.webservices.scanservice._2.GetImageFileResponse;

import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetScannedImagesExecution implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(GetScannedImagesExecution.class);
  private static final String JOB_CANCELLED_FAULT_CODE = "JobCancelled";
  private static final String SCANNER_JAMMED_FAULT_CODE = "ScannerJammed";

  private static final long INITIAL_DELAY = 500;
  private static final long PERIOD = 500;
  private final ExtDeviceAPI extDeviceAPI;
  private final EventBus eventBus;
  private final XeroxScanJob scanJob;
  private final ScanSoapOutbound scanSoapOutbound;
  // SUPPRESS CHECKSTYLE
  private volatile ScheduledFuture<?> control;

  public GetScannedImagesExecution(final ExtDeviceAPI extDeviceAPI, final EventBus eventBus, final String hostname,
      final XeroxScanJob scanJob) {
    this.extDeviceAPI = extDeviceAPI;
    this.eventBus = eventBus;
    this.scanJob = scanJob;

    // The device config value must parse as an int; a missing or non-numeric value makes the
    // constructor throw NumberFormatException.
    int timeout = Integer.parseInt(
        extDeviceAPI.getDeviceConfig(scanJob.getDeviceId(), "ext-device.xerox.timeout.get-scan-image-secs"));

    scanSoapOutbound = new ScanSoapOutbound(scanJob.getDeviceId(), hostname, timeout);
  }

  public void submit(final ScheduledExecutorService executorService) {
    // Fixed-rate runs of one task never overlap. Because run catches every Exception, the schedule
    // keeps firing until control is cancelled.
    control = executorService.scheduleAtFixedRate(this, INITIAL_DELAY, PERIOD, TimeUnit.MILLISECONDS);
  }

  @Override
  public void run() {
    try {
      try {
        logger.debug("Polling GetImageFile SOAP operation for job ID {}", scanJob.getId());
        long startTime = System.currentTimeMillis();
        // An empty result is treated as a cancel on the device and reaches the outer handler as a
        // canceled job.
        GetImageFileResponse imageResponse = scanSoapOutbound.getNextImage(scanJob)
            .orElseThrow(() -> new ScanJobCanceledException("Scan job cancelled on device"));
        logger.debug("Completed GetImageFile operation in {}s", (System.currentTimeMillis() - startTime) / 1000F);

        // valueOf throws for an unrecognised status string, which lands in the generic handler and
        // aborts the job.
        ImageFileStatusType fileStatus = ImageFileStatusType.valueOf(imageResponse.getImageFileStatus());
        logger.debug("getNextImage returned with file status: {}", fileStatus);

        switch (fileStatus) {
        case FileReturned:
          IntegratedScanResponse scanResponse;
          try (InputStream inputStream = imageResponse.getImage().getBytes().getInputStream()) {
            scanResponse = extDeviceAPI.integratedScanJobAttachFile(scanJob.getServerJobId(),
                inputStream);
          }
          logger.debug("Added file status: {} message: {}", scanResponse.getStatus(), scanResponse.getStatusMessage());
          // An error status from attaching the file aborts the job; the break still follows, and
          // no further polls run once the future is cancelled.
          if (scanResponse.getStatus() == IntegratedScanResponse.Status.ERROR) {
            logger.info("Error attaching file. Possibly ran out of allowed size?");
            abort(null);
          }
          break;
        case NoReadyImages:
          logger.debug("No ready images, waiting till next poll");
          break;
        case NoMoreImagesForJob:
          logger.debug("No more images for scan job id '{}'", scanJob.getId());
          eventBus.post(new ScanJobDownloadedEvent<>(scanJob));
          control.cancel(true);
          break;
        default:
          logger.error("Unknown ImageFileStatusType: {}. Aborting", imageResponse.getImageFileStatus());
          throw new IllegalStateException(fileStatus.name());
        }
      } catch (SOAPFaultException soapFault) {
        logger.error("Soap fault exception", soapFault);
        // A jammed scanner keeps polling so the user can rectify the problem or cancel the job
        String faultCode = Optional.ofNullable(soapFault.getFault())
            .map(SOAPFault::getFaultCode)
            .orElse("");
        switch (faultCode) {
        case JOB_CANCELLED_FAULT_CODE:
          // Thrown from this catch clause, it skips the sibling handlers and is caught by the
          // outer try as a cancellation.
          throw new ScanJobCanceledException(soapFault);
        case SCANNER_JAMMED_FAULT_CODE:
          logger.debug("Received 'scanner jammed fault'. Continuing execution to allow user to rectify or cancel");
          break;
        default:
          // Any other fault reaches the outer generic handler, which aborts the job.
          throw soapFault;
        }
      }
    } catch (ScanJobCanceledException canceledException) {
      logger.debug("Scan job canceled", canceledException);
      eventBus.post(new ScanJobCanceledEvent(scanJob, false));
      control.cancel(true);
    } catch (Exception e) {
      logger.error("Failed getting next image file, aborting scan job, device-id={}, server-id={}", scanJob.getId(),
          scanJob.getServerJobId(), e);
      abort(e);
    }
  }

  private void abort(@Nullable final Exception exception) {
    logger.error("Image retrieval abort", exception);
    eventBus.post(new ScanJobAbortedEvent(scanJob, exception));
    control.cancel(true);
  }
}
