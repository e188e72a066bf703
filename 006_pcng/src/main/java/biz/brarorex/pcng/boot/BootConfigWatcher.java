/*
 * Watches the server config home directory and reloads the shared BootConfig when
 * server.properties or site-server.properties is modified. configureFileChangeMonitor builds a
 * polling monitor on a named thread and attaches the observer made by
 * createFileAlterationObserver, whose listener calls reloadConfig. It then starts the monitor and
 * registers a shutdown hook that stops it.
 */
package biz.brarorex.pcng.boot;

import biz.brarorex.pcng.util.concurrent.Threads;

import java.io.File;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootConfigWatcher {
    private static final Logger logger = LoggerFactory.getLogger(BootConfigWatcher.class);

    /**
     * The directory is polled rather than notified, so an edit is noticed up to 5000 ms after it
     * is written.
     */
    private static final int MONITOR_INTERVAL_MILLIS = 5000;
    /**
     * Passed to stop, which waits up to this many milliseconds for the polling thread to end.
     */
    private static final int MONITOR_STOP_INTERVAL_MILLIS = 500;

    static void configureFileChangeMonitor(final BootConfig bootConfig) {
        FileAlterationMonitor monitor = new FileAlterationMonitor(MONITOR_INTERVAL_MILLIS);
        monitor.setThreadFactory(Threads.singleFactory("config-file-watcher"));
        monitor.addObserver(createFileAlterationObserver(bootConfig));

        // A failed start is only logged, so boot continues without config reloading rather than
        // aborting.
        try {
            monitor.start();
        } catch (Exception ex) {
            logger.error("Config file watcher start error: {}", String.valueOf(ex));
        } finally {
            // This sits in finally, so the stop hook is registered whether or not start succeeded.
            Threads.onShutdown("config-file-watcher-shutdown", () -> {
                try {
                    monitor.stop(MONITOR_STOP_INTERVAL_MILLIS);
                } catch (Exception ex) {
                    logger.error("Config file watcher shutdown error: {}", String.valueOf(ex));
                }
            });
        }
    }

    private static FileAlterationObserver createFileAlterationObserver(final BootConfig bootConfig) {
        // Only regular files with exactly one of these two names pass, so directories and other
        // files in the folder never trigger a reload.
        IOFileFilter files = FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
                FileFilterUtils.or(
                        FileFilterUtils.nameFileFilter("server.properties"),
                        FileFilterUtils.nameFileFilter("site-server.properties")
                )

        );
        FileAlterationObserver observer = new FileAlterationObserver(
                new File(bootConfig.getServerConfigHome()), files);

        // Only onFileChange is overridden, so creating or deleting either file falls through to
        // the adaptor's empty handlers and causes no reload.
        observer.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileChange(final File file) {
                logger.debug("Config file changed: {}", file.getName());
                bootConfig.reloadConfig();
            }

        });
        return observer;
    }
}
