/*
 * Keeps one SharpDeviceSession per device ID, cached in a synchronized map and serialized to one
 * file per device, and turns the device's SOAP events into escrow transactions through
 * ExtDeviceIntegrationAPI. A boot registers the device and fills in blank config defaults. A login
 * opens an escrow transaction whose amount decides whether the user is restricted and how much
 * credit they have. beginJob turns that credit into page limits and an access list, and endJob
 * records cost. commitLoginSessionIfRequired completes the transaction once the user is logged out
 * and all jobs are complete. Three daemon threads, started on the first session lookup, commit
 * stale logins, probe reachability and log out idle users.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Spring-managed implementation of SharpManager. The integration API is injected through
 * setExtDeviceIntegrationAPI and must be set before use, because most methods read device config
 * or post status through getExtDeviceIntegrationAPI().
 */
public class SharpManagerImpl implements SharpManager {

    /**
     * Name of the sub directory under the server's internal state path. Each device session is
     * serialized there to one file, named from its cleaned device ID by sharpDeviceIdToFilename.
     */
    private static final String INTERNAL_STATE_DIR = "sharp-osa";

    /**
     * Keys of per-device settings stored through ExtDeviceIntegrationAPI. At boot,
     * intialiseDeviceConfigIfRequired writes a default for each key that is blank, apart from the
     * legacy USB key. Keys read as booleans count as true when the value starts with Y in any
     * case.
     */
    private static final String CONFIG_MAX_JOB_TIM_SECS = "ext-device.sharp_osa.max-expected-job-time-secs";
    private static final String CONFIG_SESSION_TIMEOUT_SECS = "ext-device.sharp_osa.timeout.session.secs";
    private static final String CONFIG_FORCE_COMMIT_TIMEOUT_SECS = "ext-device.sharp_osa.timeout.force-commit.secs";
    private static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = "ext-device.sharp_osa.limit-reference.paper-size";
    private static final String CONFIG_LIMIT_REFERENCE_DUPLEX = "ext-device.sharp_osa.limit-reference.duplex";
    private static final String CONFIG_DENY_MULTIPLE_JOBS = "ext-device.sharp_osa.deny-multiple-jobs";
    private static final String CONFIG_ACL_DENY_ACCESS = "ext-device.sharp_osa.acl-deny-access";
    private static final String CONFIG_PAGE_COUNT_MULTIPLIER = "ext-device.sharp_osa.page-count-multiplier";
    private static final String CONFIG_SHOW_WELCOME = "ext-device.sharp_osa.show-welcome";
    private static final String CONFIG_HEADER_COLOR = "ext-device.sharp_osa.header.color";
    private static final String CONFIG_HEADER_TEXTCOLOR = "ext-device.sharp_osa.header.textcolor";
    private static final String CONFIG_START_WITH_CARD = "ext-device.sharp_osa.start-with-card";
    /**
     * Older key for the same permission as the on-device print key below.
     * isOnDevicePrintingAllowed accepts either key, and this one never receives a default, so it
     * only has an effect when someone sets it.
     */
    private static final String CONFIG_ALLOW_USB_PRINT_LEGACY_KEY =
            "ext-device.sharp_osa.allow-usb-print-for-restricted-users";
    private static final String CONFIG_ALLOW_ON_DEVICE_PRINT =
            "ext-device.sharp_osa.allow-on-device-print-for-restricted-users";
    private static final String CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS =
            "ext-device.sharp_osa.skip-release-screen-when-no-jobs";
    private static final String CONFIG_CREATE_LIMIT_JOBS = "ext-device.sharp_osa.create-limit-jobs";
    /**
     * Public, so other classes can use the same key; at boot it defaults to LIST.
     */
    public static final String CONFIG_ACCOUNTS_INITIAL_TAB =    "ext-device.sharp_osa.accounts-initial-tab";
    private static final String CONFIG_1BYTE_KEYBOARD = "ext-device.sharp_osa.1byte-keyboard";
    
    /**
     * Sleep intervals of the three background loops: session cleanup every 30 s, reachability
     * probe every 60 s and inactivity logout every 5 s. Each is multiplied by 1000 for
     * Thread.sleep.
     */
    private static final int SESSION_MANAGEMENT_CHECK_TIME_SECS = 30;
    private static final int DEVICE_STATUS_CHECK_TIME_SECS = 60;
    private static final int DEVICE_FORCE_LOGOUT_CHECK_TIME_SECS = 5;

    /**
     * Returned by isDefault1ByteKeyboard when the system device ID is unknown, or when the setting
     * is blank or DEFAULT.
     */
    private static final boolean DEFAULT_1BYTE_KEYBOARD = false;
    
    /**
     * Cache of device sessions keyed by the device ID string the device reports. The wrapper makes
     * single calls atomic, but the lookup-then-load in getSharpDeviceSession and the value copy in
     * snapshotSessions lock the map itself so each runs as one step.
     */
    private final Map<String, SharpDeviceSession> _deviceSessionMap = Collections
            .synchronizedMap(new HashMap<String, SharpDeviceSession>());
    private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
    /**
     * Background loop threads. Each stays null until the first getSharpDeviceSession call starts
     * it under the instance lock, and is never replaced afterwards.
     */
    private Thread _sessionCleanupThread;
    private Thread _deviceStatusThread;
    private Thread _deviceForceLogoutThread;
    /**
     * Serializes the reads and writes of the session files. This means a load inside this JVM
     * never sees a file that persistDeviceSession has only partly written.
     */
    private final Object _sessionPersistanceLock = new Object();

    private static final Log logger = LogFactory.getLog(SharpManagerImpl.class);

    /**
     * Get the instance of the SharpManagerImpl
     * 
     * @return The instance.
     */
    public static SharpManager getInstance(ServletContext context) {
        // Fetches the bean named sharpManager from the web application context bound to the
        // servlet context. Callers get the container-built instance with its injected API, rather
        // than a new object without one.
        ApplicationContext ac;
        ac = WebApplicationContextUtils.getWebApplicationContext(context);
        SharpManager r = (SharpManager) ac.getBean("sharpManager");
        return r;
    }

    public static boolean isInPortRedirectDebugMode() {
        // True only when the system property sharp.osa.enable.port.redirect equals true, ignoring
        // case; an unset property gives false.
        return StringUtils.equalsIgnoreCase("true", System.getProperty("sharp.osa.enable.port.redirect"));
    }

    /**
     * Returns the cached session for a device ID, or otherwise the copy deserialized from disk,
     * which is then cached. Null means neither exists; this is logged, because only a device boot
     * creates a session. Each call first makes sure the background threads are running.
     */
    public SharpDeviceSession getSharpDeviceSession(String sharpDeviceId) {
        startSessionManagementThreadsIfRequired();

        SharpDeviceSession deviceSession = null;
        
        // The lookup, load and put run under the map lock. Two requests for an uncached device
        // therefore cannot both read the file and cache different objects.
        synchronized(_deviceSessionMap) {
            deviceSession = _deviceSessionMap.get(sharpDeviceId);
            if (deviceSession == null) {
                deviceSession = loadDeviceSession(sharpDeviceId);
                if (deviceSession != null) {
                    _deviceSessionMap.put(sharpDeviceId, deviceSession);
                }
            }
        }
        if (deviceSession == null) {
            logger.error("Cannot find device session for Sharp device ID: " + sharpDeviceId + ". Please reboot the sharp device to resolve this problem.");
        }
        return deviceSession;
    }

    /**
     * Handles a device announcing itself. It registers the device, stores the returned numeric ID,
     * seeds config defaults, records the serial number, subscribes to device events, saves the
     * session and posts an awaiting-login status. If registration fails, the session is marked as
     * an invalid licence and saved, and processing stops; the status and force-logout loops skip
     * such sessions.
     */
    public void handleDeviceBoot(SharpDeviceSession deviceSession, boolean isSecure) {
        if (logger.isDebugEnabled()) {
            logger.debug("Handle device boot: " + deviceSession);
        }

        // ensure paperCut has known about this device
        ExtDeviceIntegrationAPI.RegisterDeviceResponse rdr =
            getExtDeviceIntegrationAPI().registerDevice(
                    deviceSession.getSystemDeviceName(),
                    "SHARP_OSA",
                    "COPIER");

        if (!rdr.isSuccess()) {
            String errorMsg = "Failed to register device ID: " + deviceSession.getSystemDeviceName()
                    + " Error: " + rdr.getErrorMessage();
            logger.error(errorMsg);
            deviceSession.setInvalidLicense(true);
            persistDeviceSession(deviceSession.getSharpDeviceId(), deviceSession);
            return;
        }
        // The numeric ID from registration is what every later API call takes. The device ID
        // string stays the key for the map and the file.
        deviceSession.setSystemDeviceId(rdr.getDeviceId());

        // Only blank settings are written, so values an administrator has changed survive every
        // reboot.
        intialiseDeviceConfigIfRequired(rdr.getDeviceId(), deviceSession.isOSA3());

        if (StringUtils.isNotBlank(deviceSession.getSharpDeviceId())) {
            logger.debug("Trying to extract serial from device ID: "
                    + deviceSession.getSharpDeviceId());
            // Captures the 6 to 15 alphanumeric characters between a leading SN and a following
            // MN, ignoring case. For example, an ID starting SNABC123456MN gives ABC123456. An ID
            // that does not match leaves the serial number unset.
            Pattern serialNoExtracter = Pattern.compile(
                    "^SN([\\p{Alnum}]{6,15})MN", Pattern.CASE_INSENSITIVE);
            Matcher matcher = serialNoExtracter.matcher(deviceSession.getSharpDeviceId());

            if (matcher.find()) {
                String serialNumber = matcher.group(1);
                getExtDeviceIntegrationAPI().setDeviceSerialNumber(rdr.getDeviceId(), serialNumber);
            }
        }

        // A failed subscription is only logged, so the session is still saved and the status still
        // posted afterwards.
        try {
            SoapOutbound outbound = new SoapOutbound(deviceSession);
            outbound.subscribeToRequiredEvents(isSecure);
            
        } catch (java.lang.Exception e) {
            WebUtils.logSOAPFaultException("Unable to register events", e, logger);
        }
        persistDeviceSession(deviceSession.getSharpDeviceId(), deviceSession);
        updateDeviceStatus(deviceSession, Messages.getString(
                getClass(), "SharpManagerImpl.status-awaiting-login"));
    }

    /**
     * Writes a default only where the stored value is blank. Job time defaults to 600 s, session
     * timeout to 1800 s and forced commit to 8 × 60 × 60 = 28800 s. Multiple jobs are denied, the
     * limit reference is simplex, and copies of the three large sizes count as half a page. OSA3
     * devices get header colour defaults; other devices get welcome-screen and card-start
     * defaults.
     */
    private void intialiseDeviceConfigIfRequired(long deviceId, boolean isOSA3) {
        ExtDeviceIntegrationAPI api = getExtDeviceIntegrationAPI();
        
        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_MAX_JOB_TIM_SECS))) {
            api.setDeviceConfig(deviceId, CONFIG_MAX_JOB_TIM_SECS, "600");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_SESSION_TIMEOUT_SECS))) {
            api.setDeviceConfig(deviceId, CONFIG_SESSION_TIMEOUT_SECS, "1800");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_FORCE_COMMIT_TIMEOUT_SECS))) {
            api.setDeviceConfig(deviceId, CONFIG_FORCE_COMMIT_TIMEOUT_SECS, String
                    .valueOf(8 * 60 * 60));
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_DENY_MULTIPLE_JOBS))) {
            api.setDeviceConfig(deviceId, CONFIG_DENY_MULTIPLE_JOBS, "Y");

        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_LIMIT_REFERENCE_DUPLEX))) {
            api.setDeviceConfig(deviceId, CONFIG_LIMIT_REFERENCE_DUPLEX, "N");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_PAGE_COUNT_MULTIPLIER))) {
            // Format read by applyPageSizeCountMultipliers: entries separated by semicolons or
            // commas, each written as paperSize:factor, matched against a copy's paper size
            // ignoring case.
            api.setDeviceConfig(deviceId, CONFIG_PAGE_COUNT_MULTIPLIER, "A3:0.5;11X17:0.5;LEDGER:0.5");
        }
        
        if (isOSA3) {
            // Set default header & text color options
            if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_HEADER_COLOR))) {
                api.setDeviceConfig(deviceId, CONFIG_HEADER_COLOR, "DEFAULT");
            }
            if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_HEADER_TEXTCOLOR))) {
                api.setDeviceConfig(deviceId, CONFIG_HEADER_TEXTCOLOR, "DEFAULT");
            }
        } else {
            // Set default welcome message option
            if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_SHOW_WELCOME))) {
                api.setDeviceConfig(deviceId, CONFIG_SHOW_WELCOME, "Y");
            }
            if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_START_WITH_CARD))) {
                api.setDeviceConfig(deviceId, CONFIG_START_WITH_CARD, "N");
            }
        }

        api.getDeviceConfig(deviceId, "system.account-confirmation");

        // Default lockout
        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_ACL_DENY_ACCESS))) {
            // Comma-separated names of features to keep disabled. enableDeviceFeatures rewrites
            // every #SYS prefix to SETTINGS.SYSTEM-SETTINGS before passing the list on as
            // exceptions.
            api.setDeviceConfig(deviceId, CONFIG_ACL_DENY_ACCESS,
                    // Sharp OSA restricted
                    //Job Programs
                    "SETTINGS.WEB-SETTINGS,"
                    + "#SYS.JOB-PROGRAM-STORE,"
                    + "#SYS.CLOCK,"
                    + "#SYS.KEYBOARD-SELECT,"
                    + "#SYS.USER-CONTROL,"
                    // Some of these restrict printing settings, but without corrisponding
                    // user capability features to disable
                    + "#SYS.ENERGY-SAVE,"
                    + "#SYS.OPERATION-SETTINGS,"
                    + "#SYS.DEVICE-SETTINGS,"
                    + "#SYS.COPY-SETTINGS,"
                    + "#SYS.NETWORK-SETTINGS,"
                    + "#SYS.PRINTER-SETTINGS,"
                    + "#SYS.IMAGESEND-OPERATION-SETTINGS,"
                    + "#SYS.IMAGESEND-SCANNER-SETTINGS,"
                    + "#SYS.IMAGESEND-FAX-SETTINGS,"
                    + "#SYS.IMAGESEND-IFAX-SETTINGS,"
                    + "#SYS.DOC-FILING-SETTINGS,"
                    + "#SYS.LIST-PRINT-ADMIN,"
                    + "#SYS.SECURITY-SETTINGS,"
                    + "#SYS.PRODUCT-KEY,"
                    + "#SYS.ESCP-SETTINGS,"
                    + "#SYS.ENABLE-DISABLE-SETTINGS,"
                    + "#SYS.FIELD-SUPPORT-SYSTEM,"
                    + "#SYS.CHANGE-ADMIN-PASSWORD,"
                    + "#SYS.RETENTION-CALLING,"
                    + "#SYS.OSA-SETTINGS");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS))) {
            api.setDeviceConfig(deviceId, CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS, "N");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_ALLOW_ON_DEVICE_PRINT))) {
            api.setDeviceConfig(deviceId, CONFIG_ALLOW_ON_DEVICE_PRINT, "N");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_CREATE_LIMIT_JOBS))) {
            api.setDeviceConfig(deviceId, CONFIG_CREATE_LIMIT_JOBS, "N");
        }

        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_ACCOUNTS_INITIAL_TAB))) {
            api.setDeviceConfig(deviceId, CONFIG_ACCOUNTS_INITIAL_TAB, "LIST");
        }

        // default the limit paper size to A4 (international) or Letter (US, Canada)
        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_LIMIT_REFERENCE_PAPER_SIZE))) {
            String paperSize = "A4";
            // The country comes from the JVM default locale. US or CA gives Letter; any other
            // country, including an empty one, keeps A4.
            String country = Locale.getDefault().getCountry();
            if(country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry())) {
                paperSize = "Letter";
            }
            api.setDeviceConfig(deviceId, CONFIG_LIMIT_REFERENCE_PAPER_SIZE, paperSize);
        }

        if (isOSA3) {
            api.getDeviceMessage(deviceId, "login-text", "NONE");
        } else {
            api.getDeviceMessage(deviceId, "swipe_card_text", "DEFAULT");
        }
        
        if (StringUtils.isBlank(api.getDeviceConfig(deviceId, CONFIG_1BYTE_KEYBOARD))) {
            api.setDeviceConfig(deviceId, CONFIG_1BYTE_KEYBOARD, "DEFAULT");
        }
        
    }

    /**
     * Starts each missing loop thread once, under the instance lock, so concurrent first calls
     * cannot start duplicates. Each loop sleeps before working and catches every Throwable, so a
     * failure only logs at debug level and the next round still runs. Daemon threads do not hold
     * the JVM open at shutdown.
     */
    private void startSessionManagementThreadsIfRequired() {
        synchronized (this) {
            if (_sessionCleanupThread == null) {
                logger.debug("Starting sharp cleanup thread.");
                _sessionCleanupThread = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(SESSION_MANAGEMENT_CHECK_TIME_SECS * 1000);
                                cleanupSessions();

                            } catch (Throwable t) {
                                logger.debug("Error with sharp session cleanup", t);
                            }
                        }
                    }
                }, "sharp-cleanup");
                _sessionCleanupThread.setDaemon(true);
                _sessionCleanupThread.start();
            }

            if (_deviceStatusThread == null) {
                logger.debug("Starting sharp device status thread.");
                _deviceStatusThread = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(DEVICE_STATUS_CHECK_TIME_SECS * 1000);
                                checkDeviceStatus();

                            } catch (Throwable t) {
                                logger.debug("Error with sharp device status check", t);
                            }
                        }
                    }
                }, "sharp-status");
                _deviceStatusThread.setDaemon(true);
                _deviceStatusThread.start();
            }

            if (_deviceForceLogoutThread == null) {
                logger.debug("Starting sharp force logout thread.");
                _deviceForceLogoutThread = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(DEVICE_FORCE_LOGOUT_CHECK_TIME_SECS * 1000);
                                forceLogoutIfRequired();

                            } catch (Throwable t) {
                                logger.debug("Error with sharp force logout check", t);
                            }
                        }
                    }
                }, "sharp-force-logout");
                _deviceForceLogoutThread.setDaemon(true);
                _deviceForceLogoutThread.start();
            }
        }
    }

    /**
     * For each online device, checks every active login against three limits from device config.
     * Open jobs are polled when the latest job began longer ago than the max job time. A login
     * older than the session timeout with no jobs is force committed. A login older than the
     * forced-commit timeout is committed even with jobs pending.
     */
    private void cleanupSessions() {
        Iterator sessionIterator = snapshotSessions().iterator();
        while (sessionIterator.hasNext()) {
            SharpDeviceSession deviceSession = (SharpDeviceSession) sessionIterator.next();

            if (deviceSession.isOnline() == false) {
                // do not bother checking session/job status on this device in
                // order to avoid needless exceptions when checking job stats if
                // device is offline
                logger.debug("Not checking login/job status for: "
                        + deviceSession.getSystemDeviceName() + " as it is not online.");
                continue;
            }

            List<SharpLoginSession> activeLogins = null;
            // Copies the login list under its own lock, because commits below remove entries from
            // that same list while this loop is iterating.
            synchronized (deviceSession.getActiveLogins()) {
                activeLogins = new ArrayList<SharpLoginSession>(deviceSession.getActiveLogins());;
            }

            if (activeLogins.size() == 0) {
                logger.debug("No active logins for device: " + deviceSession.getSystemDeviceName());
                continue;
            }
            
            class GetLongConfig {
                /**
                 * Reads a device setting as a long and falls back to the given default.
                 * Long.parseLong throws on null as well as on non-numeric text, and either case
                 * lands in the catch.
                 */
                long run(String configName, long defaultValue) {
                    try {
                        String v = getExtDeviceIntegrationAPI().getDeviceConfig(
                                deviceSession.getSystemDeviceId(), configName);
                        return Long.parseLong(v);
                    } catch (Exception e) {
                        logger.debug("Unable to fetch config for device: " + deviceSession + "Config: " + configName
                                + ". " + e.getMessage());
                        return defaultValue;
                    }
                }
            };
            
            // Check max job time
            long maxExpectedJobTimeMs = new GetLongConfig().run(CONFIG_MAX_JOB_TIM_SECS, 600) * 1000;
            // Seconds are multiplied by 1000 to compare against System.currentTimeMillis. With the
            // boot defaults, jobs are polled 600000 ms after the latest job start and a job-free
            // login commits 1800000 ms after login. Because the loop runs every 30 s, each action
            // can come up to 30 s later.
            long sessionTimeout = new GetLongConfig().run(CONFIG_SESSION_TIMEOUT_SECS, 1800) * 1000;
            long forceCommitTimeout = new GetLongConfig().run(CONFIG_FORCE_COMMIT_TIMEOUT_SECS, 3600) * 1000;

            // Built only when a login actually needs polling, so devices whose logins have no
            // overdue jobs make no SOAP call.
            SoapOutbound soapOutbound = null; // lazily initialise
            for (SharpLoginSession loginSession : activeLogins) {
                // check for stuck (slow) jobs
                if (loginSession.latestJobStartTime() < System.currentTimeMillis()
                        - maxExpectedJobTimeMs) {
                    // Only sessions with at least one incomplete job are polled; if every job
                    // already reported, there is nothing to fetch.
                    if (loginSession.allJobsComplete() == false) {

                        logger.debug("Checking login session for user: "
                                + loginSession.getAuthenticatedUser() + " for pending jobs: "
                                + loginSession.getAllJobs().size());

                        if (soapOutbound == null) {
                            soapOutbound = new SoapOutbound(deviceSession);
                        }

                        for (SharpJobDetails job : loginSession.getAllJobs()) {
                            // Locks the job so a concurrent endJob for the same job cannot
                            // interleave with the completeness check and the detail update.
                            synchronized (job) {
                                if (job.isComplete()) {
                                    continue;
                                }

                                List<ExtDeviceIntegrationAPI.JobDetails> allJobDetails = null;
                                try {
                                    allJobDetails = soapOutbound.fetchJobDetails(job.getJobID());

                                } catch (java.lang.Exception e) {
                                    // can happen if job is already gone from device;
                                    // handle as zero pageout
                                    logger.debug("Unable to fetch job details for job: "
                                            + job.getJobID() + ". " + e.getMessage());
                                }

                                // Null means the fetch failed. The job then stays incomplete and
                                // is tried again on the next pass, 30 s later.
                                if (allJobDetails != null) {
                                    job.setAllJobDetails(allJobDetails);
                                    job.setComplete();
                                }
                            }
                        } // end all jobs

                        // Not forced, so the commit only happens if the user has already logged
                        // out and every job is now complete.
                        commitLoginSessionIfRequired(loginSession, false);
                    }
                }

                // check for timed out session
                if (loginSession.getLoginTime() < System.currentTimeMillis() - sessionTimeout) {
                    // Only job-free logins are committed on session timeout; logins with jobs wait
                    // for job polling or the forced-commit timeout.
                    if (loginSession.getAllJobs().size() == 0) {

                        // TODO:
                        // * We should verify with device if this job is really dead.

                        // commit this session
                        commitLoginSessionIfRequired(loginSession, true);
                    }
                }

                // check for forced commit of long running sessions
                if (loginSession.getLoginTime() < System.currentTimeMillis() - forceCommitTimeout) {
                    // A login committed earlier in this pass has its escrow details cleared, so
                    // this call then only removes it from the active list again.
                    commitLoginSessionIfRequired(loginSession, true);
                }
            }
        }
    }

    /**
     * Copies the session values while holding the map lock. The loops can then iterate without
     * keeping the lock, and a concurrent put cannot disturb the iteration.
     */
    private List<SharpDeviceSession> snapshotSessions() {
        synchronized (_deviceSessionMap) {
            return new ArrayList<SharpDeviceSession>(_deviceSessionMap.values());
        }
    }

    /**
     * Every 5 s, logs out users on devices idle longer than the system inactivity timeout and asks
     * the device to show its login screen. Offline or invalid-licence devices are skipped, as are
     * devices whose current login has the top screen activated.
     */
    private void forceLogoutIfRequired() {
        if (logger.isDebugEnabled()) {
            logger.debug("Check for inactivity on devices. Device count: " + _deviceSessionMap.size());
        }
        for (SharpDeviceSession deviceSession : snapshotSessions()) {
            if (!deviceSession.isOnline()
                    || deviceSession.isInvalidLicense()) {
                continue;
            }
            
            SharpLoginSession loginSession = deviceSession.getCurrentLogin();
            if (loginSession != null && loginSession.isTopScreenActivated()) {
                logger.debug("User is logged in and top screen is activated, do not force logout.");
                continue;
            }

            // Default of 60 s, kept when the system setting is missing or not a number, since the
            // parse failure is caught below.
            long maxInactivitySecs = 60;
            try {
                String v = getExtDeviceIntegrationAPI().getDeviceConfig(
                        deviceSession.getSystemDeviceId(), "system.inactivity-timeout-secs");
                maxInactivitySecs = Long.parseLong(v);
            } catch (Exception e) {
                logger.error("Error fetching inactivity timeout.", e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Checking for inactivity ("
                        + maxInactivitySecs + " secs) for: " + deviceSession);
            }

            // Example: with a 60 s timeout and the last activity 61000 ms ago, the check passes
            // and the user is logged out.
            if (deviceSession.getLastActivity() < System.currentTimeMillis()
                    - (maxInactivitySecs * 1000)) {
                // handleLogout commits the login only if all its jobs are complete; otherwise the
                // login stays in the active list for the cleanup loop.
                if (deviceSession.getCurrentLogin() != null) {
                    // log out user locally if required
                    handleLogout(deviceSession);
                }
                if (!deviceSession.isShowingStartScreen()) {
                    logger.debug("Inactivity detected on device: " + deviceSession);
                    // force top level screen display
                    if (StringUtils.isNotBlank(deviceSession.getUiSessionId())) {
                        // Only tried when a UI session ID is known, since showLoginScreen is
                        // addressed to that UI session.
                        try {
                            SoapOutbound soapOut = new SoapOutbound(deviceSession);
                            soapOut.showLoginScreen(deviceSession.getUiSessionId());

                        } catch (java.lang.Exception e) {
                            // oh well we tried...
                            logger.debug("Unable to force display of top level screen. "
                                    + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Every 60 s, treats a device as online when a TCP connection to its port opens within 10 s.
     * Online devices get their activity time refreshed; unreachable ones are marked offline in
     * both the session and the server status.
     */
    private void checkDeviceStatus() {
        final int CONNECT_TIMEOUT = 10000; // 10 seconds
        final int DEVICE_TCP_PORT = 80; // 80 is (probably) the device SOAP port

        // Devices with no IP address or an invalid licence are never probed, so their online flag
        // keeps its last value.
        for (SharpDeviceSession deviceSession : snapshotSessions()) {

            // skip devices without a known IP or with an invalid licence
            if (StringUtils.isBlank(deviceSession.getDeviceIP())
                    || deviceSession.isInvalidLicense()) {
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Checking status of device: " + deviceSession);
            }

            boolean successful = false;
            // Any connection exception counts as offline, including a timeout, a refusal or a host
            // name that cannot be resolved.
            try {
                InetSocketAddress endpoint =
                        new InetSocketAddress(deviceSession.getDeviceIP(), DEVICE_TCP_PORT);
                Socket socket = new Socket();
                socket.connect(endpoint, CONNECT_TIMEOUT);
                socket.close();
                successful = true;

            } catch (Exception e) {
                // exception is ok..
            }

            if (successful) {
                deviceSession.setOnline(true);
                getExtDeviceIntegrationAPI().updateDeviceStatusActivityTime(deviceSession.getSystemDeviceId());

            } else {
                deviceSession.setOnline(false);
                // no meaningful activity possible
                getExtDeviceIntegrationAPI().updateDeviceStatus(deviceSession.getSystemDeviceId(), false,
                        Messages.getString(getClass(), "SharpManagerImpl.status-offline"));
            }
            if (logger.isDebugEnabled()) {
                String status = (successful) ? "Online" : "Offline";
                logger.debug("Status of device at IP: " + deviceSession.getDeviceIP() + " is "
                        + status);
            }
        }
    }

    /**
     * Called once a user has logged in. It opens an escrow transaction and computes the limits and
     * access list for that user. The response carries a message key: invalid-login when no one is
     * logged in, insufficient-funds when every limit came out zero.
     */
    public ActionResponse enableUserSession(SharpDeviceSession deviceSession) {
        ActionResponse response = null;

        SharpLoginSession loginSession = deviceSession.getCurrentLogin();
        // With no valid login, the limits and access list are cleared to nothing, so a later
        // enableDevice hands the device no rights.
        if (loginSession == null || loginSession.isLoggedIn() == false) {
            logger.debug("enableUserSession called on invalid login.");
            // no longer logged in
            Utils.disableAllDeviceFeatures(deviceSession.getAcl());
            Utils.disableAllDeviceLimits(deviceSession.getLimits());
            response =
                    new ActionResponse(false, "SharpManagerImpl.invalid-login", null);
        } else {
            beginLoginSessionTransaction(deviceSession, loginSession);
    
            boolean accessOk = applyDeviceLimitsAndAccess(deviceSession, loginSession);
            if (accessOk) {
                response = new ActionResponse(true, "", null);
            } else {
                response = new ActionResponse(false, "SharpManagerImpl.insufficient-funds", null);
            }
        }
        return response;
    }

    /**
     * Opens the escrow transaction for the user and the selected shared account. The returned
     * amount both sets the restricted flag and becomes the available funds. A negative amount
     * marks an unrestricted user, and is stored as-is; applyDeviceLimitsAndAccess floors credit at
     * zero only for restricted users.
     */
    private void beginLoginSessionTransaction(SharpDeviceSession deviceSession,
            SharpLoginSession loginSession) {
        ExtDeviceIntegrationAPI.EscrowTransactionDetails escrowTransactionDetails =
                getExtDeviceIntegrationAPI().beginEscrowTransaction(
                        deviceSession.getSystemDeviceId(),
                        loginSession.getAuthenticatedUser(),
                        loginSession.getSelectedSharedAccountId());

        loginSession.setEscrowTransactionDetails(escrowTransactionDetails);

        // negative values represent unrestricted copy = 0
        boolean unrestricted = escrowTransactionDetails.getEscrowAmount() < 0.0;

        loginSession.setAccountRestricted(unrestricted == false);

        // refresh current user credit (if restricted)
        loginSession.setAvailableFunds(escrowTransactionDetails.getEscrowAmount());
    }

    /**
     * Sends the session's current access list and limits to the device over SOAP for the current
     * login's session ID. Any failure becomes a response carrying the cannot-enable-device2 key
     * and a readable reason, instead of an exception.
     */
    public ActionResponse enableDevice(SharpDeviceSession deviceSession) {
        ActionResponse response = null;
        try {
            logger.debug("Enabling Sharp OSA device: " + deviceSession);

            SoapOutbound soapOutbound = new SoapOutbound(deviceSession);
            soapOutbound.enableDevice(deviceSession.getCurrentLogin().getSessionId(),
                    deviceSession.getAcl(),
                    deviceSession.getLimits());

            logger.debug("Successfully enabled Sharp OSA device: " + deviceSession);
            response = new ActionResponse(true, "", null);

        } catch (Exception e) {
            WebUtils.logSOAPFaultException("Error enabling Sharp OSA device: "
                    + deviceSession.getDeviceIP(), e, logger);

            // process SOAP exception message
            String userErrMsg = e.getMessage();
            Throwable cause = e.getCause();
            // A refused connection is reported with a fixed message. Any other connect failure
            // uses the cause's own text, trimmed to empty if it is null.
            if (cause instanceof ConnectException) {
                String causeMsg = StringUtils.trimToEmpty(cause.getMessage());
                if (causeMsg.contains("Connection refused")) {
                    userErrMsg = "Network connection refused by device.";
                } else {
                    userErrMsg = causeMsg;
                }
            }
            response = new ActionResponse(false, "SharpManagerImpl.cannot-enable-device2",
                    new String[] { userErrMsg });
        }
        return response;
    }

    public boolean isSkipPrintReleaseWhenNoJobsEnabled(SharpDeviceSession deviceSession) {
        // Null when the session was loaded without a completed registration, so there is no ID to
        // read config with.
        Long deviceId = deviceSession.getSystemDeviceId();
        if (deviceId == null) {
            logger.error("Unable to restore device session, assuming default value for print release " +
                    "skip option.");
            return false;
        }
        boolean enabled = getDeviceConfigBoolean(deviceId,
            CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS);
        return enabled;
    }

    public boolean isDefault1ByteKeyboard(SharpDeviceSession deviceSession) {
        Long deviceId = deviceSession.getSystemDeviceId();
        if (deviceId == null) {
            logger.error("Unable to restore device session, assuming default value for '1byte-keyboard' option.");
            return DEFAULT_1BYTE_KEYBOARD;
        }
        // Unlike getDeviceConfigBoolean, an explicit DEFAULT value maps to the constant default
        // rather than simply to false. For example, YES gives true, DEFAULT or blank gives false,
        // and N gives false.
        String v = getExtDeviceIntegrationAPI().getDeviceConfig(
                deviceId, CONFIG_1BYTE_KEYBOARD);
        if (StringUtils.isBlank(v)
                || "DEFAULT".equalsIgnoreCase(v)) {
            return DEFAULT_1BYTE_KEYBOARD;
        }
        return v != null && v.toUpperCase().startsWith("Y");
    }
    
    /**
     * Unrestricted users may always print on the device. Restricted users, and a null login, which
     * is treated as restricted, may only do so when either the current key or the legacy USB key
     * starts with Y.
     */
    private boolean isOnDevicePrintingAllowed(SharpDeviceSession deviceSession, SharpLoginSession loginSession) {
        boolean restrictedUser = true; // safe default
        if (loginSession != null) {
            restrictedUser = loginSession.isAccountRestricted();
        }
        if (restrictedUser) {
            return getDeviceConfigBoolean(deviceSession.getSystemDeviceId(),
                        CONFIG_ALLOW_ON_DEVICE_PRINT)
                    || getDeviceConfigBoolean(deviceSession.getSystemDeviceId(),
                        CONFIG_ALLOW_USB_PRINT_LEGACY_KEY);
        }
        return true;
    }

	public boolean isAllowLimitJobs(SharpDeviceSession deviceSession) {
        // True only when the create-limit-jobs setting starts with Y; the boot default is N.
        return getDeviceConfigBoolean(deviceSession.getSystemDeviceId(),
            CONFIG_CREATE_LIMIT_JOBS);
    }

    /**
     * Builds the device access list from the configured deny list. USB and FTP print entries are
     * removed so those features are always exposed. Direct print and all its colour modes are
     * appended for users who may not print on the device. A document-filing display entry is
     * always added before Utils applies the list as exceptions.
     */
    private void enableDeviceFeatures(SharpDeviceSession deviceSession, SharpLoginSession loginSession) {
        String exceptionsStr = getExtDeviceIntegrationAPI().getDeviceConfig(
                deviceSession.getSystemDeviceId(), CONFIG_ACL_DENY_ACCESS);

        // Always allow USB (enabled at job level)
        exceptionsStr = exceptionsStr.replaceAll("PRINT.USB-DIRECT-PRINT", "");
        // Always allow FTP print (enabled at job level)
        exceptionsStr = exceptionsStr.replaceAll("PRINT.FTP-PULL-PRINT", "");

        // Appended after the configured list, so this overrides whatever ACL the device has for
        // restricted users.
        if (!isOnDevicePrintingAllowed(deviceSession, loginSession)) {
            // Now matter what ACL is set up for device, we need to override
            // to disable direct print for restricted users
            exceptionsStr += ",PRINT,"
                    + "PRINT.color-mode.monochrome,"
                    + "PRINT.color-mode.full-color,"
                    + "PRINT.color-mode.dual-color,"
                    + "PRINT.color-mode.triple-color,"
                    + "PRINT.color-mode.single-color";

            if (logger.isDebugEnabled()) {
                logger.debug("Disabling on-device printing");
            }
        }

        String[] exceptionNames = exceptionsStr.split(",");
        List<String> exceptions = new ArrayList<String>(exceptionNames.length);

        for (int i = 0; i < exceptionNames.length; i++) {
            // Example: #SYS.CLOCK becomes SETTINGS.SYSTEM-SETTINGS.CLOCK, while entries without
            // the prefix, such as PRINT, pass through unchanged.
            String exception = StringUtils.trim(exceptionNames[i]);

            // fixup non-complete system setting names
            exception = exception.replaceAll("#SYS", "SETTINGS.SYSTEM-SETTINGS");

            exceptions.add(exception);
        }

        // Query and print should always be available to user...
        // i.e. if for example you want to allow "Filing Box USB Memory Import",
        // then you need to allow "doc-filing-print.display-loginuser-files-only"
        exceptions.add("doc-filing-print.display-loginuser-files-only");

        Utils.enableDeviceFeaturesWithExceptions(deviceSession.getAcl(), exceptions);
    }

    /**
     * Fills the session's limits and access list for a login and returns whether the user may do
     * anything. A null login gets nothing. Unrestricted users get every feature, with colour
     * limited only when colour copying is not allowed. Restricted users get page counts derived
     * from credit for each function the device has. Access is denied only when all four counts are
     * zero.
     */
    private boolean applyDeviceLimitsAndAccess(SharpDeviceSession deviceSession,
                                            SharpLoginSession loginSession) {
        
        if (loginSession == null) {
            logger.debug("Applying zero limit on device as login session is not valid");
            Utils.disableAllDeviceLimits(deviceSession.getLimits());
            Utils.disableAllDeviceFeatures(deviceSession.getAcl());
            return false;
        }

        if (loginSession.isAccountRestricted() == false) {
            // user has no restrictions so enable all
            if (logger.isDebugEnabled()) {
                logger.debug("Account is unrestricted - " + loginSession);
            }
            // Setup limits base on color access
            enableDeviceFeatures(deviceSession, loginSession);
            if (getExtDeviceIntegrationAPI()
                    .allowColorCopying(deviceSession.getSystemDeviceId(), loginSession.getAuthenticatedUser())) {
                Utils.enableUnlimitedDeviceLimits(deviceSession.getLimits());
            } else {
                // Arguments follow the order used below: colour, grayscale, scan and fax. This
                // zeroes colour and leaves the others at -1.
                Utils.applyCopierDeviceLimits(deviceSession.getLimits(), 0, -1, -1, -1);
            }
            return true;
        }

        // establish available credit (account)
        // pad by a small amount to handle round down accuracy issues
        // eg available amount = 0.06 @ (0.02,0.03) = 3.0 not 2
        double ROUND_UP_HACK = 0.00001;
        // Example: credit 0.30 at 0.10 per page divides to 2.9999999999999996 in double
        // arithmetic, which truncates to 2. Padding to 0.30001 gives 3.0001 and truncates to 3.
        double creditAvailable = loginSession.getAvailableFunds() + ROUND_UP_HACK;
        if (creditAvailable < 0.0) {
            creditAvailable = 0.0;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Restricted user with credit: " + creditAvailable
                    + ", determine limits. " + loginSession);
        }

        // if user is restricted we've got to prepare device limits to match
        // logged in session characteristics
        Set<ExtDeviceFunction> deviceFunctions =
                getExtDeviceIntegrationAPI().getDeviceFunctions(
                        deviceSession.getSystemDeviceId());

        // Stays -1 when the device lacks the function or its cost is zero, so such functions are
        // not capped.
        int maxGrayscalePages = -1; // unlimited
        int maxColorPages = -1; // unlimited
        if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {

            // use configured paper size and duplex for limit reference...
            String limitReferencePaperSize = getExtDeviceIntegrationAPI().getDeviceConfig(
                    deviceSession.getSystemDeviceId(),
                    CONFIG_LIMIT_REFERENCE_PAPER_SIZE);
            boolean limitReferenceDuplex = getDeviceConfigBoolean(
                    deviceSession.getSystemDeviceId(),
                    CONFIG_LIMIT_REFERENCE_DUPLEX);
            if (logger.isDebugEnabled()) {
                logger.debug("Limit reference size is: " + limitReferencePaperSize + " duplex: "
                        + limitReferenceDuplex);
            }
            // The copy limit is priced for one reference page, for example A4 simplex, whatever
            // size the user later copies.
            PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum.findMatchingSize(
                    limitReferencePaperSize);

            double grayscaleCostPerPage = getExtDeviceIntegrationAPI().calculatePageCost(
                    deviceSession.getSystemDeviceId(),
                    loginSession.getAuthenticatedUser(),
                    loginSession.getSelectedSharedAccountId(),
                    limitReferencePaperSizeEnum, true, limitReferenceDuplex);

            double colorCostPerPage = getExtDeviceIntegrationAPI().calculatePageCost(
                    deviceSession.getSystemDeviceId(),
                    loginSession.getAuthenticatedUser(),
                    loginSession.getSelectedSharedAccountId(),
                    limitReferencePaperSizeEnum, false, limitReferenceDuplex);

            if (grayscaleCostPerPage > 0.0) {
                // Truncation toward zero: credit 1.00 at 0.25 a colour page gives 4; at 0.30 it
                // gives 3.
                maxGrayscalePages = (int) (creditAvailable / grayscaleCostPerPage);
            }
            if (colorCostPerPage > 0.0) {
                maxColorPages = (int) (creditAvailable / colorCostPerPage);
            }

            // Check for color copying capability
            if (!getExtDeviceIntegrationAPI()
                    .allowColorCopying(
                            deviceSession.getSystemDeviceId(),
                            loginSession.getAuthenticatedUser())) {
                // Zero here forces colour off even when credit would cover pages, because the user
                // has no colour copy permission.
                maxColorPages = 0;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Setting copy limits on user: "
                        + loginSession.getAuthenticatedUser() + " Credit: " + creditAvailable
                        + " - MaxColorPages: " + maxColorPages
                        + " MaxGrayscalePages: " + maxGrayscalePages);
            }
        }

        int maxScanPages = -1; // unlimited
        if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
            ScanCostModel costModel = (ScanCostModel) getExtDeviceIntegrationAPI()
                    .getJobCostModel(deviceSession.getSystemDeviceId(),
                            loginSession.getAuthenticatedUser(),
                            loginSession.getSelectedSharedAccountId(),
                            ExtDeviceIntegrationAPI.JobType.SCAN);

            if (logger.isDebugEnabled()) {
                logger.debug("scan cost model: " + costModel);
            }

            // Cost of the pages billed at the normal rate before volume pricing starts. Example:
            // 0.10 per page with a 100-page volume limit gives 10.00.
            double volumeLimit = costModel.getCostPerPage() * costModel.getVolumePageLimit();
            // Continuing the example with 0.05 per page beyond the volume limit: credit 5.00
            // allows 50 pages, while credit 12.00 allows 100 + (int)(2.00001 / 0.05) = 140.
            if (creditAvailable < volumeLimit) {
                // simplest case
                if (costModel.getCostPerPage() > 0.0) {
                    maxScanPages = (int) (creditAvailable / costModel.getCostPerPage());
                }
            } else {
                // When the normal cost is zero the volume limit is zero, so any credit lands here
                // and is priced at the volume rate alone.
                if (costModel.getVolumeCostPerPage() > 0.0) {
                    maxScanPages = costModel.getVolumePageLimit()
                            + (int) ((creditAvailable - volumeLimit) / costModel
                                    .getVolumeCostPerPage());
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Setting scan limits on user: "
                        + loginSession.getAuthenticatedUser() + " pages: "
                        + maxScanPages);
            }
        }

        int maxFaxPages = -1; // unlimited
        if (deviceFunctions.contains(ExtDeviceFunction.FAX)) {
            FaxCostModel costModel = (FaxCostModel) getExtDeviceIntegrationAPI()
                    .getJobCostModel(deviceSession.getSystemDeviceId(),
                            loginSession.getAuthenticatedUser(),
                            loginSession.getSelectedSharedAccountId(),
                            ExtDeviceIntegrationAPI.JobType.FAX);

            if (logger.isDebugEnabled()) {
                logger.debug("fax cost model: " + costModel);
            }

            // Same tiered calculation as scanning, using the fax cost model.
            double volumeLimit = costModel.getCostPerPage() * costModel.getVolumePageLimit();
            if (creditAvailable < volumeLimit) {
                // simplest case
                if (costModel.getCostPerPage() > 0.0) {
                    maxFaxPages = (int) (creditAvailable / costModel.getCostPerPage());
                }
            } else {
                if (costModel.getVolumeCostPerPage() > 0.0) {
                    maxFaxPages = costModel.getVolumePageLimit()
                            + (int) ((creditAvailable - volumeLimit) / costModel
                                    .getVolumeCostPerPage());
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Setting fax limits on user: "
                        + loginSession.getAuthenticatedUser() + " pages: "
                        + maxFaxPages);
            }
        }

        Utils.applyCopierDeviceLimits(deviceSession.getLimits(), maxColorPages, maxGrayscalePages,
                maxScanPages, maxFaxPages);

        boolean ret = false;
        // Deny only if every function is capped at zero; a single unlimited or positive function
        // keeps the features enabled.
        if (maxGrayscalePages == 0 && maxColorPages == 0 &&
                maxScanPages == 0 && maxFaxPages == 0) {
            Utils.disableAllDeviceFeatures(deviceSession.getAcl());
            ret = false;
        } else {
            enableDeviceFeatures(deviceSession, loginSession);
            ret = true;
        }
        return ret;
    }

    /**
     * Searches all active logins, not just the current one, because jobs can outlive the login
     * that started them. The caller holds the device session lock while this runs.
     */
    private SharpJobDetails getTrackedJob(SharpDeviceSession deviceSession, String jobId) {
        for (SharpLoginSession loginSession : deviceSession.getActiveLogins()) {
            SharpJobDetails job = loginSession.getJobById(jobId);
            if (job != null) {
                return job;
            }
        }
        return null;
    }

    /**
     * Decides whether the device may start a job and with what limits. A job ID already tracked is
     * a restart, and gets the limits stored when it first began. Otherwise a login is chosen: the
     * job's own login for on-device print, the current login for anything else. The access rules
     * are checked, and a new job is recorded with a copy of the limits.
     */
    public BeginJobResponse beginJob(SharpDeviceSession deviceSession, String jobId, EMFPJOBTYPE jobType,
            String jobMode, String sessionId) {

        synchronized (deviceSession) {
            if (logger.isDebugEnabled()) {
                logger.debug("beginJob() jobId = " + jobId + ", sessionId = " + sessionId);
            }

            // A blank ID throws, unlike the print job methods, which only log and return.
            if (StringUtils.isBlank(jobId)) {
                throw new ApplicationException("Invalid jobId");
            }

            SharpJobDetails trackedJob = getTrackedJob(deviceSession, jobId);
            if (trackedJob != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("trackedJob: " + jobId + " is being restarted. Reapply limits.");
                }
                return new BeginJobResponse(true, trackedJob.getRemainingLimits());
            }


            deviceSession.updateActivity();
            
            // sessionId is the login ID the device saved with the job; it can differ from whoever
            // is logged in now.
            SharpLoginSession jobLogin = deviceSession.getLoginSessionById(sessionId);
            SharpLoginSession currentLogin = deviceSession.getCurrentLogin();
            
            // Choose the job's own login if this is an on-device print job
            
            SharpLoginSession loginSession;
            // On-device print jobs may run after their user has logged out, so they use the job's
            // login rather than the current one.
            if (Utils.isOnDevicePrint(jobType, jobMode)) {
                // this is an on-device print job
                logger.debug("On-device print - using login session associated with job: " + jobLogin);
                loginSession = jobLogin;
            } else {
                // obtain credentials from current login session (current user logged in to device)
                loginSession = currentLogin;
                if (jobLogin == currentLogin) {
                    // expected and typical case!
                } else {
                    logger.debug("Current login doesn't match the login associated with the job. " +
                            "Current login: " + currentLogin
                            + ", Job login: " + jobLogin);
                }
            }
            if (loginSession == null) {
                throw new ApplicationException("No login session found for job: " + jobId
                    + ", type: " + jobType + ", jobMode: " + jobMode + ", sessionId: " + sessionId);
            }

            if (Utils.isOnDevicePrint(jobType, jobMode)) {
                // A cleared transaction means this login was already committed. Reopening it and
                // re-adding the login to the active list lets the cleanup loop and endJob commit
                // the new transaction.
                if (loginSession.getEscrowTransactionDetails() == null) {
                    logger.debug("Transaction is closed, create new transaction");
                    beginLoginSessionTransaction(deviceSession, loginSession);
                    // while we are create session, add to active list of sessions
                    synchronized(deviceSession) {
                        deviceSession.getActiveLogins().add(loginSession);
                    }
                }
            } else {
                // For copy, scan and fax jobs, both a live login and an open transaction are
                // required; without them all limits and features are cleared.
                if (!loginSession.isLoggedIn()
                        || loginSession.getEscrowTransactionDetails() == null) {
                    logger.debug("Denying job as no user is logged in to device: " + deviceSession);
                    Utils.disableAllDeviceLimits(deviceSession.getLimits());
                    Utils.disableAllDeviceFeatures(deviceSession.getAcl());
                    return new BeginJobResponse(false, deviceSession.getLimits());
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Job started on device: " + deviceSession);
            }

            // Restricted users may be denied starting multiple jobs
            boolean isNewJob = true;
            // A job ID already attached to this login counts as a continuation, not a second job.
            for (SharpJobDetails currentJob : loginSession.getAllJobs()) {
                if (jobId.equals(currentJob.getJobID())) {
                    logger.debug("Already seen job Id: " + jobId);
                    isNewJob = false;
                    break;
                }
            }

            // Unrestricted users and continuing jobs skip this check. A restricted user with an
            // unfinished job is refused only when deny-multiple-jobs starts with Y.
            if (loginSession.isAccountRestricted() && isNewJob) {
                if (loginSession.allJobsComplete() == false) {
                    logger.debug("Restricted user attempted to start multiple jobs.  Job ID: "
                            + jobId);
                    if (getDeviceConfigBoolean(deviceSession.getSystemDeviceId(),
                            CONFIG_DENY_MULTIPLE_JOBS)) {
                        logger.debug("Deny multiple jobs enabled, so deny this job.  Job ID: "
                                + jobId);
                        Utils.disableAllDeviceLimits(deviceSession.getLimits());
                        Utils.disableAllDeviceFeatures(deviceSession.getAcl());
                        return new BeginJobResponse(false, deviceSession.getLimits());
                    }
                }
            }

            // Limits are recomputed from the login's current available funds, which endJob lowers
            // as each job's cost is known.
            if (!applyDeviceLimitsAndAccess(deviceSession, loginSession)) {
                logger.debug("beginJob: Denying access for Job ID " + jobId);
                return new BeginJobResponse(false, deviceSession.getLimits());
            }

            String statusMsg = Messages.getString(getClass(),
                    "SharpManagerImpl.status-copying-in-progress",
                    loginSession.getAuthenticatedUser());
            getExtDeviceIntegrationAPI().updateDeviceStatus(deviceSession.getSystemDeviceId(), true,
                    statusMsg);

            if (isNewJob) {
                // The clone keeps this job's starting limits apart from the shared session limits,
                // which later jobs overwrite; a restart returns them.
                LIMITSDOCTYPE clonedLimits = Utils.cloneDeviceLimits(deviceSession.getLimits());
                SharpJobDetails job = new SharpJobDetails(jobId, clonedLimits,
                        (loginSession.isAccountRestricted() == false));
                loginSession.addNewJob(job);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("beginJob: Allowing access for Job ID " + jobId);
        }
        
        // Success responses from both new and continuing jobs return the session limits as just
        // recomputed.
        return new BeginJobResponse(true, deviceSession.getLimits());
    }

    /**
     * Builds the prefix for an on-device print transaction comment. USB gives USB Print and
     * RETRIEVED gives Retrieved Print. REGULAR_PRINT or any other mode gives just a space and
     * Print, and logs an error.
     */
    private static String getCommentForJobMode(SharpPrintJobMode jobMode) {
        String comment = "";
        switch (jobMode) {
        case USB:
            comment = "USB";
            break;
        case FTP:
            comment = "FTP";
            break;
        case SMB:
            comment = "SMB";
            break;
        case RETRIEVED:
            comment = "Retrieved";
            break;
        case REGULAR_PRINT:
            comment = "";
            break;
        default:
            break;
        }
        if (StringUtils.isBlank(comment)) {
            logger.error("Requested comment for SharpPrintJobMode:" + jobMode);
        }
        return comment + " Print";
    }

    /**
     * Adds the pages reported so far to the first active login that owns the job ID. Funds are not
     * changed here; cost is only applied in endJob. Returns false and logs an error when no active
     * login holds the job.
     */
    public boolean updateJob(SharpDeviceSession deviceSession, String jobId, int pagesOutColor,
            int pagesOutGrayscale) {

        if (StringUtils.isBlank(jobId)) {
            throw new ApplicationException("Invalid jobId");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("updateJob() jobId = " + jobId + ", color-pages="
                    + pagesOutColor + ", grayscale-pages=" + pagesOutGrayscale
                    + ", deviceSession = " + deviceSession);
        }
            
        boolean foundJob = false;
        synchronized (deviceSession) {
            for (SharpLoginSession loginSession : deviceSession.getActiveLogins()) {
                SharpJobDetails job = loginSession.getJobById(jobId);
                if (job == null) {
                    // check next login session
                    continue;
                }
                logger.debug("Applying job details to job: " + jobId);
                foundJob = true;
                
                // record the pages output so far for this job
                job.addPagesOut(pagesOutColor, pagesOutGrayscale);
                if (logger.isDebugEnabled()) {
                    logger.debug("updateJob: Login for " + loginSession.getAuthenticatedUser()
                            + " now has available credit of: " + loginSession.getAvailableFunds());
                }
                break;
            }
            if (!foundJob) {
                logger.error("Unable to locate a matching job in a login session for jobid: "
                        + jobId);
            }
            return foundJob;
        }
    }

    /**
     * Stores the final job details, optionally marks the job complete and deducts the calculated
     * cost from the owning login's available funds. It then tries a non-forced commit, which only
     * succeeds once the user has logged out and every job is complete. Returns false when no
     * active login holds the job.
     */
    public boolean endJob(
            SharpDeviceSession deviceSession,
            String jobId,
            List<ExtDeviceIntegrationAPI.JobDetails> allJobDetails,
            boolean isComplete) {

        if (StringUtils.isBlank(jobId)) {
            throw new ApplicationException("Invalid jobId");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("endJob: jobId = " + jobId + ", allJobDetails="
                    + allJobDetails + ", deviceSession = " + deviceSession);
        }

        boolean foundJob = false;
        synchronized (deviceSession) {
            for (SharpLoginSession loginSession : deviceSession.getActiveLogins()) {
                SharpJobDetails job = loginSession.getJobById(jobId);
                if (job == null) {
                    // check next login session
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("endJob: Applying job details to job: " + jobId
                            + " details: " + allJobDetails);
                }
                foundJob = true;
                // Replaces rather than appends, so the details list must describe the whole job,
                // as the commit sums each job's details only once.
                job.setAllJobDetails(allJobDetails);

                if (isComplete) {
                    job.setComplete();
                }

                // update the users available funds, so that any limits set are up to date with their 
                // new theoretical balance
                double jobCost = getExtDeviceIntegrationAPI()
                        .calculateJobCost(deviceSession.getSystemDeviceId(),
                                loginSession.getAuthenticatedUser(),
                                loginSession.getSelectedSharedAccountId(),
                                allJobDetails);

                double availableFundsBefore = loginSession.getAvailableFunds();
                // Example: funds 5.00 and a job cost of 1.20 leave 3.80, and the next beginJob
                // computes its limits from 3.80.
                loginSession.setAvailableFunds(loginSession.getAvailableFunds() - jobCost);

                if (logger.isDebugEnabled()) {
                    logger.debug("endJob: Login for " + loginSession.getAuthenticatedUser()
                            + " now has available credit of: " + loginSession.getAvailableFunds()
                            + ". Before: " + availableFundsBefore + ". Job Cost: " + jobCost);
                }

                commitLoginSessionIfRequired(loginSession, false);
                break;
            }
            if (!foundJob) {
                logger.error("Unable to locate a matching job in a login session for jobid: "
                        + jobId);
            }
            return foundJob;
        }
    }

    /**
     * Records who started a print job that may turn out to be an on-device print, using the login
     * saved under the device's session ID. endPrintJob charges the recorded user. An unknown
     * session ID records nothing, so endPrintJob will not charge the job.
     */
    public void beginPrintJob(SharpDeviceSession deviceSession,
                String jobId, String sessionId) {
        if (StringUtils.isBlank(jobId)) {
            logger.error("Invalid jobId");
            return;
        }

        SharpLoginSession loginSession = null;
        String authenticatedUser = null;
        Long selectedSharedAccountId = null;

        synchronized (deviceSession) {
            // sessionId refers to that which was saved at login
            // i.e. the last user to normally log in to the device
            loginSession = deviceSession.getLoginSessionById(sessionId);
            if (loginSession == null) {
                logger.debug("No login sessions for print job with session: " + sessionId
                        + ". Will not be a on-device print.");
                 return;
            }
            authenticatedUser = loginSession.getAuthenticatedUser();
            selectedSharedAccountId = loginSession.getSelectedSharedAccountId();

            // ensure we don't timeout this session for a little while
            deviceSession.updateActivity();

            if (logger.isDebugEnabled()) {
                logger.debug("beginJobPrint:jobId=" + jobId + ",user=" + authenticatedUser
                        + ",account=" + selectedSharedAccountId);
            }

            SharpDeviceSession.LoginSessionParams loginDetailsForOnDevicePrint =
                    new SharpDeviceSession.LoginSessionParams(authenticatedUser, selectedSharedAccountId);

            // check for 2nd insertion of the same print job
            if (!deviceSession.getPotentialOnDevicePrintJobs().containsKey(jobId)) {
                // The first record for a job ID wins; a second insertion is only logged and does
                // not replace the user.
                deviceSession.getPotentialOnDevicePrintJobs().put(jobId, loginDetailsForOnDevicePrint);
            } else {
                logger.debug("Duplicate print job ID?");
            }

            if (logger.isDebugEnabled()) {
                int numberPotentialOnDevicePrintJobs = deviceSession.getPotentialOnDevicePrintJobs().size();
                logger.debug("beginPrintJob: Number of numberPotentialOnDevicePrintJobs=" +
                        numberPotentialOnDevicePrintJobs);
            }
        }
    }

    /**
     * Every mode other than REGULAR_PRINT counts as on-device printing and is charged in
     * endPrintJob.
     */
    private static boolean isOnDevicePrint(SharpPrintJobMode jobMode) {
        return (jobMode != SharpPrintJobMode.REGULAR_PRINT);
    }

    /**
     * Charges a finished on-device print to the user recorded by beginPrintJob, through its own
     * escrow transaction that is opened and completed at once. It deducts the cost from the
     * current login only when that login belongs to the same user. The pending record is removed
     * for regular prints too, and an unknown job ID is only logged.
     */
    public void endPrintJob(
            SharpDeviceSession deviceSession,
            String jobId,
            List<ExtDeviceIntegrationAPI.JobDetails> allJobDetails,
            SharpPrintJobMode jobMode,
            String printJobName) {

        if (StringUtils.isBlank(jobId)) {
            logger.error("Invalid jobId");
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("endJobPrint: jobId=" + jobId + ", jobMode=" + jobMode + ", allJobDetails=" + allJobDetails);
        }

        synchronized (deviceSession) {

            SharpDeviceSession.LoginSessionParams potentialOnDevicePrintJob =
                        (SharpDeviceSession.LoginSessionParams) deviceSession.getPotentialOnDevicePrintJobs().get(jobId);
            if (potentialOnDevicePrintJob == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("potentialOnDevicePrintJob == null. Job expired?");
                }

            } else {
                if (isOnDevicePrint(jobMode)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("user=" + potentialOnDevicePrintJob.getAuthenticatedUser()
                                + ",account="
                                + potentialOnDevicePrintJob.getSelectedSharedAccountId());
                    }

                    boolean invoice = true; // default
                    // Default comment, for example USB Print: report.pdf, replaced by the current
                    // login's own comment when that is not empty.
                    String comment = getCommentForJobMode(jobMode) + ": " + printJobName;
                    SharpLoginSession loginSession = deviceSession.getCurrentLogin();
                    if (loginSession != null) {
                        if (StringUtils.isNotEmpty(loginSession.getComment())) {
                            comment = loginSession.getComment();
                        }
                        invoice = loginSession.getInvoice();
                    }
                    try {
                        ExtDeviceIntegrationAPI.EscrowTransactionDetails escrowTransactionDetails =
                                getExtDeviceIntegrationAPI().beginEscrowTransaction(
                                        deviceSession.getSystemDeviceId(),
                                        potentialOnDevicePrintJob.getAuthenticatedUser(),
                                        potentialOnDevicePrintJob.getSelectedSharedAccountId());

                        // The same page-size multipliers used for committed copy sessions apply
                        // here, so a half-page size is charged half.
                        allJobDetails = applyPageSizeCountMultipliers(
                                allJobDetails, deviceSession);

                        // Failures are logged and not retried; the pending record is still removed
                        // below.
                        getExtDeviceIntegrationAPI().completeEscrowTransaction(
                                escrowTransactionDetails.getEscrowTransactionId(),
                                -1.0, comment, invoice, allJobDetails);

                    } catch (java.lang.Exception e) {
                        logger.error("Unable to commit copier escrow transaction.", e);
                    }

                    // release users can release jobs from different
                    // users and hence we should only apply job costs to session
                    // if we are releasing our own user's print job

                    if (loginSession != null
                            && loginSession.isLoggedIn()
                            && !StringUtils.isBlank(potentialOnDevicePrintJob.getAuthenticatedUser())
                            && potentialOnDevicePrintJob.getAuthenticatedUser().equals(
                                loginSession.getAuthenticatedUser())) {
                        // Only lowers the in-memory funds for the session's limits; the money
                        // itself was already charged by the transaction above.
                        double jobCost = getExtDeviceIntegrationAPI()
                                .calculateJobCost(deviceSession.getSystemDeviceId(),
                                        potentialOnDevicePrintJob.getAuthenticatedUser(),
                                        loginSession.getSelectedSharedAccountId(),
                                        allJobDetails);

                        double availableFundsBefore = loginSession.getAvailableFunds();
                        loginSession.setAvailableFunds(loginSession.getAvailableFunds() - jobCost);
                        if (logger.isDebugEnabled()) {
                            logger.debug("endPrintJob: Login for "
                                + loginSession.getAuthenticatedUser()
                                + " now has available credit of: "
                                + loginSession.getAvailableFunds() + ". Before: "
                                + availableFundsBefore + ". Job Cost: " + jobCost);
                        }
                    }
                }

                // Removed whether or not the job was charged, so a job ID can only be charged
                // once.
                deviceSession.getPotentialOnDevicePrintJobs().remove(jobId);
                logger.debug("endPrintJob: Number of PotentialUSBPrintJobs="
                        + deviceSession.getPotentialOnDevicePrintJobs().size());
            }
        }
    }

    /**
     * Completes a login's escrow transaction and drops the login from its device's active list.
     * This happens when forced, or when the user has logged out and all jobs are complete. The
     * device lock comes first and the login lock second, matching callers such as endJob and
     * handleLogout that already hold the device lock.
     */
    private void commitLoginSessionIfRequired(SharpLoginSession loginSession, boolean force) {
        if (force) {
            if (logger.isDebugEnabled()) {
                logger.debug("Force commiting login session for user: "
                        + loginSession.getAuthenticatedUser());
            }
        }

        synchronized (loginSession.getAssociatedDevice()) {
        synchronized (loginSession) {
            // Example: a user who logs out while a job is still printing is not committed by
            // handleLogout. The later endJob with isComplete true, or the cleanup loop, commits
            // the login.
            if (force
                    || ((loginSession.isLoggedIn() == false) && loginSession
                            .allJobsComplete()))
            {

                // A null transaction means this login was already committed; only the list removal
                // below then runs.
                if (loginSession.getEscrowTransactionDetails() != null) {
                    List<SharpJobDetails> loginSessionJobs = loginSession.getAllJobs();
                    // Collects details from every job, finished or not, so a forced commit still
                    // charges the pages reported so far.
                    List<ExtDeviceIntegrationAPI.JobDetails> allJobDetails = new ArrayList<ExtDeviceIntegrationAPI.JobDetails>(
                            loginSessionJobs.size());
                    for (SharpJobDetails job : loginSessionJobs) {
                        // note build tentative summary from ALL jobs (not
                        // just complete jobs)
                        if (job.getAllJobDetails() != null) {
                            allJobDetails.addAll(job.getAllJobDetails());
                        } else {
                            logger.debug("Job " + job.getJobID()
                                    + " has no pages yet so not commiting.");
                        }
                    }

                    allJobDetails = applyPageSizeCountMultipliers(
                            allJobDetails, loginSession.getAssociatedDevice());

                    logger.debug("Commiting transaction for login session associated with user: "
                            + loginSession .getAuthenticatedUser());

                    try {
                        getExtDeviceIntegrationAPI().completeEscrowTransaction(
                                loginSession .getEscrowTransactionDetails()
                                        .getEscrowTransactionId(), -1.0,
                                loginSession.getComment(),
                                loginSession.getInvoice(), allJobDetails);

                    } catch (java.lang.Exception e) {
                        logger.error("Unable to commit copier escrow transaction.", e);
                    }
                    // Cleared even when the commit call threw, so the same transaction is not
                    // committed twice.
                    loginSession.setEscrowTransactionDetails(null);
                }

                // Removal locks the list, as cleanupSessions does when it copies it.
                synchronized(loginSession.getAssociatedDevice().getActiveLogins()) {
                    loginSession.getAssociatedDevice().getActiveLogins().remove(loginSession);
                }
            }
        }
        }
    }

    /**
     * Returns a new list where each copy entry whose paper size matches a configured factor has
     * its page count scaled, rounded and kept at least 1. Non-copy entries and unmatched copies
     * pass through unchanged, and a blank config returns the input list itself.
     */
    private List<ExtDeviceIntegrationAPI.JobDetails> applyPageSizeCountMultipliers(
            List<ExtDeviceIntegrationAPI.JobDetails> allJobDetails,
            SharpDeviceSession deviceSession) {

        String multiplierConfig = getExtDeviceIntegrationAPI().getDeviceConfig(
                deviceSession.getSystemDeviceId(),
                CONFIG_PAGE_COUNT_MULTIPLIER);

        if (StringUtils.isBlank(multiplierConfig)) {
            // no multipliers
            return allJobDetails;
        }

        // Example: A3:0.5;11X17:0.5 splits into two entries; an entry without exactly one colon is
        // skipped.
        String[] multipliers = multiplierConfig.split("[;,]");

        List<ExtDeviceIntegrationAPI.JobDetails> ret =
                new ArrayList<ExtDeviceIntegrationAPI.JobDetails>(allJobDetails.size());
        for (ExtDeviceIntegrationAPI.JobDetails jobDetails : allJobDetails) {
            if (!(jobDetails instanceof ExtDeviceIntegrationAPI.CopyDetails)) {
                // cannot apply multiplier
                ret.add(jobDetails);
                continue;
            }

            ExtDeviceIntegrationAPI.CopyDetails copyDetails =
                    (ExtDeviceIntegrationAPI.CopyDetails) jobDetails;

            // see if any multiplier matches this job
            int newPageCount = -1;
            // The first matching entry wins, so a later entry for the same size is ignored.
            for (String m : multipliers) {
                String[] tuple = m.split(":");
                if (tuple.length != 2) {
                    logger.debug("Invalid multiplier format: " + tuple[0]);
                    continue;
                }

                String paperSize = null;
                double multipler = 1.0;
                try {
                    paperSize = StringUtils.trimToEmpty(tuple[0]);
                    multipler = Double.parseDouble(StringUtils.trimToEmpty(tuple[1]));

                } catch (Exception e) {
                    logger.error("Invalid mulipler value: " + m, e);
                    continue;
                }

                if (StringUtils.equalsIgnoreCase(copyDetails.getPaperSize(), paperSize)) {
                    // match
                    newPageCount = (int) Math.round(multipler * copyDetails.getPages());
                    // Math.round rounds halves up: 3 pages × 0.5 gives 2, and 1 page × 0.5 gives
                    // 1. A factor of 0.3 on 1 page rounds to 0, which is raised to 1 so no copy is
                    // free.
                    if (newPageCount < 1) {
                        newPageCount = 1;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adjusting page count for size: " + paperSize + " from "
                                + copyDetails.getPages() + " to " + newPageCount);
                    }
                    break;
                }
            } // end foreach multiplier

            // A match builds a new CopyDetails, leaving the caller's original entry unchanged.
            if (newPageCount != -1) {
                ExtDeviceIntegrationAPI.CopyDetails copyCopy = new ExtDeviceIntegrationAPI.CopyDetails(
                        copyDetails.getPaperSize(),
                        copyDetails.isGrayScale(), copyDetails.isDuplex(),
                        newPageCount);
                ret.add(copyCopy);
                continue;

            } else {
                // use unchanged copy details
                ret.add(copyDetails);
                continue;
            }
        } // end foreach jobDetails

        return ret;
    }

    public boolean getDeviceConfigBoolean(long deviceId, String key) {
        String v = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, key);
        // Case-insensitive: Y, yes and YES are true; null, blank, N or any other text is false.
        if (v != null && v.toUpperCase().startsWith("Y")) {
            return true;
        }
        return false;
    }

    /**
     * Logs out any previous user on the device, committing their login when all its jobs are
     * complete, then creates the new login and posts a logged-in status. All of this happens under
     * the device lock, so the device never has two current logins.
     */
    public void createLoginSession(SharpDeviceSession deviceSession, String username) {
        synchronized(deviceSession) {
            // ensure that any previous user is logged out
            if (deviceSession.getCurrentLogin() != null) {
                logger.debug("Previous user still logged in. Logout now.");
                handleLogout(deviceSession);
            }
    
            deviceSession.createNewLoginSession(username);
            updateDeviceStatus(deviceSession, Messages
                    .getString(getClass(),
                            "SharpManagerImpl.status-user-has-logged-in", username));
    
            logger.debug("logged in '" + username + "'");
        }
    }

    /**
     * Marks the current login as logged out and tries a non-forced commit. It then clears the
     * current login and both back-button flags, and posts the awaiting-login status. A login with
     * unfinished jobs stays in the active list until endJob or the cleanup loop commits it.
     */
    public void handleLogout(SharpDeviceSession deviceSession) {
        synchronized (deviceSession) {
            if (deviceSession.getCurrentLogin() != null) {
                SharpLoginSession currentLogin = deviceSession.getCurrentLogin();
                if (logger.isDebugEnabled()) {
                    logger.debug("Logging out session for user: "
                            + currentLogin.getAuthenticatedUser());
                }
    
                // Must come before the commit, which only proceeds for logins that are no longer
                // logged in.
                currentLogin.setLoggedIn(false);
    
                commitLoginSessionIfRequired(currentLogin, false);
    
                deviceSession.setCurrentLogin(null);
                deviceSession.setCardLoginBackButtonPressed(false);
                deviceSession.setLoginChoiceBackButtonPressed(false);
                updateDeviceStatus(deviceSession, Messages
                        .getString(getClass(),
                                "SharpManagerImpl.status-awaiting-login"));
            }
        }
    }

    private String sharpDeviceIdToFilename(String sharpDeviceId) {
        // normally just a plain device ID string

        // may also be something weird like if in MFP maintenance mode:
        // Maintenance_mode\\00\\00567\\6374.txt

        String r = sharpDeviceId.replace('\\', ' ').replace('/', ' ');
        // Example: a/b:c* first becomes a b:c*, and then removing colon, star, question mark,
        // double quote, pipe and space leaves abc.
        r = r.replaceAll("[\\:\\*\\?\\\"\\| ]", "");
        return r;
    }

    /**
     * Caches the session under its device ID, then overwrites that device's state file with a
     * serialized copy. A write failure is only logged, so the in-memory session stays in use.
     */
    private void persistDeviceSession(String sharpDeviceId, SharpDeviceSession deviceSession) {
        _deviceSessionMap.put(sharpDeviceId, deviceSession);

        synchronized (_sessionPersistanceLock) {
            File sharpStateDirectory = new File(ServerConfig.getInstance()
                    .getInternalStatePath(), INTERNAL_STATE_DIR);
            // A directory that cannot be created is only logged; the write below then fails and is
            // logged too.
            if (!sharpStateDirectory.isDirectory() && !sharpStateDirectory.mkdirs()) {
                logger.error("Unable to create internal state sub directory: "
                        + sharpStateDirectory.getAbsolutePath());
            }
    
            String filename = sharpDeviceIdToFilename(sharpDeviceId);
    
            File storeFile = new File(sharpStateDirectory, filename);
    
            try {
                IOUtils.serializeObjectToFile(storeFile, deviceSession);
    
            } catch (IOException e) {
                logger.error("Unable to persist sharp device session to disk at: "
                        + storeFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Reads a device's state file back. It returns null when the file is missing or cannot be
     * deserialized, and getSharpDeviceSession then reports that no session exists.
     */
    private SharpDeviceSession loadDeviceSession(String sharpDeviceId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading Sharp device session from disk for device id: "
                    + sharpDeviceId);
        }
        synchronized (_sessionPersistanceLock) {
            File sharpStateDirectory = new File(ServerConfig.getInstance()
                    .getInternalStatePath(), INTERNAL_STATE_DIR);

            String filename = sharpDeviceIdToFilename(sharpDeviceId);

            File storeFile = new File(sharpStateDirectory, filename);

            SharpDeviceSession deviceSession = null;

            if (storeFile.exists()) {
                try {
                    deviceSession =
                            (SharpDeviceSession) IOUtils.deserializeObjectFromFile(storeFile);

                } catch (java.lang.Exception e) {
                    logger.error("Unable to load sharp device session data from: "
                            + storeFile.getAbsolutePath(), e);
                }
            } else {
                logger.debug("Device session file does not exist for device: "
                        + sharpDeviceId + ". File: " + storeFile);
            }

            return deviceSession;
        }
    }

    /**
     * Posts a status message for the device. It is marked in use only while a current login is
     * still logged in, and sessions without a device ID are ignored with a debug log.
     */
    public void updateDeviceStatus(SharpDeviceSession deviceSession, String statusMessage) {
        if (deviceSession == null || StringUtils.isBlank(deviceSession.getSharpDeviceId())) {
            logger.debug("Status update on unexpected device session: " + deviceSession);

        } else {
            boolean inUse = false;
            if (deviceSession.getCurrentLogin() != null
                    && deviceSession.getCurrentLogin().isLoggedIn()) {
                inUse = true;
            }
            getExtDeviceIntegrationAPI().updateDeviceStatus(deviceSession.getSystemDeviceId(), inUse,
                    statusMessage);
        }
    }

    /**
     * Returns the logged-in user's name with full name and email, trimmed to empty strings when
     * the lookup finds nothing. Returns null for an invalid session or when nobody is logged in.
     */
    public LoggedInUserDetails getLoggedInUserDetails(SharpDeviceSession deviceSession) {
        if (deviceSession == null || StringUtils.isBlank(deviceSession.getSharpDeviceId())) {
            logger.debug("Invalid device session " + deviceSession);
            return null;

        } else {
            SharpLoginSession loginSession = deviceSession.getCurrentLogin();
            if (loginSession == null || loginSession.isLoggedIn() == false) {
                logger.debug("No user currently logged in: " + loginSession);
                return null;

            } else {
                // note this may return null
                ExtDeviceIntegrationAPI.BasicUserDetails userDetails = getExtDeviceIntegrationAPI()
                        .getBasicUserDetails(loginSession.getAuthenticatedUser());
                if (userDetails == null) {
                    return new LoggedInUserDetails(loginSession.getAuthenticatedUser(), "", "");
                } else {
                    return new LoggedInUserDetails(
                            loginSession.getAuthenticatedUser(),
                            StringUtils.trimToEmpty(userDetails.getFullName()),
                            StringUtils.trimToEmpty(userDetails.getEmailAddress()));
                }
            }
        }
    }

    /**
     * The injected integration API, which every config read, status update and transaction in this
     * class goes through.
     */
    public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
        return _extDeviceIntegrationAPI;
    }

    public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
        _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }

}
