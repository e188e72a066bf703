/*
 * Serves the REST calls that site servers and admin tools make to the primary server: keepalives,
 * registering a site (creating it with admin credentials, or updating it), downloading sync
 * packets, moving devices between servers, and reporting auto-setup task status. Both registration
 * endpoints follow one path. They hold the ModifyServer lock for the site uuid, run a transaction
 * inside it, map the reported state through transitionedSiteState, create or update the Server
 * through ServerManager, and then let registerServer choose the RegisterResponse and save the
 * server. The endpoints that take admin credentials authenticate the user first and then require
 * the CanEditDevices right. Services reach the fields through @Context injection.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;
import biz.brarorex.pcng.service.device.autosetup.site.SiteServerAutoSetupStatusNotifier;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ReentrantLockHelper;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("/primary")
public class PrimaryResource {

    private static final Logger logger = LoggerFactory.getLogger(PrimaryResource.class);

    public static final String PATH = "/primary";
    public static final String FULL_PATH = "/rpc/api/rest" + PATH;
    public static final String KEEPALIVE_PATH = "/keepalive";
    public static final String REGISTER_PATH = "/register";
    public static final String REGISTER_CREATE_PATH = "/registerCreate";
    public static final String REQUEST_SYNC_PATH = "/sync";
    public static final String SET_SERVER_PATH = "/setDeviceServer";
    
    public static final String AUTO_SETUP_STATUS_PATH = "/autosetup/setStatus";

    /**
     * Form parameter names read by setAutoSetupTaskStatus, one for each field of the Status and
     * AutoSetupError it builds.
     */
    public static final String AUTO_SETUP_STATUS_ID_PARAM = "taskId";
    public static final String AUTO_SETUP_STATUS_STATUS_PARAM = "taskStatus";
    public static final String AUTO_SETUP_STATUS_STATUS_MSG_PARAM = "taskStatusMsg";
    public static final String AUTO_SETUP_STATUS_DEVICE_ID_PARAM = "taskDeviceId";
    public static final String AUTO_SETUP_STATUS_ERROR_MSG_PARAM = "taskErrorMsg";
    public static final String AUTO_SETUP_STATUS_ERROR_RESOLUTION_MSG_PARAM = "taskErrorResolutionMsg";

    /**
     * Used only to find the Spring web application context in
     * getSiteServerAutoSetupStatusNotifier.
     */
    @Context
    private ServletContext servletContext;

    @Context
    private ApplicationLogManager _applicationLogManager;

    @Context
    private ServerManager _serverManager;

    @Context
    private AuthenticationManager _authenticationManager;

    @Context
    private LicenseManager _licenseManager;

    @Context
    private ExtDeviceManager _extDeviceManager;

    @Context
    private PrinterManager _printerManager;

    @Context
    private TransactionHelper _transactionHelper;

    /**
     * Process keep alive message received from a site server
     * @param uuid the site server uuid
     * @return Response.ok() when the keepalive was processed
     *         BAD_REQUEST when the request was rejected as invalid
     *         INTERNAL_SERVER_ERROR on any other failure
     */
    @GET
    @Path("/keepalive/{uuid}")
    public Response getKeepalive(@PathParam("uuid") String uuid) {
        // An IllegalArgumentException from keepalive becomes 400 and any other exception becomes
        // 500. Only the exception message is logged, not the stack trace.
        try {
            _serverManager.keepalive(uuid);
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // Reached only when keepalive returned normally.
        return Response.ok().build();
    }

    /**
     * Register a Site Server
     * @param siteState SiteState defined in site server
     * @param patchVersion may be null
     */
    @POST
    @Path("/registerCreate")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createServerRegistration(
            @FormParam("uuid") String uuid,
            @FormParam("hostname") String hostname,
            @FormParam("displayName") String displayName,
            @FormParam("state") String siteState,
            @FormParam("apiver") int apiVersion,
            @FormParam("majorver") int majorVersion,
            @FormParam("minorver") int minorVersion,
            @FormParam("patchver") @Nullable Integer patchVersion,
            @FormParam("buildid") String buildId,
            @FormParam("syncticks") long syncTicks,
            @FormParam("adminUsername") String adminUsername,
            @FormParam("adminPassword") String adminPassword) {

        // A missing patch version is logged as the text "<null>", so the log line keeps its shape.
        logger.debug("Received {} from site server: {} ({}) ({}), state {}, api {}, version: {}.{}.{}.{}, sync: {}",
                REGISTER_CREATE_PATH,
                hostname, displayName, uuid, siteState, apiVersion,
                majorVersion, minorVersion, null != patchVersion ? patchVersion : "<null>", buildId, syncTicks);

        // Credentials are checked before rights, so an unknown user or a wrong password never
        // reaches the rights lookup. Both failures answer 401 with a localized plain-text message.
        if (!checkLogin(adminUsername, adminPassword)) {
            logger.info("createServerRegistration: denied due to invalid credentials");
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(getClass(), "PrimaryResource.invalid-credentials"))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        if (!checkAccess(adminUsername)) {
            logger.info("createServerRegistration: denied due to insufficient rights for user: {}", adminUsername);
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(getClass(), "PrimaryResource.insufficent-access-rights"))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // See if we already have exceeded our limit
        int numServers = _serverManager.listServers(ServerTypeEnum.SITE, true, false).size();
        // numServers counts the SITE servers already listed. A licensed count of -1 or lower skips
        // the limit entirely. Otherwise registration is refused once the count reaches the
        // available count: with 5 licensed, 3 available and 3 existing sites, 3 >= 3 gives 400.
        int numLicensed = _licenseManager.getLicenceWithoutChecks().getLicensedSiteServers();
        int numAvailable = _licenseManager.getLicenceWithoutChecks().getAvailableSiteServers();

        if (numLicensed > -1 && numServers >= numAvailable) {
            logger.info("createServerRegistration: denied due to server count {} >= available count {}", numServers, numAvailable);
            return Response.status(Response.Status.BAD_REQUEST).
                    entity(Messages.getString(getClass(), "PrimaryResource.license-error"))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // The site's API version must equal the primary's exactly. The refusal text shows the site
        // version: major 21, minor 2, patch 3 and build "b7" give "21.2.3.b7", and a null patch
        // gives "21.2.b7".
        if (apiVersion != Server.getServerAPIVersion()) {
            logger.info("createServerRegistration: denied due to API version mismatch site {}.{}.{} -> API={}, primary API={}",
                    majorVersion, minorVersion, null != patchVersion ? patchVersion : "<null>", apiVersion, Server.getServerAPIVersion());
            return Response.status(Response.Status.BAD_REQUEST).
                    entity(Messages.getString(getClass(), "PrimaryResource.version-error",
                            String.format("%d.%d.%s%s", majorVersion, minorVersion, null != patchVersion ? (patchVersion + ".") : "", buildId),
                            ApplicationInfo.getInstance().getVersionWithBuildMetadata())).
                    type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        //If we allow an un-registered site then that will require admin privileges and thus have denied earlier
        //The client has provided credentials so let's update the database, or add if we have valid credentials
        ReentrantLockHelper.RunnableWithResult<ServerManager.RegisterResponse> registerServerTask = () -> {
            // The transaction runs inside the lock task. It therefore commits before runWithLock
            // returns and the lock for this uuid is released.
            TransactionHelper.InTxnRunnable<ServerManager.RegisterResponse> txnTask = () -> {
                logger.debug("Registering server '{}' with the application server...", hostname);

                // Can throw IllegalStateException for an unrecognized state string. That exception
                // leaves this method uncaught.
                final ServerStateEnum newSiteState = transitionedSiteState(siteState, apiVersion);
                Server server = _serverManager.createServerRegistration(uuid, hostname, displayName, ServerTypeEnum.SITE, newSiteState,
                        majorVersion, minorVersion, patchVersion, buildId);
                // Enabling before registerServer means a newly created site never gets the
                // DISABLED answer.
                server.setEnabled(true); // enabled by default
                // The server is saved here and again inside registerServer, which also persists
                // any state that registerServer changes.
                _serverManager.saveServer(server);
                logger.debug("Server: '{}' has been enabled by '{}'", server, adminUsername);

                // registerServer also applies the API-version and sync-tick checks, so the
                // response reflects this server's state as just saved.
                final ServerManager.RegisterResponse response = registerServer(server, hostname, apiVersion, syncTicks, majorVersion, minorVersion, patchVersion, buildId);
                // Only the create path attaches the related server uuids to the response.
                response.setRelatedServerUuids(_serverManager.findRelatedServers(server));
                return response;
            };

            // The transaction result is cast back to RegisterResponse so the lock task can return
            // it.
            return (ServerManager.RegisterResponse) _transactionHelper.runInTransaction(txnTask);
        };

        // Keyed by site uuid under the ModifyServer lock type, the same one
        // updateServerRegistration uses, so a create and an update for one site run one after the
        // other.
        final ServerManager.RegisterResponse response = ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, uuid, registerServerTask);

        return Response.ok(response).build();
    }

    /**
     * Returns the validity flag of the authentication response, which is logged at debug level
     * first.
     */
    private boolean checkLogin(String username, String password) {
        UserAuthenticationResponse auth = _authenticationManager.authenticateUser(username, password);
        logger.debug("authenticateUser: username={} - {}", username, auth);
        return auth.isValid();
    }

    /**
     * Only CanEditDevices is tested. Any other rights the user holds do not matter here.
     */
    private boolean checkAccess(String username) {
        AccessRightList accessRights = _authenticationManager.getUserRights(username);
        logger.debug("userRights for '{}': {}", username, accessRights);

        return accessRights.hasAccessRight(AccessRight.CanEditDevices);
    }

    /**
     * Update site server registration
     */
    @POST
    @Path("/register")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateServerRegistration(
            @FormParam("uuid") String uuid,
            @FormParam("hostname") String hostname,
            @FormParam("state") String siteState,
            @FormParam("apiver") int apiVersion,
            @FormParam("majorver") int majorVersion,
            @FormParam("minorver") int minorVersion,
            @FormParam("patchver") @Nullable Integer patchVersion,
            @FormParam("buildid") String buildId,
            @FormParam("syncticks") long syncTicks) {

        // This endpoint takes no credentials and relies on the site already being known. Unlike
        // the create log, this log line leaves out the patch version.
        logger.debug("Received {} from site server: {} ({}), state {}, api {}, version: {}.{}.{}, sync: {}",
                REGISTER_PATH, hostname, uuid, siteState, apiVersion,
                majorVersion, minorVersion, buildId, syncTicks);

        ReentrantLockHelper.RunnableWithResult<ServerManager.RegisterResponse> registerServerTask = () -> {
            TransactionHelper.InTxnRunnable<ServerManager.RegisterResponse> txnTask = () -> {
                // An API mismatch maps to OFFLINE before the state string is parsed. An
                // unrecognized state with a matching API throws and leaves the endpoint uncaught.
                final ServerStateEnum newSiteState = transitionedSiteState(siteState, apiVersion);
                logger.debug("New state for ({}) site server: {}", uuid, newSiteState);
                // If this returns null, registerServer answers UNREGISTERED and saves nothing.
                Server server = _serverManager.updateServerRegistration(uuid, hostname, ServerTypeEnum.SITE, newSiteState,
                        majorVersion, minorVersion, patchVersion, buildId);
                logger.debug("Server registration details to be saved: {}", server);
                // The update path returns registerServer's answer without related server uuids.
                return registerServer(server, hostname, apiVersion, syncTicks, majorVersion, minorVersion, patchVersion, buildId);
            };

            return (ServerManager.RegisterResponse) _transactionHelper.runInTransaction(txnTask);
        };


        // The same per-uuid ModifyServer lock as in createServerRegistration, so the two
        // registration paths cannot interleave for one site.
        final ServerManager.RegisterResponse response = ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, uuid, registerServerTask);
        // Logged after the lock and transaction have completed.
        logger.debug("Update server registration response: {}", response);

        return Response.ok(response).build();
    }

    /**
     * Get sync file for a site server
     */
    @POST
    @Path("/sync/{schema}/{from}/{to}/{uuid}")
    @Consumes("application/json")
    @Produces("application/octet-stream")
    public Response getSync(
            @PathParam("schema") final int schemaVersion,
            @PathParam("from") final long fromTicks,
            @PathParam("to") final long toTicks,
            @PathParam("uuid") final String uuid) {

        // An unknown uuid is recorded both in the logger and in the application log, and answers
        // 400 without touching the file system.
        final Server site = _serverManager.getServerByUuid(uuid);
        if (site == null) {
            logger.error("Received sync request from unknown server {} - potential security violation", uuid);
            _applicationLogManager.logError(getClass(), "PrimaryResource.unknown-sync-requestor", uuid);
            return Response.status(400).build();
        }

        // The request must name schema version 40 exactly. Any other value answers 400.
        if (schemaVersion != 40) {
            logger.error("Site server {} requested update for mis-matching schema version {} [Expected {}]",
                    site.getServerName(), schemaVersion, 40);
            return Response.status(400).build();
        }

        // The file name comes from the tick range alone, and the file is looked up in the
        // configured sync data directory. A request therefore only succeeds for a range whose
        // packet exists on disk.
        String syncFileName = SchemaUtils.getSyncFileName(fromTicks, toTicks);
        File syncPacket = new File(ServerConfig.getInstance().getSyncDataPath(), syncFileName);

        // A missing packet means the site asked for a range that is not current. ServerManager is
        // told about the sync packet error, and the site gets 404.
        if (!syncPacket.exists()) {
            logger.debug("Site server {} requested a non-current sync update from {} to {}",
                    site.getServerName(), fromTicks, toTicks);

            // Called before returning 404 so the sync packet error reaches ServerManager even
            // though the request fails.
            _serverManager.notifyConfigChangeOrSyncPacketError();

            return Response.status(404).build();
        }

        logger.debug("Sending sync packet {} to site server {}", syncFileName, uuid);
        // The file is sent as the response body, with a Content-Disposition header naming it as an
        // attachment under the same file name.
        return Response.ok(syncPacket).header("Content-Disposition", "attachment; filename=\"" + syncFileName + "\"").build();
    }

    /**
     * The checks run in a fixed order: no server, disabled, API mismatch, sync ticks ahead of the
     * requested ticks, then the normal answer from ServerManager. A disabled server with a wrong
     * API version therefore gets DISABLED, and its state is left unchanged.
     */
    private ServerManager.RegisterResponse registerServer(@Nullable Server server,
                                            String hostname, int apiVersion, long syncTicks,
                                            int majorVersion, int minorVersion, @Nullable Integer patchVersion,
                                            String buildId) {
        // The version text is built the same way as in createServerRegistration's refusal, for
        // example "21.2.3.b7", or "21.2.b7" without a patch.
        final String version = String.format("%d.%d.%s%s", majorVersion, minorVersion, null != patchVersion ? (patchVersion  + ".") : "", buildId);

        ServerManager.RegisterResponse response;

        // A null server gets UNREGISTERED and skips the final save.
        if (server == null) {
            response = ServerManager.RegisterResponse.UNREGISTERED;

            logger.debug("Responding {} to site server {} with version: {}, API version {}",
                    response, hostname, version, apiVersion);

        } else if (!server.isEnabled()) {
            // No state change or application-log entry is made for a disabled server.
            response = ServerManager.RegisterResponse.DISABLED;

        } else if (apiVersion != Server.getServerAPIVersion()) {
            logger.debug("Responding INVALID_VERSION to site server '{}' ({}) with version: {}, API version {}",
                    server.getDisplayName(), hostname, version, apiVersion);

            // The application-log error and the move to OFFLINE happen only while the server is
            // not already OFFLINE, so repeated attempts from a mismatched site add no further log
            // entries.
            if (server.getServerState() != ServerStateEnum.OFFLINE) {
                _applicationLogManager.logError(getClass(), "PrimaryResource.invalid-version",
                        server.getVerboseName(), version);

                server.setServerState(ServerStateEnum.OFFLINE);
            }

            response = ServerManager.RegisterResponse.INVALID_VERSION;

        } else if (syncTicks > server.getRequestedSyncTicks()) {
            logger.debug("Responding INVALID_SYNC to site server '{}' ({}) at sync {} which is greater than server sync {}.",
                    server.getDisplayName(), hostname, syncTicks, server.getRequestedSyncTicks());

            // Unlike the version branch, this logs the error and sets OFFLINE on every such
            // attempt, whatever the current state.
            _applicationLogManager.logError(getClass(), "PrimaryResource.invalid-sync", server.getVerboseName());
            server.setServerState(ServerStateEnum.OFFLINE);

            response = ServerManager.RegisterResponse.INVALID_SYNC;

        } else {
            // ServerManager decides the normal answer, including any sync parameters for the
            // site's next download.
            response = _serverManager.getRegisterResponse(server, syncTicks);

            ServerManager.SyncParameters syncParams = response.getSyncParameters();
            // A positive toTicks is recorded as the server's requested sync ticks. A later
            // registration reporting up to that value is then accepted, and anything beyond it
            // gets INVALID_SYNC.
            if (syncParams != null && syncParams.getToTicks() > 0) {
                server.setRequestedSyncTicks(syncParams.getToTicks());
            }
        }

        if (server != null) {
            // Persists whatever the branches above changed: the OFFLINE state or the new requested
            // sync ticks.
            _serverManager.saveServer(server); // make sure response has been updated for server state;
        }

        return response;
    }

    /**
     * Maps the state a site reports to the state the primary records for it.
     */
    private ServerStateEnum transitionedSiteState(String siteState, int apiVersion) {
        if (apiVersion != Server.getServerAPIVersion()) {
            return ServerStateEnum.OFFLINE;
        }

        // getEnum yielding null fails checkState with IllegalStateException, carrying the raw
        // state string in the message.
        ServerStateEnum newSiteState = ServerStateEnum.getEnum(siteState);
        Preconditions.checkState(newSiteState != null, "Unexpected site server state: %s", siteState);

        // Make sure our state is reconciled
        if (newSiteState.isSiteOffline()) {
            newSiteState = ServerStateEnum.PROXY;
        }

        return newSiteState;
    }

    /**
     * Set the server for some devices.
     *
     * @param uuid Set devices to this server
     * @param serverUuids List of servers from which to take devices
     */
    @POST
    @Path(SET_SERVER_PATH + "/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response setDeviceServer(
            @PathParam("uuid") final String uuid,
            @FormParam("serverUuids") final List<String> serverUuids,
            @FormParam("adminUsername") final String adminUsername,
            @FormParam("adminPassword") final String adminPassword) {
        // Both the target uuid and the source server uuids are logged at debug level before any
        // checks run.
        logger.debug("setDeviceServer: uuid={}, serverUuids={}", uuid, serverUuids);

        // Same credential and CanEditDevices checks, and the same 401 answers, as
        // createServerRegistration.
        if (!checkLogin(adminUsername, adminPassword)) {
            logger.info("denied due to invalid credentials");
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(getClass(), "PrimaryResource.invalid-credentials"))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        if (!checkAccess(adminUsername)) {
            logger.info("denied due to insufficient rights for user: {}", adminUsername);
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(getClass(), "PrimaryResource.insufficent-access-rights"))
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
        
        // The whole move runs as one transaction call. Any failed checkArgument throws
        // IllegalArgumentException out of it, and that becomes 400 with the exception text as the
        // body.
        try {
            _transactionHelper.runInTransaction (new Runnable() {
                @Override
                public void run() {
                    // The target server must exist before any source server is examined.
                    Server server = _serverManager.getServerByUuid(uuid);
                    Preconditions.checkArgument(server != null, "Request targets non existing server: %s", uuid);

                    logger.info("Looking for devices to move to '{}' across {} servers", server.getDisplayName(), serverUuids.size());

                    // Each source server must exist. Every device id that ExtDeviceManager lists
                    // for that source is loaded and reassigned to the target uuid.
                    for (String serverUuid: serverUuids) {
                        Server fromServer = _serverManager.getServerByUuid(serverUuid);
                        Preconditions.checkArgument(fromServer != null, "Request targets non existing server: %s", serverUuid);

                        List<Long> devicesForServer = _extDeviceManager.getDevicesForServer(serverUuid);
                        logger.debug("Found {} devices on server: {}", devicesForServer.size(), fromServer);

                        for (long deviceId: devicesForServer) {
                            Printer device = _printerManager.getPrinterById(deviceId);
                            // A listed device id with no printer aborts the rest of the move with
                            // IllegalArgumentException.
                            Preconditions.checkArgument(device != null, "Request targets non existing device: %s", deviceId);

                            logger.info("Changing server for device '{}' to: {}", device, server);
                            _extDeviceManager.setDeviceServer(device, uuid);
                        }

                        // An application-log entry is written only for sources that had devices.
                        // It carries the count, both server names and the admin user.
                        if (!devicesForServer.isEmpty()) {
                            _applicationLogManager.logInfo(getClass(), "PrimaryResource.move-server-devices",
                                    Integer.toString(devicesForServer.size()),
                                    fromServer.getVerboseName(),
                                    server.getVerboseName(),
                                    adminUsername);
                        }
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            // Only the source uuid list is logged. The exception text goes back to the caller in
            // the 400 body.
            logger.error("Reassigning device server aborted for server: {}", serverUuids);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN_TYPE).build();
        } catch (Exception e) {
            // Any other failure, including a null serverUuids list, is logged with its stack trace
            // and answers 500 with no body.
            logger.error("Reassigning device server failed for server: {}", serverUuids, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.ok().build();
    }

    /**
     * Hands a site's auto-setup task status to the notifier. StatusEnum.valueOf throws for a null
     * or unknown taskStatus, and that exception is not caught here.
     */
    @POST
    @Path(AUTO_SETUP_STATUS_PATH + "/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response setAutoSetupTaskStatus(@FormParam(AUTO_SETUP_STATUS_ID_PARAM) String taskId,
                                               @FormParam(AUTO_SETUP_STATUS_STATUS_PARAM) String taskStatus,
                                               @FormParam(AUTO_SETUP_STATUS_STATUS_MSG_PARAM) String taskStatusMsg,
                                               @FormParam(AUTO_SETUP_STATUS_DEVICE_ID_PARAM) String taskDeviceId,
                                               @FormParam(AUTO_SETUP_STATUS_ERROR_MSG_PARAM) String taskErrorMsg,
                                               @FormParam(AUTO_SETUP_STATUS_ERROR_RESOLUTION_MSG_PARAM) String taskErrorResolution) {
        // Both error parameters are always wrapped in an AutoSetupError, even when the status
        // reports no error.
        getSiteServerAutoSetupStatusNotifier().handleSiteServerStatusUpdate(taskId,
                new Status(StatusEnum.valueOf(taskStatus),
                        taskStatusMsg,
                        taskDeviceId,
                        new AutoSetupError(taskErrorMsg, taskErrorResolution)));
        // Answers 200 once the notifier has returned.
        return Response.ok().build();
    }

    /**
     * Looks up the notifier by bean name and type from the Spring web application context of this
     * servlet context on every call.
     */
    private SiteServerAutoSetupStatusNotifier getSiteServerAutoSetupStatusNotifier() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("siteServerAutoSetupStatusNotifier", SiteServerAutoSetupStatusNotifier.class);
    }

}
