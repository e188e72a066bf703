package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.PrinterNetworkAddressCache;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SystemStartup {

  private static final Logger logger = LoggerFactory.getLogger(SystemStartup.class);

  private final ServerConfig serverConfig;
  private final PrinterNetworkAddressCache printerNetworkAddressCache;
  private final SupportInfo supportInfo;

  @Autowired
  public SystemStartup(ServerConfig serverConfig,
                       PrinterNetworkAddressCache printerNetworkAddressCache,
                       SupportInfo supportInfo) {
    this.serverConfig = serverConfig;
    this.printerNetworkAddressCache = printerNetworkAddressCache;
    this.supportInfo = supportInfo;
  }

  @EventListener
  @Async
  public void systemStarted(Events.SystemStarted event) {
    logger.info("System started: {}, resolving all physical printer addresses...", event);

    // The direct executor runs load on this @Async thread, so support info is fetched only after
    // all addresses resolve. If load throws, thenRun is skipped and the exception is logged
    // instead of the completion message.
    CompletableFuture.runAsync(printerNetworkAddressCache::load, MoreExecutors.directExecutor())
        .thenRun(this::fetchSupportInfo)
        .whenComplete((res, throwable) -> {
          if (throwable != null) {
            logger.error("Startup tasks failed; support info was not fetched.", throwable);
          } else {
            logger.info("Startup tasks completed.");
          }
        });
  }

  private void fetchSupportInfo() {
    // Do not fetch support info if this is not the main server.
    if (serverConfig.getServerType().isPrimary()) {
      // This runs in a daemon thread, so "Startup tasks completed" may be logged before the fetch
      // finishes, and the fetch does not hold up JVM shutdown.
      Runnables.startInDaemonThread("fetch-support-info-startup", supportInfo::fetchSupportInfo);
    }
  }

}
