/*
 * Reports Site Server health for the application server. findSiteServers supplies the server list
 * to all three entry points: getStatus counts the servers and details only the offline ones,
 * getDetailedStatus details every server with an online flag, and healthCheck flags the first
 * offline server it finds. toStatus builds each per-server entry from display and server names, a
 * major.minor.build version, seconds since the last keepalive, and the number of devices attached
 * to the server. All three results are cached in healthStatusEvictAfter_Minute with keys from
 * healthStatusKeyGenerator.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.status.SitesStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ServerManager;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Get health of Site servers
 */
@Component
@Profile("applicationServer")
public class SiteServerStatusReporter implements Reporter<SitesStatus> {
    private static final Logger logger = LoggerFactory.getLogger(SiteServerStatusReporter.class);
    public static final String REPORTER_ID = "site-servers";

    private final ServerManager serverManager;
    private final ExtDeviceManager extDeviceManager;

    @Autowired
    public SiteServerStatusReporter(ServerManager serverManager, ExtDeviceManager extDeviceManager) {
        this.serverManager = serverManager;
        this.extDeviceManager = extDeviceManager;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public SitesStatus getStatus() {
        // The offline list is filtered from this same fetch, so the total and offline counts
        // always describe one snapshot.
        final List<Server> servers = findSiteServers();
        final List<Server> offlineServers = servers.stream()
                .filter(this::isOffline)
                .collect(Collectors.toList());
        logger.debug("Got status for {} site servers, {} offline", servers.size(), offlineServers.size());
        return new SitesStatus(
                servers.size(),
                offlineServers.size(),
                offlineServers.stream()
                        .map(server -> toStatus(server, null))
                        .collect(Collectors.toList())
        );
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public SitesStatus getDetailedStatus() {
        final List<Server> siteServers = findSiteServers();
        logger.debug("Got detailed status for {} site servers", siteServers.size());
        return new SitesStatus(
                siteServers.stream().map(server -> toStatus(server, !isOffline(server))).collect(Collectors.toList())
        );
    }

    private List<Server> findSiteServers() {
        return serverManager.listServers(ServerTypeEnum.SITE, true, false);
    }

    private SitesStatus.SiteServerStatus toStatus(Server server, @Nullable Boolean online) {
        return new SitesStatus.SiteServerStatus(
                server.getDisplayName(),
                server.getServerName(),
                online,
                serverVersion(server),
                TimeUnit.MILLISECONDS.toSeconds(lastContactTime(server)),
                devicesOnServer(server).size()
        );
    }

    private boolean isOffline(Server server) {
        return server.getServerState().isSiteOffline();
    }

    private long lastContactTime(Server server) {
        // A server with no recorded keepalive counts from 0, so its elapsed time is the full
        // current epoch time in milliseconds, a very large number rather than an error.
        long lastKeepAlive = Optional.ofNullable(serverManager.getLastKeepalive(server.getUuid())).orElse(0L);
        return System.currentTimeMillis() - lastKeepAlive;
    }

    private static String serverVersion(Server server) {
        // Major and minor are formatted as integers and the build id as text, for example 21, 2
        // and "abc" give "21.2.abc".
        return String.format("%d.%d.%s", server.getMajorVersion(), server.getMinorVersion(), server.getBuildId());
    }

    private List<Long> devicesOnServer(Server server) {
        return extDeviceManager.getDevicesForServer(server.getUuid());
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        // Only called from app server which must be able to reach the db
        return true;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public HealthCheck healthCheck() {
        // Stops at the first offline server, so the message names only one site even when several
        // are offline; an empty server list is healthy.
        final Optional<Server> offlineServer = findSiteServers()
                .stream()
                .filter(server -> server.getServerState().isSiteOffline())
                .findFirst();

        // Uses the same description text for both healthy and unhealthy results.
        return offlineServer.map(server -> unhealthy("Site offline: " + server.getDisplayName(), healthCheckDescription(), null, true))
                .orElseGet(() -> healthy(healthCheckDescription()));
    }

    private String healthCheckDescription() {
        return "This URL returns HTTP status code 200 if all Site Servers are online and HTTP status code 500 if any Site Server is offline";
    }
}
