/*
 * Serves read-only health statistics under /stats: pages printed recently, print jobs currently
 * held, and recent application log errors and warnings. Each endpoint returns a two-entry map of a
 * count plus a readable comment. Each one first publishes a HealthApiCalled event of type Stats
 * and then queries one manager. The time-windowed endpoints check minutes through validate, which
 * throws RequestOutOfRange outside 0 to 240. Spring caches the results under keys built from the
 * class, the method name and, where present, minutes, so a cache hit returns the stored map
 * without publishing the event or querying again.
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
     * Upper bound of the minutes window, four hours or 240; validate accepts 0 through this value
     * inclusive.
     */
    public static final int MAX_PERIOD_IN_MINUTES = 4 * 60;
    public static final String DEFAULT_MINUTES = "60";
    
    private final UsageLogManager usageLogManager;
    private final ApplicationLogManager applicationLogManager;
    private final HeldJobManager heldJobManager;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public SystemStatisticsController(UsageLogManager usageLogManager, 
                                      HeldJobManager heldJobManager,
                                      ApplicationLogManager applicationLogManager, 
                                      ApplicationEventPublisher applicationEventPublisher) {
        this.usageLogManager = usageLogManager;
        this.applicationLogManager = applicationLogManager;
        this.heldJobManager = heldJobManager;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * The key includes minutes, so minutes=30 and minutes=60 are cached separately; an
     * out-of-range value throws before any result exists, so nothing is cached for it and each
     * such call repeats the check.
     */
    @Cacheable(value = "healthStatusEvictAfter_10Seconds", key = "#root.targetClass + #root.method.name + #minutes")
    @RequestMapping(path = "/recent-pages-count", method = RequestMethod.GET)
    public Map<String, Object> recentPrintedPagesCount(@RequestParam(defaultValue = DEFAULT_MINUTES) Integer minutes) {
        // Published before validation, so an out-of-range request still raises the event on a
        // cache miss.
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Stats));
        validate(minutes);
        
        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        // Only allowed usage log entries are summed, from the window start onward; with minutes=60
        // at 10:00 the lower bound is 09:00, and minutes=0 starts the window at the current
        // instant.
        filter.setAllowed(true);
        filter.setMinDate(DateUtils.addMinutes(new Date(), -minutes));
        return ImmutableMap.of("recentPagesCount",        usageLogManager.getPrintLogsTotalPageSummary(filter),
                               "comment",                 "The number of pages printed in the last " + minutes + " minutes.");
    }

    /**
     * There are no parameters, so every request shares the same key and all callers see one cached
     * count.
     */
    @Cacheable(value = "healthStatusEvictAfter_Second", key = "#root.targetClass + #root.method.name")
    @RequestMapping(path = "/held-jobs-count", method = RequestMethod.GET)
    public Map<String, Object> heldJobsCount() {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Stats));

        // The held jobs are fetched as a full list and then counted with size(), so the cost of a
        // cache miss grows with the number of held jobs.
        HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(true, null, null, null, null, null, false, false, false, true);
        return ImmutableMap.of("heldJobsCount",       heldJobManager.getHeldPrintEvents(criteria).size(),
                               "comment",             "The number of print jobs currently held for release.");
    }

    @Cacheable(value = "healthStatusEvictAfter_Minute", key = "#root.targetClass + #root.method.name + #minutes")
    @RequestMapping(path = "/recent-errors-count", method = RequestMethod.GET)
    public Map<String, Object> recentErrorsCount(@RequestParam(defaultValue = DEFAULT_MINUTES) Integer minutes) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Stats));
        return ImmutableMap.of("recentErrorsCount",      getAppLogEntryCount(minutes, ApplicationLogLevelEnum.ERROR),
                               "comment",                "The number of errors in the Application Log in the last " + minutes + " minutes.");
    }

    @Cacheable(value = "healthStatusEvictAfter_Minute", key = "#root.targetClass + #root.method.name + #minutes")
    @RequestMapping(path = "/recent-warnings-count", method = RequestMethod.GET)
    public Map<String, Object> recentWarningsCount(@RequestParam(defaultValue = DEFAULT_MINUTES) Integer minutes) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Stats));
        return ImmutableMap.of("recentWarningsCount",   getAppLogEntryCount(minutes, ApplicationLogLevelEnum.WARNING),
                               "comment",               "The number of warnings in the Application Log in the last " + minutes + " minutes.");
    }

    /**
     * Shared by the error and warning endpoints: it validates minutes first, then counts entries
     * of the given level logged since now minus minutes.
     */
    private Integer getAppLogEntryCount(Integer minutes, ApplicationLogLevelEnum entryLevel) {
        validate(minutes);
        return applicationLogManager.countLogEntries("", entryLevel, DateUtils.addMinutes(new Date(), -minutes), null, null);
    }

    private void validate(final Integer minutes) {
        // A direct call with null fails while unboxing with NullPointerException rather than
        // RequestOutOfRange.
        if (minutes < 0 || minutes > MAX_PERIOD_IN_MINUTES) {
            throw new RequestOutOfRange("The value in 'minutes' must be between 0 and " + MAX_PERIOD_IN_MINUTES);
        }
    }

    /**
     * Unchecked, so the handler methods can throw it without declaring it.
     */
    public static class RequestOutOfRange extends RuntimeException {
        private static final long serialVersionUID = -1999197974928190662L;

        public RequestOutOfRange(final String message) {
            super(message);
        }
    }
}
