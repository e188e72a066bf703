/*
 * Turns a web print server status report into log output that fits the kind of change. newLogger
 * compares the previous status with the current report and picks one nested subclass; calling
 * log() on it writes to the slf4j logger, and some subclasses also write an application log entry.
 * The order of checks in newLogger decides which case wins. All subclasses share the status and
 * application log fields set in the private base constructor.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus.Status;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs WebPrintServerStatus reports according to different transition points of status reported
 * by agents. Does not take into account timing, so it is totally ignorant on whether it makes
 * sense to report on a particular state change or not. That is not this class's responsibility.
 */
abstract class WebPrintStatusChangeLogger {
    /**
     * One logger, named after the base class, is shared by every subclass.
     */
    protected static final Logger logger = LoggerFactory.getLogger(WebPrintStatusChangeLogger.class);

    protected final WebPrintServerStatus status;
    protected final ApplicationLogManager applicationLogManager;

    /**
     * Private, so only the nested classes here can extend this class.
     */
    private WebPrintStatusChangeLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
        this.status = status;
        this.applicationLogManager = applicationLogManager;
    }

    /**
     * Each subclass chooses the log level and whether an application log entry is also written.
     */
    abstract void log();

    /**
     * The first matching check wins. An unchanged status always gives the debug-only logger. A
     * change to RunningOK from NotConfigured counts as a start-up, and any other change to
     * RunningOK as a recovery. A change to any status not tested here, such as NotConfigured, ends
     * up as invalid. previousStatus must not be null, since equals is called on it.
     */
    static WebPrintStatusChangeLogger newLogger(Status previousStatus, WebPrintServerStatus currentStatus,
                                                ApplicationLogManager applicationLogManager, String hotFolder) {
        if (previousStatus.equals(currentStatus.getStatus())) {
            return new StatusUnchangedLogger(currentStatus, applicationLogManager);
        }

        if (Status.StoppedWithError.equals(currentStatus.getStatus())) {
            // The hot folder is passed only to the offline logger, which includes it in its
            // application log entry.
            return new ServerOfflineLogger(currentStatus, applicationLogManager, hotFolder);
        }

        if (Status.RunningWithError.equals(currentStatus.getStatus())) {
            return new ServerInErrorLogger(currentStatus, applicationLogManager);
        }

        if (Status.StoppedOK.equals(currentStatus.getStatus())) {
            return new ServerStoppedLogger(currentStatus, applicationLogManager);
        }

        // This must stay ahead of the plain RunningOK check, or start-ups would be reported as
        // recoveries.
        if (Status.RunningOK.equals(currentStatus.getStatus()) && previousStatus.equals(Status.NotConfigured)) {
            return new ServerInitialisedLogger(currentStatus, applicationLogManager);
        }

        if (Status.RunningOK.equals(currentStatus.getStatus())) {
            return new ServerBackToNormalLogger(currentStatus, applicationLogManager);
        }

        return new InvalidStatusLogger(currentStatus, applicationLogManager);
    }

    static class StatusUnchangedLogger extends WebPrintStatusChangeLogger {
        StatusUnchangedLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
            super(status, applicationLogManager);
        }

        @Override
        public void log() {
            // Debug level only, with no application log entry, so repeated identical reports stay
            // quiet.
            logger.debug("Web Print server '{}' status unchanged from {}", status.getMachine(), status.getStatus());
        }
    }

    /**
     * Server has stopped with an error and is reported as offline.
     */
    static class ServerOfflineLogger extends WebPrintStatusChangeLogger {
        private final String hotFolder;

        ServerOfflineLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager, String hotFolder) {
            super(status, applicationLogManager);
            this.hotFolder = hotFolder;
        }

        @Override
        public void log() {
            logger.error("Web print '{}' has not reported activity for a long time.", status.getMachine());
            // The application log entry takes the machine name and the hot folder as message
            // arguments.
            applicationLogManager.logError(getClass(), "WebPrintManager.offline", status.getMachine(), hotFolder);
        }
    }

    /**
     * Server is reporting an error condition. Should still be reported
     */
    static class ServerInErrorLogger extends WebPrintStatusChangeLogger {
        ServerInErrorLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
            super(status, applicationLogManager);
        }

        @Override
        public void log() {
            // The status message is resolved in the server's default locale before it is logged
            // twice.
            String errorMsg = status.getStatusMessage().getMessage(Locale.getDefault());
            logger.error("Web print server '{}' is reporting an error: {}. Status: {}",
                    status.getMachine(), errorMsg, status.getStatus());
            applicationLogManager.logError(getClass(), "WebPrintManager.server-in-error",
                    errorMsg, status.getMachine());
        }
    }

    /**
     * Server is stopped.
     */
    static class ServerStoppedLogger extends WebPrintStatusChangeLogger {
        ServerStoppedLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
            super(status, applicationLogManager);
        }

        @Override
        void log() {
            // Web print has been manually stopped
            logger.info("Web print server '{}' manually stopped", status.getMachine());
            // Logged at info level in both places, since a stop is treated as expected.
            applicationLogManager.logInfo(getClass(), "WebPrintManager.stopped", status.getMachine());
        }
    }

    /**
     * server is back to normal indicator should be reported
     */
    static class ServerBackToNormalLogger extends WebPrintStatusChangeLogger {
        ServerBackToNormalLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
            super(status, applicationLogManager);
        }

        @Override
        void log() {
            logger.info("Web print server '{}' is back to normal", status.getMachine());
            applicationLogManager.logInfo(getClass(), "WebPrintManager.back-to-normal", status.getMachine());
        }
    }

    static class InvalidStatusLogger extends WebPrintStatusChangeLogger {
        InvalidStatusLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
            super(status, applicationLogManager);
        }

        @Override
        void log() {
            // Written only to the slf4j logger, with no application log entry.
            logger.error("Invalid status '{}' for web print server '{}' was reported",
                    status.getStatus(), status.getMachine());
        }
    }

    static class ServerInitialisedLogger extends WebPrintStatusChangeLogger {
        ServerInitialisedLogger(WebPrintServerStatus status, ApplicationLogManager applicationLogManager) {
            super(status, applicationLogManager);
        }

        @Override
        void log() {
            // Written only to the slf4j logger; it includes the server's reported version.
            logger.info("Web print server '{}' version '{}' has been initialised and started",
                    status.getMachine(), status.getVersion());
        }
    }
}
