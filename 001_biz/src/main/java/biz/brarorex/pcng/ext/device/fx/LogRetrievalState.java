package biz.brarorex.pcng.ext.device.fx;

import biz.brarorex.pcng.ext.device.fx.aip.FujiXeroxExtDevice;
import biz.brarorex.pcng.ext.device.fx.aip.JobTracking;
import biz.brarorex.pcng.ext.device.fx.aip.SoapOutbound;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to store and retrieve state for log download. The state reflects the position of the download so we know where to resume.
 * The state is persisted in the device config on behalf of each device.
 */
public class LogRetrievalState {

  private Integer _lastLogNo;
  private String _lastJobNo;
  private String _lastDeviceUniqueIdentifier;
  /**
   * Insertion order is kept, so the saved comma-joined list keeps the order jobs were added, and
   * duplicate ids are stored once.
   */
  private final Set<String> _activeJobIds = Sets.newLinkedHashSet();

  static final Logger logger = LoggerFactory.getLogger(LogRetrievalState.class);

  /**
   * Returns true if the device has been downloaded before, i.e. we have its unique identifier
   */
  public boolean hasDownloadedPreviously() {
    return StringUtils.isNotBlank(_lastDeviceUniqueIdentifier);
  }

  /** Set the last job log position */
  public void setLastJobLogPosition(Integer lastLogNo, String lastJobNo) {
    _lastLogNo = lastLogNo;
    _lastJobNo = lastJobNo;
  }

  public String getLastJobNoString() {
    return _lastJobNo;
  }

  public @Nullable
  Integer getLastJobNoInt() {
    // Returns null when the job number is not a plain int, e.g. "12A". A null job number also
    // returns null.
    return _lastJobNo == null ? null : Ints.tryParse(_lastJobNo);
  }

  public Integer getLastLogNo() {
    return _lastLogNo;
  }


  /**
   * Checks whether this is the expected device with the unique identifier and matching values
   */
  public boolean isSameDevice(final SoapOutbound soapDevice) {

    // A blank identifier means nothing was downloaded yet, so this is never treated as the same
    // device.
    if (StringUtils.isBlank(_lastDeviceUniqueIdentifier)) {
      logger.debug("Identifier not set for device: {}", soapDevice.getDeviceName());
      return false;
    }
    String deviceUID = getDeviceUid(soapDevice);
    boolean same = StringUtils.equals(_lastDeviceUniqueIdentifier, deviceUID);

    if (!same) {
      logger.warn("Different identifiers on device: {}. Previous: '{}', New: '{}'", soapDevice.getDeviceName(),
          _lastDeviceUniqueIdentifier,
          deviceUID);
    }
    return same;
  }

  /**
   * Builds a unique identifier of the device from its serial number and its device name.
   */
  static String getDeviceUid(final SoapOutbound soapDevice) {
    // Serial " ABC1 " and name "Lobby" give "ABC1-Lobby". With neither value the result is "-",
    // which is not blank and still counts as an identifier.
    return String.format("%s-%s",
        StringUtils.trimToEmpty(soapDevice.getProductInfo().getSerialNumber()),
        StringUtils.trimToEmpty(soapDevice.getDeviceInfo().getName()));

  }

  public Set<String> getActiveJobIds() {
    // This is the live set, so changes made by callers are persisted on the next saveState.
    return _activeJobIds;
  }


  /**
   * Reset the state for the specified device.
   * <em>If the device info and log status are provided, they are used to initialise the new state.</em>
   */
  public static LogRetrievalState resetState(final FujiXeroxExtDevice device,
                                             @Nullable final SoapOutbound soapDevice,
                                             @Nullable final JobTracking.FujiXeroxJobLogStatus logStatus) {

    // Both values or neither must be given; one alone would leave a partial position.
    Preconditions.checkArgument((soapDevice == null && logStatus == null) || (soapDevice != null && logStatus != null),
        "dev info or log status must both be provided");

    String deviceUID = null;
    if (soapDevice != null) {
      deviceUID = LogRetrievalState.getDeviceUid(soapDevice);
    }
    logger.debug("Reset log state. Device UID: {}, Log Status: {}", deviceUID, logStatus);

    LogRetrievalState s = new LogRetrievalState();


    if (deviceUID != null && logStatus != null) {
      s._lastDeviceUniqueIdentifier = deviceUID;
      s._lastLogNo = logStatus.getLastLogFileNumber();
      s._lastJobNo = logStatus.getLastJobNo();
      s._activeJobIds.clear();
    }

    // Save and return the state
    s.saveState(device);
    return s;
  }

  static LogRetrievalState resetState(final FujiXeroxExtDevice device) {
    return resetState(device, null, null);
  }


  /**
   * Helper to look up the config key for the device's vendor.
   */
  static String getKey(FujiXeroxExtDevice device, String configKey) throws ApplicationException {
    String vendor = device.getDeviceVendor();

    try {
      if ("FUJIXEROX".equals(vendor) || "FUJI XEROX".equals(vendor)) {
        // Try and get the key, if it doesn't exist default to ""
        return (String)FujiXeroxConfig.class.getField(configKey).get(null);

      } else if ("FUJIFILM".equals(vendor)) {
        // Try and get the key, if it doesn't exist default to ""
        return (String)FujiFilmConfig.class.getField(configKey).get(null);
      } else  {
        String error = String.format("Unknown device vendor: [%s] ", vendor);
        throw new ApplicationException(error);
      }
    } catch (NoSuchFieldException | IllegalAccessException e) {
      return "";
    }
  }

  /**
   * Save log retrieval state to the device.
   */
  public void saveState(final FujiXeroxExtDevice device) {
    logger.debug("Save state: {}", this);
    final ExtDeviceAPI api = device.getDeviceAPI();

    TransactionHelper txnHelper = (TransactionHelper)api.getService("transactionHelper");
    // All four keys are written inside one transaction so they are stored together.
    txnHelper.runInTransaction((Runnable)() -> {
      api.setDeviceConfig(device.getDeviceId(),
          device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_DEVICE_IDENTIFIER")),
          StringUtils.trimToEmpty(_lastDeviceUniqueIdentifier));

      api.setDeviceConfig(device.getDeviceId(),
          device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_LAST_LOG_NO")),
          _lastLogNo == null ? "" : String.valueOf(_lastLogNo));

      api.setDeviceConfig(device.getDeviceId(),
          device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_LAST_JOB_NO")),
          StringUtils.trimToEmpty(_lastJobNo));

      // Job ids must not contain commas, since loadState splits the stored value on them.
      api.setDeviceConfig(device.getDeviceId(),
          device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_ACTIVE_JOB_IDS")),
          StringUtils.join(_activeJobIds, ","));
    });
  }

  /**
   * Load log retrieval state of the device.
   */
  public static LogRetrievalState loadState(final FujiXeroxExtDevice device) {
    LogRetrievalState state = null;
    final ExtDeviceAPI api = device.getDeviceAPI();
    TransactionHelper txnHelper = (TransactionHelper)api.getService("transactionHelper");
    state = (LogRetrievalState)txnHelper.runInTransaction((TransactionHelper.InTxnRunnable)() -> getLogRetrievalState(device, api));

    return state;
  }

  /**
   * Local helper method to load the stored state.
   */
  private static LogRetrievalState getLogRetrievalState(final FujiXeroxExtDevice device, final ExtDeviceAPI api) {
    LogRetrievalState state;
    state = new LogRetrievalState();
    // Every missing or invalid required value resets and saves a fresh state, so a partial
    // position is never resumed.
    String s = api.getDeviceConfig(device.getDeviceId(), device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_DEVICE_IDENTIFIER")));

    // Reset the state if there is no previous state - this means a new log download
    if (StringUtils.isBlank(s)) {
      logger.debug("No device serial/identifier - no previous log download state");
      return resetState(device);
    }
    state._lastDeviceUniqueIdentifier = s;


    // The last downloaded log number
    s = api.getDeviceConfig(device.getDeviceId(), device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_LAST_LOG_NO")));
    if (StringUtils.isBlank(s)) {
      logger.debug("No device last log number - no previous log download state");
      return resetState(device);
    }
    state._lastLogNo = Ints.tryParse(s);
    // A non-numeric stored value, e.g. "abc", gives null here and forces a reset.
    if (state._lastLogNo == null) {
      logger.debug("Invalid log number: {}, reset.", s);
      return resetState(device);
    }

    // The last download job no
    s = api.getDeviceConfig(device.getDeviceId(), device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_LAST_JOB_NO")));
    if (StringUtils.isBlank(s)) {
      logger.debug("No device last log id - no previous log download state");
      return resetState(device);
    }
    state._lastJobNo = s;


    // Read saved Active Jobs Ids from earlier runs
    s = api.getDeviceConfig(device.getDeviceId(), device.getDeviceConfigName(getKey(device, "CONFIG_LOGS_ACTIVE_JOB_IDS")));
    // Active job ids are optional. Blank entries, such as those from ",," or spaces, are dropped.
    if (StringUtils.isNotBlank(s)) {
      String[] activeJobIds = StringUtils.split(s, ",");
      for (String activeJobId : activeJobIds) {
        activeJobId = StringUtils.trimToNull(activeJobId);
        if (activeJobId != null) {
          state._activeJobIds.add(activeJobId);
        }
      }
    }

    logger.debug("Loaded log state: {}", state);
    return state;
  }


  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
  }


}
