/*
 * Creates a single-thread ScheduledExecutorService whose worker thread is named from the given
 * name, so scheduled tasks run one at a time.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public interface HighAvailabilityGuardScheduledExecutorServiceFactory {
    ScheduledExecutorService create(String threadName);

    public class HighAvailabilityGuardScheduledExecutorServiceFactoryImpl
            implements HighAvailabilityGuardScheduledExecutorServiceFactory {
        @Override
        public ScheduledExecutorService create(final String threadName) {
            // setNameFormat treats threadName as a String.format pattern, so a literal % must be
            // escaped.
            return Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactoryBuilder().setNameFormat(threadName).build());
        }
    }
}
