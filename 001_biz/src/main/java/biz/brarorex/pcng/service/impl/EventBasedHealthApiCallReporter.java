/*
 * Records when each kind of health API call last happened, taken from published HealthApiCalled
 * events, and renders the elapsed minutes as a URL query string. The listener overwrites one map
 * entry per type, and the report reads the current values without locking. A type never seen
 * reports -1.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.HealthApiCalled;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class EventBasedHealthApiCallReporter implements HealthApiCallReporter {
    /**
     * Holds one timestamp in epoch milliseconds per type. Each handled event replaces that type's
     * value, even if its timestamp is older.
     */
    private final Map<HealthApiCalled.Type, Long> lastHealthApiCallTime = new ConcurrentHashMap<>();

    /**
     * Gives the query parameter name for each type in the report.
     */
    private static final Map<HealthApiCalled.Type, String> labels = ImmutableMap.of(
            HealthApiCalled.Type.Advanced, "monitored-health-advanced-minutes-ago",
            HealthApiCalled.Type.Simple, "monitored-health-simple-minutes-ago",
            HealthApiCalled.Type.Stats, "monitored-health-stats-minutes-ago",
            HealthApiCalled.Type.Individual, "monitored-health-individual-printer-device-minutes-ago",
            HealthApiCalled.Type.Jobs, "monitored-health-recent-jobs-minutes-ago"
    );

    @Override
    @EventListener
    public void handleHealthApiCalled(HealthApiCalled event) {
        this.lastHealthApiCallTime.put(event.getType(), event.getTimestamp());
    }

    @Override
    public String getReportAsUrlParameters() {
        // Walks the enum constants in declaration order, so the parameters follow that order and
        // are joined with &. Elapsed time truncates to whole minutes, so 150000 ms gives 2.
        return Arrays.stream(HealthApiCalled.Type.values())
                .map(t -> labels.get(t) + "=" +
                        Optional.ofNullable(this.lastHealthApiCallTime.get(t))
                                .map(callTime -> System.currentTimeMillis() - callTime)
                                .map(TimeUnit.MILLISECONDS::toMinutes)
                                .map(Object::toString)
                                .orElse("-1")
                )
                .collect(Collectors.joining("&"));
    }
}
