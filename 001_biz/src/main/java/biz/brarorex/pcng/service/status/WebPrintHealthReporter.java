/*
 * Turns the server status set from WebPrintManager into health views for the "web-print" selector.
 * The summary gives the server count, offline servers, pending jobs and merged file types; the
 * detailed view lists every server; the health check passes or fails against an offline threshold.
 * Servers are mapped through toWebPrintStatus, which derives uptime and last-contact age from
 * timestamps and picks a state in a fixed priority order. Results are cached in
 * healthStatusEvictAfter_Second using the healthStatusKeyGenerator bean, and the component exists
 * only under the applicationServer profile.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.DoubleWithTwoDecimalPointsJsonSerializer;
import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.WebPrintManager;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Web Print status reporter class
 */
@Component
@Profile("applicationServer")
public class WebPrintHealthReporter implements Reporter<WebPrintHealthReporter.WebPrintStatuses> {

    private static final Logger logger = LoggerFactory.getLogger(WebPrintHealthReporter.class);

    public static final String REPORTER_ID = "web-print";

    private final WebPrintManager webPrintManager;

    @Autowired
    public WebPrintHealthReporter(final WebPrintManager webPrintManager) {
        this.webPrintManager = webPrintManager;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
    public WebPrintStatuses getStatus() {
        final Set<WebPrintServerStatus> status = getWebPrintServerStatus();
        // A server counts as offline whenever its status is anything other than RunningOK, which
        // is the same list the health check counts.
        final List<WebPrintStatus> offlineWebPrintServers = offlineWebPrintServers(status);
        // Merges file types across all servers into a TreeSet, which sorts them and drops
        // duplicates, e.g. {pdf, doc} and {pdf} become [doc, pdf].
        final Set<String> supportedFileTypes = status
                .stream()
                .flatMap(s -> s.getSupportedAliasTypes().stream())
                .collect(Collectors.toCollection(TreeSet::new));

        logger.debug("Got status for {} web print servers", status.size());
        return new WebPrintStatuses(status.size(),
                offlineWebPrintServers,
                webPrintManager.pendingJobCount(),
                supportedFileTypes);
    }

    private List<WebPrintStatus> offlineWebPrintServers(Set<WebPrintServerStatus> status) {
        return status
                .stream()
                .filter(webPrintServerStatus -> !webPrintServerStatus.getStatus()
                        .equals(WebPrintServerStatus.Status.RunningOK))
                .map(this::toWebPrintStatus)
                .collect(Collectors.toList());
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
    public WebPrintStatuses getDetailedStatus() {
        final Set<WebPrintServerStatus> status = getWebPrintServerStatus();
        logger.debug("Got detailed status for {} web print servers", status.size());
        // Uses the one-argument constructor, so only servers is filled and the summary fields stay
        // null.
        return new WebPrintStatuses(status
                .stream()
                .map(this::toWebPrintStatus)
                .collect(Collectors.toList()));
    }

    private Set<WebPrintServerStatus> getWebPrintServerStatus() {
        return webPrintManager.getWebPrintServerStatus();
    }

    private WebPrintStatus toWebPrintStatus(final WebPrintServerStatus status) {
        // A null timestamp leaves the value null; otherwise the age in milliseconds is truncated
        // to whole seconds, e.g. 90,500 ms gives 90.
        final Long lastActiveSeconds = timeDelta(status.getLastActivityTime())
                .map(TimeUnit.MILLISECONDS::toSeconds)
                .orElse(null);
        // Milliseconds are truncated to seconds before dividing by 3,600, e.g. 5,400,999 ms
        // becomes 5,400 s and then 1.5 hours.
        final Double uptimeHours = timeDelta(status.getStartedTime())
                .map(TimeUnit.MILLISECONDS::toSeconds)
                .map(duration -> (double) duration / 3600)
                .orElse(null);
        return new WebPrintStatus(
                status.getMachine(),
                toStatus(status),
                uptimeHours,
                lastActiveSeconds,
                status.getVersion(),
                new TreeSet<>(status.getSupportedAliasTypes()));
    }

    public enum WebPrintState {
        OK,
        ERROR,
        STOPPED,
        NOT_CONFIGURED
    }

    private WebPrintState toStatus(final WebPrintServerStatus status) {
        // Checks run in priority order: a server in error reports ERROR even if it is also
        // unconfigured or stopped, and NOT_CONFIGURED wins over STOPPED.
        if (status.isInError()) return WebPrintState.ERROR;
        if (!status.isConfigured()) return WebPrintState.NOT_CONFIGURED;
        if (!status.isRunning()) return WebPrintState.STOPPED;
        return WebPrintState.OK;
    }

    public static class WebPrintStatuses implements Status {

        /**
         * Filled only by the one-argument constructor used for the detailed view.
         */
        Collection<WebPrintStatus> servers;
        Collection<WebPrintStatus> offline;
        /**
         * Filled, like the fields below, only by the four-argument constructor used for the
         * summary.
         */
        Integer offlineCount;
        Integer offlinePercentage;
        Integer count;
        Integer pendingJobs;
        Set<String> supportedFileTypes;

        public WebPrintStatuses(final Collection<WebPrintStatus> servers) {
            this.servers = servers;
        }

        public WebPrintStatuses(final Integer count,
                                final Collection<WebPrintStatus> offline,
                                final Integer pendingJobs,
                                final Set<String> supportedFileTypes) {
            this.count = count;
            this.offline = offline;
            // offline must not be null here, because its size is read at once.
            this.offlineCount = offline.size();
            // Integer division rounds down, e.g. 1 offline of 3 gives 33; a count of 0 yields 0
            // instead of dividing by zero.
            this.offlinePercentage = (count > 0) ? (offlineCount * 100) / count : 0;
            this.pendingJobs = pendingJobs;
            this.supportedFileTypes = supportedFileTypes;
        }
    }

    public static class WebPrintStatus implements Status {

        final String host;
        final WebPrintState status;
        @JsonSerialize(using = DoubleWithTwoDecimalPointsJsonSerializer.class)
        final Double uptimeHours;
        final Long lastContactSeconds;
        final String version;
        final Set<String> supportedFileTypes;

        public WebPrintStatus(final String host,
                              final WebPrintState status,
                              final Double uptimeHours,
                              final Long lastContactSeconds,
                              final String version,
                              final Set<String> supportedFileTypes) {
            this.host = host;
            this.status = status;
            this.lastContactSeconds = lastContactSeconds;
            this.uptimeHours = uptimeHours;
            this.version = version;
            this.supportedFileTypes = supportedFileTypes;
        }
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        return false;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
    public HealthCheck healthCheck() {
        // Uses a threshold of 0, so a single offline server makes the check unhealthy; the inner
        // call is made on this instance rather than through the Spring proxy, so only this
        // method's cache entry applies.
        return healthCheck(0);
    }

    @Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
    public HealthCheck healthCheck(final int offlineThreshold) {
        final int offlineServers = offlineWebPrintServers(getWebPrintServerStatus()).size();

        logger.debug("{} web-print servers offline, threshold: {}", offlineServers, offlineThreshold);
        // The threshold is inclusive, e.g. with a threshold of 2, two offline servers pass and
        // three fail.
        if (offlineServers > offlineThreshold) {
            return unhealthy(healthCheckDescription(offlineThreshold), null, false);
        }
        return healthy(healthCheckDescription(offlineThreshold));
    }

    private String healthCheckDescription(final int offlineThreshold) {
        // %1$d reuses the single threshold argument for both places it appears in the text.
        return String.format("This URL returns HTTP status code 200 if the number of the Web Print servers offline "
                        + "is below or equal to %1$d and HTTP status code 500 if the number of the Web Print servers offline "
                        + "is above %1$d.",
                offlineThreshold);
    }

    private static Optional<Long> timeDelta(@Nullable final Long timeMillis) {
        // Returns the milliseconds elapsed since the given timestamp, or empty when none was
        // recorded; a timestamp in the future gives a negative delta.
        return Optional.ofNullable(timeMillis)
                .map(time -> System.currentTimeMillis() - time);
    }
}
