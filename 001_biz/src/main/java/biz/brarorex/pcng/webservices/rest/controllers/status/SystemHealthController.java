/*
 * Exposes health endpoints backed by every Reporter that Spring injects. They return a map of all
 * summary statuses, the detailed status or health check of one reporter picked by selector, and a
 * single server-wide pass or fail. Reporters flagged as needing the database run inside a
 * transaction through TransactionHelper, and the others run outside one. In the full map, a
 * database failure can therefore only remove results that depend on the database. Each endpoint
 * publishes a HealthApiCalled event before any work.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.domain.status.SystemHealthStatus;
import biz.brarorex.pcng.service.status.HealthCheck;
import biz.brarorex.pcng.service.status.Reporter;

import com.google.common.base.CaseFormat;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SystemHealthController {
    private static final Logger logger = LoggerFactory.getLogger(SystemHealthController.class);

    /**
     * Turns a hyphenated selector into a camel-case map key, e.g. "disk-space" becomes
     * "diskSpace".
     */
    private static final Function<Reporter<? extends Status>, String> NORMALIZE_SELECTOR =
            reporter -> CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL, reporter.getSelector());

    private final Collection<Reporter<? extends Status>> reporters;
    private final TransactionHelper transactionHelper;
    private final ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    public SystemHealthController(final Collection<Reporter<?>> reporters, final TransactionHelper transactionHelper,
                                  final ApplicationEventPublisher applicationEventPublisher) {
        // The double cast changes only the generic type: the same collection is kept and no
        // element is checked at runtime.
        this.reporters = (Collection<Reporter<? extends Status>>) (Collection) reporters;
        this.transactionHelper = transactionHelper;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @RequestMapping(path = "/health", method = RequestMethod.GET)
    public Status health() {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Advanced));
        logger.debug("Collecting health status from {} reporters", reporters.size());
        // Collectors.toMap throws IllegalStateException when two reporters normalize to the same
        // key; in this first pass that exception is not caught and fails the request.
        Map<String, Status> statuses =
                reporters.stream()
                        .filter(r -> !r.requiresDatabaseConnection())
                        .collect(Collectors.toMap(NORMALIZE_SELECTOR, reporterStatus()));
        // Database reporters are collected into their own map before putAll, so if any of them
        // throws, none of their entries are added and the other statuses are still returned.
        // putAll overwrites a key that the first pass already added.
        try {
            transactionHelper.runInTransaction(() -> statuses.putAll(
                    reporters.stream()
                            .filter(Reporter::requiresDatabaseConnection)
                            .collect(Collectors.toMap(NORMALIZE_SELECTOR, reporterStatus()))));
        } catch (Exception e) {
            logger.error("Failed to generate database dependent status", e);
        }
        return new SystemHealthStatus(statuses);
    }

    /**
     * Returns the mapping lambda so that both passes log each selector before its reporter runs.
     */
    private static Function<Reporter<? extends Status>, Status> reporterStatus() {
        return reporter -> {
            logger.debug("Running check on reporter: {}", reporter.getSelector());
            return reporter.getStatus();
        };
    }

    @RequestMapping(path = "/health/{selector}", method = RequestMethod.GET)
    public Status selectedHealth(@PathVariable String selector) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Advanced));
        logger.debug("Collecting detailed health status from reporters matching selector: {}", selector);
        // Only the first reporter whose selector equals the path value runs, since the stream is
        // lazy and findFirst stops there; no match throws NoSuchHealthEndpointException.
        return selectReporters(selector)
                .map(reporter -> reporterOperation(reporter, reporter::getDetailedStatus))
                .findFirst()
                .orElseThrow(noSuchHealthEndpointException(selector));
    }

    /**
     * Each reporter's own flag decides whether a transaction is opened, so checks that need no
     * database run without one.
     */
    private <S> S reporterOperation(final Reporter<?> reporter, final TransactionHelper.InTxnRunnable<S> runnable) {
        logger.debug("Running check on: {}", reporter.getSelector());
        return reporter.requiresDatabaseConnection() ? transactionHelper.runInTransaction(runnable) : runnable.run();
    }

    @RequestMapping(path = "/health/{selector}/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> selectedHealthStatus(@PathVariable String selector) {
        logger.debug("Requested health status for '{}'", selector);
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));
        // findFirst comes before map, so only one reporter runs; an exception from its check
        // propagates instead of becoming an unhealthy result as in runHealthCheck.
        HealthCheck healthCheck = selectReporters(selector)
                .findFirst()
                .map(reporter -> reporterOperation(reporter, reporter::healthCheck))
                .orElseThrow(noSuchHealthEndpointException(selector));
        return healthStatus(healthCheck);
    }

    private static ResponseEntity<HealthCheck> healthStatus(final HealthCheck healthCheck) {
        return new ResponseEntity<>(healthCheck, healthCheck.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @RequestMapping(path = "/health/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> serverStatus() {
        logger.debug("Requested server health status");
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));
        String id = "status";
        String description = "This URL returns HTTP status code 200 if the system critical status checks have passed "
                + "and HTTP status code 500 if one or more fail.";
        // The whole scan runs in one transaction, and the cast sets the lambda's type so its
        // ResponseEntity is returned. If no critical check fails, the answer is 200 with a healthy
        // result under the id "status".
        return transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<ResponseEntity<HealthCheck>>) () ->
                runHealthChecks(true)
                        .map(healthCheck -> copyWithArgs(healthCheck, id, description))
                        .map(SystemHealthController::healthStatus)
                        .orElseGet(() -> ResponseEntity.ok(HealthCheck.healthy(id, description)))
        );
    }

    /**
     * The failing check found by the scan is re-labelled with this endpoint's id and description,
     * keeping its message, exception and critical flag.
     */
    private static HealthCheck copyWithArgs(final HealthCheck healthCheck, final String id, final String description) {
        return healthCheck.isHealthy() ? HealthCheck.healthy(id, description) :
                HealthCheck.unhealthy(id, description, healthCheck.getMessage(), healthCheck.getException(),
                        healthCheck.isCritical());
    }

    /**
     * The stream is lazy, so reporters run in collection order only until the first unhealthy
     * result that passes the critical filter, and later reporters are not checked. With
     * criticalOnly false, any unhealthy result ends the search.
     */
    private Optional<HealthCheck> runHealthChecks(final boolean criticalOnly) {
        logger.debug("Running health checks across {} health reporters, criticalOnly={}",
                reporters.size(),
                criticalOnly);
        Optional<HealthCheck> unhealthyEndpoint =
                runHealthChecks(reporters)
                        .filter(healthCheck -> !healthCheck.isHealthy())
                        .filter(healthCheck -> !criticalOnly || healthCheck.isCritical())
                        .findFirst();
        unhealthyEndpoint.ifPresent(healthCheck -> logger.error("Health check failed: {}", healthCheck));
        return unhealthyEndpoint;
    }

    private Stream<HealthCheck> runHealthChecks(final Collection<Reporter<? extends Status>> reporters) {
        return reporters.stream().map(this::runHealthCheck);
    }

    /**
     * Any exception from a reporter becomes an unhealthy HealthCheck named by its selector, so one
     * broken reporter cannot stop the scan; only the selector is logged, at debug level.
     */
    private <T extends Status> HealthCheck runHealthCheck(final Reporter<T> reporter) {
        try {
            return reporterOperation(reporter, reporter::healthCheck);
        } catch (Exception ex) {
            logger.debug("Failed to run health check on reporter: {}", reporter.getSelector());
            return HealthCheck.unhealthy(reporter.getSelector(), null, ex, true);
        }
    }

    /**
     * Thrown by the selector endpoints when no reporter matches; its message is "<selector> health
     * endpoint not found".
     */
    static class NoSuchHealthEndpointException extends RuntimeException {

        private static final long serialVersionUID = -7246807454578803351L;

        NoSuchHealthEndpointException(final String selector) {
            super(selector + " health endpoint not found");
        }
    }

    /**
     * Compares the raw path value with getSelector, so callers must use the hyphenated form such
     * as "disk-space", not the camel-case key shown by /health.
     */
    private Stream<Reporter<?>> selectReporters(final String selector) {
        return (Stream<Reporter<?>>) (Stream) reporters.stream().filter(r -> selector.equals(r.getSelector()));
    }

    /**
     * A Supplier, so the exception is created only when orElseThrow meets an empty Optional.
     */
    private static Supplier<NoSuchHealthEndpointException> noSuchHealthEndpointException(final String selector) {
        return () -> new NoSuchHealthEndpointException(selector);
    }
}
