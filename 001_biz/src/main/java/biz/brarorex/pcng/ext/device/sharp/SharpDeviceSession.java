/*
 * Holds per-device state for a panel session: fixed connection and device data given at
 * construction, a rotating counter for login session ids, and transient UI, login and scan state
 * for the user at the panel. Logins are created through createNewLoginSession, which adds each one
 * to the active list and an id-keyed cache and makes it current under the list's lock. toString
 * takes that same lock to read a consistent snapshot. Only non-transient fields survive Java
 * serialization; readObject rebuilds the caches and resets the online flag and activity time, and
 * the other transient fields come back at their defaults. Integrated scanning is gated by
 * hasIntegratedScanning, which pushes scan capabilities to the integration API and then finds and
 * caches the device's scan application.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.scan.OrientationEnum;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session specific information for Sharp MFP.
 */
public class SharpDeviceSession implements Serializable {
  private static final Logger logger = LoggerFactory.getLogger(SharpDeviceSession.class);

  private static final long serialVersionUID = 1L;
  /**
   * Lifetime of entries in the potential on-device print job cache. It is counted from each write,
   * so reading an entry does not extend it.
   */
  private static final int POTENTIAL_USB_PRINT_MAX_LIFETIME_SECONDS = 2 * 60 * 60; // 2 hours
  /**
   * Idle lifetime of entries in the id-keyed login session cache. It is counted from the last read
   * or write, so a session that keeps being looked up stays alive. The active login list is not
   * trimmed by this expiry.
   */
  private static final int SESSION_MAX_LIFETIME_SECONDS = 2 * 60 * 60; // 2 hours

  private final String _sharpDeviceId;
  private final OSADeviceType _osaDeviceType;
  private final boolean _isOSA3;
  private final boolean _deviceOSA4OrNewer;
  /**
   * The system device id (our DB id). This value is null until determined.
   */
  private volatile Long _systemDeviceId;
  /**
   * The system device name.
   */
  private volatile String _systemDeviceName;

  private final String _endpointAddress;
  private final String _deviceIP;
  private final String _ourHostname;
  private final CREDENTIALSTYPE _credentials;
  private final String _generic;
  private final ACLDOCTYPE _acl;
  private final LIMITSDOCTYPE _limits;

  /**
   * Unlike the rest of the scan state, the detailed scan action and the ACM flag are not
   * transient, so they are kept when the session is serialized.
   */
  private DetailedScanAction _detailedScanAction;
  private boolean _isACMInstalled;
  /**
   * The screen sizes are volatile but not transient, so they survive serialization. Both stay 0
   * until setScreenDimensions is called.
   */
  private volatile int _screenWidth;
  private volatile int _screenHeight;
  private final boolean _nativeCardReaderAuthenticationEnabled;

  public boolean isNativeCardReaderAuthenticationEnabled() {
    return _nativeCardReaderAuthenticationEnabled;
  }

  public enum OSADeviceType {
    SHARP_OSA, HP_OSA, TOSHIBA_ECONNECT
  }

  /**
   * getOSADeviceTypeURLPrefix chooses one of these prefixes. The two Sharp variants differ only by
   * the OSA3 flag.
   */
  public static final String URL_PREFIX_SHARP_OSA1 = "/device/sharp_osa/ui/";
  public static final String URL_PREFIX_SHARP_OSA3 = "/device/sharp_osa3/ui/";
  public static final String URL_PREFIX_HP = "/device/hp_osa/ui/";
  public static final String URL_PREFIX_TOSHIBA_ECONNECT = "/device/toshiba-econnect/ui/";

  private transient volatile String _uiSessionId;

  private transient volatile String _accountSearchText;

  private transient volatile String _tentativeCardNo;

  private transient volatile String _tentativeParentPin;

  /**
   * The login the panel is serving now. It is set by createNewLoginSession or setCurrentLogin and
   * is null after construction or deserialization. hasIntegratedScanning reads it without a null
   * check.
   */
  private transient volatile SharpLoginSession _currentLogin;

  /**
   * A synchronized list whose own monitor is also taken explicitly by createNewLoginSession and
   * toString, so an addition and the current-login switch are seen together.
   */
  private transient volatile List<SharpLoginSession> _activeLogins;

  // login sessions by session id
  private transient volatile Cache<String, SharpLoginSession> _loginSessions;

  /**
   * Starts true on construction and after deserialization, because initalizeSession sets it.
   */
  private transient volatile boolean _online;

  private transient volatile Object _messageReturnPage;

  /**
   * A millisecond timestamp, set on construction, on deserialization and on each updateActivity
   * call.
   */
  private transient volatile long _lastActivity;

  private transient volatile boolean _showingStartScreen;

  private transient volatile boolean _invalidLicense;

  /**
   * Login inputs kept between panel screens. Being transient, they are null again after
   * deserialization.
   */
  private transient volatile String _tentativeUsername;
  private transient volatile String _tentativePin;
  private transient volatile String _pinAssociationErrorMessage;

  private transient volatile boolean _isIdNotCard;

  private transient volatile int _numberHeldJobsAtLogin;

  private transient volatile boolean _cardLoginBackButtonPressed;

  private transient volatile boolean _loginChoiceBackButtonPressed;

  /**
   * Keyed by job id. It is exposed as a live concurrent map view, so puts and removals made
   * through that view act on this cache.
   */
  private transient volatile Cache<String, LoginSessionParams> _potentialOnDevicePrintJobs;

  // Increment per login, and rotate ID if > MAX_SESSION_ID
  private int _nextSessionAccountId = 1;
  /**
   * Upper bound of the rotating counter, so the ids handed out run from 1 to 1000 and stay below
   * PRINT_SESSION_ID. The counter itself is not transient, so its position survives serialization
   * while the login sessions it numbered do not.
   */
  private static final int MAX_SESSION_ID = 1000;

  // offset on extra sessions allocated in case the out-printing api wants to allocate a session id of it's own.
  public static final int PRINT_SESSION_ID = 2000; 
  
  // Scan data
  private transient volatile String _scanOSAApp;
  /**
   * The scan job identifiers and maps are cleared together by initScanJob, and all of them are
   * transient.
   */
  private transient volatile String _scanJobIdPaperCut;
  private transient volatile String _scanJobIdDevice;
  private transient volatile Map<String, String> _scanJobFields;
  private transient volatile Map<String, String> _scanJobSettings;
  private transient volatile boolean _isScanAppToHome;
  private transient volatile boolean _isScanAppWorkflow;
  private transient volatile Thread _scanJobPromptMonitorThread;
  private transient volatile boolean _isGuestAccessLogin;

  /**
   * An immutable pair stored per job id in the potential on-device print job cache. When the
   * account id is null, toString prints it as null.
   */
  public static class LoginSessionParams {
    private final String _authenticatedUser;
    private final Long _selectedSharedAccountId;

    public LoginSessionParams(final String authenticatedUser, final Long selectedSharedAccountId) {
      _authenticatedUser = authenticatedUser;
      _selectedSharedAccountId = selectedSharedAccountId;
    }

    public String getAuthenticatedUser() {
      return _authenticatedUser;
    }

    public Long getSelectedSharedAccountId() {
      return _selectedSharedAccountId;
    }

    public String toString() {
      return "[" + _authenticatedUser + ", " + _selectedSharedAccountId + "]";
    }
  }

  /**
   * The system device id is left null here and is filled in later through setSystemDeviceId.
   * initalizeSession runs last so the caches and the login list exist before the object is used.
   */
  protected SharpDeviceSession(final String sharpDeviceId, final String systemDeviceName, final OSADeviceType osaDeviceType, final boolean isOSA3, final boolean deviceOSA4OrNewer,
      final CREDENTIALSTYPE credentials, final String generic, final LIMITSDOCTYPE limits, final ACLDOCTYPE acl, final String deviceIP, final String endpointAddress, final String ourHostname,
      boolean isNativeCardReaderAuthenticationEnabled) {
    _sharpDeviceId = sharpDeviceId;
    _systemDeviceName = systemDeviceName;
    _osaDeviceType = osaDeviceType;
    _isOSA3 = isOSA3;
    _deviceOSA4OrNewer = deviceOSA4OrNewer;
    _credentials = credentials;
    _generic = generic;
    _limits = limits;
    _acl = acl;
    _deviceIP = deviceIP;
    _endpointAddress = endpointAddress;
    _ourHostname = ourHostname;
    _nativeCardReaderAuthenticationEnabled = isNativeCardReaderAuthenticationEnabled;
    initalizeSession();
  }
  
  /**
   * Builds the transient collections and resets the login, search, message-page and activity
   * state. Both the constructor and readObject call it, because transient fields come back null
   * after deserialization. Other transient fields, such as tentative login data and scan data, are
   * not touched here and start at their defaults.
   */
  private void initalizeSession() {
    _activeLogins = Collections.synchronizedList(new ArrayList<SharpLoginSession>());
    _loginSessions = CacheBuilder.newBuilder().expireAfterAccess(SESSION_MAX_LIFETIME_SECONDS, TimeUnit.SECONDS).build();
    _currentLogin = null;
    _accountSearchText = null;
    _online = true;
    _messageReturnPage = null;
    _lastActivity = System.currentTimeMillis();
    _potentialOnDevicePrintJobs = CacheBuilder.newBuilder().expireAfterWrite(POTENTIAL_USB_PRINT_MAX_LIFETIME_SECONDS, TimeUnit.SECONDS).build();
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  /**
   * defaultReadObject restores only non-transient fields. initalizeSession must follow, or the
   * login list and caches would be null and createNewLoginSession would fail.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    initalizeSession();
  }

  /**
   * The session account id is taken before the list lock, under this object's monitor. The add,
   * the cache put and the current-login switch then happen under the list's lock, so toString sees
   * the list and the current login change together. The activity time is updated after the lock is
   * released.
   */
  public void createNewLoginSession(final String authenticatedUser, final boolean obtainCredentials) {
    final SharpLoginSession s = new SharpLoginSession(this, authenticatedUser, getNextSessionAccountId(), obtainCredentials);
    synchronized (_activeLogins) {
      _activeLogins.add(s);
      _loginSessions.put(s.getSessionId(), s);
      _currentLogin = s;
    }
    updateActivity();
    logger.debug("createNewLoginSession({}) - sessionId: {}", authenticatedUser, s.getSessionId());
  }

  /**
   * Returns the counter value, then advances it and wraps after MAX_SESSION_ID. With the counter
   * at 1000 it returns "1000" and resets to 1, so the next call returns "1". It is synchronized on
   * this object so concurrent logins never take the same value at once, but values repeat after
   * each wrap.
   */
  public synchronized String getNextSessionAccountId() {
    final String sessionAccountID = String.valueOf(_nextSessionAccountId++);
    if (_nextSessionAccountId > MAX_SESSION_ID) {
      logger.debug("rotated session id");
      _nextSessionAccountId = 1;
    }
    return sessionAccountID;
  }

  public void updateActivity() {
    _lastActivity = System.currentTimeMillis();
  }

  public SharpLoginSession getCurrentLogin() {
    return _currentLogin;
  }

  public void setCurrentLogin(final SharpLoginSession currentLogin) {
    this._currentLogin = currentLogin;
  }

  public String getTentativeCardNo() {
    return _tentativeCardNo;
  }

  public void setTentativeCardNo(final String cardNo) {
    this._tentativeCardNo = cardNo;
  }

  public String getTentativeParentPin() {
    return _tentativeParentPin;
  }

  public void setTentativeParentPin(final String parentPin) {
    this._tentativeParentPin = parentPin;
  }

  /**
   * Returns the live synchronized list. A caller that iterates it should hold its lock, as
   * toString does.
   */
  public List<SharpLoginSession> getActiveLogins() {
    return _activeLogins;
  }

  /**
   * Returns null for an unknown id, and for a session dropped after two hours without access.
   */
  public SharpLoginSession getLoginSessionById(final String sessionId) {
    return _loginSessions.getIfPresent(sessionId);
  }

  public String getSharpDeviceId() {
    return _sharpDeviceId;
  }

  public String getEndpointAddress() {
    return _endpointAddress;
  }

  public CREDENTIALSTYPE getCredentials() {
    return _credentials;
  }

  public String getGeneric() {
    return _generic;
  }

  public String getOurHostname() {
    return _ourHostname;
  }

  public Object getMessageReturnPage() {
    return _messageReturnPage;
  }

  public void setMessageReturnPage(final Object messageReturnPage) {
    this._messageReturnPage = messageReturnPage;
  }

  public String getAccountSearchText() {
    return _accountSearchText;
  }

  public void setAccountSearchText(final String accountSearchText) {
    this._accountSearchText = accountSearchText;
  }

  public ACLDOCTYPE getAcl() {
    return _acl;
  }

  public LIMITSDOCTYPE getLimits() {
    return _limits;
  }

  public boolean isOnline() {
    return _online;
  }

  public void setOnline(boolean online) {
    this._online = online;
  }

  public String getDeviceIP() {
    return _deviceIP;
  }

  public long getLastActivity() {
    return _lastActivity;
  }

  public String getUiSessionId() {
    return _uiSessionId;
  }

  public void setUiSessionId(String uiSessionId) {
    this._uiSessionId = uiSessionId;
  }

  public boolean isShowingStartScreen() {
    return _showingStartScreen;
  }

  public void setShowingStartScreen(boolean showingStartScreen) {
    this._showingStartScreen = showingStartScreen;
  }

  public Long getSystemDeviceId() {
    return _systemDeviceId;
  }

  public void setSystemDeviceId(Long systemDeviceId) {
    this._systemDeviceId = systemDeviceId;
  }

  public String getSystemDeviceName() {
    return _systemDeviceName;
  }

  public void setSystemDeviceName(final String systemDeviceName) {
    this._systemDeviceName = systemDeviceName;
  }

  public boolean isOSA3() {
    return _isOSA3;
  }

  public OSADeviceType getOSADeviceType() {
    return _osaDeviceType;
  }

  /**
   * The HP and Toshiba types ignore the OSA3 flag. Any other type, including SHARP_OSA, picks the
   * Sharp prefix by that flag; for example, SHARP_OSA with OSA3 false gives /device/sharp_osa/ui/.
   */
  public String getOSADeviceTypeURLPrefix() {
    if (_osaDeviceType == OSADeviceType.HP_OSA) {
      return URL_PREFIX_HP;
    } else if (_osaDeviceType == OSADeviceType.TOSHIBA_ECONNECT) {
      return URL_PREFIX_TOSHIBA_ECONNECT;
    } else {
      return (_isOSA3) ? URL_PREFIX_SHARP_OSA3 : URL_PREFIX_SHARP_OSA1;
    }
  }

  public boolean isInvalidLicense() {
    return _invalidLicense;
  }

  public boolean isDeviceOSA4OrNewer() {
    return _deviceOSA4OrNewer;
  }

  public void setInvalidLicense(boolean invalidLicense) {
    this._invalidLicense = invalidLicense;
  }

  /**
   * Copies the list and reads the current login under the list's lock, so both describe the same
   * moment. The license entry is the inverse of the invalid flag.
   */
  public String toString() {
    final ArrayList<SharpLoginSession> al;
    final SharpLoginSession cl;
    synchronized (_activeLogins) {
      al = Lists.newArrayList(_activeLogins);
      cl = _currentLogin;
    }
    return ObjectUtils.createToStringBuilder(this).append("osa-device-id", _sharpDeviceId).append("sys-device-id", _systemDeviceId).append("sys-device-name", _systemDeviceName)
        .append("device-ip", _deviceIP).append("device_type", _osaDeviceType).append("osa3", _isOSA3).append("osa4", _deviceOSA4OrNewer).append("online", _online)
        .append("valid-license", !_invalidLicense).append("last-activity", new Date(_lastActivity)).append("current-login", cl).append("active-logins", al).toString();
  }

  public String getTentativeUsername() {
    return _tentativeUsername;
  }

  public void setTentativeUsername(final String tentativeUsername) {
    this._tentativeUsername = tentativeUsername;
  }

  public String getTentativePin() {
    return _tentativePin;
  }

  public void setTentativePin(final String tentativePin) {
    this._tentativePin = tentativePin;
  }

  public String getPinAssociationErrorMesssage() {
    return _pinAssociationErrorMessage;
  }

  public void setPinAssociationErrorMesssage(final String pinAssociationErrorMessage) {
    this._pinAssociationErrorMessage = pinAssociationErrorMessage;
  }

  public boolean getIsIdNotCard() {
    return _isIdNotCard;
  }

  public void setIsIdNotCard(final boolean isIdNotCard) {
    this._isIdNotCard = isIdNotCard;
  }

  public int getNumberHeldJobsAtLogin() {
    return _numberHeldJobsAtLogin;
  }

  public void setNumberHeldJobsAtLogin(int numberHeldJobs) {
    this._numberHeldJobsAtLogin = numberHeldJobs;
  }

  public boolean getCardLoginBackButtonPressed() {
    return _cardLoginBackButtonPressed;
  }

  public void setCardLoginBackButtonPressed(final boolean cardLoginBackButtonPressed) {
    this._cardLoginBackButtonPressed = cardLoginBackButtonPressed;
  }

  public boolean getLoginChoiceBackButtonPressed() {
    return _loginChoiceBackButtonPressed;
  }

  public void setLoginChoiceBackButtonPressed(final boolean _loginChoiceBackButtonPressed) {
    this._loginChoiceBackButtonPressed = _loginChoiceBackButtonPressed;
  }

  /**
   * @return A concurrent map of job-id (key) to instances of {@link LoginSessionParams}
   *         encapsulating the authenticated user and selected shared account (if any).
   */
  public ConcurrentMap<String, LoginSessionParams> getPotentialOnDevicePrintJobs() {
    // Guava's asMap view is live, and entries still expire two hours after their last write.
    return _potentialOnDevicePrintJobs.asMap();
  }

  /**
   * Both sizes are set before the manager is asked to persist this session, so the stored copy
   * carries the new values. The manager must not be null.
   */
  public void setScreenDimensions(final SharpManager sharpManager, final int screenWidth, final int screenHeight) {
    _screenWidth = screenWidth;
    _screenHeight = screenHeight;
    // trigger save to persisted store so we can get it the next time
    sharpManager.persistDeviceSession(_sharpDeviceId, this);
  }

  public int getScreenWidth() {
    return _screenWidth;
  }

  public int getScreenHeight() {
    return _screenHeight;
  }

  /**
   * True only for a height above 500. Before setScreenDimensions the height is 0, so this returns
   * false.
   */
  public boolean is10inch() {
    return getScreenHeight() > 500;
  }

  /**
   * Sets the scan capabilities of this device. Without the ACM extension kit an empty capability map is set.
   */
  public void setDeviceCapabilities(final ExtDeviceIntegrationAPI api) {
    // Without ACM this map stays empty and is still sent to the API for the system device id.
    final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();

    if (isACMInstalled()) {
      // Each value is a new ArrayList built from an immutable List.of, so the receiver gets
      // mutable lists.
      capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), new ArrayList<>(List.of(IntegratedScanSupportedEnum.TRUE)));
      // The sharp copier supports (48, 72, 96, 120, 144, 168, 192, 216, 240) as well, but PC-NG does not provide these enums.
      capabilities.put(DPIEnum.getMappingKey(), new ArrayList<>(List.of(DPIEnum._100, DPIEnum._200, DPIEnum._300, DPIEnum._400, DPIEnum._600)));
      // Color (default), Gray (sort of grayscale?), Black and White
      capabilities.put(ColorModeEnum.getMappingKey(), new ArrayList<>(List.of(ColorModeEnum.COLOR, ColorModeEnum.GRAYSCALE, ColorModeEnum.BLACK_AND_WHITE)));
      capabilities.put(FileTypeEnum.getMappingKey(), new ArrayList<>(List.of(FileTypeEnum.PDF, FileTypeEnum.JPEG, FileTypeEnum.TIFF)));
      capabilities.put(DuplexModeEnum.getMappingKey(), new ArrayList<>(List.of(DuplexModeEnum.DISABLED, DuplexModeEnum.ENABLED)));
      capabilities.put(OrientationEnum.getMappingKey(), new ArrayList<>(List.of(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE)));
      capabilities.put(PaperSizeEnum.getMappingKey(),
          new ArrayList<>(List.of(PaperSizeEnum.STATEMENT, PaperSizeEnum.LETTER, PaperSizeEnum.FOOLSCAP, PaperSizeEnum.LEGAL, PaperSizeEnum.SIZE_11X17, PaperSizeEnum.A5, PaperSizeEnum.B5, PaperSizeEnum.A4, PaperSizeEnum.B4, PaperSizeEnum.A3, PaperSizeEnum.SIZE_8K, PaperSizeEnum.SIZE_16K, PaperSizeEnum.FOLIO)));
    }
    api.setDeviceCapabilities(_systemDeviceId, capabilities);
  }

  public DetailedScanAction getDetailedScanAction() {
    return _detailedScanAction;
  }

  public void setACMInstalled(final boolean isACMInstalled) {
    this._isACMInstalled = isACMInstalled;
  }

  public boolean isACMInstalled() {
    return _isACMInstalled;
  }

  /**
   * Tests a number of conditions to determine if this device should support integrated scanning, and if so it also
   * looks up the device specific configuration of which OSA App is to handle the scanning on the device.
   * 
   * @param sharpManager the sharp manager
   * @return true only if this device supports integrated scanning.
   */
  public boolean hasIntegratedScanning(final HttpServletRequest request, final SharpManager sharpManager, final ExtDeviceIntegrationAPI api) {
    // ACM is checked first, so without it neither the capability push nor the API query happens.
    if (!isACMInstalled()) {
      logger.debug("Integrated scanning is not available without the ACM extension kit installed.");
      return false;
    }
    // Capabilities are pushed only when the manager reports none for this session, so later calls
    // do not resend them.
    if (!sharpManager.hasDeviceCapabilities(this)) {
      setDeviceCapabilities(api);
    }
    // A current login is required, because getCurrentLogin is dereferenced without a null check.
    // The API is asked about this system device and the logged-in user.
    if (!api.hasIntegratedScanActions(getSystemDeviceId(), getCurrentLogin().getAuthenticatedUser(), true)) {
      logger.debug("Integrated scanning is not enabled for this device (or user '{}' has no scan actions).", getCurrentLogin().getAuthenticatedUser());
      return false;
    }
    String scanOSAApp;
    // if the scan app has not been conclusively determined as yet, we have to look it up.
    if (StringUtils.isEmpty(getScanOSAApp())) {
      // see if a specific scan application mapping has been set in the device specific config..
      final String scanAppNo = sharpManager.getDeviceConfig(this, "ext-device.sharp_osa.scan.app-no");
      int appNo = 0;
      // Empty config leaves appNo at 0, which later means the device is asked.
      if (StringUtils.isEmpty(scanAppNo)) {
        logger.debug("No 'ext-device.sharp_osa.scan.app-no' config. Will query device.");
      } else { 
        // Accepted values are 1 to 16. A non-number such as "abc" logs one warning and keeps 0. An
        // out-of-range number such as 20 parses, then is logged at the range check and reset to 0.
        // "0" passes without a warning and also falls back to the device.
        try {
          appNo = Integer.parseInt(scanAppNo);
        } catch (NumberFormatException ex) {
          logger.warn("Invalid config 'ext-device.sharp_osa.scan.app-no' value '{}'.", scanAppNo);
        }
        if (appNo < 0 || appNo > 16) {
          logger.warn("Invalid config 'ext-device.sharp_osa.scan.app-no' value '{}'.", scanAppNo);
          appNo = 0;
        }
      }
      // remember it for subsequent logins (of any user) on the same device.
      if (appNo != 0) {
        // A configured number such as 5 becomes OSA_APPLICATION_5 and is cached without contacting
        // the device.
        scanOSAApp = "OSA_APPLICATION_" + appNo;
        setScanOSAApp(scanOSAApp);
      } else {
        // The device's answer is cached even when it is empty. An empty answer therefore makes the
        // next call query the device again.
        scanOSAApp = sharpManager.getScanOSAApp(this, request);
        setScanOSAApp(scanOSAApp);
      }
    }
    // Either path can leave the value empty. The method then logs an error and returns false.
    if (StringUtils.isEmpty(getScanOSAApp())) {
      // we just return false and rely on the docs to explain.
      logger.error("Integrated scanning application not found, and not specified through device configuration.");
    }

    return StringUtils.isNotEmpty(getScanOSAApp());
  }

  /**
   * @param scanOSAApp the scan application to be used for this device with PaperCut.
   */
  public void setScanOSAApp(final String scanOSAApp) {
    _scanOSAApp = scanOSAApp;
    logger.debug("Using integrated scanning OSA application identifier: {}", _scanOSAApp);
  }

  public String getScanOSAApp() {
    return _scanOSAApp;
  }

  public void setScanJobIdPaperCut(final String scanJobIdPaperCut) {
    _scanJobIdPaperCut = scanJobIdPaperCut;
  }

  public String getScanJobIdPaperCut() {
    return _scanJobIdPaperCut;
  }

  public void setScanJobIdDevice(final String scanJobIdDevice) {
    _scanJobIdDevice = scanJobIdDevice;
  }

  public String getScanJobIdDevice() {
    return _scanJobIdDevice;
  }

  public void setDetailedScanAction(DetailedScanAction detailedScanAction) {
    _detailedScanAction = detailedScanAction;
  }

  public Map<String, String> getScanJobFields() {
    return _scanJobFields;
  }

  public void setScanJobFields(Map<String, String> scanJobFields) {
    _scanJobFields = scanJobFields;
  }

  public Map<String, String> getScanJobSettings() {
    return _scanJobSettings;
  }

  public void setScanJobSettings(Map<String, String> scanJobSettings) {
    _scanJobSettings = scanJobSettings;
  }

  public boolean isScanAppWorkflow() {
    return _isScanAppWorkflow;
  }

  public void setScanAppWorkflow(boolean isScanAppWorkflow) {
    _isScanAppWorkflow = isScanAppWorkflow;
  }

  public boolean isScanAppToHome() {
    return _isScanAppToHome;
  }

  public void setScanAppToHome(final boolean isToHome) {
    _isScanAppToHome = isToHome;
  }

  /**
   * Clears only the per-job data. The cached scan app, the detailed scan action, the workflow and
   * to-home flags, and the monitor thread are left as they are.
   */
  public void initScanJob() {
    setScanJobFields(null);
    setScanJobSettings(null);
    setScanJobIdDevice(null);
    setScanJobIdPaperCut(null);
  }

  public void setScanJobMonitorThread(Thread scanJobPromptMonitorThread) {
    this._scanJobPromptMonitorThread = scanJobPromptMonitorThread;
  }

  public Thread getScanJobMonitorThread() {
    return _scanJobPromptMonitorThread;
  }

  public void setGuestAccessLogin(boolean isGuestAccessLogin) {
    this._isGuestAccessLogin = isGuestAccessLogin;
  }

  public boolean isGuestAccessLogin() {
    return _isGuestAccessLogin;
  }
}
