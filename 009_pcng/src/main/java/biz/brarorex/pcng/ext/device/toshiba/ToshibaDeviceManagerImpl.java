/*
 * Keeps an in-memory registry of multifunction devices, keyed by id, serial number and IP address,
 * and tracks who is logged in at each device so that later activity can be charged to the right
 * user and shared account. A device is found from a network address through the IP map, then a
 * cached serial number, then an SNMP serial query; the device found is then mapped to that
 * address. Logins come from an LDAP server started on a background thread at the first
 * registration, which authenticates by password, card or ID and answers role lookups. SNMP traps
 * from original-version devices and calls to processLogInOutEvent report logins and logouts. Copy,
 * scan and fax traps become past print events, and newer devices get pooled SOAP ports. The id and
 * serial maps share the _devicesById lock, and _devicesByIP is only ever taken after it.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.BasicUserDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLdapPartition.UserInfo;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.ToshibaSNMPTrap;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.ToshibaTrapHandler;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapApplication;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapDuplexMode;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapJobSubType;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapJobType;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapPaperSize;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapPrintInfo;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaSoapOutbound;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaV2ExtDevice;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SNMPTrapManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.TransactionHelper.InTxnRunnable;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.SNMPTrapManagerImpl;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.snmp.SNMPUtils;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.SimpleObjectPool;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.GuardedBy;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;
import jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPObject;
import snmp.SNMPOctetString;
import snmp.SNMPv1CommunicationInterface;

public class ToshibaDeviceManagerImpl extends ServiceBase implements ToshibaDeviceManager {

  /**
   * Role names handed to the device as the department value of an LDAP user entry;
   * createUserInfoFromUser, ldapLookupUserByName, ldapLookupUserByCard and
   * getUserDeptForRoleBasedAccess choose among them.
   */
  private static final String ROLE_USER_NO_COLOR = "user-no-color";
  private static final String ROLE_USER_FULL_ACCESS = "user-full-access";
  private static final String ROLE_NO_ACCESS = "no-access";
  private static final String ROLE_PRINT_ONLY = "user-print-only";
  private static final String ROLE_ADMIN = "admin";

  private static final Log logger = LogFactory.getLog(ToshibaDeviceManagerImpl.class);

  private ConfigManager _configManager;
  private SNMPTrapManager _snmpTrapManager;
  private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
  private PrintEventManager _printEventManager;
  private UserManager _userManager;
  private PrinterManager _printerManager;
  private TransactionHelper _transactionHelper;

  /**
   * Its own monitor guards both this map and _devicesBySerial, so the two are always updated
   * together in one synchronized block.
   */
  @GuardedBy("itself")
  private final Map<Long, ToshibaDevice> _devicesById = new HashMap<Long, ToshibaDevice>();

  @GuardedBy("_devicesById")
  private final Map<String, ToshibaDevice> _devicesBySerial = new HashMap<String, ToshibaDevice>();

  /**
   * Guarded by its own monitor. Where both locks are needed (unregisterDevice,
   * createIPToDeviceMapping), _devicesById is taken first and this one inside it, keeping one lock
   * order.
   */
  @GuardedBy("itself")
  private final Map<String, ToshibaDevice> _devicesByIP = new HashMap<String, ToshibaDevice>();

  /**
   * SOAP ports are pooled per key of service URI plus a flag that is true when the device type is
   * EXT_TOSHIBA_OKI. The function builds a new proxy for a key when the pool needs one.
   */
  private final SimpleObjectPool<Pair<URI, Boolean>, OutputManagementServicePortType> _portPool =
    new SimpleObjectPool<Pair<URI,Boolean>, OutputManagementServicePortType>(
      new Function<Pair<URI,Boolean>, OutputManagementServicePortType>() {
        public OutputManagementServicePortType apply(Pair<URI,Boolean> uriAndApplyOkiFilter) {
          return ToshibaSoapOutbound.getToshibaSOAPProxy(uriAndApplyOkiFilter.get0(), uriAndApplyOkiFilter.get1());
        }
      },
      600, TimeUnit.SECONDS
    );

  /**
   * Read and set only inside registerDevice under the _devicesById lock, so the trap listener and
   * the LDAP server are set up once, at the first registration. The trap listener is registered
   * only if that first device is an original-version device.
   */
  private boolean _oneOffInitializationCompleted;

  /**
   * Passing -1 makes the private overload fall back to its 5000 ms default timeout.
   */
  public String getDeviceSerialNumber(String hostName) {
    return getDeviceSerialNumber(hostName, -1);
  }

  /**
   * Returns -1 when no registered device has this serial. The read is done under the _devicesById
   * lock because that lock also guards the serial map.
   */
  public long getDeviceIdFromSerialNumber(String serialNumber) {
    synchronized (_devicesById) {
      ToshibaDevice d = _devicesBySerial.get(serialNumber);
      if (d == null) {
        return -1;
      }
      else {
        return d.getDeviceId();
      }
    }
  }

  /**
   * Reads the device type, hostname, admin credentials and port in one transaction, then acquires
   * a pooled port for the resulting URI and wraps it with the credentials. A blank hostname throws
   * ServiceException before any port is taken. If building the wrapper fails, the port is released
   * again; on success the returned object holds the port reference.
   */
  public ToshibaSoapOutbound getSoapOutbound(final long deviceId, boolean showTimeSinceLogin)
  throws EBridgeServiceException {
    // The anonymous Runnable can only capture final locals, so these holders carry the values read
    // inside the transaction out to the code after it.
    final AtomicReference<ExtDeviceType> deviceType = new AtomicReference<ExtDeviceType>();
    final AtomicReference<URI> uri = new AtomicReference<URI>();
    final AtomicReference<String> adminUser = new AtomicReference<String>();
    final AtomicReference<String> adminPassword = new AtomicReference<String>();

    getTransactionHelper().runInTransaction(new Runnable() {
      public void run() {
        deviceType.set(getExtDeviceIntegrationAPI().getRegisteredDeviceType(deviceId));

        String hostName = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "system.hostname");
        if (StringUtils.isBlank(hostName)) {
          throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
        }

        adminUser.set(getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.admin.username"));
        adminPassword.set(getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.admin.password"));

        // Default port, replaced only by a parseable "v2.port-num" value. Because getDeviceConfig
        // adds the type prefix, the key actually read is e.g. "ext-device.toshiba.v2.port-num". A
        // value such as "abc" logs an error and keeps the default.
        int portNum = 49629;
        String v = getDeviceConfig(deviceId, "v2.port-num");
        if (StringUtils.isNotBlank(v)) {
          try {
            portNum = Integer.parseInt(v);
          }
          catch (NumberFormatException nfe) {
            logger.error("Invalid port number (" + v + ") for toshiba device, using default: " + portNum);
          }
        }
        uri.set(ToshibaSoapOutbound.getOutputManagerServiceURI(hostName, portNum));
      }
    });

    // The same host reached as a different device type gets a separate pool entry, because the
    // boolean is part of the key.
    SimpleObjectPool.PoolRef<OutputManagementServicePortType> port =
      _portPool.acquire(Pair.from(uri.get(), deviceType.get().getType().equals("EXT_TOSHIBA_OKI")));
    ToshibaSoapOutbound soapOutbound = null;
    try {
      soapOutbound = new ToshibaSoapOutbound(deviceType.get(), port, adminUser.get(), adminPassword.get());

      if (logger.isDebugEnabled() && showTimeSinceLogin) {
        logger.debug("Completed toshiba SOAP login - time since login: " + getTimeIntervalSinceLogin(deviceId));
      }
    }
    finally {
      // soapOutbound is still null here only when the constructor threw, so the port goes back to
      // the pool. On success, ownership of the port passes to the returned object.
      if (soapOutbound == null) {
        port.release();
      }
    }
    return soapOutbound;
  }

  /**
   * Elapsed milliseconds since the current session's login time. For example, a login at time 1000
   * with the clock now at 4500 gives "3500 milliseconds". Returns "unknown" when the device is not
   * registered or nobody is logged in.
   */
  public String getTimeIntervalSinceLogin(long deviceId) {
    synchronized (_devicesById) {
      ToshibaDevice device = _devicesById.get(deviceId);
      if (device == null) {
        return "unknown";
      }

      ToshibaLoginSession currentSession = device.getCurrentLoginSession();
      if (currentSession == null) {
        return "unknown";
      }

      long timeEnd = System.currentTimeMillis();
      long timeSinceLogin = timeEnd - currentSession.getLoggedInTime();
      return timeSinceLogin + " milliseconds";
    }
  }

  /**
   * Prefixes the setting name by device type: "ext-device.oki." for EXT_TOSHIBA_OKI, otherwise
   * "ext-device.toshiba.". So "v2.zero-quota-logout" on a non-OKI device reads
   * "ext-device.toshiba.v2.zero-quota-logout". The type comes from the registered device when
   * there is one, and otherwise from the integration API.
   */
  public String getDeviceConfig(long deviceId, String name) {
    ExtDeviceType deviceType;
    if (_devicesById.get(deviceId) != null) {
      deviceType = _devicesById.get(deviceId).getDeviceType();
    } else {
      deviceType = _extDeviceIntegrationAPI.getRegisteredDeviceType(deviceId);
    }
    return _extDeviceIntegrationAPI.getDeviceConfig(deviceId,
      (deviceType.getType().equals("EXT_TOSHIBA_OKI") ?
        "ext-device.oki." : "ext-device.toshiba.") + name);
  }

  public boolean getZeroLogoutQuotaConf(long deviceId) {
    // Only "Y" in any letter case gives true; a missing or blank value gives false.
    String conf = getDeviceConfig(deviceId, "v2.zero-quota-logout");
    return "Y".equalsIgnoreCase(conf);
  }

  /**
   * @param hostName hostname or ip address
   * @param timeoutMillis if <= 0, then a default of 5000 millis is used.
   * @return serialNo string, uppercased, trimmed.
   */
  private String getDeviceSerialNumber(String hostName, int timeoutMillis) {
    try {
      if (timeoutMillis <= 0) {
        timeoutMillis = 5000;
      }
      // SNMP v1 connection using the given timeout; a timeout while fetching surfaces as
      // SocketTimeoutException, handled below.
      SNMPv1CommunicationInterface conn = SNMPUtils.openConnection(hostName, timeoutMillis);
      String serialOID = "1.3.6.1.2.1.43.5.1.1.17.1";
      SNMPObject obj = SNMPUtils.fetchSNMPValue(conn, serialOID);
      // Only an octet-string value is accepted, and it must be non-empty after trimming; anything
      // else falls through to the exception below.
      if (obj instanceof SNMPOctetString) {
        String s = LocaleUtils.upperCaseUSLocale(StringUtils.trimToEmpty(obj.toString()));
        if (s.length() > 0) {
          return s;
        }
      }

      // This ApplicationException is unchecked, so the generic catch below catches it and rethrows
      // it with the "Unable to retrieve" prefix.
      throw new ApplicationException("Device did not return valid serial number at SNMP location: " + serialOID);
    }
    catch (SocketTimeoutException ste) {
      // A timeout gets its own message naming the host, with no cause attached.
      throw new ApplicationException("Time-out occurred retrieving serial number from device: " + hostName + "."
        + " Check that the SNMP and the SNMP 'public' community is enabled."
        + " Also check that the network allows SNMP UDP connections.");
    }
    catch (Exception e) {
      throw new ApplicationException("Unable to retrieve serial number from SNMP: " + e.getMessage(), e);
    }
  }

  /**
   * Registers or refreshes a device under the _devicesById lock. A serial number already held by a
   * different id is rejected. An existing id has its serial and functions updated in place, and a
   * new id is added to both the id and serial maps. The IP mapping is not made here; it is filled
   * in later when a trap or LDAP request arrives from the device.
   */
  public void registerDevice(ExtDeviceType deviceType, long deviceId, String deviceName,
                ToshibaDeviceVersion deviceVersion, String serialNumber, Set<ExtDeviceFunction> functions) {
    if (logger.isDebugEnabled()) {
      logger.debug("Register Toshiba device - id: " + deviceId + ", name: " + deviceName + ", serial: " + serialNumber);
    }

    synchronized (_devicesById) {
      // Sanity check by serial 
      ToshibaDevice d = _devicesBySerial.get(serialNumber);
      // The same serial under the same id is a re-registration and passes this check.
      if (d != null && d.getDeviceId() != deviceId) {
        throw new ApplicationException("Duplicate device detected (same serial number) when trying to register device,"
          + " check configuration or remove one device. Device name: " + deviceName + ", Serial No: " + serialNumber
          + ". Other device name: " + d.getName() + ", Serial No: " + d.getSerialNumber());
      }

      // Get and update existing if one exists
      d = _devicesById.get(deviceId);
      if (d == null) {
        // Create and register new device
        d = new ToshibaDevice(deviceType, deviceVersion, deviceId, deviceName, serialNumber, functions);
        _devicesById.put(deviceId, d);
        _devicesBySerial.put(serialNumber, d);
        logger.debug("Registered new device: " + deviceName + ", serial: " + serialNumber
            + ", functions: " + functions + ", id: " + deviceId + ". Registered: " + _devicesById.values());
  
        // A newly registered device starts out reported as not in use, waiting for a login.
        getExtDeviceIntegrationAPI().updateDeviceStatus(deviceId, false, "Awaiting user login.");
      }
      else {
        String oldSerial = d.getSerialNumber();
        if (!StringUtils.equals(oldSerial, serialNumber)) {
          logger.debug("Device changed serial numbers, from: " + oldSerial + " to: " + serialNumber);
          // The old serial key is removed before the new one is added, so the serial map keeps
          // exactly one entry per device.
          _devicesBySerial.remove(oldSerial);
          _devicesBySerial.put(serialNumber, d);
          d.setSerialNumber(serialNumber);
        }
        Set<ExtDeviceFunction> oldFuncs = d.getFunctions();
        // Set equality decides whether functions changed; when they did, the new set replaces the
        // old one wholesale.
        if (!oldFuncs.equals(functions)) {
          logger.debug("Device functions changed from: " + oldFuncs + " to: " + functions);
          d.setFunctions(functions);
        }
      }

      if (!_oneOffInitializationCompleted) {
        if (deviceVersion == ToshibaDeviceVersion.ORIGINAL_VERSION) {
          // Original version devices report their activity through SNMP traps
          getSnmpTrapManager().registerListener(new ToshibaSNMPTrapListener(new ToshibaTrapHandler() {
            public void handleTrap(ToshibaSNMPTrap trap) {
              ToshibaDeviceManagerImpl.this.handleTrap(trap);
            }
          }));
        }
  
        // LDAPS port from configuration, 10636 when unset; the plain LDAP port is fixed inside
        // startupLdapServer.
        int ldapsPort = getConfigManager().getIntegerWithDefault("ext-device.toshiba.ldaps-port", 10636);
        // Start the LDAP server on a background thread so registration isn't blocked
        startupLdapServer(ldapsPort);

        _oneOffInitializationCompleted = true;
      }
    }
  }

  /**
   * Removes the device from all three maps. Its login history and workflow cache go with it, since
   * they live on the device object. An unknown id only logs.
   */
  public void unregisterDevice(long deviceId) {
    logger.debug("Unregistering toshiba device: " + deviceId);
    synchronized (_devicesById) {
      ToshibaDevice device = _devicesById.get(deviceId);
      if (device == null) {
        logger.debug("Cannot find device to unregister.");
        return;
      }

      _devicesById.remove(device.getDeviceId());
      _devicesBySerial.remove(device.getSerialNumber());
      // Nested inside the _devicesById lock, the same lock order used by createIPToDeviceMapping.
      synchronized (_devicesByIP) {
        _devicesByIP.remove(device.getIpAddress());
      }
    }
  }

  /**
   * Filters each trap through a chain of checks: a job type/subtype whitelist, a refresh of the
   * IP-to-serial mapping, a device lookup, an original-version check, the device's enabled
   * functions, and a non-blank user name. Only then is the trap passed to processTrap. Every
   * rejection returns after logging.
   */
  private void handleTrap(ToshibaSNMPTrap trap) {
    TrapJobType type = trap.getJobType();
    TrapJobSubType subType = trap.getJobSubType();

    boolean typeToProcess = false;
    // For example, an Operation trap counts only for Login or Logout from the Panel or an Unknown
    // application. A FaxTX trap counts only for an outbound FaxTX or IFaxTX subtype.
    switch (type) {
      case Copy: typeToProcess = true; break;
      case Scan: typeToProcess = true; break;
      case FaxTX:
        // Only track outbound faxes
        typeToProcess = subType == TrapJobSubType.FaxTX || subType == TrapJobSubType.IFaxTX;
        break;
      case Operation:
        typeToProcess =
          (subType == TrapJobSubType.Logout || subType == TrapJobSubType.Login)
          && (trap.getApplication() == TrapApplication.Panel || trap.getApplication() == TrapApplication.Unknown);
        break;

      case Print:
        // Skip print jobs that came from a network source address
        typeToProcess = StringUtils.isBlank(trap.getFromIPAddress());
        break;
      case Box:
        typeToProcess = subType == TrapJobSubType.Print || subType == TrapJobSubType.BoxPrint;
        break;
      default: typeToProcess = false;
    }

    if (!typeToProcess) {
      if (logger.isDebugEnabled()) {
        logger.debug("Ignoring trap: " + type + '/' + subType);
      }
      return;
    }

    // A trap that carries its own serial refreshes the cache and IP map first, so a device whose
    // address changed is found without an SNMP query.
    if (StringUtils.isNotBlank(trap.getSerialNo())) {
      registerDeviceIPSerialNo(trap.getIpAddress(), trap.getSerialNo()); 
    }

    // Now lookup the device
    ToshibaDevice dev = determineDeviceFromIP(trap.getIpAddress(), -1);
    if (dev == null) {
      logger.warn("Cannot find registered Toshiba device with IP: " + trap.getIpAddress()
          + ". Please ensure all your Toshiba devices are configured with the system.");
      return;
    }
    if (dev.getVersion() != ToshibaDeviceVersion.ORIGINAL_VERSION) {
      logger.warn("Detected SNMP trap event for Toshiba device with IP: " + trap.getIpAddress()
          + ". Please turn off the SNMP trap logging for this device as it is no longer needed.");
      return;
    }

    // Copy, Print and Box output are all charged as copier output, so all three need the COPIER
    // function.
    if ((type == TrapJobType.Copy || type == TrapJobType.Print || type == TrapJobType.Box)
        && !dev.getFunctions().contains(ExtDeviceFunction.COPIER)) {
      logger.debug("Ignore copy job - device not configured to track copies");
      return;
    }

    if (type == TrapJobType.FaxTX && !dev.getFunctions().contains(ExtDeviceFunction.FAX)) {
      logger.debug("Ignore fax job - device not configured to track faxes");
      return;
    }

    if (type == TrapJobType.Scan && !dev.getFunctions().contains(ExtDeviceFunction.SCANNER)) {
      logger.debug("Ignore scan job - device not configured to track scans");
      return;
    }

    // Traps with a blank user name cannot be charged to anyone and are dropped here.
    String userName = StringUtils.trimToNull(trap.getUserName());
    if (userName == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Ignoring Toshiba realtime log data from '" + dev.getName()
          + "' because it contains no username. Enable authentication on device. Log type: " + type + "/" + subType);
      }
      return;
    }

    processTrap(dev, trap);
  }

  private void processTrap(ToshibaDevice dev, ToshibaSNMPTrap trap) {
    // Box, Copy and Print share one handler because all three carry a list of print-output parts.
    switch (trap.getJobType()) {
      case Box:
      case Copy:
      case Print: processCopyTrap(dev, trap); break;

      case Scan: processScanTrap(dev, trap); break;

      case FaxTX: processFaxTrap(dev, trap); break;

      case Operation: processOperationTrap(dev, trap); break;

      default: {
        if (logger.isDebugEnabled()) {
          logger.debug("Unexpected trap: " + trap);
        }
      }
    }
  }

  /**
   * Login and logout traps carry no SOAP user id, so null is passed; other subtypes only log.
   */
  private void processOperationTrap(ToshibaDevice dev, ToshibaSNMPTrap trap) {
    if (trap.getJobSubType() == TrapJobSubType.Logout) {
      processLogInOutEvent(dev, trap.getUserName(), null, true);
    } else if (trap.getJobSubType() == TrapJobSubType.Login) {
      processLogInOutEvent(dev, trap.getUserName(), null, false);
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Unexpected trap: " + trap);
      }
    }
  }
  
  /**
   * Looks the device up and handles the event while holding the _devicesById lock, so the event
   * cannot interleave with registration or unregistration of devices.
   */
  public void processLogInOutEvent(long deviceId, String deviceUserName, String soapUserId, boolean isLogout) {
    synchronized (_devicesById) {
      ToshibaDevice device = _devicesById.get(deviceId);

      processLogInOutEvent(device, deviceUserName, soapUserId, isLogout);
    }
  }
  
  /**
   * A logout ends the session and reports the device as free. A login with no session only reports
   * a device-guest login. A login against an open session records the SOAP user id. A differing
   * guest or admin name then ends the session, while another differing name leaves it in place.
   * For the same user, a card login still waiting for its PIN is completed. A non-empty event name
   * is always remembered as the last login trap user name.
   */
  private void processLogInOutEvent(ToshibaDevice dev, String deviceUserName, String soapUserId, boolean isLogout) {
    if (isLogout) {
      dev.logout();
      getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), false, "Awaiting user login.");
    }
    else {
      // Trimmed and lower-cased; a null name becomes "", so it never matches a session user and is
      // not stored at the end.
      String eventUserName = StringUtils.trimToEmpty(deviceUserName).toLowerCase();
      ToshibaLoginSession currentSession = dev.getCurrentLoginSession();
      if (currentSession == null) {
        logger.debug("Received login event, but no current login. User: " + eventUserName);
        if (StringUtils.equalsIgnoreCase("Guest", eventUserName)) {
          getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true, "User logged in as device guest");
        }
      }
      else {
        // Record the SOAP user id for this session
        currentSession.setSoapUserId(soapUserId);
        
        long timeSinceSessionLogin = System.currentTimeMillis() - currentSession.getLoggedInTime();
        logger.debug("login event for user: " + eventUserName + ". Time since login: " + timeSinceSessionLogin + " ms");

        String sessionUsername = StringUtils.trimToEmpty(currentSession.getUserName()).toLowerCase();
        if (!sessionUsername.equalsIgnoreCase(eventUserName)) {
          logger.debug("Device username (" + eventUserName + ") differs from logged in user ("
            + sessionUsername + "). Session: " + currentSession);
          if ("guest".equalsIgnoreCase(eventUserName)) {
            logger.debug("Detected guest login, logout previous user: " + sessionUsername);
            dev.logout();
            getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true, "User logged in as device guest");
          } 
          else if ("admin".equalsIgnoreCase(eventUserName)){
            logger.debug("Detected admin login, logout previous user: " + sessionUsername);
            dev.logout();
            getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true, "User logged in as device admin");
          }
        }
        // Same user: complete a card login that was waiting for the PIN
        else if (currentSession.isCardPINPending()) {
          currentSession.setCardPINPending(false);
          if ("unknown_card".equals(currentSession.getUserName())) {
            logger.debug("Detected login event for card-association with card-pin");
            getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true,
              "User with unknown card: " + currentSession.getCardNumber() + " logged in for card association.");
          } else {
            logger.debug("Detected login event with card-pin pending confirmation");
            // With returnDept false only the user's stored PIN is needed, and the card is then
            // authenticated with it.
            UserInfo user = createUserInfoFromUser(currentSession.getUserName(), dev, false);
            CardIDAuthResponse r = getExtDeviceIntegrationAPI().authenticateUserWithCard(dev.getDeviceId(), currentSession.getCardNumber(), user.getPIN());
            if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
              getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + currentSession.getUserName());
            } else {
              logger.debug("authenticate with card failure when finally logged in for card+pin");
              // A failed card-plus-PIN check ends the session rather than leaving a
              // half-authenticated login.
              dev.logout();
            }
          }
        }
      }

      // Only non-empty names are stored, so a blank event keeps the previous value that
      // getLastSNMPLoginForDevice returns.
      if (eventUserName.length() > 0) {
        dev.setLastLoginTrapUsername(eventUserName);
      }
    }
  }

  /**
   * A result status of 1 at either the job level or the fax level skips the event. Otherwise the
   * fax is charged as one simplex grayscale copy of its original page count, with no paper
   * dimensions.
   */
  private void processFaxTrap(ToshibaDevice dev, ToshibaSNMPTrap trap) {
    if (trap.getResultStatus() == 1) {
      logger.debug("Ignoring failed fax send (global status): " + trap);
      return;
    }

    if (trap.getFaxResultStatus() == 1) {
      logger.debug("Ignoring failed fax send (fax status): " + trap);
      return;
    }

    PastPrintEvent pe = createPastPrintEvent(dev, trap);
    pe.setJobType(PrintJobType.FAX);
    pe.setDuplex(false);
    pe.setGrayScale(true);
    pe.setTotalColorPages(0);
    pe.setCopies(1);
    pe.setTotalPages(trap.getOriginalPages());
    // The enum constant name is upper-cased with the US locale, so the result does not vary with
    // the server's default locale.
    pe.setPaperSizeName(trap.getOriginalPaperSize().name().toUpperCase(Locale.US));
    pe.setPaperHeightMM(0);
    pe.setPaperWidthMM(0);
    pe.setDocumentName(ExtDeviceUtils.getFaxDocumentName(trap.getFaxScanDestination()));

    // Failures are logged, not thrown, so one bad event does not disturb the trap listener.
    try {
      getPrintEventManager().processPastPrintEvent(pe);
    }
    catch (Exception e) {
      logger.error("Error processing Toshiba event: " + pe + ". " + e.getMessage(), e);
    }
  }

  /**
   * Charged as one simplex copy whose colour follows the original's colour mode.
   */
  private void processScanTrap(ToshibaDevice dev, ToshibaSNMPTrap trap) {
    PastPrintEvent pe = createPastPrintEvent(dev, trap);
    pe.setJobType(PrintJobType.SCAN);
    pe.setDuplex(false);
    pe.setGrayScale(!trap.getOriginalColorMode().isColor());
    pe.setCopies(1);
    int pages = trap.getOriginalPages();
    // Falls back to the page count that includes blank pages only when the plain count is zero or
    // less. For example, 0 and 3 give 3 pages.
    if (pages <= 0 && trap.getOriginalPagesWithBlank() > 0) {
      pages = trap.getOriginalPagesWithBlank();
    }
    pe.setTotalPages(pages);
    // A colour scan charges every page as colour; a grayscale scan charges none.
    pe.setTotalColorPages(pe.isGrayScale() ? 0 : pages);
    pe.setPaperSizeName(trap.getOriginalPaperSize().name().toUpperCase(Locale.US));
    pe.setPaperHeightMM(0);
    pe.setPaperWidthMM(0);
    pe.setDocumentName(ExtDeviceUtils.getScanDocumentName(trap.getFaxScanDestination()));

    try {
      getPrintEventManager().processPastPrintEvent(pe);
    }
    catch (Exception e) {
      logger.error("Error processing Toshiba event: " + pe + ". " + e.getMessage(), e);
    }
  }

  /**
   * Merges print-output parts that share the same paper size and duplex mode into one event each,
   * keeping first-seen order through the LinkedHashMap. For example, size X simplex 2 mono, size X
   * simplex 3 colour and size Y duplex 1 mono give two events. The first is size X, 5 pages, 3
   * colour, not grayscale; the second is size Y, 1 page.
   */
  private void processCopyTrap(ToshibaDevice dev, ToshibaSNMPTrap trap) {
    List<TrapPrintInfo> printInfos = trap.getPrintInfos();
    if (printInfos == null || printInfos.size() == 0) {
      logger.debug("Copy trap contains no print output: " + trap);
      return;
    }

    Map<Pair<TrapPaperSize, TrapDuplexMode>, PastPrintEvent> combined =
      new LinkedHashMap<Pair<TrapPaperSize,TrapDuplexMode>, PastPrintEvent>(printInfos.size());
    for (TrapPrintInfo info : printInfos) {
      Pair<TrapPaperSize, TrapDuplexMode> paperDuplexKey = Pair.from(info.getPaperSize(), info.getDuplexMode());
      PastPrintEvent pe = combined.get(paperDuplexKey);
      if (pe != null) {
        // Update the event
        pe.setTotalPages(pe.getTotalPages() + info.getPages());
        // Once any merged part is colour, the event stays colour; grayscale is never set back to
        // true during merging.
        if (info.getColorMode().isColor()) {
          pe.setTotalColorPages(pe.getTotalColorPages() + info.getPages());
          pe.setGrayScale(false);
        }
        continue;
      }

      // Create a new event
      pe = createPastPrintEvent(dev, trap);
      pe.setJobType(PrintJobType.COPY);
      pe.setDuplex(info.getDuplexMode() == TrapDuplexMode.Duplex);
      pe.setCopies(1);
      pe.setTotalPages(info.getPages());
      pe.setGrayScale(!info.getColorMode().isColor());
      // Colour pages are set only for a colour part; a grayscale part leaves the event's colour
      // count as the event starts it.
      if (!pe.isGrayScale()) {
        pe.setTotalColorPages(info.getPages());
      }

      pe.setPaperSizeName(info.getPaperSize().name().toUpperCase(Locale.US));
      pe.setPaperHeightMM(0);
      pe.setPaperWidthMM(0);
      pe.setDocumentName(ExtDeviceUtils.getCopyDocumentName());
      combined.put(paperDuplexKey, pe);
    }

    if (logger.isDebugEnabled() && combined.size() != printInfos.size()) {
      logger.debug("Combined trap info: " + printInfos + " into: " + combined.values());
    }

    // Each merged event is submitted on its own, so one failure does not stop the others.
    for (PastPrintEvent pe : combined.values()) {
      try {
        getPrintEventManager().processPastPrintEvent(pe);
      }
      catch (Exception e) {
        logger.error("Error processing Toshiba event: " + pe + ". " + e.getMessage(), e);
      }
    }
  }

  /**
   * Fills the fields shared by all trap events. The time is now rather than the trap's own time.
   * The job id is zero-padded to ten characters, so 4711 becomes "0000004711". Invoicing defaults
   * to true unless the user's latest session picked a shared account, in which case that account's
   * invoice setting is used.
   */
  private PastPrintEvent createPastPrintEvent(ToshibaDevice dev, ToshibaSNMPTrap trap) {
    PastPrintEvent pe = new PastPrintEvent();

    pe.setEventTime(new Date());
    pe.setServerName("device");
    pe.setPrinterName(dev.getName());

    pe.setJobID(StringUtils.leftPad(String.valueOf(trap.getJobID()), 10, '0'));
    pe.setAssociatedUser(trap.getUserName());
    pe.setInvoice(true);
    pe.setOverrideSharedAccountId(null);
    // The current session or a recent one from history is used, so a trap that arrives after the
    // user logged out is still charged to the account chosen in that session.
    ToshibaLoginSession session = dev.getLatestLoginSessionForUser(trap.getUserName());
    if (session != null) {
      Long sharedAcctId = session.getSelectedSharedAccountId();
      pe.setOverrideSharedAccountId(sharedAcctId);
      if (sharedAcctId != null) {
        boolean isInvoiced = getExtDeviceIntegrationAPI().isSharedAccountInvoiced(null, sharedAcctId);
        logger.debug("Using account settings to set invoice to " + isInvoiced);
        pe.setInvoice(isInvoiced);
      }
    }
    return pe;
  }

  public ToshibaLoginSession getToshibaLoginSession(String deviceIP) {
    // SNMP serial lookups from here wait at most 2000 ms; returns null when the address maps to no
    // registered device.
    ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
    if (dev == null) {
      return null;
    }
    return dev.getCurrentLoginSession();
  }

  /**
   * Returns the current session if it belongs to this user, else the newest matching one in the
   * history; null when the device id is not registered.
   */
  public ToshibaLoginSession getToshibaLoginSessionForUser(long deviceId, String userName) {
    ToshibaDevice dev = _devicesById.get(deviceId);
    if (dev == null) {
      return null;
    }
    return dev.getLatestLoginSessionForUser(userName);
  }

  /**
   * Lets initiateLogDownload find a waiting device by its id; concurrent because the put and get
   * come from different calls.
   */
  private Map<Long,ToshibaV2ExtDevice> _deviceMapForLogDownload = Maps.newConcurrentMap();
  
  /**
   * The device is recorded before sleeping, so a concurrent initiateLogDownload can reach it
   * during the sleep. A non-positive sleep time only records the mapping.
   */
  public void sleepForLogDownload(ToshibaV2ExtDevice device, long sleepTimeMillis) {
    _deviceMapForLogDownload.put(device.getDeviceId(), device);
    if (sleepTimeMillis > 0) {
      logger.debug("Sleep for log download: " + device.getDeviceId());
      device.sleepForLogDownload(sleepTimeMillis);
    }
  }
  
  /**
   * Wakes a device waiting in sleepForLogDownload; an id with no mapping only logs.
   */
  public void initiateLogDownload(long deviceId) {
    logger.debug("Try to initiate log download: " + deviceId);
    ToshibaV2ExtDevice device = _deviceMapForLogDownload.get(deviceId);
    if (device != null) {
      logger.debug("Initiate log download and interrupt sleep");
      device.interruptSleepForLogDownload();
    }
    else {
      logger.debug("Initiate log download does not have device mapping");
    }
  }
  
  public String getLastSNMPLoginForDevice(String deviceIP) {
    // Returns "" when the address maps to no registered device.
    ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
    if (dev == null) {
      return "";
    }
    return dev.getLastLoginTrapUsername();
  }
  
  /**
   * Maps IP address to serial number, with entries expiring ten minutes after they are written. It
   * is only consulted when the IP map misses, so an unmapped address triggers at most one SNMP
   * query per ten minutes while the query keeps succeeding.
   */
  private final Cache<String,String> _serialNoCache = CacheBuilder.newBuilder()
    .expireAfterWrite(10*60*1000, TimeUnit.MILLISECONDS)
    .build();

  /**
   * Caches the pair and maps the address to the device with that serial; an unregistered serial
   * updates only the cache.
   */
  public void registerDeviceIPSerialNo(String ipAddress, String serialNo) {
    logger.debug("Updating serialNoCache: ipAddress = " + ipAddress + " serialNo = " + serialNo);
    _serialNoCache.put(ipAddress, serialNo);
    createIPToDeviceMapping(ipAddress, serialNo);
  }
  
  /**
   * Resolves an address in three steps: the IP map, then the serial cache, then an SNMP serial
   * query, whose result is cached. The device found is then mapped to the address. A blank
   * address, a failed query or an unregistered serial gives null. A failed query is not cached, so
   * the next call tries again. A non-positive timeout means 5000 ms.
   */
  private ToshibaDevice determineDeviceFromIP(String ipAddr, int snmpLookupTimeoutMillis) {
    if (StringUtils.isBlank(ipAddr)) {
      logger.debug("Cannot find device, unknown address");
      return null;
    }

    // This lock is released before createIPToDeviceMapping takes _devicesById, keeping the lock
    // order of id first, then IP.
    synchronized (_devicesByIP) {
      ToshibaDevice dev = _devicesByIP.get(ipAddr);
      if (dev != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Found device by IP: " + dev);
        }
        return dev;
      }
    }
    
    String serialNo = _serialNoCache.getIfPresent(ipAddr);
    if (serialNo == null) {
      try {
        logger.debug("ipAddr " + ipAddr + " not in serial# cache and so will need to do an SNMP lookup");
        serialNo = getDeviceSerialNumber(ipAddr, snmpLookupTimeoutMillis);
        if (logger.isDebugEnabled()) {
          logger.debug("Successful SNMP lookup of serial for device IP: " + ipAddr + ". Serial: " + serialNo);
        }
        _serialNoCache.put(ipAddr, serialNo);
      }
      catch (Exception e) {
        // The exceptions from getDeviceSerialNumber wrap their cause, so the cause is what gets
        // logged with the message.
        logger.debug("Unable to determine device serial number: " + e.getMessage(), e.getCause());
        return null;
      }
    }

    return createIPToDeviceMapping(ipAddr, serialNo);
  }

  /**
   * Moves a registered device's IP key to the new address. If it was at address A and now reports
   * from address B, the A entry is removed, the device's own address becomes B, and B is mapped to
   * it. This keeps at most one IP entry per device. An unknown serial gives null and changes
   * nothing.
   */
  private ToshibaDevice createIPToDeviceMapping(String ipAddr, String serialNo) {
    ToshibaDevice dev;
    synchronized (_devicesById) {
      dev = _devicesBySerial.get(serialNo);
      if (dev == null) {
        logger.debug("No device registered with serial number: " + serialNo);
        return null;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Found device by serial: " + dev);
      }
      synchronized (_devicesByIP) {
        String oldIP = dev.getIpAddress();
        if (StringUtils.isNotBlank(oldIP)) {
          _devicesByIP.remove(oldIP);
        }
        dev.setIpAddress(ipAddr);
        _devicesByIP.put(ipAddr, dev);
        if (logger.isDebugEnabled()) {
          logger.debug("Map IP: " + ipAddr + " to device: " + dev + ". Count: " + _devicesByIP.size());
        }
      }
    }
    return dev;
  }

  /**
   * Per-device state: identity, enabled functions, current login session, recent session history,
   * last trap user name and cached workflows. Mutable fields are guarded by the instance's own
   * monitor through its synchronized methods. It is an inner class so that login can call the
   * integration API to pre-select a shared account.
   */
  private final class ToshibaDevice {
    private final ToshibaDeviceVersion _version;
    private final long _deviceId;
    private final String _name;
    private String _serialNumber;
    private Set<ExtDeviceFunction> _functions;
    private String _ipAddress = "";
    private final ExtDeviceType _deviceType;

    private ToshibaLoginSession _currentLoginSession;
    /**
     * Newest session at index 0, never more than ten entries; logout maintains both rules.
     */
    private final List<ToshibaLoginSession> _loginHistory = new ArrayList<ToshibaLoginSession>();
    private String _lastLoginTrapUsername = "";
    
    /**
     * Workflows expire thirty minutes after they are written.
     */
    private final Cache<String,Workflow> _workflowCache = CacheBuilder.newBuilder()
        .expireAfterWrite(60*30, TimeUnit.SECONDS)
        .build();

    private ToshibaDevice(ExtDeviceType deviceType, ToshibaDeviceVersion version, long deviceId, String name, String serialNumber, Set<ExtDeviceFunction> functions) {
      _version = version;
      _deviceId = deviceId;
      _name = name;
      _serialNumber = serialNumber;
      _functions = functions;
      _deviceType = deviceType;
    }

    public ExtDeviceType getDeviceType() {
      return _deviceType;
    }

    public ToshibaDeviceVersion getVersion() {
      return _version;
    }

    /**
     * Checks the current session first, then the history from newest to oldest, comparing user
     * names without case.
     */
    public synchronized ToshibaLoginSession getLatestLoginSessionForUser(String userName) {
      // See if it's in the current session
      if (_currentLoginSession != null && _currentLoginSession.getUserName().equalsIgnoreCase(userName)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Most recent session is current login session: " + _currentLoginSession);
        }
        return _currentLoginSession;
      }
      
      // Now try and find the most recent previous session
      for (ToshibaLoginSession session : _loginHistory) {
        if (session.getUserName().equalsIgnoreCase(userName)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Found recent session: " + session);
          }
          return session;
        }
      }
      
      logger.debug("No recent login sessions found.");
      return null;
    }

    public synchronized String getSerialNumber() {
      return _serialNumber;
    }
    public synchronized void setSerialNumber(String serialNumber) {
      _serialNumber = serialNumber;
    }

    public long getDeviceId() {
      return _deviceId;
    }
    public synchronized String getName() {
      return _name;
    }

    public synchronized Set<ExtDeviceFunction> getFunctions() {
      return _functions;
    }
    public synchronized void setFunctions(Set<ExtDeviceFunction> functions) {
      _functions = functions;
    }

    public synchronized String getIpAddress() {
      return _ipAddress;
    }
    public synchronized void setIpAddress(String ipAddress) {
      _ipAddress = ipAddress;
    }

    /**
     * Password and ID logins have no card and nothing pending.
     */
    public synchronized ToshibaLoginSession login(String userName) {
      return login(userName, null, false);
    }

    /**
     * A repeat login by the current user (ignoring case) keeps the same session and only refreshes
     * its login time, unless the session belongs to the special card-association user. Any other
     * login moves the current session into history and starts a new one. It then pre-selects the
     * user's auto-charge shared account, or else the default one. With neither, no account is set.
     */
    public synchronized ToshibaLoginSession login(String userName, String cardNumber, boolean isCardPIN) {
      if (_currentLoginSession != null
          && userName != null
          && !_currentLoginSession.isSpecialUserForCardAssociation()
          && userName.equalsIgnoreCase(_currentLoginSession.getUserName())) {
        if (logger.isDebugEnabled()) {
          logger.debug("Another login from currently logged in user, assume same login session: " + userName
            + (cardNumber != null ? ", card: " + cardNumber : "")
            + ", Session: " + _currentLoginSession);
        }
        // The refreshed time restarts the ten-second window in which createUserInfoFromUser grants
        // a copy role.
        _currentLoginSession.setLoggedInTime(System.currentTimeMillis());
        return _currentLoginSession;
      }

      logout();

      // A blank card number is stored as null.
      cardNumber = StringUtils.trimToNull(cardNumber);
      logger.debug("Logged in: " + userName + (cardNumber != null ? ", card: " + cardNumber : ""));
      _currentLoginSession = new ToshibaLoginSession(_deviceId, userName, cardNumber, isCardPIN);

      // Cache the selected account to save on lookup at scan event time
      if (!_currentLoginSession.isSpecialUserForCardAssociation()) {
        // The special card-association user is skipped because it is not a real user with account
        // options.
        AccountSelectionOptions acctSelOpts = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(userName);
        if (acctSelOpts.getAutoChargeToSharedAccount() != null) {
          // Auto selection - use this account
          SharedAccount sa = acctSelOpts.getAutoChargeToSharedAccount();
          _currentLoginSession.setSelectedSharedAccountId(sa.getAccountId());
          _currentLoginSession.setSelectedSharedAccountName(sa.getAccountFullName());
        }
        else if (acctSelOpts.getDefaultSharedAccount() != null) {
          // Default selected account
          SharedAccount sa = acctSelOpts.getDefaultSharedAccount();
          _currentLoginSession.setSelectedSharedAccountId(sa.getAccountId());
          _currentLoginSession.setSelectedSharedAccountName(sa.getAccountFullName());
        }
      }

      return _currentLoginSession;
    }

    /**
     * Does nothing when no one is logged in. Otherwise it stamps the logout time, pushes the
     * session to the front of the history and drops the oldest entry past ten. For example, a
     * history of 10 gets an 11th and is trimmed back to 10.
     */
    public synchronized void logout() {
      if (_currentLoginSession == null) {
        return;
      }

      ToshibaLoginSession session = _currentLoginSession;
      _currentLoginSession = null;
      session.setLoggedOutTime(System.currentTimeMillis());
      _loginHistory.add(0, session);
      final int MAX_LOGIN_HISTORY = 10;
      if (_loginHistory.size() > MAX_LOGIN_HISTORY) {
        // Drop the oldest session
        _loginHistory.remove(_loginHistory.size() - 1);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Logged out: " + session.getUserName() + " after: " + session.getLoggedInTimeSecs() + " seconds.");
      }
    }

    public synchronized ToshibaLoginSession getCurrentLoginSession() {
      return _currentLoginSession;
    }

    /**
     * Returns a copy, so callers can iterate without holding the device lock.
     */
    public synchronized List<ToshibaLoginSession> getLoginHistory() {
      return new ArrayList<ToshibaLoginSession>(_loginHistory);
    }

    public synchronized String getLastLoginTrapUsername() {
      return _lastLoginTrapUsername;
    }

    public synchronized void setLastLoginTrapUsername(String lastLoginTrapUsername) {
      _lastLoginTrapUsername = lastLoginTrapUsername;
    }

    /**
     * Used by the debug logging; it reads the session fields directly while the other values go
     * through the synchronized getters.
     */
    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
        .append("version", getVersion())
        .append("deviceId", getDeviceId())
        .append("name", getName())
        .append("ip", getIpAddress())
        .append("serial", getSerialNumber())
        .append("functions", getFunctions())
        .append("currentLogin", _currentLoginSession)
        .append("loginHistory", _loginHistory)
        .append("lastLoginTrapUsername", _lastLoginTrapUsername)
        .toString();
    }
   
    /**
     * The Guava cache is thread-safe, so this needs no device lock.
     */
    public void addWorkflow(String workflowId, Workflow workflow){
      logger.debug("Adding workflow for id " + workflowId +
		":" + workflow);
      _workflowCache.put(workflowId, workflow);
    }
    
    /**
     * Null when the id was never cached or its entry has expired.
     */
    public Workflow getWorkflow(String workflowId) {
        return _workflowCache.getIfPresent(workflowId);
    }
  }
  
  /**
   * Snapshot of the user and selected shared account at the time a workflow was cached, looked up
   * later by workflow id.
   */
  public static class Workflow {
    private final String _userName;
    private Long _selectedSharedAccountId;
    
    
    public Workflow(String userName, Long selectedSharedAccountId) {
      super();
      _userName = userName;
      _selectedSharedAccountId = selectedSharedAccountId;
    }
    public String getUserName() {
      return _userName;
    }
    public Long getSelectedSharedAccountId() {
      return _selectedSharedAccountId;
    }
    
    @Override
    public String toString() {
      return "Workflow(" +
    	  "user=" + _userName +
    	  ", acctId=" + _selectedSharedAccountId + ")";
    }
  

  }


  /**
   * Stores a snapshot of the current session's user and selected account under the workflow id.
   * With no session nothing is cached, as the log message says, likely a network print job.
   */
  public void cacheWorkflow(long deviceId, String workflowId) {
    synchronized (_devicesById) {
      ToshibaDevice device = _devicesById.get(deviceId);
      ToshibaLoginSession session = device.getCurrentLoginSession();
      if (session == null) {
	logger.debug("No session set for adding a workflow probably " +
		 "network print job");
	return;
      }
      Workflow workflow = new Workflow(session.getUserName(),
	  			       session.getSelectedSharedAccountId());
      device.addWorkflow(workflowId, workflow);
    }
  }
  
  /**
   * Null when the workflow id is unknown or its entry has expired after thirty minutes.
   */
  public Workflow getWorkflow(long deviceId, String workflowId) {
    synchronized (_devicesById) {
      ToshibaDevice device = _devicesById.get(deviceId);
      Workflow workflow = device.getWorkflow(workflowId);
      return workflow;
    }
  }
  
  /**
   * Version of the registered device with this id.
   */
  public ToshibaDeviceVersion getDeviceVersion(long deviceId) {
    synchronized (_devicesById) {
      ToshibaDevice device = _devicesById.get(deviceId);
      return device.getVersion();
    }
  }

  private void startupLdapServer(final int ldapsPort) {
    // Starting happens on a named daemon thread, so it neither blocks registration nor keeps the
    // JVM running.
    Thread t = new Thread(new Runnable() {
      public void run() {
        // Waits until the server has started plus a further ten seconds before binding the LDAP
        // ports.
        ServerConfig.getInstance().waitForServerToStartPlusDelay(10*1000);

        try {
          ToshibaLdapServer svr = new ToshibaLdapServer(
            new ToshibaLdapPartition.UserProvider() {
              public boolean userExists(String userName) {
                return ldapUserExists(userName);
              }
              public String authenticateUser(String clientAddress, String userName, String password) {
                return ldapAuthenticateUser(clientAddress, userName, password);
              }
              public UserInfo lookupUserByCard(String clientAddress, String cardNumber, boolean returnDept) {
                return ldapLookupUserByCard(clientAddress, cardNumber, returnDept);
              }
              public UserInfo lookupUserByID(String clientAddress, String id, boolean returnDept) {
                return ldapLookupUserByID(clientAddress, id, returnDept);
              }
              public UserInfo lookupUserByName(String clientAddress, String userName, boolean returnDept) {
                return ldapLookupUserByName(clientAddress, userName, returnDept);
              }
            },
            10389, ldapsPort);
          svr.start();
        }
        catch (Exception e) {
          // A start failure is logged and written to the application log, but not rethrown, so
          // devices stay registered without LDAP logins.
          logger.error("Error starting the LDAP server for Toshiba devices: " + e.getMessage(), e);
          getApplicationLogManager().logError(getClass(), "ToshibaManager.cannot-start-ldap", e.getMessage());
        }
      }
    }, "tosh-ldap-starter");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Identifies the device from the client address and checks the password through the integration
   * API. On success it logs in the real user name returned by the API, reports the device busy and
   * returns that name. A failed check logs out any current session and returns null, and so does
   * an unknown device, which is also written to the application log.
   */
  private String ldapAuthenticateUser(String ipAddress, String userName, String password) {
    ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);

    if (dev == null) {
      logger.debug("Unable to determine toshiba device from IP: " + ipAddress + ". Cannot authenticate.");
      getApplicationLogManager().logError(ToshibaDeviceManagerImpl.class,
        "ToshibaManager.login-error-cant-identify-device", 
        userName, ipAddress);
      return null;
    }

    ExtDeviceIntegrationAPI.UserPasswordAuthResponse r = 
        getExtDeviceIntegrationAPI().authenticateUserWithPassword(dev.getDeviceId(), userName, password);
    if (r.isSuccess()) {
      dev.login(r.getRealUserName());
      getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + r.getRealUserName());
      return r.getRealUserName();
    }
    else {
      dev.logout();
      return null;
    }
  }

  private boolean ldapUserExists(String userName) {
    // Delegates straight to the user manager.
    return getUserManager().userExists(userName);
  }

  /**
   * Answers name lookups in three ways. The card-association placeholder gets a fixed no-access
   * entry with PIN "0". An existing user gets full details and a role. An unknown user gets a
   * print-only entry when a role was asked for, and null otherwise.
   */
  private ToshibaLdapPartition.UserInfo ldapLookupUserByName(String ipAddress, String userName, boolean returnDept) {
    if (StringUtils.equalsIgnoreCase("unknown_card", userName)) {
      return new ToshibaLdapPartition.UserInfo("unknown_card", "unknown_card", ROLE_NO_ACCESS, null, "0");
    }

    // Only existing users need the device, which decides the role through its current session and
    // version.
    if (getUserManager().userExists(userName)) {
      ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
      if (dev == null) {
        logger.debug("Unable to determine toshiba device from IP: " + ipAddress + ".");
        getApplicationLogManager().logError(ToshibaDeviceManagerImpl.class,
          "ToshibaManager.login-error-cant-identify-device", 
          userName, ipAddress);
        return null;
      }
      return createUserInfoFromUser(userName, dev, returnDept);
    }

    if (returnDept) {
      // A role request for a user that doesn't exist is treated as a network print,
      // so grant print-only access
      logger.debug("Appears to be a network print, so allow print access for: " + userName);
      return new ToshibaLdapPartition.UserInfo(userName, userName, ROLE_PRINT_ONLY, null, null);
    }

    return null;
  }

  /**
   * Builds an LDAP entry with user name, full name, role, email and trimmed card PIN. A role is
   * given only when returnDept is set. The copy role requires a current session for the same user,
   * either started within the last 10,000 ms or on a V2 device. On an original-version device it
   * also requires credit to copy, else the role is no-access. Any other request gets print-only.
   * For example, on an original-version device a login 4 s ago gets a copy role, but 12 s ago gets
   * print-only.
   */
  private ToshibaLdapPartition.UserInfo createUserInfoFromUser(final String userName, ToshibaDevice dev, boolean returnDept) {
    User u = getTransactionHelper().runInTransaction(new InTxnRunnable<User>() {
      public User run() {
        User u = getUserManager().getUser(userName);
        // Read the attributes while the transaction is open
        u.getAttributes().getString("card-pin", "");
        return u;
      }
    });
    // Used only for the email address in the entry.
    BasicUserDetails ud = getExtDeviceIntegrationAPI().getBasicUserDetails(u.getUserName());

    String dept;
    if (returnDept) {
      ToshibaLoginSession curLogin = dev.getCurrentLoginSession();
      final long MAX_TIME_TO_RETURN_ROLE_AFTER_LOGIN = 10000;
      if (curLogin != null
          && u.getUserName().equalsIgnoreCase(curLogin.getUserName())
          && (System.currentTimeMillis() - curLogin.getLoggedInTime() < MAX_TIME_TO_RETURN_ROLE_AFTER_LOGIN 
              || dev.getVersion() == ToshibaDeviceVersion.V2)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Get role for logged in user: " + u.getUserName() + ". "
            + "Millis after login: " + (System.currentTimeMillis() - curLogin.getLoggedInTime()));
        }

        // The credit check applies to original-version devices only; V2 devices go straight to the
        // colour-based role.
        if (dev.getVersion() == ToshibaDeviceVersion.ORIGINAL_VERSION
            && !checkIfUserHasCreditToCopy(dev.getDeviceId(), u.getUserName(), true)) {
          logger.debug("User doesn't have credit to copy: don't grant any access. Role: " + ROLE_NO_ACCESS);
          dept = ROLE_NO_ACCESS;
        }
        else {
          dept = getUserDeptForRoleBasedAccess(dev.getDeviceId(), u.getUserName());
        }
      } 
      else {
        if (logger.isDebugEnabled()) {
          logger.debug("Looks like a RBAC request for a print job, return print role. User: " + u.getUserName() +
              " Current login: " + curLogin +
              (curLogin == null ? "": " Millis after login: " + (System.currentTimeMillis() - curLogin.getLoggedInTime())));
        }
        dept = ROLE_PRINT_ONLY;
      }
    }
    else {
      dept = null;
    }

    // Missing PIN attribute gives "", after trimming.
    String userPIN = u.getAttributes().getString("card-pin", "").trim();
    return new ToshibaLdapPartition.UserInfo(u.getUserName(), u.getFullName(), dept, ud.getEmailAddress(), userPIN);
  }

  /**
   * Authenticates a card with an empty PIN and branches on the status. Success logs the user in
   * with nothing pending. An unknown card logs in the card-association placeholder, with a PIN
   * pending when the device's options require one. When a PIN is required, the card's owner is
   * logged in with the PIN pending, and processLogInOutEvent later completes it. A card needing a
   * new PIN, or any other status, logs out and returns null.
   */
  private ToshibaLdapPartition.UserInfo ldapLookupUserByCard(String ipAddress, String cardNumber, boolean returnDept) {
    ExtDeviceIntegrationAPI api = getExtDeviceIntegrationAPI();
    ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
    if (dev == null) {
      logger.debug("Unable to determine toshiba device from IP: " + ipAddress + ". Cannot authenticate card: " + cardNumber);
      getApplicationLogManager().logError(ToshibaDeviceManagerImpl.class,
        "ToshibaManager.login-error-cant-identify-device", 
        "CARD: " + cardNumber, ipAddress);
      return null;
    }

    ExtDeviceIntegrationAPI.CardIDAuthResponse r = api.authenticateUserWithCard(dev.getDeviceId(), cardNumber, "");
    if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
      dev.login(r.getUserName(), cardNumber, false);
      api.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + r.getUserName());

      return createUserInfoFromUser(r.getUserName(), dev, returnDept);
    }

    if (r.getStatus() == CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION) {
      logger.debug("Card association for unknown card");
      AuthenticationOptions auth = api.getAuthenticationOptions(dev.getDeviceId());
      boolean requiresPIN = auth.isPinRequiredForCard();
      dev.login("unknown_card", cardNumber, requiresPIN);
      // When a PIN is required, the busy status is reported later by processLogInOutEvent once the
      // device's login event arrives.
      if (!requiresPIN) {
        // No PIN to wait for, so report the login now
        api.updateDeviceStatus(dev.getDeviceId(), true, "User with unknown card: " + cardNumber + " logged in for card association.");
      }

      return new ToshibaLdapPartition.UserInfo("unknown_card",
        "unknown_card", ROLE_NO_ACCESS, null, "0");
    }

    if (r.getStatus() == CardIDAuthStatus.PIN_REQUIRED) {
      logger.debug("Card login requires PIN");
      String userName = api.getUserWithCardNo(dev.getDeviceId(), cardNumber);
      // With no owner found for the card, the current session is ended and the lookup fails.
      if (userName == null) {
        logger.debug("PIN required but could not get match on card number for device: " + dev.getName());
        dev.logout();
        return null;
      }

      dev.login(userName, cardNumber, true);
      return createUserInfoFromUser(userName, dev, returnDept);
    }

    if (r.getStatus() == CardIDAuthStatus.NEW_PIN_REQUIRED) {
      // Setting a new card PIN isn't supported on this login path
      logger.debug("Toshiba doesn't support card + NEW pin on device: " + dev.getName());
      dev.logout();
      return null;
    }

    dev.logout();
    logger.debug("Disallow card login to toshiba device: " + dev.getName() + ": " + r);
    return null;
  }

  /**
   * Same flow as the password login but by ID, with an empty PIN. Success logs in and reports the
   * device busy; anything else logs out and returns null.
   */
  private ToshibaLdapPartition.UserInfo ldapLookupUserByID(String ipAddress, String id, boolean returnDept) {
    ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
    if (dev == null) {
      logger.debug("Unable to determine toshiba device from IP: " + ipAddress + ". Cannot authenticate id: " + id);
      getApplicationLogManager().logError(ToshibaDeviceManagerImpl.class,
        "ToshibaManager.login-error-cant-identify-device", 
        "ID: " + id, ipAddress);
      return null;
    }

    ExtDeviceIntegrationAPI.CardIDAuthResponse r = getExtDeviceIntegrationAPI().authenticateUserWithID(dev.getDeviceId(), id, "");
    if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
      dev.login(r.getUserName());
      getExtDeviceIntegrationAPI().updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + r.getUserName());
      return createUserInfoFromUser(r.getUserName(), dev, returnDept);
    }
    else {
      dev.logout();
      logger.debug("Disallow ID login to toshiba device: " + dev.getName() + ": " + r);
      return null;
    }
  }

  /**
   * Decides whether a user may log in to copy. Users who may charge shared accounts from a list or
   * by code always pass. Otherwise the available credit, from the auto-charge account if set or
   * else the user's own, is compared with the cost of one reference page. A negative credit means
   * unlimited and passes. For example, a credit of 0.09999 against a cost of 0.10 passes, because
   * of the 0.0001 tolerance.
   */
  public boolean checkIfUserHasCreditToCopy(long deviceId, String userName, boolean doLogging) {
    ExtDeviceIntegrationAPI api = getExtDeviceIntegrationAPI();
    AccountSelectionOptions accSelOpts = api.getUserAccountSelectionOptions(userName);
    if (accSelOpts.isChargeSharedAccountFromList() || accSelOpts.isChargeSharedAccountWithCode()) {
      if (doLogging) {
        logger.debug("Can charge to shared, so allow them to login.");
      }
      return true;
    }

    double availableCredit;
    if (accSelOpts.getAutoChargeToSharedAccount() != null) {
      SharedAccount acct = accSelOpts.getAutoChargeToSharedAccount();
      availableCredit = api.getAvailableCredit(deviceId, userName, acct.getAccountId());
    }
    else {
      availableCredit = api.getAvailableCredit(deviceId, userName, null);
    }

    if (availableCredit < 0) {
      if (doLogging) {
        logger.debug("Unlimited credit, allow access.");
      }
      return true;
    }

    double refCost;
    String v = getDeviceConfig(deviceId, "limit-reference.paper-size");
    // A CUSTOM match, which has no fixed size to price, is replaced by A4 as the reference size.
    PaperSizeEnum refSize = PaperSizeEnum.findMatchingSize(v);
    if (refSize == PaperSizeEnum.CUSTOM) {
      refSize = PaperSizeEnum.A4;
    }
    v = getDeviceConfig(deviceId, "limit-reference.duplex");
    // Only "Y", ignoring case, prices the reference page as duplex.
    boolean refDuplex = StringUtils.equalsIgnoreCase("Y", v);

    if (accSelOpts.getAutoChargeToSharedAccount() != null) {
      SharedAccount acct = accSelOpts.getAutoChargeToSharedAccount();
      refCost = getExtDeviceIntegrationAPI().calculatePageCost(deviceId, userName, acct.getAccountId(),
          refSize, false, refDuplex);
    }
    else {
      refCost = getExtDeviceIntegrationAPI().calculatePageCost(deviceId, userName, null, refSize, false, refDuplex);
    }

    if ((availableCredit + 0.0001) >= refCost) {
      // Sufficient limit to allow user to login
      return true;
    }

    // Logging of the refusal, both in the application log and in debug, happens only when
    // doLogging is set.
    if (doLogging) {
      getExtDeviceIntegrationAPI().appLogWarn(deviceId, 
          "User: " + userName + " does not have enough credit "
          + " to logon.");
      logger.debug("Not enough available credit, disallow login. Credit: " + availableCredit
          + ", Ref cost: " + refCost);
    }
    return false;
  }

  /**
   * The card-association placeholder gets no access. Every other user gets full access or a
   * no-colour role, depending on whether colour copying is allowed for them on this device.
   */
  private String getUserDeptForRoleBasedAccess(long deviceId, String userName) {
    String role;
    if (StringUtils.equals(userName, "unknown_card")) {
      role = ROLE_NO_ACCESS;
    }
    else {
      boolean canColorCopy = getExtDeviceIntegrationAPI().allowColorCopying(deviceId, userName);
      if (canColorCopy) {
        role = ROLE_USER_FULL_ACCESS;
      }
      else {
        role = ROLE_USER_NO_COLOR;
      }
    }

    logger.debug("User: " + userName + " has role: " + role);
    return role;
  }

  /**
   * Standalone trap listener that only logs each trap's type and subtype, then sleeps forever so
   * the process keeps receiving.
   */
  public static void main(String[] args) throws Exception {
    SNMPTrapManagerImpl snmp = new SNMPTrapManagerImpl();
    ToshibaSNMPTrapListener l = new ToshibaSNMPTrapListener(new ToshibaTrapHandler() {
      public void handleTrap(ToshibaSNMPTrap trap) {
        logger.debug("Got trap job type: " + trap.getJobType() + "/" + trap.getJobSubType());
      }
    });
    snmp.registerListener(l);

    Thread.sleep(Long.MAX_VALUE);
  }

  /**
   * Only the config manager accessors are synchronized; the other service fields are plain reads
   * and writes.
   */
  public synchronized ConfigManager getConfigManager() {
    return _configManager;
  }

  public synchronized void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public SNMPTrapManager getSnmpTrapManager() {
    return _snmpTrapManager;
  }

  public void setSnmpTrapManager(SNMPTrapManager snmpTrapManager) {
    _snmpTrapManager = snmpTrapManager;
  }

  /**
   * Most calls in this class go through this getter, though getDeviceConfig reads the field
   * directly.
   */
  public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
    return _extDeviceIntegrationAPI;
  }

  public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
    _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
  }

  public PrintEventManager getPrintEventManager() {
    return _printEventManager;
  }

  public void setPrintEventManager(PrintEventManager printEventManager) {
    _printEventManager = printEventManager;
  }

  public UserManager getUserManager() {
    return _userManager;
  }

  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }

  public PrinterManager getPrinterManager() {
    return _printerManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  /**
   * Used by getSoapOutbound and createUserInfoFromUser to run their reads inside a transaction.
   */
  public TransactionHelper getTransactionHelper() {
    return _transactionHelper;
  }

  public void setTransactionHelper(TransactionHelper transactionHelper) {
    _transactionHelper = transactionHelper;
  }
}
