/*
 * Forwards job log events from a site server to the primary's job-logs endpoint. Each event method
 * wraps its arguments in an event object, marshals it to JSON, labels it with an event type string
 * and uploads it as a single-event batch under a new random UUID with offline false. uploadStart
 * asks the primary how many logs it accepts in one upload. Capability updates also change the
 * local device state before being sent.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.journaledevent.CancelledPrintJobEvent;
import biz.brarorex.pcng.domain.journaledevent.DeviceAPIHardwareCheckEvent;
import biz.brarorex.pcng.domain.journaledevent.DeviceCapabilitiesUpdateEvent;
import biz.brarorex.pcng.domain.journaledevent.HardwareCheckEvent;
import biz.brarorex.pcng.domain.journaledevent.UsageEvent;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.service.JobEventManager;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

@Profile({ "siteServer" })
public class JobEventManagerProxy extends ProxyBase implements JobEventManager {

  private final static Logger logger = LoggerFactory.getLogger(JobEventManagerProxy.class);

  // Injected through the setter and must be set before processDeviceCapabilitiesUpdate runs, the
  // only method that uses it.
  private ExtDeviceStateManager extDeviceStateManager;

  public JobEventManagerProxy() {
    super("/primary/job-logs", false);
  }

  // Throws IllegalStateException for a usage that is neither cancelled nor denied, before anything
  // is sent. The event carries an empty account list, unlike chargeForUsage.
  @Override
  public void recordDeniedOrCancelledJob(PrinterUsageLog usage) {
    Preconditions.checkState(usage.isCancelled() || !usage.isUsageAllowed());
    final UsageEvent usageEvent = new UsageEvent(Collections.emptyList(), usage);
    final String payload = DomainMarshaller.marshalAsJson(usageEvent);
    final DomainDtoMarshaller.JobLogEvent jobLogEvent = new DomainDtoMarshaller.JobLogEvent("recordDeniedOrCancelled", payload);
    // A fresh UUID per call gives every single-event upload its own batch identifier.
    uploadJobLogsFromEvents(UUID.randomUUID().toString(), false, Collections.singletonList(jobLogEvent));
  }

  @Override
  public void chargeForUsage(List<Account> accounts, UsageLog usage) {
    final UsageEvent usageEvent = new UsageEvent(accounts, usage);
    final String payload = DomainMarshaller.marshalAsJson(usageEvent);
    final DomainDtoMarshaller.JobLogEvent jobLogEvent = new DomainDtoMarshaller.JobLogEvent("chargeForUsage", payload);
    uploadJobLogsFromEvents(UUID.randomUUID().toString(), false, Collections.singletonList(jobLogEvent));
  }

  // The uuid and offline flag go unchanged into the JobLogs object posted to upload; the list may
  // hold many events, though every method here sends exactly one.
  public void uploadJobLogsFromEvents(String uuid, boolean offline, List<DomainDtoMarshaller.JobLogEvent> events) {
    final DomainDtoMarshaller.JobLogs jobLogs = new DomainDtoMarshaller.JobLogs(uuid, offline, events);
    logger.debug("uploadJobLogsFromEvents: uuid={}, offline={} with {} events", uuid, offline, events.size());
    post("upload", jobLogs);
  }

  // Returns the batch size to use. When the reply has no maxLogCount or its first value is not an
  // Integer, the request is capped locally: 250 requested gives 250, 5000 requested gives 1000.
  // When the primary does answer, its value is used as is, even if larger than logCount.
  public int uploadStart(int logCount) {
    MultivaluedMap<String, Object> params = new StringKeyIgnoreCaseMultivaluedMap<>();
    params.putSingle("logCount", logCount);
    // The reply is read as a case-insensitive map, so a maxLogCount key in any letter case
    // matches.
    final MultivaluedMap<String, Object> result = post("upload-start", params, StringKeyIgnoreCaseMultivaluedMap.class);

    @SuppressWarnings("unchecked")
    final List<Object> maxLogCountList = result.get("maxLogCount");
    final int maxLogCount;

    if (maxLogCountList == null || maxLogCountList.isEmpty() || !(maxLogCountList.get(0) instanceof Integer)) {
      // Response does not include the expected max log count, upload at most 1000 logs
      maxLogCount = Math.min(logCount, 1000);
    } else {
      // Use the max log count returned by the primary
      maxLogCount = (int)maxLogCountList.get(0);
    }
    return maxLogCount;
  }

  // Hardware check identified by server, printer and job ID, sent as a hardwareCheck event.
  @Override
  public void processPrintJobHardwareCheck(String serverName, String printerName,
                                           String jobId, int pages, int colorPages, @Nullable Boolean duplex,
                                           String checkMethod, String status, String statusMsg) {
    final HardwareCheckEvent hwCheck = new HardwareCheckEvent(serverName, printerName,
                                                              jobId, pages, colorPages, duplex,
                                                              checkMethod,
                                                              status, statusMsg);
    final String payload = DomainMarshaller.marshalAsJson(hwCheck);
    final DomainDtoMarshaller.JobLogEvent jobLogEvent = new DomainDtoMarshaller.JobLogEvent("hardwareCheck", payload);
    uploadJobLogsFromEvents(UUID.randomUUID().toString(), false, Collections.singletonList(jobLogEvent));
  }

  // Overload keyed by job UID alone, sent under the separate deviceAPIHardwareCheck event type.
  @Override
  public void processPrintJobHardwareCheck(String jobUID, int pages, int colorPages, @Nullable Boolean duplex,
                                           String checkMethod, String status, String statusMsg) {
    final DeviceAPIHardwareCheckEvent hwCheck = new DeviceAPIHardwareCheckEvent(jobUID,
                                                                                pages, colorPages, duplex,
                                                                                checkMethod,
                                                                                status, statusMsg);
    final String payload = DomainMarshaller.marshalAsJson(hwCheck);
    final DomainDtoMarshaller.JobLogEvent jobLogEvent = new DomainDtoMarshaller.JobLogEvent("deviceAPIHardwareCheck", payload);
    uploadJobLogsFromEvents(UUID.randomUUID().toString(), false, Collections.singletonList(jobLogEvent));
  }

  // Records how many pages were printed before cancellation and whether the job was printing, sent
  // as a cancelPrintJob event.
  @Override
  public void processCancelledPrintJob(String server, String printer, String jobId, boolean wasPrinting, int pagesPrinted) {
    final CancelledPrintJobEvent cancelEvent = new CancelledPrintJobEvent(server, printer, jobId, wasPrinting, pagesPrinted);
    final String payload = DomainMarshaller.marshalAsJson(cancelEvent);
    final DomainDtoMarshaller.JobLogEvent jobLogEvent = new DomainDtoMarshaller.JobLogEvent("cancelPrintJob", payload);
    uploadJobLogsFromEvents(UUID.randomUUID().toString(), false, Collections.singletonList(jobLogEvent));
  }

  // Local site state is updated first, so it already holds the new capabilities by the time the
  // upload runs, whatever the upload's outcome.
  @Override
  public void processDeviceCapabilitiesUpdate(long deviceId,
                                              Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
    // Update printer capabilities in site state
    extDeviceStateManager.setDeviceCapabilities(deviceId, capabilities);

    // Send job log event to update capabilities on the primary
    final DeviceCapabilitiesUpdateEvent event = new DeviceCapabilitiesUpdateEvent(deviceId, capabilities);
    final String payload = DomainMarshaller.marshalAsJson(event);
    final DomainDtoMarshaller.JobLogEvent jobLogEvent = new DomainDtoMarshaller.JobLogEvent("deviceCapabilitiesUpdate", payload);
    uploadJobLogsFromEvents(UUID.randomUUID().toString(), false, Collections.singletonList(jobLogEvent));
  }

  public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager) {
    this.extDeviceStateManager = extDeviceStateManager;
  }
}
