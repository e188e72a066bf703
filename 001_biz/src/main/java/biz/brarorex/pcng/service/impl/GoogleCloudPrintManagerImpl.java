package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.PrintProviderEnvVersion;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobOrigin;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobStatus;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DownloadManager;
import biz.brarorex.pcng.service.GoogleCloudPrintManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.GoogleCloudPrintManagerImpl.PrintJobStateDiffEntity.JobStateEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpNotificationService;
import biz.brarorex.pcng.service.impl.gcp.GcpNotificationServiceImpl;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.SuccessAndMessageResponse;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.TransactionHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manager for Google CloudPrint functionality
 */
@Service("googleCloudPrintManager")
@Transactional
public class GoogleCloudPrintManagerImpl implements GoogleCloudPrintManager {

    private static final String LOGGER_NAME = GoogleCloudPrintManagerImpl.class.getName();

    // Although we don't directly log through LOG4J, the logger is declared so that its level is set for this class.
    @SuppressWarnings("unused")
    private static final Logger LOG4J_LOGGER = Logger.getLogger(LOGGER_NAME);
    static {
        LOG4J_LOGGER.setLevel(Level.INFO);
    }

    /**
     * LoggingFilter writes through a java.util.logging logger of this name, whose level is fixed
     * at INFO here.
     */
    private static final java.util.logging.Logger JAVA_LOGGER = java.util.logging.Logger.getLogger(LOGGER_NAME);
    static {
        JAVA_LOGGER.setLevel(java.util.logging.Level.INFO);
    }
    protected static final org.slf4j.Logger logger = LoggerFactory.getLogger(GoogleCloudPrintManagerImpl.class);

    /**
     * The full tag is this prefix followed by the build ID.
     */
    private static final String TAG_PAPERCUT_BUILD = "pc_server_build=";

    private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
    private static final String GOOGLE_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    private static final String OAUTH_REDIRECT_URI_USER = "urn:ietf:wg:oauth:2.0:oob";
    private static final String OAUTH_REDIRECT_URI_ROBOT = "oob";
    static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo";

    private static final String GCP_BASE_URL = "https://www.google.com/cloudprint";
    static final String GCP_CONTROL_URL = GCP_BASE_URL + "/control";
    private static final String GCP_DELETE_URL = GCP_BASE_URL + "/delete";
    static final String GCP_FETCH_URL = GCP_BASE_URL + "/fetch";
    static final String GCP_LIST_URL = GCP_BASE_URL + "/list";
    static final String GCP_REGISTER_URL = GCP_BASE_URL + "/register";
    static final String GCP_UPDATE_URL = GCP_BASE_URL + "/update";

    // HTTP timeout for connect and for read operations
    static final int HTTP_TIMEOUT = 60000;

    private static final String GOOGLE_OAUTH_SCOPE_CLOUDPRINT = "https://www.googleapis.com/auth/cloudprint";
    private static final String GOOGLE_OAUTH_SCOPE_USER_EMAIL = "https://www.googleapis.com/auth/userinfo.email";

    // Refresh the OAuth access token if the current one expires in less than this many milliseconds.
    private static final long ACCESS_TOKEN_EXPIRATION_REFRESH_THRESHOLD = 5000;

    /**
     * How long to wait between initialization attempts.
     */
    private static final long INITIALIZATION_WAIT_AFTER_FAILURE_MS = 10000;

    /**
     * This object is used to allow for calls to {@link #reinitializeAsync()} that are made while a
     * previous initialization attempt is in progress. Such calls notify this object, which wakes the waiting
     * initialization attempt in {@link #start()} so that it retries straight away.
     */
    private static final Object INITIALIZATION_WAIT_OBJECT = new Object();

    /**
     * How often to poll GCP for new jobs when running in legacy mode.
     */
    private static final int NEW_JOBS_POLL_SECONDS = 60;

    /**
     * Together with the 5000 ms interval below, this gives at most 20 s of waiting between claim
     * attempts.
     */
    private static final int MAX_PRINTER_CLAIM_ATTEMPTS = 5;

    private static final int PRINTER_CLAIM_RETRY_INTERVAL_MSEC = 5000;

    private ApplicationLogManager _appLogManager;
    private ConfigManager _configManager;
    private DownloadManager _downloadManager;
    private PrinterDAO _printerDao;
    private SpooledJobManager _spooledJobManager;
    private SessionManager _sessionManager;
    private TransactionHelper _transactionHelper;
    private UserManager _userManager;
    private CreditUtilities _creditUtilities;

    /**
     * False when running in legacy mode: printers are published but there is no robot account, so the user account
     * credentials are used and new jobs are found by polling.
     */
    private final AtomicBoolean _useRobotAccount = new AtomicBoolean(true);

    /**
     * _initializing guards against concurrent start loops; _initialized is set only once
     * initialization completes.
     */
    private final AtomicBoolean _initializing = new AtomicBoolean();
    private final AtomicBoolean _initialized = new AtomicBoolean();

    // Polls for new jobs when running in legacy mode.
    private final ScheduledExecutorService _newJobsPollService = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("gcp-job-poll-%d").build());
    /**
     * Set only in legacy mode, where new jobs are found by polling.
     */
    @Nullable
    @GuardedBy("this")
    private ScheduledFuture<?> _newJobsPoll;

    /**
     * Current user account access token.
     */
    @Nullable
    @GuardedBy("this")
    private String _userAccessToken;

    @Nullable
    @GuardedBy("this")
    private String _robotAccessToken;

    /**
     * When the access token expires.
     */
    @GuardedBy("this")
    private long _userAccessTokenExpirationTime;

    @GuardedBy("this")
    private long _robotAccessTokenExpirationTime;

    /**
     * Printers currently published to Google Cloud Print. GCP printer key to printer object.
     */
    private final Map<String, GcpPrinterWrapper> _printerMap = Maps.newConcurrentMap();

    @Nullable
    @GuardedBy("this")
    private Client _httpClient;

    @Nullable
    @GuardedBy("this")
    private ObjectMapper _jsonDeserializer;

    @Nullable
    @GuardedBy("this")
    private String _authorizedEmailAddress;

    @Nullable
    @GuardedBy("this")
    private GcpNotificationService _newJobNotificationService;

    @Override
    public GcpManagerStatus getStatus() {
        // Missing client credentials take precedence over every other status.
        String clientId = getApplicationInfo().getGoogleApisClientId();
        String clientSecret = getApplicationInfo().getGoogleApisClientSecret();

        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret)) {
            return GcpManagerStatus.NOT_AVAILABLE;
        }

        if (!_configManager.getBoolean("gcp.enabled")) {
            return GcpManagerStatus.NOT_ENABLED;
        }

        Optional<String> refreshToken = getRefreshToken(OAuthTokenType.USER);
        if (!refreshToken.isPresent()) {
            return GcpManagerStatus.NOT_AUTHORIZED;
        }

        // RUNNING requires a completed initialization, not just stored credentials.
        if (!_initialized.get()) {
            return GcpManagerStatus.INITIALIZING;
        }

        return GcpManagerStatus.RUNNING;
    }

    /**
     * Set whether GCP is enabled. When disabling, unregister printers from GCP, stop the running GCP integration and
     * clear the OAuth credentials.
     *
     * @param enabled controls whether GCP is enabled (true) or disabled (false)
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Unset counts as disabled. Repeat calls with the same value do nothing, so they neither
        // log nor clear anything.
        boolean currentlyEnabled = _configManager.getBoolean("gcp.enabled", false);
        if (enabled == currentlyEnabled) {
            // No need to enable if already enabled or disable if already disabled.
            return;
        }

        // Written first: a running initialization loop reads this flag on every pass and stops
        // after disabling.
        _configManager.setBoolean("gcp.enabled", enabled);

        String username = getCurrentUsername();

        if (enabled) {
            logger.info("[GCP] Enabling Google Cloud Print.");
            _appLogManager.logInfo(getClass(), "GoogleCloudPrintManager.enabled", new String[] { username });
        } else {
            logger.info("[GCP] Disabling Google Cloud Print.");
            _appLogManager.logInfo(getClass(), "GoogleCloudPrintManager.disabled", new String[] { username });

            // Resets the job-seen flag so it starts over if GCP is re-enabled.
            _configManager.setBoolean("gcp.job-seen", false);

            setSetupComplete(false);

            // The user has asked to disable GCP. Unregister all printers.
            unregisterAllPrinters(username);
            // Printers are unregistered before stopping and before the credentials are cleared,
            // because each delete request needs an access token.
            stop();

            invalidateOAuthCredentials(OAuthTokenType.USER);
            invalidateOAuthCredentials(OAuthTokenType.ROBOT);
        }
    }

    @Override
    public boolean isSetupComplete() {
        return _configManager.getBoolean("gcp.setup-complete", false);
    }

    @Override
    public void setSetupComplete(boolean setupComplete) {
        if (setupComplete) {
            logger.info("[GCP] Dismissing Google Cloud Print setup steps.");
        }
        _configManager.setBoolean("gcp.setup-complete", setupComplete);
    }

    /**
     * @return count of printers (excluding the template printer) flagged as published to GCP.
     */
    @Override
    public int getPublishedPrinterCount() {
        PrinterFilter filter = new PrinterFilter();
        filter.setGcpEnabled(true);
        filter.setIncludeTemplate(false);

        int publishedPrinterCount = _printerDao.countPrinters(filter);

        logger.debug("[GCP] Counted {} printers published to GCP.", publishedPrinterCount);

        return publishedPrinterCount;
    }

    @Override
    public int getJobsReceivedCount() {
        return _configManager.getInteger("gcp.job-count");
    }

    /**
     * Exchange a GCP OAuth authorization code for the access/refresh tokens. Once complete, enable GCP and start the
     * integration asynchronously.
     *
     * @param authCode the GCP authorization code from the client
     * @return a successful response if it was possible to exchange (or already authorized), a failed one otherwise
     */
    @Override
    public SuccessAndMessageResponse authorize(String authCode) {
        Preconditions.checkArgument(StringUtils.isNotBlank(authCode));

        // An existing refresh token makes this succeed without using the code. To authorize again,
        // GCP must first be disabled, which clears the token.
        if (getRefreshToken(OAuthTokenType.USER).isPresent()) {
            logger.warn("[GCP] Received request to authorize when already authorized. Ignoring.");
            return new SuccessAndMessageResponse(true);
        }

        TokenResult response;
        try {
            response = fetchAccessAndRefreshTokens(OAuthTokenType.USER, authCode);
        } catch (IOException ioe) {
            logger.error("[GCP] Unable to obtain an access token from Google", ioe);
            return new SuccessAndMessageResponse(false, getClass(), "GoogleCloudPrintManager.authorization-failed", new String[0]);
        }

        // Stored before enabling, so the first initialization attempt already finds the refresh
        // token.
        updateOAuthCredentials(OAuthTokenType.USER, response.getRefreshToken(), response.getAccessToken(), response.getAccessTokenExpiresAt());

        // Enable GCP and start the integration!
        _configManager.setBoolean("gcp.enabled", true);

        // start() blocks until initialized, so it runs on a daemon thread and authorize() returns
        // before initialization completes.
        Runnables.startInDaemonThread("gcp-start-" + System.currentTimeMillis(), this::start);

        return new SuccessAndMessageResponse(true);
    }

    /**
     * Start the GCP integration based upon current configuration. This includes syncing printers and jobs with GCP.
     * <p>
     * This method blocks until the GCP integration is initialized, potentially waiting an arbitrary length of time for that to occur.
     * <p>
     * If OAuth authorization fails during the initialization process, then the user OAuth credentials will be cleared.
     */
    @Override
    public void start() {
        if (_initialized.get()) {
            // Requests to restart while already running are ignored.
            logger.debug("[GCP] Start requested while already initialized. Ignoring.");
            return;
        }

        // Only the thread that flips this flag runs the loop. Concurrent callers return at once,
        // even while the first caller is still initializing.
        if (!_initializing.compareAndSet(false, true)) {
            // GCP is currently being initialized.
            logger.debug("[GCP] Start requested while still initializing. Ignoring.");
            return;
        }

        // Register for events only once the integration is being started.
        EventBusImpl.getInstance().register(this);

        int initializationAttempt = 0;
        try {
            // The loop ends once initialized or once gcp.enabled is false. Because the flag is
            // read on every pass, disabling GCP stops a running initialization after its current
            // attempt.
            while (!_initialized.get() && _configManager.getBoolean("gcp.enabled")) {
                try {
                    // Pause a little if we have a loop spinning. This will give GCP a chance to recover, and will prevent excessive CPU usage.
                    if (++initializationAttempt > 1) {
                        // Every attempt after the first waits up to 10000 ms. The wait releases
                        // the monitor, and reinitializeAsync calls notifyAll on it, so a
                        // re-initialization request ends the pause early and the retry starts
                        // straight away.
                        try {
                            synchronized (INITIALIZATION_WAIT_OBJECT) {
                                INITIALIZATION_WAIT_OBJECT.wait(INITIALIZATION_WAIT_AFTER_FAILURE_MS);
                            }
                        } catch (InterruptedException ie) {
                            logger.debug("[GCP] Interrupted");
                            // The interrupt is absorbed and the loop carries on. Interrupting this
                            // thread never ends initialization; only success, a user authorization
                            // failure or disabling GCP do.
                            Thread.interrupted();
                        }
                    }

                    logger.debug("[GCP] Initializing Google Cloud Print (attempt {}).", initializationAttempt);

                    // Confirm we have our Google refresh token. If not, the user has not authorized yet, so keep waiting.
                    if (!getRefreshToken(OAuthTokenType.USER).isPresent()) {
                        logger.debug("[GCP] Initialization is waiting for user refresh token");
                        continue;
                    }

                    // Call #getAccessToken to force the access token to be loaded. This confirms we can access GCP.
                    try {
                        getAccessToken(OAuthTokenType.USER);
                    } catch (NotOAuthorizedException noae) {
                        logger.debug("[GCP] Authorization failed - clearing existing user OAuth tokens");
                        _appLogManager.logError(getClass(), "GoogleCloudPrintManager.authorization-failed", new String[0]);
                        invalidateOAuthCredentials(OAuthTokenType.USER);

                        // Stop trying to initialize GCP as the user OAuth credentials have been cleared.
                        break;
                    } catch (ReinitializeException re) {
                        continue;
                    }

                    // Count the printers already published to GCP.
                    AtomicInteger numPrintersPublished = new AtomicInteger();
                    _transactionHelper.runInNewTransaction((Runnable) () -> {
                        PrinterFilter filter = new PrinterFilter();
                        filter.setIncludeTemplate(false);
                        filter.setGcpEnabled(true);
                        numPrintersPublished.set(_printerDao.countPrinters(filter));
                    });

                    // Without a robot account but with printers already published, run in legacy mode using the user
                    // account credentials.
                    if (!getRefreshToken(OAuthTokenType.ROBOT).isPresent() && numPrintersPublished.get() > 0) {
                        _useRobotAccount.set(false);
                        logger.debug("[GCP] Running in legacy mode (no robot account but printers have been registered.");
                    } else {
                        _useRobotAccount.set(true);
                    }

                    // Complete the initialization early if there is no point in continuing. There will be no printers or jobs to sync.
                    if (_useRobotAccount.get() && numPrintersPublished.get() == 0) {
                        logger.debug("[GCP] Completing initialization early as no printers have been registered yet.");
                        _initialized.set(true);
                        break;
                    }

                    // If using the robot account, confirm its access token can be obtained.
                    if (_useRobotAccount.get()) {
                        try {
                            getAccessToken(OAuthTokenType.ROBOT);
                        } catch (NotOAuthorizedException noae) {
                            // Clear the robot credentials; the next attempt will fall back to the user account credentials.
                            invalidateOAuthCredentials(OAuthTokenType.ROBOT);
                            continue;
                        } catch (ReinitializeException re) {
                            continue;
                        }
                    }

                    // Sync printers with GCP. This includes registering printers that Google doesn't know about and
                    // un-registering printers that Google knows about that we don't.
                    SyncPrintersResult syncPrintersResult = syncPrinters();
                    if (!syncPrintersResult.isSuccess()) {
                        logger.warn("[GCP] Error syncing printer state with GCP, re-initializing.");
                        continue;
                    }

                    // Without the new job notification service no new jobs would be received, so initialization won't complete.
                    try {
                        if (!startNewJobNotificationService()) {
                            logger.warn("[GCP] Error starting GCP new job notification service, re-initializing.");
                            continue;
                        }
                    } catch (ReinitializeException re) {
                        continue;
                    }

                    // Ensure we are synced with GCP. Check for any jobs that are in an intermittent state (between statuses) and check for any new jobs
                    // that exist on the printers that we know about.
                    if (!syncJobs(syncPrintersResult.getGcpPrinterIdsWithNewJobs())) {
                        logger.warn("[GCP] Error syncing job state with GCP, re-initializing.");
                        // startNewJobNotificationService requires the service field to be null, so
                        // the service must be stopped before retrying. Without this the next
                        // attempt fails that precondition, and the RuntimeException handler below
                        // sends the loop round again.
                        stopNewJobNotificationService();
                        continue;
                    }

                    // All checks/actions successful. GCP integration is active!
                    _initialized.set(true);
                } catch (RuntimeException re) {
                    logger.error("[GCP] Unexpected error setting up Google Cloud Print integration", re);
                }
            }
        } finally {
            // Cleared even when the loop exits by exception. Otherwise every later start() and
            // reinitializeAsync would see a permanent initialization in progress.
            _initializing.set(false);
        }

        logger.debug("[GCP] Initialized.");
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public URI buildAuthorizationUrl() {
        String clientId = getApplicationInfo().getGoogleApisClientId();
        if (clientId == null) {
            throw new IllegalStateException("Missing Google APIs client id");
        }

        // The out-of-band redirect URI has Google show the code to the user, who pastes it back to
        // authorize(). Scopes are space separated as OAuth 2.0 requires.
        return UriBuilder.fromUri(GOOGLE_AUTH_URL)
                         .queryParam("response_type", "code")
                         .queryParam("client_id", clientId)
                         .queryParam("redirect_uri", OAUTH_REDIRECT_URI_USER)
                         .queryParam("scope", Joiner.on(" ").join(GOOGLE_OAUTH_SCOPE_CLOUDPRINT, GOOGLE_OAUTH_SCOPE_USER_EMAIL))
                         .queryParam("access_type", "offline") // Tell Google it needs to output a refresh token.
                         .build();
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public String getAuthorizedEmailAddress() {
        // The monitor is held across the HTTP request, so other synchronized members of this class
        // wait for it, up to the 60 s timeouts.
        synchronized (this) {
            if (_authorizedEmailAddress == null) {
                // Do NOT invoke this method when we might be trying to stop GCP (ie. when invoked by Subscribe methods)
                // as it has the potential to cause calls to reinitializeAsync().
                logger.debug("[GCP] Retrieving email address associated with user access token.");
                try {
                    GcpUserInfoEntity result = getAndReceiveJsonAsPojo(USER_INFO_URL, getAccessToken(OAuthTokenType.USER), GcpUserInfoEntity.class);

                    logger.debug("[GCP] Retrieved authorized email address: {}", result.getEmail());
                    _authorizedEmailAddress = result.getEmail();
                } catch (IOException | ReinitializeException ioe) {
                    logger.error("[GCP] Error retrieving authorized email address: {}", ioe.getMessage());
                    // Returns null after a failure. The cache stays empty, so the next call tries
                    // again.
                    reinitializeAsync();
                }
            }
            return _authorizedEmailAddress;
        }
    }

    /**
     * Register or update the printer with Google Cloud Print.
     *
     * @return printer registration result status
     * @throws IllegalArgumentException if printerId is unknown OR printer is a template OR printer is an external device
     */
    @Override
    public RegisterPrinterResult publishOrUpdatePrinter(long printerId) throws IllegalArgumentException {
        Printer printer = _printerDao.findById(printerId);
        if (printer == null) {
            throw new IllegalArgumentException("Cannot register printer with GCP, id unknown: " + printerId);
        }
        if (printer.isTemplatePrinter()) {
            throw new IllegalArgumentException("Cannot register the template printer with GCP");
        }
        if (printer.isExternalDevice()) {
            throw new IllegalArgumentException("Cannot register an external device with GCP");
        }

        // Without a user refresh token nothing is sent, and the printer's current GCP id is
        // returned.
        if (!getStatus().isAuthorized()) {
            logger.debug("[GCP] User has not yet authorized with Google, do not try to register/update.");
            return new RegisterPrinterResult(RegisterPrinterResult.Status.UNAUTHORIZED, printer.getGcpPrinterId());
        }

        String gcpPrinterId = printer.getGcpPrinterId();
        String username = getCurrentUsername();

        // Printers are registered with GCP if they have no GCP printer id yet (ie. freshly added, existing when GCP was
        // first enabled, or previously unregistered) or if their GCP printer is not known.
        if (Strings.isNullOrEmpty(gcpPrinterId) || !_printerMap.containsKey(gcpPrinterId)) {
            return registerPrinter(printer, username);
        } else {
            return updatePrinterIfRequired(printer, username);
        }
    }

    @Override
    public RegisterPrinterResult unpublishPrinter(long printerId) {
        Printer printer = _printerDao.findById(printerId);
        if (printer == null) {
            throw new IllegalArgumentException("Cannot register printer with GCP, id unknown: " + printerId);
        }

        // External devices are never registered with GCP.
        if (printer.isExternalDevice()) {
            throw new IllegalArgumentException("[GCP] Attempted to unregister external device with Google Cloud Print: " + printer.getDisplayName());
        }

        if (printer.isTemplatePrinter()) {
            // The template printer is never registered with GCP, so only clear its flag.
            printer.setGcpEnabled(false);
            logger.debug("[GCP] Disabling GCP on template printer.");
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, printer.getGcpPrinterId());
        }

        if (Strings.isNullOrEmpty(printer.getGcpPrinterId())) {
            logger.debug("[GCP] Non GCP printer cannot be deleted: {}", printer);
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, printer.getGcpPrinterId());
        }

        logger.info("[GCP] Unregistering printer with Google Cloud Print. [printer={},gcpPrinterId={}]", printer.getDisplayName(), printer.getGcpPrinterId());

        String username = getCurrentUsername();
        // On ERROR or UNAUTHORIZED the printer stays flagged and keeps its GCP id.
        RegisterPrinterResult result = unregisterPrinterWithGcp(printer.getGcpPrinterId());
        if (result.getStatus() == RegisterPrinterResult.Status.SUCCESS) {
            printer.setGcpEnabled(false);
            // An empty id sends the next publish through registerPrinter, which requires it.
            printer.setGcpPrinterId("");

            // That was the last printer, the robot account is no longer needed.
            if (getPublishedPrinterCount() == 0) {
                // With no published printers left, the next robot-mode registration has no robot
                // token and creates a new robot account anonymously.
                invalidateOAuthCredentials(OAuthTokenType.ROBOT);
            }

            // Only log printer unpublish if we have a valid user who un-published the printer. System usernames are not stored.
            if (!Strings.isNullOrEmpty(username)) {
                _appLogManager.logInfo(getClass(), "GoogleCloudPrintManager.printer-unpublished", new String[] { printer.getDisplayName(), username });
            }
        } else {
            _appLogManager.logWarn(getClass(), "GoogleCloudPrintManager.printer-unpublish-error", new String[] { printer.getDisplayName() });
        }

        return result;
    }

    private String getCurrentUsername() {
        String sessionUser = _sessionManager.getSessionUser();
        // Session users containing "[system]" count as no user, and null means no audit log entry
        // is written.
        return StringUtils.trimToNull(StringUtils.contains(sessionUser, "[system]") ? null : sessionUser);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean isPrinterPublished(String printerGcpId) {
        // A blank id is never published, even if the map had such a key.
        return !StringUtils.isBlank(printerGcpId) && _printerMap.containsKey(printerGcpId);
    }

    @Override
    @Subscribe
    public void handleSpooledJobStatusUpdate(SpooledJobManager.SpooledJobStatusUpdatedEvent event) {
        // Status changes arriving before initialization completes, or after stop(), are dropped.
        if (!getStatus().isInitialized()) {
            logger.debug("[GCP] Ignoring spooled job status update event as GCP is not initialized.");
            return;
        }

        SpooledJob spooledJob = event.getCurrentJobState();
        if (spooledJob.getOrigin() != SpooledJobOrigin.GOOGLE_CLOUD_PRINT) {
            return;
        }

        logger.debug("[GCP] Handling spooled job status update from {} to {}. [spooledJobId={}]",
                     event.getOldStatus(), spooledJob.getStatus(), spooledJob.getId());

        // Several spooled statuses map to one GCP status. For example, RENDERING to HELD is
        // IN_PROGRESS to IN_PROGRESS, so Google is not called.
        JobStateEntity.JobStateEntityType oldGcpStatus = spooledJobStatusToGcpJobStatus(event.getOldStatus());
        JobStateEntity.JobStateEntityType newGcpStatus = spooledJobStatusToGcpJobStatus(spooledJob.getStatus());

        // If the GCP status would remain the same, no need to notify Google.
        if (oldGcpStatus == newGcpStatus) {
            logger.debug("[GCP] Status change results in no status change to Google.");
            return;
        }

        // Once the GCP job status is final, no further status changes are passed on to Google.
        if (oldGcpStatus.isFinal()) {
            // Example: a CANCELED job later marked PRINTED goes from ABORTED, which is final, so
            // DONE is never sent.
            logger.debug("[GCP] Previous GCP job status was a final state, so no need to update. [spooledJobId={}]", spooledJob.getId());
            return;
        }

        // Perform the control call in a new thread.
        Runnables.startInDaemonThread("gcp-status-update-" + spooledJob.getId(), () -> {
            logger.debug("[GCP] Handling GCP status update from {} to {} [spooledJobId={}]", oldGcpStatus, newGcpStatus, spooledJob.getId());
            try {
                // Runs on its own daemon thread so the event bus is not held up by HTTP. An
                // unsuccessful control call is only logged.
                controlJob(spooledJob.getExternalId(), newGcpStatus);
            } catch (ReinitializeException re) {
                reinitializeAsync();
            }
        });
    }

    /**
     * Handle events from {@link GcpNotificationService} notifying about new jobs on a printer.
     */
    @Subscribe
    public void handleNewJobsOnPrinter(GcpNotificationService.GcpNewJobsOnPrinterEvent event) {
        String gcpPrinterId = event.getGcpPrinterId();

        // In legacy mode new jobs are found by the 60 s poll, so notification events are ignored.
        if (!_useRobotAccount.get()) {
            logger.debug("[GCP] Ignoring new jobs notification for printer: {}. Retrieved job via polling.", gcpPrinterId);
            return;
        }

        // Perform the processing in a new thread so that other events are not blocked.
        Runnables.startInDaemonThread("gcp-new-jobs-" + event.getGcpPrinterId(), () -> {
            try {
                processAllPendingJobsOnPrinter(gcpPrinterId);
            } catch (ReinitializeException re) {
                reinitializeAsync();
            }
        });
    }

    /**
     * This event is received when a printer has been deleted from Google Cloud Print. GCP is disabled on the matching
     * local printer, as the GCP printer id no longer exists.
     */
    @Subscribe
    public void handleGcpPrinterDeletion(GcpNotificationService.GcpPrinterDeletedEvent event) {
        String gcpPrinterId = event.getGcpPrinterId();

        // Handled on its own thread so the event bus is not blocked. The database change runs in a
        // new transaction.
        Runnables.startInDaemonThread("gcp-printer-deleted-" + event.getGcpPrinterId(), () -> {
            logger.debug("[GCP] Received notification from GCP about deletion of printer. Disabling GCP on this printer. [gcpPrinterId={}]", gcpPrinterId);
            disableGcpOnPrinter(gcpPrinterId);
        });
    }

    /**
     * Stop the GCP integration. Stops the new job notification service as required.
     */
    protected void stop() {
        logger.debug("[GCP] Stopping Google Cloud Print integration.");
        // Cleared first so that status-gated event handlers ignore events while stopping, and so
        // that a following start() is not skipped.
        _initialized.set(false);

        synchronized (this) {
            // The next lookup fetches the address again, possibly for a different account.
            _authorizedEmailAddress = null;
        }

        stopNewJobNotificationService();
    }

    /**
     * Asynchronously stop and start the GCP integration in a new thread. Typically used if an API call fails, likely due to network issues, and we
     * need to reset our internal state. If we are currently initializing, the waiting initialization attempt is woken so that it retries straight away.
     */
    private void reinitializeAsync() {
        logger.debug("[GCP] Re-initialization requested.");

        // While a start() loop is running, a new thread would return immediately from start().
        // Instead, the sleeping attempt is woken so that it retries now.
        if (_initializing.get()) {
            logger.debug("[GCP] Re-initialization requested while init was already in progress. Signalling existing init.");
            synchronized (INITIALIZATION_WAIT_OBJECT) {
                INITIALIZATION_WAIT_OBJECT.notifyAll();
            }
            return;
        }

        // stop() clears _initialized first. Without that, the following start() would return early
        // as already initialized.
        Runnables.startInDaemonThread("gcp-re-init-" + System.currentTimeMillis(), () -> {
            stop();
            start();
        });
    }

    /**
     * Determine whether or not this printer requires updating on GCP. This method will update the GCP printer details if they mismatch the current local printer
     * details.
     *
     * @param printer Printer to possibly be updated on GCP
     * @param username Corresponds to the username that updated the printer. This value could be {@code null}
     * @return If the printer was able to be updated or did not require update, {@link RegisterPrinterResult.Status#SUCCESS} is returned. If an error occurred,
     *         methods handle error logging and the appropriate error status is returned.
     */
    private RegisterPrinterResult updatePrinterIfRequired(Printer printer, @Nullable String username) {
        String gcpPrinterId = printer.getGcpPrinterId();

        logger.debug("[GCP] Updating printer details with Google Cloud Print. [printer={},gcpPrinterId={}]", printer.getDisplayName(), gcpPrinterId);

        GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpPrinterId);
        if (gcpPrinter == null) {
            throw new IllegalStateException("Can't update printer with GCP as it's not registered (gcpPrinterId=" + gcpPrinterId + ")");
        }

        // An empty local address never replaces the cached one.
        String serverRemoteAddress = printer.getAttributes().getString("server.remote-address").orElse("");
        if (!Strings.isNullOrEmpty(serverRemoteAddress) && !Objects.equal(serverRemoteAddress, gcpPrinter.getPrintServerRemoteAddress())) {
            // The wrapper is immutable, so replace it with a new one holding the new remote address.
            gcpPrinter = new GcpPrinterWrapper(gcpPrinter.getPrintServerName(), gcpPrinter.getPrintQueueName(), serverRemoteAddress, gcpPrinter.getGcpPrinter());
            _printerMap.put(gcpPrinterId, gcpPrinter);
        }

        GcpPrinterUpdateEntity gcpPrinterUpdate = new GcpPrinterUpdateEntity();

        // Check if caps/defaults need updating, ie. the printer settings changed.
        File capabilitiesFile = printer.getCapabilitiesFile(_configManager);
        File defaultsFile = printer.getDefaultsFile(_configManager);

        try {
            // If hashing fails, the caps are left out of the update and the other fields are still
            // compared.
            String capsHash = printer.getCapabilitiesAndDefaultsFileHash(capabilitiesFile, defaultsFile);
            if (!capsHash.equals(gcpPrinter.getGcpPrinter().capsHash)) {
                logger.debug("Capabilities/default hash changed, update.");
                gcpPrinterUpdate.capabilitiesFile = capabilitiesFile;
                gcpPrinterUpdate.capsHash = capsHash;
                if (defaultsFile.exists()) {
                    gcpPrinterUpdate.defaultsFile = defaultsFile;
                }
            }
        } catch (IOException ioe) {
            logger.error("[GCP] Unable to update printer capabilities/defaults. [gcpPrinterId={}]", gcpPrinterId, ioe);
        }

        String gcpPrinterSystemName = printer.getPrinterType();
        if (Strings.isNullOrEmpty(gcpPrinterSystemName)) {
            gcpPrinterSystemName = printer.getPrinterNameUnnormalised();
        }
        if (!Objects.equal(gcpPrinterSystemName, gcpPrinter.getGcpPrinter().name)) {
            gcpPrinterUpdate.printer = gcpPrinterSystemName;
        }

        // Update the display name if it has changed.
        String displayName = makeGcpPrinterDisplayName(printer);
        if (!displayName.equals(gcpPrinter.getGcpPrinter().defaultDisplayName)) {
            gcpPrinterUpdate.defaultDisplayName = displayName;
        }

        String description = makeGcpPrinterDescription(printer);
        if (!description.equals(gcpPrinter.getGcpPrinter().description)) {
            gcpPrinterUpdate.description = description;
        }

        // Update or re-write the PaperCut build tag if it has changed. We need to support changed or empty tags, ie. in the case of an upgrade from an old
        // GCP printer that didn't contain our tag.
        String newBuildTag = TAG_PAPERCUT_BUILD + ApplicationInfo.getInstance().getBuildID();

        // If several build tags exist, the last one in the list is compared.
        String existingBuildTag = null;
        List<String> existingTags = gcpPrinter.getGcpPrinter().tags;
        if (existingTags != null) {
            for (String tag : existingTags) {
                if (tag.startsWith(TAG_PAPERCUT_BUILD)) {
                    existingBuildTag = tag;
                }
            }
        }

        // Update if the tag has changed OR is missing.
        if (existingBuildTag == null || !existingBuildTag.equals(newBuildTag)) {
            // Example: build ID 1234 gives tag "pc_server_build=1234", sent together with
            // remove_tag "pc_server_build=.+".
            gcpPrinterUpdate.tags = Lists.newArrayList(newBuildTag);

            // Remove existing tags so that there are exactly zero or one broadcasted tags, as there are no scenarios where we should have multiple build tags.
            gcpPrinterUpdate.removeTags = Lists.newArrayList(TAG_PAPERCUT_BUILD + ".+");
        }

        // printerId is set only after this check, so an unchanged printer sends no request.
        if (gcpPrinterUpdate.isAnythingPopulated()) {
            gcpPrinterUpdate.printerId = gcpPrinterId;

            GcpPrinterUpdateResponse response;
            try {
                response = postAndReceiveJsonAsPojo(GCP_UPDATE_URL,
                        gcpPrinterUpdate.toFormDataMultiPart(),
                        MediaType.MULTIPART_FORM_DATA_TYPE,
                        getAccessToken(),
                        GcpPrinterUpdateResponse.class);
            } catch (HTTPException | IOException httpe) {
                logger.error("[GCP] Error updating printer details for \"{}\"", printer.getDisplayName(), httpe);
                // HTTP and IO errors, and ReinitializeException below, all request
                // re-initialization and are reported as an unsuccessful update.
                reinitializeAsync();

                // Treat as an unsuccessful response.
                response = new GcpPrinterUpdateResponse();
                response.setSuccess(false);
            } catch (ReinitializeException re) {
                reinitializeAsync();

                response = new GcpPrinterUpdateResponse();
                response.setSuccess(false);
            }

            if (response.isSuccess()) {
                GcpPrinterEntity updatedPrinter = response.getPrinter();

                if (updatedPrinter != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("[GCP] Updated GCP printer; " + updatedPrinter);
                    }
                    // Keeps the local server, queue and address and replaces only the GCP entity.
                    GcpPrinterWrapper newGcpPrinterWrapper = gcpPrinter.build(updatedPrinter);

                    _printerMap.put(gcpPrinterId, newGcpPrinterWrapper);
                }

                // Only log printer publish if we have a valid user who published the printer. System usernames are not stored.
                if (!Strings.isNullOrEmpty(username)) {
                    _appLogManager.logInfo(getClass(), "GoogleCloudPrintManager.printer-published", new String[] { printer.getDisplayName(), username });
                }

                return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinter.getGcpPrinter().id);
            } else {
                logger.error("[GCP] Error updating printer details for \"{}\": {} [gcpPrinterId={}]",
                             printer.getDisplayName(),
                             response.getMessage(),
                             gcpPrinterId);
                _appLogManager.logWarn(getClass(), "GoogleCloudPrintManager.printer-publish-error", new String[] { printer.getDisplayName() });

                return new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, response.getMessage());
            }
        }

        return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinter.getGcpPrinter().id);
    }

    /**
     * Attempt to register a printer with Google Cloud Print. If the printer lacks valid capability files, it cannot be registered and the appropriate status
     * type will be returned.
     *
     * @param printer Printer that the user wishes to register with Google Cloud Print
     * @param username Corresponds to the username that updated the printer. This value could be {@code null}
     * @return If the printer was able to be registered, {@link RegisterPrinterResult.Status#SUCCESS} is returned. If an error occurred, methods handle error
     *         logging and the appropriate error status is returned.
     */
    private RegisterPrinterResult registerPrinter(Printer printer, @Nullable String username) {
        // Registration requires an empty GCP printer id. syncPrinters clears the id before
        // re-registering, and unpublishing sets it to "".
        Preconditions.checkState(Strings.isNullOrEmpty(printer.getGcpPrinterId()),
                "Trying to GCP register a printer that already has a GCP printer id! [gcpPrinterId=%s]", printer.getGcpPrinterId());

        File capabilitiesFile = printer.getCapabilitiesFile(_configManager);
        if (!capabilitiesFile.exists() || capabilitiesFile.length() == 0) {
            return handleMissingCapabilitiesFile(printer, capabilitiesFile);
        }

        String gcpPrinterDisplayName = makeGcpPrinterDisplayName(printer);

        boolean requiresReinit = false;

        Pair<RegisterPrinterResult, Optional<GcpPrinterEntity>> registerResult;
        try {
            logger.debug("[GCP] Registering printer. [printer={}]", printer.getDisplayName());

            // If using robot account credentials and we have yet to create one, we create an anonymous printer.
            if (_useRobotAccount.get() && !getRefreshToken(OAuthTokenType.ROBOT).isPresent()) {
                // In robot mode with no robot refresh token yet, this registration also creates
                // the robot account.
                registerResult = registerPrinterAnonymous(printer, capabilitiesFile, gcpPrinterDisplayName);
                // Once the robot account exists, re-initialization switches getAccessToken() over
                // to the robot credentials.
                requiresReinit = true;
            } else {
                registerResult = registerPrinterAuthenticated(printer, capabilitiesFile, gcpPrinterDisplayName, getAccessToken());
            }
        } catch (NotOAuthorizedException noae) {
            reinitializeAsync();
            return new RegisterPrinterResult(RegisterPrinterResult.Status.UNAUTHORIZED, null);
        } catch (ReinitializeException re) {
            reinitializeAsync();
            return new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, null);
        }

        // If registration was unsuccessful for any reason, breakout the error status.
        if (registerResult.get0().getStatus() != RegisterPrinterResult.Status.SUCCESS) {
            return registerResult.get0();
        }

        GcpPrinterEntity gcpPrinter = registerResult.get1().get();

        GcpPrinterWrapper gcpPrinterWrapper = new GcpPrinterWrapper(printer.getServerName(), printer.getPrinterName(), printer.getAttributes().getString("server.remote-address").orElse(""), gcpPrinter);

        // The GCP printer id must be stored locally as it will be used in all later interactions with GCP for this printer.
        long printerId = printer.getId();
        String gcpPrinterId = gcpPrinter.getId();
        // The GCP id is committed in its own transaction against a freshly loaded printer. If that
        // printer has been deleted in the meantime, nothing is stored.
        _transactionHelper.runInNewTransaction((Runnable) () -> {
            Printer printerById = _printerDao.findById(printerId);
            if (printerById == null) {
                return;
            }
            printerById.setGcpPrinterId(gcpPrinterId);
            printerById.setGcpEnabled(true);
        });

        // From here on, publishOrUpdatePrinter takes the update path for this printer.
        _printerMap.put(gcpPrinter.getId(), gcpPrinterWrapper);

        // A robot account was created during the registration, re-initialize so that it is used from now on.
        if (requiresReinit) {
            reinitializeAsync();
        }

        logger.info("[GCP] Successfully registered printer \"{}\" to Google Gloud Print [gcpPrinterId={},gcpPrinterDisplayName=\"{}\"]",
                    printer.getDisplayName(), gcpPrinter.getId(), gcpPrinter.getDefaultDisplayName());

        // Only log printer publish if we have a valid user who published the printer. System usernames are not stored.
        if (!Strings.isNullOrEmpty(username)) {
            _appLogManager.logInfo(getClass(), "GoogleCloudPrintManager.printer-published", new String[] { printer.getDisplayName(), username });
        }

        return registerResult.get0();
    }

    protected Optional<GcpRegisterEntity> registerFakePrinterAnonymously() {
        logger.debug("[GCP] Registering printer to create robot account.");

        // The robot account is created by registering a printer without authentication. A placeholder printer with
        // minimal capabilities is used for this.
        FormDataMultiPart formData = new FormDataMultiPart();
        formData.field("printer", "_robot-account-creation");
        formData.field("proxy", getProxyId());
        formData.field("use_cdd", "true");
        formData.bodyPart(new FormDataBodyPart("capabilities", "{ \"version\": \"1.0\" }"));

        Optional<GcpRegisterEntity> response;
        try {
            response = Optional.of(postAndReceiveJsonAsPojo(GCP_REGISTER_URL, formData, MediaType.MULTIPART_FORM_DATA_TYPE, null, GcpRegisterEntity.class));
        } catch (Exception e) {
            logger.error("[GCP] Error registering robot account creation printer", e);
            response = Optional.empty();
        }
        if (response.isPresent() && !response.get().isSuccess()) {
            logger.error("[GCP] Unable to register robot account creation printer. Reason: {}, Code: {}",
                    response.get().getMessage(), response.get().getErrorCode());
            response = Optional.empty();
        }
        return response;
    }

    private Pair<RegisterPrinterResult, Optional<GcpPrinterEntity>> registerPrinterAnonymous(Printer printer, File capabilitiesFile, String gcpPrinterDisplayName)
            throws ReinitializeException {
        Pair<RegisterPrinterResult, Optional<GcpPrinterEntity>> genericErrorResponse =
                Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, null), Optional.empty());

        logger.debug("[GCP] Registering printer anonymously. [printer={}]", printer.getDisplayName());

        GcpPrinterEntity gcpPrinter;

        try {
            Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> registerResult =
                    performPrinterRegistration(printer, capabilitiesFile, gcpPrinterDisplayName, null);
            if (registerResult.get1().isPresent()) {
                return Pair.from(new RegisterPrinterResult(registerResult.get1().get(), null), Optional.empty());
            }

            GcpRegisterEntity registerEntity = registerResult.get0().get();
            if (!registerEntity.isSuccess()) {
                return genericErrorResponse;
            }

            // Relies on a successful register response listing the new printer at index 0.
            gcpPrinter = registerEntity.getPrinters().get(0);

            // This stage requires the user account and has to be completed before robot account is redeemed.
            if (!claimPrinterStageOne(registerEntity.getAutomatedInviteUrl())) {
                return genericErrorResponse;
            }

            // Robot account redemption.
            // Can take time for printer to be confirmed on GCP side, so allow several retries with a delay.
            int retryAttempts = 0;
            GcpPollingUrlResponseEntity pollingUrlResponse = null;
            // The polling URL from the register response is completed by appending the client id.
            String pollingUrl = registerEntity.getPollingUrl() + getClientId();
            boolean claimSuccess = false;
            // At most 5 claim attempts with 4 waits of 5000 ms between them, so up to 20 s of
            // waiting plus request time.
            while (retryAttempts < MAX_PRINTER_CLAIM_ATTEMPTS && !claimSuccess) {
                // If first fails - wait before calling again.
                if (retryAttempts != 0) {
                    logger.debug("[GCP] Attempt #{} to claim printer failed. Waiting {} mSec before retrying",
                            retryAttempts, PRINTER_CLAIM_RETRY_INTERVAL_MSEC);
                    try {
                        // An interrupt does not shorten the claim attempts; the thread goes on to
                        // the next try.
                        Thread.sleep(PRINTER_CLAIM_RETRY_INTERVAL_MSEC);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                retryAttempts++;
                pollingUrlResponse = claimPrinterStageTwo(pollingUrl);
                claimSuccess = pollingUrlResponse.isSuccess();
            }
            // The loop always runs at least once, so pollingUrlResponse is set here. This holds
            // only while MAX_PRINTER_CLAIM_ATTEMPTS stays at least 1.
            if (!pollingUrlResponse.isSuccess()) {
                logger.debug("[GCP] Attempt #{} to claim printer failed. Giving up", retryAttempts);
                return genericErrorResponse;
            } else if (retryAttempts > 1) {
                logger.debug("[GCP] Successfully claimed printer after {} attempts.", retryAttempts);
            }

            // The authorization code from the polling response is exchanged for robot tokens,
            // using the "oob" redirect and the cloud print scope.
            TokenResult tokenResult = fetchAccessAndRefreshTokens(
                    OAuthTokenType.ROBOT, pollingUrlResponse.getAuthorizationCode());

            // The refresh token, access token and JID are written together under the same monitor
            // that guards the token fields.
            synchronized (this) {
                updateOAuthCredentials(OAuthTokenType.ROBOT, tokenResult.getRefreshToken(),
                        tokenResult.getAccessToken(), tokenResult.getAccessTokenExpiresAt());
                setRobotJid(pollingUrlResponse.getXmppJid());
            }

            // Force a refresh of the robot access token on next use.
            synchronized (this) {
                // The access token from the exchange is discarded. The next getAccessToken(ROBOT)
                // fetches one with the stored robot refresh token.
                _robotAccessToken = null;
                _robotAccessTokenExpirationTime = System.currentTimeMillis();
            }
        } catch (IOException ioe) {
            logger.error("[GCP] Error creating robot account printer: {}", ioe.getMessage());
            // registerPrinter catches this, requests re-initialization and returns ERROR.
            throw new ReinitializeException("Error registering printer anonymously", ioe);
        }

        return Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinter.getId()), Optional.of(gcpPrinter));
    }

    private Pair<RegisterPrinterResult, Optional<GcpPrinterEntity>> registerPrinterAuthenticated(Printer printer,
            File capabilitiesFile,
            String gcpPrinterDisplayName,
            String accessToken) throws ReinitializeException {
        logger.debug("[GCP] Registering printer authenticated. [printer={}]", printer.getDisplayName());

        Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> registerResult =
                performPrinterRegistration(printer, capabilitiesFile, gcpPrinterDisplayName, accessToken);
        if (registerResult.get1().isPresent()) {
            return Pair.from(new RegisterPrinterResult(registerResult.get1().get(), null), Optional.empty());
        }

        GcpRegisterEntity registerEntity = registerResult.get0().get();
        if (!registerEntity.isSuccess()) {
            return Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, null), Optional.empty());
        }

        GcpPrinterEntity gcpPrinter = registerEntity.getPrinters().get(0);

        return Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinter.getId()), Optional.of(gcpPrinter));
    }

    /**
     * @return the Google Cloud Print registration response, or an error status if the request could not be made
     */
    private Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> performPrinterRegistration(Printer printer,
            File capabilitiesFile,
            String gcpPrinterDisplayName,
            @Nullable String accessToken) {
        // The GCP "printer" field is the printer type, or the unnormalised printer name when the
        // type is empty.
        String gcpPrinterSystemName = printer.getPrinterType();
        if (Strings.isNullOrEmpty(gcpPrinterSystemName)) {
            gcpPrinterSystemName = printer.getPrinterNameUnnormalised();
        }

        // The multipart body is closed once the request returns; an IOException from closing it is
        // reported as ERROR.
        try (FormDataMultiPart formData = new FormDataMultiPart()) {
            formData.field("printer", gcpPrinterSystemName);
            formData.field("default_display_name", gcpPrinterDisplayName);
            formData.field("proxy", getProxyId());
            formData.bodyPart(new FileDataBodyPart("capabilities", capabilitiesFile));

            File defaultsFile = printer.getDefaultsFile(_configManager);
            // Defaults are sent only when the file exists and is non-empty.
            if (defaultsFile.exists() && defaultsFile.length() > 0) {
                formData.bodyPart(new FileDataBodyPart("defaults", defaultsFile));
            }

            formData.field("description", makeGcpPrinterDescription(printer));

            formData.field("tag", TAG_PAPERCUT_BUILD + ApplicationInfo.getInstance().getBuildID());

            // Without a hash, capsHash is left out of the registration.
            String capsHash = null;
            try {
                capsHash = printer.getCapabilitiesAndDefaultsFileHash(capabilitiesFile, defaultsFile);
                formData.field("capsHash", capsHash);
            } catch (IOException ioe1) {
                logger.error("[GCP] Could not calculate capabilities file hash as file could not be read: {}", capabilitiesFile.getAbsolutePath());
            }

            logger.debug("[GCP] Printer registration details for \"{}\": [gcpPrinterName=\"{}\",proxy={},capsHash={}]",
                    printer.getDisplayName(), gcpPrinterDisplayName, getProxyId(), capsHash);

            return performPrinterRegistration(printer, accessToken, formData);
        } catch (IOException e) {
            logger.error("[GCP] Error registering printer \"" + printer.getDisplayName() + "\"", e);
            reinitializeAsync();
            return Pair.from(Optional.empty(), Optional.of(RegisterPrinterResult.Status.ERROR));
        }
    }

    private Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> performPrinterRegistration(Printer printer,
            @Nullable String accessToken,
            FormDataMultiPart formData) {
        Optional<GcpRegisterEntity> response = Optional.empty();
        Optional<RegisterPrinterResult.Status> error = Optional.empty();
        try {
            // An unsuccessful register response is logged and returned with no error status.
            // Callers check isSuccess themselves.
            response = Optional.of(postAndReceiveJsonAsPojo(GCP_REGISTER_URL, formData, MediaType.MULTIPART_FORM_DATA_TYPE, accessToken, GcpRegisterEntity.class));
            if (response.isPresent() && !response.get().isSuccess()) {
                logger.error("[GCP] Unable to register printer \"{}\" with Google Cloud Print. Reason: {}, Code: {}",
                             printer.getDisplayName(), response.get().getMessage(), response.get().getErrorCode());
                _appLogManager.logWarn(getClass(), "GoogleCloudPrintManager.printer-publish-error", new String[] { printer.getDisplayName() });
            }
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Error registering printer \"" + printer.getDisplayName() + "\"", httpe);
            error = Optional.of(RegisterPrinterResult.Status.ERROR);
            reinitializeAsync();
        } catch (NotOAuthorizedException noae) {
            error = Optional.of(RegisterPrinterResult.Status.UNAUTHORIZED);
            reinitializeAsync();
        } catch (ReinitializeException re) {
            error = Optional.of(RegisterPrinterResult.Status.ERROR);
            reinitializeAsync();
        }
        return Pair.from(response, error);
    }

    private boolean claimPrinterStageOne(String automatedInviteUrl) throws ReinitializeException {
        logger.debug("[GCP] Using automated_invite_url to link printer with user.");
        GcpSuccessAndMessageEntity response;
        try {
            // Stage one always uses the user token, whatever the current mode.
            response = getAndReceiveJsonAsPojo(automatedInviteUrl, getAccessToken(OAuthTokenType.USER), GcpSuccessAndMessageEntity.class);
        } catch (IOException ioe) {
            throw new ReinitializeException(ioe.getMessage());
        }
        if (!response.isSuccess()) {
            logger.warn("[GCP] Unable to claim printer: {}", response.getMessage());
            return false;
        }
        return true;
    }

    private GcpPollingUrlResponseEntity claimPrinterStageTwo(String pollingUrl) throws ReinitializeException {
        logger.debug("[GCP] Using polling_url to complete printer claim and receive robot account details.");
        GcpPollingUrlResponseEntity response;
        try {
            // Stage two is sent without any access token.
            response = getAndReceiveJsonAsPojo(pollingUrl, null, GcpPollingUrlResponseEntity.class);
        } catch (IOException ioe) {
            throw new ReinitializeException(ioe.getMessage());
        }

        if (!response.isSuccess()) {
            logger.error("[GCP] Failed to claim printer (polling_url returned failure). {}", response);
        }
        return response;
    }

    /**
     * The log message key is built from the status name, for example
     * "GoogleCloudPrintManager.MISSING_CAPABILITIES".
     */
    private RegisterPrinterResult handleMissingCapabilitiesFile(Printer printer, File capabilitiesFile) {
        logger.error("[GCP] Unable to register printer \"{}\" as printer capabilities file is missing: {}", printer.getDisplayName(),
                capabilitiesFile.getAbsolutePath());

        String spoolerType = printer.getAttributes().getString("server.spooler-type").orElse("");
        int secEnvVersion = printer.getAttributes().getInteger("server.env-version", 0);

        RegisterPrinterResult result;
        // Older print provider versions cannot supply capabilities, so the spooler type is checked
        // only for supported versions.
        if (PrintProviderEnvVersion.CloudPrint.supported(secEnvVersion)) {
            // Capabilities could not be queried from the printer for some reason. Perhaps the printer is not yet online.
            if (spoolerType.equals("WIN") || spoolerType.equals("CUPS")) {
                logger.debug("No capabilities - probably could not be obtained from printer");
                result = new RegisterPrinterResult(RegisterPrinterResult.Status.MISSING_CAPABILITIES, printer.getGcpPrinterId());
            } else {
                logger.debug("No capabilities for printer. Looks like unsupported spooler type: " + spoolerType);
                result = new RegisterPrinterResult(RegisterPrinterResult.Status.MISSING_CAPABILITIES_UNSUPPORTED_PLATFORM, printer.getGcpPrinterId());
            }
        } else {
            // The print provider version does not support supplying the capabilities.
            logger.debug("No capabilities - old print provider");
            result = new RegisterPrinterResult(RegisterPrinterResult.Status.MISSING_CAPABILITIES_OLD_SECONDARY, printer.getGcpPrinterId());
        }

        // The error message uses the local printer display name.
        _appLogManager.logError(getClass(), "GoogleCloudPrintManager." + result.getStatus().name(), new String[] { printer.getLocalizedDisplayName(null) });

        return result;
    }

    /**
     * Builds the GCP printer display name from the configured printer name template.
     */
    private String makeGcpPrinterDisplayName(Printer printer) {
        String template = _configManager.getString("gcp.printers.name-template");
        Map<String, Object> data = NotificationUtils.buildNotificationData(null, printer, null, null);
        return NotificationUtils.formatMessage(_configManager, _creditUtilities, template, null, data);
    }

    /**
     * Returns description for GCP printer. The description is the printer's location.
     *
     * @param printer Papercut printer object.
     * @return Printer description that will be displayed on GCP, possibly an empty string.
     */
    private String makeGcpPrinterDescription(Printer printer) {
        return StringUtils.trimToEmpty(printer.getLocation());
    }

    private void unregisterAllPrinters(@Nullable String username) {
        logger.debug("[GCP] Un-registering all printers from Google Cloud Print by '{}'.", username);
        PrinterFilter filter = new PrinterFilter();
        filter.setGcpEnabled(true);
        final boolean appendTemplatePrinter = false;

        // Unpublishing the last printer also clears the robot credentials.
        for (Printer p : _printerDao.filteredFindForPrinters(filter, null, appendTemplatePrinter, 0, -1)) {
            unpublishPrinter(p.getId());
        }
    }

    @Nullable
    private String getClientId() {
        return getApplicationInfo().getGoogleApisClientId();
    }

    /**
     * Compare the list of printers that GCP knows about with printers that have been flagged as published in our database.
     * Unregister printers registered with GCP that we don't know about, and register printers that our database says should already be registered with
     * GCP (ie. if GCP has been re-enabled).
     *
     * @return the sync result, including the GCP printer ids that have queued jobs
     */
    SyncPrintersResult syncPrinters() {
        logger.debug("[GCP] Syncing printer state with GCP...");

        GcpListEntity lpr;
        try {
            logger.debug("[GCP] Fetching list of printers registered with GCP...");
            lpr = listGcpPrinters();
            logger.debug("[GCP] Retrieved list of {} printers registered with GCP.", lpr.getPrinters().size());
        } catch (ReinitializeException re) {
            logger.error("[GCP] Error retrieving registered printer list from Google");
            reinitializeAsync();
            // ReinitializeException, including authorization failures, requests re-initialization.
            // The unsuccessful-response case below does not.
            return SyncPrintersResult.FAIL;
        }

        // HTTP and IO errors are reported by #listGcpPrinters as an unsuccessful result. These fail without re-initializing.
        if (!lpr.isSuccess()) {
            logger.error("[GCP] Error retrieving registered printer list from Google");
            return SyncPrintersResult.FAIL;
        }

        Set<String> gcpPrinterIdsWithNewJobs = Sets.newHashSet();

        // The re-registrations below start their own transactions for the GCP id while this one is
        // open.
        _transactionHelper.runInNewTransaction((Runnable) () -> {
            Map<String, Printer> printersToConfirmRegistration = Maps.newHashMap();

            PrinterFilter filter = new PrinterFilter();
            filter.setIncludeTemplate(false);
            filter.setGcpEnabled(true);

            // Keyed by GCP printer id, so removing matches leaves only the printers Google did not
            // list.
            for (Printer p : _printerDao.filteredFindForPrinters(filter, null, false, 0, -1)) {
                printersToConfirmRegistration.put(p.getGcpPrinterId(), p);
            }

            logger.debug("[GCP] {} printers in DB that should be already registered with GCP.", printersToConfirmRegistration.size());

            // Remove any GCP printers registered with GCP that we have in our database as expected. GCP printers registered that we don't know about
            // are unregistered.
            for (GcpPrinterEntity pre : lpr.getPrinters()) {
                Printer p = printersToConfirmRegistration.remove(pre.getId());
                if (p == null) {
                    logger.debug("[GCP] Found printer registered with GCP that we didn't know about, unregistering. [gcpPrinterId={}]", pre.getId());
                    // Deletes a GCP printer registered under this proxy id that no local printer
                    // claims; the result is ignored.
                    unregisterPrinterWithGcp(pre.getId());
                } else {
                    // Cache this GCP printer.
                    GcpPrinterWrapper gcpPrinter = new GcpPrinterWrapper(p.getServerName(), p.getPrinterName(), p.getAttributes().getString("server.remote-address").orElse(""), pre);
                    // The cache is refreshed from Google's current entity on every sync.
                    _printerMap.put(pre.getId(), gcpPrinter);

                    // Check if this GCP printer has jobs waiting.
                    Integer queuedJobsCount = pre.getQueuedJobsCount();
                    if (queuedJobsCount != null && queuedJobsCount > 0) {
                        gcpPrinterIdsWithNewJobs.add(pre.getId());
                    }
                }
            }

            // For any printers remaining from our local database that Google doesn't know about, register the printers now.
            for (Printer p : printersToConfirmRegistration.values()) {
                logger.debug("[GCP] GCP didn't know about a printer we thought was registered. Registering. [gcpPrinterId={},printerName={}]",
                             p.getGcpPrinterId(),
                             p.getPrinterName());

                // Clear the GCP printer id and re-register fresh. If that fails, GCP is disabled on the printer.
                p.setGcpPrinterId(null);
                // A null username writes no audit entry. The cleared id satisfies
                // registerPrinter's precondition.
                RegisterPrinterResult rpr = registerPrinter(p, null);
                if (rpr.getStatus() != RegisterPrinterResult.Status.SUCCESS) {
                    // If re-registration fails, the printer is unpublished locally instead of
                    // being retried on the next sync.
                    p.setGcpEnabled(false);
                    p.setGcpPrinterId("");
                }
            }
        });

        logger.debug("[GCP] Printer state sync with GCP complete.");
        return new SyncPrintersResult(true, gcpPrinterIdsWithNewJobs);
    }

    /**
     * List the printers registered with GCP.
     */
    private GcpListEntity listGcpPrinters() throws ReinitializeException {
        MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("proxy", getProxyId());

        // Ask Google to also provide the queued jobs count, so that printers with waiting jobs can be processed.
        formData.putSingle("extra_fields", "queuedJobsCount");

        GcpListEntity response;
        try {
            // Uses the credentials of the current mode. Authorization and re-initialization
            // failures propagate to syncPrinters.
            response = postAndReceiveJsonAsPojo(GCP_LIST_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, getAccessToken(), GcpListEntity.class);
        } catch (HTTPException | IOException httpe) {
            response = new GcpListEntity();
            response.setSuccess(false);
        }

        return response;
    }

    /**
     * @param gcpPrinterId Google Cloud Print assigned id for the printer that we wish to have unregistered
     * @return the unregistration result status
     */
    private RegisterPrinterResult unregisterPrinterWithGcp(String gcpPrinterId) {
        MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("printerid", gcpPrinterId);

        GcpSuccessAndMessageEntity response;
        try {
            response = postAndReceiveJsonAsPojo(GCP_DELETE_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, getAccessToken(), GcpSuccessAndMessageEntity.class);
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Error unregistering printer [gcpPrinterId={}].", gcpPrinterId, httpe);
            return new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, gcpPrinterId);
        } catch (NotOAuthorizedException noae) {
            reinitializeAsync();
            return new RegisterPrinterResult(RegisterPrinterResult.Status.UNAUTHORIZED, gcpPrinterId);
        } catch (ReinitializeException re) {
            reinitializeAsync();
            return new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, gcpPrinterId);
        }

        if (response.isSuccess()) {
            logger.info("[GCP] Successfully unregistered printer with Google Cloud Print [gcpPrinterId={}].", gcpPrinterId);

            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinterId);
        } else {
            String msg = StringUtils.trimToEmpty(response.getMessage());
            logger.debug("[GCP] Failed to unregister printer from Google Cloud Print [gcpPrinterId={}]. Reason: {}.", gcpPrinterId, msg);
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinterId);
        }
    }

    /**
     * Fetch any outstanding print jobs on GCP and create them in the system, and bring the state of known active GCP jobs in line with GCP.
     *
     * @param gcpPrinterIdsWithNewJobs GCP printer ids that have queued jobs
     * @return false if re-initialization is required
     */
    private boolean syncJobs(Set<String> gcpPrinterIdsWithNewJobs) {
        logger.debug("[GCP] Syncing job state with GCP...");

        Map<String, SpooledJob> activeJobs = Maps.newHashMap();

        // Firstly, create a map of the active GCP print jobs we know about, by GCP job id.
        List<SpooledJob> activeJobList = _spooledJobManager.getActiveJobs(SpooledJobOrigin.GOOGLE_CLOUD_PRINT, null);
        for (SpooledJob sj : activeJobList) {
            activeJobs.put(sj.getExternalId(), sj);
        }

        // A copy: entries are removed as GCP jobs are fetched. Whatever remains is an active local
        // job that Google listed no new work for, and gets its status pushed to Google.
        Map<String, SpooledJob> jobsUnaccountedFor = Maps.newHashMap(activeJobs);

        try {
            // Fetch jobs for each printer notified about, handling any new jobs.
            for (String gcpPrinterId : gcpPrinterIdsWithNewJobs) {
                GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpPrinterId);
                if (gcpPrinter == null) {
                    logger.warn("[GCP] Unable to check for jobs on unknown printer [gcpPrinterId={}]", gcpPrinterId);
                    continue;
                }

                GcpFetchEntity fjr = fetchNewJobsForPrinter(gcpPrinterId);

                // Process each fetched job afresh, deleting any local job already created for it.
                for (GcpJobEntity gcpJob : fjr.getJobs()) {
                    // A local job with the same GCP id is deleted before the job is processed
                    // again. Each GCP job thus maps to at most one active local job.
                    SpooledJob sj = jobsUnaccountedFor.remove(gcpJob.getId());
                    if (sj != null) {
                        _spooledJobManager.deleteJobImmediately(sj.getId());
                    }

                    processPrintJob(gcpPrinter, gcpJob);
                }
            }

            // For the remaining active jobs, update the job status on Google.
            for (SpooledJob sj : jobsUnaccountedFor.values()) {
                String gcpJobId = sj.getExternalId();
                JobStateEntity.JobStateEntityType gcpJobStatus = spooledJobStatusToGcpJobStatus(sj.getStatus());

                logger.debug("[GCP] (Job sync) Updating unaccounted job status with GCP [gcpJobId={},spooledJobStatus={},gcpJobStatus={}]", gcpJobId, sj.getStatus(), gcpJobStatus);

                // The job returned by control decides the outcome below: null cancels the local
                // job, and a returned job for a SPOOLING job is processed as new.
                GcpControlEntity controlResult = controlJob(gcpJobId, gcpJobStatus);

                GcpJobEntity gcpJobFromControl = controlResult.getJob();

                // If Google returns no job for the control call, the local job is canceled. A SPOOLING job that Google
                // still knows about is deleted locally and processed again as a new job.
                switch (sj.getStatus()) {
                    case SPOOLING:
                        if (gcpJobFromControl == null) {
                            _spooledJobManager.updateJobStatus(sj.getId(), SpooledJobStatus.CANCELED);
                        } else {
                            logger.warn("[GCP] Found job in SPOOLING state that wasn't in QUEUED state with Google. Treating as new job. " +
                                        "[gcpJobId={},spooledJobId={}]",
                                        gcpJobId,
                                        sj.getId());
                            _spooledJobManager.deleteJobImmediately(sj.getId());

                            GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpJobFromControl.getPrinterId());
                            processPrintJob(gcpPrinter, gcpJobFromControl);
                        }
                        break;
                    case SPOOLED:
                    case RENDERABLE:
                    case RENDERING:
                    case RENDERED:
                    case HELD:
                        if (gcpJobFromControl == null) {
                            _spooledJobManager.updateJobStatus(sj.getId(), SpooledJobStatus.CANCELED);
                        }
                        break;
                    default:
                        // Ok. Nothing interesting going on here.
                        break;
                }
            }
        } catch (ReinitializeException re) {

            // No logging here. start() stops the notification service and retries after the pause.
            return false;
        }

        logger.debug("[GCP] Completed syncing job state with GCP.");
        return true;
    }

    /**
     * Fetch any new jobs on the given printer from GCP.
     */
    private GcpFetchEntity fetchNewJobsForPrinter(String gcpPrinterId) throws ReinitializeException {
        logger.debug("[GCP] Fetching new job(s) for printer... [gcpPrinterId={}]", gcpPrinterId);

        MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("printerid", gcpPrinterId);

        GcpFetchEntity response;
        try {
            response = postAndReceiveJsonAsPojo(GCP_FETCH_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, getAccessToken(), GcpFetchEntity.class);
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Error fetching print jobs for printer [gcpPrinterId={}]", gcpPrinterId, httpe);
            // The default job list is empty, so a failed fetch processes no jobs.
            response = new GcpFetchEntity();
            response.setSuccess(false);

        }

        logger.debug("[GCP] Fetched new job(s) for printer. [gcpPrinterId={}, result={}]", gcpPrinterId, response);

        return response;
    }

    /**
     * Control the status of the GCP print job. This can also be used to handle job errors, ie. if the spool manager flags the job as errored.
     */
    GcpControlEntity controlJob(String gcpJobId, JobStateEntity.JobStateEntityType gcpJobStatus) throws ReinitializeException {
        logger.debug("[GCP] Updating job status with GCP. [gcpJobId={},status={}]", gcpJobId, gcpJobStatus);

        JobStateEntity.JobStateDeviceActionCause deviceActionCause;
        // Only ABORTED and STOPPED carry a device action cause. For every other state the field is
        // null and left out of the JSON.
        switch (gcpJobStatus) {
            case ABORTED:
            case STOPPED:
                deviceActionCause = new JobStateEntity.JobStateDeviceActionCause(JobStateEntity.JobStateDeviceActionCause.JobStateDeviceActionCauseErrorCode.OTHER);
                break;
            default:
                deviceActionCause = null;
                break;
        }

        // Serialised with NON_NULL inclusion. DONE becomes {"state":{"type":"DONE"}}, while
        // ABORTED becomes
        // {"state":{"type":"ABORTED","device_action_cause":{"error_code":"OTHER"}}}.
        PrintJobStateDiffEntity entity = new PrintJobStateDiffEntity(new JobStateEntity(gcpJobStatus, deviceActionCause));

        String semanticStateDiff;
        try {
            // If the diff cannot be serialised, Google is not called and an unsuccessful response
            // is returned.
            semanticStateDiff = getObjectMapper().writeValueAsString(entity);
        } catch (Exception e) {
            logger.error("[GCP] Unable to format job control request. Error: {}. [gcpJobId={}]", e.getMessage(), gcpJobId, e);
            GcpControlEntity response = new GcpControlEntity();
            response.setSuccess(false);
            return response;
        }

        MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("jobid", gcpJobId);
        formData.putSingle("semantic_state_diff", semanticStateDiff);

        GcpControlEntity response;
        try {
            // HTTP and IO failures give an unsuccessful response with no job.
            // ReinitializeException and NotOAuthorizedException propagate to the caller.
            response = postAndReceiveJsonAsPojo(GCP_CONTROL_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, getAccessToken(), GcpControlEntity.class);
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Unable to update job status. [gcpJobId={},status={}]", gcpJobId, gcpJobStatus, httpe);
            response = new GcpControlEntity();
            response.setSuccess(false);
        }

        if (!response.isSuccess()) {
            logger.error("[GCP] Unable to update job status, reason: {}. [gcpJobId={},status={}]", response.getMessage(), gcpJobId, gcpJobStatus);
        }

        return response;
    }

    private synchronized boolean startNewJobNotificationService() throws ReinitializeException {
        // Callers must stop the existing service first. start() does so before each retry that
        // follows a successful start.
        Preconditions.checkState(_newJobNotificationService == null);

        String serviceName;
        if (_useRobotAccount.get()) {
            serviceName = StringUtils.substringAfterLast(getRobotJid(), "@");
        } else {
            String email = getAuthorizedEmailAddress();
            if (email == null) {
                logger.debug("[GCP] No authorized email address, don't start notification service");
                return false;
            }
            // Returns the address cached by the call just above, so it is not fetched again.
            serviceName = StringUtils.substringAfterLast(getAuthorizedEmailAddress(), "@");

            // The first run is 60 s after start, then every 60 s. The executor has a single
            // thread, so a slow run delays the next one instead of overlapping it.
            _newJobsPoll = _newJobsPollService.scheduleAtFixedRate(() -> {
                try {
                    logger.debug("[GCP] Start check for new jobs");

                    // Sync printers first, which also finds the printers that have queued jobs. Re-initialize if that fails.
                    SyncPrintersResult syncPrintersResult = syncPrinters();
                    // Each poll also re-syncs printers, so unknown GCP printers are deleted and
                    // missing ones re-registered every 60 s in legacy mode.
                    if (!syncPrintersResult.isSuccess()) {
                        logger.warn("[GCP] Error syncing printer state with GCP, re-initializing.");
                        reinitializeAsync();
                        return;
                    }

                    for (String gcpPrinterId : syncPrintersResult.getGcpPrinterIdsWithNewJobs()) {
                        GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpPrinterId);
                        if (gcpPrinter == null) {
                            logger.warn("[GCP] Unable to check for jobs on unknown printer [gcpPrinterId={}]", gcpPrinterId);
                            continue;
                        }

                        try {
                            GcpFetchEntity fjr = fetchNewJobsForPrinter(gcpPrinterId);

                            // Only process jobs that are still queued with Google.
                            for (GcpJobEntity gcpJob : fjr.getJobs()) {
                                // Polling only takes QUEUED jobs, whereas syncJobs processes every
                                // fetched job.
                                if (gcpJob.getStatus() == GcpJobEntity.Status.QUEUED) {
                                    processPrintJob(gcpPrinter, gcpJob);
                                }
                            }
                        } catch (ReinitializeException re) {
                            logger.warn("[GCP] Error syncing job state with GCP, re-initializing.");
                            reinitializeAsync();
                        }
                    }
                    logger.debug("[GCP] End check for new jobs");
                } catch (Throwable t) {
                    // any error should not abort the polling
                    logger.error("[GCP] Error polling for new jobs. {}", t.getMessage(), t);
                }
            }, NEW_JOBS_POLL_SECONDS, NEW_JOBS_POLL_SECONDS, TimeUnit.SECONDS);
        }

        // Supplies the current access token to the notification service, or empty if it cannot be obtained.
        Callable<Optional<String>> accessTokenProvider = () -> {
            // Every failure, runtime errors included, becomes an empty Optional for the
            // notification service instead of an exception.
            try {
                return Optional.of(getAccessToken());
            } catch (Throwable t) {
                return Optional.empty();
            }
        };

        Optional<String> mac = NetworkUtils.getLocalHostHardwareAddress();
        // The fallback is computed only when no hardware address is available.
        String resourceName = mac.orElseGet(() -> getProxyId() + NetworkUtils.getComputerName());

        try {
            logger.debug("[GCP] Creating notification service. Service name: {}, Resource: {}", serviceName, resourceName);
            _newJobNotificationService = new GcpNotificationServiceImpl(getClientId(), accessTokenProvider, serviceName, resourceName);
            _newJobNotificationService.start();
            return true;
        } catch (RuntimeException re) {
            logger.error("[GCP] Unable to start new job notification service.", re);
            stopNewJobNotificationService();
            return false;
        }
    }

    private synchronized void stopNewJobNotificationService() {
        if (_newJobsPoll != null) {
            // Interrupts a poll that is running at that moment.
            _newJobsPoll.cancel(true);
            _newJobsPoll = null;
        }
        if (_newJobNotificationService != null) {
            _newJobNotificationService.stop();
            _newJobNotificationService = null;
        }
    }

    /**
     * Returns false for an unknown printer or an empty fetch; a notification can arrive with
     * nothing left to fetch.
     */
    private boolean processAllPendingJobsOnPrinter(String gcpPrinterId) throws ReinitializeException {
        GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpPrinterId);
        if (gcpPrinter == null) {
            logger.warn("[GCP] Notified about new jobs on printer that we don't know about! " +
                        "[gcpPrinterId={},knownGCPPrinters ({})={}]",
                        gcpPrinterId,
                        _printerMap.size(),
                        _printerMap.values());
            return false;
        }

        GcpFetchEntity jobsResponse = fetchNewJobsForPrinter(gcpPrinterId);
        if (jobsResponse.getJobs().isEmpty()) {
            logger.warn("[GCP] Notified about new job on printer, but none found! [gcpPrinterId={}]", gcpPrinterId);
            return false;
        }

        for (GcpJobEntity jre : jobsResponse.getJobs()) {
            logger.debug("[GCP] Fetched new job: {}", jre);
            processPrintJob(gcpPrinter, jre);
        }

        return true;
    }

    private boolean processPrintJob(GcpPrinterWrapper gcpPrinter, GcpJobEntity jre) throws ReinitializeException {
        String gcpJobId = jre.getId();

        SpooledJob spooledJob;
        try {
            SpooledJobManager.CreateJobResult createJobResult = createSpooledJob(gcpPrinter, jre);
            switch (createJobResult.getStatus()) {
                case SUCCESS:
                    spooledJob = createJobResult.getJob().get();
                    break;
                default:
                    // Any non-SUCCESS creation aborts the GCP job without a local job id.
                    flagJobErrored(null, gcpJobId);
                    return false;

            }
        } catch (IOException | RuntimeException e) {
            logger.error("[GCP] Error saving state for new job to disk", e);
            flagJobErrored(null, gcpJobId);
            return false;
        }

        // If we can't change the state of the job to in progress, we shouldn't process the job at all.
        if (controlJob(gcpJobId, JobStateEntity.JobStateEntityType.IN_PROGRESS).getJob() == null) {
            // controlJob yields no job when the call fails or the response holds none. The local
            // job created above is then canceled rather than deleted.
            _spooledJobManager.updateJobStatus(spooledJob.getId(), SpooledJobStatus.CANCELED);
            return false;
        }

        // The PDL file and the ticket are downloaded together. The callback looks each one up by
        // the same URI.
        List<URI> urls = Lists.newArrayList(jre.getFileUrl(), jre.getTicketUrl());

        Map<String, String> additionalHeaders = Maps.newHashMap();
        // The token is captured now. If it has expired by the time the download runs, the
        // resulting 401/403 triggers re-initialization in the callback.
        additionalHeaders.put("Authorization", "OAuth " + getAccessToken());

        _downloadManager.downloadAsync(urls, Lists.newArrayList("application/pdf"), additionalHeaders, new Function<Map<URI, Future<File>>, Void>() {

            @Override
            @Nullable
            public Void apply(@Nullable Map<URI, Future<File>> input) {
                if (input == null) {
                    return null;
                }

                boolean flagJobAsError = false;
                boolean reinitialiseGCP = false;

                try {
                    // get() yields the finished download or throws ExecutionException with the
                    // download's cause. A missing map entry throws NullPointerException, which the
                    // general catch marks as errored.
                    _spooledJobManager.addPdlFileToJob(spooledJob.getId(), input.get(jre.getFileUrl()).get(), MimeTypeUtils.pdfMimeType());
                    _spooledJobManager.addTicketFileToJob(spooledJob.getId(), input.get(jre.getTicketUrl()).get());

                    // PDL and ticket file are downloaded at this point, so can mark the job as renderable.
                    _spooledJobManager.updateJobStatus(spooledJob.getId(), SpooledJobStatus.RENDERABLE);

                    // Counted only after both files are attached and the job is renderable.
                    incrementJobCounter();
                } catch (ExecutionException e) {
                    logger.error("[GCP] Failed to download job [spooledJobId={}]", spooledJob.getId(), e);

                    Throwable cause = e.getCause();
                    if (cause instanceof UniformInterfaceException) {
                        UniformInterfaceException uie = (UniformInterfaceException) cause;
                        ClientResponse cr = uie.getResponse();

                        // 401/403 trigger re-initialization instead of erroring the job; the local
                        // job keeps its current status. Any other HTTP status marks the job
                        // errored locally and on GCP.
                        switch (cr.getClientResponseStatus()) {
                            case UNAUTHORIZED:
                            case FORBIDDEN:
                                logger.debug("[GCP] Cannot authenticate to GCP, reinitialise.");
                                // This would usually indicate that the access token has expired.
                                reinitialiseGCP = true;
                                break;
                            default:
                                logger.debug("[GCP] HTTP error {} downloading job. Mark job as errored.", cr.getClientResponseStatus().getStatusCode());
                                flagJobAsError = true;
                                break;
                        }

                        // Releases the failed response's connection.
                        cr.close();
                    } else if (cause instanceof ClientHandlerException) {
                        ClientHandlerException che = (ClientHandlerException) cause;
                        logger.debug("[GCP] Error connecting to GCP, reinitialise: {}", String.valueOf(che.getCause()));
                        // Connection errors don't flag the job as errored; GCP is re-initialized instead.
                        reinitialiseGCP = true;
                    }
                } catch (Exception ioe) {
                    // Other IO or runtime errors should result in the job being flagged as errored.
                    logger.error("[GCP] Failed to process job [spooledJobId={}]", spooledJob.getId(), ioe);
                    flagJobAsError = true;
                }

                try {
                    if (flagJobAsError) {
                        flagJobErrored(spooledJob.getId(), gcpJobId);
                    }
                    if (reinitialiseGCP) {
                        reinitializeAsync();
                    }
                } catch (ReinitializeException re) {
                    reinitializeAsync();
                }

                return null;
            }

        });

        // Returns true once the download is scheduled, before it completes. Download failures are
        // handled only in the callback.
        return true;
    }

    /**
     * Mark the given PCNG job and the corresponding GCP job as errored.
     */
    private void flagJobErrored(@Nullable String spooledJobId, String gcpJobId) throws ReinitializeException {
        // There is no PCNG job if creating it failed.
        if (spooledJobId != null) {
            _spooledJobManager.updateJobStatus(spooledJobId, SpooledJobStatus.ERRORED);
        }
        controlJob(gcpJobId, JobStateEntity.JobStateEntityType.ABORTED);
    }

    /**
     * @return unique identifier for PCNG, used in holding printer registrations on GCP.
     */
    private String getProxyId() {
        String proxyId = _configManager.getString("gcp.proxy-id");
        // Generated once and persisted, so later calls return the same id. Printers are registered
        // and listed under it: changing or clearing it means /list no longer returns earlier
        // printers, and the next sync re-registers every published printer under the new id.
        if (proxyId.isEmpty()) {
            proxyId = UUID.randomUUID().toString();
            _configManager.setString("gcp.proxy-id", proxyId);

            logger.debug("[GCP] Created a new random UUID for GCP proxy id: {}", proxyId);
        }
        return proxyId;
    }

    private String getAccessToken(OAuthTokenType type) throws ReinitializeException {
        synchronized (this) {
            // The lock covers only the validity check. The refresh request runs outside it, so
            // concurrent callers may each fetch a new token; whichever is stored last is kept.
            if (isCurrentAccessTokenValid(type)) {
                if (type == OAuthTokenType.USER) {
                    return _userAccessToken;
                } else if (type == OAuthTokenType.ROBOT) {
                    return _robotAccessToken;
                }
            }
        }

        // IOExceptions become ReinitializeException. NotOAuthorizedException from the refresh
        // already is one, so it passes through unchanged and callers can still tell them apart.
        TokenRefreshResult response;
        try {
            response = fetchRefreshedAccessToken(type);
        } catch (IOException ioe) {
            logger.error("[GCP] Unable to refresh {} access token.", type, ioe);

            throw new ReinitializeException("Unable to refresh access token " + ioe.getMessage());
        }

        updateOAuthAccessToken(type, response.getAccessToken(), response.getAccessTokenExpiresAt());

        return response.getAccessToken();
    }

    /**
     * Picks the account for the current mode. The email lookup and claim stage one need the user
     * token and call the typed overload directly.
     */
    private String getAccessToken() throws ReinitializeException {
        if (_useRobotAccount.get()) {
            logger.trace("[GCP] Use robot account credentials");
            return getAccessToken(OAuthTokenType.ROBOT);
        } else {
            logger.trace("[GCP] Use user account credentials");
            return getAccessToken(OAuthTokenType.USER);
        }
    }

    private synchronized boolean isCurrentAccessTokenValid(OAuthTokenType type) {
        String accessToken;
        long expirationTime;
        if (type == OAuthTokenType.USER) {
            accessToken = _userAccessToken;
            expirationTime = _userAccessTokenExpirationTime;
        } else if (type == OAuthTokenType.ROBOT) {
            accessToken = _robotAccessToken;
            expirationTime = _robotAccessTokenExpirationTime;
        } else {
            throw new IllegalArgumentException();
        }

        // The token counts as expired 5000 ms early. For example, with an expiry of 1,000,000 ms
        // it is used through 995,000 ms, and from 995,001 ms a refresh is fetched.
        return accessToken != null && System.currentTimeMillis() <= expirationTime - ACCESS_TOKEN_EXPIRATION_REFRESH_THRESHOLD;
    }

    private TokenRefreshResult fetchRefreshedAccessToken(OAuthTokenType type) throws IOException, ReinitializeException {
        Optional<String> refreshToken = getRefreshToken(type);
        if (!refreshToken.isPresent()) {
            throw new NotOAuthorizedException("Missing Google APIs refresh token");
        }

        String clientId = getClientId();
        if (clientId == null) {
            throw new IllegalStateException("Missing Google APIs client id");
        }

        String clientSecret = getApplicationInfo().getGoogleApisClientSecret();
        if (clientSecret == null) {
            throw new IllegalStateException("Missing Google APIs secret");
        }

        MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("refresh_token", refreshToken.get());
        formData.putSingle("client_id", clientId);
        formData.putSingle("client_secret", clientSecret);
        formData.putSingle("grant_type", "refresh_token");

        logger.debug("[GCP] Obtaining new {} access token using refresh token.", type);

        // The time is taken before the request. The computed expiry therefore errs early by the
        // request's duration, never late.
        long timeRequestSent = System.currentTimeMillis();

        Map<String, Object> result;
        try {
            result = postAndReceiveJsonAsMap(GOOGLE_TOKEN_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, null);
        } catch (HTTPException httpe) {
            logger.error("Failed to refresh access token status: " + httpe.getStatusCode(), httpe);
            // A 400 from the token endpoint is treated as a rejected refresh token. In start()
            // this leads to the stored user credentials being cleared; every other HTTP status
            // becomes a retryable IOException.
            if (httpe.getStatusCode() == ClientResponse.Status.BAD_REQUEST.getStatusCode()) {
                throw new NotOAuthorizedException("Received 400/Bad Request when refreshing access token", httpe);
            } else {
                throw new IOException("Could not exchange GCP auth code for tokens", httpe);
            }
        } catch (IOException ioe) {
            throw new IOException("Could not exchange GCP auth code for tokens", ioe);
        }

        String accessToken = (String) result.get("access_token");
        if (StringUtils.isBlank(accessToken)) {
            throw new IOException("GCP auth code exchange response did not contain an access token: " + result);
        }

        // The cast relies on Jackson mapping JSON integers that fit in an int to Integer.
        Integer accessTokenSecondsToExpire = (Integer) result.get("expires_in");
        if (accessTokenSecondsToExpire == null) {
            // Only the field names are included, as the response holds the access token.
            throw new IOException("GCP auth code exchange response did not contain a refresh token: " + result.keySet());
        }

        // Example: sent at 1,000,000 ms with expires_in 3600 gives 1,000,000 + 3,600,000 =
        // 4,600,000 ms. The 1000L keeps the product in long arithmetic, so large expires_in values
        // cannot overflow int.
        long accessTokenExpirationTime = timeRequestSent + (accessTokenSecondsToExpire * 1000L);

        return new TokenRefreshResult(accessToken, accessTokenExpirationTime);
    }

    private Optional<String> getRefreshToken(OAuthTokenType type) {
        final String refreshToken;
        if (type == OAuthTokenType.USER) {
            // An empty stored string counts as no token, which matches how the invalidate method
            // clears it.
            refreshToken = Strings.emptyToNull(_configManager.getLongString("gcp.refresh-token", ""));
        } else if (type == OAuthTokenType.ROBOT) {
            refreshToken = Strings.emptyToNull(_configManager.getLongString("gcp.robot-refresh-token", ""));
        } else {
            throw new IllegalArgumentException();
        }
        return Optional.ofNullable(refreshToken);
    }

    private void updateOAuthCredentials(OAuthTokenType type,
            String refreshToken,
            String accessToken,
            long accessTokenExpirationTime) {
        logger.debug("[GCP] Updating {} OAuth credentials.", type);

        if (type == OAuthTokenType.USER) {
            _configManager.setLongString("gcp.refresh-token", refreshToken);
        } else if (type == OAuthTokenType.ROBOT) {
            _configManager.setLongString("gcp.robot-refresh-token", refreshToken);
        } else {
            throw new IllegalArgumentException();
        }

        updateOAuthAccessToken(type, accessToken, accessTokenExpirationTime);
    }

    private void updateOAuthAccessToken(OAuthTokenType type, String accessToken, long accessTokenExpirationTime) {
        if (type == OAuthTokenType.USER) {
            synchronized (this) {
                _userAccessToken = accessToken;
                _userAccessTokenExpirationTime = accessTokenExpirationTime;
            }
        } else if (type == OAuthTokenType.ROBOT) {
            synchronized (this) {
                _robotAccessToken = accessToken;
                _robotAccessTokenExpirationTime = accessTokenExpirationTime;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void invalidateOAuthCredentials(OAuthTokenType type) {
        if (type == OAuthTokenType.USER) {
            _configManager.setLongString("gcp.refresh-token", "");
            synchronized (this) {
                // The expiry is set to now along with nulling the token, so the validity check
                // fails on both counts.
                _userAccessToken = null;
                _userAccessTokenExpirationTime = System.currentTimeMillis();
            }
        } else if (type == OAuthTokenType.ROBOT) {
            _configManager.setLongString("gcp.robot-refresh-token", "");
            // The JID is cleared along with the robot token, as the robot-mode notification
            // service name is derived from it.
            _configManager.setString("gcp.robot-jid", "");
            synchronized (this) {
                _robotAccessToken = null;
                _robotAccessTokenExpirationTime = System.currentTimeMillis();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private String getRobotJid() {
        return _configManager.getString("gcp.robot-jid");
    }

    private void setRobotJid(String robotJid) {
        _configManager.setString("gcp.robot-jid", robotJid);
    }

    private TokenResult fetchAccessAndRefreshTokens(OAuthTokenType type, String authCode) throws IOException {
        String clientId = getApplicationInfo().getGoogleApisClientId();
        String clientSecret = getApplicationInfo().getGoogleApisClientSecret();
        if (clientId == null || clientSecret == null) {
            throw new IllegalStateException("Missing Google APIs client id or secret");
        }

        final String redirectUri;
        // The token exchange must send the same redirect URI as the authorization request. The
        // user flow uses the one from buildAuthorizationUrl, and robot codes use "oob".
        if (type == OAuthTokenType.USER) {
            redirectUri = OAUTH_REDIRECT_URI_USER;
        } else {
            redirectUri = OAUTH_REDIRECT_URI_ROBOT;
        }

        logger.debug("[GCP] Exchanging {} account OAuth oauthorization code for tokens.", type);

        MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("code", authCode);
        formData.putSingle("client_id", clientId);
        formData.putSingle("client_secret", clientSecret);
        formData.putSingle("redirect_uri", redirectUri);
        formData.putSingle("grant_type", "authorization_code");

        // Only the robot exchange names a scope, and only the cloud print scope.
        if (type == OAuthTokenType.ROBOT) {
            formData.putSingle("scope", GOOGLE_OAUTH_SCOPE_CLOUDPRINT);
        }

        long timeRequestSent = System.currentTimeMillis();

        Map<String, Object> result;
        try {
            // Every failure, NotOAuthorizedException included, becomes IOException, so callers of
            // this method never see an authorization-specific exception.
            result = postAndReceiveJsonAsMap(GOOGLE_TOKEN_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, null);
        } catch (HTTPException | IOException | ReinitializeException httpe) {
            throw new IOException("Could not exchange GCP auth code for tokens", httpe);
        }

        String accessToken = (String) result.get("access_token");
        Integer accessTokenSecondsToExpire = (Integer) result.get("expires_in");
        String refreshToken = (String) result.get("refresh_token");

        if (Strings.isNullOrEmpty(accessToken) || accessTokenSecondsToExpire == null || Strings.isNullOrEmpty(refreshToken)) {
            // Token values are masked so that they don't end up in the logs.
            throw new IOException(String.format("GCP auth code exchange response missing required information " +
                                                "[accessToken=%s,expires_in=%s,refresh_token=%s]",
                                                Strings.isNullOrEmpty(accessToken) ? accessToken : "***",
                                                accessTokenSecondsToExpire,
                                                Strings.isNullOrEmpty(refreshToken) ? refreshToken : "***"));
        }

        // Same arithmetic as the refresh: request time plus expires_in seconds times 1000.
        long accessTokenExpirationTime = timeRequestSent + (accessTokenSecondsToExpire * 1000L);
        return new TokenResult(accessToken, accessTokenExpirationTime, refreshToken);
    }

    /**
     * Issue an HTTP POST request and deserialize the response as JSON into the given POJO class. Data can be sent as either multipart (using
     * FormDataMultiPart) or URLEncoded (using MultivaluedMap), depending upon the content type.
     */
    private <T> T postAndReceiveJsonAsPojo(String url, @Nullable Object requestEntity, @Nullable MediaType requestMediaType,
            @Nullable String accessToken, Class<T> responseClass) throws HTTPException, IOException, ReinitializeException {
        Pair<ClientResponse, String> response = sendAndReceiveJson(url, "POST", requestEntity, requestMediaType, accessToken);
        return getObjectMapper().readValue(response.get1(), responseClass);
    }

    /**
     * Issue an HTTP GET request and deserialize the response as JSON into the given POJO class.
     */
    private <T> T getAndReceiveJsonAsPojo(String url, @Nullable String accessToken, Class<T> responseClass)
            throws HTTPException, IOException, ReinitializeException {
        Pair<ClientResponse, String> response = sendAndReceiveJson(url, "GET", null, null, accessToken);
        return getObjectMapper().readValue(response.get1(), responseClass);
    }

    /**
     * Issue an HTTP POST request and deserialize the response as JSON into a generic map. Data can be sent as either multipart (using FormDataMultiPart)
     * or URLEncoded (using MultivaluedMap), depending upon the content type.
     */
    private Map<String, Object> postAndReceiveJsonAsMap(String url, @Nullable Object requestEntity, @Nullable MediaType requestMediaType,
            @Nullable String accessToken)
                    throws HTTPException, IOException, ReinitializeException {
        Pair<ClientResponse, String> response = sendAndReceiveJson(url, "POST", requestEntity, requestMediaType, accessToken);
        try {
            // Parse failures become IOException so the token callers treat them as retryable.
            Map<String, Object> result = getObjectMapper().readValue(response.get1(), new TypeReference<Map<String, Object>>() {
            });
            return result;
        } catch (Exception e) {
            logger.error("[GCP] Unable to parse response as JSON object", e);
            throw new IOException("Unable to parse response as JSON object", e);
        }
    }

    /**
     * Issue an HTTP request and return the ClientResponse and the response entity as a String. Data can be sent as either multipart (using
     * FormDataMultiPart) or URLEncoded (using MultivaluedMap), depending upon the content type. The access token is used as the authorization header if
     * non-null.
     */
    private Pair<ClientResponse, String> sendAndReceiveJson(String url, String method, @Nullable Object requestEntity,
            @Nullable MediaType requestMediaType, @Nullable String accessToken)
            throws ReinitializeException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException urise) {
            throw new RuntimeException("Invalid URL: " + url);
        }

        // Every request, including those to the OAuth token endpoint, carries the proxy id header.
        // The first call may create and persist that id.
        WebResource.Builder responseBuilder = getHttpClient().resource(uri)
                .accept(MediaType.APPLICATION_JSON_TYPE)
                .header("X-CloudPrint-Proxy", getProxyId());

        // Sent as "Authorization: OAuth <token>". Anonymous registration, stage two of the claim
        // and the token endpoint pass null and send no header.
        if (accessToken != null) {
            responseBuilder = responseBuilder.header("Authorization", "OAuth " + accessToken);
        }

        if (requestEntity != null) {
            responseBuilder = responseBuilder.entity(requestEntity, requestMediaType);
        }

        ClientResponse response;
        try {
            response = responseBuilder.method(method, ClientResponse.class);
        } catch (ClientHandlerException ex) {
            // Only an unknown host is turned into a re-initialization request. Other connection
            // failures propagate as the unchecked ClientHandlerException.
            if (ex.getCause() instanceof UnknownHostException) {
                logger.debug("[GCP] Unknown host");

                throw new ReinitializeException("Unknown host", ex);
            } else {
                throw ex;
            }
        }

        // The body is read into a string before the status is checked. The JSON helpers parse this
        // string, not the response stream.
        String responseEntityAsString = response.getEntity(String.class);

        // Check the response code: 401/403 mean we are not authorized, other non-2xx codes are reported as HTTP errors.
        ClientResponse.Status clientResponseStatus = response.getClientResponseStatus();
        if (clientResponseStatus.getFamily() != Response.Status.Family.SUCCESSFUL) {
            logger.debug("[GCP] Non-2xx response: {}", response);
            switch (clientResponseStatus) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                    // 401 and 403 mean the token or account was rejected. The message holds only
                    // the status code and URL, never the token.
                    throw new NotOAuthorizedException(String.format("Received %d response from %s", clientResponseStatus.getStatusCode(), url));
                default:
                    // HTTPException is unchecked and carries the status code.
                    // fetchRefreshedAccessToken reads that code to single out 400.
                    throw new HTTPException(response.getStatus());
            }
        }

        return Pair.from(response, responseEntityAsString);
    }

    private synchronized Client getHttpClient() {
        if (_httpClient == null) {
            ClientConfig clientConfig = new DefaultClientConfig();

            // Enable POJO mapping from HTTP entities to classes. These mappings rely on the Jackson ObjectMapper to (de)serialise.
            clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

            // Use our own ObjectMapper for JSON mapping.
            JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();
            // Shares the lazily created mapper, so both are built under this monitor.
            jacksonProvider.setMapper(getObjectMapper());
            clientConfig.getSingletons().add(jacksonProvider);

            Client client = Client.create(clientConfig);
            // Both timeouts are in milliseconds: 60000 is 60 s.
            client.setConnectTimeout(HTTP_TIMEOUT);
            client.setReadTimeout(HTTP_TIMEOUT);

            // Add some client debugging, if trace enabled.
            client.addFilter(new LoggingFilter());

            _httpClient = client;
        }
        return _httpClient;
    }

    /**
     * Lazily initializes the Jackson ObjectMapper for (de)serialising between POJOs and JSON.
     */
    private synchronized ObjectMapper getObjectMapper() {
        if (_jsonDeserializer == null) {
            ObjectMapper om = new ObjectMapper();
            // Fields Google adds to its responses are ignored instead of failing deserialisation.
            om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Null fields, such as an absent device_action_cause, are left out of request JSON.
            om.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

            _jsonDeserializer = om;
        }
        return _jsonDeserializer;
    }

    /**
     * Create the new job spooled job locally, based upon the received job from Google Cloud Print
     *
     * @return the result of creating the job, containing the new spooled job if the creation was successful.
     */
    private SpooledJobManager.CreateJobResult createSpooledJob(GcpPrinterWrapper gcpPrinter, GcpJobEntity jre) throws IOException {
        String email = jre.getOwnerId();

        // First attempt to find an existing user with the given email address.
        User user = _userManager.getUserByEmail(email);

        // If the user was not found and a global email address suffix is configured, look up the user by the part of
        // the email address before the "@" when the domain matches the suffix's domain.
        String emailSuffix = StringUtils.trimToNull(NotificationUtils.getGlobalEmailAddressSuffix(_configManager));
        boolean suffixEnabled = StringUtils.isNotBlank(emailSuffix);
        if (user == null && suffixEnabled) {
            String emailAddressParts[] = email.split("@");
            if (emailAddressParts[1].equalsIgnoreCase(emailSuffix.split("@")[1])) {
                user = _userManager.getUser(emailAddressParts[0]);
            }
        }

        // With no matching user, the job is created with a null username.
        String username = (user == null) ? null : user.getUserName();

        String externalId = jre.getId();
        String printServerName = gcpPrinter.getPrintServerName();
        String printServerRemoteAddress = gcpPrinter.getPrintServerRemoteAddress();
        String printQueueName = gcpPrinter.getPrintQueueName();

        String title = jre.getTitle();

        final SpooledJobManager.CreateJobResult result = _spooledJobManager.createJob(SpooledJobOrigin.GOOGLE_CLOUD_PRINT,
                email,
                externalId,
                printServerName,
                printServerRemoteAddress,
                printQueueName,
                username,
                title);
        return result;
    }

    private JobStateEntity.JobStateEntityType spooledJobStatusToGcpJobStatus(SpooledJobStatus spooledJobStatus) {
        switch (spooledJobStatus) {
            case SPOOLING:
            case SPOOLED:
            case RENDERABLE:
            case RENDERING:
            case RENDERED:
            case HELD:
                return JobStateEntity.JobStateEntityType.IN_PROGRESS;
            case PRINTED:
                return JobStateEntity.JobStateEntityType.DONE;
            case CANCELED:
            case ERRORED:
            case DOES_NOT_EXIST:
                return JobStateEntity.JobStateEntityType.ABORTED;
            default:
                // Any spooled status added later must be mapped here, otherwise status updates and
                // job sync throw.
                throw new IllegalArgumentException("Unexpected spooled job status: " + spooledJobStatus);
        }
    }

    /**
     * Disables GCP on the given printer, removing the printer from the GCP printer map and updating the local
     * printer database entry.
     */
    private void disableGcpOnPrinter(String gcpPrinterId) {
        _transactionHelper.runInNewTransaction((Runnable) () -> {
            // The printer is removed from the map first, so isPrinterPublished is false even if no
            // local printer matches.
            GcpPrinterWrapper gcpPrinter = _printerMap.remove(gcpPrinterId);
            if (gcpPrinter == null) {
                logger.debug("[GCP] Couldn't disable GCP on printer (unknown). [gcpPrinterId={}]", gcpPrinterId);
                return;
            }

            // Looked up by server and queue name, since the wrapper holds no local printer id.
            Printer printer = _printerDao.getPrinter(gcpPrinter.getPrintServerName(), gcpPrinter.getPrintQueueName());
            if (printer == null) {
                logger.debug("[GCP] Couldn't disable GCP on printer (unknown). [printer={}\\{},gcpPrinterId={}]",
                        gcpPrinter.getPrintServerName(), gcpPrinter.getPrintQueueName(), gcpPrinterId);
                return;
            }

            logger.debug("[GCP] Disabling GCP on printer. [printer={},gcpPrinerId={}]", printer.getDisplayName(), gcpPrinterId);
            printer.setGcpEnabled(false);
            printer.setGcpPrinterId("");
        });
    }

    /**
     * Synchronized because the count is read and then written back. Concurrent downloads would
     * otherwise lose increments within this instance.
     */
    private synchronized void incrementJobCounter() {
        int jobCount = _configManager.getInteger("gcp.job-count", 0);
        _configManager.setInteger("gcp.job-count", jobCount + 1);
    }

    protected enum OAuthTokenType {USER, ROBOT}

    private ApplicationInfo getApplicationInfo() {
        return ApplicationInfo.getInstance();
    }

    @Autowired
    public void setApplicationLogManager(ApplicationLogManager appLogManager) {
        _appLogManager = appLogManager;
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    @Autowired
    public void setDownloadManager(DownloadManager downloadManager) {
        _downloadManager = downloadManager;
    }

    @Autowired
    public void setPrinterDAO(PrinterDAO printerDao) {
        _printerDao = printerDao;
    }

    @Autowired
    public void setSpooledJobManager(SpooledJobManager sjm) {
        _spooledJobManager = sjm;
    }

    @Autowired
    public void setTransactionHelper(TransactionHelper transactionHelper) {
        _transactionHelper = transactionHelper;
    }

    @Autowired
    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    @Autowired
    public void setSessionManager(SessionManager sessionManager) {
        _sessionManager = sessionManager;
    }

    @Autowired
    public void setCreditUtilities(CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }

    protected static class SyncPrintersResult {
        /**
         * Shared by all failures; its empty set cannot be modified.
         */
        static final SyncPrintersResult FAIL = new SyncPrintersResult(false, Collections.emptySet());

        private final boolean _success;
        private final Set<String> _gcpPrinterIdsWithNewJobs;

        SyncPrintersResult(boolean success, Set<String> gcpPrinterIdsWithNewJobs) {
            _success = success;
            _gcpPrinterIdsWithNewJobs = gcpPrinterIdsWithNewJobs;
        }

        public boolean isSuccess() {
            return _success;
        }

        Set<String> getGcpPrinterIdsWithNewJobs() {
            return _gcpPrinterIdsWithNewJobs;
        }
    }

    protected static class GcpUserInfoEntity {
        @Nullable
        private String _email;

        @Nullable
        public String getEmail() {
            return _email;
        }

        public void setEmail(String email) {
            _email = email;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpSuccessAndMessageEntity {
        private boolean _success;

        @Nullable
        private String _message;

        public boolean isSuccess() {
            return _success;
        }

        public void setSuccess(boolean success) {
            _success = success;
        }

        @Nullable
        public String getMessage() {
            return _message;
        }

        public void setMessage(String message) {
            _message = message;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpListEntity extends GcpSuccessAndMessageEntity {
        private List<GcpPrinterEntity> _printers = Collections.emptyList();

        public List<GcpPrinterEntity> getPrinters() {
            return _printers;
        }

        public void setPrinters(List<GcpPrinterEntity> printers) {
            _printers = printers;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpPrinterEntity {
        @Nullable
        private String id;
        @Nullable
        private String name;
        @Nullable
        private String defaultDisplayName;
        @Nullable
        private String description;
        @Nullable
        private String proxy;
        @Nullable
        private String capsHash;
        @Nullable
        private List<String> tags;
        @Nullable
        private Integer queuedJobsCount;

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public String getName() {
            return name;
        }

        @Nullable
        public String getDefaultDisplayName() {
            return defaultDisplayName;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getProxy() {
            return proxy;
        }

        @Nullable
        public String getCapsHash() {
            return capsHash;
        }

        @Nullable
        public List<String> getTags() {
            return tags;
        }

        @Nullable
        public Integer getQueuedJobsCount() {
            return queuedJobsCount;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpPrinterUpdateEntity {
        @Nullable
        private String printerId;
        @Nullable
        private String printer;
        @Nullable
        private String defaultDisplayName;
        @Nullable
        private File capabilitiesFile;
        @Nullable
        private File defaultsFile;
        @Nullable
        private String description;
        @Nullable
        private String capsHash;
        @Nullable
        private List<String> tags;
        @Nullable
        private List<String> removeTags;

        @Nullable
        public String getPrinterId() {
            return printerId;
        }

        @Nullable
        public String getPrinter() {
            return printer;
        }

        @Nullable
        public String getDefaultDisplayName() {
            return defaultDisplayName;
        }

        @Nullable
        public File getCapabilitiesFile() {
            return capabilitiesFile;
        }

        @Nullable
        public File getDefaultsFile() {
            return defaultsFile;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getCapsHash() {
            return capsHash;
        }

        @Nullable
        public List<String> getTags() {
            return tags;
        }

        @Nullable
        public List<String> getRemoveTags() {
            return removeTags;
        }

        /**
         * Any non-null field counts as a change, including an empty tag list.
         */
        boolean isAnythingPopulated() {
            return printerId != null || printer != null || defaultDisplayName != null || capabilitiesFile != null ||
                    defaultsFile != null || description != null || capsHash != null || tags != null || removeTags != null;
        }

        /**
         * Only populated fields are sent. Each tag and remove_tag entry becomes a repeated form
         * field.
         */
        FormDataMultiPart toFormDataMultiPart() {
            FormDataMultiPart formData = new FormDataMultiPart();

            if (printerId != null) {
                formData.field("printerid", printerId);
            }
            if (printer != null) {
                formData.field("printer", printer);
            }
            if (defaultDisplayName != null) {
                formData.field("default_display_name", defaultDisplayName);
            }
            if (capabilitiesFile != null) {
                formData.bodyPart(new FileDataBodyPart("capabilities", capabilitiesFile));
            }
            if (defaultsFile != null) {
                formData.bodyPart(new FileDataBodyPart("defaults", defaultsFile));
            }
            if (description != null) {
                formData.field("description", description);
            }
            if (capsHash != null) {
                formData.field("capsHash", capsHash);
            }
            if (tags != null) {
                for (String tag : tags) {
                    formData.field("tag", tag);
                }
            }
            if (removeTags != null) {
                for (String tag : removeTags) {
                    formData.field("remove_tag", tag);
                }
            }

            return formData;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpPrinterUpdateResponse extends GcpSuccessAndMessageEntity {
        @Nullable
        private GcpPrinterEntity _printer;

        @Nullable
        public GcpPrinterEntity getPrinter() {
            return _printer;
        }

        public void setPrinter(GcpPrinterEntity printer) {
            _printer = printer;
        }
    }

    protected static class GcpRegisterEntity extends GcpSuccessAndMessageEntity {
        private List<GcpPrinterEntity> printers = Collections.emptyList();

        @Nullable
        @JsonProperty("automated_invite_url")
        private String automatedInviteUrl;

        @Nullable
        @JsonProperty("polling_url")
        private String pollingUrl;

        @Nullable
        private Integer errorCode;

        public List<GcpPrinterEntity> getPrinters() {
            return printers;
        }

        @Nullable
        public String getAutomatedInviteUrl() {
            return automatedInviteUrl;
        }

        @Nullable
        public String getPollingUrl() {
            return pollingUrl;
        }

        @Nullable
        public Integer getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * Not a GcpSuccessAndMessageEntity: it has its own success flag and no message.
     */
    protected static class GcpPollingUrlResponseEntity {
        private boolean success;

        @Nullable
        @JsonProperty("xmpp_jid")
        private String xmppJid;

        @Nullable
        @JsonProperty("authorization_code")
        private String authorizationCode;

        public boolean isSuccess() {
            return success;
        }

        @Nullable
        public String getXmppJid() {
            return xmppJid;
        }

        @Nullable
        public String getAuthorizationCode() {
            return authorizationCode;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpFetchEntity extends GcpSuccessAndMessageEntity {
        /**
         * Defaults to an empty list, so unsuccessful responses can be iterated safely.
         */
        private List<GcpJobEntity> _jobs = Collections.emptyList();

        public List<GcpJobEntity> getJobs() {
            return _jobs;
        }

        public void setJobs(List<GcpJobEntity> jobs) {
            _jobs = jobs;
        }
    }

    /**
     * Status is used to take only QUEUED jobs when polling.
     */
    protected static class GcpJobEntity {
        public enum Status {QUEUED, IN_PROGRESS, DONE, ERROR}

        @Nullable
        private String id;

        @Nullable
        private String title;

        @Nullable
        private Status status;

        @Nullable
        private URI fileUrl;

        @Nullable
        private URI ticketUrl;

        @Nullable
        private String ownerId;

        @JsonProperty("printerid")
        @Nullable
        private String printerId;

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public Status getStatus() {
            return status;
        }

        @Nullable
        public URI getFileUrl() {
            return fileUrl;
        }

        @Nullable
        public URI getTicketUrl() {
            return ticketUrl;
        }

        @Nullable
        public String getOwnerId() {
            return ownerId;
        }

        @Nullable
        public String getPrinterId() {
            return printerId;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class GcpControlEntity extends GcpSuccessAndMessageEntity {
        @Nullable
        private GcpJobEntity _job;

        @Nullable
        public GcpJobEntity getJob() {
            return _job;
        }

        public void setJob(GcpJobEntity job) {
            _job = job;
        }
    }

    protected static class GcpPrinterWrapper {

        private final String _printServerName;
        private final String _printQueueName;
        private final String _serverRemoteAddress;

        private final GcpPrinterEntity _gcpPrinter;

        GcpPrinterWrapper(String printServerName, String printQueueName, String serverRemoteAddress, GcpPrinterEntity gcpPrinter) {
            _printServerName = printServerName;
            _printQueueName = printQueueName;
            _serverRemoteAddress = serverRemoteAddress;
            _gcpPrinter = gcpPrinter;
        }

        String getPrintServerName() {
            return _printServerName;
        }

        String getPrintQueueName() {
            return _printQueueName;
        }

        String getPrintServerRemoteAddress() {
            return _serverRemoteAddress;
        }

        GcpPrinterEntity getGcpPrinter() {
            return _gcpPrinter;
        }

        /**
         * The wrapper is immutable; a new GCP entity gives a new wrapper with the same local
         * fields.
         */
        public GcpPrinterWrapper build(GcpPrinterEntity newGcpPrinter) {
            return new GcpPrinterWrapper(_printServerName, _printQueueName, _serverRemoteAddress, newGcpPrinter);
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    protected static class PrintJobStateDiffEntity {
        public static class JobStateEntity {

            public static class JobStateDeviceActionCause {
                public enum JobStateDeviceActionCauseErrorCode {DOWNLOAD_FAILURE, INVALID_TICKET, PRINT_FAILURE, OTHER}

                private final JobStateDeviceActionCauseErrorCode _errorCode;

                JobStateDeviceActionCause(JobStateDeviceActionCauseErrorCode errorCode) {
                    _errorCode = errorCode;
                }

                @JsonProperty("error_code")
                public JobStateDeviceActionCauseErrorCode getErrorCode() {
                    return _errorCode;
                }
            }

            public enum JobStateEntityType {
                /**
                 * DONE and ABORTED are final. Once a job's GCP status is final,
                 * handleSpooledJobStatusUpdate sends Google no further changes.
                 */
                QUEUED(false), IN_PROGRESS(false), STOPPED(false), DONE(true), ABORTED(true);

                private final boolean _final;

                JobStateEntityType(boolean isFinal) {
                    _final = isFinal;
                }

                /**
                 * Is this job state type a final state?
                 *
                 * @return true if the job state is DONE or ABORTED, false otherwise.
                 */
                public boolean isFinal() {
                    return _final;
                }

            }

            private final JobStateEntityType _type;

            @Nullable
            private final JobStateDeviceActionCause _deviceActionCause;

            JobStateEntity(JobStateEntityType type, @Nullable JobStateDeviceActionCause deviceActionCause) {
                _type = type;
                _deviceActionCause = deviceActionCause;
            }

            public JobStateEntityType getType() {
                return _type;
            }

            @Nullable
            @JsonProperty("device_action_cause")
            public JobStateDeviceActionCause getDeviceActionCause() {
                return _deviceActionCause;
            }
        }

        private final JobStateEntity _state;

        PrintJobStateDiffEntity(JobStateEntity state) {
            _state = state;
        }

        public JobStateEntity getState() {
            return _state;
        }
    }

    /**
     * The expiry is an absolute time in epoch milliseconds, not a duration.
     */
    protected static class TokenResult {
        private final String _accessToken;
        private final long _accessTokenExpiresAt;
        private final String _refreshToken;

        TokenResult(String accessToken, long accessTokenExpiresAt, String refreshToken) {
            _accessToken = accessToken;
            _accessTokenExpiresAt = accessTokenExpiresAt;
            _refreshToken = refreshToken;
        }

        String getAccessToken() {
            return _accessToken;
        }

        long getAccessTokenExpiresAt() {
            return _accessTokenExpiresAt;
        }

        String getRefreshToken() {
            return _refreshToken;
        }
    }

    protected static class TokenRefreshResult {
        private final String _accessToken;
        private final long _accessTokenExpiresAt;

        TokenRefreshResult(String accessToken, long accessTokenExpiresAt) {
            _accessToken = accessToken;
            _accessTokenExpiresAt = accessTokenExpiresAt;
        }

        String getAccessToken() {
            return _accessToken;
        }

        long getAccessTokenExpiresAt() {
            return _accessTokenExpiresAt;
        }
    }

    /**
     * Checked, so each call site decides how to answer; most call reinitializeAsync.
     */
    public static class ReinitializeException extends Exception {
        ReinitializeException(String message) {
            super(message);
        }

        ReinitializeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Subclass of ReinitializeException, so catch blocks must list it first. A catch of
     * ReinitializeException alone also swallows authorization failures.
     */
    protected static class NotOAuthorizedException extends ReinitializeException {
        NotOAuthorizedException(String message) {
            super(message);
        }

        NotOAuthorizedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Logs HTTP requests and responses through the java.util.logging logger of this class, but only when TRACE is enabled on the SLF4J logger.
     */
    protected static class LoggingFilter extends com.sun.jersey.api.client.filter.LoggingFilter {
        LoggingFilter() {
            super(java.util.logging.Logger.getLogger(LOGGER_NAME));
        }

        /**
         * Perform the logging only if trace is enabled via the given SLF4J logger. Otherwise, pass the request straight on.
         */
        @Override
        public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
            // The filter is always installed; request and response logging happens only when TRACE
            // is enabled on the SLF4J logger.
            if (logger.isTraceEnabled()) {
                return super.handle(request);
            } else {
                return getNext().handle(request);
            }
        }
    }
}
