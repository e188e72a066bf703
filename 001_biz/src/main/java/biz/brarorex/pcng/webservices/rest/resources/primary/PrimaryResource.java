/*
 * Serves the JAX-RS endpoints under /primary on the primary server: keepalive, creating and
 * updating site server registrations, downloading sync packets, moving devices between servers,
 * and receiving auto-setup status reports. Both registration endpoints read their fields from a
 * Params body, take a ModifyServer lock keyed by the site uuid, run a transaction inside that
 * lock, and pass the server to registerServer, which picks the RegisterResponse and saves the
 * server. The create and device-move endpoints first check an admin username and password and
 * require the CanEditDevices right. Sync requests are answered with a prebuilt file from the sync
 * data directory, named after the requested tick range.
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

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("/primary")
public class PrimaryResource
{
    private static final Logger logger = LoggerFactory.getLogger(PrimaryResource.class);

    public static final String PATH = "/primary";
    public static final String FULL_PATH = "/rpc/api/rest/primary";
    public static final String KEEPALIVE_PATH = "/keepalive";
    public static final String REGISTER_PATH = "/register";
    public static final String REGISTER_CREATE_PATH = "/registerCreate";
    public static final String REQUEST_SYNC_PATH = "/sync";
    public static final String SET_SERVER_PATH = "/setDeviceServer";
    public static final String AUTO_SETUP_STATUS_PATH = "/autosetup/setStatus";

    /**
     * Used only to reach the Spring web application context when looking up the auto-setup status
     * notifier bean.
     */
    @Inject
    private ServletContext servletContext;

    @Inject
    private ApplicationLogManager _applicationLogManager;

    @Inject
    private ServerManager _serverManager;

    @Inject
    private AuthenticationManager _authenticationManager;

    @Inject
    private LicenseManager _licenseManager;

    @Inject
    private ExtDeviceManager _extDeviceManager;

    @Inject
    private PrinterManager _printerManager;

    @Inject
    private TransactionHelper _transactionHelper;

    /**
     * Records a keepalive for the given site uuid; an IllegalArgumentException from the server
     * manager becomes 400, any other exception becomes 500, and only the exception message is
     * logged.
     */
    @GET
    @Path("/keepalive/{uuid}")
    public Response getKeepalive(@PathParam("uuid") final String uuid)
    {
        try
        {
            _serverManager.keepalive(uuid);
        }
        catch (IllegalArgumentException e)
        {
            logger.error(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok().build();
    }

    /**
     * Registers a new site server and enables it. Checks run cheapest-to-reject first:
     * credentials, the CanEditDevices right, the site server licence count, then the API version.
     * Only after all of them pass does it lock and write anything.
     */
    @POST
    @Path("/registerCreate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createServerRegistration(final Params params)
    {
        final String uuid = params.getString("uuid");
        final String hostname = params.getString("hostname");
        final String displayName = params.getString("displayName");
        final String siteState = params.getString("state");
        final int apiVersion = params.getInteger("apiver");
        final int majorVersion = params.getInteger("majorver");
        final int minorVersion = params.getInteger("minorver");
        // Unlike the other numbers, patchver is kept boxed so an absent value stays null; the
        // version strings built from it then leave out the patch part.
        final Integer patchVersion = params.getInteger("patchver"); // optional
        final String buildId = params.getString("buildid");
        final long syncTicks = params.getLong("syncticks");
        final String adminUsername = params.getString("adminUsername");
        final String adminPassword = params.getString("adminPassword");

        logger.debug("Received {} from site server: {} ({}) ({}), state {}, api {}, version: {}.{}.{}.{}, sync: {}",
                PrimaryResource.REGISTER_CREATE_PATH, hostname, displayName, uuid,
                siteState, apiVersion, majorVersion, minorVersion, (null != patchVersion ? patchVersion : "<null>"), buildId, syncTicks);

        // Failed credentials and missing rights both return 401 with a localized plain-text
        // message rather than JSON, so callers must read the body as text.
        if (!checkLogin(adminUsername, adminPassword))
        {
            logger.info("createServerRegistration: denied due to invalid credentials");
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(this.getClass(), "PrimaryResource.invalid-credentials")) // NON-NLS
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        if (!checkAccess(adminUsername))
        {
            logger.info("createServerRegistration: denied due to insufficient rights for user: {}", adminUsername);
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(this.getClass(), "PrimaryResource.insufficent-access-rights")) // NON-NLS
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // A licensed count of -1 or less skips the limit. Otherwise, with 10 licensed, 5 listed
        // site servers and 5 available, 5 >= 5 rejects the request with 400. The count comes from
        // listServers with the arguments shown, so which servers are counted is decided there.
        final int numServers = _serverManager.listServers(ServerTypeEnum.SITE, true, false).size();
        final int numLicensed = _licenseManager.getLicenceWithoutChecks().getLicensedSiteServers();
        final int numAvailable = _licenseManager.getLicenceWithoutChecks().getAvailableSiteServers();
        if (numLicensed > -1 && numServers >= numAvailable)
        {
            logger.info("createServerRegistration: denied due to server count {} >= available count {}",
                    numServers, numAvailable);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Messages.getString(this.getClass(), "PrimaryResource.license-error")) // NON-NLS
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // The API version is rejected here, before any lock or transaction. So within this
        // endpoint transitionedSiteState and registerServer should not reach their
        // version-mismatch branches, unless the primary's API version changes between the two
        // checks.
        if (apiVersion != Server.getServerAPIVersion())
        {
            // Site / primary API version mismatch
            logger.info("createServerRegistration: denied due to API version mismatch site {}.{}.{} -> API={}" +
                            ", primary API={}",
                    majorVersion, minorVersion, (null != patchVersion ? patchVersion : "<null>"),
                    apiVersion, Server.getServerAPIVersion());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Messages.getString(this.getClass(),
                            "PrimaryResource.version-error", // NON-NLS
                            String.format("%d.%d.%s%s", majorVersion, minorVersion,
                                    (null != patchVersion ? patchVersion + "." : ""), buildId),
                            ApplicationInfo.getInstance().getVersionWithBuildMetadata()) )
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // The transaction is started inside the lock callback, so the lock on this uuid is taken
        // before the transaction opens and held until it finishes.
        ReentrantLockHelper.RunnableWithResult<ServerManager.RegisterResponse> registerServerTask = () -> {
            final TransactionHelper.InTxnRunnable<ServerManager.RegisterResponse> txnTask = () ->
            {
                logger.debug("Registering server '{}' with the application server...", hostname);

                final ServerStateEnum newSiteState = transitionedSiteState(siteState, apiVersion);
                Server server =
                        _serverManager.createServerRegistration(uuid, hostname, displayName, ServerTypeEnum.SITE,
                                newSiteState, majorVersion, minorVersion, patchVersion, buildId);
                // Enabling and saving before calling registerServer means the disabled branch
                // there does not apply to a newly created registration.
                server.setEnabled(true);
                _serverManager.saveServer(server);

                logger.debug("Server: '{}' has been enabled by '{}'", server, adminUsername);

                ServerManager.RegisterResponse response =
                        registerServer(server, hostname, apiVersion, syncTicks, majorVersion, minorVersion,
                                patchVersion, buildId);
                // Only the create path attaches related server uuids to the response; the update
                // path returns registerServer's result as is.
                response.setRelatedServerUuids(_serverManager.findRelatedServers(server));
                return response;
            };
            return _transactionHelper.runInTransaction(txnTask);
        };

        final ServerManager.RegisterResponse response =
                ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, uuid, registerServerTask);

        return Response.ok(response).build();
    }

    /**
     * Returns whether the authentication manager accepts the username and password; the result
     * object is logged at debug level, so it appears in the log whenever debug is on.
     */
    private boolean checkLogin(final String username, final String password)
    {
        final UserAuthenticationResponse auth = _authenticationManager.authenticateUser(username, password);
        logger.debug("authenticateUser: username={} - {}", username, auth);
        return auth.isValid();
    }

    /**
     * Access is granted only when the user's rights include CanEditDevices; no other right is
     * consulted.
     */
    private boolean checkAccess(final String username)
    {
        final AccessRightList accessRights = _authenticationManager.getUserRights(username);
        logger.debug("userRights for '{}': {}", username, accessRights);
        return accessRights.hasAccessRight(AccessRight.CanEditDevices);
    }

    /**
     * Updates an existing site registration on each periodic register call. It needs no admin
     * credentials. The state reported by the site is first mapped through transitionedSiteState,
     * and the result passed to updateServerRegistration. That call may return null, which
     * registerServer answers with UNREGISTERED.
     */
    @POST
    @Path("/register")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateServerRegistration(final Params params)
    {
        final String uuid = params.getString("uuid");
        final String hostname = params.getString("hostname");
        final String siteState = params.getString("state");
        final int apiVersion = params.getInteger("apiver");
        final int majorVersion = params.getInteger("majorver");
        final int minorVersion = params.getInteger("minorver");
        final Integer patchVersion = params.getInteger("patchver"); // optional
        final String buildId = params.getString("buildid");
        final long syncTicks = params.getLong("syncticks");

        logger.debug("Received {} from site server: {} ({}), state {}, api {}, version: {}.{}.{}, sync: {}",
                PrimaryResource.REGISTER_PATH, hostname, uuid,
                siteState, apiVersion, majorVersion, minorVersion, buildId, syncTicks);

        // The explicit cast tells the compiler which lambda type runWithLock should receive. The
        // transaction runs inside the lock exactly as in createServerRegistration.
        ServerManager.RegisterResponse response = ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer,
                uuid, (ReentrantLockHelper.RunnableWithResult<ServerManager.RegisterResponse>)() -> {
            final TransactionHelper.InTxnRunnable<ServerManager.RegisterResponse> txnTask = () ->
            {

                final ServerStateEnum newSiteState = transitionedSiteState(siteState, apiVersion);
                logger.debug("New state for ({}) site server: {}", uuid, newSiteState);

                final Server server =
                        _serverManager.updateServerRegistration(uuid, hostname, ServerTypeEnum.SITE,
                                newSiteState, majorVersion, minorVersion, patchVersion, buildId);
                logger.debug("Server registration details to be saved: {}", server);

                return registerServer(server, hostname, apiVersion, syncTicks, majorVersion, minorVersion,
                        patchVersion, buildId);
            };
            return _transactionHelper.runInTransaction(txnTask);
        });
        logger.debug("Update server registration response: {}", response);
        return Response.ok(response).build();
    }

    /**
     * Returns the sync packet for a known site server. An unknown uuid is logged both to the
     * logger and to the application log, then answered with 400 before the schema or file is
     * examined.
     */
    @POST
    @Path("/sync/{schema}/{from}/{to}/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getSync(@PathParam("schema") final int schemaVersion,
                            @PathParam("from") final long fromTicks,
                            @PathParam("to") final long toTicks,
                            @PathParam("uuid") final String uuid)
    {
        final Server site = _serverManager.getServerByUuid(uuid);

        if (site == null)
        {
            logger.error("Received sync request from unknown server {} - potential security violation", uuid);
            _applicationLogManager.logError(this.getClass(), "PrimaryResource.unknown-sync-requestor", uuid);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // A schema version other than the one hard-coded here returns 400 without touching the
        // file system.
        if (schemaVersion != 40)
        {
            logger.error("Site server {} requested update for mis-matching schema version {} [Expected {}]",
                    site.getServerName(), schemaVersion, 40);

            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The file name comes only from the from and to ticks. A site that asks for a range whose
        // packet has not been built, or is no longer kept, gets 404.
        final String syncFileName = SchemaUtils.getSyncFileName(fromTicks, toTicks);
        final File syncPacket = new File(ServerConfig.getInstance().getSyncDataPath(), syncFileName);

        if (!syncPacket.exists())
        {
            logger.debug("Site server {} requested a non-current sync update from {} to {}",
                    site.getServerName(), fromTicks, toTicks);

            // A missing packet triggers notifyConfigChangeOrSyncPacketError before the 404 is
            // sent, so the server manager can react to the site being out of step.
            _serverManager.notifyConfigChangeOrSyncPacketError();
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        logger.debug("Sending sync packet {} to site server {}", syncFileName, uuid);
        // Passing the File as the entity makes the JAX-RS runtime stream its contents. The
        // Content-Disposition header gives the client the same file name the primary used.
        return Response.ok(syncPacket)
                .header("Content-Disposition", "attachment; filename=\"" + syncFileName + "\"")
                .build();
    }

    /**
     * Chooses the RegisterResponse from checks made in a fixed order: null server, disabled, API
     * version, sync ticks, and finally a normal response from the server manager. The first check
     * that applies wins. Any state or tick changes made along the way are saved at the end,
     * whenever the server is non-null.
     */
    private ServerManager.RegisterResponse registerServer(final @Nullable Server server,
                                                          final String hostname,
                                                          final int apiVersion,
                                                          final long syncTicks,
                                                          final int majorVersion,
                                                          final int minorVersion,
                                                          final @Nullable Integer patchVersion,
                                                          final String buildId)
    {
        // For example, major 5, minor 2, patch 3 and build id B give "5.2.3.B"; with a null patch
        // the result is "5.2.B". The string is used only for logging.
        final String version = String.format("%d.%d.%s%s", majorVersion, minorVersion,
                (null != patchVersion ? patchVersion + "." : ""), buildId);

        ServerManager.RegisterResponse response;
        if (server == null)
        {
            response = ServerManager.RegisterResponse.UNREGISTERED;
            logger.debug("Responding {} to site server {} with version: {}, API version {}",
                    response, hostname, version, apiVersion);
        }
        else if (!server.isEnabled())
        {
            response = ServerManager.RegisterResponse.DISABLED;
        }
        else if (apiVersion != Server.getServerAPIVersion())
        {
            logger.debug("Responding INVALID_VERSION to site server '{}' ({}) with version: {}, API version {}",
                    server.getDisplayName(), hostname, version, apiVersion);

            // The error is logged to the application log only when the server is not already
            // OFFLINE. A mismatched site that keeps registering is therefore reported once, until
            // something moves it out of OFFLINE.
            if (server.getServerState() != ServerStateEnum.OFFLINE)
            {
                _applicationLogManager.logError(this.getClass(), "PrimaryResource.invalid-version",
                        server.getVerboseName(), version);

                server.setServerState(ServerStateEnum.OFFLINE);
            }
            response = ServerManager.RegisterResponse.INVALID_VERSION;
        }
        else if (syncTicks > server.getRequestedSyncTicks())
        {
            logger.debug("Responding INVALID_SYNC to site server '{}' ({}) at sync {} which is greater than " +
                    "server sync {}.", server.getDisplayName(), hostname, syncTicks, server.getRequestedSyncTicks());

            _applicationLogManager.logError(this.getClass(),
                    "PrimaryResource.invalid-sync", server.getVerboseName());

            server.setServerState(ServerStateEnum.OFFLINE);
            response = ServerManager.RegisterResponse.INVALID_SYNC;
        }
        else
        {
            response = _serverManager.getRegisterResponse(server, syncTicks);

            final ServerManager.SyncParameters syncParams = response.getSyncParameters();
            // Only a positive toTicks is recorded. It becomes the upper bound that the next
            // registration's syncTicks is compared against in the branch above.
            if (syncParams != null && syncParams.getToTicks() > 0L)
            {
                server.setRequestedSyncTicks(syncParams.getToTicks());
            }
        }

        // A single save covers the state set in the version and sync branches and the new
        // requested sync ticks.
        if (server != null)
        {
            _serverManager.saveServer(server);
        }
        return response;
    }

    /**
     * Maps the state string sent by a site to the state stored for it. An API mismatch forces
     * OFFLINE without parsing the string. An unrecognised string makes Preconditions.checkState
     * throw IllegalStateException, which aborts the surrounding transaction call. Any state whose
     * isSiteOffline is true is stored as PROXY instead.
     */
    private ServerStateEnum transitionedSiteState(final String siteState, final int apiVersion)
    {
        if (apiVersion != Server.getServerAPIVersion())
        {
            return ServerStateEnum.OFFLINE;
        }

        ServerStateEnum newSiteState = ServerStateEnum.getEnum(siteState);

        Preconditions.checkState(newSiteState != null, "Unexpected site server state: %s", siteState);

        if (newSiteState.isSiteOffline())
        {
            newSiteState = ServerStateEnum.PROXY;
        }
        return newSiteState;
    }

    /**
     * Moves every device of each listed source server onto the server named in the path. It
     * requires the same admin credentials and CanEditDevices right as createServerRegistration,
     * and does all lookups and moves inside one transaction call.
     */
    @POST
    @Path("/setDeviceServer/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDeviceServer(@PathParam("uuid") final String uuid, final Params params)
    {
        final List<String> serverUuids = params.getStringList("serverUuids");
        final String adminUsername = params.getString("adminUsername");
        final String adminPassword = params.getString("adminPassword");

        logger.debug("setDeviceServer: uuid={}, serverUuids={}", uuid, serverUuids);

        if (!checkLogin(adminUsername, adminPassword))
        {
            logger.info("denied due to invalid credentials");
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(this.getClass(), "PrimaryResource.invalid-credentials")) // NON-NLS
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        if (!checkAccess(adminUsername))
        {
            logger.info("denied due to insufficient rights for user: {}", adminUsername);
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Messages.getString(this.getClass(), "PrimaryResource.insufficent-access-rights")) // NON-NLS
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        try
        {
            _transactionHelper.runInTransaction(new Runnable()
            {
                @Override
                public void run()
                {
                    Server server = _serverManager.getServerByUuid(uuid);
                    // Every lookup in this loop uses Preconditions.checkArgument, so a missing
                    // target server, source server or device throws IllegalArgumentException. The
                    // catch below maps that to 400 with the exception text.
                    Preconditions.checkArgument(server != null, "Request targets non existing server: %s", uuid);

                    logger.info("Looking for devices to move to '{}' across {} servers",
                            server.getDisplayName(), serverUuids.size());

                    // If the target uuid also appears in serverUuids, its own devices are simply
                    // set to the same server again.
                    for (final String serverUuid : serverUuids)
                    {
                        final Server fromServer = _serverManager.getServerByUuid(serverUuid);
                        Preconditions.checkArgument(fromServer != null, "Request targets non existing server: %s", serverUuid);

                        final List<Long> devicesForServer = _extDeviceManager.getDevicesForServer(serverUuid);
                        logger.debug("Found {} devices on server: {}", devicesForServer.size(), fromServer);

                        for (long deviceId : devicesForServer)
                        {
                            final Printer device = _printerManager.getPrinterById(deviceId);
                            Preconditions.checkArgument(device != null, "Request targets non existing device: %s", deviceId);

                            logger.info("Changing server for device '{}' to: {}", device, server);
                            _extDeviceManager.setDeviceServer(device, uuid);
                        }

                        // An application log entry is written only for a source that actually had
                        // devices. It records the count, both servers and the admin who asked.
                        if (!devicesForServer.isEmpty())
                        {
                            _applicationLogManager.logInfo(getClass(), "PrimaryResource.move-server-devices",
                                    Integer.toString(devicesForServer.size()),
                                    fromServer.getVerboseName(),
                                    server.getVerboseName(),
                                    adminUsername);
                        }
                    }
                }
            });
            return Response.ok().build();
        }
        catch (final IllegalArgumentException e)
        {
            // The logged uuids are the source servers from the request body, not the target in the
            // path.
            logger.error("Reassigning device server aborted for server: {}", serverUuids);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        catch (final Exception e)
        {
            logger.error("Reassigning device server failed for server: {}", serverUuids, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Forwards a site's auto-setup task status to the notifier bean. The status name must exactly
     * match a StatusEnum constant: Enum.valueOf throws for an unknown name or null, and that
     * exception is not caught here. An AutoSetupError is always built, even when both error fields
     * are absent.
     */
    @POST
    @Path("/autosetup/setStatus/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setAutoSetupTaskStatus(final Params params)
    {
        final String taskId = params.getString("taskId");
        final String taskStatus = params.getString("taskStatus");
        final String taskStatusMsg = params.getString("taskStatusMsg");
        final String taskDeviceId = params.getString("taskDeviceId");
        final String taskErrorMsg = params.getString("taskErrorMsg");
        final String taskErrorResolution = params.getString("taskErrorResolutionMsg");

        getSiteServerAutoSetupStatusNotifier().handleSiteServerStatusUpdate(taskId,
                new Status(StatusEnum.valueOf(taskStatus), taskStatusMsg, taskDeviceId,
                        new AutoSetupError(taskErrorMsg, taskErrorResolution)));

        return Response.ok().build();
    }

    /**
     * Looks the notifier up by bean name and type from the web application context on every call,
     * rather than holding it in an injected field.
     */
    private SiteServerAutoSetupStatusNotifier getSiteServerAutoSetupStatusNotifier() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("siteServerAutoSetupStatusNotifier", SiteServerAutoSetupStatusNotifier.class);
    }
}
