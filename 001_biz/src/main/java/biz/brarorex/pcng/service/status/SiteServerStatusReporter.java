/*
 * Reports the health of site servers under the applicationServer profile, using ServerManager for
 * the server list and keepalives and ExtDeviceManager for device counts. A server counts as
 * offline when its server state flags the site as offline. getStatus gives totals plus entries for
 * offline servers only, getDetailedStatus gives an entry for every server with its online flag,
 * and healthCheck fails on the first offline server it finds. The results of all three are cached
 * in the healthStatusEvictAfter_Minute cache through the healthStatusKeyGenerator key generator.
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
        final List<Server> servers = findSiteServers();
        // The offline list drives both the offline count and the entries built below, so the two
        // always match.
        final List<Server> offlineServers = servers.stream().filter(this::isOffline).collect(Collectors.toList());

        logger.debug("Got status for {} site servers, {} offline", servers.size(), offlineServers.size());

        // Every entry here is for an offline server, so the online flag is passed as null instead
        // of repeating false; an empty offline list gives an empty entry list.
        return new SitesStatus(
                servers.size(),
                offlineServers.size(),
                offlineServers
                        .stream()
                        .map(server -> toStatus(server, null))
                        .collect(Collectors.toList()));
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public SitesStatus getDetailedStatus() {
        final List<Server> siteServers = findSiteServers();
        logger.debug("Got detailed status for {} site servers", siteServers.size());
        // Unlike getStatus, every site server gets an entry and its online flag is the negation of
        // isOffline.
        return new SitesStatus(siteServers
                .stream()
                .map(server -> toStatus(server, !isOffline(server)))
                .collect(Collectors.toList()));
    }

    private List<Server> findSiteServers() {
        return serverManager.listServers(ServerTypeEnum.SITE, true, false);
    }

    private SitesStatus.SiteServerStatus toStatus(Server server, @Nullable Boolean online) {
        // The keepalive age is kept in milliseconds until here and truncated to whole seconds, so
        // an age of 2500 ms is reported as 2.
        return new SitesStatus.SiteServerStatus(
                server.getDisplayName(),
                server.getServerName(),
                online,
                serverVersion(server),
                TimeUnit.MILLISECONDS.toSeconds(lastContactTime(server)),
                devicesOnServer(server).size());
    }

    private boolean isOffline(Server server) {
        return server.getServerState().isSiteOffline();
    }

    private long lastContactTime(Server server) {
        // With no recorded keepalive the time falls back to 0, so the age becomes the full current
        // epoch time in milliseconds rather than a null or an error.
        final Long lastKeepAlive = Optional
                .ofNullable(serverManager.getLastKeepalive(server.getUuid()))
                .orElse(0L);
        return System.currentTimeMillis() - lastKeepAlive;
    }

    private static String serverVersion(Server server) {
        // Major 5, minor 2 and build id "1234" give "5.2.1234"; the build id goes through %s, so a
        // null prints as "null".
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
        return true;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public HealthCheck healthCheck() {
        // The search stops at the first offline server, so the unhealthy message names only one
        // site even when several are offline.
        final Optional<Server> offlineServer = findSiteServers()
                .stream()
                .filter(server -> server.getServerState().isSiteOffline())
                .findFirst();

        return offlineServer
                .map(server ->
                        unhealthy("Site offline: " + server.getDisplayName(), healthCheckDescription(), null, true))
                .orElseGet(() -> healthy(healthCheckDescription()));
    }

    private String healthCheckDescription() {
        // This text is sent with both the healthy and the unhealthy result.
        return "This URL returns HTTP status code 200 if all Site Servers are online and HTTP status code 500 if any Site Server is offline";
    }
}
