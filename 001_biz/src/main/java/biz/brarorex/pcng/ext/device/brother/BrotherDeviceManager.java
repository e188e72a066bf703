/*
 * Contract for the component that drives devices. processEvent turns each incoming event into the
 * command to send back, checkDeviceStatus reports on a device given its id, client address and the
 * session's offline flag, and getPrinterManager exposes the printer service. The constants are
 * configuration keys sharing one prefix, plus two numeric defaults of 100 and 10.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.service.PrinterManager;

public interface BrotherDeviceManager {

  String CONF_WELCOME_TEXT = "ext-device.brother.welcome-text";
  String CONF_LIMIT_REFERENCE_QUOTA_DUPLEX =
      "ext-device.brother.limit-reference.quota.duplex";
  String CONF_LIMIT_REFERENCE_QUOTA_PAPER_SIZE =
      "ext-device.brother.limit-reference.quota.paper-size";
  String CONF_LIMIT_REFERENCE_QUOTA_GRAYSCALE =
      "ext-device.brother.limit-reference.quota.grayscale";
  String CONF_RECEIVED_LOGS =
      "ext-device.brother.received-logs";
  String CONF_SCREEN_TIMEOUT_SECS =
      "ext-device.brother.screen-timeout-secs";
  String CONF_USE_NUMERIC_INPUT_FOR_ID =
      "ext-device.brother.use-numeric-input-for-id";
  String CONF_MAX_ACCOUNTS_LIST =
      "ext-device.brother.maximum-accounts-list";
  String CONF_ACCOUNTS_SEARCH_AT =
      "ext-device.brother.accounts-search-at";
  String CONF_LAST_USER =
      "ext-device.brother.last-user";
  String CONF_LAST_ACCOUNT_ID =
      "ext-device.brother.last-account-id";

  int MAX_ACCOUNTS_LIST_DEFAULT = 100;
  int ACCOUNTS_SEARCH_AT_DEFAULT = 10;

  SerioCommand processEvent(SerioEvent event);

  boolean checkDeviceStatus(long deviceId, String clientIPAddr, boolean sessionDeviceOffline);

  PrinterManager getPrinterManager();
}
