/*
 * Polls the server config home directory and calls reloadConfig on the BootConfig when
 * server.properties or site-server.properties changes. configureFileChangeMonitor builds a
 * commons-io monitor that checks every 5000 ms on a daemon thread, attaches the filtered observer
 * and starts it. A shutdown hook then stops the monitor, waiting up to 500 ms.
 */
package biz.brarorex.pcng.boot;

import java.io.File;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches for changes on the server.properties and site-server.properties files and reloads the
 * config when changes are detected.
 */
class BootConfigWatcher {

  private static final Logger logger = LoggerFactory.getLogger(BootConfigWatcher.class);

  // milliseconds
  private static final int MONITOR_INTERVAL_MILLIS = 5000;
  private static final int MONITOR_STOP_INTERVAL_MILLIS = 500;

  static void configureFileChangeMonitor(BootConfig bootConfig) {

    FileAlterationMonitor monitor = new FileAlterationMonitor(MONITOR_INTERVAL_MILLIS);

    // Daemon watch threads never keep the JVM running on their own.
    monitor.setThreadFactory(BootConfigWatcher::createWatchThread);

    monitor.addObserver(createFileAlterationObserver(bootConfig));

    try {
      monitor.start();
    } catch (Exception ex) {
      // A failed start is only logged, so the caller carries on without change detection.
      logger.error("Config file watcher start error: {}", String.valueOf(ex));
    } finally {

      // Kick off a shutdown thread to let the monitor stop nicely
      Thread shutdownThread = new Thread(() -> {
        try {
          monitor.stop(MONITOR_STOP_INTERVAL_MILLIS);
        } catch (Exception ex) {
          logger.error("Config file watcher shutdown error: {}", String.valueOf(ex));
        }
      }, "config-file-watcher-shutdown");

      shutdownThread.setDaemon(true);
      // Registered in the finally block, so the hook is added even when start failed.
      Runtime.getRuntime().addShutdownHook(shutdownThread);
    }
  }

  private static FileAlterationObserver createFileAlterationObserver(BootConfig bootConfig) {

    // Matches regular files named exactly server.properties or site-server.properties; directories
    // with those names are ignored.
    IOFileFilter files =
        FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
            FileFilterUtils.or(FileFilterUtils.nameFileFilter("server.properties"),
                FileFilterUtils.nameFileFilter("site-server.properties")));
    FileAlterationObserver observer = new FileAlterationObserver(new File(bootConfig.getServerConfigHome()), files);
    observer.addListener(new FileAlterationListenerAdaptor() {

      @Override
      public void onFileChange(File file) {
        // As config file changed run reload of config
        logger.debug("Config file changed: {}", file.getName());
        // Runs on the watcher thread, once per changed file in a poll, so changing both files
        // gives two reloads.
        bootConfig.reloadConfig();
      }
    });
    return observer;
  }

  private static Thread createWatchThread(Runnable r) {
    Thread thread = new Thread(r);
    thread.setDaemon(true);
    // The id makes names unique, for example "config-file-watcher-23".
    thread.setName("config-file-watcher-" + thread.getId());
    return thread;
  }
}
