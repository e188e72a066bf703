/*
 * Runs one networked multifunction device from first connection onward. It reads and defaults
 * per-device settings, then configures the device over SNMP to send authentication requests to
 * this server over HTTPS. After that it polls the device's job log, hands each job on for
 * accounting, and purges the log. execute drives everything: it connects, configures, and stays in
 * periodicallyDownloadJobs until a config change or the jittered periodic reinitialisation asks
 * for a fresh pass; on any failure it records the error, waits a minute and starts over. One
 * static Snmp handle is shared by every instance, used under a read lock and created or rebuilt
 * under the write lock.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.RandomTime;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.DeployableExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.service.ServerConfig;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so the per-device fields below belong to one
 * device, while the static SNMP handle and its lock are shared by all instances.
 */
@Component
@Scope("prototype")
public class XeroxConvAuthExtDevice extends DeployableExtDevice {

  private static final Logger logger = LoggerFactory.getLogger(XeroxConvAuthExtDevice.class);

  /**
   * Wall-clock millis when the last full job-log download finished. It starts at 0, so the first
   * getMillisRemainingUntilNextDownload result is negative and the first pass downloads at once.
   */
  private long _lastJobDownloadTime;
  /**
   * Record IDs of the previous batch only; checkForDuplicateJobRecordDownload replaces the whole
   * set on every batch, including empty ones.
   */
  private final Set<String> _lastBatchJobsIDs = new HashSet<>();

  /**
   * Polling periods in millis, derived by readAndVerifyCommonConfiguration; volatile because
   * deviceConfigurationChanged rewrites them through readAndVerifyConfiguration outside the
   * execute loop that reads them.
   */
  private volatile long _jobDownloadPeriodMillis;
  private volatile long _jobDownloadAfterLoginPeriodMillis;
  /**
   * _lastInitialised is stamped and _configUpdated cleared by setDeviceConnection;
   * isReinitialiseRequired reads both to decide when the download loop must end.
   */
  private volatile long _lastInitialised;
  private volatile boolean _configUpdated;

  protected final XeroxManager _xeroxManager;
  protected final XeroxConvAuthManager _convAuthManager;
  protected final ServerConfig serverConfig;
  private final ConfigManager configManager;

  /**
   * Replaced with a fresh connection on every pass of execute's inner loop, via
   * initialiseConnection.
   */
  private volatile XeroxDeviceConnection _deviceConnection;

  /**
   * Floor applied only to the after-login polling period; the normal period is floored at one
   * minute instead.
   */
  private static final int MIN_POLL_TIME_SECS = 5;

  private volatile String _hostName;

  private volatile String _adminUser;
  private volatile String _adminPassword;
  /**
   * Filled from CONFIG_SNMP_V3_PRIVACY_PASSWORD by readAndVerifyConfiguration; a blank value makes
   * configureDeviceSNMPAuthentication throw while SNMPv3 is on.
   */
  protected volatile String _privacyPassword; // may not be used if snmp v3 not used

  /**
   * Pause in execute after any failure before the next connect attempt: 60 s, converted to millis
   * at the call.
   */
  private static final long ERROR_RETRY_DELAY_SECS = 60;

  // device config keys
  public static final String CONFIG_SEND_EMAIL_ADDRESS =
      "ext-device.xerox.send-users-email-address-to-device";
  /**
   * Source of the value written to OID_SERVER_PATH; configureConvAuthWithSNMP drops its leading
   * slash and appends the device ID as a query parameter.
   */
  public static final String SOAP_PATH = "/device/xerox-conv-auth/soap/";

  /**
   * Device OIDs holding the server path and the "address.port" string; configureConvAuthWithSNMP
   * reads both each time and writes only those that differ from what it computes.
   */
  private static final String OID_SERVER_PATH =
      "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.118.300";
  private static final String OID_SERVER_IP_ADDRESS =
      "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.114.300";

  /** .1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.113.300 */
  private static final String OID_SERVER_HOSTNAME =
      "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.113.300";

  /** Xerox Secure Access authentication setting; enabled when the value is "secure". */
  private static final String OID_AUTH_PROTOCOL =
      "1.3.6.1.4.1.253.8.74.6.2.1.9.6.101.136.1";

  /**
   * Read only when OID_AUTH_PROTOCOL yields no value; there the value "1" counts as the secure
   * setting. This OID is never written.
   */
  private static final String OID_AUTH_PROTOCOL_LEGACY =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.120.300";

  /** .1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.128.1 */
  private static final String OID_LOGIN_PROMPT =
      "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.128.1";

  // SNMP
  private static final String CONFIG_SNMP_RETRIES = "ext-device.xerox.snmp.retries";
  /**
   * Retry count and timeout applied to every SNMP request by configureDeviceSNMPAuthentication;
   * these defaults (4 retries, 15000 ms) apply when the device setting is missing.
   */
  private static final int DEFAULT_SNMP_RETRIES = 4;

  private static final String CONFIG_SNMP_TIMEOUT_MILLIS =
      "ext-device.xerox.snmp.timeout-millis";
  private static final long DEFAULT_SNMP_TIMEOUT_MILLIS = 15000;

  /**
   * Community string used only when isSNMPv3Enabled returns false; it is logged at debug level
   * when applied.
   */
  protected static final String CONFIG_SNMPV2_SET_COMMUNITY_NAME =
      "ext-device.xerox.snmpv2.set-community-name";

  public static final String CONFIG_SWIPE_TO_LOGOUT = "ext-device.xerox.swipe-to-logout";

  public static final String CONFIG_USE_JOB_OWNER = "ext-device.xerox.use-job-owner";

  public static final String CONFIG_USE_IP_ADDRESS_SECURE_ACCESS =
      "ext-device.xerox.always-use-ip-address-for-secure-access";

  public static final String CONFIG_ENABLE_SECURE_ACCESS =
      "ext-device.xerox.enable-secure-access";

  public static final String CONFIG_TRACK_SCAN_TO_IFAX_AS_FAX_JOBS =
      "ext-device.xerox.track-scan-to-ifax-as-fax-jobs";

  public static final String CONFIG_TRACK_USB_PRINT_JOBS =
      "ext-device.xerox.track-usb-print-jobs";

  public static final String CONFIG_ENABLE_USB_PRINT = "ext-device.xerox.enable-usb-print";

  public static final String CONFIG_FAX_TO_EMAIL_USER_OVERRIDE =
      "ext-device.xerox.fax-to-email-user-override";

  public static final String CONFIG_SNMP_V3_PRIVACY_PASSWORD =
      "ext-device.xerox.snmp-v3-privacy-password";

  /**
   * Message prefix and hint pairs used by checkSNMPResponse; the v2c or v3 pair is picked from
   * isSNMPv3Enabled and the host name is inserted between them.
   */
  private static final String SNMP_V2C_PROBLEM_MSG =
      "Unable to retrieve SNMPv2c configuration info from Xerox device: ";

  private static final String SNMP_V2C_FIX_MSG =
      "Please check SNMPv2c is enabled and the SET Community Name matches between the Xerox and "
          + CONFIG_SNMPV2_SET_COMMUNITY_NAME
          + ".";

  private static final String SNMP_V3_PROBLEM_MSG =
      "Unable to retrieve SNMPv3 configuration info from Xerox device: ";

  private static final String SNMP_V3_FIX_MSG =
      "Please check SNMPv3 is enabled and the SNMP auth and privacy passwords are set correctly.";

  /**
   * Value written to and expected from OID_AUTH_PROTOCOL; configureSecureAccessEnabling fails
   * unless the device ends up reporting exactly this string.
   */
  private static final String SNMP_SECURE_ACCESS_VALUE = "secure";

  /**
   * Engine ID from the last successful discovery for this device. It is reused when a later
   * discovery returns null; if none has ever succeeded, setSNMPDeviceSecurity throws.
   */
  private volatile byte[] _snmpV3EngineID = null;

  /**
   * Single Snmp handle for every device, null until the first initialiseConnection; created by
   * initializeSNMPIfRequired and replaced by reinitializeSNMP, both under the write lock.
   */
  private static Snmp s_snmp = null;
  /**
   * Fair read-write lock: many devices may run requests under the read lock at once, while a
   * rebuild under the write lock waits for them all and blocks new ones. Fair ordering keeps a
   * waiting rebuild from being starved by a stream of new readers.
   */
  private static final ReentrantReadWriteLock s_snmpLock = new ReentrantReadWriteLock(true);
  private static final Lock s_snmpReadLock = s_snmpLock.readLock();
  private static final Lock s_snmpWriteLock = s_snmpLock.writeLock();

  /**
   * Built anew by configureDeviceSNMPAuthentication on every connect, as a UserTarget for SNMPv3
   * or a CommunityTarget for v2c; snmpGet and snmpSet always send to it.
   */
  protected Target<UdpAddress> _snmpTarget;

  /**
   * Millis after _lastInitialised at which isReinitialiseRequired fires; it is drawn afresh from
   * generateNextReInitDelay each time it fires.
   */
  private long reInitDelay;
  /**
   * Jitter factor passed with the base delay to RandomTime.durationWithJitter in
   * generateNextReInitDelay.
   */
  private static final double RE_INIT_JITTER_FACTOR = 0.10;

  /**
   * Both the default and the minimum accepted value for the configured re-init delay, in minutes.
   */
  private static final long DEFAULT_RE_INIT_DELAY_BASE_MINUTES = 120;

  @VisibleForTesting
  public long getReInitDelay() {
    return reInitDelay;
  }

  /**
   * Fixed to true here; a subclass returning false switches target construction, PDU types,
   * credential checks and error messages to SNMPv2c with a community string.
   */
  protected boolean isSNMPv3Enabled() {
    return true;
  }

  /**
   * Hook run once at the top of execute, before any connection attempt; empty here.
   */
  protected void initializeDevice() {}

  /**
   * configManager must be assigned before generateNextReInitDelay runs, because that method reads
   * the delay setting from it.
   */
  @Autowired
  public XeroxConvAuthExtDevice(
      XeroxManager xeroxManager,
      XeroxConvAuthManager xeroxConvAuthManager,
      ServerConfig serverConfig,
      ConfigManager configManager) {
    _xeroxManager = xeroxManager;
    _convAuthManager = xeroxConvAuthManager;
    this.serverConfig = serverConfig;
    this.configManager = configManager;
    this.reInitDelay = generateNextReInitDelay().toMillis();
  }

  protected XeroxConvAuthManager getConvAuthManager() {
    return _convAuthManager;
  }

  /**
   * Main loop of the device. It waits out staging, then repeatedly connects, configures and
   * downloads jobs. Each pass of the inner loop ends when periodicallyDownloadJobs returns on a
   * stop request or a required reinitialisation. Any exception falls to the catch blocks, which
   * record the error, sleep ERROR_RETRY_DELAY_SECS and loop back to try again. The method returns
   * only when a stop is requested.
   */
  @Override
  @SuppressWarnings("java:S1141")
  public void execute() {

    initializeDevice();

    while (!isStopRequested()) {
      // While staged, the loop reports deployment status every five minutes and does no SNMP work;
      // a stop request raised while it waits ends execute immediately.
      if (shouldEnterStagingWait()) {
        logger.debug("Device is staged, sleeping ...");
        while (shouldRemainStaged()) {
          notifyDeploymentStatus();
          sleep((int) Duration.of(5, ChronoUnit.MINUTES).toMillis());
        }

        if (isStopRequested()) {
          return;
        }
      }

      try {
        // Each pass rebuilds the connection and reapplies the whole configuration. This is how
        // both config changes and periodic reinitialisation take effect once the download loop
        // exits.
        while (!isStopRequested()) {
          getDeviceAPI()
              .updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");
          // initialiseConnection must come first: it creates the shared SNMP handle, without which
          // useSNMP throws. It also creates the connection object that initialConfigureDevice
          // writes tracking flags into.
          initialiseConnection();
          initialConfigureDevice();
          validateDeviceType(getDeviceId());

          // The configuration is read once per pass and compared in configureDevice after the
          // error state has been cleared.
          XeroxDeviceConnection.XeroxDeviceParams existingConf =
              getDeviceConnection().detectConnectionTypeAndGetConfiguration();
          logger.debug("Setup complete: {}", this);
          completeSuccessfulSetup();

          // clear any error status
          getDeviceAPI().clearDeviceErrorState(getDeviceId());

          getDeviceAPI()
              .updateDeviceStatus(getDeviceId(), false, "Configuring device ...");
          configureDevice(existingConf);

          periodicallyDownloadJobs();
        }

      } catch (MessageException e) {
        // A MessageException is raised by the SNMP layer. If its message mentions a closed socket,
        // the shared handle is rebuilt; a failure during the rebuild is only logged and reported,
        // and the loop still retries after the delay.
        updateErrorStatus(e);

        if (StringUtils.containsIgnoreCase(e.getMessage(), "socket is closed")) {
          logger.debug(
              "SNMP error due to closed socket, so need to reinitialize: {}",
              e.getMessage(),
              e);
          try {
            reinitializeSNMP();
          } catch (Exception e2) {
            String errMsg = "Error reinitialising SNMP. " + e2.getMessage();
            logger.error(errMsg, e2);
            updateDeploymentErrorMessage(errMsg);
          }
        }

      } catch (Throwable ioe) {
        // Any other failure, errors included, is recorded both on the device and as the deployment
        // error message, and the outer loop retries.
        updateErrorStatus(ioe);
        updateDeploymentErrorMessage(ioe.getMessage());
      }

      // The retry delay is skipped when a stop was requested, so the loop condition ends execute
      // without waiting.
      if (!isStopRequested()) {
        sleep(ERROR_RETRY_DELAY_SECS * 1000);
      }
    }
  }

  /**
   * Marks the device as failed with the exception and shows a retrying status. A closed-socket
   * MessageException is then given a clearer error text that overwrites the first one.
   */
  private void updateErrorStatus(Throwable ioe) {
    try {
      getDeviceAPI().setDeviceErrorState(getDeviceId(), ioe);

      if (ioe instanceof MessageException
          && StringUtils.containsIgnoreCase(ioe.getMessage(), "socket is closed")) {
        getDeviceAPI()
            .setDeviceErrorState(
                getDeviceId(),
                "Unable to establish SNMP connection - socket is closed. Reestablishing SNMP connection.");
      }

      getDeviceAPI()
          .updateDeviceStatus(
              getDeviceId(), false, "Error occurred, retrying to connect.");
    } catch (Exception e2) {
      // Failures while reporting are only logged, so an unreachable status store cannot break
      // execute's retry loop.
      logger.error("Error updating device status. {}", e2.getMessage(), e2);
    }
  }

  /**
   * Passes a card number read over the network to the shared manager, together with this device's
   * ID and configured host name.
   */
  @Override
  public void networkCardRead(String cardNo) {
    _convAuthManager.receivedCardRead(getDeviceId(), getHostName(), cardNo);
  }

  /**
   * Returns true for any value except "N" or "DEFAULT" in any case, a missing value included. The
   * "DEFAULT" that readAndVerifyCommonConfiguration writes for a blank setting therefore means
   * off.
   */
  private boolean useJobOwnerInLogs() {
    String config = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_JOB_OWNER);
    return !"N".equalsIgnoreCase(config) && !"DEFAULT".equalsIgnoreCase(config);
  }

  /**
   * Ensures the shared SNMP handle exists, then replaces the connection; through
   * setDeviceConnection this also restamps _lastInitialised and clears any pending config-updated
   * flag.
   */
  private void initialiseConnection() {
    this.initializeSNMPIfRequired();
    this.setDeviceConnection(new XeroxDeviceConnection(getHostName(), useJobOwnerInLogs()));
  }

  /**
   * Validates credentials, builds _snmpTarget for port 161 of the configured host, and for SNMPv3
   * registers the localised keys. Every later SNMP get or set depends on this having run in the
   * current pass.
   */
  private void configureDeviceSNMPAuthentication() throws IOException {
    // SNMPv3 needs username, auth and privacy passwords
    if (isSNMPv3Enabled()) {
      if (StringUtils.isBlank(getSNMPv3AuthUsername())) {
        throw new ExtDeviceException(
            "SNMP v3 username not configured. Please check device configuration.");
      }
      if (StringUtils.isBlank(getSNMPv3AuthPassword())) {
        throw new ExtDeviceException(
            "SNMP v3 authentication password not configured. Please check device configuration.");
      }
      if (StringUtils.isBlank(getSNMPv3PrivacyPassword())) {
        throw new ExtDeviceException(
            "SNMP privacy password not configured. Please check device configuration.");
      }
    }

    UdpAddress addr;
    try {
      addr = new UdpAddress(getHostName() + "/161");
    } catch (IllegalArgumentException e) {
      // e.g. bad IPv6 format
      throw new IllegalArgumentException("Error parsing hostname: " + e.getMessage());
    }

    if (isSNMPv3Enabled()) {
      UserTarget<UdpAddress> target = new UserTarget<>();
      target.setSecurityName(new OctetString(getSNMPv3AuthUsername()));
      // AUTH_PRIV needs both the authentication and privacy keys that setSNMPDeviceSecurity adds
      // to the USM for this security name.
      target.setSecurityLevel(SecurityLevel.AUTH_PRIV);

      this._snmpTarget = target;
    } else {
      CommunityTarget<UdpAddress> target = new CommunityTarget<>();

      String communityName =
          getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_SNMPV2_SET_COMMUNITY_NAME);
      target.setCommunity(new OctetString(communityName));

      logger.debug("Using SNMPv2c SET community string of: {}", communityName);

      this._snmpTarget = target;
    }
    // Address, version, retries and timeout are applied to whichever target type was built above.
    _snmpTarget.setAddress(addr);
    _snmpTarget.setVersion(isSNMPv3Enabled() ? SnmpConstants.version3 : SnmpConstants.version2c);
    _snmpTarget.setRetries(
        _convAuthManager.getDeviceConfigInt(
            getDeviceId(), CONFIG_SNMP_RETRIES, DEFAULT_SNMP_RETRIES));
    _snmpTarget.setTimeout(
        _convAuthManager.getDeviceConfigLong(
            getDeviceId(), CONFIG_SNMP_TIMEOUT_MILLIS, DEFAULT_SNMP_TIMEOUT_MILLIS));

    // set up SNMPv3 security early so problems are reported clearly
    if (isSNMPv3Enabled()) {
      // This must come after the address and timeout are set, because discovery sends to
      // _snmpTarget's address with its timeout.
      setSNMPDeviceSecurity();
    }
  }

  /**
   * Runs one SNMP action on the shared handle under the read lock, so a concurrent
   * reinitializeSNMP cannot close the handle mid-request. It throws if the handle was never
   * created or a rebuild failed.
   */
  private <T> T useSNMP(RunWithSNMP<T> r) throws IOException {
    s_snmpReadLock.lock();
    try {
      if (s_snmp == null) {
        throw new ServiceException("SNMP handle not initialized.");
      }
      return r.run(s_snmp);
    } finally {
      s_snmpReadLock.unlock();
    }
  }

  /**
   * Discovers the device's authoritative engine ID, derives the authentication and privacy keys
   * localised to that ID, and registers them as a localised user on the shared handle's USM. This
   * runs on every connect, so changed passwords or a new engine ID take effect on the next pass.
   */
  private void setSNMPDeviceSecurity() throws IOException {
    useSNMP(
        snmp -> {
          // Discover the authoritative engine id of a remote device
          byte[] engineID =
              snmp.discoverAuthoritativeEngineID(
                  _snmpTarget.getAddress(), _snmpTarget.getTimeout());
          if (engineID == null) { // discovery failed, fall back to the previously stored engineID
            if (_snmpV3EngineID == null) {
              throw new ExtDeviceException(
                  "Unable to discover SNMPv3 Engine ID of Xerox device at: "
                      + getHostName()
                      + ". Please verify SNMPv3 is enabled on the device.");
            } else {
              engineID = _snmpV3EngineID;
              logger.debug("SNMPv3 discoverAuthoritativeEngineID failed - using cached ID");
            }
          } else { // store engine ID locally to reuse if required.
            _snmpV3EngineID = engineID;
          }

          if (logger.isDebugEnabled()) {
            logger.debug("Got SNMPv3 engine ID: {}", new String(Hex.encodeHex(engineID)));
          }

          String authPassword = getSNMPv3AuthPassword();
          String privPassword = getSNMPv3PrivacyPassword();

          // Keys are localised to the engine ID, so the same password yields different keys for
          // different engines; they are therefore derived after the ID is settled above.
          byte[] authKey =
              SecurityProtocols.getInstance()
                  .passwordToKey(
                      getSNMPv3AuthProtocol(), new OctetString(authPassword), engineID);
          // The privacy key is derived using the authentication protocol as the hash; both
          // protocols come from overridable getters and must match the device's settings.
          byte[] privKey =
              SecurityProtocols.getInstance()
                  .passwordToKey(
                      getSNMPv3PrivacyProtocol(),
                      getSNMPv3AuthProtocol(),
                      new OctetString(privPassword),
                      engineID);

          if (logger.isDebugEnabled()) {
            logger.debug("Setting up SNMPv3 auth for engine ID");
          }

          // Registered on the shared handle's USM under the target's security name for this engine
          // ID, where later requests to this device find it.
          snmp.getUSM()
              .addLocalizedUser(
                  engineID,
                  _snmpTarget.getSecurityName(),
                  getSNMPv3AuthProtocol(),
                  authKey,
                  getSNMPv3PrivacyProtocol(),
                  privKey);
          return null;
        });
  }

  /**
   * Server-side setup done once per connect pass. It requires an HTTPS port, then points the
   * device at this server via SNMP, runs the subclass hook, and copies three tracking settings
   * into the new connection. An exception from any step aborts the pass.
   */
  private void initialConfigureDevice() throws Exception {

    // first, ensure conv auth running on a "good" hostname
    String serverNetAddress = getDeviceAPI().getServerNetworkAddress();

    // we always want to use https (SSL enabled). If not enabled, port is not positive
    int sslPort = serverConfig.getServerSslPort();
    // A non-positive SSL port stops setup before any SNMP traffic is sent.
    if (sslPort <= 0) {
      throw new ServiceException(
          "HTTPS/SSL connection not enable in application server.  Please check SSL configuration.");
    }

    int stdPort = serverConfig.getServerPort();

    // The SNMP step sets up the target and keys that any SNMP use in configureConvAuthExtra would
    // rely on.
    configureConvAuthWithSNMP(serverNetAddress, sslPort);
    configureConvAuthExtra(serverNetAddress, stdPort, sslPort);

    // configure device for internet fax jobs
    configureInternetFaxJobs();

    configureUsbPrintJobs();

    configureFaxToEmailUserOverride();
  }

  /**
   * Builds a parameter set holding only the fields that must change and sends it in one call;
   * nothing is sent when the device already matches.
   */
  private void configureDevice(XeroxDeviceConnection.XeroxDeviceParams existingConf)
      throws IOException {
    XeroxDeviceConnection.XeroxDeviceParams newConf =
        new XeroxDeviceConnection.XeroxDeviceParams();
    if (logger.isDebugEnabled()) {
      logger.debug("Checking existing configuration: {}", existingConf);
    }

    boolean updateRequired = false;

    // A null field means the device did not report that value, and it is left untouched.
    if (existingConf.enableOffBoxAuthentication != null
        && existingConf.enableOffBoxAuthentication) {
      newConf.enableOffBoxAuthentication = false;
      updateRequired = true;
    }

    if (existingConf.enablePrintBypass != null && !existingConf.enablePrintBypass) {
      newConf.enablePrintBypass = true;
      updateRequired = true;
    }

    // @todo docs and user control around this at device/group level?
    if (existingConf.authorizationTimeoutSec != null
        && existingConf.authorizationTimeoutSec != 20) {
      // Any reported timeout other than 20 s, higher or lower, is set to 20.
      newConf.authorizationTimeoutSec = 20;
      updateRequired = true;
    }

    if (updateRequired) {
      if (logger.isDebugEnabled()) {
        logger.debug("Setting configuration on device: {} - {}", getDeviceName(), newConf);
      }
      getDeviceConnection().setConfiguration(newConf);
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("No device configuration changes required for: {}", getDeviceName());
      }
    }
  }

  /**
   * Hook called from execute after setup with the device ID; empty here, so any device type is
   * accepted.
   */
  protected void validateDeviceType(long deviceId) {}

  /**
   * Hook run inside initialConfigureDevice right after the SNMP configuration, with the server
   * address and both ports; empty here.
   */
  protected void configureConvAuthExtra(
      String serverNetAddress, int stdPort, int sslPort) throws Exception {}

  /**
   * Only "Y" in any case turns on tracking; "DEFAULT", the value written for a blank setting,
   * turns it off.
   */
  private void configureInternetFaxJobs() {
    // read
    String v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_TRACK_SCAN_TO_IFAX_AS_FAX_JOBS);
    // set
    _deviceConnection.setTrackIFaxAsFaxJob(v.equalsIgnoreCase("Y"));
  }

  /**
   * Only "Y" in any case turns on tracking, and readAndVerifyCommonConfiguration stores "Y" for
   * every value except "N".
   */
  private void configureUsbPrintJobs() {
    // read
    String v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_TRACK_USB_PRINT_JOBS);
    // set
    _deviceConnection.setTrackUsbPrintsAsCopyJobs("Y".equalsIgnoreCase(v));
  }

  /**
   * Passes the stored text through unchanged; a blank setting is stored as an empty string by
   * readAndVerifyCommonConfiguration.
   */
  private void configureFaxToEmailUserOverride() {
    // read
    String v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_FAX_TO_EMAIL_USER_OVERRIDE);
    // set
    _deviceConnection.setFaxToEmailUserOverride(v);
  }

  /**
   * "Y" or "DEFAULT" in any case means true; "N", a missing value or any other text means false.
   */
  protected boolean alwaysUseIpAddressForSecureAccess() {
    String useIpStr =
        getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_IP_ADDRESS_SECURE_ACCESS);
    boolean useIp = "Y".equalsIgnoreCase(useIpStr) || "DEFAULT".equalsIgnoreCase(useIpStr);

    logger.debug("Secure Access config to use ip: {}", useIp);

    return useIp;
  }

  /**
   * Same rule as alwaysUseIpAddressForSecureAccess: "Y" or "DEFAULT" means the device may be
   * switched to secure authentication automatically.
   */
  protected boolean enabledSecureAccessConfig() {
    String enableSecureAccessString =
        getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_ENABLE_SECURE_ACCESS);
    boolean enableSecureAccess =
        "Y".equalsIgnoreCase(enableSecureAccessString)
            || "DEFAULT".equalsIgnoreCase(enableSecureAccessString);

    logger.debug("Secure Access config to be automatically enabled: {}", enableSecureAccess);

    return enableSecureAccess;
  }

  /**
   * Ensures the device's authentication-protocol OID reports "secure", setting it when it reports
   * another value and the setting allows it. If the current OID returns nothing, only the legacy
   * OID is consulted, and it is never written. Any outcome other than "secure" throws, which makes
   * execute retry after its delay.
   */
  private void configureSecureAccessEnabling() throws IOException {
    // check secure access currently enabled via snmp
    String snmpAuthProtocol = getSNMPOIDString(OID_AUTH_PROTOCOL);
    logger.debug("Got SNMP auth protocol: {}", snmpAuthProtocol);

    if (snmpAuthProtocol == null) {
      // try legacy
      String legacyAuthProtocol = getSNMPOIDString(OID_AUTH_PROTOCOL_LEGACY);
      logger.debug("Failed to retrieve OID_AUTH_PROTOCOL, tried legacy version, returned value = {}", legacyAuthProtocol);
      if ("1".equals(legacyAuthProtocol)) {
        snmpAuthProtocol = SNMP_SECURE_ACCESS_VALUE;
      }

    } else if (!SNMP_SECURE_ACCESS_VALUE.equals(snmpAuthProtocol)
        && enabledSecureAccessConfig()) {
      // if not enabled and allowed to enable secure access, then do so
      logger.debug("Attempting to set Secure Access via SNMP");

      // ScopedPDU extends PDU, so the cast holds for either version; the SET type follows the SNMP
      // version of the target.
      Object pdu = isSNMPv3Enabled() ? new ScopedPDU() : new PDU();
      ((PDU) pdu).add(new VariableBinding(new OID(OID_AUTH_PROTOCOL), new OctetString(SNMP_SECURE_ACCESS_VALUE)));
      setSNMPConfig((PDU) pdu);

      // The value is read back rather than trusted, since the device may accept the SET without
      // applying it.
      snmpAuthProtocol = getSNMPOIDString(OID_AUTH_PROTOCOL);
      logger.debug("Result of setting Secure Access = {}", snmpAuthProtocol);
    }

    // finally, check once again that it is enabled
    if (!"secure".equals(snmpAuthProtocol)) {
      logger.debug("Failed to set Secure Access via SNMP and so warn it needs to be manually set");

      throw new ExtDeviceException(
          "Xerox Secure Access is not enabled on the device (current setting: "
              + snmpAuthProtocol
              + "). Please enable Xerox Secure Access in the device security settings (e.g Security->Authentication). See manual for details.");
    }
  }

  /**
   * Points the device at this server. The server is given either as an IP address plus SSL port,
   * or as a hostname with a placeholder address. It reads the current server settings and sends
   * one SET with only the differing ones. A second, best-effort SET updates the login prompt text.
   */
  protected void configureConvAuthWithSNMP(String serverNetAddress, int sslPort) throws IOException {

    // Order matters: the target and keys must exist before the secure-access check, which itself
    // performs SNMP gets and sets.
    configureDeviceSNMPAuthentication();

    configureSecureAccessEnabling();

    String serverHostname = null;
    String serverIPAddress;
    if (NetworkUtils.isIpAddress(serverNetAddress)) {

      serverIPAddress = serverNetAddress + "." + sslPort;

    } else {
      // with always-use-ip-address-for-secure-access set, resolve the hostname to an IP address
      if (alwaysUseIpAddressForSecureAccess()) {
        // Resolves the name once, using its first resolved address. An unresolvable name throws,
        // which aborts this connect pass.
        logger.debug("Not ip address, do IP lookup");
        try {
          InetAddress addr = InetAddress.getByName(serverNetAddress);
          String ipAddr = addr.getHostAddress();
          logger.debug("Hostname lookup of: {} resolved to: {}", serverNetAddress, ipAddr);
          serverIPAddress = ipAddr + "." + sslPort;
        } catch (UnknownHostException uhe) {
          logger.debug("Unable to determine IP address of hostname: {}", serverNetAddress, uhe);
          throw new ServiceException(
              "Unable to resolve server name '"
                  + serverNetAddress
                  + "' to IP address. Check DNS and 'system.network-address' setting.");
        }
      } else {
        // replace server ip address with something that is ignored by the device
        serverIPAddress = "0.0.0.0." + sslPort;
        // instead, use hostname
        serverHostname = serverNetAddress;
      }
    }

    // send all changed settings in a single SNMP set request

    // check if the default value needs changing (we only reset it if necessary)

    String path = String.format("%s?deviceId=%d", SOAP_PATH.substring(1), getDeviceId());
    // For device ID 42 the path is SOAP_PATH without its leading slash followed by "?deviceId=42".
    logger.debug("Using server: {} Path: {}", serverNetAddress, path);

    // The hostname OID is read only in hostname mode, because only then may it need writing.
    String snmpServerHostname = null;
    if (serverHostname != null) {
      snmpServerHostname = getSNMPOIDString(OID_SERVER_HOSTNAME);
      logger.debug("Got SNMP server hostname: {}", snmpServerHostname);
    }
    String snmpServerIpAddress = getSNMPOIDString(OID_SERVER_IP_ADDRESS);
    logger.debug("Got SNMP server ip address/port: {}", snmpServerIpAddress);
    String snmpServerPath = getSNMPOIDString(OID_SERVER_PATH);
    logger.debug("Got SNMP server path: {}", snmpServerPath);

    // Security: Do *NOT* log path url/cert at anything less than debug

    Object pdu = isSNMPv3Enabled() ? new ScopedPDU() : new PDU();
    // Each binding is added only when the device's value differs. If all three match, the PDU
    // stays empty and setSNMPConfig sends nothing.
    if (serverHostname != null && !serverHostname.equals(snmpServerHostname)) {
      ((PDU) pdu).add(new VariableBinding(new OID(OID_SERVER_HOSTNAME), new OctetString(serverHostname)));
    }
    if (!serverIPAddress.equals(snmpServerIpAddress)) {
      ((PDU) pdu).add(new VariableBinding(new OID(OID_SERVER_IP_ADDRESS), new OctetString(serverIPAddress)));
    }
    if (!path.equals(snmpServerPath)) {
      ((PDU) pdu).add(new VariableBinding(new OID(OID_SERVER_PATH), new OctetString(path)));
    }
    setSNMPConfig((PDU) pdu);

    // "DONOTSET" in any case skips both reading and writing the prompt. A blank value or "DEFAULT"
    // gets the built-in text chosen below, and any other text is used as is.
    String loginPrompt = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.login-instruction");
    String snmpLoginPrompt = "";
    boolean setLoginPrompt = !"DONOTSET".equalsIgnoreCase(loginPrompt);
    // check login prompt
    if (setLoginPrompt) {
      snmpLoginPrompt = getSNMPOIDString(OID_LOGIN_PROMPT);
      logger.debug("Got SNMP login prompt: {}", snmpLoginPrompt);

      // unless set, build sensible default
      if (StringUtils.isBlank(loginPrompt) || loginPrompt.equalsIgnoreCase("DEFAULT")) {
        logger.debug("No user prompt or DEFAULT defined, using default");
        loginPrompt =
            "Press the 'Keyboard / Alternate Login' button to login and gain access to the device.";
        AuthenticationOptions authOpts = getDeviceAPI().getAuthenticationOptions(getDeviceId());
        // With card login plus ID or username/password login allowed, the swipe-or-keyboard text
        // is used. With card login alone, only the swipe text is used. Without card login, the
        // keyboard text set above stays.
        if (authOpts.isAllowLoginByCard()) {
          if (authOpts.isAllowLoginById() || authOpts.isAllowLoginByUsernamePassword()) {
            loginPrompt =
                "Swipe your authentication card or press the 'Keyboard / Alternate Login' button to login and gain access to the device.";
          } else {
            loginPrompt =
                "Swipe your authentication card to login and gain access to the device.";
          }
        }
      }

      // A separate SET keeps a rejected prompt from undoing the server settings already sent. Its
      // failure is only logged at debug level.
      if (!loginPrompt.equals(snmpLoginPrompt)) {
        // login prompt is set in its own set pdu
        Object loginPdu = isSNMPv3Enabled() ? new ScopedPDU() : new PDU();
        ((PDU) loginPdu).add(new VariableBinding(new OID(OID_LOGIN_PROMPT), new OctetString(loginPrompt)));

        try {
          setSNMPConfig((PDU) loginPdu);
        } catch (Exception e) {
          // not critical if the login prompt can't be set
          logger.debug("Unable to set SNMP for login prompt: {}", e.getMessage());
        }
      }
    }
  }

  /**
   * Sends a SET only when the PDU has bindings. Transport and SNMPv3 report problems throw through
   * checkSNMPResponse. A non-zero error status throws an ExtDeviceException, with a specific
   * message when the commit failed on the authentication-protocol OID.
   */
  private void setSNMPConfig(PDU updatePDU) throws IOException {
    if (updatePDU.size() > 0) {

      if (logger.isDebugEnabled()) {
        logger.debug("Updating device config using SNMP: {}", updatePDU);
      }
      ResponseEvent<UdpAddress> re = snmpSet(updatePDU);
      // todo: recovery from configuration error?
      checkSNMPResponse(re);

      PDU resp = re.getResponse();
      if (resp.getErrorStatus() != 0) {
        String msg = "Unable to configure Xerox Secure Access using SNMP. ";
        boolean foundAuthCommitFailure = false;
        // The specific message applies only when the status is commitFailed and the response
        // includes the authentication-protocol binding; every other error status gets the generic
        // text plus the device's status text.
        if (resp.getErrorStatus() == PDU.commitFailed) {
          foundAuthCommitFailure =
              resp.getVariableBindings().stream()
                  .anyMatch(b -> b.getOid().equals(new OID(OID_AUTH_PROTOCOL)));
        }

        if (foundAuthCommitFailure) {
          msg +=
              "Failed to set 1.3.6.1.4.1.253.8.74.6.2.1.9.6.101.136.1. "
                  + "Possibly the device needs its admin password changed from the default and then rebooted.";
          // we want this to show in logs
          throw new ExtDeviceException(msg);
        } else {
          throw new ExtDeviceException(
              msg + resp.getErrorStatusText() + ". Details: " + resp);
        }
      }
    }
  }

  /**
   * Both calls block under the shared read lock until the device answers or the target's retries
   * and timeout run out.
   */
  protected ResponseEvent<UdpAddress> snmpGet(PDU pdu) throws IOException {
     return useSNMP(snmp -> snmp.get(pdu, _snmpTarget));
  }

  protected ResponseEvent<UdpAddress> snmpSet(PDU pdu) throws IOException {
    return useSNMP(snmp -> snmp.set(pdu, _snmpTarget));
  }

  /**
   * GETs one OID and returns its value. The response is checked first, and a first binding for a
   * different OID throws. An SNMP Null value is returned as Java null, so callers treat it like an
   * unset setting.
   */
  @Nullable
  protected Variable getSNMPOIDValue(String oidStr) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Get SNMP: {}", oidStr);
    }

    Object pdu = isSNMPv3Enabled() ? new ScopedPDU() : new PDU();

    OID oid = new OID(oidStr);
    ((PDU) pdu).addOID(new VariableBinding(oid));
    ResponseEvent<UdpAddress> re = snmpGet((PDU) pdu);
    checkSNMPResponse(re);

    VariableBinding vb =
        (VariableBinding) re.getResponse().getVariableBindings().getFirst();
    if (!oid.equals(vb.getOid())) {
      throw new ExtDeviceException(
          "Received unexpected SNMP response from Xerox device when requesting: "
              + oidStr
              + ". Response: "
              + re.getResponse());
    }
    Variable val = vb.getVariable();
    if (val instanceof Null) {
      return null;
    } else {
      return val;
    }
  }

  @Nullable
  protected String getSNMPOIDString(String oidStr) throws IOException {
    Variable var = getSNMPOIDValue(oidStr);
    if (var == null) {
      return null;
    } else {
      return var.toString(); // all subclasses of var must override toString
    }
  }

  /**
   * Turns a failed SNMP exchange into an ExtDeviceException whose message fits the SNMP version. A
   * transport error or a null response, which the library returns when no reply arrived in time,
   * is a failure. For SNMPv3, a response carrying any of four specific OIDs is also a failure.
   * Otherwise it returns normally, so ordinary error statuses are left to the caller.
   */
  protected void checkSNMPResponse(ResponseEvent<UdpAddress> re) {

    if (re.getError() != null) {
      if (isSNMPv3Enabled()) {
        throw new ExtDeviceException(
            SNMP_V3_PROBLEM_MSG + getHostName() + ". Error: " + re.getError() + ". " + SNMP_V3_FIX_MSG,
            re.getError());
      }
      throw new ExtDeviceException(
          SNMP_V2C_PROBLEM_MSG + getHostName() + ". Error: " + re.getError() + ". " + SNMP_V2C_FIX_MSG,
          re.getError());
    }

    PDU resp = re.getResponse();
    if (logger.isDebugEnabled()) {
      logger.debug("{} response: {}", this.getSNMPVersionString(), resp);
    }

    if (resp == null) {
      if (isSNMPv3Enabled()) {
        throw new ExtDeviceException(SNMP_V3_PROBLEM_MSG + getHostName() + ". " + SNMP_V3_FIX_MSG);
      }
      throw new ExtDeviceException(SNMP_V2C_PROBLEM_MSG + getHostName() + ". " + SNMP_V2C_FIX_MSG);
    }

    // Under SNMPv3 these OIDs arrive in place of the requested data. Each maps to the cause
    // written in its message, and the first one found throws.
    if (isSNMPv3Enabled()) {
      for (VariableBinding vbObj : resp.getVariableBindings()) {

        String oid = vbObj.getOid().toString();
        switch (oid) {
          case "1.3.6.1.6.3.15.1.1.5.0":
            throw new ExtDeviceException(
                SNMP_V3_PROBLEM_MSG
                    + getHostName()
                    + ". Authentication failure. Please check the SNMPv3 authentication username and password is correct.");
          case "1.3.6.1.6.3.15.1.1.6.0":
            throw new ExtDeviceException(
                SNMP_V3_PROBLEM_MSG
                    + getHostName()
                    + ". Decryption error. Please check the SNMPv3 privacy password is correct.");
          case "1.3.6.1.6.3.15.1.1.2.0":
            throw new ExtDeviceException(
                SNMP_V3_PROBLEM_MSG
                    + getHostName()
                    + ". Times out of sync. Please check the clock on the Xerox is set correctly.");
          case "1.3.6.1.6.3.15.1.1.3.0":
            throw new ExtDeviceException(
                SNMP_V3_PROBLEM_MSG
                    + getHostName()
                    + ". Authentication failed: unknown user. Please check the SNMPv3 authentication username and password is correct.");
        }
      }
    }
  }

  /**
   * Refreshes all cached settings, writes defaults for blank ones, then reads the SNMPv3 privacy
   * password. It runs again on every configuration change through deviceConfigurationChanged.
   */
  @Override
  public void readAndVerifyConfiguration() {

    readAndVerifyCommonConfiguration();
    readAndVerifyMfdOnlyCommonConfiguration();

    // with SNMPv3 (default setting), the host name, admin credentials and privacy password are required
    _privacyPassword = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_SNMP_V3_PRIVACY_PASSWORD);

    // read account confirmation setting
    getDeviceAPI().getDeviceConfig(getDeviceId(), "system.account-confirmation");
  }

  /**
   * Builds the shared handle: it registers the authentication protocols, installs a USM with a
   * fresh local engine ID in the process-wide security models, and opens a listening UDP
   * transport. An IOException is wrapped in ExtDeviceException.
   */
  private Snmp initializeSNMP() {
    try {
      logger.debug("Initialising shared SNMP handlers.");

      SecurityProtocols.getInstance().addDefaultProtocols();
      SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
      SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());

      OctetString localEngineID = new OctetString(MPv3.createLocalEngineID());
      // For command generators, you may pass the local
      // engine ID that the USM is using - in fact
      // this is more secure than specifying nothing.
      USM usm = new USM(SecurityProtocols.getInstance(), localEngineID, 0);
      // The USM is added to the process-wide SecurityModels instance, which a new Snmp handle uses
      // to process SNMPv3 messages.
      SecurityModels.getInstance().addSecurityModel(usm);

      DefaultUdpTransportMapping udpTrans = new DefaultUdpTransportMapping();

      Snmp snmp = new Snmp(udpTrans);

      // listen() starts receiving on the UDP transport, without which no responses would be
      // delivered.
      snmp.listen();

      logger.debug("SNMP initialisation complete.");

      return snmp;
    } catch (IOException e) {
      throw new ExtDeviceException("Error setting up the SNMP for Xerox devices: " + e.getMessage(), e);
    }
  }

  /**
   * Replaces the shared handle after a closed socket. If another thread already holds the write
   * lock, this call returns, leaving that rebuild in place. Otherwise it waits for current
   * requests to finish, closes the old handle while ignoring close errors, and builds a new one.
   * If building fails, the handle stays null and the next initializeSNMPIfRequired retries.
   */
  private void reinitializeSNMP() {
    if (s_snmpLock.isWriteLocked()) {
      logger.debug("SNMP reinitialisation in progress. Do not reinitialise");
      return;
    }

    s_snmpWriteLock.lock();
    try {
      if (s_snmp != null) {

        try {
          logger.debug("Closing SNMP object");
          s_snmp.close();
        } catch (Exception e) {
          logger.debug("Closing SNMP object caused exception: {}", e.getMessage());
        }
        s_snmp = null;
      }

      s_snmp = initializeSNMP();
    } finally {
      s_snmpWriteLock.unlock();
    }
  }

  /**
   * Takes the write lock even when the handle exists, so creation cannot race a rebuild and two
   * devices starting together create only one handle.
   */
  private void initializeSNMPIfRequired() {
    s_snmpWriteLock.lock();
    try {
      if (s_snmp == null) {
        s_snmp = initializeSNMP();
      }
    } finally {
      s_snmpWriteLock.unlock();
    }
  }

  /**
   * Rereads settings, flags the change and wakes the sleeping loop; periodicallyDownloadJobs then
   * sees isReinitialiseRequired and returns, and execute reconnects with the new values.
   */
  @Override
  public void deviceConfigurationChanged() {
    readAndVerifyConfiguration();
    setConfigUpdated();
    interruptSleep();
  }

  @Override
  public void requestStop(boolean isBeingDeleted) {}

  protected XeroxDeviceConnection getDeviceConnection() {
    return _deviceConnection;
  }

  /**
   * A new connection counts as a fresh initialisation: the periodic re-init timer restarts from
   * now and any pending config change is treated as applied.
   */
  protected void setDeviceConnection(XeroxDeviceConnection connection) {
    _deviceConnection = connection;
    _lastInitialised = System.currentTimeMillis();
    _configUpdated = false;
  }

  protected boolean isConfigUpdated() {
    return _configUpdated;
  }

  /**
   * Read by isReinitialiseRequired; only setDeviceConnection clears it, so it stays set until the
   * next reconnect.
   */
  protected void setConfigUpdated() {
    _configUpdated = true;
  }

  protected String getHostName() {
    return _hostName;
  }

  public String getAdminUser() {
    return _adminUser;
  }

  public String getAdminPassword() {
    return _adminPassword;
  }

  /**
   * SNMPv3 uses the device admin credentials as the USM user and authentication password;
   * subclasses may supply others.
   */
  protected String getSNMPv3AuthUsername() {
    return getAdminUser();
  }

  protected String getSNMPv3AuthPassword() {
    return getAdminPassword();
  }

  protected String getSNMPv3PrivacyPassword() {
    return _privacyPassword;
  }

  /**
   * MD5 authentication and DES privacy by default; they are used both for key derivation and for
   * the localised user, so overriding one getter changes both.
   */
  protected OID getSNMPv3AuthProtocol() {
    return AuthMD5.ID;
  }

  protected OID getSNMPv3PrivacyProtocol() {
    return PrivDES.ID;
  }

  /**
   * Hook that may inspect or alter the batch before each job is processed; empty here.
   */
  protected void preprocessJobs(
      long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {}

  /**
   * Loops until a stop or reinitialisation is required. When a download is due it fetches,
   * processes and purges the job log batch by batch until the device reports no more, then stamps
   * _lastJobDownloadTime. Between checks it shows an idle status and sleeps at most 5 s.
   * Exceptions propagate to execute.
   */
  protected void periodicallyDownloadJobs() throws IOException {
    while (!isStopRequested() && !isReinitialiseRequired()) {

      // The 100 ms slack avoids a wake-up just before the due time leading to one more short
      // sleep.
      if (getMillisRemainingUntilNextDownload() <= 100) {
        if (logger.isDebugEnabled()) {
          logger.debug("Downloading job log for: {}", getFullDeviceName());
        }

        int jobsProcessed = 0;

        int batchNo = 0;

        boolean forcedLogout = false;
        // One pass per batch; the loop ends when a batch holds no records or the purge reports
        // nothing more to fetch.
        for (; ; ) {
          batchNo++;
          if (logger.isDebugEnabled()) {
            logger.debug("Downloading batch {}. Jobs processed: {}", batchNo, jobsProcessed);
          }
          // keep downloading/clearing until no more
          long deviceId = getDeviceId();
          getDeviceAPI()
              .updateDeviceStatus(
                  deviceId,
                  false,
                  "Downloading job log ... "
                      + ((batchNo > 1) ? "(Batch: " + batchNo + ")" : ""));
          XeroxDeviceConnection.JobLogResponse r = _deviceConnection.getJobLog();

          // The duplicate check runs before the empty check, so the stored IDs are replaced even
          // for an empty batch, and a repeated batch throws before any job is processed again.
          checkForDuplicateJobRecordDownload(r);

          // A non-zero record count with an empty job list skips processing but still purges.
          if (r.getJobRecordsDownloaded() == 0) {
            break;
          }
          List<XeroxDeviceConnection.XeroxJob> jobs = r.getJobs();

          if (!jobs.isEmpty()) {

            getDeviceAPI()
                .updateDeviceStatus(
                    deviceId,
                    false,
                    "Processing "
                        + jobs.size()
                        + " downloaded jobs."
                        + ((batchNo > 1) ? " (Batch: " + batchNo + ")" : ""));

            preprocessJobs(deviceId, jobs);

            // The set keeps one entry per user and account pair across the batch, for the credit
            // check below.
            Set<Pair<String, Long>> processedUserAccounts = new HashSet<>();
            jobs.forEach(
                job -> {
                  Optional<Pair<String, Long>> uap =
                      _xeroxManager.processDeviceJob(deviceId, job);
                  uap.ifPresent(processedUserAccounts::add);
                });

            // Without device job limits, log out the current user if these jobs used up their
            // credit (at most once per download).
            if (!_convAuthManager.isSupportsJobLimits(deviceId)
                && !forcedLogout
                && logoutCurrentUserIfCreditExceeded(processedUserAccounts)) {
              logger.debug(
                  "Forced logout user for this batch. Do not force another logout this download.");
              // The flag lives for the whole download, so at most one forced logout happens across
              // all its batches.
              forcedLogout = true;
            }

            jobsProcessed += jobs.size();
          }

          getDeviceAPI().updateDeviceStatus(deviceId, false, "Clearing device job log ...");
          // A false result from the purge means no more records remain; true leads to another
          // batch after a 2 s pause.
          if (!_deviceConnection.purgeJobLog()) {
            break;
          }
          if (logger.isDebugEnabled()) {
            logger.debug("Job purge completed. More jobs available for: {}", getFullDeviceName());
          }
          sleep(2000);
        }

        if (logger.isDebugEnabled()) {
          logger.debug("Downloaded and processed {} jobs for: {}", jobsProcessed, getFullDeviceName());
        }

        // The time is stamped after every batch is done, so the next period counts from the end of
        // this download.
        _lastJobDownloadTime = System.currentTimeMillis();
      }

      setIdleStatus();

      // Negative remaining time clamps to 0, and the sleep never exceeds 5 s, so stop requests and
      // config changes are seen quickly. For example, 120000 ms remaining gives a 5000 ms sleep.
      sleep(Math.clamp(getMillisRemainingUntilNextDownload(), 0, 5000));
    }
  }

  /**
   * Status text such as "EIP 2.0+ (SNMP v3): " followed by the localised ready message.
   */
  protected void setIdleStatus() {
    getDeviceAPI()
        .updateDeviceStatus(
            getDeviceId(),
            false,
            getEIPVersionString()
                + " ("
                + getSNMPVersionString()
                + "): "
                + Messages.getString(XeroxConvAuthManager.class, "device-ready-to-login"));
  }

  private String getSNMPVersionString() {
    return "SNMP " + (isSNMPv3Enabled() ? "v3" : "v2c");
  }

  /**
   * The checks run from the richest feature down: job limit support gives "2.0+", otherwise UI
   * register support gives "1.5", otherwise "1.0+".
   */
  private String getEIPVersionString() {
    String eipVersion;
    if (getConvAuthManager().isSupportsJobLimits(getDeviceId())) {
      eipVersion = "2.0+";
    } else if (getConvAuthManager().isSupportsUIRegister(getDeviceId())) {
      eipVersion = "1.5";
    } else {
      eipVersion = "1.0+";
    }
    return "EIP " + eipVersion;
  }

  /**
   * Millis until the next download is due; zero or negative means due now. After user activity
   * within the last 10 minutes the shorter of the two periods applies. Example: last download at
   * t=1,000,000, period 300,000, now 1,200,000 gives 100,000 ms.
   */
  private long getMillisRemainingUntilNextDownload() {

    final long RECENT_ACTIVITY_MILLIS = 10 * 60 * 1000;

    long downloadPeriodMillis;
    Date deviceLastUserActivity = _xeroxManager.getDeviceLastUserActivityTime(getDeviceId());
    if (deviceLastUserActivity != null
        && deviceLastUserActivity.getTime() + RECENT_ACTIVITY_MILLIS
        > System.currentTimeMillis()) {
      logger.debug(
          "Recent login activity on device, download jobs faster - {}ms",
          _jobDownloadAfterLoginPeriodMillis);
      downloadPeriodMillis =
          Math.min(_jobDownloadPeriodMillis, _jobDownloadAfterLoginPeriodMillis);
    } else {
      downloadPeriodMillis = _jobDownloadPeriodMillis;
    }

    return _lastJobDownloadTime + downloadPeriodMillis - System.currentTimeMillis();
  }

  /**
   * Counts how many record IDs of this batch were also in the previous batch, then stores this
   * batch's IDs. For example, previous {a,b,c} and current {b,c,d} give 2 duplicates. Any
   * duplicate triggers another purge and an exception.
   */
  private void checkForDuplicateJobRecordDownload(XeroxDeviceConnection.JobLogResponse resp)
      throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug(
          "Checking for duplicate download.  Last batch size: {} Current batch size: {}",
          _lastBatchJobsIDs.size(),
          resp.getJobRecordIds().size());
    }

    int duplicateCount = 0;
    for (String jobId : resp.getJobRecordIds()) {
      if (_lastBatchJobsIDs.contains(jobId)) {
        duplicateCount++;
      }
    }

    Set<String> previousBatchJobIds = new HashSet<>(_lastBatchJobsIDs);
    _lastBatchJobsIDs.clear();
    _lastBatchJobsIDs.addAll(resp.getJobRecordIds());

    if (duplicateCount > 0) {
      logger.error(
          "Detected problem with Xerox job download for device: {}. The device is not clearing the downloaded jobs, causing jobs to be re-downloaded. {} of {} job records duplicated. Job Ids from last batch: {}. Lastest batch: {}",
          getDeviceName(),
          duplicateCount,
          resp.getJobRecordIds().size(),
          previousBatchJobIds,
          resp.getJobRecordIds());
      // attempt to purge again
      _deviceConnection.purgeJobLog();
      // Resetting the time delays the next download by a full period after execute's retry
      // reconnects. The exception aborts the current download without processing the repeated
      // records.
      _lastJobDownloadTime = System.currentTimeMillis();
      throw new ExtDeviceException(
          "The Xerox device is not clearing/purging downloaded jobs, causing jobs to be re-downloaded. These logs will be ignored and attempted to be deleted again. The job download will be re-tried soon. If the problem persists, please collect server debug logs and contact support.  A Xerox technician may be required to clear the Network Accounting logs.");
    }
  }

  /**
   * Forces the current session to log out when it is logged in and one of the just-processed jobs
   * belongs to the same user and shared account while the balance no longer allows login. It
   * returns true once a logout was attempted. Users are compared ignoring case.
   */
  private boolean logoutCurrentUserIfCreditExceeded(Set<Pair<String, Long>> userAccountPairs) {
    ConvAuthSession currentSession = _convAuthManager.getSession(getDeviceId());
    if (currentSession == null) {
      logger.debug("No current session, don't check for user to force logout.");
      return false;
    }
    if (!ConvAuthSession.LoginState.isInLoggedInState(currentSession.getLoginState())) {
      logger.debug("Current session is not in logged in state: {} ", currentSession);
      return false;
    }

    String currentUser = currentSession.getUserName();
    Long currentSharedAcctId = currentSession.getSharedAccountId();

    // are there recent jobs for us that caused device to run out of money
    logger.debug(
        "Checking if logged in user ({}) and acct ({}) has recently processed jobs - to determine if they should be logged out.",
        currentUser, currentSharedAcctId);
    for (Pair<String, Long> userAccountPair : userAccountPairs) {
      String associatedUser = userAccountPair.get0();
      Long overrideSharedAccountId = userAccountPair.get1();
      if (!StringUtils.equalsIgnoreCase(currentUser, associatedUser)) {
        logger.debug("Job not for logged in user. Job user: {}", associatedUser);
        continue;
      }
      // ObjectUtils.equals is null-safe, so a session and a job that both have no shared account
      // match.
      if (!ObjectUtils.equals(currentSharedAcctId, overrideSharedAccountId)) {
        logger.debug(
            "Job not for shared acct for logged in session. Job acct: {}",
            overrideSharedAccountId);
        continue;
      }
      if (!_xeroxManager.hasSufficientBalanceToLogin(
          getDeviceId(), currentUser, currentSharedAcctId)) {
        logger.debug(
            "Not sufficient balance to continue login for user: {} , accountId: {}. Force logout.",
            currentUser, currentSharedAcctId);
        // A failed logout is only logged, and true is still returned, so execute's loop is not
        // disturbed and no second attempt is made in this download.
        try {
          String msgToUser = "You have been logged out because you have no credit remaining.";
          String residualText = "No credit remaining.";
          String loggedText = "User logged out because they have no credit remaining.";
          _convAuthManager.forceLogout(
              currentSession.getSessionId(), msgToUser, residualText, loggedText);
        }catch(Throwable e) {
          logger.error("Error trying to force logout of session. {}. Session: {}", e.getMessage(), currentSession, e);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the configured base delay in minutes, raises anything below 120 to 120 (for example 60
   * becomes 120), and applies jitter.
   */
  private Duration generateNextReInitDelay() {
    long delayTimeMinutes =
        configManager.getLong(
            "ext-device.xerox.periodic-re-init-delay-minutes",
            DEFAULT_RE_INIT_DELAY_BASE_MINUTES);
    if (delayTimeMinutes < DEFAULT_RE_INIT_DELAY_BASE_MINUTES) {
      logger.warn(
          "{} is less than the minimum default value of {} minutes. using default value instead",
          "ext-device.xerox.periodic-re-init-delay-minutes",
          DEFAULT_RE_INIT_DELAY_BASE_MINUTES);
      delayTimeMinutes = DEFAULT_RE_INIT_DELAY_BASE_MINUTES;
    }
    Duration nextReInitDelay =
        RandomTime.durationWithJitter(Duration.ofMinutes(delayTimeMinutes), RE_INIT_JITTER_FACTOR);

    logger.debug(
        "Xerox Next periodic reinitialisation in {} minutes", nextReInitDelay.toMinutes());

    return nextReInitDelay;
  }

  /**
   * True once the jittered delay has passed since the last connection, in which case a new delay
   * is drawn first, or when a config change is pending. The periodic case resets only reInitDelay;
   * _lastInitialised is restamped by the reconnect that follows.
   */
  protected boolean isReinitialiseRequired() {
    if (_lastInitialised + this.reInitDelay < System.currentTimeMillis()) {
      Duration nextReInitDelay = generateNextReInitDelay();
      logger.debug(
          "Performing periodic reinitialisation of xerox device. Next periodic reinitialisation in {} minutes",
          nextReInitDelay.toMinutes());
      this.reInitDelay = nextReInitDelay.toMillis();
      return true;
    }

    if (_configUpdated) {
      logger.debug("Device configuration changed for: {}", getFullDeviceName());
      return true;
    }
    return false;
  }

  /**
   * Writes "DEFAULT" for a blank internet-fax tracking setting, which configureInternetFaxJobs
   * reads as off.
   */
  protected void readAndVerifyMfdOnlyCommonConfiguration() {
    // read
    String v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_TRACK_SCAN_TO_IFAX_AS_FAX_JOBS);
    // set default
    if (StringUtils.isBlank(v)) {
      getDeviceAPI()
          .setDeviceConfig(
              getDeviceId(), CONFIG_TRACK_SCAN_TO_IFAX_AS_FAX_JOBS, "DEFAULT");
    }
  }

  /**
   * Caches host name and admin credentials, failing when the host name is blank. It writes a
   * default for each blank setting and converts the two polling periods to millis. Some keys,
   * swipe-to-logout and the USB ones, are forced to "Y" unless set to "N".
   */
  protected void readAndVerifyCommonConfiguration() {
    _hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
    if (StringUtils.isBlank(_hostName)) {
      throw new ApplicationException(
          "Device '" + getFullDeviceName() + "' hostname not specified. ");
    }

    _adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.username");
    _adminPassword = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.password");

    // reference limit paper size (device or group level?)
    String v =
        getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.paper-size");
    if (StringUtils.isBlank(v)) {
      // read, try to guess based on server locale
      String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
      String limitPaperSize = "A4";
      // The locale text is lowercased before matching; for example "en_US" becomes "en_us", ends
      // with "_us", and gives Letter. Any other locale gives A4.
      if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) { // countries using Letter
        limitPaperSize = "Letter";
      }
      getDeviceAPI()
          .setDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.paper-size", limitPaperSize);
    }
    // reference limit duplex  (device or group level?)
    v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.duplex");
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.duplex", "N");
    }

    v =
        getDeviceAPI()
            .getDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation");
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI()
          .setDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation", "DEFAULT");
    }

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.login-instruction");
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.login-instruction", "DEFAULT");
    }

    // magstripe track (device or group level?)
    v =
        getDeviceAPI()
            .getDeviceConfig(getDeviceId(), "ext-device.xerox.card.magstripe-track-no");
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI()
          .setDeviceConfig(
              getDeviceId(), "ext-device.xerox.card.magstripe-track-no", "2");
    }

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_SWIPE_TO_LOGOUT);
    // Any value other than "N" in any case, a blank one included, is rewritten as "Y".
    if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_SWIPE_TO_LOGOUT, "Y");
    }

    final int DEFAULT_JOB_DOWNLOAD_PERIOD_MINS = 5;
    int periodMins = -1;
    _jobDownloadPeriodMillis = -1;

    v =
        getDeviceAPI()
            .getDeviceConfig(getDeviceId(), "ext-device.xerox.job-download-period-mins");
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI()
          .setDeviceConfig(
              getDeviceId(),
              "ext-device.xerox.job-download-period-mins",
              String.valueOf(DEFAULT_JOB_DOWNLOAD_PERIOD_MINS));
      periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
    } else {
      try {
        periodMins = Integer.parseInt(v);
      } catch (NumberFormatException nfe) {
        logger.error(
            "Invalid job-download-period-mins setting for device: {}. Value: {}",
            getFullDeviceName(),
            v);
      }
    }

    // Unparseable text leaves -1, which becomes 5 minutes (300000 ms). "0" becomes 1 minute (60000
    // ms), and "10" gives 600000 ms.
    if (periodMins == -1) {
      periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
    } else if (periodMins == 0) {
      periodMins = 1;
    }

    _jobDownloadPeriodMillis = periodMins * 60 * 1000L;

    // Default after-login period: 30 s when the device supports job limits, otherwise 10 s.
    final int DEFAULT_JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS =
        _convAuthManager.isSupportsJobLimits(getDeviceId()) ? 30 : 10;
    _jobDownloadAfterLoginPeriodMillis = -1;
    int afterLoginPeriodSecs = -1;

    v =
        getDeviceAPI()
            .getDeviceConfig(getDeviceId(), "ext-device.xerox.job-download-after-login-period-secs");
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI()
          .setDeviceConfig(
              getDeviceId(), "ext-device.xerox.job-download-after-login-period-secs", "DEFAULT");
    } else if (!"DEFAULT".equals(v)) {
      try {
        afterLoginPeriodSecs = Integer.parseInt(v);
      } catch (NumberFormatException nfe) {
        logger.error(
            "Invalid ext-device.xerox.job-download-period-after-login-secs setting for device: {}. Value: {}",
            getFullDeviceName(),
            v);
      }
    }

    // "DEFAULT", blank or unparseable text gives that default. A value below 5, such as "2", is
    // raised to 5, giving 5000 ms.
    if (afterLoginPeriodSecs == -1) {
      afterLoginPeriodSecs = DEFAULT_JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS;
    } else if (afterLoginPeriodSecs < MIN_POLL_TIME_SECS) {
      logger.debug(
          "Period after login too fast: {} Setting to {} secs",
          afterLoginPeriodSecs,
          MIN_POLL_TIME_SECS);
      afterLoginPeriodSecs = MIN_POLL_TIME_SECS;
    }
    _jobDownloadAfterLoginPeriodMillis = afterLoginPeriodSecs * 1000L;

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_SEND_EMAIL_ADDRESS);
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_SEND_EMAIL_ADDRESS, "DEFAULT");
    }

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_JOB_OWNER);
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_USE_JOB_OWNER, "DEFAULT");
    }

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_FAX_TO_EMAIL_USER_OVERRIDE);
    if (StringUtils.isBlank(v)) {
      // set default
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_FAX_TO_EMAIL_USER_OVERRIDE, "");
    }

    // allow use of IP address device contacts to do secure access
    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_IP_ADDRESS_SECURE_ACCESS);
    if (StringUtils.isBlank(v)) {
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_USE_IP_ADDRESS_SECURE_ACCESS, "DEFAULT");
    }

    // allow secure access to be automatically turned on (if config variable set)
    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_ENABLE_SECURE_ACCESS);
    if (StringUtils.isBlank(v)) {
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_ENABLE_SECURE_ACCESS, "DEFAULT");
    }

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_TRACK_USB_PRINT_JOBS);
    if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_TRACK_USB_PRINT_JOBS, "Y");
    }

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_ENABLE_USB_PRINT);
    if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
      getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_ENABLE_USB_PRINT, "Y");
    }

    // SNMP settings

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_SNMP_RETRIES);
    getDeviceAPI().setDeviceConfigInt(getDeviceId(), CONFIG_SNMP_RETRIES, v);

    v = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_SNMP_TIMEOUT_MILLIS);
    getDeviceAPI().setDeviceConfigLong(getDeviceId(), CONFIG_SNMP_TIMEOUT_MILLIS, v);
  }

  /**
   * Action run on the shared Snmp handle by useSNMP; unlike a standard functional interface it may
   * throw IOException, which useSNMP passes on to its caller.
   */
  private interface RunWithSNMP<T> {

    T run(Snmp snmp) throws IOException;
  }
}
