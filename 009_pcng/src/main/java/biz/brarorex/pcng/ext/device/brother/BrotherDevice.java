/*
 * Holds the per-device session state that event handling keeps between requests. It stores the
 * current step in the panel flow, the logged-in and previous user, card and ID number entries, and
 * the values entered during PIN changes. It also keeps the selected and previous shared account,
 * and the panel layout chosen from the model. The class makes no transitions itself: callers move
 * it through states with setState and clear the user with logout. setModel is the one setter that
 * affects another field, choosing the screen type from a static table.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrotherDevice {

  private static final Log logger = LogFactory.getLog(BrotherDevice.class);

  /**
   * Lists the screens and steps of the panel flow, and a new object starts at NEW. The enum holds
   * values only, so which transitions are allowed is decided entirely by the callers of setState.
   */
  public static enum State {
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
    // Group login states
    SEARCHACCOUNTS,
    NOACCOUNTS,
    SELECTACCOUNTBYPIN,
    NOACCOUNTFORPIN,
    ACCOUNTSBYPINLIST,
    ACCOUNTSBYPERSONALPIN,
    ACCOUNTRESULTS,
    // Express release states
    EXPRESSRELEASESUCCESS,
    // job detail screens
    JOBDETAILS;
  }

  /**
   * Shared by all instances and filled once when the class loads; afterwards it is only read, in
   * setModel.
   */
  private static Map<String, DevScreenType> _screenMap = initScreenMap();

  // list of device models and the screen types to use for them
  private static Map<String, DevScreenType> initScreenMap() {
    // Keys must match the string passed to setModel exactly, because lookup is a plain HashMap
    // get; a difference in case or spacing misses and leaves the screen type unchanged.
    Map<String, DevScreenType> map = new HashMap<String, DevScreenType>();
    // Touch Panel screen format
    map.put("MFC-9970CDW", DevScreenType.TOUCHPANEL);
    map.put("DCP-9270CDN", DevScreenType.TOUCHPANEL);
    map.put("DCP-8250DN", DevScreenType.TOUCHPANEL);
    map.put("MFC-8950DW", DevScreenType.TOUCHPANEL);
    map.put("MFC-8952DW", DevScreenType.TOUCHPANEL);
    // 5 Line LCD screen format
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
    // wide screen format
    map.put("HL-S7000DN", DevScreenType.LCDWIDE);
    return map;
  }

  private long _deviceId;

  /**
   * Every new object starts at NEW, and setState is the only method that changes it.
   */
  private BrotherDevice.State _state = BrotherDevice.State.NEW;

  /**
   * Fallback layout that stays in effect when the model is not found in the screen map.
   */
  private DevScreenType _screenType = DevScreenType.BASELINE;

  private String _model;

  private String _username;
  /**
   * Not cleared by logout, so it survives when the current user is removed; callers set it
   * explicitly.
   */
  private String _previousUsername;
  private String _cardId;
  private String _idNumber;

  private String _tentativeUsername; // username entered at start of new pin flow
  private String _tentativePin; // pin entered in new pin flow

  private String _selectedSharedAccountName;
  /**
   * Boxed Long, so null is a possible value meaning no account is selected.
   */
  private Long _selectedSharedAccountId;

  /**
   * The shared account ID of the previous user of the device.
   */
  private Long _previousSharedAccountId;

  /**
   * The number of jobs the device reported as having been auto-released.
   */
  private int _numberAutoReleasedJobs;

  /**
   * Whether the user is being sent directly to account selection.
   */
  private boolean _transitionAccountDirect;

  public String getCardId() {
    return _cardId;
  }

  public void setCardId(String cardId) {
    _cardId = cardId;
  }

  /**
   * Always stores the model, but switches the screen type only when the static table has an entry
   * for it. For example, a model listed under the five-line group sets LCD5LINE. An unlisted or
   * null model leaves the current type in place, including one set earlier through setScreenType.
   */
  public void setModel(String model) {
    _model = model;
    DevScreenType screenType = _screenMap.get(model);
    if (screenType != null) {
      _screenType = screenType;
    }
  }

  public String getModel() {
    return _model;
  }

  public BrotherDevice(long deviceId) {
    _deviceId = deviceId;
  }

  public DevScreenType getScreenType() {
    return _screenType;
  }

  /**
   * Sets the layout directly, bypassing the model table; a later setModel call with a listed model
   * overwrites it.
   */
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
    _username = username;
  }

  public void setPreviousUsername(String username) {
    _previousUsername = username;

  }

  /**
   * Clears only the username. State, card, ID number, tentative values and account selections keep
   * their values and are left for callers to reset.
   */
  public void logout() {
    this._username = null;
  }

  public void setDeviceId(long deviceId) {
    _deviceId = deviceId;
  }

  public BrotherDevice.State getState() {
    return _state;
  }

  /**
   * Logs the old and new state at debug level, then assigns. There is no check that the transition
   * is valid, and setting the same state again is logged too.
   */
  public void setState(BrotherDevice.State state) {
    logger.debug("Transitioning from " + _state + " state to " + state + " state.");
    _state = state;
  }

  /**
   * Built by reflection, so every field appears in the output, including any added later, using
   * the shared style from ObjectUtils.
   */
  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
  }

  public void setTentativeUsername(String tentativeUsername) {
    _tentativeUsername = tentativeUsername;

  }

  public String getTentativeUsername() {
    return _tentativeUsername;
  }

  public void setIDNumber(String idNumber) {
    _idNumber = idNumber;

  }

  public String getIDNumber() {
    return _idNumber;
  }

  public void setTentativePin(String tentativePin) {
    _tentativePin = tentativePin;

  }

  public String getTentativePin() {
    return _tentativePin;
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
