/*
 * Tracks whether this server is online, and works differently by role. On a primary, a scheduled
 * SiteServerMonitor scans the enabled site servers in the database and marks as OFFLINE each one
 * whose last keepalive is too old. On a site server, a scheduled ApplicationServerMonitor sends
 * keepalive GETs to the primary and needs a run of successes before it leaves OFFLINE. Every few
 * keepalives it posts a register request, and the response sets the local state and may start a
 * database sync on a separate single-thread executor. Both monitors share one single-thread
 * scheduler started by systemStarted. State fields are volatile or changed under the instance
 * lock, and getServerStatusMessage turns the last HTTP and register status into a localized
 * message.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.tools.DBSyncImport;
import biz.brarorex.pcng.persistence.tools.DBToolException;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.DBSyncObserver;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.JerseyUtils;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServerManager.RegisterResponse;
import biz.brarorex.pcng.service.ServerManager.RegisterResponseEvent;
import biz.brarorex.pcng.service.ServerManager.RegisterStatus;
import biz.brarorex.pcng.service.ServerManager.SyncParameters;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.status.DatabaseHealthChecker;
import biz.brarorex.pcng.service.status.SystemStatus;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.StatusMessageReceiver;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.PreDestroy;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * Monitors the state of the Site servers to determine if they are online or offline
 */
public class ServerStateManagerImpl implements ServerStateManager, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ServerStateManagerImpl.class);
    /**
     * Captured once at class load. handleOfflineServer uses it as the last keepalive of a site
     * with none recorded, so such a site is timed from when this class was loaded.
     */
    private static final Long UPTIME = System.currentTimeMillis();
    private static final ServerConfig _serverConfig = ServerConfig.getInstance();

    /**
     * A primary starts in PRIMARY and can never leave it, because setServerState refuses to change
     * away from a primary state. Any other server starts in INIT until a register response moves
     * it on.
     */
    private volatile ServerStateEnum serverState = _serverConfig.getServerType().isPrimary() ? ServerStateEnum.PRIMARY : ServerStateEnum.INIT;
    /**
     * Used both as the retry count per check in checkPrimaryServerOnline and as a multiplier in
     * the primary's offline threshold. systemStarted overwrites it from config (range 1 to 5) only
     * on site servers, so a primary always uses 2.
     */
    private int keepaliveAttempts = 2;

    /**
     * Each HTTP client below is created on first use and then reused. Its timeout is read from
     * config only at that moment, so a later change to the timeout setting does not reach an
     * existing client.
     */
    @Nullable
    private Client keepaliveClient;
    @Nullable
    private Client registerClient;
    @Nullable
    private Client autoSetupClient;
    @Nullable
    private Client syncClient;
    /**
     * Set only on site servers, in systemStarted; downloaded sync files are written here before
     * import.
     */
    @Nullable
    private File syncDir;

    /**
     * Only one of the two monitors is ever created, chosen by role in systemStarted;
     * triggerStateUpdate submits whichever one exists.
     */
    @Nullable
    private ApplicationServerMonitor appServerMonitor;
    @Nullable
    private SiteServerMonitor siteServerMonitor;

    /**
     * Last HTTP status from a keepalive or register call. Network errors and exceptions are also
     * recorded as SERVICE_UNAVAILABLE, so a non-OK value does not always mean the primary
     * answered.
     */
    private volatile Response.Status responseStatus = Response.Status.SERVICE_UNAVAILABLE;
    /**
     * Stays INITIAL until a register response is received; while it is INITIAL,
     * getServerStatusMessage ignores responseStatus.
     */
    private volatile RegisterStatus registerStatus = RegisterStatus.INITIAL;
    /**
     * Holds sync progress text. It is also passed to DBSyncImport, which can update it during an
     * import, and it is the fallback message for register statuses without their own text.
     */
    private final StatusMessageReceiver statusReceiver = new StatusMessageReceiver("");

    private ConfigManager configManager;
    private ServerManager serverManager;
    private TransactionHelper transactionHelper;
    private SystemStatus systemStatus;
    private ApplicationContext applicationContext;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Defaults for config keys. systemStarted clamps the keepalive and register intervals with
     * getIntegerInRange, but the HTTP timeouts are read unclamped in seconds and multiplied by
     * 1000.
     */
    private static final int DEFAULT_KEEPALIVE_INTERVAL_SECS = 3;
    private static final int DEFAULT_KEEPALIVE_FAILURES_BEFORE_OFFLINE = 2;
    private static final int DEFAULT_KEEPALIVE_SUCCESSES_BEFORE_ONLINE = 4;
    private static final int DEFAULT_KEEPALIVE_HTTP_TIMEOUT_SECS = 2;
    private static final int DEFAULT_REGISTER_INTERVAL_SECS = 30;
    private static final int DEFAULT_REGISTER_HTTP_TIMEOUT_SECS = 5;
    private static final int DEFAULT_SYNC_FETCH_HTTP_TIMEOUT_SECS = 60 * 60; // 1 hour
    /**
     * Delay before the primary's first scan of site servers.
     */
    private static final int SITE_HEALTH_MONITOR_START_DELAY_SECS = 10;
    private static final int SITE_HEALTH_MONITOR_INTERVAL_SECS;

    static {
        // The scan interval defaults to 10 seconds and can be overridden by a system property. A
        // non-numeric value is ignored silently. No range is checked, yet scheduleWithFixedDelay
        // rejects a delay of zero or less with IllegalArgumentException.
        int siteHealthMonitorIntervalSecs = 10;
        String periodSecsProperty = System.getProperty("papercut.server-state-monitor.period-secs");
        if (StringUtils.isNotBlank(periodSecsProperty)) {
            try {
                siteHealthMonitorIntervalSecs = Integer.parseInt(periodSecsProperty);
            } catch (NumberFormatException ignored) {
            }
        }
        SITE_HEALTH_MONITOR_INTERVAL_SECS = siteHealthMonitorIntervalSecs;
    }

    /**
     * A single thread means scheduled and triggered monitor runs never overlap, so monitor fields
     * touched only in run need no lock. DiscardPolicy makes tasks submitted after shutdown
     * disappear silently instead of throwing.
     */
    private final ScheduledExecutorService monitorExecutor = new ScheduledThreadPoolExecutor(1,
            new ThreadFactoryBuilder().setNameFormat("server-state-monitor").build(),
            new ThreadPoolExecutor.DiscardPolicy()
    );

    /**
     * One thread keeps database syncs strictly sequential. The monitor's _syncRequested flag stops
     * a second sync from being queued from the register path while one is running.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("server-state-sync").build()
    );

    /**
     * Written into the stored sync ticks when the primary reports INVALID_SYNC. registerSite
     * refuses to contact the primary while the stored value equals this.
     */
    private static final long INVALID_SYNC_VALUE = -1;

    @EventListener
    public synchronized void systemStarted(final Events.SystemStarted systemStarted) {
        // Registers this instance with the event bus; destroy unregisters it.
        EventBusImpl.getInstance().register(this);
        if (serverState == ServerStateEnum.PRIMARY) {
            logger.debug("Starting site server monitor");
            siteServerMonitor = new SiteServerMonitor();
            // The primary's first scan starts after the start delay, and each later scan starts
            // one interval after the previous scan finishes.
            monitorExecutor.scheduleWithFixedDelay(siteServerMonitor, SITE_HEALTH_MONITOR_START_DELAY_SECS, SITE_HEALTH_MONITOR_INTERVAL_SECS, TimeUnit.SECONDS);
        } else {
            logger.debug("Starting Application server connection monitor");

            syncDir = new File(_serverConfig.getSyncDataPath());
            logger.debug("Using sync directory: {}", syncDir);
            // A failed mkdirs is only logged. A later sync download would then fail when it opens
            // the file, and performSyncRequest catches that as an IOException.
            if (!syncDir.exists()) {
                logger.debug("Create directory: {}", syncDir);
                if (!syncDir.mkdirs()) {
                    logger.info("Failed to create directory: {}", syncDir);
                }
            }

            // The failure count is clamped to 1..5, the keepalive interval to 1..120 s and the
            // register interval to 10..600 s. An out-of-range value falls back to the default
            // according to getIntegerInRange's own rules.
            keepaliveAttempts = configManager.getIntegerInRange(
                    "system.site.keepalive-failures-before-offline", 1, 5, DEFAULT_KEEPALIVE_FAILURES_BEFORE_OFFLINE);
            int keepaliveInterval = configManager.getIntegerInRange(
                    "system.site.keepalive-interval-secs", 1, 120, DEFAULT_KEEPALIVE_INTERVAL_SECS);
            int registerInterval = configManager.getIntegerInRange(
                    "system.site.register-interval-secs", 10, 600, DEFAULT_REGISTER_INTERVAL_SECS);
            // Capping keepalive at the register interval keeps registerInterval /
            // keepaliveInterval at least 1, which the modulo in ApplicationServerMonitor.run
            // divides by.
            if (keepaliveInterval > registerInterval) {
                logger.debug("Changing keep alive interval from {}s to {}s", keepaliveInterval, registerInterval);
                keepaliveInterval = registerInterval;
            }
            logger.debug("keep alive interval: {}s, register interval: {}s", keepaliveInterval, registerInterval);
            if (!_serverConfig.isPrimaryServerConfigured()) {
                logger.info("Primary server connection details are not yet configured.");
            }
            // Integer division sets how many keepalives pass between registers. With a 3 s
            // keepalive and a 30 s register interval the count is 10; with 7 s and 30 s it is 4,
            // so a register happens about every 28 s.
            appServerMonitor = new ApplicationServerMonitor(registerInterval / keepaliveInterval);
            // A zero initial delay makes a site server check the primary as soon as the system has
            // started.
            monitorExecutor.scheduleWithFixedDelay(appServerMonitor, 0, keepaliveInterval, TimeUnit.SECONDS);
        }
    }

    @PreDestroy
    public synchronized void destroy() {
        logger.debug("Shutdown");
        EventBusImpl.getInstance().unregister(this);
        // Shutdown stops new scheduled runs but does not wait for a running keepalive, register or
        // sync to finish.
        monitorExecutor.shutdown();
        syncExecutor.shutdown();
    }

    /**
     * @return the current server state
     */
    @Override
    public ServerStateEnum getServerState() {
        return serverState;
    }

    @Override
    public synchronized void triggerStateUpdate() {
        if (serverState == ServerStateEnum.PRIMARY) {
            if (siteServerMonitor != null) {
                monitorExecutor.submit(siteServerMonitor);
            }
        } else {
            if (appServerMonitor != null) {
                monitorExecutor.submit(appServerMonitor);
            }
        }
    }

    @Override
    public synchronized ServerStateEnum refreshSiteServerState() {
        if (serverState.isSiteOnline() && !checkPrimaryServerOnline()) {
            setServerState(ServerStateEnum.OFFLINE);
        }
        return serverState;
    }

    @Override
    public String getServerStatusMessage(final Locale locale) {
        // Once a register has been attempted, an HTTP failure takes precedence over the register
        // status. For example, with AUTHORIZED and a last keepalive answered with 503, the message
        // shows the primary address, "503" and "Service Unavailable".
        if (registerStatus != RegisterStatus.INITIAL && responseStatus != Response.Status.OK) {
            return Messages.getString(getClass(), locale, "ServerStateManager.offline-reason-http",
                    ServerConfig.getInstance().getPrimaryServerAddress(), Integer.toString(responseStatus.getStatusCode()), responseStatus.getReasonPhrase());
        }

        String statusMessage;
        switch (registerStatus) {
            case INITIAL:
                statusMessage = Messages.getString(getClass(), locale, "ServerStateManager.sync-wait-for-initial");
                break;

            case DISABLED:
                statusMessage = Messages.getString(getClass(), locale, "ServerStateManager.offline-reason-disabled");
                break;

            case INVALID_SYNC:
                statusMessage = Messages.getString(getClass(), locale, "ServerStateManager.offline-reason-sync");
                break;

            case INVALID_VERSION:
                statusMessage = Messages.getString(getClass(), locale, "ServerStateManager.offline-reason-version");
                break;

            case UNREGISTERED:
                statusMessage = Messages.getString(getClass(), locale, "ServerStateManager.offline-reason-unregistered");
                break;

            // The default branch covers AUTHORIZED and any other status without its own message,
            // and returns the latest sync progress text.
            default:
                statusMessage = statusReceiver.getMessage();
                break;
        }

        return statusMessage;
    }

    /**
     * Test to see if the primary application server is online and responsive.
     *
     * @return true if successful; false otherwise.
     */
    private synchronized boolean checkPrimaryServerOnline() {
        // On a primary the check succeeds at once without any network call.
        if (serverState == ServerStateEnum.PRIMARY) {
            return true;
        }
        if (!_serverConfig.isPrimaryServerConfigured()) {
            logger.debug("Connection checking disabled. This server is currently offline because primary server details are not yet configured.");
            return false;
        }

        long start = System.currentTimeMillis();
        // Redirects are not followed, so a 3xx answer counts as a non-OK status and the attempt
        // fails.
        if (keepaliveClient == null) {
            int keepaliveTimeoutMs = configManager.getInteger("system.site.keepalive-http-timeout-secs", DEFAULT_KEEPALIVE_HTTP_TIMEOUT_SECS) * 1000;
            keepaliveClient = JerseyUtils.createHttpClient(keepaliveTimeoutMs, false);
            keepaliveClient.property(ClientProperties.FOLLOW_REDIRECTS, false);
        }
        // The URI ends with this server's UUID so the primary can tell which site is calling.
        URI keepAliveURI = WebUtils.getPrimaryServerBaseUrl(true)
                .path("/rpc/api/rest/primary")
                .path("/keepalive")
                .path(_serverConfig.getServerUuid())
                .build();
        WebTarget resource = keepaliveClient.target(keepAliveURI);
        // Returns on the first 200. A non-OK status or an exception uses up one attempt. With
        // keepaliveAttempts = 2, a timeout followed by a 200 returns true with responseStatus OK,
        // and two failures return false.
        for (int attempt = 1; attempt <= keepaliveAttempts; attempt++) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            try {
                // The inner catch takes every Exception from the request and from closing the
                // response. The outer Throwable handler therefore sees only Errors, and only it
                // logs the final-attempt warning.
                try (Response resp = resource.request().get(Response.class)) {
                    responseStatus = resp.getStatusInfo().toEnum();
                    if (responseStatus == Response.Status.OK) {
                        logger.debug("Primary server keep-alive ok. Took: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                        return true;
                    }
                    logger.debug("Primary server keep-alive failed on attempt {} of {}. Took: {}ms. HTTP Error: {}",
                            attempt, keepaliveAttempts, stopwatch.elapsed(TimeUnit.MILLISECONDS), responseStatus);
                } catch (Exception ex) {
                    logger.debug("Unable to close response: {}", String.valueOf(ex));
                    responseStatus = Response.Status.SERVICE_UNAVAILABLE;
                }
            } catch (Throwable t) {
                if (attempt == keepaliveAttempts) {
                    logger.warn("Primary server keep-alive failed after {} attempts. Took: {}ms: {}",
                            attempt, stopwatch.elapsed(TimeUnit.MILLISECONDS), String.valueOf(t));
                } else {
                    logger.debug("Primary server keep-alive failed on attempt {} of {}. Took: {}ms: {}",
                            attempt, keepaliveAttempts, stopwatch.elapsed(TimeUnit.MILLISECONDS), String.valueOf(t));
                }
                responseStatus = Response.Status.SERVICE_UNAVAILABLE;
            }
        }
        // Reached only when every attempt failed; responseStatus then holds the last failure.
        logger.debug("Primary server keep-alive test failed after {} ms", System.currentTimeMillis() - start);

        return false;
    }

    @Nullable
    private synchronized RegisterResponse registerSite() {
        // registerSite builds an update-style register from the configured primary address and
        // ports.
        ServerConfig serverConfig = ServerConfig.getInstance();
        String computerName = NetworkUtils.getComputerName();
        // A missing hostname throws IllegalStateException. ApplicationServerMonitor.run catches it
        // as a register failure and goes offline.
        Preconditions.checkState(computerName != null, "Cannot make connections - Unable to detect hostname");
        return registerUpdateSite(
                computerName, serverConfig.getPrimaryServerAddress(), serverConfig.getPrimaryServerPort(), serverConfig.getPrimaryServerSslPort()
        );
    }

    @Override
    @Nullable
    public synchronized RegisterResponse registerCreateSite(final String hostname,
                                                            final String displayName,
                                                            final String serverAddress,
                                                            final int port,
                                                            final int sslPort,
                                                            final String adminUsername,
                                                            final String adminPassword) {
        // The create variant sends a display name and admin credentials to the register-create
        // path. The credentials are not written to the debug log.
        logger.debug("registerCreateSite: hostname={}, displayName={}, serverAddress={}, port={}, sslPort={}", hostname, displayName, serverAddress, port, sslPort);
        return registerSite(hostname, displayName, serverAddress, port, sslPort, adminUsername, adminPassword, "/registerCreate");
    }

    @Override
    @Nullable
    public synchronized RegisterResponse registerUpdateSite(final String hostname, final String serverAddress, final int port, final int sslPort) {
        logger.debug("registerUpdateSite: hostname={}, serverAddress={}, port={}, sslPort={}", hostname, serverAddress, port, sslPort);
        // The update variant sends neither a display name nor credentials; the null values are
        // left out of the request body.
        return registerSite(hostname, null, serverAddress, port, sslPort, null, null, "/register");
    }

    @Nullable
    private RegisterResponse registerSite(final String hostname,
                                          @Nullable final String displayName,
                                          final String serverAddress,
                                          final int port,
                                          final int sslPort,
                                          @Nullable final String adminUsername,
                                          @Nullable final String adminPassword,
                                          final String registerPath) {
        // The hostname and address must be non-empty, and at least one of port and sslPort must be
        // positive.
        Preconditions.checkArgument(StringUtils.isNotEmpty(hostname));
        Preconditions.checkArgument(StringUtils.isNotEmpty(serverAddress));
        Preconditions.checkArgument(port > 0 || sslPort > 0);

        ApplicationInfo ai = ApplicationInfo.getInstance();
        long syncTicks = configManager.getLong("system.site.database-sync-ticks");
        // Short-circuits without any network call once sync has been invalidated. It returns
        // INVALID_SYNC, and handleRegisterResponse then stores the invalid value again and goes
        // offline.
        if (syncTicks == INVALID_SYNC_VALUE) {
            logger.debug("Will not perform register as database sync has been rendered invalid by the primary server.  Site server must be re-started for a database rebuild.");
            registerStatus = RegisterStatus.INVALID_SYNC;
            return RegisterResponse.INVALID_SYNC;
        }
        // Each key is put once, so each key holds a single value. Optional fields are added only
        // when non-empty.
        MultiValueMap data = new MultiValueMap();
        data.put("uuid", _serverConfig.getServerUuid());
        data.put("hostname", hostname);
        if (StringUtils.isNotEmpty(displayName)) {
            data.put("displayName", displayName);
        }
        // Reports the current local state, so the primary sees, for example, OFFLINE while the
        // site is still recovering.
        data.put("state", serverState.getName());
        data.put("apiver", Server.getServerAPIVersion());
        data.put("majorver", ai.getMajorVersion());
        data.put("minorver", ai.getMinorVersion());
        data.put("patchver", ai.getPatchVersion());
        data.put("buildid", ai.getBuildID());
        data.put("syncticks", syncTicks);
        if (StringUtils.isNotEmpty(adminUsername)) {
            data.put("adminUsername", adminUsername);
        }
        if (StringUtils.isNotEmpty(adminPassword)) {
            data.put("adminPassword", adminPassword);
        }
        if (registerClient == null) {
            int registerTimeoutMs = configManager.getInteger("system.site.register-http-timeout-secs", DEFAULT_REGISTER_HTTP_TIMEOUT_SECS) * 1000;
            registerClient = JerseyUtils.createHttpClient(registerTimeoutMs, true);
        }
        String reasonText = null;
        URI registerURI = WebUtils.getServerBaseUrl(serverAddress, port, sslPort, true)
                .path("/rpc/api/rest/primary")
                .path(registerPath)
                .build();
        WebTarget resource = registerClient.target(registerURI);
        // Stays null unless the primary answers 200; any other outcome ends in a ServiceException
        // below.
        RegisterResponse registerResponse = null;
        try {
            try (
                    Response response = resource.request(MediaType.APPLICATION_JSON)
                            .post(Entity.entity(data, MediaType.APPLICATION_JSON))
            ) {
                // Stored for getServerStatusMessage as well as for the checks below.
                responseStatus = response.getStatusInfo().toEnum();
                if (responseStatus == Response.Status.OK) {
                    registerResponse = response.readEntity(RegisterResponse.class);
                    logger.debug("Primary server register response: {}", registerResponse);
                    registerStatus = registerResponse.getStatus();
                    // The invalid marker is saved at once, so later calls stop at the sync-ticks
                    // check before any network call.
                    if (registerStatus == RegisterStatus.INVALID_SYNC) {
                        logger.debug("Invalidating sync ticks");
                        configManager.setLong("system.site.database-sync-ticks", INVALID_SYNC_VALUE);
                    }
                } else {
                    // The error body is kept so it can be placed in the exception message.
                    reasonText = response.readEntity(String.class);
                    logger.debug("Primary server register error response: {}, reason: {}", responseStatus, reasonText);
                }
            } catch (Exception ex) {
                logger.debug("Unable to close response: {}", String.valueOf(ex));
                // A failed read or close is treated as if the primary were unreachable, so the
                // method throws below even if the status had been 200.
                responseStatus = Response.Status.SERVICE_UNAVAILABLE;
            }
        } catch (RuntimeException rte) {
            logger.debug("Primary server register error: {}", String.valueOf(rte));
            responseStatus = Response.Status.SERVICE_UNAVAILABLE;
        }
        // A 403 uses a version-specific message built with the local version. Any other non-OK
        // status includes the trimmed error body, for example serverAddress, "x", "500", "Internal
        // Server Error" for a 500 with body "x".
        if (responseStatus == Response.Status.FORBIDDEN) {
            throw new ServiceException(Messages.getString(getClass(), "ServerStateManager.register-server-failed", serverAddress,
                    Messages.getString(getClass(), "ServerStateManager.register-forbidden", ai.getVersion()), Integer.toString(responseStatus.getStatusCode()), responseStatus.getReasonPhrase()));
        } else if (responseStatus != Response.Status.OK) {
            throw new ServiceException(Messages.getString(getClass(), "ServerStateManager.register-server-failed", serverAddress, StringUtils.trimToEmpty(reasonText),
                        Integer.toString(responseStatus.getStatusCode()), responseStatus.getReasonPhrase()));
        }

        return registerResponse;
    }

    /**
     * Sets the new state of the Site server
     *
     * @param newState new server state
     */
    private synchronized void setServerState(ServerStateEnum newState) {
        // Runs under the instance lock, so the compare and the assignment happen as one step with
        // respect to the other synchronized methods.
        Preconditions.checkNotNull(newState);
        if (newState != serverState) {
            // Leaving a primary state is refused and only logged.
            if (serverState.isPrimary()) {
                logger.error("Attempt to change server state from PRIMARY to {} - ignored", newState);
            } else {
                logger.info("Server state changed from {} to {}", serverState, newState);
                // Stores the time of leaving online for an online-to-offline change only, for
                // example PROXY to OFFLINE.
                if (serverState.isSiteOnline() && newState.isSiteOffline()) {
                    configManager.setLong("system.site.last-online-ticks", System.currentTimeMillis());
                }
                serverState = newState;
                // The new state enum itself is published as the Spring application event payload,
                // and only when the state actually changed.
                applicationEventPublisher.publishEvent(newState);
            }
        }
    }

    /**
     * Processes events from the App Server on a Site Server.
     * @param response The data containing the events to process.
     */
    private void processRegisterEvents(RegisterResponse response) {
        // Forwards each event to the event bus in the order the primary sent them; only the
        // AUTHORIZED branch calls this.
        for (RegisterResponseEvent data : response.getEvents()) {
            EventBusImpl.getInstance().post(data);
        }
    }

    @Override
    public void setAutoSetupTaskStatus(final String taskId, final Status taskStatus) {
        // Reports an auto-setup task's status to the primary on a best-effort basis. Failures are
        // logged and never thrown to the caller, and the primary's answer is only logged. Error
        // texts are localized with a null locale.
        MultiValueMap data = new MultiValueMap();
        data.put("taskId", taskId);
        data.put("taskStatus", taskStatus.getValue().name());
        data.put("taskStatusMsg", taskStatus.getLatestMessage());
        data.put("taskDeviceId", taskStatus.getDeviceId());
        data.put("taskErrorMsg", taskStatus.getLocalizedError(null));
        data.put("taskErrorResolutionMsg", taskStatus.getLocalizedErrorResolution(null));


        ServerConfig serverConfig = ServerConfig.getInstance();
        String serverAddress = serverConfig.getPrimaryServerAddress();
        int port = serverConfig.getPrimaryServerPort();
        int sslPort = serverConfig.getPrimaryServerSslPort();

        // Uses the register timeout setting, read only when the client is first created.
        if (autoSetupClient == null) {
            logger.debug("Initializing AutoSetup web client.");
            int autoSetupTimeoutMs = configManager.getInteger("system.site.register-http-timeout-secs", DEFAULT_REGISTER_HTTP_TIMEOUT_SECS) * 1000;
            autoSetupClient = JerseyUtils.createHttpClient(autoSetupTimeoutMs, true);
        }
        logger.debug("Posting status of AutoSetupTask '{}' to App Server", taskId);

        URI autoSetupURI = WebUtils.getServerBaseUrl(serverAddress, port, sslPort, true)
                .path("/rpc/api/rest/primary")
                .path("/autosetup/setStatus")
                .path(serverConfig.getServerUuid())
                .build();
        WebTarget resource = autoSetupClient.target(autoSetupURI);
        Response.StatusType responseStatusInfo = null;
        try {
            Response response = resource.request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(data, MediaType.APPLICATION_JSON));

            // The status is read before closing, because a closed response no longer gives access
            // to it.
            responseStatusInfo = response.getStatusInfo();
            try {
                response.close();
            } catch (Exception ex) {
                logger.debug("Unable to close response: {}", String.valueOf(ex));
            }
        } catch (Exception e) {
            logger.error("Error when posting status of AutoSetupTask '{}' to App Server", taskId, e);
        }

        logger.debug("Response to posting status of AutoSetupTask '{}' to App Server is: {} ", taskId, responseStatusInfo);
    }


    /**
     * Performs a Synchronization of the local database from the data received from the server
     *
     * @param syncParams the synchronization parameters
     * @return true if the sync was completed; false otherwise
     */
    private boolean performSyncRequest(SyncParameters syncParams) {

        ServerConfig sc = ServerConfig.getInstance();
        boolean syncDone = false;
        logger.debug("Performing database sync request: fromTicks: {} toTicks: {}",
                syncParams.getFromTicks(), syncParams.getToTicks());

        // Check to see if server is requesting re-load of entire database.
        if (syncParams.getFromTicks() == 0) {
            long currentTicks = configManager.getLong("system.site.database-sync-ticks");
            if (currentTicks > 0) {
                logger.error("Primary server has requested re-load of entire database. (Request from: {} to: {})",
                        syncParams.getFromTicks(), syncParams.getToTicks());
                configManager.setLong("system.site.database-sync-ticks", 0);

                // Nothing to download when the requested range is empty.
                if (syncParams.getToTicks() == 0) {
                    return false;
                }
            }
        }

        // The path carries the requested tick range and this server's UUID.
        URI syncUri = WebUtils.getPrimaryServerBaseUrl(true)
                .path("/rpc/api/rest/primary")
                .path("/sync")
                .path(Integer.toString(40))
                .path(Long.toString(syncParams.getFromTicks()))
                .path(Long.toString(syncParams.getToTicks()))
                .path(sc.getServerUuid())
                .build();
        if (syncClient == null) {
            // The long default timeout (one hour) is there because the whole sync archive streams
            // through this single request.
            int syncTimeoutMs = configManager.getInteger("system.site.sync-client-timeout-secs", DEFAULT_SYNC_FETCH_HTTP_TIMEOUT_SECS) * 1000;
            syncClient = JerseyUtils.createHttpClient(syncTimeoutMs, false);
        }

        statusReceiver.setMessage(Messages.getString(getClass(), "ServerStateManager.sync-downloading-message"));
        WebTarget resource = syncClient.target(syncUri);
        File syncFile = null;
        // Sends an empty JSON object and expects a binary body. A non-200 answer leaves syncFile
        // null, so the method returns false.
        try (
                Response response = resource.request(MediaType.APPLICATION_OCTET_STREAM)
                        .post(Entity.entity("{}", MediaType.APPLICATION_JSON))
        ) {
            Response.StatusType status = response.getStatusInfo();
            if (status.getStatusCode() == Response.Status.OK.getStatusCode()) {
                // The file name comes from the tick range, so a retry of the same range overwrites
                // an earlier file through FileOutputStream.
                String syncFileName = SchemaUtils.getSyncFileName(syncParams.getFromTicks(), syncParams.getToTicks());
                syncFile = new File(syncDir, syncFileName);
                try (
                        InputStream istrm = (InputStream) response.getEntity();
                        OutputStream ostrm = new FileOutputStream(syncFile);
                ) {
                    IOUtils.copy(istrm, ostrm);
                }
            } else {
                logger.debug("Primary server sync request error response: {}", status);
            }
        } catch (IOException ioe) {
            logger.debug("Primary server sync IO error: {}", ioe.getMessage());
            // Removes a partly written file. deleteQuietly also accepts null, which covers a
            // failure before the file was created.
            FileUtils.deleteQuietly(syncFile);
            syncFile = null;
        } catch (RuntimeException rte) {
            logger.debug("Primary server sync exception: {}", rte.getMessage());
            FileUtils.deleteQuietly(syncFile);
            syncFile = null;
        }
        // Only a file that was actually written is imported.
        if (syncFile != null && syncFile.exists()) {
            syncDone = handleSyncFile(syncParams, sc, syncFile);
        }
        return syncDone;
    }

    private boolean handleSyncFile(final SyncParameters syncParams, final ServerConfig sc, final File syncFile) {
        boolean syncDone = false;
        Connection conn = null;
        statusReceiver.setMessage(Messages.getString(getClass(), "ServerStateManager.sync-start-message"));
        try {
            // Opens its own JDBC connection from the boot configuration and closes it in finally,
            // whether or not the import succeeds.
            conn = SchemaUtils.openConnection(sc.getBootConfig());
            DBSyncImport dbimp = new DBSyncImport(conn, sc, statusReceiver);
            importSyncFile(dbimp, syncFile, syncParams);
            // The stored ticks advance to toTicks only after a successful import, so the next
            // register reports the new position. On failure they stay as they were and the same
            // range can be sent again.
            configManager.setLong("system.site.database-sync-ticks", syncParams.getToTicks());
            if (!FileUtils.deleteQuietly(syncFile)) {
                logger.error("Failed to delete sync file: {}", syncFile);
            }
            // Update status message
            statusReceiver.setMessage(Messages.getString(getClass(), "ServerStateManager.sync-completed-message",
                    Formatter.formatStandardDateTime(new Date(), Locale.getDefault())));
            syncDone = true;
        } catch (IOException | SQLException | DBToolException e) {
            logger.error("Sync file import failed with IO Error.  File: {} Error: {}", syncFile.getAbsolutePath(), String.valueOf(e));
            statusReceiver.setMessage(Messages.getString(getClass(), "ServerStateManager.sync-failed-message", e.getMessage()));
        } finally {
            DbUtils.closeQuietly(conn);
        }
        return syncDone;
    }

    private void importSyncFile(final DBSyncImport dbimp, final File syncFile, final SyncParameters syncParams) throws IOException, SQLException {
        // Both observers are told before and after the import. An observer's failure is only
        // logged and does not stop the sync or the other observer.
        DBSyncObserver[] observers = new DBSyncObserver[]{configManager, getExtDeviceManager()};
        for (DBSyncObserver obs : observers) {
            try {
                obs.notifyPreSync();
            } catch (Exception e) {
                logger.error("DBSyncObserver preSync failed while syncing from {} to {}: ",
                        syncParams.getFromTicks(), syncParams.getToTicks(), e);
            }
        }
        // An import exception propagates from here, so the post-sync notifications are skipped for
        // that sync.
        Map<String, Integer> updatedTables = dbimp.importSyncUpdateFromZip(syncFile, syncParams.getFromTicks(), syncParams.getToTicks());
        for (DBSyncObserver obs : observers) {
            try {
                obs.notifyPostSync(updatedTables);
            } catch (Exception e) {
                logger.error("DBSyncObserver postSync failed while syncing from {} to {}:",
                        syncParams.getFromTicks(), syncParams.getToTicks(), e);
            }
        }
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    @Autowired
    public void setTransactionHelper(TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setSystemStatus(SystemStatus systemStatus) {
        this.systemStatus = systemStatus;
    }

    /**
     * @return the ApplicationLogManager
     */
    public ApplicationLogManager getApplicationLogManager() {
        // Looked up by bean name from the application context on each call, so
        // setApplicationContext must have run first.
        return applicationContext.getBean("applicationLogManager", ApplicationLogManager.class);
    }

    /**
     * @return the ExtDeviceManager
     */
    public ExtDeviceManager getExtDeviceManager() {
        // Looked up on each call in the same way as the log manager; importSyncFile calls this
        // once per sync.
        return applicationContext.getBean("extDeviceManager", ExtDeviceManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Used to monitor the health of all of the Site servers, so that if they go
     * offline they are reported as such
     */
    private class SiteServerMonitor implements Runnable {

        /**
         * Reset at the start of each scan and used only for the summary log line.
         */
        int offlineSiteServers, onlineSiteServers;

        @Override
        public void run() {
            // Blocks the single monitor thread until the server has started, which also delays any
            // runs queued behind it.
            ServerConfig.getInstance().waitForServerToStart();
            findOfflineSiteServers();
        }

        /**
         * Queries the database to find if any Site servers are offline (because
         * they have failed to send a Keep-Alive).
         */
        private void findOfflineSiteServers() {
            try {
                onlineSiteServers = offlineSiteServers = 0;
                // Lists only enabled site servers, without a refresh. Each one is re-read inside
                // its own transaction in handleOfflineServer.
                List<Server> enabledSites = serverManager.listServers(ServerTypeEnum.SITE, true /*onlyEnabled*/, false /*refresh*/);
                final long now = System.currentTimeMillis();
                int keepAliveInterval = configManager.getInteger("system.site.keepalive-interval-secs", DEFAULT_KEEPALIVE_INTERVAL_SECS);
                // Multiply by 1000 to convert to msecs.
                final long minimumExpectedTicks = System.currentTimeMillis() - (keepAliveInterval * (1 + keepaliveAttempts) * 1000L);
                for (Server nonTxnSite : enabledSites) {
                    String uuid = nonTxnSite.getUuid();
                    // Each site is handled under its own per-UUID ModifyServer lock and in its own
                    // transaction, so one failing site does not roll back the others.
                    ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, uuid,
                                             () -> transactionHelper.runInTransaction(
                                                     () -> handleOfflineServer(uuid, now, minimumExpectedTicks)));
                }
                logger.debug("Done scanning for offline site servers. Online: {}, Offline: {}: ", onlineSiteServers, offlineSiteServers);
            } catch (Throwable t) {
                // Catching Throwable keeps the periodic task alive, because scheduleWithFixedDelay
                // cancels all later runs once a run throws.
                logger.error("Error in findOfflineSiteServers: ", t);
            }
        }

        private void handleOfflineServer(final String uuid, final long now, final long minimumExpectedTicks) {
            Server site = serverManager.getServerByUuid(uuid);
            if (site == null) {
                logger.info("Server not found with UUID: {}", uuid);
            } else {
                // A site with no recorded keepalive falls back to UPTIME. Five minutes after the
                // primary started, such a site is marked offline and logged as 5.0 minutes.
                long lastKeepalive = Optional.ofNullable(serverManager.getLastKeepalive(site.getUuid())).orElse(UPTIME);
                ServerStateEnum serverState = site.getServerState();
                if (serverState != ServerStateEnum.OFFLINE && lastKeepalive < minimumExpectedTicks) {
                    long secondsElapsed = (now - lastKeepalive) / 1000; // convert to seconds
                    // Under 120 s the warning gives whole seconds; otherwise it gives minutes with
                    // one decimal, so 150 s is shown as "2.5".
                    if (secondsElapsed < 120) {
                        getApplicationLogManager().logWarn(getClass(), "ServerStateManager.site-offline-in-seconds",
                                site.getVerboseName(), String.format("%d", secondsElapsed));
                    } else {
                        getApplicationLogManager().logWarn(getClass(), "ServerStateManager.site-offline-in-minutes",
                                site.getVerboseName(), String.format("%1.1f", secondsElapsed / 60.0));
                    }
                    // This monitor only ever marks sites offline; it never brings one back online.
                    serverState = ServerStateEnum.OFFLINE;
                    site.setServerState(serverState);
                    serverManager.saveServer(site);
                }
                if (serverState == ServerStateEnum.OFFLINE) {
                    offlineSiteServers++;
                } else {
                    onlineSiteServers++;
                }
            }
        }
    }

    private class ApplicationServerMonitor implements Runnable {
        /**
         * Always at least 1, because systemStarted caps the keepalive interval at the register
         * interval.
         */
        private final int _keepalivesPerRegister;
        /**
         * Counts successful keepalives since the last time this server went offline.
         * setServerStateOffline resets it, and only the monitor thread touches it.
         */
        private int _successCount;

        /** Count keepalives so we know when to send a register */
        private final AtomicInteger _keepaliveCount = new AtomicInteger();

        /** if true, we're currently attempting a database sync */
        private volatile boolean _syncRequested;

        ApplicationServerMonitor(int keepalivesPerRegister) {
            _keepalivesPerRegister = keepalivesPerRegister;
        }

        @Override
        public void run() {
            try {
                // Until the primary's details are configured, each run returns at once and leaves
                // the state unchanged.
                if (!_serverConfig.isPrimaryServerConfigured()) {
                    logger.debug("Waiting for site server configuration");
                    return;
                }
                
                ServerConfig.getInstance().waitForServerToStart();
                
                // Check local database status
                DatabaseHealthChecker.ConnectionMetrics lastDatabaseMetrics = systemStatus.getLastDatabaseMetrics();
                // A failed local database check skips the whole cycle: no keepalive, no register,
                // and no change to the state.
                if (!lastDatabaseMetrics.isSuccessful()) {
                    logger.error("Going offline due to local database connection error: {}", String.valueOf(lastDatabaseMetrics.getException()));
                    return;
                }

                // Kick off a hello to the server
                if (!checkPrimaryServerOnline()) {
                    // Any failed keepalive check takes the site offline and restarts the success
                    // count.
                    setServerStateOffline();
                    return;
                }

                _successCount++;

                // Recovery needs a run of successes only from OFFLINE, not from INIT. With the
                // default 4 and a 3 s interval, the site waits for the fourth success, about 9 s
                // after the first, before it can register again. While it waits, _keepaliveCount
                // does not advance.
                if (getServerState() == ServerStateEnum.OFFLINE) {
                    int requiredSuccessCount = configManager.getInteger("system.site.keepalive-successes-before-online", DEFAULT_KEEPALIVE_SUCCESSES_BEFORE_ONLINE);
                    if (_successCount < requiredSuccessCount) {
                        return;
                    }
                }

                // Don't try to register if a sync is in progress
                if (_syncRequested) {
                    return;
                }

                // Register with the server after every _keepalivesPerRegister keepalives
                if ((_keepaliveCount.getAndIncrement() % _keepalivesPerRegister) == 0) {
                    RegisterResponse registerResponse = null;
                    try {
                        // Throws ServiceException on any non-200 answer. It returns INVALID_SYNC
                        // without a network call when sync was already invalidated.
                        registerResponse = registerSite();
                    } catch (Exception e) {
                        logger.error("Unable to register with Server.  Response: {}", String.valueOf(e));
                        setServerStateOffline();
                    }

                    if (registerResponse != null) {
                        handleRegisterResponse(registerResponse);
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the fixed-delay task scheduled after an unexpected
                // error.
                logger.error("Error in application server monitor: ", t);
            }
        }

        void handleRegisterResponse(final RegisterResponse registerResponse) {
            // Stored first so getServerStatusMessage reflects this response even on the offline
            // branches.
            registerStatus = registerResponse.getStatus();
            switch (registerStatus) {
                case INITIAL:
                    logger.error("Received Register status = INITIAL - should never happen");
                    break;

                case DISABLED:
                    logger.info("Taking site server offline at request of primary Application Server");
                    setServerStateOffline();
                    break;

                case INVALID_SYNC:
                    logger.error("Primary Application Server has informed that the site database must be re-initialized.  Taking offline and will re-init on restart");
                    // Saved here as well, so a response that did not come through the INVALID_SYNC
                    // check still blocks further registers.
                    configManager.setLong("system.site.database-sync-ticks", INVALID_SYNC_VALUE);
                    setServerStateOffline();
                    break;

                case INVALID_VERSION:
                    logger.error("Site server is not running the same {} version as the Application Server.  Taking offline.",
                            ApplicationInfo.getInstance().getApplicationName());
                    setServerStateOffline();
                    break;

                case UNREGISTERED:
                    logger.error("Primary Application server has detected that the site server is not yet registered with it. Please re-run setup. Taking offline.");
                    // Mark setup as not yet completed
                    configManager.setBoolean("system.setup-completed", false);
                    setServerStateOffline();
                    break;

                case AUTHORIZED:
                    final SyncParameters syncParams = registerResponse.getSyncParameters();
                    if (syncParams == null) {
                        // No sync required - check to see if database loaded before indicating online
                        if (configManager.getLong("system.site.database-sync-ticks") == 0) {
                            statusReceiver.setMessage(Messages.getString(getClass(), "ServerStateManager.sync-waiting-for-download-message"));
                            setServerState(ServerStateEnum.SYNCING);
                        } else {
                            setServerState(ServerStateEnum.PROXY);
                        }
                    } else {
                        // Sync will be done in background - indicate SYNCING or PROXY to denote online/offline
                        if (syncParams.getFromTicks() == 0) {
                            setServerState(ServerStateEnum.SYNCING);
                        } else {
                            setServerState(ServerStateEnum.PROXY);
                        }
                        // Set before queuing the task so that the next monitor run already skips
                        // registering.
                        _syncRequested = true;
                        syncExecutor.execute(() -> {
                            try {
                                boolean syncDone = performSyncRequest(syncParams);
                                if (syncDone) {
                                    // If there was a sync then we can check immediately if we can go online rather than
                                    // waiting for another register
                                    _keepaliveCount.set(0);
                                }
                            } catch (Throwable t) {
                                logger.error("Exception encountered performing database sync {}: ", syncParams, t);
                            } finally {
                                // Cleared in finally, so a failed sync does not block later
                                // registers, which can request the range again.
                                _syncRequested = false;
                            }
                        });
                    }

                    // Events are forwarded after the state change, whether or not a sync was
                    // queued.
                    processRegisterEvents(registerResponse);
                    break;
            }
        }

        private void setServerStateOffline() {
            // Resetting the success count means the site again needs the configured run of
            // successful keepalives before it can register.
            setServerState(ServerStateEnum.OFFLINE);
            _successCount = 0;
        }
    }
}
