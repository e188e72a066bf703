/*
 * Runs the Find My MFD publishing job on the schedule given by FindMyMfdTrigger, and also on
 * demand through invoke. On non-primary servers each run does nothing. Otherwise it takes the
 * authorization token and publish URL from FindMyMfdConfig, fetching and storing the URL through
 * FindMyMfdPublishUrlConfig when none is configured. It then collects all device records and posts
 * them in batches.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.domain.findmymfd.FindMyMFDMessage;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.collect.Lists;
import com.papercut.server.lang.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;

@Service
public class FindMyMfdExecutor implements SchedulingConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(FindMyMfdExecutor.class);

    /**
     * For example, 45 devices are sent as three posts of 20, 20 and 5 records.
     */
    private static final int BATCH_SIZE = 20;

    private final boolean isPrimary;
    private final DeviceInfoCollector deviceInfoCollector;
    private final FindMyMfdConfig findMyMfdConfig;
    private final FindMyMfdPublishUrlConfig findMyMfdPublishUrlConfig;

    @Autowired
    public FindMyMfdExecutor(final DeviceInfoCollector deviceInfoCollector,
                             final FindMyMfdConfig findMyMfdConfig,
                             final ServerConfig serverConfig,
                             final FindMyMfdPublishUrlConfig findMyMfdPublishUrlConfig) {
        this.deviceInfoCollector = deviceInfoCollector;
        this.findMyMfdConfig = findMyMfdConfig;
        // Server type is read once at construction, so a later change is not seen by this bean.
        this.isPrimary = serverConfig.getServerType().isPrimary();
        this.findMyMfdPublishUrlConfig = findMyMfdPublishUrlConfig;
    }

    /**
     * Logs any failure, such as a missing token, and rethrows it as a ServiceException. Scheduled
     * runs call execute directly and so skip this wrapping.
     */
    public void invoke() {
        try {
            execute();
        } catch (final Exception e) {
            logger.error("Find my mfd execution failed!", e);
            throw new ServiceException("Failed to execute Find My MFD publishing", e);
        }
    }

    private void execute() {
        logger.debug("Executing find my mfd task!");

        if (!isPrimary) {
            logger.debug("Not executing find my mfd task as it is not a primary server!");
            return;
        }

        final String authorizationToken = findMyMfdConfig.getAuthorizationToken()
                                            .orElseThrow(() -> new ApplicationException("Failed to get authorization token"));
        // fetchAndUpdateUrl runs only when no URL is stored. If that fetch fails it returns an
        // empty string, which createPublisher rejects with IllegalArgumentException before any
        // device query.
        final DeviceInfoPublisher publisher = DeviceInfoPublisher
                                                 .createPublisher(findMyMfdConfig.getPublishUrl()
                                                                    .orElseGet(this::fetchAndUpdateUrl),
                                                                    authorizationToken);

        // Each batch is published asynchronously, so this loop ends before the posts complete.
        Lists.partition(deviceInfoCollector.getDevicesInfo(), BATCH_SIZE).stream()
                .map(FindMyMFDMessage::createFindMyMfdMessage)
                .forEach(publisher::publish);
    }

    /**
     * Besides returning the URL, update writes it into configuration when it differs from the
     * stored value.
     */
    private String fetchAndUpdateUrl() {
        logger.info("Updating publisher URL configuration on demand...");

        return findMyMfdPublishUrlConfig.update()
                .map(findMyMfdUrl -> findMyMfdUrl.url.toString())
                .orElse("");
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(this::execute, new FindMyMfdTrigger());
    }
}
