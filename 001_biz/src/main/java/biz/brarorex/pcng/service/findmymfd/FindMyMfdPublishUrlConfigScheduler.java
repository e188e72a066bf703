/*
 * Registers FindMyMfdPublishUrlConfig.update with Spring's scheduler, timed by
 * FindMyMfdPublishUrlConfigTrigger on the system default clock. Each run is set for the next day
 * in the early hours, so the stored publish URL is refreshed about once a day.
 */
package biz.brarorex.pcng.service.findmymfd;

import java.time.Clock;

import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;

@Service
public class FindMyMfdPublishUrlConfigScheduler implements SchedulingConfigurer {
    private final FindMyMfdPublishUrlConfig urlConfig;

    public FindMyMfdPublishUrlConfigScheduler(final FindMyMfdPublishUrlConfig urlConfig) {
        this.urlConfig = urlConfig;
    }

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(urlConfig::update, new FindMyMfdPublishUrlConfigTrigger(Clock.systemDefaultZone()));
    }
}
