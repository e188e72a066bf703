/*
 * Reads the activity file of each Web Print server in a hot folder and turns it into a
 * WebPrintServerActivityFile keyed by server name. getStatus hands readActivityFile to the
 * inherited readAllFiles. Each read parses the last-activity and status properties, then asks
 * isActivityFileStale whether the timestamp has stopped moving. The two caches are instance state
 * kept across calls on this component, so staleness is judged against what earlier calls saw, not
 * from the file alone.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.service.ConfigManager;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebPrintServerActivityFileHelper extends WebPrintServerFileHelper {
    private static final Logger logger = LoggerFactory.getLogger(WebPrintServerActivityFileHelper.class);
    private final Clock clock;
    private final ConfigManager configManager;
    /**
     * Last-activity value seen for each server name; a change restarts that server's staleness
     * clock.
     */
    private final Map<String, Long> activityTimestampCache = new HashMap<>();
    /**
     * Clock instant at which each server's cached timestamp last changed.
     */
    private final Map<String, Instant> activityUpdatedTimeCache = new HashMap<>();

    @Autowired
    public WebPrintServerActivityFileHelper(Clock clock, ConfigManager configManager) {
        this.clock = clock;
        this.configManager = configManager;
    }

    private static final String ACTIVITY_FILE_NAME = "web-print-server" + ".activity";
    private static final String ACTIVITY_KEY_LAST_ACTIVITY = "last-activity";
    private static final String ACTIVITY_KEY_STATUS = "status";

    /**
     * Gets the most recently updated status of all of the Web Print Servers in the hot folder
     */
    public Map<String, WebPrintServerActivityFile> getStatus(File hotFolder) {

        Map<String, WebPrintServerActivityFile> status = readAllFiles(hotFolder, ACTIVITY_FILE_NAME, this::readActivityFile);
        logger.debug("Processed activity files for {} web-print servers", status.size());
        return status;
    }

    /**
     * Reads the activity file of a single server.
     * @param serverName The name of the server
     * @param serverActivityFile The activity file
     * @return The parsed activity, or empty if the file could not be read
     */
    private Optional<WebPrintServerActivityFile> readActivityFile(String serverName, File serverActivityFile) {
        logger.debug("Updating Web Print server '{}' status from activity file: {}", serverName, serverActivityFile);

        Properties properties = readFile(serverActivityFile);
        // A null from readFile ends this server's read with an empty result and leaves both caches
        // untouched.
        if (properties == null) {
            logger.debug("Web Print server activity file not found or could not be read.");
            return Optional.empty();
        }
        // Used only in the debug log below.
        long fileLastUpdated = serverActivityFile.lastModified();

        Long lastActivityTime = null;
        WebPrintMessage message = null;

        String lastActivityTimeString = properties.getProperty(ACTIVITY_KEY_LAST_ACTIVITY);
        if (lastActivityTimeString != null) {
            try {
                // A missing or non-numeric value leaves the time null, which isActivityFileStale
                // treats as a change.
                lastActivityTime = Long.valueOf(lastActivityTimeString);
            } catch (NumberFormatException nfe) {
                logger.error("Web Print server started time was not valid: {}", lastActivityTimeString);
            }
        }
        String activityStatus = properties.getProperty(ACTIVITY_KEY_STATUS);
        if (activityStatus != null) {
            message = parseMessageLine(activityStatus);
        }
        WebPrintServerActivityFile wpsa = new WebPrintServerActivityFile(lastActivityTime, message, isActivityFileStale(serverName, lastActivityTime));
        logger.debug("Loaded web print server activity: {}.  File last modified: {}", wpsa, fileLastUpdated);

        return Optional.of(wpsa);
    }

    /**
     * Returns false and restarts the clock whenever the timestamp differs from the cached one or
     * none is cached. Because a null timestamp is stored as the cached value, a server whose file
     * has no valid timestamp is never reported stale.
     */
    private boolean isActivityFileStale(String serverName, Long currentTimeStamp) {
        Long previousTimeStamp = activityTimestampCache.get(serverName);
        if (previousTimeStamp == null || !Objects.equals(previousTimeStamp, currentTimeStamp)) {
            logger.debug("activity file for web print server {} has changed.", serverName);
            activityTimestampCache.put(serverName, currentTimeStamp);
            activityUpdatedTimeCache.put(serverName, clock.instant());
            return false;
        }

        // The staleness threshold is 1.2 times the rendering timeout. With the default of 5
        // minutes that is 1.2 × 5 × 60 = 360 seconds, so an unchanged timestamp counts as stale
        // from 361 seconds on.
        long normalJobTimeoutMins = configManager.getInteger("web-print.job-rendering-timeout-mins", 5);
        final double STALENESS_MULTIPLIER = 1.2;
        long staleActivityTimeoutSecs = (long)(STALENESS_MULTIPLIER * normalJobTimeoutMins * TimeUnit.MINUTES.toSeconds(1));
        Instant lastUpdateTime = activityUpdatedTimeCache.get(serverName);
        // getSeconds truncates, so only whole seconds count toward the threshold.
        long secondsSinceLastUpdate = Duration.between(lastUpdateTime, clock.instant()).getSeconds();
        if (secondsSinceLastUpdate > staleActivityTimeoutSecs) {
            logger.debug("Web print server activity file is stale. Last changed {} seconds ago", secondsSinceLastUpdate);
            return true;
        }
        return false;
    }

}
