package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.Metric;

/**
 * Implementers of this interface provide simple metrics of a monitored part of the system.
 */
public interface HealthMetric {

    /**
     * Obtains samples of most recent measurements of the underlying monitored instance.
     *
     * @return measured metrics
     * @throws Exception a measurement cannot be obtained, this may also indicate that checked system is malfunctioning
     */
    Metrics getMetrics() throws Exception;

    /**
     * Marker type with no methods. Each implementation exposes its own values.
     */
    @Metric
    interface Metrics {
    }
}
