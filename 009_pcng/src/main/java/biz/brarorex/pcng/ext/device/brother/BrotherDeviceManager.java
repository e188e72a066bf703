/*
 * Defines the contract used by the device integration to handle device traffic. processEvent turns
 * each incoming event into the command to send back. checkDeviceStatus is polled with the previous
 * online flag and returns the new one. getPrinterManager exposes printer lookup. The constants are
 * per-device configuration keys and their numeric defaults.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.service.PrinterManager;

public interface BrotherDeviceManager {

  public static final String CONF_WELCOME_TEXT = "ext-device.brother.welcome-text";

  public static final String CONF_LIMIT_REFERENCE_QUOTA_DUPLEX =
      "ext-device.brother.limit-reference.quota.duplex";

  public static final String CONF_LIMIT_REFERENCE_QUOTA_PAPER_SIZE =
      "ext-device.brother.limit-reference.quota.paper-size";

  public static final String CONF_LIMIT_REFERENCE_QUOTA_GRAYSCALE =
      "ext-device.brother.limit-reference.quota.grayscale";

  public static final String CONF_RECEIVED_LOGS = "ext-device.brother.received-logs";

  public static final String CONF_MAX_ACCOUNTS_LIST =
      "ext-device.brother.maximum-accounts-list";

  public static final String CONF_ACCOUNTS_SEARCH_AT =
      "ext-device.brother.accounts-search-at";

  public static final String CONF_LAST_USER = "ext-device.brother.last-user";

  public static final String CONF_LAST_ACCOUNT_ID = "ext-device.brother.last-account-id";

  /**
   * Used when the maximum-accounts-list setting is blank, and written into the config as its
   * decimal string.
   */
  public static final int MAX_ACCOUNTS_LIST_DEFAULT = 100;

  public static final int ACCOUNTS_SEARCH_AT_DEFAULT = 10;

  public SerioCommand processEvent(SerioEvent event);

  /**
   * isOnline carries the result of the previous call, letting implementations detect a change; the
   * value returned becomes the argument of the next call.
   */
  public boolean checkDeviceStatus(long deviceId, String deviceIP, boolean isOnline);

  public PrinterManager getPrinterManager();

}
