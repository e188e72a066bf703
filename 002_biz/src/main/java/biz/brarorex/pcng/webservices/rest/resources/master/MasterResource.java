/*
 * REST endpoints under /master that site servers and admin tools call on the primary server:
 * keepalive, creating and updating a site server's registration, downloading sync packets, moving
 * devices between servers, and reporting auto-setup task status. Both registration endpoints take
 * a ModifyServer lock keyed by the site server's uuid and run a transaction inside it. Inside the
 * transaction, transitionedSlaveState derives the stored state and registerServer chooses the
 * reply and saves the server. createServerRegistration and setDeviceServer first require a valid
 * admin login through checkLogin and then the CanEditDevices right through checkAccess. The
 * service fields are injected per request through @Context.
 */
package biz.brarorex.pcng.webservices.rest.resources.master;

import static biz.brarorex.pcng.domain.ServerStateEnum.SLAVE_OFFLINE;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;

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
import biz.brarorex.pcng.service.ServerManager.RegisterResponse;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;
import biz.brarorex.pcng.service.device.autosetup.site.SiteServerAutoSetupStatusNotifier;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ReentrantLockHelper;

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

/* --------------------------------------------------------------------------
 * REST API for slave server management.
 * -------------------------------------------------------------------------- */
@Path("/master")
public class MasterResource {

    /* -------------------------------------------------------------------------
     * Constants
     * -------------------------------------------------------------------------*/
	private static final Logger logger = LoggerFactory.getLogger(MasterResource.class);

    /* -------------------------------------------------------------------------
     * Constants
     * -------------------------------------------------------------------------*/
    public static final String PATH = "/master";
    /**
     * Resolves to "/rpc/api/rest/master", the resource path under the REST API prefix.
     */
    public static final String FULL_PATH = "/rpc/api/rest" + PATH;
    public static final String KEEPALIVE_PATH = "/keepalive";
    public static final String REGISTER_PATH = "/register";
    public static final String REGISTER_CREATE_PATH = "/registerCreate";
    public static final String REQUEST_SYNC_PATH = "/sync";

    /**
     * Used with a trailing "/{uuid}" naming the server that devices are moved to.
     */
    public static final String SET_SERVER_PATH = "/setDeviceServer";


    /**
     * The parameter-name constants below are bound as the form field names of
     * setAutoSetupTaskStatus, so callers must send exactly these names.
     */
    public static final String AUTO_SETUP_STATUS_PATH = "/autosetup/setStatus";
    public static final String AUTO_SETUP_STATUS_ID_PARAM = "taskId";
    public static final String AUTO_SETUP_STATUS_STATUS_PARAM = "taskStatus";
    public static final String AUTO_SETUP_STATUS_STATUS_MSG_PARAM = "taskStatusMsg";
    public static final String AUTO_SETUP_STATUS_DEVICE_ID_PARAM = "taskDeviceId";
    public static final String AUTO_SETUP_STATUS_ERROR_MSG_PARAM = "taskErrorMsg";
    public static final String AUTO_SETUP_STATUS_ERROR_RESOLUTION_MSG_PARAM = "taskErrorResolutionMsg";

    /* -------------------------------------------------------------------------
     * Instance Properties
     * -------------------------------------------------------------------------*/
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


    /* -------------------------------------------------------------------------
     * Instance Methods
     * -------------------------------------------------------------------------*/

    @GET
    @Path(KEEPALIVE_PATH + "/{uuid}")
    public Response getKeepalive(@PathParam("uuid") String uuid){
        // Delegates to the server manager and answers 200 with no body whenever the call returns
        // without throwing.
        _serverManager.keepalive(uuid);
        return Response.ok().build();
    }

    /**
     * Checks run in a fixed order: credentials, access right, licensed site-server count, then API
     * version. Each failure returns a localized plain-text message before anything is written.
     * Only after all checks pass is the server created inside the lock and transaction.
     */
    @POST
    @Path(REGISTER_CREATE_PATH)
    @Consumes(APPLICATION_JSON )
    @Produces( APPLICATION_JSON )
    public Response createServerRegistration(@FormParam("uuid") String uuid,
                                             @FormParam("hostname") String hostname,
                                             @FormParam("displayName") String displayName,
                                             @FormParam("state") String slaveState,
                                             @FormParam("apiver") int apiVersion,
                                             @FormParam("majorver") int majorVersion,
                                             @FormParam("minorver") int minorVersion,
                                             @FormParam ("buildid") String buildId,
                                             @FormParam ("syncticks") long syncTicks,
                                             @FormParam ("adminUsername") String adminUsername,
                                             @FormParam ("adminPassword") String adminPassword) {

        logger.debug("Received {} from slave server: {} ({}) ({}), state {}, api {}, version: {}.{}.{}, sync: {}", REGISTER_CREATE_PATH,
                hostname, displayName, uuid, slaveState, apiVersion, majorVersion, minorVersion, buildId, syncTicks);

        // Authentication comes first, so the rights lookup in checkAccess only runs for a user
        // whose password was accepted.
        if (!checkLogin(adminUsername, adminPassword)) {
            logger.info("createServerRegistration: denied due to invalid credentials");
            return Response.status( Response.Status.UNAUTHORIZED ).entity(Messages.getString(getClass(),"MasterResource.invalid-credentials")).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        if (!checkAccess(adminUsername)) {
            logger.info("createServerRegistration: denied due to insufficient rights for user: {}", adminUsername);
            return Response.status( Response.Status.UNAUTHORIZED ).entity(Messages.getString(getClass(),"MasterResource.insufficent-access-rights")).type(MediaType.TEXT_PLAIN_TYPE).build();
        }

        // Ensure we can support the requested server.
        int numServers = _serverManager.listServers(ServerTypeEnum.SLAVE, true, false).size();
        // A negative licensed count skips the limit. For example, with 3 licensed and 3 existing
        // site servers, 3 >= 3 rejects the request, while a licensed count of -1 always passes
        // this check.
        int numLicensed = _licenseManager.getLicenceWithoutChecks().getLicensedSiteServers();
        if (numLicensed > -1 && numServers >= numLicensed){
            logger.info("createServerRegistration: denied due to server count {} >= licensed count {}", numServers, numLicensed);
            return Response.status( Response.Status.BAD_REQUEST )
                    .entity(Messages.getString(getClass(),"MasterResource.license-error")).type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
        // A creation request with a mismatched API version is refused outright, whereas the update
        // path instead stores the server as SLAVE_OFFLINE and answers INVALID_VERSION.
        if (apiVersion != Server.getServerAPIVersion()) {
            logger.info("createServerRegistration: denied due to API version mismatch site {}.{} -> API={}, primary API={}",
                    majorVersion, minorVersion, apiVersion, Server.getServerAPIVersion());
            return Response.status( Response.Status.BAD_REQUEST )
                    .entity(Messages.getString(getClass(),"MasterResource.version-error", String.format("%d.%d.%s", majorVersion, minorVersion, buildId),  ApplicationInfo.getInstance().getVersionWithBuildMetadata())).type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }

        // The lock is the outer layer and the transaction the inner one, so the transaction has
        // finished before runWithLock releases the lock for this uuid.
        ReentrantLockHelper.RunnableWithResult<ServerManager.RegisterResponse> registerServerTask = () -> {
            TransactionHelper.InTxnRunnable<ServerManager.RegisterResponse> txnTask = () -> {
                logger.debug("Registering server '{}' with the application server...", hostname);

                // Register the new server and enable it.
                ServerStateEnum newSlaveState = transitionedSlaveState(slaveState, apiVersion);
                Server server = _serverManager.createServerRegistration(uuid, hostname, displayName, ServerTypeEnum.SLAVE, newSlaveState, majorVersion, minorVersion, buildId);
                // Enabling and saving before registerServer means its DISABLED branch is not taken
                // for a new server. The API version has already been checked above, so only the
                // sync-tick comparison can still turn the reply into an error.
                server.setEnabled(true);
                _serverManager.saveServer(server);
                logger.debug("Server: '{}' has been enabled by '{}'", server, adminUsername);
                RegisterResponse response = registerServer(server, hostname, apiVersion, syncTicks, majorVersion, minorVersion, buildId);

                // Propagate the related servers to the registering server.
                response.setRelatedServerUuids(_serverManager.findRelatedServers(server));
                return response;
            };
            return _transactionHelper.runInTransaction(txnTask);
        };

        // Do the registration and LOCK
        ServerManager.RegisterResponse response = ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, uuid, registerServerTask);
        return Response.ok(response).build();
    }

    /**
     * Returns only the validity flag of the authentication result; the result itself is just
     * logged.
     */
    private boolean checkLogin(String username, String password) {
        final UserAuthenticationResponse auth = _authenticationManager.authenticateUser(username, password);
        logger.debug("authenticateUser: username={} - {}", username, auth);
        return auth.isValid();
    }

    /**
     * Access is granted only when the user's rights include CanEditDevices; no other right is
     * checked.
     */
    private boolean checkAccess(String username) {
        final AccessRightList accessRights = _authenticationManager.getUserRights(username);
        logger.debug("userRights for '{}': {}", username, accessRights);
        return accessRights.hasAccessRight(AccessRight.CanEditDevices);
    }

    /**
     * Takes no admin credentials; the site server is identified only by its uuid. When no
     * registration exists for it, registerServer receives null and answers UNREGISTERED so that
     * the site server registers again.
     */
    @POST
    @Path(REGISTER_PATH)
    @Consumes(APPLICATION_JSON )
    @Produces( APPLICATION_JSON )
    public Response updateServerRegistration(@FormParam("uuid") String uuid,
                                             @FormParam("hostname") String hostname,
                                             @FormParam("state") String slaveState,
                                             @FormParam("apiver") int apiVersion,
                                             @FormParam("majorver") int majorVersion,
                                             @FormParam("minorver") int minorVersion,
                                             @FormParam ("buildid") String buildId,
                                             @FormParam ("syncticks") long syncTicks) {

        logger.debug("Received {} from slave server: {} ({}), state {}, api {}, version: {}.{}.{}, sync: {}", REGISTER_PATH,
                hostname, uuid, slaveState, apiVersion, majorVersion, minorVersion, buildId, syncTicks);

        ServerManager.RegisterResponse response = ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyServer, uuid, () -> {
            TransactionHelper.InTxnRunnable<ServerManager.RegisterResponse> txnTask = () -> {
                // The state is derived before the update, so an API mismatch is stored as
                // SLAVE_OFFLINE here and then also reported as INVALID_VERSION by registerServer.
                ServerStateEnum newSlaveState = transitionedSlaveState(slaveState, apiVersion);
                logger.debug("New state for ({}) slave server: {}", uuid, newSlaveState);
                Server server = _serverManager.updateServerRegistration(uuid, hostname, ServerTypeEnum.SLAVE, newSlaveState, majorVersion, minorVersion, buildId);
                logger.debug("Server registration details to be saved: {}", server);
                return registerServer(server, hostname, apiVersion, syncTicks, majorVersion, minorVersion, buildId);
            };
            return _transactionHelper.runInTransaction(txnTask);

        });

        logger.debug("Update server registration response: {}", response);
        return Response.ok(response).build();
    }


    /**
     * Serves the sync packet covering fromTicks to toTicks as an octet-stream attachment. Unknown
     * servers and wrong schema versions get 400, and a missing packet gets 404.
     */
    @POST
    @Path(REQUEST_SYNC_PATH + "/{schema}/{from}/{to}/{uuid}" )
    @Consumes(APPLICATION_JSON )
    @Produces( APPLICATION_OCTET_STREAM )
    public Response getSync(@PathParam("schema")int schemaVersion,
                            @PathParam("from")long fromTicks,
                            @PathParam("to")long toTicks,
                            @PathParam("uuid")String uuid){

        // The requester must already be a registered server. An unknown uuid is written to the
        // application log as an error in addition to the server log.
        Server slave = _serverManager.getServerByUuid(uuid);
        if (slave == null){
            logger.error("Received sync request from unknown server {} - potential security violation", uuid);
            _applicationLogManager.logError( getClass(), "MasterResource.unknown-sync-requestor", uuid);
            return Response.status( 400 ).build();
        }

        // Only schema version 40 is accepted; any other value is answered with 400 without looking
        // for a file.
        if (schemaVersion != 40){
            logger.error("Slave server {} requested update for mis-matching schema version {} [Expected {}]", slave.getServerName(), schemaVersion, 40);
            return Response.status( 400 ).build();
        }

        // Check for and return the requested sync packet. If it does not exist, report
        // the sync packet error and respond with 404.
        String syncFileName =  SchemaUtils.getSyncFileName(fromTicks, toTicks);
        // The packet is located by the name SchemaUtils derives from the two tick values, inside
        // the configured sync data directory.
        File syncPacket = new File(ServerConfig.getInstance().getSyncDataPath(), syncFileName);

        if (!syncPacket.exists()){

            logger.debug("Slave server {} requested a non-current sync update from {} to {}", slave.getServerName(), fromTicks, toTicks);
            // A missing packet means the requested range is not current. The server manager is
            // notified of the sync packet error before the 404 reply is returned.
            _serverManager.notifyConfigChangeOrSyncPacketError();
            return Response.status(404).build();
        }

        logger.debug("Sending sync packet {} to slave server {}", syncFileName, uuid);
        // Return the packet as a file attachment.
        return Response.ok(syncPacket).header("Content-Disposition", "attachment; filename=\"" + syncFileName + "\"").build();
    }

    /**
     * @param server the registered server, or null if no registration was found.
     */
    private ServerManager.RegisterResponse registerServer(@Nullable Server server, String hostname, int apiVersion, long syncTicks, int majorVersion, int minorVersion, String buildId){

        // Branches are tested in order: no server gives UNREGISTERED, a disabled server gives
        // DISABLED, an API mismatch gives INVALID_VERSION, and sync ticks beyond the server's
        // requested point give INVALID_SYNC. Otherwise the server manager builds the reply. Any
        // state changes made here are persisted by the saveServer call at the end.
        RegisterResponse response;
        String version = String.format("%d.%d.%s", majorVersion, minorVersion, buildId);

        if (server == null){
            response = RegisterResponse.UNREGISTERED;  // Used to inform the slave that he needs to re-register.
            logger.debug("Responding {} to slave server {} with version: {}, API version {}", response, hostname, version, apiVersion);
        }
        else if ( !server.isEnabled()){
            response = RegisterResponse.DISABLED;  // Server has been disabled.
        }
        else if (apiVersion != Server.getServerAPIVersion()){
            logger.debug("Responding INVALID_VERSION to slave server '{}' ({}) with version: {}, API version {}", server.getDisplayName(), hostname, version, apiVersion);
            // The error is logged and the state set only when the server is not already
            // SLAVE_OFFLINE, so repeated registrations from the same mismatched server add one
            // application-log entry rather than one per call.
            if (server.getServerState() != SLAVE_OFFLINE) {
                _applicationLogManager.logError(getClass(), "MasterResource.invalid-version", server.getVerboseName(), version);
                server.setServerState(SLAVE_OFFLINE);
            }
            response = RegisterResponse.INVALID_VERSION;
        }
        else if (syncTicks > server.getRequestedSyncTicks()){ // They can't catch-up this sync point.
            // For example, a site server reporting sync ticks 500 against a requested point of 400
            // gets INVALID_SYNC and is set to SLAVE_OFFLINE.
            logger.debug("Responding INVALID_SYNC to slave server '{}' ({}) at sync {} which is greater than server sync {}.", server.getDisplayName(), hostname, syncTicks, server.getRequestedSyncTicks());
            _applicationLogManager.logError(getClass(), "MasterResource.invalid-sync", server.getVerboseName());
            server.setServerState(SLAVE_OFFLINE);
            response = RegisterResponse.INVALID_SYNC;
        }
        else {
            response = _serverManager.getRegisterResponse(server, syncTicks);
            ServerManager.SyncParameters syncParams = response.getSyncParameters();
            // The requested sync point only moves forward to a positive toTicks. With toTicks 600,
            // a later registration at up to 600 ticks passes the INVALID_SYNC check above.
            if (syncParams != null && syncParams.getToTicks()> 0) {
                server.setRequestedSyncTicks(syncParams.getToTicks());
            }
        }

        // We have a server, save the changes the caller applied...
        if (server != null){
            // Saving also covers the error branches, so a SLAVE_OFFLINE state set above is
            // persisted along with the error reply.
            _serverManager.saveServer(server);
        }
        return response;

    }

    /**
     * Maps the state string a site server reports to the state stored on the primary, letting an
     * API version mismatch override whatever the site server sent.
     */
    private ServerStateEnum transitionedSlaveState(String slaveState, int apiVersion) {
        // A server with a different API version is always treated as SLAVE_OFFLINE.
        if (apiVersion != Server.getServerAPIVersion()) {
            return SLAVE_OFFLINE;
        }

        // Offline states reported by the site server are mapped to SLAVE_PROXY.
        ServerStateEnum newSlaveState = ServerStateEnum.getEnum(slaveState);
        // A state string that getEnum cannot resolve makes checkState throw IllegalStateException.
        // This method does not catch it, so the exception escapes the registration transaction and
        // the lock.
        checkState(newSlaveState != null, "Unexpected site server state: %s", slaveState);
        if (newSlaveState.isSlaveOffline()) {
            newSlaveState = ServerStateEnum.SLAVE_PROXY;
        }
        return newSlaveState;
    }



    /**
     * Moves every device assigned to each listed source server onto the server named by the path
     * uuid, all within one transaction. Credentials are checked the same way as in
     * createServerRegistration.
     */
    @POST
    @Path( SET_SERVER_PATH + "/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces( APPLICATION_JSON )
    public Response setDeviceServer(@PathParam("uuid") String uuid,
                                    @FormParam("serverUuids") List<String> serverUuids,
                                    @FormParam ("adminUsername") String adminUsername,
                                    @FormParam ("adminPassword") String adminPassword){
        logger.debug("setDeviceServer: uuid={}, serverUuids={}", uuid, serverUuids);
        // Refer to 'createServerRegistration' for copy and paste authentication details
        if (!checkLogin(adminUsername, adminPassword)) {
            logger.info("denied due to invalid credentials");
            return Response.status( Response.Status.UNAUTHORIZED )
                    .entity(Messages.getString(getClass(),"MasterResource.invalid-credentials")).type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
        if (!checkAccess(adminUsername)) {
            logger.info("denied due to insufficient rights for user: {}", adminUsername);
            return Response.status( Response.Status.UNAUTHORIZED )
                    .entity(Messages.getString(getClass(),"MasterResource.insufficent-access-rights")).type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
        try {
            _transactionHelper.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    Server server = _serverManager.getServerByUuid(uuid);
                    // checkArgument throws IllegalArgumentException for a missing target server,
                    // source server or device. The catch below turns that exception into a 400
                    // reply.
                    checkArgument(server != null, "Request targets non existing server: %s", uuid);

                    logger.info("Looking for devices to move to '{}' across {} servers", server.getDisplayName(), serverUuids.size());
                    for (String serverUuid : serverUuids) {
                        final Server fromServer = _serverManager.getServerByUuid(serverUuid);
                        checkArgument(fromServer != null, "Request targets non existing server: %s", serverUuid);

                        final List<Long> devicesForServer = _extDeviceManager.getDevicesForServer(serverUuid);
                        logger.debug("Found {} devices on server: {}", devicesForServer.size(), fromServer);
                        for (long deviceId : devicesForServer) {
                            Printer device = _printerManager.getPrinterById(deviceId);
                            checkArgument(device != null, "Request targets non existing device: %s", deviceId);

                            logger.info("Changing server for device '{}' to: {}", device, server);
                            // Assigns the device to the target uuid, one device at a time, in the
                            // order the device manager lists them.
                            _extDeviceManager.setDeviceServer(device, uuid);
                        }
                        // An application-log entry is written once per source server, and only
                        // when at least one device was moved from it.
                        if (!devicesForServer.isEmpty()) {
                            _applicationLogManager.logInfo(getClass(), "MasterResource.move-server-devices", Integer.toString(devicesForServer.size()), fromServer.getVerboseName(), server.getVerboseName(), adminUsername);
                        }
                    }
                }
            });

            return Response.ok().build();

        } catch (IllegalArgumentException e) {
            // Validation failures from checkArgument return 400 with the exception text. Any other
            // exception is logged with its stack trace and returns 500 with no body.
            logger.error("Reassigning device server aborted for server: {}", serverUuids);
            return Response.status( Response.Status.BAD_REQUEST )
                    .entity(e.toString()).type(MediaType.TEXT_PLAIN_TYPE).build();

        } catch (Exception e) {
            logger.error("Reassigning device server failed for server: {}", serverUuids, e);
            return Response.status( Response.Status.INTERNAL_SERVER_ERROR )
                    .build();
        }
    }



    /**
     * Forwards a site server's auto-setup task status to the notifier. No login is checked here,
     * and the {uuid} path segment is matched but bound to no parameter.
     */
    @POST
    @Path( value = AUTO_SETUP_STATUS_PATH + "/{uuid}" )
    @Consumes(APPLICATION_JSON)
    @Produces( APPLICATION_JSON )
    public Response setAutoSetupTaskStatus(@FormParam(AUTO_SETUP_STATUS_ID_PARAM) String taskId,
                                           @FormParam(AUTO_SETUP_STATUS_STATUS_PARAM) String taskStatus,
                                           @FormParam(AUTO_SETUP_STATUS_STATUS_MSG_PARAM) String taskStatusMsg,
                                           @FormParam(AUTO_SETUP_STATUS_DEVICE_ID_PARAM) String taskDeviceId,
                                           @FormParam(AUTO_SETUP_STATUS_ERROR_MSG_PARAM) String taskErrorMsg,
                                           @FormParam(AUTO_SETUP_STATUS_ERROR_RESOLUTION_MSG_PARAM) String taskErrorResolution) {

        // StatusEnum.valueOf needs the exact constant name and throws for any other value,
        // including null, before the notifier is called. An AutoSetupError is built on every call,
        // even when both error fields are absent.
        getSiteServerAutoSetupStatusNotifier().handleSiteServerStatusUpdate(taskId, new Status(StatusEnum.valueOf(taskStatus), taskStatusMsg, taskDeviceId, new AutoSetupError(taskErrorMsg, taskErrorResolution)));
        return Response.ok().build();
    }

    private SiteServerAutoSetupStatusNotifier getSiteServerAutoSetupStatusNotifier() {
        // The notifier is fetched by bean name from the Spring web application context on each
        // call, using the injected ServletContext.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("siteServerAutoSetupStatusNotifier", SiteServerAutoSetupStatusNotifier.class);
    }

}
