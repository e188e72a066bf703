/*
 * Holds the mutable session state of one device. This covers its step in the on-device flow, its
 * screen type derived from the model, the logged-in user, credentials gathered during
 * authentication, the selected shared account and an auto-release count. setModel ties the model
 * to the static screen table, and setState logs every transition. The class does no
 * synchronisation, so callers sharing an instance must coordinate access themselves.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrotherDevice {

  private static final Logger logger = LoggerFactory.getLogger(BrotherDevice.class);

  /**
   * Steps of the on-device interaction. A new instance starts at NEW.
   */
  public enum State {
    NEW,
    WELCOME,
    PASSWORD,
    USERNAME,
    PASSWORDAUTHFAIL,
    SELECTACTION,
    EXPRESSRELEASE,
    EXPRESSRELEASEFAIL,
    DEVICEFUNCS,
    LOCKFAIL,
    LOGOUT,
    ONDEVICE,
    MANAGEJOBS,
    MANAGEDOC,
    DOCRELEASEFAIL,
    NOJOBS,
    SELECTACCOUNT,
    CARDAUTHFAIL,
    GETPOSTLOGS,
    GETPRELOGS,
    PAGELIMIT,
    READDB,
    CARDSELFASSOCUSERNAME,
    CARDSELFASSOCIATION,
    CARDSELFASSOCPASSWORD,
    CARDSELFASSOCCONFIRMATION,
    CARDSELFASSOCFAIL,
    CARDSWIPE,
    IDNUMBER,
    IDNUMBERAUTHFAIL,
    CARDPIN,
    NEWPIN,
    NEWPINENTER,
    NEWPINCONFIRM,
    NEWPINMISMATCH,
    NEWPINFAIL,
    NEWPINSUCCESS,
    IDNUMBERPIN,
    USERDISABLED,
    ACCESSDENIED,
    AUTORELEASEMESSAGE,
    NEWPINFAILSHORT,
    SEARCHACCOUNTS,
    NOACCOUNTS,
    SELECTACCOUNTBYPIN,
    NOACCOUNTFORPIN,
    ACCOUNTSBYPINLIST,
    ACCOUNTSBYPERSONALPIN,
    ACCOUNTRESULTS,
    EXPRESSRELEASESUCCESS, JOBDETAILS
  }

  /**
   * Filled once at class load and afterwards only read, through setModel.
   */
  private static final Map<String, DevScreenType> _screenMap = initScreenMap();

  private long _deviceId;
  private State _state = State.NEW;
  /**
   * Stays BASELINE until setModel finds the model in the table or setScreenType overrides it.
   */
  private DevScreenType _screenType = DevScreenType.BASELINE;
  private String _model;
  private String _username;
  private String _previousUsername;
  private String _cardId;
  private String _idNumber;
  private String _tentativeUsername;
  private String _tentativePin;
  private String _selectedSharedAccountName;
  /**
   * Boxed so that null can mean no shared account is selected.
   */
  private Long _selectedSharedAccountId;
  private Long _previousSharedAccountId;

  private int _numberAutoReleasedJobs;

  private boolean _transitionAccountDirect;

  private static Map<String, DevScreenType> initScreenMap() {
    Map<String, DevScreenType> map = new HashMap<>();

    // TOUCH PN
    map.put("MFC-9970CDW", DevScreenType.TOUCHPANEL);

    // TOUCH PS
    map.put("DCP-9270CDN", DevScreenType.TOUCHPANEL);

    // Small Touch
    map.put("DCP-8250DN", DevScreenType.TOUCHPANEL);
    map.put("MFC-8950DW", DevScreenType.TOUCHPANEL);
    map.put("MFC-8952DW", DevScreenType.TOUCHPANEL);

    // 5 Line
    map.put("DCP-8110DN", DevScreenType.LCD5LINE);
    map.put("MFC-8510DN", DevScreenType.LCD5LINE);
    map.put("MFC-8520DN", DevScreenType.LCD5LINE);
    map.put("DCP-8150DN", DevScreenType.LCD5LINE);
    map.put("MFC-8710DW", DevScreenType.LCD5LINE);
    map.put("DCP-8155DN", DevScreenType.LCD5LINE);
    map.put("MFC-8910DW", DevScreenType.LCD5LINE);
    map.put("MFC-8810DW", DevScreenType.LCD5LINE);
    map.put("DCP-8112DN", DevScreenType.LCD5LINE);
    map.put("DCP-8152DN", DevScreenType.LCD5LINE);
    map.put("DCP-8157DN", DevScreenType.LCD5LINE);
    map.put("MFC-8512DN", DevScreenType.LCD5LINE);
    map.put("MFC-8712DW", DevScreenType.LCD5LINE);
    map.put("MFC-8912DW", DevScreenType.LCD5LINE);

    // HL 7000 Series
    map.put("HL-S7000DN", DevScreenType.LCDWIDE);

    return map;
  }

  public String getCardId() {
    return _cardId;
  }

  public void setCardId(String cardId) {
    this._cardId = cardId;
  }

  public void setModel(String model) {
    this._model = model;
    // Exact, case-sensitive lookup. An unknown or null model leaves the current screen type
    // unchanged, whether that is BASELINE or a type set earlier.
    DevScreenType screenType = _screenMap.get(model);
    if (screenType != null) {
      this._screenType = screenType;
    }
  }

  public String getModel() {
    return this._model;
  }

  /**
   * Only the id is set here. State starts at NEW, screen type at BASELINE, and the other fields at
   * null, zero or false.
   */
  public BrotherDevice(long deviceId) {
    this._deviceId = deviceId;
  }

  public DevScreenType getScreenType() {
    return _screenType;
  }

  public void setScreenType(DevScreenType screenType) {
    _screenType = screenType;
  } 

  public String getSelectedSharedAccountName() {
    return _selectedSharedAccountName;
  }

  public Long getSelectedSharedAccountId() {
    return _selectedSharedAccountId;
  }

  public Long getPreviousSharedAccountId() {
    return _previousSharedAccountId;
  }

  public void setSelectedSharedAccountName(String selectedSharedAccountName) {
    _selectedSharedAccountName = selectedSharedAccountName;
  }

  public void setSelectedSharedAccountId(Long selectedSharedAccountId) {
    _selectedSharedAccountId = selectedSharedAccountId;
  }

  public void setPreviousSharedAccountId(Long sharedAccountId) {
    _previousSharedAccountId = sharedAccountId;
  }

  public long getDeviceId() {
    return _deviceId;
  }

  public String getUsername() {
    return _username;
  }

  public String getPreviousUsername() {
    return _previousUsername;
  }

  public void setUsername(String username) {
    this._username = username;
  }

  public void setPreviousUsername(String username) {
    this._previousUsername = username;
  }

  /**
   * Clears only the current username. The previous username, card id, tentative values, selected
   * account and state are left as they were.
   */
  public void logout() {
    this._username = null;
  }

  public void setDeviceId(long deviceId) {
    this._deviceId = deviceId;
  }

  public State getState() {
    return _state;
  }

  public void setState(State state) {
    // Logs the old and new states before overwriting the old one.
    logger.debug("Transitioning from " + _state + " state to " + state + " state.");
    this._state = state;
  }

  @Override
  public String toString() {
    // Reflection lists every non-static field, so new fields appear in the output without changes
    // here.
    return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
  }

  public void setTentativeUsername(String tentativeUsername) {
    _tentativeUsername = tentativeUsername;
  }

  public String getTentativeUsername() {
    return this._tentativeUsername;
  }

  public void setIDNumber(String idNumber) {
    this._idNumber = idNumber;
  }

  public String getIDNumber() {
    return this._idNumber;
  }

  public void setTentativePin(String tentativePin) {
    this._tentativePin = tentativePin;
  }

  public String getTentativePin() {
    return this._tentativePin;
  }

  public int getNumberAutoReleasedJobs() {
    return _numberAutoReleasedJobs;
  }

  public void setNumberAutoReleasedJobs(int numAutoReleasedJobs) {
    this._numberAutoReleasedJobs = numAutoReleasedJobs;
  }

  public boolean isTransitionAccountDirect() {
    return _transitionAccountDirect;
  }

  public void setTransitionAccountDirect(boolean transitionAccountDirect) {
    this._transitionAccountDirect = transitionAccountDirect;
  }

}
