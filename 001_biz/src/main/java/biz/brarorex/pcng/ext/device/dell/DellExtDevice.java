package biz.brarorex.pcng.ext.device.dell;

import biz.brarorex.pcng.ext.device.fx.aip.FujiXeroxExtDevice;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Dell device integration, reusing the Fuji Xerox integration with its own config names.
 */
@Component
@Scope(value = "prototype")
public class DellExtDevice extends FujiXeroxExtDevice {

  private static final Logger logger = LoggerFactory.getLogger(DellExtDevice.class);

  /**
   * Every Dell setting uses this prefix in place of the Fuji Xerox one, so only the prefix differs
   * between matching names.
   */
  public static final String CONFIG_PREFIX = "ext-device.dell.";

  public static final String CONFIG_RELEASE_SHOW_COST = CONFIG_PREFIX + "release.show-cost";

  /**
   * When enabled, the login screen prompts the user to select to release documents or proceed
   * with the integration session.
   */
  public static final String CONFIG_LOGIN_SHOW_RELEASE= CONFIG_PREFIX + "show-release";

  /**
   * The destination filepath where the device is to store job-ids for jobs pending
   * in the local job monitor.
   */
  public static final String CONFIG_LOGS_ACTIVE_JOB_IDS = CONFIG_PREFIX + "logs.active-job-ids";

  /**
   * The destination filepath where the device is to store the last job-id used in generated logs.
   */
  public static final String CONFIG_LOGS_LAST_JOB_ID = CONFIG_PREFIX + "logs.last-job-id";

  /**
   * The destination filepath where the device is to store the last log-no used in generated logs.
   */
  public static final String CONFIG_LOGS_LAST_LOG_NO = CONFIG_PREFIX + "logs.last-log-no";

  /**
   * A value used in a log message to differentiate between job-numbers generated on different devices.
   * It should be unique on this PaperCut site, could be an MFD model name for example.
   */
  public final static String CONFIG_LOGS_DEVICE_IDENTIFIER = CONFIG_PREFIX + "logs.device-identifier";

  /**
   * Maps a Fuji Xerox AIP config name onto the Dell prefix, e.g.
   * "ext-device.fuji_xerox_aip.release.show-cost" becomes "ext-device.dell.release.show-cost".
   * Names without that prefix come back unchanged, and a null name gives null.
   */
  static String deviceConfigName(String configName) {
    return StringUtils.replace(configName, "ext-device.fuji_xerox_aip.", CONFIG_PREFIX);
  }

  /**
   * Same mapping as deviceConfigName, written out again. Keep the two in step, because Dell device
   * sessions use the static form and this instance form is used separately.
   */
  @Override
  public String getDeviceConfigName(String configName) {
    return StringUtils.replace(configName, "ext-device.fuji_xerox_aip.", CONFIG_PREFIX);
  }

  @Override
  protected void readAndVerifyAdvancedConfiguration() {
    super.readAndVerifyAdvancedConfiguration();
  }

}
