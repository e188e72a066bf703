/*
 * Runs startup work when the SystemStarted event arrives. It first loads the printer network
 * address cache, then, on a primary server only, starts a daemon thread that fetches support info.
 * The combined outcome of these steps is logged.
 */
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
    public SystemStartup(
        final ServerConfig serverConfig,
        final PrinterNetworkAddressCache printerNetworkAddressCache,
        final SupportInfo supportInfo) {
        this.serverConfig = serverConfig;
        this.printerNetworkAddressCache = printerNetworkAddressCache;
        this.supportInfo = supportInfo;
    }

    @EventListener
    @Async
    @SuppressWarnings("unused")
    public void systemStarted(final Events.SystemStarted event) {
        logger.info("System started: {}, resolving all physical printer addresses...", event);
        // With directExecutor, load runs on the listener's own thread. If load throws,
        // fetchSupportInfo is skipped and whenComplete logs the failure.
        CompletableFuture
            .runAsync(printerNetworkAddressCache::load, MoreExecutors.directExecutor())
            .thenRun(this::fetchSupportInfo)
            .whenComplete((res, throwable) -> {
                if (throwable != null) {
                    logger.error("Startup tasks failed.", throwable);
                } else {
                    logger.info("Startup tasks completed.");
                }
            });
    }

    private void fetchSupportInfo() {
        // Non-primary servers skip the support-info fetch entirely.
        if (serverConfig.getServerType().isPrimary()) {
            // The fetch runs in its own daemon thread. "Startup tasks completed" is therefore
            // logged once the thread is started, and errors inside it never reach whenComplete.
            Runnables.startInDaemonThread("fetch-support-info-startup", supportInfo::fetchSupportInfo);
        }
    }
}
