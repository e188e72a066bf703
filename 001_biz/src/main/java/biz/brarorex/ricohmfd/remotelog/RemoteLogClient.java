/*
 * Streams device log output through a buffered writer over a socket writer and flushes it
 * periodically. start first stops any running session. It then wraps the socket writer in a
 * BufferedWriter sized from the configuration, hands that writer to the device logger, and starts
 * a timer that flushes at the configured interval. stop shuts the timer down before stopping the
 * device logger and closing the writer. The started flag makes the teardown run once per start.
 */
package biz.brarorex.ricohmfd.remotelog;

import biz.brarorex.ricohmfd.remotelog.config.Configuration;
import biz.brarorex.ricohmfd.remotelog.upload.RemoteLogConnection;
import biz.brarorex.ricohmfd.remotelog.upload.SocketWriter;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;
import biz.brarorex.ricohmfd.utils.SimpleTimer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class RemoteLogClient {

    private static final Logger logger = Logger.getLogger(RemoteLogClient.class);

    /**
     * compareAndSet in stop uses this flag so repeated stop calls, including the one at the start
     * of start, tear down only an active session.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private final DeviceLogger deviceLogger;

    private volatile Writer logWriter;
    private volatile SimpleTimer uploadLogTimer;
    /**
     * Created once in the constructor and reused across sessions; each start wraps it in a new
     * BufferedWriter.
     */
    private final SocketWriter socketWriter;

    public RemoteLogClient(final DeviceLogger deviceLogger, final RemoteLogConnection connection) {
        this.deviceLogger = deviceLogger;
        this.socketWriter = new SocketWriter(connection);
    }

    /**
     * Calling stop first means a restart with a new configuration replaces the old writer and
     * timer instead of leaking them. The flag is set only after both have started.
     */
    public synchronized void start(final Configuration configuration) {
        // Ensure that we're stopped:
        stop();

        logger.debug("Starting remote log client");

        startCollection(configuration);
        startUploadTimer(configuration);

        isStarted.set(true);
    }

    /**
     * The timer is stopped before collection so that no timed flush runs against a writer that is
     * being closed and set to null.
     */
    public void stop() {
        if (isStarted.compareAndSet(true, false)) {
            logger.debug("Stopping remote log client");
            stopUploadTimer();
            stopCollection();
        }
    }

    private void startCollection(final Configuration configuration) {
        logger.debug("Starting debug log collection");
        logWriter = new BufferedWriter(socketWriter, configuration.getBufferSizeBytes());
        deviceLogger.start(logWriter);
    }

    private void startUploadTimer(final Configuration configuration) {
        logger.debug("Starting upload timer");
        uploadLogTimer = createUploadTimer(configuration.getUploadIntervalMs());
        uploadLogTimer.start();
    }

    /**
     * The device logger stops writing before the writer is closed, and closing flushes whatever
     * text is still buffered.
     */
    private void stopCollection() {
        logger.debug("Stopping debug log collection");
        deviceLogger.stop();
        triggerLogUploadAndClose();
        logWriter = null;
    }

    private void stopUploadTimer() {
        logger.debug("Shutting down upload timer");
        uploadLogTimer.shutdown();
        uploadLogTimer = null;
    }

    private void triggerLogUploadAndClose() {
        try {
            logger.debug("Closing log writer");
            logWriter.close();
        } catch (final IOException e) {
            logger.error("Failed to close log writer", e);
        }
    }

    private void triggerLogUpload() {
        try {
            logger.debug("Flushing log writer");
            logWriter.flush();
        } catch (final IOException e) {
            logger.error("Failed to flush log writer", e);
        }
    }

    /**
     * Each tick flushes the buffered writer only when the socket writer reports it can write.
     * Otherwise the text stays buffered for a later tick or the final close.
     */
    private SimpleTimer createUploadTimer(final long uploadIntervalMs) {
        return new SimpleTimer(new Runnable() {
            public void run() {
                logger.debug("Log upload triggered by timer");

                if (!socketWriter.canWrite()) {
                    logger.debug("Connection unavailable, upload will not be triggered");
                    return;
                }

                triggerLogUpload();
            }

        }, uploadIntervalMs);
    }

}
