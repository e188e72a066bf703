/*
 * Polls the server config directory every five seconds on its own thread, and calls
 * BootConfig.reloadConfig whenever server.properties or site-server.properties there is modified.
 * configureFileChangeMonitor builds the monitor, attaches the observer from
 * createFileAlterationObserver and starts it. It then registers a shutdown task that stops the
 * monitor, whether or not the start worked.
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

/**
 * Watch for config file changes.
 *
 */
public class BootConfigWatcher {

    private static final Logger logger = LoggerFactory.getLogger(BootConfigWatcher.class);
    private static final int MONITOR_INTERVAL_MILLIS = 5000;
    private static final int MONITOR_STOP_INTERVAL_MILLIS = 500;

    /**
     * Sets up a file system util monitor the watches config files and reloads them if changed.
     */
    static void configureFileChangeMonitor(final BootConfig bootConfig) {
        final FileAlterationMonitor monitor = new FileAlterationMonitor(MONITOR_INTERVAL_MILLIS);
        monitor.setThreadFactory(Threads.singleFactory("config-file-watcher"));
        monitor.addObserver(createFileAlterationObserver(bootConfig));
        try {
            monitor.start();
        }
        catch (Exception ex) {
            // A failed start is only logged, using the exception's string form with no stack
            // trace, and the caller carries on without file watching.
            logger.error("Config file watcher start error: {}", String.valueOf(ex));
        }
        finally {
            // The task is registered in finally, so a stop is attempted at shutdown even after a
            // failed start. The stop waits up to 500 ms for the polling thread.
            Threads.onShutdown("config-file-watcher-shutdown", () -> {
                try {
                    monitor.stop(MONITOR_STOP_INTERVAL_MILLIS);
                }
                catch (Exception ex) {
                    logger.error("Config file watcher shutdown error: {}", String.valueOf(ex));
                }
            });
        }
    }

    /**
     * Listen for updates to server or site properties files.
     */
    private static FileAlterationObserver createFileAlterationObserver(final BootConfig bootConfig) {
        // Only regular files with these two exact names pass, so directories are never descended
        // into and other files in the folder are ignored.
        IOFileFilter files = FileFilterUtils.and(
              FileFilterUtils.fileFileFilter(),
              FileFilterUtils.or(
                      FileFilterUtils.nameFileFilter("server.properties"),
                      FileFilterUtils.nameFileFilter("site-server.properties"))
        );
        FileAlterationObserver observer = new FileAlterationObserver(new File(bootConfig.getServerConfigHome()), files);
        observer.addListener(new FileAlterationListenerAdaptor() {

            // Only modifications cause a reload, because the adaptor's create and delete callbacks
            // do nothing. If both files change within one poll, reloadConfig runs once for each
            // file.
            @Override
            public void onFileChange(File file) {
                logger.debug("Config file changed: {}", file.getName());
                bootConfig.reloadConfig();
            }
        });
        return observer;
    }
}
