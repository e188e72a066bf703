/*
 * Manages server-side state for a family of network multifunction devices. Device sessions live in
 * a synchronized in-memory map keyed by the device's own ID, and each is also serialized to a file
 * so it survives a restart. The first lookup starts three daemon polling threads for cleanup,
 * online status and forced logout. Registration writes default per-device config and subscribes to
 * device events. A login opens an escrow transaction whose funds bound the copy, scan and fax page
 * limits written into the session's ACL and limits docs. Jobs are charged as they end and
 * committed once the user has logged out and every job is complete, or when a timeout forces it.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.sharp.controller.SharpMessageTranslator;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.helper.LogUtil;
import com.papercut.server.lang.helper.WebUtil;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.COMPLEXDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.COMPLEXSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-user state of its own: login and job state hang off each SharpDeviceSession in the
 * shared map, and the background threads only ever work on snapshots of that map. Most methods
 * reach the server through the injected ExtDeviceIntegrationAPI, so it must be set before use.
 */
public class SharpManagerImpl implements SharpManager
{
  private static final Logger logger = LoggerFactory
      .getLogger(SharpManagerImpl.class);

  // filesystem dir for persisted state
  private static final String INTERNAL_STATE_DIR = "sharp-osa";

  // job management
  private static final int SESSION_MANAGEMENT_CHECK_TIME_SECS = 30;

  // device online status check
  private static final int DEVICE_STATUS_CHECK_TIME_SECS = 60;

  // device force logout check
  private static final int DEVICE_FORCE_LOGOUT_CHECK_TIME_SECS = 5;



  /**
   * True only when the JVM system property equals "true" in any letter case. An unset property
   * gives null, which equalsIgnoreCase treats as unequal, so the mode is off by default.
   */
  static boolean isInPortRedirectDebugMode()
  {
    return StringUtils.equalsIgnoreCase("true",
        System.getProperty("sharp.osa.enable.port.redirect"));
  }

  // device config defaults
  private static final boolean DEFAULT_1BYTE_KEYBOARD = false;

  /**
   * Window within which a repeated beginJob for an already tracked job ID counts as a duplicate
   * authorize; beginJob multiplies it by 1000, so 0.3 becomes 300 ms. Registration also writes it
   * to device config as "0.3".
   */
  private static final double DEFAULT_DUPLICATE_AUTHORIZE_SECS = 0.3;

  private static final boolean DEFAULT_CARD_NUMBER_NOT_ENDING_WITH_NEWLINE = false;

  private static final boolean DEFAULT_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS = false;

  private static final boolean DEFAULT_DEVICE_FUNCTIONS_ON_LOGIN = false;

  private static final boolean DEFAULT_HOME_SCREEN_MANDATORY = false;

  /**
   * Fallback for the release-all setting, used only when the session has no system device ID and
   * so no config can be read.
   */
  private static final boolean DEFAULT_SYSTEM_ALLOW_RELEASE_ALL = true;

  private static final boolean DEFAULT_ALLOW_ON_DEVICE_PRINT = false;

  private static final boolean DEFAULT_ALLOW_USB_PRINT_LEGACY_KEY = false;

  private static final boolean DEFAULT_CREATE_LIMIT_JOBS = false;

  private static final boolean DEFAULT_LIMIT_REFERENCE_DUPLEX = false;

  /**
   * Used when the deny-multiple-jobs config is blank. Registration writes "Y" there, which
   * getDeviceConfigBoolean reads as true, matching this value.
   */
  private static final boolean DEFAULT_DENY_MULTIPLE_JOBS = true;

  /**
   * Keyed by the device-reported ID string. The wrapper makes single calls atomic, but compound
   * steps (get, load, put) and the snapshots taken for iteration still lock the map explicitly,
   * because the wrapper gives no atomicity across several calls.
   */
  private final Map<String, SharpDeviceSession> _deviceSessionMap = Collections
      .synchronizedMap(new HashMap<String, SharpDeviceSession>());

  private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;

  private ExtDeviceStateManager _extDeviceStateManager;

  private ApplicationLogManager _applicationLogManager;

  /**
   * Each thread field is set once under the instance lock in
   * startSessionManagementThreadsIfRequired and never replaced; null means that thread has not
   * been started yet.
   */
  private Thread _sessionCleanupThread;

  private Thread _deviceStatusThread;

  private Thread _deviceForceLogoutThread;

  /**
   * Serializes file reads and writes of persisted sessions within this instance, so a load and a
   * persist of the same device file never interleave.
   */
  private final Object _sessionPersistenceLock = new Object();

  // -----------------------------------------------------------
  // SharpManager interface

  @SuppressWarnings("synthetic-access")
  @Override
  public SharpDeviceSession getSharpDeviceSession(String sharpDeviceId)
  {
    // Threads are started lazily here, so polling begins only after the first session lookup.
    // Later calls are cheap because each thread field is checked under the lock and is already
    // non-null.
    startSessionManagementThreadsIfRequired();

    SharpDeviceSession deviceSession = null;
    // Lookup, disk load and insert run under one lock, so two first requests for the same device
    // can't each load and insert a separate session object.
    synchronized (_deviceSessionMap)
    {
      deviceSession = _deviceSessionMap.get(sharpDeviceId);

      if (deviceSession == null)
      {
        // not in memory
        // Attempt to load from disk (maybe a system reboot has
        // occurred)
        deviceSession = loadDeviceSession(sharpDeviceId);

        if (deviceSession != null)
        {
          _deviceSessionMap.put(sharpDeviceId, deviceSession);
        }
      }
    }

    // A null return means the device was neither in memory nor restorable from disk; callers
    // receive null and must handle it.
    if (deviceSession == null)
    {
      logger.error("Cannot find device session for Sharp device ID: "
          + sharpDeviceId
          + ". Please reboot the sharp device to resolve this problem.");
    }

    return deviceSession;
  }

  @Override
  public void handleDeviceRegistration(SharpDeviceSession deviceSession,
      boolean isSecure)
  {

    if (logger.isDebugEnabled())
    {
      logger.debug("Handle device boot: " + deviceSession);
    }

    // register the device
    final ExtDeviceAPI.RegisterDeviceResponse rdr = getExtDeviceIntegrationAPI()
        .registerDevice(deviceSession.getSystemDeviceName(),
            deviceSession.getOSADeviceType().name(),
            Collections.emptySet());

    // On failure the session is still persisted, with the invalid-license flag set, and none of
    // the remaining setup runs. checkDeviceStatus and forceLogoutIfRequired both skip sessions
    // carrying this flag, including after a restart restores it from disk.
    if (!rdr.isSuccess())
    {
      // May not be licensed... don't add it.
      final String errorMsg = "Failed to register device ID: "
          + deviceSession.getSystemDeviceName() + " Error: "
          + rdr.getErrorMessage();
      logger.error(errorMsg);
      deviceSession.setInvalidLicense(true);
      persistDeviceSession(deviceSession.getSharpDeviceId(), deviceSession);
      return;
    }

    // Must be set before any config access, because getDeviceConfig and setDeviceConfig key on the
    // system device ID, and initialiseDeviceConfigIfRequired below depends on that.
    deviceSession.setSystemDeviceId(rdr.getDeviceId());

    // Check if ACM has been installed
    deviceSession.setACMInstalled(isACMInstalled(deviceSession));

    // A missing ACM is logged as an application warning but does not stop registration.
    if (!deviceSession.isACMInstalled())
    {
      getApplicationLogManager().logWarn(getClass(),
          "SharpManagerImpl.no-acm", new String[]{
          deviceSession.getSystemDeviceName()});
    }

    // Writes only keys that are still blank, so running it on every registration leaves values an
    // administrator has set untouched.
    initialiseDeviceConfigIfRequired(deviceSession);

    if (StringUtils.isNotBlank(deviceSession.getSharpDeviceId()))
    {
      logger.debug("Trying to extract serial from device ID: "
          + deviceSession.getSharpDeviceId());
      // Captures 6 to 15 alphanumerics between a leading "SN" and a following "MN", ignoring case.
      // For example, "SN12345678MNX" gives serial "12345678"; an ID that doesn't start this way
      // leaves the serial unset.
      final Pattern serialNoExtracter = Pattern.compile(
          "^SN([\\p{Alnum}]{6,15})MN", Pattern.CASE_INSENSITIVE);
      final Matcher matcher = serialNoExtracter.matcher(deviceSession
          .getSharpDeviceId());
      if (matcher.find())
      {
        final String serialNumber = matcher.group(1);
        getExtDeviceIntegrationAPI().setDeviceSerialNumber(
            rdr.getDeviceId(), serialNumber);
      }
    }

    // A failed event subscription is only logged: the session is still persisted and its status
    // updated below, so registration completes either way.
    try
    {
      final SoapOutbound outbound = new SoapOutbound(deviceSession);
      outbound.subscribeToRequiredEvents(isSecure);
    }
    catch (Exception e)
    {
      LogUtil.logSOAPFaultException("Unable to register events", e, logger);
    }

    // Persisted after every field above is set, so a restart restores the system device ID, ACM
    // flag and device type together.
    persistDeviceSession(deviceSession.getSharpDeviceId(), deviceSession);

    updateDeviceStatus(deviceSession, Messages.getString(getClass(),
        "SharpManagerImpl.status-awaiting-login"));
  }

  /**
   * Each block reads a key and writes a default only when the value is blank. OSA3 devices get
   * header, scan-prompt, login and home-screen keys; other devices get the welcome and
   * start-with-card keys instead. The rest apply to both kinds of device.
   */
  private void initialiseDeviceConfigIfRequired(SharpDeviceSession session)
  {
    final boolean isOSA3 = session.isOSA3();

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.max-expected-job-time-secs")))
    {
      // 600 seconds, or 10 minutes: cleanupSessions fetches final job details once a login's
      // newest job is older than this.
      setDeviceConfig(session, "ext-device.sharp_osa.max-expected-job-time-secs", "600");
    }

    if (StringUtils.isBlank(getDeviceConfig(session, "ext-device.sharp_osa.timeout.session.secs")))
    {
      // 1800 seconds, or 30 minutes: the idle timeout after which cleanupSessions force-commits a
      // login that has no jobs.
      setDeviceConfig(session, "ext-device.sharp_osa.timeout.session.secs", "1800");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.timeout.force-commit.secs")))
    {
      // Eight hours, which is 28800 seconds. cleanupSessions uses its one-hour fallback only when
      // this stored value can't be read or parsed.
      setDeviceConfig(session, "ext-device.sharp_osa.timeout.force-commit.secs", String
          .valueOf(60 * 60 * 8));
    }

    if (StringUtils.isBlank(getDeviceConfig(session, "ext-device.sharp_osa.deny-multiple-jobs")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.deny-multiple-jobs", "Y");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.limit-reference.duplex")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.limit-reference.duplex", "N");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.page-count-multiplier")))
    {
      // Semicolon-separated size:factor pairs read by applyPageSizeCountMultipliers. With this
      // default, a 10-page A3 copy is counted as 5 pages.
      setDeviceConfig(session, "ext-device.sharp_osa.page-count-multiplier",
          "A3:0.5;11X17:0.5;LEDGER:0.5");
    }

    if (isOSA3)
    {
      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.header.color")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.header.color",
            "DEFAULT");
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.header.textcolor")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.header.textcolor", "DEFAULT");
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.timeout.scan-prompt-send.secs")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.timeout.scan-prompt-send.secs", String
            .valueOf(30));
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.device-functions-on-login")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.device-functions-on-login", "N");
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.login.select-function")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.login.select-function", "DEFAULT");
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.app-to-home")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.app-to-home", "Y");
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.security.native-user-authentication")))
      {
        // The default is the inverse of the workaround flag: "N" when the workaround key is
        // exactly "Y", and "Y" for any other value, including blank.
        setDeviceConfig(
            session,
            "ext-device.sharp_osa.security.native-user-authentication",
            "Y".equals(getDeviceConfig(session,
                "ext-device.sharp_osa.workaround.mac-3763")) ? "N" : "Y");
      }
    }
    else
    {
      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.show-welcome")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.show-welcome", "Y");
      }

      if (StringUtils.isBlank(getDeviceConfig(session,
          "ext-device.sharp_osa.start-with-card")))
      {
        setDeviceConfig(session, "ext-device.sharp_osa.start-with-card", "N");
      }
    }

    getDeviceConfig(session, "system.account-confirmation");

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.acl-deny-access")))
    {
      // Comma list of ACL feature names to deny. enableDeviceFeatures expands each "#SYS" prefix
      // into the full system-settings feature path before applying the list.
      setDeviceConfig(
          session,
          "ext-device.sharp_osa.acl-deny-access",
          "SETTINGS.WEB-SETTINGS,"
              + "#SYS.JOB-PROGRAM-STORE,"
              + "#SYS.CLOCK,"
              + "#SYS.KEYBOARD-SELECT,"
              + "#SYS.USER-CONTROL,"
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

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.skip-release-screen-when-no-jobs")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.skip-release-screen-when-no-jobs", "N");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.allow-on-device-print-for-restricted-users")))
    {
      setDeviceConfig(session,
          "ext-device.sharp_osa.allow-on-device-print-for-restricted-users", "N");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.create-limit-jobs")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.create-limit-jobs", "N");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.accounts-initial-tab")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.accounts-initial-tab", "LIST");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.limit-reference.paper-size")))
    {
      // The default reference paper size depends on the server JVM's default locale, through
      // PaperSizeEnum's common-sizes default for scan jobs.
      final String paperSize = PaperSizeEnum.getScanJobCommonSizesDefaultValue(
          Locale.getDefault()).getName();
      setDeviceConfig(session, "ext-device.sharp_osa.limit-reference.paper-size", paperSize);
    }

    if (isOSA3)
    {
      getExtDeviceIntegrationAPI().getDeviceMessage(session.getSystemDeviceId(),
          "login-text", "NONE");
    }
    else
    {
      getExtDeviceIntegrationAPI().getDeviceMessage(session.getSystemDeviceId(),
          "swipe_card_text", "DEFAULT");
    }

    if (StringUtils.isBlank(getDeviceConfig(session, "ext-device.sharp_osa.1byte-keyboard")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.1byte-keyboard", "DEFAULT");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.id.number-pad")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.id.number-pad", "N");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.pin.number-pad")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.pin.number-pad", "N");
    }
    
    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.offline-awake-interval-minutes")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.offline-awake-interval-minutes", "5");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.duplicate-authorize-secs")))
    {
      // Double.toString(0.3) is stored as "0.3", which getDeviceConfigDouble parses back.
      setDeviceConfig(session, "ext-device.sharp_osa.duplicate-authorize-secs", Double
          .toString(DEFAULT_DUPLICATE_AUTHORIZE_SECS));
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        "ext-device.sharp_osa.card-number-not-ending-with-newline")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.card-number-not-ending-with-newline",
          "DEFAULT");
    }

    if (StringUtils.isBlank(getDeviceConfig(session, CONFIG_GUEST_ACCESS_LABEL)))
    {
      setDeviceConfig(session, CONFIG_GUEST_ACCESS_LABEL, "DEFAULT");
    }

    if (StringUtils.isBlank(getDeviceConfig(session,
        CONFIG_ACCOUNTS_CODE_SEARCH_LABEL)))
    {
      setDeviceConfig(session, CONFIG_ACCOUNTS_CODE_SEARCH_LABEL, "DEFAULT");
    }

    if (StringUtils
        .isBlank(getDeviceConfig(session, "ext-device.sharp_osa.timeout.login.secs")))
    {
      setDeviceConfig(session, "ext-device.sharp_osa.timeout.login.secs", DEFAULT_LOGIN_TIMEOUT_SECS.toString());
    }
  }

  /**
   * All three checks run under the instance lock, so each thread is created at most once. Each
   * thread sleeps, then works, forever. Daemon status keeps them from holding the JVM open, and
   * any Throwable from one pass is logged at debug level so the loop continues.
   */
  private void startSessionManagementThreadsIfRequired()
  {
    synchronized (this)
    {
      if (_sessionCleanupThread == null)
      {
        logger.debug("Starting sharp cleanup thread.");
        _sessionCleanupThread = new Thread(() -> {
          for (;;)
          {
            try
            {
              // sleep 1st so session setup is completed
              Uninterruptibles.sleepUninterruptibly(
                  SESSION_MANAGEMENT_CHECK_TIME_SECS, TimeUnit.SECONDS);

              // Runs every 30 seconds. Sleeping before the first pass leaves time for the session
              // that triggered the thread start to finish setting up.
              cleanupSessions();

            }
            catch (Throwable t)
            {
              logger.debug("Error with sharp session cleanup", t);
            }
          }
        }, "sharp-cleanup");

        _sessionCleanupThread.setDaemon(true);
        _sessionCleanupThread.start();
      }

      if (_deviceStatusThread == null)
      {
        logger.debug("Starting sharp device status thread.");
        _deviceStatusThread = new Thread(() -> {
          for (;;)
          {
            // sleepUninterruptibly completes the full interval even if the thread is interrupted
            // and re-asserts the interrupt flag afterwards, so an interrupt does not end or speed
            // up this loop.
            try
            {
              // sleep
              Uninterruptibles.sleepUninterruptibly(
                  DEVICE_STATUS_CHECK_TIME_SECS, TimeUnit.SECONDS);

              // Runs every 60 seconds; it sets the online flag that the other two threads check.
              checkDeviceStatus();

            }
            catch (Throwable t)
            {
              logger.debug("Error with sharp device status check", t);
            }
          }
        }, "sharp-status");

        _deviceStatusThread.setDaemon(true);
        _deviceStatusThread.start();
      }

      if (_deviceForceLogoutThread == null)
      {
        logger.debug("Starting sharp force logout thread.");
        _deviceForceLogoutThread = new Thread(() -> {
          for (;;)
          {
            try
            {
              // sleep
              Uninterruptibles.sleepUninterruptibly(
                  DEVICE_FORCE_LOGOUT_CHECK_TIME_SECS, TimeUnit.SECONDS);

              // Runs every 5 seconds, so forced logout happens at most about 5 seconds after the
              // inactivity timeout.
              forceLogoutIfRequired();

            }
            catch (Throwable t)
            {
              logger.debug("Error with sharp force logout check", t);
            }
          }
        }, "sharp-force-logout");

        _deviceForceLogoutThread.setDaemon(true);
        _deviceForceLogoutThread.start();
      }
    }
  }

  /**
   * Called by the cleanup thread.
   */
  private void cleanupSessions()
  {
    // Works on copies of the session map and of each device's active-login list, taken under their
    // locks. That way, commits below can remove logins from the live list without disturbing this
    // iteration.
    final List<SharpDeviceSession> deviceSessions;
    synchronized (_deviceSessionMap)
    {
      deviceSessions = new ArrayList<>(_deviceSessionMap.values());
    }
    for (final SharpDeviceSession deviceSession : deviceSessions)
    {
      // Offline devices are skipped entirely, so none of the timeouts below advance for them until
      // a ping succeeds again.
      if (!deviceSession.isOnline())
      {

        logger.debug(
            "Not checking login/job status for: {} as it is not online.",
            deviceSession.getSystemDeviceName());
        continue;
      }

      List<SharpLoginSession> activeLogins;

      synchronized (deviceSession.getActiveLogins())
      {
        activeLogins = new ArrayList<>(deviceSession.getActiveLogins());
      }

      if (activeLogins.size() == 0)
      {
        logger.debug("No active logins for device: {}",
            deviceSession.getSystemDeviceName());

        continue;
      }
      // Reads a per-device numeric config and returns the fallback on any failure. That covers a
      // blank or non-numeric value, since Long.parseLong throws NumberFormatException for it, as
      // well as a service error.
      class GetLongConfig
      {
        private long run(String configName, long defaultValue)
        {
          try
          {
            final String v = getDeviceConfig(deviceSession, configName);
            return Long.parseLong(v);
          }
          catch (Exception e)
          {
            logger.debug("Unable to fetch config for device: {} Config: {}.",
                deviceSession, configName, e);
            return defaultValue;
          }
        }
      }

      // Each timeout is converted to milliseconds. For example, the registered 600 seconds becomes
      // 600000 ms, and the fallback of 10*60 matches it.
      final long maxExpectedJobTimeMs = new GetLongConfig().run(
          "ext-device.sharp_osa.max-expected-job-time-secs", 10 * 60)
          * 1000;
      final long sessionTimeout = new GetLongConfig().run("ext-device.sharp_osa.timeout.session.secs",
          30 * 60)
          * 1000;
      // The 60*60 fallback, one hour, applies only on a read or parse failure; registration writes
      // eight hours.
      final long forceCommitTimeout = new GetLongConfig().run(
          "ext-device.sharp_osa.timeout.force-commit.secs", 60 * 60)
          * 1000;

      // Created lazily and reused for every login on this device during this pass, so no SOAP
      // client is built when nothing needs polling.
      SoapOutbound soapOutbound = null;
      for (final SharpLoginSession loginSession : activeLogins)
      {
        // check for commit
        if (loginSession.latestJobStartTime() < System.currentTimeMillis()
            - maxExpectedJobTimeMs && !loginSession.allJobsComplete())
        {
          // Reached when the newest job started longer ago than the max expected job time and some
          // job is still incomplete. For example, with 600 s, a job started 11 minutes ago that
          // never got an endJob has its final details fetched from the device.
          logger.debug("Checking login session for user: {} for pending jobs: {}",
              loginSession.getAuthenticatedUser(),
              loginSession.getAllJobs().size());

          // jobs are running for a long time already or have
          // finished -
          // fetch final job details from device
          if (soapOutbound == null)
          {
            soapOutbound = new SoapOutbound(deviceSession);
          }

          for (final SharpJobDetails job : loginSession.getAllJobs())
          {
            if (!job.isComplete())
            {
              List<JobDetails> allJobDetails = null;

              try
              {
                // A failed fetch leaves the job incomplete, so it is retried on the next 30-second
                // pass.
                allJobDetails = soapOutbound.fetchJobDetails(job.getJobID());
              }
              catch (Exception e)
              {
                logger.debug("Unable to fetch job details for job: {}.",
                    job.getJobID(), e);
              }
              if (allJobDetails != null)
              {
                // got results
                job.setAllJobDetails(allJobDetails);
                job.setComplete();
              }
            }
          }
          // try and commit if all jobs are complete
          commitLoginSessionIfRequired(loginSession, false);
        }

        // check for timeout
        if (loginSession.getLoginTime() < System.currentTimeMillis()
            - sessionTimeout && loginSession.getAllJobs().size() == 0)
        {
          // The idle timeout applies only to logins with no tracked jobs at all. Once a job
          // exists, only job completion or the force-commit timeout below can end the session.
          logger.debug("Timed out on sessionTimeout={}", sessionTimeout);
          // A forced commit completes the escrow with whatever job details exist, and removes the
          // login from the active list even if the user is still logged in.
          commitLoginSessionIfRequired(loginSession, true);
        }

        // check for force timeout
        if (loginSession.getLoginTime() < System.currentTimeMillis()
            - forceCommitTimeout)
        {
          // Measured from login time regardless of job activity, so a session older than the
          // force-commit timeout is committed even with jobs still running.
          logger.debug("Timed out on forceCommitTimeout={},jobs={}",  forceCommitTimeout,loginSession.getAllJobs().size());
          commitLoginSessionIfRequired(loginSession, true);
        }
      }
    }
  }

  private void forceLogoutIfRequired()
  {
    // For each online, licensed device, once it has been idle past the system inactivity timeout,
    // this logs out any current user and returns the panel to the login screen.
    logger.debug("Check for inactivity on devices. Device count: {}",
        _deviceSessionMap.size());
    final List<SharpDeviceSession> deviceSessions;
    synchronized (_deviceSessionMap)
    {
      deviceSessions = new ArrayList<>(_deviceSessionMap.values());
    }
    for (final SharpDeviceSession deviceSession : deviceSessions)
    {
      if (!deviceSession.isOnline() || deviceSession.isInvalidLicense())
      {
        logger
            .debug(
                "Don't force logout for device - no license or not online: {}",
                deviceSession);
        continue;
      }

      // Don't force logout while a logged-in user has the top screen
      // activated, or when nobody is logged in and the start screen is
      // already showing (avoids switching to the login screen repeatedly).
      final SharpLoginSession loginSession = deviceSession.getCurrentLogin();
      // Calling updateActivity on every 5-second pass keeps pushing the last-activity time
      // forward. When the top screen is later left, the full inactivity period is counted from
      // then rather than expiring at once.
      if (loginSession != null && loginSession.isTopScreenActivated())
      {
        logger
            .debug(
                "deviceId {}: User is logged in and top screen is activated, do not force logout.",
                deviceSession.getSystemDeviceId());
        // Keep the activity time in sync while the top screen is
        // activated and the user is logged in.
        deviceSession.updateActivity();
        continue;
      }
      else if (deviceSession.getCurrentLogin() == null
          && deviceSession.isShowingStartScreen())
      {
        logger
            .debug(
                "deviceId {}: Already displaying start screen; no user login. Skipping force logout.",
                deviceSession.getSystemDeviceId());
        continue;
      }

      // The 60-second fallback stays in effect when the value is blank or non-numeric, because the
      // generic catch logs and carries on. A ServiceException instead skips this device for this
      // pass.
      long maxInactivitySecs = 60;
      try
      {
        final String v = getDeviceConfig(deviceSession, "system.inactivity-timeout-secs");
        maxInactivitySecs = Long.parseLong(v);
      }
      catch (final ServiceException e)
      {
        logger
            .debug(
                "deviceId {}: ServiceException fetching inactivity timeout. Skipping force logout: {}",
                deviceSession.getSystemDeviceId(), e.getMessage());
        continue;
      }
      catch (final Exception e)
      {
        logger
            .error(
                "deviceId {}: Error fetching inactivity timeout.",
                deviceSession.getSystemDeviceId(), e);
      }

      logger.debug("Checking for inactivity ({} secs) for: {}",
          maxInactivitySecs, deviceSession);

      // The timeout is multiplied to compare in milliseconds. For example, with 60 seconds, a
      // device last active 61 seconds ago is acted on, while one last active 59 seconds ago is
      // not.
      if (deviceSession.getLastActivity() < System.currentTimeMillis()
          - maxInactivitySecs * 1000)
      {
        if (deviceSession.getCurrentLogin() != null)
        {
          // handleLogout commits the login's transaction at once if all its jobs are complete;
          // otherwise cleanupSessions or endJob commits it later.
          handleLogout(deviceSession);
        }

        // check if we are already at the login screen... if we
        // don't do this we can get into a loop on some devices
        if (!deviceSession.isShowingStartScreen())
        {
          logger.debug("Inactivity detected on device: {}", deviceSession);

          // Without a UI session ID there is no panel session to address, so the screen is left as
          // it is.
          if (StringUtils.isNotBlank(deviceSession.getUiSessionId()))
          {
            try
            {
              // Display the top-level screen
              final SoapOutbound soapOut = new SoapOutbound(deviceSession);
              soapOut.showLoginScreen(deviceSession.getUiSessionId());
            }
            catch (final Exception e)
            {
              logger.debug("deviceId {}: Unable to force display of top level screen.",
                  deviceSession.getSystemDeviceId(), e);
            }
          }
        }
      }
    }
  }

  private void checkDeviceStatus()
  {
    // Pings every licensed device that has a known IP. A success refreshes the server-side
    // activity time; a failure marks the device offline on the server with a status message. The
    // online flag set here gates both cleanupSessions and forceLogoutIfRequired.
    final List<SharpDeviceSession> deviceSessions;
    synchronized (_deviceSessionMap)
    {
      deviceSessions = new ArrayList<>(_deviceSessionMap.values());
    }
    for (final SharpDeviceSession deviceSession : deviceSessions)
    {
      if ((StringUtils.isBlank(deviceSession.getDeviceIP()))
          || deviceSession.isInvalidLicense())
      {
        logger
            .debug(
                "Don't check status for device - no license or no IP: {}",
                deviceSession);
        continue;
      }

      logger.debug("Checking status of device: {}", deviceSession);

      final boolean isPingSuccessful = WebUtil.ping(deviceSession
          .getDeviceIP());

      if (isPingSuccessful)
      {
        deviceSession.setOnline(true);
        getExtDeviceIntegrationAPI().updateDeviceStatusActivityTime(
            deviceSession.getSystemDeviceId());
      }
      else
      {
        deviceSession.setOnline(false);
        getExtDeviceIntegrationAPI().updateDeviceStatus(
            deviceSession.getSystemDeviceId(),
            false,
            Messages.getString(getClass(), "SharpManagerImpl.status-offline"));
      }

      if (logger.isDebugEnabled())
      {
        final String status = isPingSuccessful ? "Online" : "Offline";
        logger.debug("Status of device at IP: {} is {}",
            deviceSession.getDeviceIP(), status);
      }
    }
  }

  /**
   * Called once a user has logged in. It opens the escrow transaction first, then derives limits
   * and ACL from the funds that escrow reports. A missing or logged-out login gets every feature
   * and limit disabled and a failure response keyed to the invalid-login message.
   */
  @Override
  public ActionResponse enableUserSession(SharpDeviceSession deviceSession)
  {

    final SharpLoginSession loginSession = deviceSession.getCurrentLogin();
    ActionResponse response;

    if ((loginSession == null) || (!loginSession.isLoggedIn()))
    {
      // Shouldn't get here really.

      logger.debug("enableUserSession called on invalid login.");

      // And the users don't get access to anything.
      Utils.disableAllDeviceFeatures(deviceSession.getAcl());
      Utils.disableAllDeviceLimits(deviceSession.getLimits());

      response = new ActionResponse(false, "SharpManagerImpl.invalid-login",
          null);
    }
    else
    {
      // Always begin the login session's escrow transaction.
      beginLoginSessionTransaction(deviceSession, loginSession);

      // Applying the limits includes the access part.
      final boolean accessOk = applyDeviceLimitsAndAccess(deviceSession,
          loginSession);
      // applyDeviceLimitsAndAccess returns false only when the copy, scan and fax limits all come
      // out as zero.
      if (accessOk)
      {
        response = new ActionResponse(true, "", null);
      }
      else
      {
        response = new ActionResponse(false,
            "SharpManagerImpl.insufficient-funds", null);
      }
    }
    return response;
  }

  // This is the escrow transaction for the user.
  private void beginLoginSessionTransaction(
      SharpDeviceSession deviceSession, SharpLoginSession loginSession)
  {
    // Opens an escrow for the login's user and selected shared account. The details are stored on
    // the login so commitLoginSessionIfRequired can complete the same transaction later.
    EscrowTransactionDetails escrowTransactionDetails = getExtDeviceIntegrationAPI().beginEscrowTransaction(
        deviceSession.getSystemDeviceId(),
        loginSession.getAuthenticatedUser(),
        loginSession.getSelectedSharedAccountId());

    loginSession.setEscrowTransactionDetails(escrowTransactionDetails);

    // A negative escrow amount marks the account unrestricted; zero or more makes it restricted
    // with that amount as its funds. For example, 12.50 gives a restricted user with 12.50 to
    // spend, while -1 gives an unrestricted user.
    final boolean unrestricted = escrowTransactionDetails.getEscrowAmount() < 0;
    loginSession.setAccountRestricted(!unrestricted);
    loginSession.setAvailableFunds(escrowTransactionDetails.getEscrowAmount());

  }

  /**
   * Pushes the session's current ACL and limits docs to the device, which is how limits computed
   * by applyDeviceLimitsAndAccess reach the hardware.
   */
  @Override
  public ActionResponse enableDevice(SharpDeviceSession deviceSession)
  {
    return enableDevice(deviceSession, deviceSession.getAcl(),
        deviceSession.getLimits());
  }

  /**
   * Every failure becomes a failure response carrying a user-facing message argument. When the
   * cause is a ConnectException whose message contains "Connection refused", a fixed short text is
   * used; other connect errors use the cause's own message, and anything else uses the exception
   * message.
   */
  private ActionResponse enableDevice(SharpDeviceSession deviceSession,
      ACLDOCTYPE acl, LIMITSDOCTYPE limits)
  {
    ActionResponse response;
    try
    {
      logger.debug("Enabling Sharp OSA device: {}", deviceSession);
      final SoapOutbound soapOutbound = new SoapOutbound(deviceSession);
      soapOutbound.enableDevice(deviceSession.getCurrentLogin()
          .getSessionId(), acl, limits);
      logger.debug("Successfully enabled Sharp OSA device: {}", deviceSession);

      response = new ActionResponse(true, "", null);
    }
    catch (final Exception e)
    {
      LogUtil.logSOAPFaultException("Error enabling Sharp OSA device: "
          + deviceSession.getDeviceIP(), e, logger);
      // such as access denied, network connection refused, ...

      String userErrMsg = e.getMessage();

      final Throwable cause = e.getCause();

      // Some common cases where we can provide a
      // non-debug/non-nerdy message
      if (cause instanceof ConnectException)
      {
        final String causeMsg = StringUtils.trimToEmpty(cause.getMessage());
        if (causeMsg.contains("Connection refused"))
        {
          userErrMsg = "Network connection refused by device.";
        }
        else
        {
          userErrMsg = causeMsg;
        }
      }

      response = new ActionResponse(false,
          "SharpManagerImpl.cannot-enable-device2", new String[]{userErrMsg});

    }
    return response;
  }

  @Override
  public boolean isSkipPrintReleaseWhenNoJobsEnabled(SharpDeviceSession deviceSession)
  {
    // may be null if restoring device session from disk
    final Long deviceId = deviceSession.getSystemDeviceId();

    // Without a system device ID no per-device config can be looked up, so the built-in default is
    // returned instead.
    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session, assuming default value for print release skip option.");
      // unlikely we will get here
      // assume device option has default setting
      return DEFAULT_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS;
    }
    return getDeviceConfigBoolean(deviceSession,
        "ext-device.sharp_osa.skip-release-screen-when-no-jobs",
        DEFAULT_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS);
  }

  @Override
  public boolean isDefault1ByteKeyboard(SharpDeviceSession deviceSession)
  {
    // may be null if restoring device session from disk
    final Long deviceId = deviceSession.getSystemDeviceId();

    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session, assuming default value for '1byte-keyboard' option.");
      // unlikely we will get here
      // assume device option has default setting
      return DEFAULT_1BYTE_KEYBOARD;
    }

    final String v = getDeviceConfig(deviceSession, "ext-device.sharp_osa.1byte-keyboard");
    // Blank and "DEFAULT" both mean the built-in default. Any other value that starts with "y" in
    // either case is true, so both "Y" and "yes" enable the 1-byte keyboard.
    if (StringUtils.isBlank(v) || "DEFAULT".equalsIgnoreCase(v))
    {
      // default is false
      return DEFAULT_1BYTE_KEYBOARD;
    }
    else
    {
      return ((v != null) && ((v.toUpperCase()).startsWith("Y")));
    }
  }

  @Override
  public boolean isLoginIdNumberPad(SharpDeviceSession deviceSession)
  {
    // may be null if restoring device session from disk
    final Long deviceId = deviceSession.getSystemDeviceId();

    if (deviceId == null)
    {
      logger
      .error("Unable to restore device session, assuming 'false' for 'ext-device.sharp_osa.id.number-pad' option.");
      // unlikely we will get here
      // assume device option has default setting
      return false;
    }

    final String v = getDeviceConfig(deviceSession, "ext-device.sharp_osa.id.number-pad");
    // A null or blank value is false here; any value starting with "Y" in either case is true.
    return ((v != null) && ((v.toUpperCase()).startsWith("Y")));
  }

  @Override
  public boolean isLoginPinNumberPad(SharpDeviceSession deviceSession)
  {
    // may be null if restoring device session from disk
    final Long deviceId = deviceSession.getSystemDeviceId();

    if (deviceId == null)
    {
      logger
      .error("Unable to restore device session, assuming 'false' for 'ext-device.sharp_osa.pin.number-pad' option.");
      // unlikely we will get here
      // assume device option has default setting
      return false;
    }

    final String v = getDeviceConfig(deviceSession, "ext-device.sharp_osa.pin.number-pad");
    return ((v != null) && ((v.toUpperCase()).startsWith("Y")));
  }

  @Override
  public boolean isDeviceFunctionsOnLogin(SharpDeviceSession deviceSession)
  {
    // The same guard as the other option readers: without a system device ID, the constant default
    // is returned instead of reading config.
    final Long deviceId = deviceSession.getSystemDeviceId(); // may be null if
                                                             // restoring device
                                                             // session from
                                                             // disk
    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session, assuming default value for device functions on login option.");
      // unlikely we will get here
      // assume device option has default setting
      return DEFAULT_DEVICE_FUNCTIONS_ON_LOGIN;
    }

    return getDeviceConfigBoolean(deviceSession,
        "ext-device.sharp_osa.device-functions-on-login", DEFAULT_DEVICE_FUNCTIONS_ON_LOGIN);
  }

  @Override
  public boolean isHomeScreenMandatory(SharpDeviceSession deviceSession)
  {
    final Long deviceId = deviceSession.getSystemDeviceId(); // may be null if
                                                             // restoring device
                                                             // session from
                                                             // disk
    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session; assuming display of the "
              + "Home screen is not mandatory.");

      return DEFAULT_HOME_SCREEN_MANDATORY;
    }

    return getDeviceConfigBoolean(deviceSession,
        "system.home-screen.mandatory", DEFAULT_HOME_SCREEN_MANDATORY);
  }
  
  @Override
  public boolean hasDeviceCapabilities(SharpDeviceSession deviceSession)
  {
    final Long deviceId = deviceSession.getSystemDeviceId(); // may be null if
                                                             // restoring device
                                                             // session from
                                                             // disk
    if (deviceId == null)
    {
      logger.error("Unable to restore device session; assuming device capabilities have not been published.");
      return false;
    }

    // Capabilities count as published when the state manager holds any non-null record for this
    // device ID.
    return getExtDeviceStateManager().getDeviceCapabilities(deviceId) != null;
  }

  @Override
  public boolean isAllowReleaseAll(SharpDeviceSession deviceSession)
  {
    final Long deviceId = deviceSession.getSystemDeviceId(); // may be null if
                                                             // restoring device
                                                             // session from
                                                             // disk
    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session; assuming 'Print All' button should be displayed.");

      // use system default
      return DEFAULT_SYSTEM_ALLOW_RELEASE_ALL;
    }
    return getDeviceConfigBoolean(deviceSession, "system.allow-release-all",
        DEFAULT_SYSTEM_ALLOW_RELEASE_ALL);

  }

  @Override
  public boolean isCardNumberNotEndingWithNewLine(
      SharpDeviceSession deviceSession)
  {
    final Long deviceId = deviceSession.getSystemDeviceId(); // may be null if
    // restoring device
    // session from
    // disk
    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session, assuming default value of 'N' for 'CONFIG_CARD_NUMBER_NOT_ENDING_WITH_NEWLINE' option.");
      // unlikely we will get here
      // assume device option has default setting
      return DEFAULT_CARD_NUMBER_NOT_ENDING_WITH_NEWLINE;
    }

    // This config is a string so that it can hold the "DEFAULT" setting
    final String v = getDeviceConfig(deviceSession,
        "ext-device.sharp_osa.card-number-not-ending-with-newline");

    // The same tri-state reading as the keyboard option: blank or "DEFAULT" give false, and
    // otherwise a leading Y in either case gives true.
    if (StringUtils.isBlank(v) || "DEFAULT".equalsIgnoreCase(v))
    {
      // default is false
      return DEFAULT_CARD_NUMBER_NOT_ENDING_WITH_NEWLINE;
    }
    else
    {
      return ((v != null) && ((v.toUpperCase()).startsWith("Y")));
    }

  }

  @Override
  public boolean isDisplayHomeButton(SharpDeviceSession session,
      boolean isNativeApp)
  {
    // may be null if restoring device session from disk
    final Long deviceId = session.getSystemDeviceId();

    if (deviceId == null)
    {
      logger
          .error("Unable to restore device session, assuming default value of 'Y' for 'ext-device.sharp_osa.app-to-home' option.");
      // unlikely we will get here
      // assume device option has default setting
      return true;
    }

    // Non-native apps always show the Home button. Only native apps honor the app-to-home config,
    // and there it must equal "Y" ignoring case, so "yes" turns the button off.
    if (!isNativeApp)
    {
      return true;
    }

    return "Y".equalsIgnoreCase(getDeviceConfig(session,
        "ext-device.sharp_osa.app-to-home"));
  }
  
  @Override
  public String getOfflineAwakeIntervalMinutes(SharpDeviceSession deviceSession)
  {
    final String v = getDeviceConfig(deviceSession,
        "ext-device.sharp_osa.offline-awake-interval-minutes");

    // Blank config falls back to "5", the same value registration writes.
    if (StringUtils.isBlank(v))
    {
      // default is 5
      return "5";
    }

    return v;
  }

  /**
   * Allowed when the user is unrestricted, or when either the current or the legacy
   * restricted-user key is enabled. A null login counts as restricted, so only the config keys can
   * allow it then.
   */
  private boolean isOnDevicePrintingAllowed(SharpDeviceSession deviceSession,
      SharpLoginSession loginSession)
  {
    // Default constraint is assume that the user is restricted
    boolean restrictedUser = true;
    if (loginSession != null)
    {
      restrictedUser = loginSession.isAccountRestricted();
    }

    return !restrictedUser||
    getDeviceConfigBoolean(deviceSession,
        "ext-device.sharp_osa.allow-on-device-print-for-restricted-users",
        DEFAULT_ALLOW_ON_DEVICE_PRINT)||
        getDeviceConfigBoolean(deviceSession,
            "ext-device.sharp_osa.allow-usb-print-for-restricted-users",
            DEFAULT_ALLOW_USB_PRINT_LEGACY_KEY);

  }
  
  @Override
  public boolean isAllowLimitJobs(SharpDeviceSession deviceSession)
  {
  // Unlike the other option readers, there is no system device ID guard here; a blank value gives
  // false.
  return getDeviceConfigBoolean(deviceSession,
        "ext-device.sharp_osa.create-limit-jobs",
        DEFAULT_CREATE_LIMIT_JOBS);
  }

  // Enables all device features except those denied in the config.
  // On-device printing is also denied when it isn't allowed for the user.
  private void enableDeviceFeatures(SharpDeviceSession deviceSession,
      SharpLoginSession loginSession)
  {
    // Builds the deny list from config and removes the two print sources below so config can't
    // deny them. It appends the whole print feature tree when on-device printing isn't allowed for
    // this user, then enables every feature not on the list.
    String exceptionsStr = getDeviceConfig(deviceSession,
        "ext-device.sharp_osa.acl-deny-access");

    // "Always allow access" exceptions
    exceptionsStr = exceptionsStr.replaceAll("PRINT.USB-DIRECT-PRINT", "");
    exceptionsStr = exceptionsStr.replaceAll("PRINT.FTP-PULL-PRINT", "");

    if (!isOnDevicePrintingAllowed(deviceSession, loginSession))
    {
      // Always deny access
      exceptionsStr = exceptionsStr + ","
          + "PRINT,"
          + "PRINT.color-mode.monochrome,"
          + "PRINT.color-mode.full-color,"
          + "PRINT.color-mode.dual-color,"
          + "PRINT.color-mode.triple-color,"
          + "PRINT.color-mode.single-color";
      logger.debug("Disabling on-device printing");
    }

    // clean the strings
    final String[] a = exceptionsStr.split(",");
    final List<String> exceptions = new ArrayList<>(a.length);
    for (final String exceptionStr : a)
    {
      String exception = StringUtils.trim(exceptionStr);

      // Expands the shorthand prefix; for example, "#SYS.CLOCK" becomes
      // "SETTINGS.SYSTEM-SETTINGS.CLOCK". Entries without it are used as written after trimming.
      exception = exception.replaceAll("#SYS",
          "SETTINGS.SYSTEM-SETTINGS");

      exceptions.add(exception);
    }

    // exclude other users' docs
    exceptions.add("doc-filing-print.display-loginuser-files-only");

    // The filing entry is appended after the deny list, so it applies to every user whatever the
    // config says.
    Utils.enableDeviceFeaturesWithExceptions(deviceSession.getAcl(),
        exceptions);
  }

  /**
   * @param deviceSession
   * @param loginSession
   * @return true if there's some access available to the user
   */
  private boolean applyDeviceLimitsAndAccess(
      SharpDeviceSession deviceSession, SharpLoginSession loginSession)
  {
    // A null login is the failure path shared with beginJob: limits and features are all zeroed
    // and false is returned.
    if (loginSession == null)
    {
      logger
          .debug("Applying zero limit on device as login session is not valid");

      Utils.disableAllDeviceLimits(deviceSession.getLimits());
      Utils.disableAllDeviceFeatures(deviceSession.getAcl());
      return false;
    }

    final Long systemDeviceId = deviceSession.getSystemDeviceId();
    // Credit is padded slightly and clamped at zero before any division below; see
    // getSessionCreditAvailable.
    final double creditAvailable = getSessionCreditAvailable(loginSession);
    final boolean restricted = loginSession.isAccountRestricted();

    if (!restricted)
    {
      logger.debug("Account is unrestricted - {}", loginSession);
    }
    else
    {
      logger.debug("Restricted user with credit: {}, determine limits. {}",
          creditAvailable, loginSession);
    }

    // determine which limits to apply - default is unlimited

    final Set<ExtDeviceFunction> deviceFunctions = getExtDeviceIntegrationAPI()
        .getDeviceFunctions(systemDeviceId);

    // Limits use -1 for unlimited and 0 for none. A device without a given function keeps -1 for
    // it.
    int maxGrayscalePages = -1;
    int maxColorPages = -1;

    if (deviceFunctions.contains(ExtDeviceFunction.COPIER))
    {
      if (!getExtDeviceIntegrationAPI().allowCopying(systemDeviceId,
          loginSession.getAuthenticatedUser()))
      {
        // Copying is denied outright, so both copy limits are zero regardless of credit or
        // restriction.
        maxGrayscalePages = 0;
        maxColorPages = 0;
      }
      else
      {
        final boolean allowColorCopying = getExtDeviceIntegrationAPI()
            .allowColorCopying(systemDeviceId,
                loginSession.getAuthenticatedUser());
        // Only restricted users get credit-based copy limits; unrestricted users keep -1 unless
        // color copying is denied below.
        if (restricted)
        {
          // We need to determine the page limit, based on credit and cost
          // per page for the configured reference paper size and duplex setting.
          final String limitReferencePaperSize = getDeviceConfig(
              deviceSession, "ext-device.sharp_osa.limit-reference.paper-size");

          final boolean limitReferenceDuplex = getDeviceConfigBoolean(
              deviceSession, "ext-device.sharp_osa.limit-reference.duplex",
              DEFAULT_LIMIT_REFERENCE_DUPLEX);

          logger.debug("Limit reference size is: {} duplex: {}",
              limitReferencePaperSize, limitReferenceDuplex);

          PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum
              .findMatchingSize(limitReferencePaperSize);

          final double grayscaleCostPerPage = getExtDeviceIntegrationAPI()
              .calculatePageCost(systemDeviceId,
                  loginSession.getAuthenticatedUser(),
                  loginSession.getSelectedSharedAccountId(),
                  limitReferencePaperSizeEnum, true, limitReferenceDuplex);
          // A page limit is the number of whole pages the credit buys at the reference size and
          // duplex cost, truncated. For example, 1.00 credit at 0.15 per page gives 6 (6.67
          // truncated). A zero cost leaves the limit at -1.
          if (grayscaleCostPerPage > 0.0f)
          {
            maxGrayscalePages = (int) (creditAvailable / grayscaleCostPerPage);
          }

          // The color cost is priced with the grayscale flag false, and only for users who are
          // allowed color copying.
          if (allowColorCopying)
          {
            final double colorCostPerPage = getExtDeviceIntegrationAPI()
                .calculatePageCost(systemDeviceId,
                    loginSession.getAuthenticatedUser(),
                    loginSession.getSelectedSharedAccountId(),
                    limitReferencePaperSizeEnum, false, limitReferenceDuplex);
            if (colorCostPerPage > 0.0f)

            {
              maxColorPages = (int) (creditAvailable / colorCostPerPage);
            }
          }
        }

        // Prevent color copying for users without color copying
        // enabled, even for a non-restricted user.
        if (!allowColorCopying)
        {
          // Applied after the credit calculation, so even unrestricted users get a zero color
          // limit when color copying isn't allowed.
          maxColorPages = 0;
        }
      }

      if (logger.isDebugEnabled())
      {
        logger.debug("Setting copy limits on user: {} Credit: {} - MaxColorPages: {} MaxGrayscalePages: {}",
            loginSession.getAuthenticatedUser(), creditAvailable, maxColorPages,
            maxGrayscalePages);
      }

    }

    int maxScanPages = -1;
    if (deviceFunctions.contains(ExtDeviceFunction.SCANNER))
    {
      if (restricted)
      {
        // Unrestricted users keep -1; restricted users get the tiered limit from
        // getAccountMaxScanPages, which is also -1 when scanning has no cost model.
        maxScanPages = getAccountMaxScanPages(deviceSession,
            loginSession, creditAvailable);
      }
      logger.debug("Setting scan limits on user: {} pages: {}",
          loginSession.getAuthenticatedUser(), maxScanPages);
    }

    int maxFaxPages = -1;
    if (deviceFunctions.contains(ExtDeviceFunction.FAX))
    {
      if (restricted)
      {
        final PerPageCostModel costModel = getExtDeviceIntegrationAPI().getJobCostModel(
            systemDeviceId, loginSession.getAuthenticatedUser(),
            loginSession.getSelectedSharedAccountId(), JobType.FAX);

        logger.debug("fax cost model: {}", costModel);

        // The credit needed to reach the volume page threshold at the normal rate. For example,
        // 0.10 per page with a 100-page threshold gives 10.00.
        final double volumeLimit = costModel.getCostPerPage()
            * costModel.getVolumePageLimit();

        maxFaxPages = getJobMaxPages(creditAvailable, maxFaxPages, costModel,
            volumeLimit);

      }
      logger.debug("Setting fax limits on user: {} pages: {}",
          loginSession.getAuthenticatedUser(), maxFaxPages);
    }

    Utils.applyCopierDeviceLimits(deviceSession.getLimits(), maxColorPages,
        maxGrayscalePages, maxScanPages, maxFaxPages);

    final boolean ret;
    // Access is withheld only when all four limits are zero. A function the device lacks stays at
    // -1, so it can never cause denial on its own.
    if (maxGrayscalePages == 0 && maxColorPages == 0 && maxScanPages == 0
        && maxFaxPages == 0)
    {
      // User doesn't have access to anything.
      Utils.disableAllDeviceFeatures(deviceSession.getAcl());
      ret = false;
    }
    else
    {
      enableDeviceFeatures(deviceSession, loginSession);
      ret = true;
    }
    return ret;
  }

  /**
   * Two-tier pricing: below volumeLimit, credit buys pages at the normal rate; at or above it, the
   * threshold pages plus whatever the remaining credit buys at the volume rate. For example, 15.00
   * credit, 0.10 normal rate, 100-page threshold and 0.05 volume rate gives 100 + 5.00/0.05 = 200.
   * A zero rate in the applicable tier returns the passed-in value unchanged.
   */
  private int getJobMaxPages(final double creditAvailable, int maxFaxPages,
      final PerPageCostModel costModel, final double volumeLimit)
  {
    if (creditAvailable < volumeLimit)
    {
      if (costModel.getCostPerPage() > 0.0f)
      {
        maxFaxPages = (int) (creditAvailable / costModel.getCostPerPage());
      }
    }
    else
    {
      // Enough credit for the volume level: add the pages at volume level
      // to the pages the remaining credit buys at the volume cost.
      if (costModel.getVolumeCostPerPage() > 0.0f)
      {

        maxFaxPages = costModel.getVolumePageLimit()
            + (int) ((creditAvailable - volumeLimit) /
                costModel.getVolumeCostPerPage());
      }
    }
    return maxFaxPages;
  }
  
  /**
   * Only a restricted login whose computed scan limit is exactly zero is refused; -1 (no cost
   * model) or any positive count allows scanning. The device must have a current login, because it
   * is dereferenced at once.
   */
  @Override
  
  public boolean hasSessionCreditToScan(SharpDeviceSession deviceSession)
  {
    SharpLoginSession login = deviceSession.getCurrentLogin();
    
    //Non-restricted accounts have access to everything
    if (login.isAccountRestricted() && getAccountMaxScanPages(deviceSession, login, getSessionCreditAvailable(login)) == 0)
    {
      return false;
    }
    return true;
  }

  private double getSessionCreditAvailable(final SharpLoginSession loginSession)
  {
    // Round up slightly so that credit exactly equal to a page cost
    // still covers that page.
    final double ROUND_UP_HACK = 0.00001;

    // For example, funds of 0.30 at 0.10 per page divide in floating point to 2.9999999999999996
    // and truncate to 2; adding 0.00001 first gives 3. Negative funds clamp to zero, so limits
    // come out as zero rather than negative.
    double creditAvailable = loginSession.getAvailableFunds()
        + ROUND_UP_HACK;
    if (creditAvailable < 0.0f)
    {
      creditAvailable = 0.0f;
    }
    return creditAvailable;
  }

  private int getAccountMaxScanPages(
      SharpDeviceSession deviceSession, SharpLoginSession loginSession,
      final double creditAvailable)
  {
    int maxScanPages;

    // A null cost model means scanning isn't charged for this user and account, so -1, unlimited,
    // is returned.
    final PerPageCostModel costModel = getExtDeviceIntegrationAPI().getJobCostModel(
        deviceSession.getSystemDeviceId(),
        loginSession.getAuthenticatedUser(),
        loginSession.getSelectedSharedAccountId(), JobType.SCAN);

    maxScanPages = -1;
    if (costModel == null)
    {
      logger.debug("No scan cost model.");
      // No cost model: no scan limit.
      return maxScanPages;
    }

    logger.debug("scan cost model: {}", costModel);

    // Scan uses the same two-tier calculation as fax; see getJobMaxPages for a worked example.
    final double volumeLimit = costModel.getCostPerPage()
        * costModel.getVolumePageLimit();

    maxScanPages = getJobMaxPages(creditAvailable, maxScanPages, costModel,
        volumeLimit);

    logger.debug("Setting scan limits on user: {} pages: {}",
        loginSession.getAuthenticatedUser(), maxScanPages);
    return maxScanPages;
  }

  /**
   * Searches every active login on the device, not just the current one, so jobs still running
   * after a logout or a user switch are found. Returns the first login holding the job ID, or
   * null.
   */
  @Nullable
  private Pair<SharpLoginSession, SharpJobDetails> getTrackedJob(
      SharpDeviceSession deviceSession, String jobId)
  {
    List<SharpLoginSession> activeLogins;

    synchronized (deviceSession.getActiveLogins())
    {
      activeLogins = new ArrayList<>(deviceSession.getActiveLogins());
    }

    for (SharpLoginSession loginSession : activeLogins)
    {
      SharpJobDetails job = loginSession.getJobById(jobId);
      if (job != null)
      {
        return Pair.<SharpLoginSession, SharpJobDetails>from(loginSession, job);
      }
    }

    return null;
  }

  /**
   * Authorizes a device job in order: a repeated-job check, choosing the login, ensuring an open
   * transaction, the multiple-job rule, and then limits. A denial zeroes the session's live limits
   * and ACL and returns them; an approval returns the limits just applied.
   */
  @Override
  public BeginJobResponse beginJob(SharpDeviceSession deviceSession,
      String jobId, EMFPJOBTYPE jobType, String jobMode, String sessionId)
  {
    logger.debug("beginJob() jobId = {}, sessionId = {}", jobId, sessionId);
    if (StringUtils.isBlank(jobId))
    {
      throw new ApplicationException("Invalid jobId");
    }

    final Pair<SharpLoginSession, SharpJobDetails> trackedJob = getTrackedJob(
        deviceSession, jobId);

    if (trackedJob != null)
    {
      // There's been a duplicate beginJob for a given jobId.
      // Maybe the user hit the +/- personalization button on a touch panel,
      // which
      // internally causes the device to "performs
      // Authorize→Execution→CheckStatus→EndJob→Authorize."
      final long maxTimeMillis = (long) (getDeviceConfigDouble(deviceSession,
          DEFAULT_DUPLICATE_AUTHORIZE_SECS) * 1000d);
      // Measured from when the tracked job was first seen. With 0.3 s, a repeat 200 ms later is a
      // duplicate and is re-authorized from scratch below, while a repeat 2 s later returns the
      // limits cloned when the job was first tracked.
      final long timeDelta = System.currentTimeMillis()
          - trackedJob.get1().getStartTime();
      final boolean duplicateAuthorize = timeDelta <= maxTimeMillis;
      if (logger.isDebugEnabled())
      {
        logger.debug(
            "multiple authorize's for jobId={},timeDelta={},maxTimeMillis={}",
            jobId, timeDelta, maxTimeMillis);
        if (duplicateAuthorize)
        {
          logger.debug("duplicate authorize. ignoring previous authorize");
        }
        else
        {
          logger.debug("trackedJob: {} is being restarted. Reapply limits.",
              jobId);
        }
      }
      if (!duplicateAuthorize)
      {
        // Should be the same limits as the first time.
        return new BeginJobResponse(true, trackedJob.get1().getRemainingLimits());
      }
    }

    // Counts as panel activity, which resets the inactivity clock used by forceLogoutIfRequired.
    deviceSession.updateActivity();

    final SharpLoginSession jobLogin = deviceSession.getLoginSessionById(sessionId);
    final SharpLoginSession currentLogin = deviceSession.getCurrentLogin();
    final SharpLoginSession loginSession;

    // These job kinds are charged to the login identified by the session ID, because the user
    // currently at the panel may be someone else.
    if (Utils.isOnDevicePrint(jobType, jobMode) || Utils.isRequiresSessionById(jobMode))
    {
      // This is an on-device-print job or a broadcast FAX job or a "print and send" job, so the
      // login session (user) associated with the job
      // must be used to deny/allow the print job, not the current login
      // session
      // (as it may be a different user).
      logger.debug("On-device print or Broadcast FAX or Print and Send - using login session associated with job: {}", jobLogin);
      loginSession = jobLogin;
    }
    else
    {
      // Otherwise, we validate the incoming transaction against
      // the current login session.
      loginSession = currentLogin;
      // A mismatch is only logged; the current login is still the one validated and charged.
      if (jobLogin != currentLogin)
      {
        logger
            .debug(
                "Current login doesn't match the login associated with the job. Current login: {}, Job login: {}",
                currentLogin, jobLogin);
      }
    }

    // With no login, a job that is already tracked gets its stored limits back; otherwise
    // ApplicationException is thrown.
    if (loginSession == null)
    {
      if (trackedJob != null)
      {
        logger.debug("duplicate authorize due to no loginSession. ignoring "
            + "previous authorize");
        return new BeginJobResponse(true, trackedJob.get1().getRemainingLimits());
      }
      else
      {
        // Should never happen.
        throw new ApplicationException("No login session found for job: "
            + jobId + ", type: " + jobType + ", jobMode: " + jobMode
            + ", sessionId: " + sessionId);
      }
    }

    // Make sure that the login session has a valid transaction.
    if (!Utils.isOnDevicePrint(jobType, jobMode) && !Utils.isRequiresSessionById(jobMode))
    {
      // The current login session must have a valid transaction.
      if (!loginSession.isLoggedIn()
          || loginSession.getEscrowTransactionDetails() == null)
      {
        // Applies to current-login jobs only: a logged-out user or a committed transaction means
        // the job is denied.
        logger.debug(
            "Denying job as no user is logged in to device: {}", deviceSession);
        // No current transaction: deny access.
        Utils.disableAllDeviceLimits(deviceSession.getLimits());
        Utils.disableAllDeviceFeatures(deviceSession.getAcl());
        return new BeginJobResponse(false, deviceSession.getLimits());
      }
    }
    else
    {
      // For jobs bound by session ID, a login whose transaction was already committed gets a new
      // escrow and is put back on the active list, so getTrackedJob, cleanupSessions and endJob
      // can find and commit it again.
      if (loginSession.getEscrowTransactionDetails() == null)
      {
        logger.debug("Transaction is closed, create new transaction");
        beginLoginSessionTransaction(deviceSession, loginSession);
        deviceSession.getActiveLogins().add(loginSession);
      }

    }

    // At this point, the login session has a transaction.

    logger.debug("Job started on device: {}", deviceSession);

    // Get the current job details for the login session.
    boolean isNewJob = true;
    // A job ID already recorded on this login is a re-authorization: it is exempt from the
    // multiple-job rule and isn't added again below.
    for (final SharpJobDetails currentJob : loginSession.getAllJobs())
    {
      if (jobId.equals(currentJob.getJobID()))
      {
        logger.debug("Already seen job Id: {}", jobId);
        isNewJob = false;
        break;
      }
    }

    // if a restricted user starts a new job while there is
    // still credit to deduct from balance
    if (loginSession.isAccountRestricted()
        && isNewJob
        && !loginSession.allJobsComplete())
    {
      // A restricted user with an unfinished job can't start another while deny-multiple-jobs is
      // enabled (its default is Y), since the earlier job's charge hasn't been deducted from the
      // funds the new limits would use.
      logger
          .debug(
              "Restricted user attempted to start multiple jobs.  Job ID: {}",
              jobId);
      if (getDeviceConfigBoolean(deviceSession, "ext-device.sharp_osa.deny-multiple-jobs",
          DEFAULT_DENY_MULTIPLE_JOBS))
      {
        logger.debug(
            "Deny multiple jobs enabled, so deny this job.  Job ID: {}", jobId);

        Utils.disableAllDeviceLimits(deviceSession.getLimits());
        Utils.disableAllDeviceFeatures(deviceSession.getAcl());
        return new BeginJobResponse(false, deviceSession.getLimits());
      }
    }

    // Now have limits. if 0 then return false.
    if (!applyDeviceLimitsAndAccess(deviceSession, loginSession))
    {
      logger.debug("beginJob: Denying access for Job ID {}", jobId);
      return new BeginJobResponse(false, deviceSession.getLimits());
    }

    // update status
    final String statusMsg = Messages.getString(getClass(),
        "SharpManagerImpl.status-copying-in-progress",
        new String[]{loginSession.getAuthenticatedUser()});
    // Reported as in use, with the user named in the status text.
    getExtDeviceIntegrationAPI()
        .updateDeviceStatus(deviceSession.getSystemDeviceId(), true, statusMsg);

    // Check we haven't already recorded this job for
    // this login
    if (isNewJob)
    {
      // track
      final LIMITSDOCTYPE clonedLimits = Utils.cloneDeviceLimits(deviceSession
          .getLimits());

      // The limits in force at authorization are cloned, so a later restart of this job ID gets
      // these same limits even after the session's live limits doc has changed.
      SharpJobDetails job = new SharpJobDetails(jobId, clonedLimits, !loginSession.isAccountRestricted());
      loginSession.addNewJob(job);
    }

    logger.debug("beginJob: Allowing access for Job ID {}", jobId);
    return new BeginJobResponse(true,
        deviceSession.getLimits());
  }

  /**
   * Maps an on-device print source to a transaction comment; for example, FTP gives "FTP Print".
   * Any other mode logs an error and yields " Print" with a leading space.
   */
  private static String getCommentForJobMode(
      SharpPrintJobMode jobMode)
  {
    String comment = "";
    switch (jobMode)
    {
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
    default:
      // Programming error
      comment = "";
    }

    if (StringUtils.isBlank(comment))
    {
      logger
          .error("Requested comment for SharpPrintJobMode:{}", jobMode);
    }

    return comment + " " + "Print";
  }

  @Override
  public boolean updateJob(SharpDeviceSession deviceSession,
      String jobId, int pagesOutColor, int pagesOutGrayscale)
  {
    if (StringUtils.isBlank(jobId))
    {
      throw new ApplicationException("Invalid jobId");
    }
    logger
        .debug(
            "updateJob() jobId = {}, color-pages={}, grayscale-pages={}, deviceSession = {}",
            jobId, pagesOutColor, pagesOutGrayscale, deviceSession);

    Pair<SharpLoginSession, SharpJobDetails> jobPair = getTrackedJob(deviceSession, jobId);
    if (jobPair != null)
    {

      logger.debug("Applying job details to job: {}", jobId);

      SharpLoginSession loginSession = jobPair.get0();
      SharpJobDetails job = jobPair.get1();
      // Only accumulates page counts; nothing is charged or committed until endJob.
      job.addPagesOut(pagesOutColor, pagesOutGrayscale);

      logger.debug("updateJob: Login for {} now has available credit of: {}", loginSession.getAuthenticatedUser(), loginSession.getAvailableFunds());

      // this is an intermediate update
      // don't commit transaction
      // it's possible that additional OSA messages will come for
      // these details
      return true;
    }
    else
    {
      logger.error(
          "Unable to locate a matching job in a login session for jobid: {}",
          jobId);
      // False tells the caller that no active login on this device tracks the job ID.
      return false;
    }
  }

  @Override
  public boolean endJob(SharpDeviceSession deviceSession,
      String jobId, List<JobDetails> allJobDetails, boolean isComplete)
  {
    if (StringUtils.isBlank(jobId))
    {
      throw new ApplicationException("Invalid jobId");
    }

    logger.debug("endJob: jobId = {}, allJobDetails={}, deviceSession = {}",
        jobId, allJobDetails, deviceSession);

    Pair<SharpLoginSession, SharpJobDetails> jobPair = getTrackedJob(deviceSession, jobId);

    if (jobPair != null)
    {

      SharpLoginSession loginSession = jobPair.get0();
      SharpJobDetails job = jobPair.get1();
      logger.debug("endJob: Applying job details to job: {} details: {}", jobId, allJobDetails);

      // The details replace any earlier ones rather than adding to them, so each endJob should
      // carry the job's full totals.
      job.setAllJobDetails(allJobDetails);

      // mark this job as complete
      if (isComplete)
      {
        // This may be either the final update
        // or the expiry of the job
        // but either way this job is done
        job.setComplete();
      }

      // update cost and status
      final double jobCost = getExtDeviceIntegrationAPI().calculateJobCost(
          deviceSession.getSystemDeviceId(), loginSession.getAuthenticatedUser(),
          loginSession.getSelectedSharedAccountId(), allJobDetails);
      // Charges incrementally: the whole job is re-priced and only the increase over what was
      // already charged comes off the funds. For example, a job priced 0.40 and then later 0.70
      // deducts 0.40 and then 0.30; an equal or lower price deducts nothing.
      if (jobCost > job.getCostCharged())
      {
        final double costToCharge = jobCost - job.getCostCharged();
        final double availableFundsBefore = loginSession.getAvailableFunds();
        loginSession.setAvailableFunds(loginSession.getAvailableFunds()
            - costToCharge);
        job.setCostCharged(jobCost);

        logger
            .debug(
                "endJob: Login for {} now has available credit of: {}. Before: {}. Added Cost: {}. Total Job Cost {}",
                loginSession.getAuthenticatedUser(), loginSession
                    .getAvailableFunds(), availableFundsBefore, costToCharge,
                jobCost);
      }
      else
      {
        logger
            .debug(
                "endJob: Not charging job with id {} as it's cost ({}) has not increased.",
                    jobId, jobCost);
      }

      // check if all jobs have been received
      commitLoginSessionIfRequired(loginSession, false);
      // true means the job was found. The commit call just before may or may not have completed
      // the transaction, depending on logout and job state.
      return true;
    }
    else
    {
      logger.error(
          "Unable to locate a matching job in a login session for jobid: {}",
          jobId);
      return false;
    }

  }

  @Override
  public void beginPrintJob(SharpDeviceSession deviceSession,
      String jobId, String sessionId)
  {
    // Important: we must have a valid jobId.
    // This must be synchronized because it's possible for the
    // 2 print job related messages (Authorize and ConfirmJobLog2) to arrive
    // out of order.

    if (StringUtils.isBlank(jobId))
    {
      logger.error("Invalid jobId");
      return;
    }

    // Records which user and shared account submitted this print job, so endPrintJob can charge
    // them. Shares the device session lock with endPrintJob, createLoginSession and handleLogout.
    synchronized (deviceSession)
    {
      // The session id identifies the user who submitted the job.
      final SharpLoginSession loginSession = deviceSession.getLoginSessionById(sessionId);
      if (loginSession == null)
      {
        logger.debug("No login sessions for print job with session: {}. Will not be a on-device print.", sessionId);
        return;
      }
      final String authenticatedUser = loginSession.getAuthenticatedUser();
      final Long selectedSharedAccountId = loginSession.getSelectedSharedAccountId();

      deviceSession.updateActivity();

      logger.debug("beginJobPrint:jobId={},user={},account={}", jobId, authenticatedUser, selectedSharedAccountId);
      final SharpDeviceSession.LoginSessionParams loginDetailsForOnDevicePrint = new SharpDeviceSession.LoginSessionParams(authenticatedUser, selectedSharedAccountId);

      final Map<String, SharpDeviceSession.LoginSessionParams> potentialOnDevicePrintJobs =  deviceSession.getPotentialOnDevicePrintJobs();
      synchronized (potentialOnDevicePrintJobs)
      {
        // store appropriate name / account for this job
        if (!potentialOnDevicePrintJobs.containsKey(jobId))
        {
          // The first record for a job ID wins; a repeat is only logged.
          potentialOnDevicePrintJobs.put(jobId, loginDetailsForOnDevicePrint);
        }
        else
        {
          logger.debug("Duplicate print job ID?");
        }

        if (logger.isDebugEnabled())
        {
          final int numberPotentialOnDevicePrintJobs=potentialOnDevicePrintJobs.size();
          logger.debug ("beginPrintJob: Number of numberPotentialOnDevicePrintJobs={}",numberPotentialOnDevicePrintJobs);
        }
      }
    }
  }

  /**
   * Every mode except REGULAR_PRINT is treated as on-device printing and is charged here.
   */
  private static boolean isOnDevicePrint(SharpPrintJobMode jobMode)
  {
    return jobMode != SharpPrintJobMode.REGULAR_PRINT;
  }

  @Override
  public void endPrintJob(SharpDeviceSession deviceSession,
      String jobId, List<JobDetails> allJobDetails,
      SharpPrintJobMode jobMode, String printJobName)
  {
    if (StringUtils.isBlank(jobId))
    {
      logger.error("Invalid jobId");
      return;
    }
    logger.debug("endJobPrint: jobId={}, jobMode={}, allJobDetails={}", jobId, jobMode, allJobDetails);

    // Takes and removes the owner record left by beginPrintJob. Regular prints and job IDs with no
    // record end here without any charge.
    synchronized (deviceSession)
    {
      final ConcurrentMap<String, SharpDeviceSession.LoginSessionParams> potentialOnDevicePrintJobs =
          deviceSession.getPotentialOnDevicePrintJobs();
      final SharpDeviceSession.LoginSessionParams potentialOnDevicePrintJob;

      synchronized (potentialOnDevicePrintJobs)
      {
        potentialOnDevicePrintJob = potentialOnDevicePrintJobs.get(jobId);
        if (potentialOnDevicePrintJob != null)
        {
          potentialOnDevicePrintJobs.remove(jobId);
          logger.debug ("endPrintJob: Number of PotentialUSBPrintJobs={}", potentialOnDevicePrintJobs.size());
        }

      }
      if (potentialOnDevicePrintJob == null)
      {
        logger.debug("potentialOnDevicePrintJob == null. Job expired?");
      }
      else if (isOnDevicePrint(jobMode))
      {
        logger.debug("user={},account={}",
            potentialOnDevicePrintJob.getAuthenticatedUser(),
            potentialOnDevicePrintJob.getSelectedSharedAccountId());


        boolean invoice = true;
        // The transaction comment and invoice flag come from the current login when there is one,
        // even if that user isn't the job's owner. A non-empty login comment replaces the
        // mode-based one.
        String comment = getCommentForJobMode(jobMode) + ": " + printJobName;
        final SharpLoginSession loginSession = deviceSession.getCurrentLogin();
        if (loginSession != null)
        {
          if (StringUtils.isNotEmpty(loginSession.getComment()))
          {
            comment = loginSession.getComment();
          }
          invoice = loginSession.getInvoice();
        }
        // Charged in its own escrow transaction for the recorded owner, completed immediately with
        // copy page counts adjusted by the size multipliers. A failure is logged and the funds
        // step below still runs.
        try
        {
          // Charge the print job in its own escrow transaction for the
          // user who submitted it.
          EscrowTransactionDetails escrowTransactionDetails = getExtDeviceIntegrationAPI()
              .beginEscrowTransaction(deviceSession.getSystemDeviceId(),
                  potentialOnDevicePrintJob.getAuthenticatedUser(),
                  potentialOnDevicePrintJob.getSelectedSharedAccountId());
          allJobDetails = applyPageSizeCountMultipliers(allJobDetails, deviceSession);
          getExtDeviceIntegrationAPI().completeEscrowTransaction(
              escrowTransactionDetails.getEscrowTransactionId(), -1, comment,
              invoice, allJobDetails);
        }
        catch (final Exception e)
        {
          logger.error("Unable to commit copier escrow transaction.", e);
        }
        // The charge is reflected in the current login's funds only when the job's owner is still
        // the one logged in, so limits computed later in that login account for it.
        if (loginSession != null && loginSession.isLoggedIn() && !StringUtils.isBlank(potentialOnDevicePrintJob.getAuthenticatedUser()))
        {
          // Make sure that the device is still logged in and with the right user.
          if (potentialOnDevicePrintJob.getAuthenticatedUser().equals(loginSession.getAuthenticatedUser()))
          {
            final double jobCost = getExtDeviceIntegrationAPI().calculateJobCost(
                deviceSession.getSystemDeviceId(), potentialOnDevicePrintJob.getAuthenticatedUser(),
                loginSession.getSelectedSharedAccountId(), allJobDetails);
            final double availableFundsBefore = loginSession.getAvailableFunds();
            loginSession.setAvailableFunds(loginSession.getAvailableFunds()
                - jobCost);
            logger
                .debug(
                    "endPrintJob: Login for {} now has available credit of: {}. Before: {}. Job Cost: {}",
                    loginSession.getAuthenticatedUser(), loginSession
                        .getAvailableFunds(), availableFundsBefore, jobCost);
          }
        }
      }
    }
  }

  /**
   * A forced commit always commits; a login that is still logged in never commits unforced;
   * otherwise it commits only when all jobs are complete. On commit, any open escrow is completed
   * with the uncommitted job details, and the login then leaves its device's active list.
   */
  private void commitLoginSessionIfRequired(SharpLoginSession loginSession,
      boolean force)
  {
    if (force && logger.isDebugEnabled())
    {
      logger.debug("Force committing login session for user: {}", loginSession.getAuthenticatedUser());
    }

    synchronized (loginSession)
    {
      final boolean commit;
      // Commit when forced, or once the user has logged out and all
      // jobs are complete.
      if (force)
      {
        commit = true;
      }
      else if (loginSession.isLoggedIn())
      {
        commit = false;
      }
      else
      {
        // If we are here, the user has logged out
        commit = loginSession.allJobsComplete();
      }

      if (commit)
      {
        if (loginSession.getEscrowTransactionDetails() != null)
        {
          final List<JobDetails> allCommittedJobDetails;
          final List<SharpJobDetails> jobsToBeCommitted;

          final List<SharpJobDetails> loginSessionJobs = loginSession.getAllJobs();
          // Only jobs that have details and haven't yet been committed are sent, so a login
          // reopened by beginJob doesn't charge its earlier jobs twice.
          jobsToBeCommitted = loginSessionJobs.stream()
              .filter(job -> job.getAllJobDetails() != null && !job.isCommitted())
          .collect(Collectors.toList());

          allCommittedJobDetails = jobsToBeCommitted.stream()
              .flatMap(jobDetails -> jobDetails.getAllJobDetails().stream())
              .collect(Collectors.toList());

          // Multipliers come from the login's own device, which may differ from the device that
          // triggered the commit.
          List<JobDetails> gotDetails = applyPageSizeCountMultipliers(allCommittedJobDetails, loginSession.getAssociatedDevice());
          logger.debug("Committing transaction for login session associated with user: {}", loginSession.getAuthenticatedUser());
          try
          {
            getExtDeviceIntegrationAPI().completeEscrowTransaction(
                loginSession.getEscrowTransactionDetails().getEscrowTransactionId(),
                -1.0f, loginSession.getComment(),
                loginSession.getInvoice(), gotDetails);

            // Having made a transaction, we must set all relevant jobs
            // to committed
            // so we can throw them away once they've been accounted for.
            for (final SharpJobDetails job: jobsToBeCommitted)
            {
              // Set only after a successful completion; the committed flag keeps these details out
              // of any later transaction for the same login.
              job.setToCommitted(true);
            }
          }
          catch (final Exception e)
          {
            logger.error("Unable to commit copier escrow transaction.", e);
          }

          // Cleared whether or not completion succeeded, so beginJob's check for missing escrow
          // details sees the transaction as closed.
          loginSession.setEscrowTransactionDetails(null);
        }

        // Once removed, the login's jobs are no longer found by getTrackedJob, cleanupSessions or
        // forceLogoutIfRequired.
        loginSession.getAssociatedDevice().getActiveLogins()
            .remove(loginSession);
      }
    }
  }

  /**
   * Returns a new list. Non-copy details and copy details with no matching size are passed through
   * as the same objects; matched copy details are replaced by new objects with a scaled page
   * count, and the first matching spec wins.
   */
  private List<JobDetails> applyPageSizeCountMultipliers(
      List<JobDetails> allJobDetails, SharpDeviceSession deviceSession)
  {
    final String multiplierConfig = getDeviceConfig(deviceSession,
        "ext-device.sharp_osa.page-count-multiplier");
    if (StringUtils.isBlank(multiplierConfig))
    {
      return allJobDetails;
    }
    // Both ';' and ',' separate specs, so "A3:0.5,LEDGER:0.5" is read the same way as the
    // semicolon form.
    final String[] multipliers = multiplierConfig.split("[;,]");

    final List<JobDetails> ret = new ArrayList<JobDetails>(allJobDetails.size());

    for (final JobDetails jobDetails : allJobDetails)
    {
      if (!(jobDetails instanceof CopyJobDetails))
      {
        // Not a copy job, use directly
        ret.add(jobDetails);
      }
      else
      {
        final CopyJobDetails copyJobDetails = (CopyJobDetails) jobDetails;

        int newPageCount = -1;
        for (final String multiplierSpec : multipliers)
        {
          final String[] tuple = multiplierSpec.split(":");
          // A spec without exactly one ':' is skipped; tuple[0] then holds the whole spec.
          if (tuple.length != 2)
          {
            logger.debug("Invalid multiplier format: {}", tuple[0]);
            continue;
          }

          final String paperSize;
          final double multipler;
          try
          {
            paperSize = StringUtils.trimToEmpty(tuple[0]);
            multipler = Double.parseDouble(StringUtils
                .trimToEmpty((tuple[1])));
          }
          catch (final Exception e)
          {
            logger.error("Invalid multiplier value: {}", multiplierSpec, e);
            continue;

          }

          if (StringUtils.equalsIgnoreCase(copyJobDetails.getPaperSize(),
              paperSize))
          {
            // Rounded to the nearest page and raised to at least 1. For example, "A3:0.5" turns 3
            // A3 pages into round(1.5) = 2 and 1 page into round(0.5) = 1, while a factor of 0.1
            // on 2 pages rounds to 0 and is raised to 1.
            newPageCount = (int) Math.round(multipler
                * copyJobDetails.getPages());
            // count at least one page
            if (newPageCount < 1)
            {
              newPageCount = 1;
            }

            logger.debug(
                "Adjusting page count for size: {} from {} to {}", paperSize,
                copyJobDetails.getPages(), newPageCount);
            break;
          }
        }
        if (newPageCount != -1)
        {
          // There was a multiplier for this paper size
          ret.add(new CopyJobDetails(copyJobDetails.getPaperSize(),
              copyJobDetails.isGrayScale(), copyJobDetails.isDuplex(),
              newPageCount));

        }
        else
        {
          // no multiplier for this paper, carry on as is
          ret.add(copyJobDetails);
        }
      }
    }
    return ret;
  }

  public boolean getDeviceConfigBoolean(SharpDeviceSession session, String key,
      boolean defaultVal)
  {
    final String v = getDeviceConfig(session, key);
    // A blank value gives the default; otherwise a leading Y in either case is true, so "N", "no"
    // and "DEFAULT" are all false.
    return StringUtils.isNotBlank(v) ? (v.toUpperCase()).startsWith("Y")
        : defaultVal;
  }

  public double getDeviceConfigDouble(SharpDeviceSession session,
      double defaultVal)
  {
    double val = defaultVal;

    // Always reads the duplicate-authorize key. An unparsable value is logged and the default is
    // returned.
    final String v = getDeviceConfig(session, "ext-device.sharp_osa.duplicate-authorize-secs");
    if (StringUtils.isNotBlank(v))
    {
      try
      {
        val = Double.parseDouble(v);
      }
      catch (final Exception e)
      {
        logger.error("Invalid value: session=" + session + ",key="
            + "ext-device.sharp_osa.duplicate-authorize-secs" + ",val=" + val, e);
      }
    }
    return val;
  }

  @Override
  public void createLoginSession(final SharpDeviceSession deviceSession,
      final String username, final boolean obtainCredentials)
  {
    // Any current user is logged out first, committing or deferring their transaction, before the
    // new login session replaces them.
    synchronized (deviceSession)
    {
      if (deviceSession.getCurrentLogin() != null)
      {
        logger.debug("Previous user still logged in. Logout now.");
        handleLogout(deviceSession);
      }

      deviceSession.createNewLoginSession(username, obtainCredentials);

      // update status to reflect username
      updateDeviceStatus(
          deviceSession,
          Messages.getString(getClass(), "SharpManagerImpl.status-user-has-logged-in", new String []{username}));

      logger.debug("logged in '{}'", username);
    }
  }

  @Override
  public void createLoginSession(SharpDeviceSession deviceSession,
      String username)
  {
    // Same as the three-argument form with obtainCredentials false.
    createLoginSession(deviceSession, username, false);
  }

  @Override
  public void handleLogout(SharpDeviceSession deviceSession)
  {
    synchronized (deviceSession)
    {
      if (deviceSession.getCurrentLogin() != null)
      {

        final SharpLoginSession currentLogin = deviceSession.getCurrentLogin();
        logger.debug("Logging out session for user: {}", currentLogin.getAuthenticatedUser());
        // Marking the user logged out before the commit call lets commitLoginSessionIfRequired
        // commit at once when all jobs are complete; otherwise the login stays on the active list
        // until cleanupSessions or endJob commits it.
        currentLogin.setLoggedIn(false);

        // Commit now if all jobs are complete; otherwise the login session
        // stays active until its remaining jobs are complete.
        commitLoginSessionIfRequired(currentLogin, false);

        // The current login is cleared before the status update, so updateDeviceStatus reports the
        // device as not in use.
        deviceSession.setCurrentLogin(null);
        deviceSession.setCardLoginBackButtonPressed(false);
        deviceSession.setLoginChoiceBackButtonPressed(false);

        updateDeviceStatus(
            deviceSession,
            Messages.getString(getClass(), "SharpManagerImpl.status-awaiting-login"));
      }
    }
  }

  /**
   * Removes characters that are invalid in file names.
   *
   * @param sharpDeviceId
   * @return
   */
  private String sharpDeviceIdToFilename(String sharpDeviceId)
  {

    // Slashes and backslashes become spaces, then the regex strips colons, asterisks, question
    // marks, double quotes, pipes and spaces. For example, "a/b:c" becomes "abc".
    String r = sharpDeviceId.replace('\\', ' ').replace('/', ' ');

    r = r.replaceAll("[\\:\\*\\?\\\"\\| ]", "");
    return r;
  }

  @Override
  public void persistDeviceSession(String sharpDeviceId,
      SharpDeviceSession deviceSession)
  {
    // The in-memory map is updated before the file write, so it stays current even when the write
    // fails.
    _deviceSessionMap.put(sharpDeviceId, deviceSession);

    synchronized (_sessionPersistenceLock)
    {
      final File sharpStateDirectory = new File(ServerConfig
          .getInstance().getInternalStatePath(), INTERNAL_STATE_DIR);

      if (!sharpStateDirectory.isDirectory())
      {
        // If the directory can't be created, the failure is logged and the write below then fails
        // and is logged too, leaving only the in-memory copy.
        if (!sharpStateDirectory.mkdirs())
        {
          logger.error("Unable to create internal state sub directory: {}",
              sharpStateDirectory.getAbsolutePath());
        }
      }

      // The file name is derived from the device's ID, so loadDeviceSession finds the same file by
      // applying the same mapping.
      final String filename = sharpDeviceIdToFilename(sharpDeviceId);
      final File storeFile = new File(sharpStateDirectory, filename);

      try
      {
        logger.debug("Persist device session: {}", deviceSession);
        IOUtils.serializeObjectToFile(storeFile, deviceSession);
      }
      catch (final IOException e)
      {
        // this may mean system reboot will not restore state
        // for this device
        logger.error(
            "Unable to persist sharp device session to disk at: {}",
            storeFile.getAbsolutePath(), e);
      }
    }
  }

  private SharpDeviceSession loadDeviceSession(String sharpDeviceId)
  {
    SharpDeviceSession session;
    logger.debug("Loading Sharp device session from disk for device id: {}",
        sharpDeviceId);

    synchronized (_sessionPersistenceLock)
    {
      final File sharpStateDirectory = new File(ServerConfig
          .getInstance().getInternalStatePath(), INTERNAL_STATE_DIR);

      final String filename = sharpDeviceIdToFilename(sharpDeviceId);
      final File storeFile = new File(sharpStateDirectory, filename);

      SharpDeviceSession deviceSession = null;
      // Returns null when the file is missing or can't be read or cast, and getSharpDeviceSession
      // then reports that the session can't be found.
      if (storeFile.exists())
      {
        try
        {
          deviceSession = (SharpDeviceSession) IOUtils
              .deserializeObjectFromFile(storeFile);

          logger.debug("Loaded device session: {}", deviceSession);
        }
        catch (final Exception e)
        {

          // this may mean system reboot will not restore state
          // for this device
          logger.error(
              "Unable to load sharp device session data from: {}",
              storeFile.getAbsolutePath(), e);

        }
      }
      else
      {
        logger.debug(
            "Device session file does not exist for device: {}. File: {}",
            sharpDeviceId, storeFile);
      }
      session = deviceSession;
    }

    return session;
  }

  @Override
  public void updateDeviceStatus(SharpDeviceSession deviceSession,
      String statusMessage)
  {
    if (deviceSession == null
        || StringUtils.isBlank(deviceSession.getSharpDeviceId()))
    {
      // should never happen
      logger.debug("Status update on unexpected device session: {}",
          deviceSession);
      return;
    }
    boolean inUse = false;
    // In use means a current login that is still logged in; a login being kept only for pending
    // jobs doesn't count.
    if (deviceSession.getCurrentLogin() != null
        && deviceSession.getCurrentLogin().isLoggedIn())
    {
      inUse = true;
    }
    getExtDeviceIntegrationAPI().updateDeviceStatus(
        deviceSession.getSystemDeviceId(), inUse, statusMessage);
  }

  @Override
  public LoggedInUserDetails getUserDetails(
      SharpLoginSession loginSession)
  {
    // Returns null for no login or a logged-out one. A user the server has no details for still
    // gets a result, with an empty name and email.
    if (loginSession != null && loginSession.isLoggedIn())
    {
      final BasicUserDetails userDetails = getExtDeviceIntegrationAPI()
          .getBasicUserDetails(loginSession.getAuthenticatedUser());
      if (userDetails == null)
      {
        // No user details found; use an empty name and email.
        return new LoggedInUserDetails(loginSession.getAuthenticatedUser(), "", "");
      }
      else
      {
        return new LoggedInUserDetails(
            loginSession.getAuthenticatedUser(),
            StringUtils.trimToEmpty(userDetails.getFullName()),
            StringUtils.trimToEmpty(userDetails.getEmailAddress()));
      }
    }

    logger.debug("No user currently logged in: {}", loginSession);
    return null;
  }

  @Override
  public LoggedInUserDetails getLoggedInUserDetails(SharpDeviceSession deviceSession)
  {
    if (deviceSession == null
        || StringUtils.isBlank(deviceSession.getSharpDeviceId()))
    {
      // Should never happen
      logger.debug("Invalid device session {}", deviceSession);
      return null;
    }
    final SharpLoginSession loginSession = deviceSession.getCurrentLogin();

    return getUserDetails(loginSession);
  }

  // ---------------------------------------------------------------------------------------------
  // Config methods.
  // ---------------------------------------------------------------------------------------------

  private String renameSharpRebadgedConfigName(
      final SharpDeviceSession.OSADeviceType devType, String configName)
  {
    // One set of key names serves every device type: for the two other enum cases, the
    // ".sharp_osa." segment is swapped for that type's own segment. Keys without that segment,
    // such as "system.inactivity-timeout-secs", pass through unchanged.
    switch (devType)
    {
    case HP_OSA:
      return configName.replace(".sharp_osa.", ".hp_osa.");
    case TOSHIBA_ECONNECT:
      return configName.replace(".sharp_osa.", ".toshiba_econnect.");
    default:
      return configName;
    }
  }

  @Override
  public String getDeviceConfig(SharpDeviceSession session, String configName)
  {
    // Every config read and write in this class goes through this method and its setter, which key
    // on the system device ID.
    configName = renameSharpRebadgedConfigName(session.getOSADeviceType(), configName);
    return getExtDeviceIntegrationAPI().getDeviceConfig(session.getSystemDeviceId(), configName);
  }

  @Override
  public void setDeviceConfig(SharpDeviceSession session, String configName, String value)
  {
    configName = renameSharpRebadgedConfigName(session.getOSADeviceType(), configName);
    getExtDeviceIntegrationAPI().setDeviceConfig(session.getSystemDeviceId(), configName, value);
  }

  // ----------------------------------------------------------------------------------------------
  // Injected dependencies
  // ----------------------------------------------------------------------------------------------

  public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI()
  {
    return _extDeviceIntegrationAPI;
  }

  /**
   * Injected. Most methods in this class reach the server through it, so it must be set before
   * use.
   */
  public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI ext)
  {
    _extDeviceIntegrationAPI = ext;
  }

  public ExtDeviceStateManager getExtDeviceStateManager()
  {
    return _extDeviceStateManager;
  }

  public void setExtDeviceStateManager(ExtDeviceStateManager ext)
  {
    _extDeviceStateManager = ext;
  }

  public ApplicationLogManager getApplicationLogManager()
  {
    return _applicationLogManager;
  }

  public void setApplicationLogManager(ApplicationLogManager manager)
  {
    _applicationLogManager = manager;

  }

  private boolean isACMInstalled(SharpDeviceSession session)
  {
    boolean isACMInstalled = false;

    try
    {
      // SOAP call to check whether ACM is installed
      final SoapOutbound outbound = new SoapOutbound(session);
      // Any failure yields false, and registration then logs the missing-ACM warning.
      isACMInstalled = outbound.isACMInstalled();
    }
    catch (final Exception e)
    {
      LogUtil.logSOAPFaultException(
          "Unable to retrieve ACM MX-AMX2 installation state.", e, logger);
    }

    return isACMInstalled;
  }

  @Override
  public String getScanOSAApp(SharpDeviceSession session,
      HttpServletRequest request)
  {

    String scanOSAApp = null;

    try
    {
      // SOAP call to retrieve the scanOSAApp
      final SoapOutbound outbound = new SoapOutbound(session);
      // null is returned when the SOAP call fails.
      scanOSAApp = outbound.getScanOSAApp(request);
    }
    catch (final Exception e)
    {
      LogUtil.logSOAPFaultException(
          "Unable to retrieve integrated scanning OSA application identifier.",
          e,
          logger);
    }

    return scanOSAApp;
  }

  /**
   * Returns null on success, otherwise a user-facing error text. The server job is created first
   * so its ID can become the delivery file name; then the device job is created and configured.
   * Requires a current login.
   */
  @Override
  @Nullable
  public String startScanJob(final SharpDeviceSession session, final String uiSessionId, final Properties props,
      final long scanActionId, final Set<ScanJobField> jobFields,
      final ScanJobSettings<String> jobSettings, final Locale locale)
  {
    // SOAP wrappers
    final ExtDeviceIntegrationAPI api = getExtDeviceIntegrationAPI();
    final SoapOutbound soapOutbound = new SoapOutbound(session);

    logger.debug("Create scan job for UI session id: {}", uiSessionId);

    final IntegratedScanResponse scanResponse = api.integratedScanJobStarted(
        session.getSystemDeviceId(),
        session.getCurrentLogin().getAuthenticatedUser(),
        scanActionId, jobFields, jobSettings, session.getCurrentLogin()
        .getSelectedSharedAccountId());

    if (IntegratedScanResponse.Status.ERROR.equals(scanResponse.getStatus()))
    {
      logger.debug("Failed to start integrated scan job: {}",
          scanResponse.getStatusMessage());

      // The server's own message is preferred; otherwise the localized generic failure text is
      // used.
      return StringUtils.isNotBlank(scanResponse.getStatusMessage()) ?
          scanResponse.getStatusMessage() :
            Messages.getString(SharpMessageTranslator.class, locale, "ScanProgress.failure");
    }

    final String scanJobIdPaperCut = scanResponse.getScanJobId();
    if (scanJobIdPaperCut == null)
    {
      logger
      .error("No PaperCut server scan job identifier for session id {}", uiSessionId);
      return Messages.getString(SharpMessageTranslator.class, locale, "ScanProgress.failure");
    }

    // The key is a slash path that SET_setPropertyValue walks, so the server job ID becomes the
    // delivered file's name.
    props.put("delivery-info/file-name", scanJobIdPaperCut);

    try
    {
      // Create a device scan job
      final String scanJobIdDevice = soapOutbound.createScanJob(uiSessionId);

      logger.debug("Get scan settings for job: {}", scanJobIdDevice);
      final XMLDOCDSCTYPE xmlDocDsc = soapOutbound.getScanSettableElements();
      // Use the rotated original size when portrait isn't allowed for it
      if (OrientationEnum.PORTRAIT.getName().equals(jobSettings.getOrientation()))
      {
        // When portrait is requested and the device doesn't list the requested original size as
        // allowed, the "_R" variant of that size is requested with 90-degree rotation. For
        // example, "A4" becomes "A4_R" with ROT_90.
        if (!DSC_isAllowedOriginalSize (xmlDocDsc, (String) props.get("original-size")))
        {
          props.put("original-size", (String) props.get("original-size")+"_R");
          props.put("rotation", "ROT_90");
        }
      }

      // Construct a new settable doc from the dsc doc
      final XMLDOCSETTYPE xmlDocSet = DSC_convertToSettable(xmlDocDsc);
      // Modify the settable doc
      for (final Map.Entry<java.lang.Object, java.lang.Object> e : props.entrySet())
      {
        // Every prop entry, including the ones added above, overwrites the matching element in the
        // settable copy of the device's descriptor doc.
        SET_setPropertyValue(xmlDocSet, (String) e.getKey(),
            (String) e.getValue());
      }

      // Set scan settings
      logger.debug("Set settings for scan job: {}", scanJobIdDevice);
      soapOutbound.setScanJobElements(scanJobIdDevice, uiSessionId,
          xmlDocSet);

      // Both IDs are stored only after the device has accepted the settings; cancelScanJob,
      // addScanToScanJob and finishScanJob all read them from the session.
      session.setScanJobIdPaperCut(scanJobIdPaperCut);
      session.setScanJobIdDevice(scanJobIdDevice);
    }

    // Failed to create scan job on device
    catch (final Exception e)
    {
      logger.error("Exception when trying to start scan job: {}",
          e.getMessage());
      final JobCompleteRequest reason = new JobCompleteRequest(
          CompleteReason.ERROR,
          "Scan job device error");
      // Completing the server job with ERROR keeps it from being left open when the device side
      // fails.
      api.integratedScanJobCompleted(scanJobIdPaperCut, reason);
      return Messages.getString(SharpMessageTranslator.class, locale, "ScanProgress.failure");
    }
    return null;
  }

  @Override
  public boolean cancelScanJob(SharpDeviceSession session)
  {
    // false means no device scan job is recorded or the SOAP cancel threw. The stored IDs are not
    // cleared here; finishScanJob does that.
    if (StringUtils.isBlank(session.getScanJobIdDevice()))
    {
      logger.debug("User attempted to cancel a scan job when none is recorded currently active.");
      return false;
    }

    SoapOutbound soapOut = new SoapOutbound(session);
    try
    {
      logger.debug("Cancelling scan job {}, PaperCut ID {}",
          session.getScanJobIdDevice(),
          session.getScanJobIdPaperCut());
      soapOut.cancelJob(session.getScanJobIdDevice());
      return true;
    }
    catch (Exception ex)
    {
      logger.error("Error cancelling job {}", session.getScanJobIdDevice(), ex);
      return false;
    }
  }

  /**
   * Executes one scan on the existing device job and polls once per second until SCANNED, FINISHED
   * or CANCELED. ERROR throws to the caller, and any other status keeps polling with no limit on
   * attempts. Returns false only for CANCELED.
   */
  @Override
  public boolean addScanToScanJob(final SharpDeviceSession session, final String uiSessionId) throws Exception
  {
    final SoapOutbound soapOutbound = new SoapOutbound(session);
    EJOBSTATUSTYPE status = EJOBSTATUSTYPE.READY;
    final String scanJobIdDevice = session.getScanJobIdDevice();
    boolean cancelled;

    try
    {
      // First execute the scan job
      logger.debug("Execute scan job: {}", scanJobIdDevice);
      soapOutbound.executeScanJob(scanJobIdDevice, uiSessionId);
      status = soapOutbound.getScanJobStatus(scanJobIdDevice, uiSessionId);

      // Then wait for the scan to complete
      boolean done = false;
      cancelled = false;
      while (!done)
      {
        switch (status)
        {
        // The device returned with a scan ready.
        case SCANNED:
          logger.debug("Scan job status scanned: {}", scanJobIdDevice);
          done = true;
          break;
        // The device has already finished (one-page?)
        case FINISHED:
          logger.debug("Finished scan: {}", scanJobIdDevice);
          done = true;
          break;
        case CANCELED:
          logger.debug("Cancelled scan: {}", scanJobIdDevice);
          done = true;
          cancelled = true;
          break;
          // The device encountered a problem
        case ERROR:
          logger.debug("Errored scan: " + scanJobIdDevice);
          throw new Exception(MessageFormat.format(
              "Device error for job ID {0}, PaperCut ID {1}", scanJobIdDevice, session.getScanJobIdPaperCut()));


          // Other states are skipped and retried.
        default:
          break;
        }
        Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
        if (!done)
        {
          status = soapOutbound.getScanJobStatus(scanJobIdDevice, uiSessionId);
        }
      }
    }

    // Failed to scan
    catch (final Exception e)
    {
      logger.error("Retrieved exception when trying to do scan: {}", e.getMessage());
      throw e;
    }

    return !cancelled;
  }

  @Override
  public EJOBSTATUSTYPE finishScanJob(SharpDeviceSession session, String uiSessionId)
  {
    // SOAP wrappers
    final ExtDeviceIntegrationAPI api = getExtDeviceIntegrationAPI();
    final SoapOutbound soapOutbound = new SoapOutbound(session);
    EJOBSTATUSTYPE deviceJobStatus = EJOBSTATUSTYPE.READY;
    final String scanJobIdPaperCut = session.getScanJobIdPaperCut();
    final String scanJobIdDevice = session.getScanJobIdDevice();

    // This will be used in determining the reason put to the server
    deviceJobStatus = soapOutbound.getScanJobStatus(scanJobIdDevice, uiSessionId);
    // The device must be told a SCANNED job has been read before it moves on; the loop below then
    // waits while STARTED or SCANNED.
    if (deviceJobStatus.equals(EJOBSTATUSTYPE.SCANNED))
    {
      // In the SCANNED case, respond with notifyReadEndScanJob to make FINISHED state
      soapOutbound.notifyReadEndScanJob(scanJobIdDevice, uiSessionId);
    }

    // Polls once per second with no limit, so a device that stays STARTED keeps this call waiting.
    while (deviceJobStatus.equals(EJOBSTATUSTYPE.STARTED) ||
        deviceJobStatus.equals(EJOBSTATUSTYPE.SCANNED))
    {
      Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
      deviceJobStatus = soapOutbound.getScanJobStatus(scanJobIdDevice, uiSessionId);
    }

    // Close the device scan job
    soapOutbound.closeScanJob(scanJobIdDevice, uiSessionId);

    logger.debug("Completing scan job: PaperCut job ID={}, PaperCut job status={}, device job ID={}, device job status={}",
        scanJobIdPaperCut, api.getIntegratedScanJobStatus(scanJobIdPaperCut), scanJobIdDevice, deviceJobStatus);

    final boolean isScanJobCancelled = ScanStatusEnum.CANCELLED.getName().equals(
        api.getIntegratedScanJobStatus(scanJobIdPaperCut));

    // A scan job already cancelled on the server doesn't need completing
    if (!isScanJobCancelled)
    {
      final JobCompleteRequest reason;
      // CANCELED becomes a cancellation, FINISHED a success, and any other final status an error.
      if (deviceJobStatus.equals(EJOBSTATUSTYPE.CANCELED))
      {
        reason = new JobCompleteRequest(
            CompleteReason.CANCELLED,
            "Scan job cancelled");
      }
      else if (!deviceJobStatus.equals(EJOBSTATUSTYPE.FINISHED))
      {
        reason = new JobCompleteRequest(
            CompleteReason.ERROR,
            "Scan job device error");
      }
      else
      {
        reason = new JobCompleteRequest(
            CompleteReason.SUCCESS,
            "Scan job completed");
      }
      api.integratedScanJobCompleted(scanJobIdPaperCut, reason);
    }

    // Clearing both IDs marks that no scan job is active; an exception earlier in this method
    // leaves them set.
    session.setScanJobIdPaperCut(null);
    session.setScanJobIdDevice(null);
    return deviceJobStatus;
  }


  /**
   * This method duplicates the structure supplied through xmlDocDsc but converts
   * the structure from the DSC format into the settable SET format.
   * xmlDocDsc should only contain one Complex element, as per spec.
   *
   * @param xmlDocDsc DSC format document
   * @return Cloned SET format document
   */
  static public XMLDOCSETTYPE DSC_convertToSettable(XMLDOCDSCTYPE xmlDocDsc)
  {
    // At least one complex element is required, because get(0) throws on an empty list. Only that
    // first element is converted.
    XMLDOCSETTYPE xmlDocSet = new XMLDOCSETTYPE();
    List<COMPLEXDSCTYPE> subComps = xmlDocDsc.getComplex();
    COMPLEXSETTYPE tmpComps = DSC_convertToSettable(subComps.get(0));
    xmlDocSet.getComplex().add(tmpComps);
    return xmlDocSet;
  }

  /**
   * Recursively clones a complex DSC element into a complex SET element.
   */
  private static COMPLEXSETTYPE DSC_convertToSettable(COMPLEXDSCTYPE complexD)
  {
    // Recursion depth follows the nesting depth of the doc. Only names and current values are
    // carried over, so descriptor-only data such as allowed-value lists is left behind.
    COMPLEXSETTYPE complexS = new COMPLEXSETTYPE();
    // Replicate the element name
    complexS.setSysName(complexD.getSysName());

    // Clone all the properties.
    List<PROPERTYDSCTYPE> subprops = complexD.getProperty();
    if (subprops != null)
    {
      List<PROPERTYSETTYPE> tmpProps = new ArrayList<PROPERTYSETTYPE>(subprops.size());
      for (PROPERTYDSCTYPE subprop : subprops)
      {
        PROPERTYSETTYPE tmpProp = DSC_convertToSettable(subprop);
        tmpProps.add(tmpProp);
      }

      // Set to complex element
      complexS.getProperty().addAll(tmpProps);
    }

    // Recursively clone all the complex elements too.
    List<COMPLEXDSCTYPE> subcomps = complexD.getComplex();
    if (subcomps != null)
    {
      List<COMPLEXSETTYPE> tmpComps = new ArrayList<COMPLEXSETTYPE>(subcomps.size());
      for (COMPLEXDSCTYPE subcomp : subcomps)
      {
        COMPLEXSETTYPE tmpComp = DSC_convertToSettable(subcomp);
        tmpComps.add(tmpComp);
      }

      complexS.getComplex().addAll(tmpComps);
    }

    return complexS;
  }

  /**
   * Converts a PropertyDsc to a PropertySet.
   */
  private static PROPERTYSETTYPE DSC_convertToSettable(PROPERTYDSCTYPE propertyD)
  {
    PROPERTYSETTYPE propertyS = new PROPERTYSETTYPE();
    propertyS.setSysName(propertyD.getSysName());
    propertyS.setValue(propertyD.getValue());
    return propertyS;
  }

  /**
   * Determines whether the original size is allowed or not.
   * Only checks the "original-size" property of the first complex element.
   * @param xmlDocDsc DSC format document
   * @param paperSize paper size to check (Letter,Legal,A5,A4...)
   * @return true if the paper size is allowed or no "original-size" property is found, false otherwise
   */

  static public boolean DSC_isAllowedOriginalSize(XMLDOCDSCTYPE xmlDocDsc, String paperSize)
  {
    // Checks only complex element 0 and the first property named "original-size". For example, if
    // its allowed list holds "A4" and "A5", "A4" is allowed and "LETTER" is not.
    if (xmlDocDsc.getComplex()!=null)
    {
      @SuppressWarnings("null")
      List<PROPERTYDSCTYPE> properties = xmlDocDsc.getComplex().get(0).getProperty();
      if (properties != null)
      {
        for (PROPERTYDSCTYPE property: properties )
        {
          if (property.getSysName().equals("original-size"))
          {
            return property.getAllowedValueList().getAllowed().contains(paperSize);
          }
        }
      }
    }
    return true;
  }

  // SET-related methods

  /**
   * Travels the SET structure in doc, identifies the XML Tag name by sysName,
   * and sets its value stored in doc.
   *
   * @param doc
   * @param path
   * @param val
   */
  public static void SET_setPropertyValue(XMLDOCSETTYPE doc, final String path,
      final String val)
  {
    // Split the path into its element names.
    final LinkedList<String> nameList = new LinkedList<String>();
    // The path is split into one name per level; for example, "delivery-info/file-name" becomes
    // [delivery-info, file-name].
    for (final String name : path.split("/"))
    {
      nameList.addLast(name);
    }

    // Recursively iterate through the complex set elements.
    SET_setPropertyValue(doc.getComplex().get(0), nameList, val);
  }

  /**
   * Recursive function to process the complex tree structure.
   *
   * @param complex
   * @param val
   */
  private static void SET_setPropertyValue(final COMPLEXSETTYPE complex,
      final LinkedList<String> nameList,
      final String val)
  {
    // Consumes one name per level from the shared list. At each level, every property matching the
    // name gets the value and every complex matching it is descended into. For example,
    // [delivery-info, file-name] enters the "delivery-info" complex and sets its "file-name"
    // property.
    final String name = nameList.removeFirst();

    // see if any of the current level properties match sysName
    final List<PROPERTYSETTYPE> props = complex.getProperty();
    if (props != null)
    {
      for (final PROPERTYSETTYPE prop : props)
      {
        if (prop.getSysName().equals(name))
        {
          SET_setPropertyValue(prop, val);
        }
      }
    }

    // See if any of the current level complex ids match sysName
    final List<COMPLEXSETTYPE> comps = complex.getComplex();
    if (comps != null)
    {
      for (final COMPLEXSETTYPE subcomp : comps)
      {
        if (subcomp.getSysName().equals(name))
        {
          // Iterate through subcomp complex elements.
          SET_setPropertyValue(subcomp, nameList, val);
        }
      }
    }
  }

  private static void SET_setPropertyValue(final PROPERTYSETTYPE property,
      final String val)
  {
    property.setValue(val);
  }
}
