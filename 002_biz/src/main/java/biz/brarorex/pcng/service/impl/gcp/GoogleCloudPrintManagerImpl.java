/*
 * Connects local printers to Google Cloud Print (GCP) and turns jobs queued there into local
 * spooled jobs, reporting their progress back. An administrator's OAuth authorization code yields
 * a user refresh token; start() then loops, pausing between attempts, until tokens check out,
 * local printers are reconciled with GCP's list, a new-job notification service (or, without a
 * robot account, a fixed-rate poll) is running, and queued jobs are synced. Incoming jobs pass
 * through processPrintJob: a spooled job is created, GCP is told IN_PROGRESS, and the PDF and
 * ticket are downloaded asynchronously before the job becomes RENDERABLE. Local status changes
 * arrive on the event bus and go back through the control endpoint. A ReinitializeException is
 * usually answered with reinitializeAsync, which wakes a running start() loop or runs stop() then
 * start() on a daemon thread.
 */
package biz.brarorex.pcng.service.impl.gcp;

import static biz.brarorex.pcng.util.concurrent.Runnables.startInDaemonThread;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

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
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpControlEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpFetchEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpJobEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpJobsEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpListEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpPollingUrlResponseEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpPrinterWrapper;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpRegisterEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.GcpSuccessAndMessageEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.PrintJobStateDiffEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.PrintJobStateDiffEntity.JobStateEntity;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.PrintJobStateDiffEntity.JobStateEntity.JobStateDeviceActionCause;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.PrintJobStateDiffEntity.JobStateEntity.JobStateEntityType;
import biz.brarorex.pcng.service.impl.gcp.GcpApi.SyncPrintersResult;
import biz.brarorex.pcng.service.network.JerseyProxyableHttpClient;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.SuccessAndMessageResponse;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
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
import java.util.HashSet;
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

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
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

@Service("googleCloudPrintManager")
@Transactional
public class GoogleCloudPrintManagerImpl implements GoogleCloudPrintManager
{
    /**
     * One category name is shared by the log4j and java.util.logging loggers, so the static block
     * can set both to INFO for this class alone.
     */
    private static final String LOGGER_NAME = GoogleCloudPrintManagerImpl.class.getName();

    private static final Logger LOG4J_LOGGER = Logger.getLogger(LOGGER_NAME);

    /**
     * Handed to the Jersey LoggingFilter superclass, which writes full request and response traces
     * to it when trace logging is on.
     */
    private static final java.util.logging.Logger JAVA_LOGGER = java.util.logging.Logger.getLogger(LOGGER_NAME);

    /**
     * Used for every message this class writes; LoggingFilter also checks its trace level to
     * choose between full Jersey tracing and a short response log.
     */
    protected static final org.slf4j.Logger logger = LoggerFactory.getLogger(GoogleCloudPrintManagerImpl.class);

    /**
     * Prefix of the tag that carries the server build id; registration sends prefix plus build id,
     * and updatePrinterIfRequired compares against it and asks GCP to remove any tag starting with
     * it.
     */
    private static final String TAG_PAPERCUT_BUILD = "pc_server_build=";

    private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/auth";

    static final String GOOGLE_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

    /**
     * Out-of-band redirect value for the administrator's account; buildAuthorizationUrl and the
     * USER code exchange in fetchAccessAndRefreshTokens both send it, and the token endpoint
     * requires the two to match.
     */
    private static final String OAUTH_REDIRECT_URI_USER = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * The OAuth "redirect" URI for a robot account uses a different format to the value for a user account.
     */
    private static final String OAUTH_REDIRECT_URI_ROBOT = "oob";

    static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo";

    /**
     * Every GCP endpoint constant below is this base plus a path, so changing it moves all calls
     * together.
     */
    static final String GCP_BASE_URL = "https://www.google.com/cloudprint";

    static final String GCP_CONTROL_URL = GCP_BASE_URL + "/control";

    static final String GCP_DELETE_URL = GCP_BASE_URL + "/delete";

    static final String GCP_FETCH_URL = GCP_BASE_URL + "/fetch";

    static final String GCP_LIST_URL = GCP_BASE_URL + "/list";

    static final String GCP_REGISTER_URL = GCP_BASE_URL + "/register";

    static final String GCP_UPDATE_URL = GCP_BASE_URL + "/update";

    static final String GCP_JOBS_URL = GCP_BASE_URL + "/jobs";

    private static final String GOOGLE_OAUTH_SCOPE_CLOUDPRINT = "https://www.googleapis.com/auth/cloudprint";

    private static final String GOOGLE_OAUTH_SCOPE_USER_EMAIL = "https://www.googleapis.com/auth/userinfo.email";

    /**
     * Milliseconds of margin before a token's recorded expiry. A token stored with expiry E counts
     * as valid only while now is at or before E minus 5,000, so a token expiring at 100,000 ms is
     * refreshed from 95,001 ms onward.
     */
    private static final long ACCESS_TOKEN_EXPIRATION_REFRESH_THRESHOLD = 5_000;

    /**
     * Pause between start() attempts after the first; reinitializeAsync can cut it short by
     * notifying INITIALIZATION_WAIT_OBJECT.
     */
    private static final long INITIALIZATION_WAIT_AFTER_FAILURE_MS = 10_000;

    /**
     * Monitor shared by waitForReinit, which waits on it, and reinitializeAsync, which notifies it
     * to start the next attempt at once.
     */
    private static final Object INITIALIZATION_WAIT_OBJECT = new Object();

    /**
     * Interval of the legacy-mode poll in checkForNewJobs; the first run also waits this long
     * after scheduling.
     */
    private static final int NEW_JOBS_POLL_SECONDS = 60;

    /**
     * Together with the retry interval this bounds the stage-two claim loop: five attempts with a
     * 5,000 ms sleep before each of the last four, so about 20 seconds of sleeping before giving
     * up.
     */
    private static final int MAX_PRINTER_CLAIM_ATTEMPTS  = 5;

    private static final int PRINTER_CLAIM_RETRY_INTERVAL_MSEC  = 5_000;



    private final ApplicationLogManager _appLogManager;

    private final ConfigManager _configManager;

    private final DownloadManager _downloadManager;

    private final PrinterDAO _printerDao;

    private final SpooledJobManager _spooledJobManager;

    private final SessionManager _sessionManager;

    private final TransactionHelper _transactionHelper;

    private final UserManager _userManager;
    private final CreditUtilities _creditUtilities;
    private final NetworkSettings networkSettings;

    /**
     * GCP job ids currently being handled. processPrintJob adds an id and skips the job if it is
     * already present, so a notification, a poll and a sync reaching the same job start it once;
     * controlJob and syncJobs remove ids. Synchronized because handlers run on separate daemon and
     * scheduler threads.
     */
    private final Set<String> jobsInProgress = Collections.synchronizedSet(new HashSet<>());

    /**
     * Only stores collaborators; nothing contacts GCP until start() or authorize() runs.
     */
    @Autowired
    public GoogleCloudPrintManagerImpl(ApplicationLogManager appLogManager, ConfigManager configManager,
            DownloadManager downloadManager, PrinterDAO printerDao, SpooledJobManager spooledJobManager,
            SessionManager sessionManager, TransactionHelper transactionHelper, UserManager userManager,
            CreditUtilities creditUtilities, NetworkSettings networkSettings)
    {
        this._appLogManager = appLogManager;
        this._configManager = configManager;
        this._downloadManager = downloadManager;
        this._printerDao = printerDao;
        this._spooledJobManager = spooledJobManager;
        this._sessionManager = sessionManager;
        this._transactionHelper = transactionHelper;
        this._userManager = userManager;
        this._creditUtilities = creditUtilities;
        this.networkSettings = networkSettings;
    }

    /**
     * True means requests use robot-account tokens and new jobs arrive through notifications;
     * false is legacy mode, using the user token and polling. canInitCurrentSettings sets it on
     * each initialization attempt, and getAccessToken() reads it on every request.
     */
    private final AtomicBoolean _useRobotAccount = new AtomicBoolean(true);


    /**
     * Set by compareAndSet at the top of start() so at most one initialization loop runs; cleared
     * in its finally block. reinitializeAsync reads it to choose between waking that loop and
     * starting a new one.
     */
    private final AtomicBoolean _initializing = new AtomicBoolean();


    /**
     * Set when initialization completes, including the early finish with no published printers;
     * cleared by stop(). getStatus reports INITIALIZING and the job-status handler ignores events
     * while it is false.
     */
    private final AtomicBoolean _initialized = new AtomicBoolean();

    /**
     * A single thread, so runs of the legacy poll never overlap one another.
     */
    private final ScheduledExecutorService _newJobsPollService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("gcp-job-poll-%d")
                    .build());

    /**
     * Handle of the legacy poll; non-null only between startNewJobNotificationService in legacy
     * mode and stopNewJobNotificationService, which cancels it.
     */
    @Nullable
    @GuardedBy("this")
    private ScheduledFuture<?> _newJobsPoll;

    /**
     * Cached user access token, read together with its expiry under this object's lock; null
     * forces getAccessToken to refresh.
     */
    @Nullable
    @GuardedBy("this")
    private String _userAccessToken;

    /**
     * Cached robot access token, following the same null-means-refresh rule as the user token.
     */
    @Nullable
    @GuardedBy("this")
    private String _robotAccessToken;

    /**
     * When the OAuth access token for the (administrator's) user GCP account
     * expires.
     */
    @GuardedBy("this")
    private long _userAccessTokenExpirationTime;

    /**
     * Epoch milliseconds after which, less the refresh threshold, the robot token is treated as
     * expired.
     */
    @GuardedBy("this")
    private long _robotAccessTokenExpirationTime;

    /**
     * Registered GCP printers by GCP printer id, together with the print server
     * and print queue each one maps to.
     */
    private final Map<String, GcpApi.GcpPrinterWrapper> _printerMap =
            Maps.newConcurrentMap();

    /**
     * The HTTP client used to communicate with the GCP web API. It's configured
     * with support for Jackson JSON serialization.
     */
    @Nullable
    @GuardedBy("this")
    private Client _httpClient;

    /**
     * The JSON deserializer used when parsing GCP responses.
     */
    @Nullable
    @GuardedBy("this")
    private ObjectMapper _jsonDeserializer;

    /**
     * Email address of the administrator's account, fetched once from the user-info endpoint and
     * cleared by stop(). In legacy mode its domain names the notification service.
     */
    @GuardedBy("this")
    @Nullable
    private String _authorizedEmailAddress;

    /**
     * Created and started by startNewJobNotificationService and stopped and cleared by
     * stopNewJobNotificationService; the lock on this object guards both.
     */
    @GuardedBy("this")
    @Nullable
    private GcpNotificationService _newJobNotificationService;

    /**
     * Runs once at class load, fixing both loggers at INFO whatever the global logging
     * configuration says.
     */
    static
    {
        LOG4J_LOGGER.setLevel(Level.INFO);
        JAVA_LOGGER.setLevel(java.util.logging.Level.INFO);
    }

    /**
     * Checks run in a fixed order and the first that fails decides the result. For example, with
     * credentials present and GCP enabled but no stored refresh token, the answer is
     * NOT_AUTHORIZED even if the initialized flag is still true.
     */
    @Override
    public GcpManagerStatus getStatus()
    {
        // A blank client id or secret means the application has no Google API credentials, so GCP
        // cannot be offered at all.
        final String clientId = getApplicationInfo().getGoogleApisClientId();
        final String clientSecret = getApplicationInfo().getGoogleApisClientSecret();
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret)) {
            return GcpManagerStatus.NOT_AVAILABLE;
        }

        if (!_configManager.getBoolean("gcp.enabled")) {
            return GcpManagerStatus.NOT_ENABLED;
        }

        // Presence of the refresh token in config, not a live check, decides authorization here.
        final Optional<String> refreshToken = getRefreshToken(OAuthTokenType.USER);
        if (!refreshToken.isPresent()) {
            return GcpManagerStatus.NOT_AUTHORIZED;
        }

        if (!_initialized.get()) {
            return GcpManagerStatus.INITIALIZING;
        }

        return GcpManagerStatus.RUNNING;
    }

    /**
     * Does nothing when the requested state already holds. When disabling, printers are
     * unpublished before stop() and before the credentials are wiped, because each unregister call
     * needs a valid access token.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        final boolean currentlyEnabled = _configManager.getBoolean("gcp.enabled", false);
        if (enabled == currentlyEnabled) {
            return;
        }

        _configManager.setBoolean("gcp.enabled", enabled);


        // Null for system sessions, and the app-log entries below then carry a null user.
        String username = getCurrentUsername() ;
        if (enabled) {
            logger.info("[GCP] Enabling Google Cloud Print.");

            _appLogManager.logInfo(this.getClass(), "GoogleCloudPrintManager.enabled", username);
        } else {
            logger.info("[GCP] Disabling Google Cloud Print.");

            _appLogManager.logInfo(this.getClass(), "GoogleCloudPrintManager.disabled", username);


            // Resets the job-seen flag and the setup-complete flag so that enabling again starts
            // from a fresh state.
            _configManager.setBoolean("gcp.job-seen", false);
            setSetupComplete(false);
            unregisterAllPrinters(username);
            stop();

            // Both refresh tokens and both cached access tokens are wiped, so re-enabling requires
            // a new authorize() call.
            invalidateOAuthCredentials(OAuthTokenType.USER);
            invalidateOAuthCredentials(OAuthTokenType.ROBOT);
        }
    }

    @Override
    public boolean isSetupComplete()
    {
        return _configManager.getBoolean("gcp.setup-complete", false);
    }

    @Override
    public void setSetupComplete(boolean setupComplete)
    {
        // Only the dismissal is logged; clearing the flag is silent.
        if (setupComplete) {
            logger.info("[GCP] Dismissing Google Cloud Print setup steps.");
        }
        _configManager.setBoolean("gcp.setup-complete", setupComplete);
    }

    @Override
    public int getPublishedPrinterCount() {
        // Counts GCP-enabled printers, excluding the template, in the caller's transaction.
        // unpublishPrinter uses a result of zero to drop the robot credentials.
        final PrinterFilter filter = new PrinterFilter();
        filter.setGcpEnabled(true);
        filter.setIncludeTemplate(false);

        final int publishedPrinterCount = _printerDao.countPrinters(filter);
        logger.debug("[GCP] Counted {} printers published to GCP.", publishedPrinterCount);
        return publishedPrinterCount;
    }

    @Override
    public int getJobsReceivedCount() {
        // Reads the counter that incrementJobCounter raises once per successfully downloaded job.
        return _configManager.getInteger("gcp.job-count");
    }

    /**
     * Exchanges the administrator's authorization code for tokens and starts initialization. An
     * already-stored refresh token short-circuits to success without contacting Google. A failed
     * exchange returns a failure response with a message key and leaves config untouched.
     */
    @Override
    public SuccessAndMessageResponse authorize(String authCode)
    {
        //noinspection ConstantConditions
        checkArgument(StringUtils.isNotBlank(authCode));

        if (getRefreshToken(OAuthTokenType.USER).isPresent()) {
            // The user is already authorized. Should only happen in an
            // error scenario.
            logger.warn("[GCP] Received request to authorize when already authorized. Ignoring.");
            return new SuccessAndMessageResponse(true);
        }

        final GcpApi.TokenResult response;
        try {
            response = fetchAccessAndRefreshTokens(OAuthTokenType.USER, authCode);
        } catch (IOException ioe) {
            logger.error("[GCP] Unable to obtain an access token from Google", ioe);
            return new SuccessAndMessageResponse(false, this.getClass(), "GoogleCloudPrintManager.authorization-failed");
        }

        // The refresh token goes to config and the access token to the cache, so start() can use
        // the token immediately instead of refreshing it.
        updateOAuthCredentials(OAuthTokenType.USER, response.getRefreshToken(), response.getAccessToken(),
                response.getAccessTokenExpiresAt());
        // Enabled is set before start() runs because the initialization loop only keeps going
        // while this flag is true.
        _configManager.setBoolean("gcp.enabled", true);
        // Runs on a daemon thread so the request that submitted the code returns without waiting
        // for the GCP calls in start().
        startInDaemonThread("gcp-start-" + System.currentTimeMillis(), this::start);

        return new SuccessAndMessageResponse(true);
    }

    /**
     * Blocks until initialization succeeds, GCP is disabled, or a break ends the loop. Reentry is
     * refused when already initialized or when another thread is inside the loop.
     */
    @Override
    public void start()
    {
        logger.info("[GCP] Starting...");
        if (_initialized.get()) {
            logger.debug("[GCP] Start requested while already initialized. Ignoring.");
            return;
        } else if (!_initializing.compareAndSet(false, true)) {
            // Init was already in progress and still is.
            logger.debug("[GCP] Start requested while still initializing. Ignoring.");
            return;
        }

        // Registers the event-bus handlers before any setup step so job-status and notification
        // events reach this object.
        EventBusImpl.getInstance().register(this);

        int initializationAttempt = 0;
        try {

            // The enabled flag is re-read on every pass, so setEnabled(false) ends the loop at the
            // next check.
            while (!_initialized.get() && _configManager.getBoolean("gcp.enabled")) {
                try {
                    // Wait before every attempt after the first one
                    if (++initializationAttempt > 1) {
                        waitForReinit();
                    }

                    logger.debug("[GCP] Initializing Google Cloud Print (attempt {}).", initializationAttempt);

                    // Nothing can be initialised without a user refresh token.
                    if (!getRefreshToken(OAuthTokenType.USER).isPresent()) {
                        logger.debug("[GCP] Initialization is waiting for user refresh token");
                        continue;
                    }

                    //Check if user token is valid
                    try {
                        // Fetches or refreshes the user token. NotOAuthorizedException must be
                        // caught before its parent ReinitializeException; it means the stored
                        // credentials were refused, so they are wiped and initialization stops
                        // until a new authorize().
                        getAccessToken(OAuthTokenType.USER);
                    } catch (NotOAuthorizedException noae) {
                        logger.debug("[GCP] Authorization failed - clearing existing user OAuth tokens");
                        _appLogManager.logError(this.getClass(), "GoogleCloudPrintManager.authorization-failed");
                        invalidateOAuthCredentials(OAuthTokenType.USER);
                        break;
                    } catch (ReinitializeException re) {
                        continue;
                    }

                    // A false result means either no printers are published, in which case
                    // canInitCurrentSettings has already set the initialized flag, or nothing else
                    // needs to start.
                    if (!canInitCurrentSettings()) {
                        break;
                    }

                    //Check if robot token is valid (if a robot is enabled)
                    if (_useRobotAccount.get()) {
                        try {
                            getAccessToken(OAuthTokenType.ROBOT);
                        } catch (NotOAuthorizedException noae) {
                            invalidateOAuthCredentials(OAuthTokenType.ROBOT);
                            continue;
                        } catch (ReinitializeException re) {
                            continue;
                        }
                    }

                    // Printers are synced first because the notification handlers and syncJobs
                    // look up printers in _printerMap, which this step fills.
                    final SyncPrintersResult syncPrintersResult = syncPrinters();
                    if (!syncPrintersResult.isSuccess()) {
                        logger.warn("[GCP] Error syncing printer state with GCP, re-initializing.");
                        continue;
                    }

                    // The notification service starts before syncJobs so jobs that arrive during
                    // the sync still produce notifications; jobsInProgress stops double
                    // processing.
                    if (!startNewJobNotificationService()) {
                        logger.warn("[GCP] Error starting GCP new job notification service, re-initializing.");
                        continue;
                    }

                    if (!syncJobs()) {
                        logger.warn("[GCP] Error syncing job state with GCP, re-initializing.");
                        continue;
                    }

                    // Reached only after all three steps succeed, and it ends the loop.
                    _initialized.set(true);
                } catch (RuntimeException re) {
                    // Unexpected runtime failures are logged and the loop retries after the usual
                    // wait instead of ending initialization.
                    logger.error("[GCP] Unexpected error setting up Google Cloud Print integration", re);
                }
            }
        } finally {
            // Cleared even after an exception so later start() or reinitializeAsync calls are not
            // refused forever.
            _initializing.set(false);
        }

        logger.debug("[GCP] Initialized.");
    }
    /**
     * Waits on the shared monitor for at most the reinit interval; notifyAll from
     * reinitializeAsync ends the wait early. On interruption, Thread.interrupted() clears the
     * interrupt status and the caller goes on to its next attempt.
     */
    private static void waitForReinit()  {
        try {
            synchronized (INITIALIZATION_WAIT_OBJECT) {
                INITIALIZATION_WAIT_OBJECT.wait(INITIALIZATION_WAIT_AFTER_FAILURE_MS);
            }
        } catch (InterruptedException ie) {
            logger.debug("[GCP] Interrupted");
            Thread.interrupted();
        }
    }

    /**
     * Checks if GCP can start with current global settings:
     * - If there are no published printers, don't start (just complete init flag)
     * - If printers are published but there is no robot refresh token, run in legacy mode (user account)
     * @return true if GCP can start, false otherwise
     */
    private boolean canInitCurrentSettings() {
        // The four cases: no robot token with printers gives legacy mode and true; no robot token
        // with no printers, or a robot token with no printers, gives robot mode, marks
        // initialization done and returns false; a robot token with printers gives robot mode and
        // true. Legacy mode never returns false here.
        final int numPrintersPublished = countPublishedPrinters();

        //If we have no robot token, but we already have legacy printers published, let's continue in legacy mode
        if(!getRefreshToken(OAuthTokenType.ROBOT).isPresent() &&
                numPrintersPublished > 0) {
            // Printers registered under the user account stay usable without a robot account, so
            // requests switch to the user token and polling.
            _useRobotAccount.set(false);
            logger.info("[GCP] Running in legacy mode (no robot account but printers have been registered.");
        } else {
            _useRobotAccount.set(true);
        }

        //No printers at all? don't continue. Mark as initialised.
        if (_useRobotAccount.get() && numPrintersPublished == 0) {
            logger.debug("[GCP] Completing initialization early as no printers have been registered yet.");
            _initialized.set(true);
            return false;
        }
        return true;
    }

    private int countPublishedPrinters() {
        // Same filter as getPublishedPrinterCount but in a new transaction, because start() runs
        // on a daemon thread with no surrounding transaction.
        return _transactionHelper.runInNewTransaction(() -> {
            PrinterFilter filter = new PrinterFilter();
            filter.setIncludeTemplate(false);
            filter.setGcpEnabled(true);
            return _printerDao.countPrinters(filter);
        });
    }

    /**
     * Builds the consent URL that produces the code later passed to authorize().
     * access_type=offline asks Google for a refresh token as well, and the scopes cover printing
     * plus the email address read by getAuthorizedEmailAddress. Only a null client id is rejected
     * here.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public URI buildAuthorizationUrl()
    {
        final String clientId = getApplicationInfo().getGoogleApisClientId();
        if (clientId == null) {
            throw new IllegalStateException("Missing Google APIs client id");
        }

        return UriBuilder.fromUri(GOOGLE_AUTH_URL)
                .queryParam("response_type", "code")
                .queryParam("client_id", clientId)
                .queryParam("redirect_uri", OAUTH_REDIRECT_URI_USER)
                .queryParam("scope", Joiner.on(" ").join(
                        GOOGLE_OAUTH_SCOPE_CLOUDPRINT,
                        GOOGLE_OAUTH_SCOPE_USER_EMAIL))
                .queryParam("access_type", "offline")
                .build();
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    @Nullable
    public String getAuthorizedEmailAddress()
    {
        // The lock is held for the whole HTTP call, so other synchronized members wait until the
        // email is fetched; getAccessToken re-enters the same lock without blocking.
        synchronized (this) {
            if (_authorizedEmailAddress == null) {
                logger.debug("[GCP] Retrieving email address associated with user access token.");

                try {
                    final GcpApi.GcpUserInfoEntity result = getAndReceiveJsonAsPojo(USER_INFO_URL,
                            getAccessToken(OAuthTokenType.USER), GcpApi.GcpUserInfoEntity.class);

                    logger.debug("[GCP] Retrieved authorized email address: {}", result.getEmail());
                    _authorizedEmailAddress = result.getEmail();
                } catch (IOException | ReinitializeException ioe) {
                    logger.error("[GCP] Error retrieving authorized email address: {}", ioe.getMessage());
                    reinitializeAsync();
                }
            }

            return _authorizedEmailAddress;
        }
    }

    @Override
    public RegisterPrinterResult publishOrUpdatePrinter(long printerId)
            throws IllegalArgumentException
    {
        // The template printer and external devices are refused with IllegalArgumentException
        // before any authorization check.
        final Printer printer = _printerDao.findById(printerId);
        if (printer == null) {
            throw new IllegalArgumentException("Cannot register printer with GCP, id unknown: " + printerId);
        }
        if (printer.isTemplatePrinter()) {
            throw new IllegalArgumentException("Cannot register the template printer with GCP");
        }
        if (printer.isExternalDevice()) {
            throw new IllegalArgumentException("Cannot register an external device with GCP");
        }

        // Returns UNAUTHORIZED without contacting GCP when no user refresh token is stored; the
        // status check also returns early when GCP is not available or not enabled.
        if (!getStatus().isAuthorized()) {
            logger.debug("[GCP] User has not yet authorized with Google, do not try to register/update.");
            return new RegisterPrinterResult(RegisterPrinterResult.Status.UNAUTHORIZED, printer.getGcpPrinterId());
        }

        final String gcpPrinterId = printer.getGcpPrinterId();
        String username = getCurrentUsername() ;
        // The update path needs both a stored GCP id and an entry in _printerMap; anything else
        // goes to registration.
        if (!Strings.isNullOrEmpty(gcpPrinterId) && _printerMap.containsKey(gcpPrinterId)) {
            return updatePrinterIfRequired(printer, username);
        } else {
            return registerPrinter(printer, username);
        }
    }

    @Override
    public RegisterPrinterResult unpublishPrinter(long printerId)
    {
        // Changes to the printer entity here are made in the caller's transaction and are saved
        // with it.
        final Printer printer = _printerDao.findById(printerId);
        if (printer == null) {
            throw new IllegalArgumentException("Cannot register printer with GCP, id unknown: " + printerId);
        }
        if (printer.isExternalDevice()) {
            throw new IllegalArgumentException("[GCP] Attempted to unregister external device with Google Cloud " +
                    "Print: "+printer.getDisplayName());
        }

        // The template printer is never registered with GCP, so turning it off only clears its
        // flag and reports success.
        if (printer.isTemplatePrinter()) {
            // Cannot unregister the template printer from GCP - just mark as disabled.
            printer.setGcpEnabled(false);
            logger.debug("[GCP] Disabling GCP on template printer.");
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, printer.getGcpPrinterId());
        }

        // A printer without a GCP id has nothing to remove remotely, so this also reports success.
        if (Strings.isNullOrEmpty(printer.getGcpPrinterId())) {
            // Printer is not registered with Google. Nothing to do.
            logger.debug("[GCP] Non GCP printer cannot be deleted: {}", printer);
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, printer.getGcpPrinterId());
        }

        logger.info("[GCP] Unregistering printer with Google Cloud Print. [printer={},gcpPrinterId={}]", printer.getDisplayName(),
                printer.getGcpPrinterId());

        String username = getCurrentUsername();
        final RegisterPrinterResult result = unregisterPrinterWithGcp(printer.getGcpPrinterId());
        if (result.getStatus() == RegisterPrinterResult.Status.SUCCESS) {
            // Local flags are cleared only after GCP confirms removal; the id is set to an empty
            // string rather than null.
            printer.setGcpEnabled(false);
            printer.setGcpPrinterId("");

            //Invalidate robot if it was the last one.
            if (getPublishedPrinterCount() == 0) {
                invalidateOAuthCredentials(OAuthTokenType.ROBOT);
            }

            // App-log entries naming a user are written only when the session has a real user, not
            // a system session.
            if (!Strings.isNullOrEmpty(username)) {
                _appLogManager.logInfo(this.getClass(), "GoogleCloudPrintManager.printer-unpublished",
                        printer.getDisplayName(), username);
            }
        } else {
            _appLogManager.logWarn(this.getClass(), "GoogleCloudPrintManager.printer-unpublish-error",
                    printer.getDisplayName());
        }

        return result;
    }

    @Nullable
    private String getCurrentUsername()
    {
        // Returns null when the session user contains the system marker or is blank after
        // trimming, which tells callers to skip user-attributed log entries.
        final String sessionUser = _sessionManager.getSessionUser();
        return StringUtils.trimToNull(StringUtils.contains(sessionUser, "[system]") ? null : sessionUser);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean isPrinterPublished(String printerGcpId)
    {
        // A blank id is never published, whatever _printerMap holds.
        return !StringUtils.isBlank(printerGcpId) && _printerMap.containsKey(printerGcpId);
    }

    /**
     * Translates local spooled-job status changes into GCP job states. Only GCP-origin jobs are
     * handled, and only when the GCP state actually changes and the old one was not final. For
     * example RENDERABLE to RENDERING maps IN_PROGRESS to IN_PROGRESS and is skipped, while
     * RENDERED to PRINTED maps to DONE and is sent.
     */
    @Override
    @Subscribe
    public void handleSpooledJobStatusUpdate(SpooledJobManager.SpooledJobStatusUpdatedEvent event)
    {
        if (!getStatus().isInitialized()) {
            logger.debug("[GCP] Ignoring spooled job status update event as GCP is not initialized.");
            return;
        }

        final SpooledJob spooledJob = event.getCurrentJobState();
        if (spooledJob.getOrigin() != SpooledJobOrigin.GOOGLE_CLOUD_PRINT) {
            return;
        }

        logger.debug("[GCP] Handling spooled job status update from {} to {}. [spooledJobId={}]", event.getOldStatus(),
                spooledJob.getStatus(), spooledJob.getId());

        final JobStateEntityType oldGcpStatus = spooledJobStatusToGcpJobStatus(event.getOldStatus());
        final JobStateEntityType newGcpStatus = spooledJobStatusToGcpJobStatus(spooledJob.getStatus());

        if (oldGcpStatus == newGcpStatus) {
            logger.debug("[GCP] Status change results in no status change to Google.");
            return;
        }

        // A job whose old state was already final on GCP, such as ABORTED after a cancel, is not
        // updated again.
        if (oldGcpStatus.isFinal()) {
            logger.debug("[GCP] Previous GCP job status was a final state, so no need to update. [spooledJobId={}]",
                    spooledJob.getId());
            return;
        }

        // The control call runs on its own daemon thread so the event-bus publisher is not held up
        // by HTTP.
        startInDaemonThread("gcp-status-update-" + spooledJob.getId(), () -> {
            logger.debug("[GCP] Handling GCP status update from {} to {} [spooledJobId={}]", oldGcpStatus,
                    newGcpStatus, spooledJob.getId());
            try {
                controlJob(spooledJob.getExternalId(), newGcpStatus);
            } catch (ReinitializeException re) {
                reinitializeAsync();
            }
        });
    }

    /**
     * Push notification of new jobs on one printer. In legacy mode it is ignored because
     * checkForNewJobs picks the jobs up; otherwise the jobs are fetched on a daemon thread.
     */
    @Subscribe
    public void handleNewJobsOnPrinter(GcpNotificationService.GcpNewJobsOnPrinterEvent event)
    {
        final String gcpPrinterId = event.getGcpPrinterId();
        if(!_useRobotAccount.get()) {
            logger.debug("[GCP] Ignoring new jobs notification for printer: {}. Retrieved job via polling.",
                    gcpPrinterId);
            return;
        }

        startInDaemonThread("gcp-new-jobs-" + event.getGcpPrinterId(), () -> {
            try {
                processAllPendingJobsOnPrinter(gcpPrinterId);
            } catch (ReinitializeException re) {
                reinitializeAsync();
            }
        });
    }

    @Subscribe
    public void handleGcpPrinterDeletion(GcpNotificationService.GcpPrinterDeletedEvent event)
    {
        final String gcpPrinterId = event.getGcpPrinterId();
        // Handled the same in either mode, on a daemon thread, so the notification thread is not
        // blocked by the database work.
        startInDaemonThread("gcp-printer-deleted-" + event.getGcpPrinterId(), () -> {
            logger.debug("[GCP] Received notification from GCP about deletion of printer. Disabling GCP on this printer. [gcpPrinterId={}]",
                    gcpPrinterId);
            disableGcpOnPrinter(gcpPrinterId);
        });
    }

    /**
     * Clears the initialized flag first so event handlers ignore updates while shutting down,
     * drops the cached email so it is fetched again, then stops notifications and polling. Stored
     * tokens and _printerMap are left as they are.
     */
    protected void stop()
    {
        logger.debug("[GCP] Stopping Google Cloud Print integration.");

        _initialized.set(false);
        synchronized (this) {
            _authorizedEmailAddress = null;
        }

        stopNewJobNotificationService();
    }

    private void reinitializeAsync()
    {
        logger.debug("[GCP] Re-initialization requested.");
        // When a start() loop is already running, its wait is cut short so the next attempt begins
        // at once, instead of starting a second loop.
        if (_initializing.get()) {
            logger.debug("[GCP] Re-initialization requested while init was already in progress. Signalling existing init.");
            synchronized (INITIALIZATION_WAIT_OBJECT) {
                INITIALIZATION_WAIT_OBJECT.notifyAll();
            }
            return;
        }

        // Otherwise stop() and start() run in that order on a new daemon thread, so the caller
        // never blocks on reinitialization.
        startInDaemonThread("gcp-re-init-" + System.currentTimeMillis(), () -> {
            stop();
            start();
        });
    }

    /**
     * Builds a diff against the cached GCP printer and sends an update only when some field
     * differs. Each field is set only if changed: capabilities and defaults by hash, system name,
     * display name, description and build tag. A new print-server address is only stored locally.
     */
    private RegisterPrinterResult updatePrinterIfRequired(Printer printer, @Nullable String username)
    {
        final String gcpPrinterId = printer.getGcpPrinterId();
        logger.debug("[GCP] Updating printer details with Google Cloud Print. [printer={},gcpPrinterId={}]", printer.getDisplayName(),
                gcpPrinterId);

        GcpApi.GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpPrinterId);

        if (gcpPrinter == null) {
            throw new IllegalStateException("Can't update printer with GCP as it's not registered (gcpPrinterId=" +
                    gcpPrinterId + ")");
        }

        // Detect when the backing print server's address has changed.
        final String serverRemoteAddress = printer.getAttributes().getString("server.remote-address").orElse("");
        // An empty address keeps the existing wrapper; a different non-empty one replaces the
        // wrapper with the same server, queue and GCP printer but the new address.
        if (!Strings.isNullOrEmpty(serverRemoteAddress) &&
                !Objects.equal(serverRemoteAddress, gcpPrinter.getPrintServerRemoteAddress())) {
            // Need to create entirely new GcpPrinterWrapper instance.
            gcpPrinter = new GcpApi.GcpPrinterWrapper(
                    gcpPrinter.getPrintServerName(),
                    gcpPrinter.getPrintQueueName(),
                    serverRemoteAddress,
                    gcpPrinter.getGcpPrinter());
            _printerMap.put(gcpPrinterId, gcpPrinter);
        }

        // Check if any of the printer details have changed.
        final GcpApi.GcpPrinterUpdateEntity gcpPrinterUpdate = new GcpApi.GcpPrinterUpdateEntity();

        final File capabilitiesFile = printer.getCapabilitiesFile(_configManager);
        final File defaultsFile = printer.getDefaultsFile(_configManager);
        try {
            // When the combined hash differs, the capabilities file and new hash are sent, and the
            // defaults file only if it exists. A hashing failure skips this part and the other
            // fields are still compared.
            final String capsHash = printer.getCapabilitiesAndDefaultsFileHash(capabilitiesFile, defaultsFile);
            if (!capsHash.equals(gcpPrinter.getGcpPrinter().getCapsHash())) {
                logger.debug("Capabilities/default hash changed, update.");
                gcpPrinterUpdate.setCapabilitiesFile(capabilitiesFile);
                gcpPrinterUpdate.setCapsHash(capsHash);
                if (defaultsFile.exists()) {
                    gcpPrinterUpdate.setDefaultsFile(defaultsFile);
                }
            }
        } catch (IOException ioe) {
            logger.error("[GCP] Unable to update printer capabilities/defaults. [gcpPrinterId={}]", gcpPrinterId, ioe);
        }

        // The system name falls back to the unnormalised queue name when the printer type is
        // empty, the same rule registration uses, so an unchanged printer compares equal.
        String gcpPrinterSystemName = printer.getPrinterType();
        if (Strings.isNullOrEmpty(gcpPrinterSystemName)) {
            gcpPrinterSystemName = printer.getPrinterNameUnnormalised();
        }
        if (!Objects.equal(gcpPrinterSystemName, gcpPrinter.getGcpPrinter().getName())) {
            gcpPrinterUpdate.setPrinter(gcpPrinterSystemName);
        }

        final String displayName = makeGcpPrinterDisplayName(printer);
        if (!displayName.equals(gcpPrinter.getGcpPrinter().getDefaultDisplayName())) {
            gcpPrinterUpdate.setDefaultDisplayName(displayName);
        }

        final String description = makeGcpPrinterDescription(printer);
        if (!description.equals(gcpPrinter.getGcpPrinter().getDescription())) {
            gcpPrinterUpdate.setDescription(description);
        }

        final String newBuildTag = TAG_PAPERCUT_BUILD + ApplicationInfo.getInstance().getBuildID();
        String existingBuildTag = null;

        // The last tag starting with the build prefix wins. If none exists or it differs from the
        // current build's tag, the new tag is added and a regex of the prefix followed by one or
        // more characters asks GCP to remove any older build tag.
        final List<String> existingTags = gcpPrinter.getGcpPrinter().getTags();
        if(existingTags!=null){
            for(final String tag : existingTags){
                if (tag.startsWith(TAG_PAPERCUT_BUILD)){
                    existingBuildTag = tag;
                }
            }
        }
        if(existingBuildTag==null || !existingBuildTag.equals(newBuildTag)){
            gcpPrinterUpdate.setTags(newArrayList(newBuildTag));
            gcpPrinterUpdate.setRemoveTags(newArrayList(TAG_PAPERCUT_BUILD+".+"));
        }

        if (gcpPrinterUpdate.isAnythingPopulated()) {
            gcpPrinterUpdate.setPrinterId(gcpPrinterId);

            GcpApi.GcpPrinterUpdateResponse response;
            try {
                // Sent as multipart with the token of the active account mode, chosen by
                // getAccessToken().
                response = postAndReceiveJsonAsPojo(GCP_UPDATE_URL,
                        gcpPrinterUpdate.toFormDataMultiPart(),
                        MediaType.MULTIPART_FORM_DATA_TYPE,
                        getAccessToken(),
                        GcpApi.GcpPrinterUpdateResponse.class);
            } catch (HTTPException | IOException httpe) {
                logger.error("[GCP] Error updating printer details for \"{}\"", printer.getDisplayName(), httpe);
                reinitializeAsync();
                response = new GcpApi.GcpPrinterUpdateResponse();
                response.setSuccess(false);
            } catch (ReinitializeException re) {
                reinitializeAsync();
                response = new GcpApi.GcpPrinterUpdateResponse();
                response.setSuccess(false);
            }

            // The map entry is rebuilt from the returned printer only when GCP includes one; the
            // id returned is the existing one either way.
            if (response.isSuccess()) {
                final GcpApi.GcpPrinterEntity updatedPrinter = response.getPrinter();
                if (updatedPrinter != null) {
                    logger.debug("[GCP] Updated GCP printer; {}", updatedPrinter);
                    final GcpApi.GcpPrinterWrapper newGcpPrinterWrapper = gcpPrinter.build(updatedPrinter);
                    _printerMap.put(gcpPrinterId, newGcpPrinterWrapper);
                }
                if (!Strings.isNullOrEmpty(username)) {
                    _appLogManager.logInfo(this.getClass(), "GoogleCloudPrintManager.printer-published",
                            printer.getDisplayName(), username);
                }
                return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinter.getGcpPrinter().getId());
            } else {
                logger.error("[GCP] Error updating printer details for \"{}\": {} [gcpPrinterId={}]",
                        printer.getDisplayName(), response.getMessage(), gcpPrinterId);
                _appLogManager.logWarn(this.getClass(), "GoogleCloudPrintManager.printer-publish-error",
                        printer.getDisplayName());
                return new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, response.getMessage());
            }
        } else {
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinter.getGcpPrinter().getId());
        }
    }

    /**
     * Registers a printer with Google Cloud Print.
     */
    private RegisterPrinterResult registerPrinter(Printer printer, @Nullable String username)
    {
        // Registration requires an empty GCP id; syncPrinters clears the id before calling here
        // for that reason.
        Preconditions.checkState(Strings.isNullOrEmpty(printer.getGcpPrinterId()),
                "Trying to GCP register a printer that already has a GCP printer id! [gcpPrinterId=%s]", printer.getGcpPrinterId());

        final File capabilitiesFile = printer.getCapabilitiesFile(_configManager);
        // A missing or empty capabilities file is classified locally and GCP is never contacted.
        if (!capabilitiesFile.exists() || capabilitiesFile.length() == 0) {
            return handleMissingCapabilitiesFile(printer, capabilitiesFile);
        }

        final String gcpPrinterDisplayName = makeGcpPrinterDisplayName(printer);

        Pair<RegisterPrinterResult, Optional<GcpApi.GcpPrinterEntity>> registerResult;
        boolean requiresReinit = false;
        try {
            logger.debug("[GCP] Registering printer. [printer={}]", printer.getDisplayName());
            // In robot mode with no robot account yet, registration runs anonymously, which also
            // claims the printer and creates the robot account; the new credentials then require a
            // restart.
            if(_useRobotAccount.get() && !getRefreshToken(OAuthTokenType.ROBOT).isPresent()) {
                // No robot account yet: register anonymously, which creates one
                registerResult = registerPrinterAnonymous(printer, capabilitiesFile, gcpPrinterDisplayName);
                requiresReinit = true;
            } else {
                registerResult = registerPrinterAuthenticated(printer, capabilitiesFile, gcpPrinterDisplayName,
                        getAccessToken());
            }

        } catch (NotOAuthorizedException noae) {
            reinitializeAsync();
            return new RegisterPrinterResult(RegisterPrinterResult.Status.UNAUTHORIZED, null);
        } catch (ReinitializeException re) {
            reinitializeAsync();
            return new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, null);
        }

        if (registerResult.get0().getStatus() != RegisterPrinterResult.Status.SUCCESS) {
            // We've already had some error, so pass upwards
            return registerResult.get0();
        }

        // If we are here, the printer is successfully registered!
        final GcpApi.GcpPrinterEntity gcpPrinter = registerResult.get1().get();

        final GcpApi.GcpPrinterWrapper gcpPrinterWrapper = new GcpApi.GcpPrinterWrapper(
                printer.getServerName(),
                printer.getPrinterName(),
                printer.getAttributes().getString("server.remote-address").orElse(""),
                gcpPrinter);

        // The database row is updated in its own transaction, then the printer enters _printerMap
        // so later updates and job lookups find it.
        enableGcp(printer, gcpPrinter.getId());
        _printerMap.put(gcpPrinter.getId(), gcpPrinterWrapper);

        // Reinitialization comes after the row and map are updated, so the restart picks up the
        // new robot credentials and finds this printer already recorded.
        if(requiresReinit) {
            reinitializeAsync();
        }
        logger.info("[GCP] Successfully registered printer \"{}\" to Google Cloud Print [gcpPrinterId={},gcpPrinterDisplayName=\"{}\"]",
                printer.getDisplayName(), gcpPrinter.getId(), gcpPrinter.getDefaultDisplayName());

        if (!Strings.isNullOrEmpty(username)) {
            _appLogManager.logInfo(this.getClass(), "GoogleCloudPrintManager.printer-published",
                    printer.getDisplayName(), username);
        }

        return registerResult.get0();
    }

    private void enableGcp(Printer printer, String gcpPrinterId) {
        // Only the id is captured; the printer is reloaded in a new transaction, and a printer
        // deleted meanwhile is skipped without error.
        final long printerId = printer.getId();
        _transactionHelper.runInNewTransaction(() -> {
            final Printer printerById = _printerDao.findById(printerId);
            if (printerById == null) {
                return;
            }
            printerById.setGcpPrinterId(gcpPrinterId);
            printerById.setGcpEnabled(true);
        });
    }

    /**
     * Registers a fake printer on Google Cloud Print, used solely to obtain robot account details.
     */
    protected Optional<GcpRegisterEntity> registerFakePrinterAnonymously()
    {
        // Posts a placeholder printer with minimal CDD capabilities and no access token. Any
        // exception, or a reply with success=false, yields an empty Optional; a present value
        // always carries success=true.
        logger.debug("[GCP] Registering printer to create robot account.");

        Optional<GcpApi.GcpRegisterEntity> response;
        try (final FormDataMultiPart formData = new FormDataMultiPart()) {
            formData.field("printer", "_robot-account-creation");
            formData.field("proxy", getProxyId());
            formData.field("use_cdd", "true");
            formData.bodyPart(new FormDataBodyPart("capabilities", "{ \"version\": \"1.0\" }"));

            response = Optional.of(postAndReceiveJsonAsPojo(GCP_REGISTER_URL,
                    formData,
                    MediaType.MULTIPART_FORM_DATA_TYPE,
                    null,
                    GcpApi.GcpRegisterEntity.class));
        }  catch (Exception e) {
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

    /**
     * Anonymous registration creates a robot account in four steps: register without a token, open
     * the automated invite URL with the user token, poll the polling URL until it returns an
     * authorization code, and exchange that code for robot tokens. A failure at any step returns a
     * generic ERROR without a printer.
     */
    private Pair<RegisterPrinterResult, Optional<GcpApi.GcpPrinterEntity>> registerPrinterAnonymous(
            Printer printer, File capabilitiesFile, String gcpPrinterDisplayName) throws ReinitializeException {

        final Pair<RegisterPrinterResult, Optional<GcpApi.GcpPrinterEntity>> genericErrorResponse =
                Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, null), Optional.empty());

        logger.debug("[GCP] Registering printer anonymously. [printer={}]", printer.getDisplayName());
        final GcpRegisterEntity registerEntity;
        final GcpApi.GcpPrinterEntity gcpPrinter;
        try {
            Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> registerResult =
                    performPrinterRegistration(printer, capabilitiesFile, gcpPrinterDisplayName, null);

            // A present status means the request itself failed; performPrinterRegistration has
            // already logged it and requested reinitialization.
            if( registerResult.get1().isPresent()) {
                return Pair.from(new RegisterPrinterResult(registerResult.get1().get(), null),
                        Optional.empty());
            } else {
                registerEntity = registerResult.get0().get();
            }

            if (!registerEntity.isSuccess()) {
                return genericErrorResponse;
            }

            // The first printer in the register reply is taken as the new GCP printer.
            gcpPrinter = registerEntity.getPrinters().get(0);

            final String automatedInviteUrl = registerEntity.getAutomatedInviteUrl();
            // A reply without an invite URL throws IllegalStateException, which is not caught here
            // and propagates instead of becoming a status.
            checkState(automatedInviteUrl != null, "GCP response without invite URL");

            if(!claimPrinterStageOne(automatedInviteUrl)) {
                return genericErrorResponse;
            }

            // Wait for robot account information to be queued on GCP's servers
            boolean claimSuccess = false;
            int retryAttempts = 0;
            GcpPollingUrlResponseEntity pollingUrlResponse = null;
            // The client id is appended directly to the polling URL returned by GCP.
            final String pollingUrl = registerEntity.getPollingUrl() + getClientId();
            // Runs at most five attempts; the response is set on the first pass, so it is non-null
            // after the loop.
            while (retryAttempts < MAX_PRINTER_CLAIM_ATTEMPTS && !claimSuccess) {
                if(retryAttempts != 0) {
                    logger.debug("[GCP] Attempt #{} to claim printer failed. Waiting {} mSec before retrying",
                            retryAttempts, PRINTER_CLAIM_RETRY_INTERVAL_MSEC);
                    // An interruption only shortens that wait; the next attempt runs at once with
                    // the interrupt status cleared.
                    try {
                        Thread.sleep(PRINTER_CLAIM_RETRY_INTERVAL_MSEC);
                    } catch (InterruptedException e) {
                        // Ignored; carry on with the next attempt
                    }
                }

                retryAttempts++;
                pollingUrlResponse = claimPrinterStageTwo(pollingUrl);
                claimSuccess =  pollingUrlResponse.isSuccess();
            }

            if (!pollingUrlResponse.isSuccess()) {
                logger.debug("[GCP] Attempt #{} to claim printer failed. Giving up", retryAttempts);
                return genericErrorResponse;
            } else if (retryAttempts > 1) {
                logger.debug("[GCP] Successfully claimed printer after {} attempts.", retryAttempts);
            }

            //Exchange authorization code for access and refresh tokens
            final GcpApi.TokenResult tokenResult =
                    fetchAccessAndRefreshTokens(OAuthTokenType.ROBOT, pollingUrlResponse.getAuthorizationCode());

            // Store robot account details
            synchronized (this) {
                // The robot refresh token and JID are saved to config; the JID later supplies the
                // notification service name.
                updateOAuthCredentials(
                        OAuthTokenType.ROBOT,
                        tokenResult.getRefreshToken(),
                        tokenResult.getAccessToken(),
                        tokenResult.getAccessTokenExpiresAt());

                setRobotJid(pollingUrlResponse.getXmppJid());
            }
            synchronized (this) {
                // The cached robot access token is then cleared and marked expired now, so the
                // next getAccessToken(ROBOT) refreshes from the stored refresh token.
                _robotAccessToken = null;
                _robotAccessTokenExpirationTime = System.currentTimeMillis();
            }

        } catch (IOException ioe) {
            // I/O failures become ReinitializeException; registerPrinter catches it, requests
            // reinitialization and reports ERROR.
            logger.error("[GCP] Error creating robot account printer: {}", ioe.getMessage());
            throw new ReinitializeException("Error registering printer anonymously", ioe);
        }

        return Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS,
                gcpPrinter.getId()), Optional.of(gcpPrinter));
    }

    /**
     * Registers with an existing token and performs no claim steps, because the token's account
     * owns the printer at once. A transport error or a GCP rejection gives a result with no
     * printer.
     */
    private Pair<RegisterPrinterResult, Optional<GcpApi.GcpPrinterEntity>> registerPrinterAuthenticated(
            Printer printer, File capabilitiesFile, String gcpPrinterDisplayName,
            String accessToken) {

        logger.debug("[GCP] Registering printer authenticated. [printer={}]", printer.getDisplayName());
        Pair<Optional<GcpApi.GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> registerResult =
                performPrinterRegistration(printer, capabilitiesFile, gcpPrinterDisplayName, accessToken);

        if( registerResult.get1().isPresent()) {
            // we have an error
            return Pair.from(new RegisterPrinterResult(registerResult.get1().get(), null),
                    Optional.empty());
        }

        final GcpApi.GcpRegisterEntity registerEntity = registerResult.get0().get();
        if (!registerEntity.isSuccess()) {
            return Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.ERROR, null),
                    Optional.empty());
        }

        // If we are here, the printer is successfully registered!
        final GcpApi.GcpPrinterEntity gcpPrinter = registerEntity.getPrinters().get(0);


        return Pair.from(new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS,
                gcpPrinter.getId()), Optional.of(gcpPrinter));
    }

    private Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> performPrinterRegistration(
            Printer printer, File capabilitiesFile, String gcpPrinterDisplayName, @Nullable String accessToken) {
        // Same fallback from printer type to unnormalised queue name as in
        // updatePrinterIfRequired, so later comparisons match what was registered.
        String gcpPrinterSystemName = printer.getPrinterType();
        if(Strings.isNullOrEmpty(gcpPrinterSystemName)) {
            gcpPrinterSystemName = printer.getPrinterNameUnnormalised();
        }

        // try-with-resources closes the multipart after the request; an IOException, including one
        // thrown by close, is reported as ERROR with reinitialization requested.
        try (final FormDataMultiPart formData = new FormDataMultiPart()) {
            formData.field("printer", gcpPrinterSystemName);
            formData.field("default_display_name", gcpPrinterDisplayName);
            formData.field("proxy", getProxyId());
            formData.bodyPart(new FileDataBodyPart("capabilities", capabilitiesFile));

            final File defaultsFile = printer.getDefaultsFile(_configManager);
            // The defaults file is attached only when it exists and is non-empty; the capabilities
            // file was checked by registerPrinter.
            if (defaultsFile.exists() && defaultsFile.length() > 0) {
                formData.bodyPart(new FileDataBodyPart("defaults", defaultsFile));
            }

            formData.field("description", makeGcpPrinterDescription(printer));
            formData.field("tag", TAG_PAPERCUT_BUILD + ApplicationInfo.getInstance().getBuildID());

            String capsHash = null;
            try {
                // If hashing fails the capsHash field is omitted and registration goes ahead, so
                // the next update compares against a missing hash and resends capabilities.
                capsHash = printer.getCapabilitiesAndDefaultsFileHash(capabilitiesFile, defaultsFile);
                formData.field("capsHash", capsHash);
            } catch (IOException ioe) {
                logger.error("[GCP] Could not calculate capabilities file hash as file could not be read: {}",
                        capabilitiesFile.getAbsolutePath());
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

    private Pair<Optional<GcpRegisterEntity>, Optional<RegisterPrinterResult.Status>> performPrinterRegistration(
            Printer printer, @Nullable String accessToken, FormDataMultiPart formData) {
        // Either the response is present and the error empty, or the reverse after an exception. A
        // reply where GCP reports failure is returned as a present response with no error, and
        // callers check isSuccess().
        Optional<GcpApi.GcpRegisterEntity> response = Optional.empty();
        Optional<RegisterPrinterResult.Status> error = Optional.empty();
        try {
            response = Optional.of(postAndReceiveJsonAsPojo(GCP_REGISTER_URL,
            formData,
            MediaType.MULTIPART_FORM_DATA_TYPE,
            accessToken,
                    GcpApi.GcpRegisterEntity.class));

            if (!response.get().isSuccess()) {
                logger.error("[GCP] Unable to register printer \"{}\" with Google Cloud Print. Reason: {}, Code: {}",
                        printer.getDisplayName(), response.get().getMessage(), response.get().getErrorCode());
                _appLogManager.logWarn(this.getClass(), "GoogleCloudPrintManager.printer-publish-error",
                        printer.getDisplayName());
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
        // Claim the printer (against the master user)
        logger.debug("[GCP] Using automated_invite_url to link printer with user.");

        // Strip a "SafeUrl{...}" wrapper from the invite URL.
        if(automatedInviteUrl.startsWith("SafeUrl{")) {
            final String sanitized = automatedInviteUrl.substring(8).replace("}","");
            logger.warn("[GCP] Sanitizing automated_invite_url. Before: '{}', After: '{}'.",
                    automatedInviteUrl, sanitized);
            automatedInviteUrl = sanitized;
        }

        final GcpSuccessAndMessageEntity response;
        try {
            // The invite is opened with the user token, linking the printer to the administrator's
            // account; an I/O failure becomes ReinitializeException, and an HTTPException from a
            // non-2xx reply is not caught here.
            response = getAndReceiveJsonAsPojo(automatedInviteUrl,
                    getAccessToken(OAuthTokenType.USER),
                    GcpSuccessAndMessageEntity.class);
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
        final GcpPollingUrlResponseEntity response;
        try {
            // Requested without any token; a failure reply is returned rather than thrown so the
            // caller's retry loop can try again.
            response = getAndReceiveJsonAsPojo(pollingUrl, null,
                    GcpPollingUrlResponseEntity.class);
        } catch (IOException ioe) {
            throw new ReinitializeException(ioe.getMessage());
        }

        if (!response.isSuccess()) {
            logger.error("[GCP] Failed to claim printer (polling_url returned failure). {}", response);
        }
        return response;
    }

    private RegisterPrinterResult handleMissingCapabilitiesFile(Printer printer, File capabilitiesFile)
    {
        logger.error("[GCP] Unable to register printer \"{}\" as printer capabilities file is missing: {}",
                printer.getDisplayName(), capabilitiesFile.getAbsolutePath());
        final RegisterPrinterResult result;
        // Outcomes: a print provider whose environment version supports cloud printing with a WIN
        // or CUPS spooler gives MISSING_CAPABILITIES, with any other spooler type, including an
        // absent one, UNSUPPORTED_PLATFORM; an unsupported version gives OLD_SECONDARY.
        final String spoolerType = printer.getAttributes().getString("server.spooler-type").orElse("");
        final int secEnvVersion = printer.getAttributes().getInteger("server.env-version", 0);
        if (PrintProviderEnvVersion.CloudPrint.supported(secEnvVersion)) { // the secondary supports gcp
            if (spoolerType.equals("WIN") || spoolerType.equals("CUPS")) {
                logger.debug("No capabilities - probably could not be obtained from printer");
                result = new RegisterPrinterResult(
                        RegisterPrinterResult.Status.MISSING_CAPABILITIES,
                        printer.getGcpPrinterId());
            } else {
                logger.debug("No capabilities for printer. Looks like unsupported spooler type: " + spoolerType);
                result = new RegisterPrinterResult(
                        RegisterPrinterResult.Status.MISSING_CAPABILITIES_UNSUPPORTED_PLATFORM,
                        printer.getGcpPrinterId());
            }
        } else { // a secondary that is too old to support gcp
            logger.debug("No capabilities - old print provider");
            result = new RegisterPrinterResult(
                    RegisterPrinterResult.Status.MISSING_CAPABILITIES_OLD_SECONDARY,
                    printer.getGcpPrinterId());
        }

        // The app-log key is built from the status name, for example
        // "GoogleCloudPrintManager.MISSING_CAPABILITIES".
        _appLogManager.logError(this.getClass(), "GoogleCloudPrintManager." + result.getStatus().name(),
                printer.getLocalizedDisplayName(null));
        return result;
    }

    private String makeGcpPrinterDisplayName(Printer printer)
    {

        // The display name comes from the configured template filled with this printer's
        // notification data; no user or job data is supplied.
        final String template = _configManager.getString("gcp.printers.name-template");

        final Map<String, Object> data = NotificationUtils.buildNotificationData(null, printer, null, null);
        return NotificationUtils.formatMessage(this._configManager, this._creditUtilities, template, null, data);
    }

    private String makeGcpPrinterDescription(Printer printer)
    {
        // A null or padded location becomes a trimmed, possibly empty, description, so equals()
        // comparisons in updatePrinterIfRequired stay null-safe.
        return StringUtils.trimToEmpty(printer.getLocation());
    }

    private void unregisterAllPrinters(@Nullable String username) {
        logger.debug("[GCP] Un-registering all printers from Google Cloud Print by '{}'.", username);
        // The template is not excluded, but unpublishPrinter only clears its flag. Each printer is
        // unpublished on its own, and a failure is logged without stopping the loop.
        final PrinterFilter filter = new PrinterFilter();
        filter.setGcpEnabled(true);

        for (Printer p : _printerDao.filteredFindForPrinters(filter, null, false, 0, -1)) {
            unpublishPrinter(p.getId());
        }
    }

    @Nullable
    private String getClientId()
    {
        return getApplicationInfo().getGoogleApisClientId();
    }

    /**
     * Builds a map of registered printers on GCP.
     * @return the result of the sync, successful or not.
     */
    /* package-private */ SyncPrintersResult syncPrinters()
    {
        // Reconciles GCP's list with the database. For example, with database ids A and B and GCP
        // ids B and C: B is wrapped into _printerMap, C is deleted from GCP, and A is registered
        // again, or disabled if that fails.
        logger.debug("[GCP] Syncing printer state with GCP...");
        final GcpListEntity lpr;
        try {
            logger.debug("[GCP] Fetching list of printers registered with GCP...");
            // Transport failures come back as success=false; only ReinitializeException, including
            // refused credentials, reaches the catch below.
            lpr = listGcpPrinters();
            logger.debug("[GCP] Retrieved list of {} printers registered with GCP.", lpr.getPrinters().size());
        } catch (ReinitializeException re) {
            logger.error("[GCP] Error retrieving registered printer list from Google");
            reinitializeAsync();
            return SyncPrintersResult.FAIL;
        }
        if (!lpr.isSuccess()) {
            logger.error("[GCP] Error retrieving registered printer list from Google");
            return SyncPrintersResult.FAIL;
        }

        // Runs in a new transaction so entity changes here are committed; registerPrinter gets a
        // null username, so no user-attributed app-log entries are written.
        _transactionHelper.runInNewTransaction(() -> {
            final Map<String, Printer> printersToConfirmRegistration = findPrintersToConfirmRegistration();

            // Pick up all GCP printers from GCP's web service and see if any of them
            // should already be registered.
            for (GcpApi.GcpPrinterEntity pre : lpr.getPrinters()) {
                // remove() both finds the match and leaves only unmatched database printers in the
                // map for the second loop.
                final Printer p = printersToConfirmRegistration.remove(pre.getId());
                if (p == null) {
                    // GCP contains this printer but we don't know about it.
                    logger.debug("[GCP] Found printer registered with GCP that we didn't know about, un-registering. [gcpPrinterId={}]",
                            pre.getId());
                    unregisterPrinterWithGcp(pre.getId());
                    continue;
                }

                final GcpApi.GcpPrinterWrapper gcpPrinter = new GcpApi.GcpPrinterWrapper(
                        p.getServerName(), p.getPrinterName(),
                        p.getAttributes().getString("server.remote-address").orElse(""), pre);

                _printerMap.put(pre.getId(), gcpPrinter);
            }

            // At this point, printersToConfirmRegistration will only contain printers that
            // were marked as GCP-enabled, but GCP didn't know about... we need to re-register
            // those.
            for (Printer p : printersToConfirmRegistration.values()) {
                logger.debug("[GCP] GCP didn't know about a printer we thought was registered. Registering. [gcpPrinterId={},printerName={}]",
                        p.getGcpPrinterId(), p.getPrinterName());
                // Clear the old id, registerPrinter() only accepts printers without one.
                p.setGcpPrinterId(null);
                final RegisterPrinterResult rpr = registerPrinter(p, null);
                if (rpr.getStatus() != RegisterPrinterResult.Status.SUCCESS) {
                    // A failed re-registration disables GCP on the printer so the next sync does
                    // not expect it on GCP.
                    p.setGcpEnabled(false);
                    p.setGcpPrinterId("");
                }
            }
        });

        logger.debug("[GCP] Printer state sync with GCP complete.");
        return new SyncPrintersResult(true);
    }

    private Map<String, Printer> findPrintersToConfirmRegistration()
    {
        // Keyed by stored GCP id; if two printers share an id, the one found later replaces the
        // earlier.
        final Map<String, Printer> printersToConfirmRegistration = Maps.newHashMap();
        final PrinterFilter filter = new PrinterFilter();
        filter.setIncludeTemplate(false);
        filter.setGcpEnabled(true);

        for (Printer p : _printerDao.filteredFindForPrinters(filter, null, false, 0, -1)) {
            printersToConfirmRegistration.put(p.getGcpPrinterId(), p);
        }
        logger.debug("[GCP] {} printers in DB that should be already registered with GCP.", printersToConfirmRegistration.size());
        return printersToConfirmRegistration;
    }

    private GcpListEntity listGcpPrinters()
            throws ReinitializeException
    {
        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        // The proxy field limits the list to printers registered under this server's proxy id.
        formData.putSingle("proxy", getProxyId());
        GcpListEntity response;

        try {
            response = postAndReceiveJsonAsPojo(GCP_LIST_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE,
                    getAccessToken(), GcpListEntity.class);
        } catch (HTTPException | IOException httpe) {
            // Throw this away, the caller should recognise it and deal
            // with it.
            response = new GcpListEntity();
            response.setSuccess(false);
        }

        return response;
    }

    private RegisterPrinterResult unregisterPrinterWithGcp(String gcpPrinterId)
    {
        // Status mapping: transport failure gives ERROR, refused credentials give UNAUTHORIZED
        // with reinitialization, other ReinitializeExceptions give ERROR with reinitialization.
        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("printerid", gcpPrinterId);

        final GcpSuccessAndMessageEntity response;
        try {
            response = postAndReceiveJsonAsPojo(GCP_DELETE_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE,
                    getAccessToken(), GcpSuccessAndMessageEntity.class);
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
            final String msg = StringUtils.trimToEmpty(response.getMessage());
            logger.debug("[GCP] Failed to unregister printer from Google Cloud Print [gcpPrinterId={}]. Reason: {}.",
                    gcpPrinterId, msg);
            return new RegisterPrinterResult(RegisterPrinterResult.Status.SUCCESS, gcpPrinterId);
        }
    }

    /**
     * Finds out the exact status of each job that isn't in a final state and
     * updates GCP appropriately.
     * @return <code>true</code> if succeeded, otherwise <code>false</code> on failure.
     */
    private boolean syncJobs()
    {
        logger.debug("[GCP] Syncing job state with GCP...");
        // Local active jobs of GCP origin, keyed by GCP job id; the copy below shrinks as GCP jobs
        // are matched.
        final Map<String, SpooledJob> activeJobs = findActiveJobs();
        final Map<String, SpooledJob> jobsUnaccountedFor = Maps.newHashMap(activeJobs);

        try {
            // Queued jobs across all printers of the account; a failed fetch ends the sync with
            // false so start() retries.
            final GcpJobsEntity gcpJobsEntity = fetchQueuedJobs();
            if (!gcpJobsEntity.isSuccess()) {
                logger.error("[GCP] Error retrieving queued jobs from Google");
                return false;
            }

            // Process again every job GCP still has in QUEUED state, discarding any local copy first.
            for (GcpJobEntity gcpJob : gcpJobsEntity.getJobs()) {
                final GcpApi.GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpJob.getPrinterId());
                if (gcpPrinter == null) {
                    logger.warn("[GCP] Unable to check for jobs on unknown printer [gcpPrinterId={}]",
                            gcpJob.getPrinterId());
                    continue;
                }

                // A local copy of a still-queued job is deleted and its id dropped from
                // jobsInProgress, so processPrintJob accepts it again and restarts it from the
                // beginning.
                final SpooledJob sj = jobsUnaccountedFor.remove(gcpJob.getId());
                if (sj != null) {
                    // GCP side reports job as still queued; we have the job locally. The status may be any non-final status.
                    _spooledJobManager.deleteJobImmediately(sj.getId());
                    jobsInProgress.remove(gcpJob.getId());
                }
                processPrintJob(gcpPrinter, gcpJob);
            }

            // Now we report to GCP the local status of active jobs it no longer has queued.
            for (SpooledJob sj : jobsUnaccountedFor.values()) {
                // Jobs GCP no longer lists as queued get their local state reported; the control
                // reply's job, or its absence, shows whether GCP still knows the job.
                final String gcpJobId = sj.getExternalId();
                JobStateEntityType gcpJobStatus = spooledJobStatusToGcpJobStatus(sj.getStatus());
                logger.debug("[GCP] (Job sync) Updating unaccounted job status with GCP [gcpJobId={},spooledJobStatus={},gcpJobStatus={}]",
                        gcpJobId, sj.getStatus(), gcpJobStatus);
                final GcpApi.GcpControlEntity controlResult = controlJob(gcpJobId, gcpJobStatus);
                final GcpJobEntity gcpJobFromControl = controlResult.getJob();
                switch (sj.getStatus()) {
                    case DOES_NOT_EXIST:
                    case CANCELED:
                    case PRINTED:
                    case ERRORED:
                        // We "fixed" the GCP status, but there's no need to update anything locally.
                        break;
                    // A job still downloading is cancelled locally when GCP has no record of it,
                    // or restarted as new when GCP still returns it. For example, a SPOOLING job
                    // missing from the queue whose control reply has no job becomes CANCELED.
                    case SPOOLING:
                        if (gcpJobFromControl == null) {
                            // This job is in limbo and no one knows about it (at this point GCP will have told
                            // us it doesn't know about this job and we've told it this SP doesn't either).
                            // So we need to mark it canceled (to avoid leaking disk space).
                            _spooledJobManager.updateJobStatus(sj.getId(), SpooledJobStatus.CANCELED);
                        } else {
                            // We were downloading this job but weren't finished, and GCP still knows about it.
                            // This should be treated as a new job received.
                            logger.warn("[GCP] Found job in SPOOLING state that wasn't in QUEUED state with Google. Treating as new job. [gcpJobId={},spooledJobId={}]",
                                    gcpJobId, sj.getId());
                            _spooledJobManager.deleteJobImmediately(sj.getId());
                            jobsInProgress.remove(gcpJobId);
                            // The printer is looked up by the printer id in the control reply, not
                            // from the local job.
                            GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpJobFromControl.getPrinterId());
                            processPrintJob(gcpPrinter, gcpJobFromControl);
                        }
                        break;
                    case SPOOLED:
                    case RENDERABLE:
                    case RENDERING:
                    case RENDERED:
                    case HELD:
                        // Jobs already past downloading keep their state when GCP still knows
                        // them; if GCP has no record they are cancelled so their files are
                        // released.
                        if (gcpJobFromControl == null) {
                            // This job is in limbo and no one knows about it. So we need to mark it canceled (to avoid leaking disk space).
                            _spooledJobManager.updateJobStatus(sj.getId(), SpooledJobStatus.CANCELED);
                        }
                        break;
                }
            }
        } catch (ReinitializeException re) {
            // A ReinitializeException from any call, including controlJob and processPrintJob,
            // aborts the sync with false.
            return false;
        }

        logger.debug("[GCP] Completed syncing job state with GCP.");
        return true;
    }

    private Map<String, SpooledJob> findActiveJobs()
    {
        final Map<String, SpooledJob> activeJobs = Maps.newHashMap();
        // A later job with the same external id replaces an earlier one in the map.
        final List<SpooledJob> activeJobList = _spooledJobManager.getActiveJobs(SpooledJobOrigin.GOOGLE_CLOUD_PRINT, null);
        for (SpooledJob sj : activeJobList) {
            activeJobs.put(sj.getExternalId(), sj);
        }
        return activeJobs;
    }

    private GcpFetchEntity fetchNewJobsForPrinter(String gcpPrinterId)
            throws ReinitializeException
    {
        logger.debug("[GCP] Fetching new job(s) for printer... [gcpPrinterId={}]", gcpPrinterId);
        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        // Fetches the jobs waiting on one printer; transport failures return a response with
        // success=false instead of throwing.
        formData.putSingle("printerid", gcpPrinterId);

        GcpFetchEntity response;
        try {
            response = postAndReceiveJsonAsPojo(GCP_FETCH_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE,
                    getAccessToken(), GcpFetchEntity.class);
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Error fetching print jobs for printer [gcpPrinterId={}]", gcpPrinterId, httpe);
            response = new GcpFetchEntity();
            response.setSuccess(false);
        }
        logger.debug("[GCP] Fetched new job(s) for printer. [gcpPrinterId={}, result={}]", gcpPrinterId, response);
        return response;
    }

    private GcpJobsEntity fetchQueuedJobs()
            throws ReinitializeException
    {
        logger.debug("[GCP] Fetching new job(s)... ");
        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        // Asks GCP only for jobs still in QUEUED state; failures follow the same success=false
        // convention.
        formData.putSingle("status", "QUEUED");

        GcpJobsEntity response;
        try {
            response = postAndReceiveJsonAsPojo(GCP_JOBS_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE,
                    getAccessToken(), GcpJobsEntity.class);
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Error fetching print jobs", httpe);
            response = new GcpJobsEntity();
            response.setSuccess(false);
        }
        logger.debug("[GCP] Fetched new job(s) for printer. [result={}]", response);
        return response;
    }

    private GcpControlEntity controlJob(String gcpJobId, JobStateEntityType gcpJobStatus)
            throws ReinitializeException
    {
        logger.debug("[GCP] Updating job status with GCP. [gcpJobId={},status={}]", gcpJobId, gcpJobStatus);
        // ABORTED and STOPPED carry a device-action cause; for other states it is null and the
        // NON_NULL mapper leaves it out of the JSON.
        final JobStateDeviceActionCause deviceActionCause = getJobStateDeviceActionCause(gcpJobStatus);
        final PrintJobStateDiffEntity entity = new PrintJobStateDiffEntity(
                new JobStateEntity(gcpJobStatus, deviceActionCause));

        final String semanticStateDiff;
        try {
            // The shared ObjectMapper serializes the state diff; a formatting error returns a
            // failed response without any request.
            semanticStateDiff = getObjectMapper().writeValueAsString(entity);
        } catch (Exception e) {
            logger.error("[GCP] Unable to format job control request. Error: {}. [gcpJobId={}]", e.getMessage(),
                    gcpJobId, e);
            final GcpControlEntity response = new GcpControlEntity();
            response.setSuccess(false);
            return response;
        }
        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("jobid", gcpJobId);
        formData.putSingle("semantic_state_diff", semanticStateDiff);

        GcpControlEntity response;
        try {
            response = postAndReceiveJsonAsPojo(GCP_CONTROL_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE, getAccessToken(), GcpControlEntity.class);
        } catch (HTTPException | IOException httpe) {
            logger.error("[GCP] Unable to update job status. [gcpJobId={},status={}]", gcpJobId, gcpJobStatus, httpe);
            response = new GcpControlEntity();
            response.setSuccess(false);
        }
        if (!response.isSuccess()) {
            logger.error("[GCP] Unable to update job status, reason: {}. [gcpJobId={},status={}]", response.getMessage(),
                    gcpJobId, gcpJobStatus);
        }

        // Precedence makes this "no job in the reply, or success with a state other than
        // IN_PROGRESS". A successful IN_PROGRESS keeps the id tracked, a successful DONE or
        // ABORTED releases it, and a failed call with a job in the reply keeps it.
        if (response.getJob() == null || response.isSuccess() &&
                gcpJobStatus != JobStateEntity.JobStateEntityType.IN_PROGRESS) {
            jobsInProgress.remove(gcpJobId);
            logger.debug("[GCP] removed job {} from jobsInProgress list", gcpJobId);
        }
        return response;
    }

    @Nullable
    private static JobStateDeviceActionCause getJobStateDeviceActionCause(JobStateEntityType gcpJobStatus)
    {
        // Only ABORTED and STOPPED get the OTHER error cause.
        switch (gcpJobStatus) {
            case ABORTED:
            case STOPPED:
                return new JobStateDeviceActionCause(JobStateDeviceActionCause.JobStateDeviceActionCauseErrorCode.OTHER);
            default:
                return null;
        }
    }

    /**
     * Starts the service notifying about new jobs. Without a robot account,
     * new jobs are also polled for periodically.
     */
    private synchronized boolean startNewJobNotificationService()
    {
        // Calling it again stops the previous service and poll before creating new ones.
        if (_newJobNotificationService != null) {
            logger.warn("[GCP] Notification service was already started before, reconfiguring...");
            stopNewJobNotificationService();
        }

        final String serviceName;

        if (_useRobotAccount.get()) {
            // The service name is the text after the last "@" of the robot JID, or in legacy mode
            // of the administrator's email address.
            serviceName = StringUtils.substringAfterLast(getRobotJid(), "@");
        } else {
            final String email = getAuthorizedEmailAddress();
            if (email == null) {
                logger.debug("[GCP] No authorized email address, don't start notification service");
                return false ;
            }
            // The email is cached by the call above, so this second call makes no request.
            serviceName = StringUtils.substringAfterLast(getAuthorizedEmailAddress(), "@");
            //Using a non-robot account does not support notifications. Poll periodically
            //to get any new jobs.
            _newJobsPoll = _newJobsPollService.scheduleAtFixedRate(
                    this::checkForNewJobs, NEW_JOBS_POLL_SECONDS, NEW_JOBS_POLL_SECONDS, TimeUnit.SECONDS);
        }

        // Lets the service fetch a current token of the active mode whenever it needs one; any
        // failure becomes an empty Optional.
        final Callable<Optional<String>> accessTokenProvider = () -> {
            try {
                return Optional.of(getAccessToken());
            } catch (Throwable t) {
                return Optional.empty();
            }
        };

        final String resourceName = uniqueXmppResourceName();
        try {
            logger.debug("[GCP] Creating notification service. Service name: {}, Resource: {}",
                    serviceName, resourceName);
            // A failure to create or start the service, including the client-id check in
            // getGcpNotificationService, is caught and reported as false, so start() retries.
            _newJobNotificationService = getGcpNotificationService(serviceName, accessTokenProvider, resourceName);
            _newJobNotificationService.start();
        } catch (RuntimeException re) {
            logger.error("[GCP] Unable to start new job notification service.", re);
            return false;
        }
        return true;
    }

    @VisibleForTesting
    GcpNotificationServiceImpl getGcpNotificationService(String serviceName, Callable<Optional<String>> accessTokenProvider, String resourceName)
    {
        final String clientId = getClientId();
        // An empty client id throws IllegalStateException, naming the application brand in its
        // message.
        checkState(StringUtils.isNotEmpty(clientId), "Brand '%s' does not support GCP",
                ApplicationInfo.getInstance().getApplicationBrand());

        return new GcpNotificationServiceImpl(clientId, accessTokenProvider, serviceName, resourceName, networkSettings);
    }

    /**
     * Alternative (Polling mechanism) for processing new jobs for printers
     */
    private void checkForNewJobs()
    {
        // Each poll first re-syncs printers and then processes queued jobs on known printers;
        // jobsInProgress skips jobs already being handled.
        try {
            logger.debug("[GCP] Start check for new jobs");

            final SyncPrintersResult syncPrintersResult = syncPrinters();
            if (!syncPrintersResult.isSuccess()) {
                logger.warn("[GCP] Error syncing printer state with GCP, re-initializing.");
                reinitializeAsync();
                return ;
            }

            // A ReinitializeException from this fetch is caught by the outer catch and only
            // logged.
            final GcpJobsEntity gcpJobsEntity = fetchQueuedJobs();

            for(GcpJobEntity gcpJob : gcpJobsEntity.getJobs()) {
                final GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpJob.getPrinterId());
                if (gcpPrinter == null) {
                    logger.warn("[GCP] Unable to check for jobs on unknown printer [gcpPrinterId={}]",
                            gcpJob.getPrinterId());
                    continue;
                }
                try {
                    // Each job's status is checked again even though the request asked only for
                    // QUEUED jobs.
                    if (gcpJob.getStatus() == GcpJobEntity.Status.QUEUED) {
                        processPrintJob(gcpPrinter, gcpJob);
                    }
                } catch (ReinitializeException re) {
                    logger.warn("[GCP] Error syncing job state with GCP, re-initializing.");
                    reinitializeAsync();
                }
            }

            logger.debug("[GCP] End check for new jobs");

        } catch (Throwable t) {
            // Catching Throwable keeps the fixed-rate schedule alive, since an exception escaping
            // a scheduled task suppresses all of its later runs.
            logger.error("[GCP] Error polling for new jobs. {}", t.getMessage(), t);
        }
    }

    private String uniqueXmppResourceName()
    {
        // The hardware address of this host, or the proxy id and computer name if that's unavailable.
        return NetworkUtils.getLocalHostHardwareAddress()
                .orElseGet(() -> getProxyId() + NetworkUtils.getComputerName());
    }

    private synchronized void stopNewJobNotificationService()
    {
        if(_newJobsPoll != null) {
            // cancel(true) interrupts a poll already running on the scheduler thread.
            _newJobsPoll.cancel(true);
            _newJobsPoll = null;
        }

        if (_newJobNotificationService != null) {
            _newJobNotificationService.stop();
            _newJobNotificationService = null;
        }
    }

    @VisibleForTesting
    boolean processAllPendingJobsOnPrinter(String gcpPrinterId)
            throws ReinitializeException
    {
        // Returns false for an unknown printer or an empty fetch, and true otherwise even if some
        // jobs were skipped as already in progress.
        final GcpPrinterWrapper gcpPrinter = _printerMap.get(gcpPrinterId);
        if (gcpPrinter == null) {
            logger.warn("[GCP] Notified about new jobs on printer that we don't know about! [gcpPrinterId={},knownGCPPrinters ({})={}]",
                    gcpPrinterId, (_printerMap.size()), _printerMap.values());
            return false;
        }

        final GcpFetchEntity jobsResponse = fetchNewJobsForPrinter(gcpPrinterId);

        if (jobsResponse.getJobs().isEmpty()) {
            logger.warn("[GCP] Notified about new job on printer, but none found! [gcpPrinterId={}]", gcpPrinterId);
            return false;
        }

        for(GcpJobEntity jre : jobsResponse.getJobs()) {
            logger.debug("[GCP] Fetched new job: {}", jre);
            processPrintJob(gcpPrinter, jre);
        }
        return true;
    }

    private boolean processPrintJob(final GcpPrinterWrapper gcpPrinter, final GcpJobEntity jre) throws ReinitializeException {
        final String gcpJobId = jre.getId();
        // Skip jobs that are already being processed.
        if (jobsInProgress.add(gcpJobId)) {
            logger.debug("[GCP] added job {} in jobsInProgress set, total GCP jobs in progress are {}", gcpJobId, jobsInProgress.size());
        } else {
            logger.info("[GCP] job {} is already in progress so ignoring it", gcpJobId);
            return false;
        }

        final SpooledJob spooledJob;
        try {
            // Create the spooled job for the printer.
            final SpooledJobManager.CreateJobResult createJobResult = createSpooledJob(gcpPrinter, jre);

            // Any status other than SUCCESS aborts the job on GCP; no local job exists, hence the
            // null spooled-job id.
            switch (createJobResult.getStatus()) {
                case SUCCESS:
                    spooledJob = createJobResult.getJob().get();
                    break;
                default:
                    flagJobErrored(null, gcpJobId);
                    return false;
            }
        } catch (IOException | RuntimeException e) {
            logger.error("[GCP] Error saving state for new job to disk", e);
            flagJobErrored(null, gcpJobId);
            return false;
        }

        // Tell GCP we're working on this job
        if (controlJob(gcpJobId, JobStateEntityType.IN_PROGRESS).getJob() == null) {
            // The job was deleted on Google side. So don't actually process the job.
            _spooledJobManager.updateJobStatus(spooledJob.getId(), SpooledJobStatus.CANCELED);
            return false;
        }

        // Also we need to download the PDF and the ticket
        final List<URI> urls = newArrayList(jre.getFileUrl(), jre.getTicketUrl());
        final Map<String, String> additionalHeaders = Maps.newHashMap();
        additionalHeaders.put("Authorization", "OAuth " + getAccessToken());
        _downloadManager.downloadAsync(urls, newArrayList("application/pdf"), additionalHeaders,
                input -> processDownloadedJob(jre, gcpJobId, spooledJob, input));
        return true;

    }

    private void processDownloadedJob(final GcpJobEntity jre, final String gcpJobId,
                                      final SpooledJob spooledJob, final Map<URI, Future<File>> input) {
        // A null map ends processing here, leaving the local job and the GCP job as they are.
        if (input == null) {
            // No input from URI download, end here.
            // Downloads have already been logged.
            return;
        }

        boolean flag_jobAsError = false;
        boolean reinitialiseGCP = false;
        try {
            // Each get() waits for its download's Future; any failure there arrives as the
            // ExecutionException handled below.
            _spooledJobManager.addPdlFileToJob(spooledJob.getId(), input.get(jre.getFileUrl()).get(), MimeTypeUtils.pdfMimeType());
            _spooledJobManager.addTicketFileToJob(spooledJob.getId(), input.get(jre.getTicketUrl()).get());
            _spooledJobManager.updateJobStatus(spooledJob.getId(), SpooledJobStatus.RENDERABLE);
            // The counter rises only after both files are attached and the job is RENDERABLE.
            incrementJobCounter();

        } catch (ExecutionException e) {
            // HTTP errors surface as UniformInterfaceException,
            // connection errors as ClientHandlerException
            logger.error("[GCP] Failed to download job [spooledJobId={}]", spooledJob.getId(), e);

            final Throwable cause = e.getCause();
            if (cause instanceof UniformInterfaceException) {
                final UniformInterfaceException uie = (UniformInterfaceException) cause;
                final ClientResponse cr = uie.getResponse();
                final Response.StatusType status = cr.getStatusInfo();
                // HTTP 401 and 403 restart the integration without erroring the job; any other
                // HTTP status marks it errored. For example, a 404 on the ticket aborts the job
                // locally and on GCP.
                switch(status.getStatusCode()){
                    case 401: // Unauthorised - our access token has expired.
                    case 403: // Forbidden - we no longer have access to the GCP printer.
                        // Getting either of these errors should trigger re-initialisation.
                        logger.debug("[GCP] Cannot authenticate to GCP, reinitialise.");
                        reinitialiseGCP = true;
                        break;
                    default:
                        logger.debug("[GCP] HTTP error {} downloading job. Mark job as errored.",
                                status.getStatusCode());
                        flag_jobAsError = true;
                        break;
                }
                // Closes the error response so its connection is released.
                cr.close();
            } else if (cause instanceof ClientHandlerException) {
                final ClientHandlerException che = (ClientHandlerException)cause;
                logger.debug("[GCP] Error connecting to GCP, reinitialise: {}", String.valueOf(che.getCause()));
                reinitialiseGCP = true;
            }
        } catch (Exception ioe) {
            // Failures outside the download, such as attaching a file or updating status, mark the
            // job errored.
            logger.error("[GCP] Failed to process job [spooledJobId={}]", spooledJob.getId(), ioe);
            flag_jobAsError = true;
        }

        try {
            if (flag_jobAsError) {
                // flagJobErrored can throw ReinitializeException from controlJob, which also
                // triggers reinitialization.
                flagJobErrored(spooledJob.getId(), gcpJobId);
            }
            if(reinitialiseGCP) {
                reinitializeAsync();
            }
        }
        catch (ReinitializeException re) {
            reinitializeAsync();
        }
    }

    private void flagJobErrored(@Nullable String spooledJobId, String gcpJobId)
            throws ReinitializeException
    {
        // A null id means no local job exists, so only GCP is told the job is ABORTED.
        if (spooledJobId != null) {
            _spooledJobManager.updateJobStatus(spooledJobId, SpooledJobStatus.ERRORED);
        }
        controlJob(gcpJobId, JobStateEntityType.ABORTED);
    }

    private String getProxyId()
    {
        // The proxy id is generated once and persisted; every request sends it as a header, and
        // registration and listing use it to scope printers to this server.
        String proxyId = this._configManager.getString("gcp.proxy-id");
        if (proxyId.isEmpty()) { // on a fresh Print Provider installation (no existing config.)
            proxyId = UUID.randomUUID().toString();

            // Enable this config entry to be saved to disk so the same
            // randomly-generated GCP proxy id is used across restarts.
            _configManager.setString("gcp.proxy-id", proxyId);
            logger.debug("[GCP] Created a new random UUID for GCP proxy id: {}", proxyId);
        }
        return proxyId;
    }

    private String getAccessToken(OAuthTokenType type)
            throws ReinitializeException
    {
        // See if an access token has already been obtained.
        synchronized (this) {
            // The cached token is checked and returned under the lock; the refresh below runs
            // without it, so two threads finding an expired token may both refresh and the last
            // one stored remains.
            if (isCurrentAccessTokenValid(type)) {
                if (type == OAuthTokenType.USER) {
                    checkState(_userAccessToken != null, "No user access token");
                    return _userAccessToken;
                } else if (type == OAuthTokenType.ROBOT) {
                    checkState(_robotAccessToken != null, "No robot access token");
                    return  _robotAccessToken;
                }
            }
        }
        // Either this is the first time this method has been called, or
        // the existing access token has expired and needs to be replaced.
        // Drop the lock from now

        final GcpApi.TokenRefreshResult response;
        try {
            // I/O failures become ReinitializeException, while NotOAuthorizedException passes
            // through unchanged to callers that wipe credentials.
            response = fetchRefreshedAccessToken(type);
        } catch (IOException ioe) {
            logger.error("[GCP] Unable to refresh {} access token.", type, ioe);
            throw new ReinitializeException("Unable to refresh access token " + ioe.getMessage());
        }

        updateOAuthAccessToken(type, response.getAccessToken(), response.getAccessTokenExpiresAt());

        return response.getAccessToken();
    }

    private String getAccessToken()
            throws ReinitializeException
    {
        // Robot mode uses the robot token, legacy mode the user token.
        if (_useRobotAccount.get()) {
            logger.trace("[GCP] Use robot account credentials");
            return getAccessToken(OAuthTokenType.ROBOT);
        } else {
            logger.trace("[GCP] Use user account credentials");
            return getAccessToken(OAuthTokenType.USER);
        }
    }

    /**
     * @return <code>true</code> if the currently held access token is still valid
     */
    private synchronized boolean isCurrentAccessTokenValid(OAuthTokenType type)
    {
        long expirationTime;
        String accessToken;

        // A token counts as valid only when one is cached and the current time is at least the
        // refresh threshold before its expiry.
        if (type == OAuthTokenType.USER) {
            accessToken = _userAccessToken;
            expirationTime = _userAccessTokenExpirationTime;
        } else if (type == OAuthTokenType.ROBOT) {
            accessToken = _robotAccessToken;
            expirationTime = _robotAccessTokenExpirationTime;
        } else {
            throw new IllegalArgumentException();
        }

        // 5 seconds as a minimum grace period for the token "going stale".
        return (accessToken != null && (System.currentTimeMillis() <= expirationTime - ACCESS_TOKEN_EXPIRATION_REFRESH_THRESHOLD));
    }

    private GcpApi.TokenRefreshResult fetchRefreshedAccessToken(OAuthTokenType type)
            throws IOException, ReinitializeException
    {
        // A missing refresh token throws NotOAuthorizedException, which start() treats as refused
        // credentials.
        final Optional<String> refreshToken = getRefreshToken(type);
        if (!refreshToken.isPresent()) {
            throw new NotOAuthorizedException("Missing Google APIs refresh token");
        }

        final String clientId = getClientId();
        if (clientId == null) {
            throw new IllegalStateException("Missing Google APIs client id");
        }

        final String clientSecret = getApplicationInfo().getGoogleApisClientSecret();
        if (clientSecret == null) {
            throw new IllegalStateException("Missing Google APIs secret");
        }

        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("refresh_token", refreshToken.get());
        formData.putSingle("client_id", clientId);
        formData.putSingle("client_secret", clientSecret);
        formData.putSingle("grant_type", "refresh_token");

        logger.debug("[GCP] Obtaining new {} access token using refresh token.", type);
        // Expiry is measured from when the request was sent, so network delay shortens the token's
        // assumed life. For example, sent at T with expires_in 3600, it expires at T plus
        // 3,600,000 ms.
        final long timeRequestSent = System.currentTimeMillis();

        final Map<String, Object> result;

        try {
            result = postAndReceiveJsonAsMap(GOOGLE_TOKEN_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE,
                    null);
        } catch(HTTPException httpe) {
            logger.error("Failed to refresh access token status: {}", httpe.getStatusCode(), httpe);
            // A 400 reply means the refresh token was refused and becomes NotOAuthorizedException;
            // other HTTP statuses become IOException, which getAccessToken turns into
            // ReinitializeException.
            if(httpe.getStatusCode() == ClientResponse.Status.BAD_REQUEST.getStatusCode()) {
                throw new NotOAuthorizedException("Received 400/Bad Request when refreshing access token",httpe);
            } else {
                throw new IOException("Could not exchange GCP auth code for tokens", httpe);
            }
        } catch (IOException ioe) { // problem parsing JSON response
            throw new IOException("Could not exchange GCP auth code for tokens", ioe);
        }

        // Access token

        final String accessToken = (String)result.get("access_token");
        if (isBlank(accessToken)) {
            throw new IOException("GCP auth code exchange response did not contain an access token: " + result);
        }

        // Access token expires-in:

        final Integer accessTokenSecondsToExpire = (Integer)result.get("expires_in");
        if (accessTokenSecondsToExpire == null) {
            // Only the keys, the response holds the access token
            throw new IOException("GCP auth code exchange response did not contain a refresh token: " + result.keySet());
        }
        final long accessTokenExpirationTime = timeRequestSent + (accessTokenSecondsToExpire * 1000L);

        return new GcpApi.TokenRefreshResult(accessToken, accessTokenExpirationTime);
    }

    private Optional<String> getRefreshToken(OAuthTokenType type)
    {
        final String refreshToken;
        if (type == OAuthTokenType.USER) {
            // An empty stored value means no token, which is how invalidateOAuthCredentials erases
            // one.
            refreshToken = emptyToNull(this._configManager.getLongString("gcp.refresh-token", ""));
        } else if (type == OAuthTokenType.ROBOT) {
            refreshToken = emptyToNull(this._configManager.getLongString("gcp.robot-refresh-token", ""));
        } else {
            throw new IllegalArgumentException();
        }
        return Optional.ofNullable(refreshToken);
    }

    /**
     * Updates the refresh token and access token.
     * @param refreshToken The new refresh token.
     * @param accessToken The new access token.
     * @param accessTokenExpirationTime The new access token expiration time.
     */
    private void updateOAuthCredentials(OAuthTokenType type, String refreshToken, String accessToken,
                                        long accessTokenExpirationTime)
    {
        // The refresh token is persisted to config first, then the access token is cached through
        // updateOAuthAccessToken.
        logger.debug("[GCP] Updating {} OAuth credentials.", type);

        if (type == OAuthTokenType.USER) {
            this._configManager.setLongString("gcp.refresh-token", refreshToken);
        } else if (type == OAuthTokenType.ROBOT) {
            this._configManager.setLongString("gcp.robot-refresh-token", refreshToken);
        } else {
            throw new IllegalArgumentException();
        }

        updateOAuthAccessToken(type, accessToken, accessTokenExpirationTime);
    }


    private void updateOAuthAccessToken(OAuthTokenType type, String accessToken,
                                        long accessTokenExpirationTime)
    {
        // Token and expiry are written in one synchronized block so readers never see a new token
        // with an old expiry.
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
        logger.debug("Invalidate '{}' OAuth credentials", type);
        // A null token with expiry set to now fails the validity check, forcing a refresh that
        // then fails for lack of a refresh token. Robot invalidation also clears the JID.
        if (type == OAuthTokenType.USER) {
            this._configManager.setLongString("gcp.refresh-token", "");
            synchronized (this) {
                _userAccessToken = null;
                _userAccessTokenExpirationTime = System.currentTimeMillis();
            }
        } else if (type == OAuthTokenType.ROBOT) {
            this._configManager.setLongString("gcp.robot-refresh-token", "");
            this._configManager.setString("gcp.robot-jid", "");
            synchronized (this) {
                _robotAccessToken = null;
                _robotAccessTokenExpirationTime = System.currentTimeMillis();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private String getRobotJid()
    {
        // The robot JID is kept in config, so it survives restarts alongside the robot refresh
        // token.
        return this._configManager.getString("gcp.robot-jid");
    }

    private void setRobotJid(String robotJid)
    {
        this._configManager.setString("gcp.robot-jid", robotJid);
    }

    private GcpApi.TokenResult fetchAccessAndRefreshTokens(OAuthTokenType type, String authCode)
            throws IOException
    {
        final String clientId = getApplicationInfo().getGoogleApisClientId();
        final String clientSecret = getApplicationInfo().getGoogleApisClientSecret();
        if ((clientId == null) || (clientSecret == null)) {
            throw new IllegalStateException("Missing Google APIs client id or secret");
        }

        // USER sends the same redirect as buildAuthorizationUrl; ROBOT sends the short form plus
        // the print scope, which the token endpoint needs to issue robot tokens.
        String redirectUri = null;
        if(type == OAuthTokenType.USER) {
            redirectUri = OAUTH_REDIRECT_URI_USER;
        } else {
            redirectUri = OAUTH_REDIRECT_URI_ROBOT;
        }

        logger.debug("[GCP] Exchanging {} account OAuth authorization code for tokens.", type);

        final MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
        formData.putSingle("code", authCode);
        formData.putSingle("client_id", clientId);
        formData.putSingle("client_secret", clientSecret);
        formData.putSingle("redirect_uri", redirectUri);
        formData.putSingle("grant_type", "authorization_code");

        if (type == OAuthTokenType.ROBOT) {
            // Required for obtaining access token
            formData.putSingle("scope", GOOGLE_OAUTH_SCOPE_CLOUDPRINT);
        }

        final long timeRequestSent = System.currentTimeMillis();

        final Map<String, Object> result;

        try {
            result = postAndReceiveJsonAsMap(GOOGLE_TOKEN_URL, formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE,
                    null);
        } catch (HTTPException | IOException | ReinitializeException httpe) {
            // Report any request failure as an IOException.
            throw new IOException("Could not exchange GCP auth code for tokens", httpe);
        }

        // Access token

        final String accessToken = (String)result.get("access_token");
        final Integer accessTokenSecondsToExpire = (Integer)result.get("expires_in");
        final String refreshToken = (String)result.get("refresh_token");

        // The access token, its lifetime and the refresh token are all required. The message shows
        // each token value only when null or empty and masks a present one.
        if (Strings.isNullOrEmpty(accessToken) || accessTokenSecondsToExpire == null || Strings.isNullOrEmpty(refreshToken)) {
            // Token values are masked, only their presence is reported
            throw new IOException(String.format("GCP auth code exchange response missing required information " +
                    "[accessToken=%s,expires_in=%s,refresh_token=%s]",
                    Strings.isNullOrEmpty(accessToken) ? accessToken : "<hidden>", accessTokenSecondsToExpire,
                    Strings.isNullOrEmpty(refreshToken) ? refreshToken : "<hidden>"));
        }

        final long accessTokenExpirationTime = timeRequestSent + (accessTokenSecondsToExpire * 1000L);

        return new GcpApi.TokenResult(accessToken, accessTokenExpirationTime, refreshToken);
    }


    private <T> T postAndReceiveJsonAsPojo(
            String url,
            @Nullable Object requestEntity,
            @Nullable MediaType requestMediaType,
            @Nullable String accessToken,
            Class<T> responseClass)
            throws HTTPException, IOException, ReinitializeException
    {
        // Path of every GCP call: sendAndReceiveResponse builds and sends the request,
        // sendAndReceiveJson checks the status, and the shared ObjectMapper parses the body,
        // ignoring unknown fields.
        final Pair<ClientResponse, String> response = sendAndReceiveJson("POST", url, requestEntity, requestMediaType, accessToken);
        final T result = getObjectMapper().readValue(response.get1(), responseClass);
        return result;
    }

    private <T> T getAndReceiveJsonAsPojo(String url, @Nullable String accessToken, Class<T> responseClass)
            throws HTTPException, IOException, ReinitializeException
    {
        final Pair<ClientResponse, String> response = sendAndReceiveJson("GET", url, null, null, accessToken);
        final T result = getObjectMapper().readValue(response.get1(), responseClass);
        return result;
    }

    private Map<String, Object> postAndReceiveJsonAsMap(String url, @Nullable Object requestEntity,
            @Nullable MediaType requestMediaType, @Nullable String accessToken)
                    throws HTTPException, IOException, ReinitializeException {

        // Used for token endpoints whose replies are read as plain maps; any parse failure becomes
        // IOException.
        final Pair<ClientResponse, String> response = sendAndReceiveJson("POST", url, requestEntity, requestMediaType,
                accessToken);

        try {
            final Map<String, Object> result = getObjectMapper().readValue(response.get1(),
                    new TypeReference<Map<String, Object>>() {
                    });
            return result;
        } catch (Exception e) { // handle any parse exceptions
            logger.error("[GCP] Unable to parse response as JSON object", e);
            throw new IOException("Unable to parse response as JSON object", e);
        }

    }

    private Pair<ClientResponse, String> sendAndReceiveJson(String method, String url, @Nullable Object requestEntity,
            @Nullable MediaType requestMediaType, @Nullable String accessToken)
                    throws ReinitializeException {

        final URI uri;

        try {
            // An invalid URL fails with a RuntimeException before any request is sent.
            uri = new URI(url);
        } catch (URISyntaxException urise) {
            // This should never happen.
            throw new RuntimeException("Invalid URL: " + url);
        }

        final ClientResponse response = sendAndReceiveResponse(method, requestEntity, requestMediaType, accessToken,
                uri);

        // The body is read before the status is checked, so a non-2xx reply's body is read too.
        final String responseEntityAsString = response.getEntity(String.class);

        final Response.StatusType clientResponseStatus = response.getStatusInfo();

        // Check if successful request
        if (clientResponseStatus.getFamily() != Response.Status.Family.SUCCESSFUL) {

            logger.debug("[GCP] Non-2xx response: {}", response);
            // A 401 or 403 throws NotOAuthorizedException; any other non-2xx throws HTTPException,
            // which is a runtime exception and need not be declared.
            switch (clientResponseStatus.getStatusCode()){
                case 401: // Unauthorised - our access token has expired.
                case 403: // Forbidden - we no longer have access to the GCP printer.
                    // Getting either of these errors should trigger re-initialisation.
                    throw new NotOAuthorizedException(String.format("Received %d response from %s",
                            clientResponseStatus.getStatusCode(), url));
                default:
                    throw new HTTPException(response.getStatus());
            }
        }

        return Pair.from(response, responseEntityAsString);
    }

    private ClientResponse sendAndReceiveResponse(String method, @Nullable Object requestEntity,
            @Nullable MediaType requestMediaType, @Nullable String accessToken, URI uri)
                    throws ReinitializeException {

        // Every request asks for JSON and carries the proxy id header; the OAuth header is added
        // only when a token is given, and a body only when an entity is given.
        WebResource.Builder responseBuilder = getHttpClient().resource(uri)
                                             .accept(MediaType.APPLICATION_JSON_TYPE)
                // Add the proxy ID, as required by GCP.
                .header("X-CloudPrint-Proxy", getProxyId());

             // Add access token (for requests after access token has been granted).
            if (accessToken != null) {
                responseBuilder = responseBuilder.header("Authorization", "OAuth " + accessToken);
            }

            if (requestEntity != null) {
                responseBuilder = responseBuilder.entity(requestEntity, requestMediaType);
            }

        return sendAndReceiveResponse(uri, method, responseBuilder);
    }

    @VisibleForTesting
    ClientResponse sendAndReceiveResponse(URI uri, String method, WebResource.Builder responseBuilder)
            throws ReinitializeException{
        try {
            // A ClientHandlerException caused by UnknownHostException becomes
            // ReinitializeException so a DNS failure leads to a retry; any other cause is rethrown
            // unchanged.
            ClientResponse response = responseBuilder.method(method, ClientResponse.class);
            return response;
        } catch (ClientHandlerException ex) {
            if (ex.getCause() instanceof UnknownHostException) {
                logger.debug("[GCP] Unknown host. IP resolution failed for: {}", uri.getHost());
                throw new ReinitializeException("Unknown host", ex);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Retrieves the HTTP client used to connect to the GCP web API.
     */
    private synchronized Client getHttpClient()
    {
        // The timeout setting is in seconds, so 30 becomes 30,000 ms; it is applied only when the
        // client is first built.
        final int httpTimeout = this._configManager.getInteger("gcp.http-timeout-seconds") * 1000;

        if (_httpClient == null) {
            final ClientConfig clientConfig = new DefaultClientConfig();
            // Jackson POJO mapping is enabled with the same ObjectMapper the manual parsing uses.
            clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

            final JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();
            jacksonProvider.setMapper(getObjectMapper());

            clientConfig.getSingletons().add(jacksonProvider);

            // The proxy supplier is memoized, so proxy settings are read once for the life of this
            // client.
            final Client client = new JerseyProxyableHttpClient(
                    Suppliers.memoize(networkSettings::getProxy),
                    clientConfig);

            client.setConnectTimeout(httpTimeout);
            client.setReadTimeout(httpTimeout);
            // Adds the LoggingFilter below so every request passes through it.
            client.addFilter(new LoggingFilter());
            _httpClient = client;
        }

        return _httpClient;
    }

    private synchronized ObjectMapper getObjectMapper()
    {
        if (_jsonDeserializer == null) {
            final ObjectMapper om = new ObjectMapper();
            // Unknown response fields are ignored so new GCP fields do not break parsing; null
            // fields are left out when serializing, which controlJob relies on.
            om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            om.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            _jsonDeserializer = om;
        }
        return _jsonDeserializer;
    }

    private SpooledJobManager.CreateJobResult createSpooledJob(GcpApi.GcpPrinterWrapper gcpPrinter, GcpApi.GcpJobEntity jre) throws IOException
    {
        // The job's owner id serves as both the email and the key for resolving a local username;
        // server, address and queue come from the wrapper.
        final String email = jre.getOwnerId();
        final String username = resolveUsername(email);
        final String externalId = jre.getId();
        final String printServerName = gcpPrinter.getPrintServerName();
        final String printServerRemoteAddress = gcpPrinter.getPrintServerRemoteAddress();
        final String printQueueName = gcpPrinter.getPrintQueueName();
        final String title = jre.getTitle();
        return _spooledJobManager.createJob(
                SpooledJobOrigin.GOOGLE_CLOUD_PRINT,
                email,
                externalId,
                printServerName,
                printServerRemoteAddress,
                printQueueName,
                username,
                title);
    }

    /**
     * Attempts to determine the "username" from an email address.
     *
     * @param email An email address, or <code>null</code>.
     * @return The user's username. Returns <code>null</code> if the user can't be found.
     */
    @Nullable
    private String resolveUsername(@Nullable String email)
    {
        // A null email gives null without any lookup.
        if (email == null) {
            return null;
        }

        User user = _userManager.getUserByEmail(email);
        final String emailSuffix = StringUtils.trimToNull(
                NotificationUtils.getGlobalEmailAddressSuffix(_configManager));
        final boolean suffixEnabled = isNotBlank(emailSuffix);
        // With no user matching the email and a global email suffix configured, a matching domain,
        // ignoring case, makes the part before "@" the username to look up.
        if (user == null && suffixEnabled) {
            // See if the part before "@" is a username when the domain matches the global email suffix.
            final String[] emailAddressParts = email.split("@");
            if (emailAddressParts[1].equalsIgnoreCase(emailSuffix.split("@")[1])) {
                user = _userManager.getUser(emailAddressParts[0]);
            }
        }
        return (user == null) ? null : user.getUserName();
    }

    private JobStateEntityType spooledJobStatusToGcpJobStatus(SpooledJobStatus spooledJobStatus)
    {
        // Cancelled, errored and missing jobs become ABORTED; every state from SPOOLING to HELD
        // becomes IN_PROGRESS; PRINTED becomes DONE. Any other status throws
        // IllegalArgumentException.
        switch (spooledJobStatus) {
            case DOES_NOT_EXIST:
            case CANCELED:
            case ERRORED:
                return JobStateEntityType.ABORTED;
            case SPOOLING:
                // Tell GCP that we're downloading the job
                return JobStateEntityType.IN_PROGRESS;
            case SPOOLED:
            case RENDERABLE:
            case RENDERING:
            case RENDERED:
            case HELD:
                return JobStateEntityType.IN_PROGRESS;
            case PRINTED:
                return JobStateEntityType.DONE;
        }
        throw new IllegalArgumentException("Unexpected spooled job status: " + spooledJobStatus);
    }

    /**
     * Disables GCP on the printer registered under the given GCP printer id:
     * removes it from the registered printer map and marks it as not enabled
     * in the database.
     * @param gcpPrinterId The printer id of the printer on the GCP web service.
     */
    private void disableGcpOnPrinter(String gcpPrinterId)
    {
        _transactionHelper.runInNewTransaction(() -> {
            // The map entry goes first, so later notifications and job lookups stop using this
            // printer even if the database row is missing.
            final GcpApi.GcpPrinterWrapper gcpPrinter = _printerMap.remove(gcpPrinterId);
            if (gcpPrinter == null) {
                logger.debug("[GCP] Couldn't disable GCP on printer (unknown). [gcpPrinterId={}]", gcpPrinterId);
                return;
            }
            // The printer is found by print-server and queue name from the removed wrapper, and
            // its changes commit with the new transaction.
            final Printer printer = _printerDao.getPrinter(gcpPrinter.getPrintServerName(), gcpPrinter.getPrintQueueName());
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
     * Synchronized so concurrent download callbacks do not lose increments in this
     * read-modify-write on config.
     */
    private synchronized void incrementJobCounter()
    {
        final int jobCount = this._configManager.getInteger("gcp.job-count", 0);
        this._configManager.setInteger("gcp.job-count", jobCount + 1);
    }

    private ApplicationInfo getApplicationInfo()
    {
        return ApplicationInfo.getInstance();
    }

    /**
     * OAuth token types used by GCP: the (administrator's) user token and the
     * robot account token.
     */
    protected static enum OAuthTokenType
    {
        /**
         * USER is the administrator's account from authorize(); ROBOT is the account created by
         * anonymous registration.
         */
        USER,
        ROBOT
    }

    /**
     * Checked exception meaning the integration should restart; most handlers respond by calling
     * reinitializeAsync.
     */
    protected static class ReinitializeException extends Exception
    {
        ReinitializeException(String message)
        {
            super(message);
        }

        ReinitializeException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Subclass meaning credentials were refused; catch blocks list it before its parent so it is
     * handled separately.
     */
    protected static class NotOAuthorizedException extends ReinitializeException
    {
        NotOAuthorizedException(String message)
        {
            super(message);
        }

        NotOAuthorizedException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Custom HTTP log filter.
     */
    protected static class LoggingFilter extends com.sun.jersey.api.client.filter.LoggingFilter
    {
        LoggingFilter()
        {
            // Sends the superclass's full tracing to the java.util.logging logger, which the
            // static block fixes at INFO.
            super(JAVA_LOGGER);
        }

        @Override
        public ClientResponse handle(ClientRequest request)
                throws ClientHandlerException
        {
            // With trace on, the superclass logs everything; otherwise the next handler is called
            // directly, the response is logged at debug, and client or server errors are logged at
            // warn.
            if (logger.isTraceEnabled()) {
                // Let super do its full request/response logging.
                return super.handle(request);
            } else {
                final ClientResponse response = getNext().handle(request);
                logger.debug("[GCP] operation response: {}", response);
                switch (response.getStatusInfo().getFamily()){
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        logger.warn("[GCP] operation failed: {}", response);
                }
                return response;
            }

        }
    }
}
