/*
 * Serves read-only counts under /stats for health monitoring: pages printed recently, print jobs
 * currently held, and Application Log errors and warnings within a recent window. Each handler
 * first publishes a HealthApiCalled event of type Stats. It then asks one of the managers for a
 * number and returns that number with a readable comment in an immutable two-entry map. Results
 * are kept by Spring's cache, so a repeat call that hits a cached entry skips the method body,
 * including the event. Handlers that take minutes reject windows outside 0 to 240 through
 * validate, which throws RequestOutOfRange.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.HeldJobManager;
import biz.brarorex.pcng.service.UsageLogManager;

import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/stats")
public class SystemStatisticsController {
  /**
   * Widest window accepted, 4 * 60 = 240 minutes; validate lets 240 through and rejects 241.
   */
  public static final int MAX_PERIOD_IN_MINUTES = 4 * 60;
  public static final String DEFAULT_MINUTES = "60";
  private final UsageLogManager usageLogManager;
  private final ApplicationLogManager applicationLogManager;
  private final HeldJobManager heldJobManager;
  private final ApplicationEventPublisher applicationEventPublisher;

  @Autowired
  public SystemStatisticsController(
      final UsageLogManager usageLogManager,
      final HeldJobManager heldJobManager,
      final ApplicationLogManager applicationLogManager,
      final ApplicationEventPublisher applicationEventPublisher) {
    this.usageLogManager = usageLogManager;
    this.applicationLogManager = applicationLogManager;
    this.heldJobManager = heldJobManager;
    this.applicationEventPublisher = applicationEventPublisher;
  }

  /**
   * The key joins class, method name and minutes, so ?minutes=30 and ?minutes=60 are cached
   * separately.
   */
  @Cacheable(
      value = "healthStatusEvictAfter_10Seconds",
      key = "#root.targetClass + #root.method.name + #minutes")
  @RequestMapping(path = "/recent-pages-count", method = RequestMethod.GET)
  public Map<String, Object> recentPrintedPagesCount(
      @RequestParam(defaultValue = DEFAULT_MINUTES) Integer minutes) {
    // The event is published before validation, so a request rejected for its range is still
    // reported.
    applicationEventPublisher.publishEvent(
        new HealthApiCalled(this, HealthApiCalled.Type.Stats));
    validate(minutes);

    final PrinterUsageLogFilter logFilter = new PrinterUsageLogFilter();
    logFilter.setAllowed(true);
    // Window start is now minus minutes, e.g. a call at 10:00 with minutes 60 counts from 09:00;
    // minutes 0 starts the window at the current moment.
    logFilter.setMinDate(DateUtils.addMinutes(new Date(), -minutes));

    return ImmutableMap.of(
        "recentPagesCount",
        usageLogManager.getPrintLogsTotalPageSummary(logFilter),
        "comment",
        "The number of pages printed in the last " + minutes + " minutes.");
  }

  /**
   * The method takes no parameters, so the key yields a single cache entry for all callers.
   */
  @Cacheable(
      value = "healthStatusEvictAfter_Second",
      key = "#root.targetClass + #root.method.name")
  @RequestMapping(path = "/held-jobs-count", method = RequestMethod.GET)
  public Map<String, Object> heldJobsCount() {
    applicationEventPublisher.publishEvent(
        new HealthApiCalled(this, HealthApiCalled.Type.Stats));
    HeldPrintEventCriteria jobCriteria =
        HeldPrintEventCriteria.fromArgs(true, null, null, null, null, null, false, false, false, true);

    // The count is the size of the returned collection, so every matching held event is loaded
    // just to be counted.
    return ImmutableMap.of(
        "heldJobsCount",
        heldJobManager.getHeldPrintEvents(jobCriteria).size(),
        "comment",
        "The number of print jobs currently held for release.");
  }

  @Cacheable(
      value = "healthStatusEvictAfter_Minute",
      key = "#root.targetClass + #root.method.name + #minutes")
  @RequestMapping(path = "/recent-errors-count", method = RequestMethod.GET)
  public Map<String, Object> recentErrorsCount(
      @RequestParam(defaultValue = DEFAULT_MINUTES) Integer minutes) {
    applicationEventPublisher.publishEvent(
        new HealthApiCalled(this, HealthApiCalled.Type.Stats));

    // Range checking for this handler happens inside getAppLogEntryCount, after the event has been
    // published.
    return ImmutableMap.of(
        "recentErrorsCount",
        getAppLogEntryCount(minutes, ApplicationLogLevelEnum.ERROR),
        "comment",
        "The number of errors in the Application Log in the last " + minutes + " minutes.");
  }

  @Cacheable(
      value = "healthStatusEvictAfter_Minute",
      key = "#root.targetClass + #root.method.name + #minutes")
  @RequestMapping(path = "/recent-warnings-count", method = RequestMethod.GET)
  public Map<String, Object> recentWarningsCount(
      @RequestParam(defaultValue = DEFAULT_MINUTES) Integer minutes) {
    applicationEventPublisher.publishEvent(
        new HealthApiCalled(this, HealthApiCalled.Type.Stats));
    return ImmutableMap.of(
        "recentWarningsCount",
        getAppLogEntryCount(minutes, ApplicationLogLevelEnum.WARNING),
        "comment",
        "The number of warnings in the Application Log in the last " + minutes + " minutes.");
  }

  /**
   * Shared by the error and warning handlers: validates the window, then counts entries at
   * entryLevel dated from now minus minutes, passing an empty string and nulls for the other
   * criteria.
   */
  private Integer getAppLogEntryCount(
      final Integer minutes, final ApplicationLogLevelEnum entryLevel) {
    validate(minutes);
    return applicationLogManager.countLogEntries(
        "", entryLevel, DateUtils.addMinutes(new Date(), -minutes), null, null);
  }

  private void validate(final Integer minutes) {
    // Both bounds are inclusive: 0 and 240 pass, while -1 and 241 throw.
    if (minutes < 0 || minutes > MAX_PERIOD_IN_MINUTES) {
      throw new RequestOutOfRange("The value in 'minutes' must be between 0 and " + MAX_PERIOD_IN_MINUTES);
    }
  }

  /**
   * Unchecked, so validate can throw it out of the handler methods without a throws clause.
   */
  public static class RequestOutOfRange extends RuntimeException {
    public RequestOutOfRange(final String message) {
      super(message);
    }
  }
}
