/*
 * Turns one row of string values, set through the setters, into a device creation task, checking
 * every field and recording each problem in a per-field error object. build() first copies the
 * values into a fresh DeviceCreationTaskBuilderError. It then resolves the device type, site
 * server, groups, location and print queues, using the injected printer, server and locale
 * managers for lookups and messages. Validation keeps going after a failure so that all field
 * errors are collected. The csvInvalid flag records that any failure occurred, and build() then
 * throws IllegalArgumentException at the end, leaving the details in getCsvError().
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.base.Strings;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lets Jackson bind into this type while ignoring any property that has no matching field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceCreationTaskBuilder {

  private static final Logger logger = LoggerFactory.getLogger(DeviceCreationTaskBuilder.class);

  /**
   * Each name matches one of the eleven string fields below, in the same order.
   */
  public static List<String> COLUMN_HEADERS = Arrays
      .asList("deviceType", "deviceName", "deviceHostnameOrIp", "deviceAdminUser",
          "deviceAdminPass", "siteServerName", "printQueues", "findMeQueues", "deploy", "groups",
          "location");

  @JsonView({})
  private int row;

  @JsonView({})
  private String deviceType;

  @JsonView({})
  private String deviceName;

  @JsonView({})
  private String deviceHostnameOrIp;

  @JsonView({})
  private String deviceAdminUser;

  @JsonView({})
  private String deviceAdminPass;

  @JsonView({})
  private String siteServerName;

  @JsonView({})
  private String printQueues;

  @JsonView({})
  private String findMeQueues;

  @JsonView({})
  private String deploy;

  @JsonView({})
  private String groups;

  @JsonView({})
  private String location;

  /**
   * Replaced on every build() call and null until the first one, so getCsvError() only has content
   * after build().
   */
  private DeviceCreationTaskBuilderError csvError;
  /**
   * Set to true by build() and its helper methods whenever a field fails a check; build() throws
   * at the end if it is true.
   */
  private boolean csvInvalid = false;

  private PrinterManager printerManager;
  private ServerManager serverManager;
  private UserLocaleManager userLocaleManager;

  /**
   * Characters that make a groups value invalid: the left and right typographic double quotes, the
   * straight double quote, the comma and the backslash.
   */
  private static final String ILLEGAL_CHARS = "\u201c\u201d\",\\";
  private static final String STRING_DELIMITER = ";";
  /**
   * A Java literal of two backslashes, which String.split reads as a regex matching one literal
   * backslash, so srv1\Laser splits into srv1 and Laser.
   */
  private static final String SERVER_PRINTER_DELIMITER = "\\\\";
  private static final int VALID_SERVER_PRINTER_SPLIT_SIZE = 2;
  /**
   * Id compared against each queue that findPrintQueue returns; a match is treated the same as no
   * queue found.
   */
  private static final long NOT_FOUND_QUEUE_ID = -1;

  /**
   * Package-private. The field setters and the three manager setters must be called first, because
   * the error object copies the field values at the start and getMessage needs the locale manager.
   * Returns the task only when every check passes; otherwise throws IllegalArgumentException with
   * no message.
   */
  SingleDeviceCreationTask build() {

    csvError = new DeviceCreationTaskBuilderError(this);
    // Looks the type up by prefixing EXT_ to the upper-cased value, so sharp_osa becomes
    // EXT_SHARP_OSA.
    final ExtDeviceType type = deviceType == null ? null
        : ExtDeviceTypes.getType("EXT_" + deviceType.toUpperCase());

    // The else-if chain records at most one device type error, the first that applies; a blank
    // value is reported as empty rather than unknown.
    if (StringUtils.isBlank(deviceType)) {
      csvInvalid = true;
      csvError.setDeviceTypeError(
          getMessage("empty-argument", "deviceType"));
    } else if (type == null) {
      csvInvalid = true;
      csvError.setDeviceTypeError(getMessage("unknown-device-type", deviceType));
    } else if (!type.getDeviceCreationOptions().allowFleetCreation()) {
      csvInvalid = true;
      csvError
          .setDeviceTypeError(getMessage("batch-create-unsupported", type.getDisplayName()));
    } else if (!type.supportsStaging() && isDeviceStaged()) {
      csvInvalid = true;
      csvError.setDeviceTypeError(
          getMessage("staging-not-supported", type.getDisplayName()));
    }

    if (StringUtils.isBlank(deviceName)) {
      csvInvalid = true;
      csvError.setDeviceNameError(
          getMessage("empty-argument", "deviceName"));
    }

    if (StringUtils.isBlank(deviceHostnameOrIp)) {
      csvInvalid = true;
      csvError.setDeviceHostnameOrIpError(
          getMessage("empty-argument", "deviceHostnameOrIp"));
    }

    if (StringUtils.isBlank(deviceAdminUser)) {
      csvInvalid = true;
      csvError.setDeviceAdminUserError(getMessage("empty-argument", "deviceAdminUser"));
    }

    if (StringUtils.isBlank(deviceAdminPass)) {
      csvInvalid = true;
      csvError.setDeviceAdminPassError(getMessage("empty-argument", "deviceAdminPass"));
    }

    // Empty is allowed and means staged; any other value must be Y or N in any case, so a value
    // made only of spaces fails here.
    if (!StringUtils.isEmpty(deploy) && !"Y".equalsIgnoreCase(deploy) && !"N"
        .equalsIgnoreCase(deploy)) {
      csvInvalid = true;
      csvError.setDeployError(getMessage("only-yes-no"));
    }

    // The helpers from here on set csvInvalid and their own field errors themselves.
    String siteServerUuid = getSiteServerUuidForTask();

    List<String> groupNames = getGroupsForTask(groups);

    String location = getLocationForTask(this.location);

    List<PrintQueue> printReleaseQueues = new ArrayList<>();
    List<PrintQueue> findMeSourceQueues = new ArrayList<>();
    boolean printQueuesInvalid = false;
    // A queue parsing failure is caught so the find-me queues and later checks are still evaluated
    // and reported in the same pass.
    try {
      Pair<List<PrintQueue>, List<PrintQueue>> result = getPrintQueuesForTask();
      printReleaseQueues = result.get0();
      findMeSourceQueues = result.get1();
    } catch (IllegalArgumentException e) {
      printQueuesInvalid = true;
      csvInvalid = true;
      csvError.setPrintQueuesError(e.getMessage());
    }

    List<PrintQueue> findMeTargetQueues = new ArrayList<>();
    boolean findMeQueuesInvalid = false;
    try {
      findMeTargetQueues = getFindMeQueuesForTask();
    } catch (IllegalArgumentException e) {
      findMeQueuesInvalid = true;
      csvInvalid = true;
      csvError.setFindMeQueuesError(e.getMessage());
    }

    // Virtual source queues and find-me target queues must be given together; the pairing is only
    // checked when both lists parsed, so a parse error is not followed by a second message.
    if (!printQueuesInvalid && !findMeQueuesInvalid) {
      if (!findMeSourceQueues.isEmpty() && findMeTargetQueues.isEmpty()) {
        csvInvalid = true;
        csvError.setFindMeQueuesError(
            getMessage("virtual-print-queues-valid-find-me-queues-empty"));
      }
      if (findMeSourceQueues.isEmpty() && !findMeTargetQueues.isEmpty()) {
        csvInvalid = true;
        csvError.setPrintQueuesError(
            getMessage("virtual-print-queues-invalid-find-me-queues-valid"));
      }
    }

    // Built even when the row is invalid; it is only returned if csvInvalid stays false.
    DeviceCreationFromPaperCutTask task = new DeviceCreationFromPaperCutTask(type, this.deviceName,
        this.deviceHostnameOrIp, this.deviceAdminUser, this.deviceAdminPass, siteServerUuid,
        printReleaseQueues, findMeSourceQueues, findMeTargetQueues, isDeviceStaged(), groupNames,
        location);

    // A null type has already been flagged above and skips this block.
    if (type != null && type.getDeviceCreationOptions().allowFleetCreation()) {
      // Types that cannot be created singly and are to be deployed now must go through auto setup.
      // The exception below is thrown before the csvInvalid check, so it wins over any collected
      // field errors.
      if (!type.getDeviceCreationOptions().allowSingleDeviceCreation() && !isDeviceStaged()) {
        if (!type.getDeviceCreationOptions().supportsAutoSetup()) {
          throw new UnsupportedOperationException(
              getMessage("only-staged-available", type.getDisplayName()));
        }
        logger.debug("CSV entry is for a device to be via Auto setup: {}", type.getDisplayName());
        AutoSetupParams params = new AutoSetupParams(
            type.getDisplayName(), deviceName, deviceHostnameOrIp,
            deviceAdminUser, deviceAdminPass, siteServerUuid, true);

        // The two Sharp OSA types get Sharp-specific parameters wrapping the generic ones.
        if (type.getType().equals("EXT_SHARP_OSA") || type.getType().equals("EXT_SHARP_OSA_N2")) {
          params = new SharpAutoSetupParams(params, true, true, true);
        }

        // Replaces the PaperCut task built above.
        task = new DeviceCreationFromAutoSetupTask(type, printReleaseQueues, findMeSourceQueues,
            findMeTargetQueues, params, groupNames, location);
      } else {
        logger.debug("CSV entry is for a device to be created from PaperCut: {}",
            type.getDisplayName());
      }
    }

    if (csvInvalid) {
      throw new IllegalArgumentException();
    } else {
      return task;
    }
  }

  /**
   * Returns the UUID of the first site server whose display name equals siteServerName exactly.
   * Returns null with no error when the name is blank or the server manager is missing. Returns
   * null with a site server error when no server matches.
   */
  @Nullable
  private String getSiteServerUuidForTask() {

    if (StringUtils.isBlank(siteServerName)) {
      return null;
    }
    if (serverManager == null) {
      logger
          .error("Must pass server manager to DeviceCreationTaskBuilder to configure site server");
      return null;
    }

    Server targetServer = serverManager.listServers(ServerTypeEnum.SITE, false, false).stream()
        .filter(server -> server.getDisplayName().equals(siteServerName))
        .findFirst().orElse(null);

    if (targetServer == null) {
      csvInvalid = true;
      csvError.setSiteServerNameError(
          getMessage("site-server-not-found", siteServerName));
      return null;
    } else {
      return targetServer.getUuid();
    }
  }

  /**
   * Blank means no groups and is valid; a non-blank value that processTags rejects records a
   * groups error and yields an empty list.
   */
  private List<String> getGroupsForTask(String groupsString) {
    if (StringUtils.isBlank(groupsString)) {
      return Collections.emptyList();
    }
    List<String> groupNames = processTags(groupsString);
    if (groupNames.isEmpty()) {
      csvInvalid = true;
      csvError.setGroupsError(getMessage("is-not-valid", groupsString));
      return Collections.emptyList();
    }
    return groupNames;
  }

  // returns an empty list if any tag is blank or the string contains an illegal character
  private List<String> processTags(String tagsString) {

    if (StringUtils.containsAny(tagsString, ILLEGAL_CHARS.toCharArray())) {
      return Collections.emptyList();
    }

    List<String> tags = new ArrayList<>();
    // String.split drops trailing empty pieces, so a;b; gives two tags while a;;b hits the blank
    // check; each kept tag is trimmed and HTML-escaped.
    for (String tag : tagsString.split(STRING_DELIMITER)) {
      if (StringUtils.isBlank(tag)) {
        return Collections.emptyList();
      }

      tags.add(biz.brarorex.pcng.util.StringUtils.escapeHtml(tag.trim()));
    }

    return tags;
  }

  /**
   * Never returns null: blank or null input becomes the empty string, anything else is trimmed.
   */
  private String getLocationForTask(@Nullable String locationString) {

    if (StringUtils.isBlank(locationString)) {
      return "";
    }

    return locationString.trim();
  }

  /**
   * Splits on semicolons and resolves each entry in order; a blank entry or any lookup failure
   * throws IllegalArgumentException with a localised message, so one bad entry rejects the whole
   * list.
   */
  private List<PrintQueue> processQueueDisplayNames(String queuesString)
      throws IllegalArgumentException {

    List<PrintQueue> queues = new ArrayList<>();
    for (String queueDisplayName : queuesString.split(STRING_DELIMITER)) {
      if (StringUtils.isBlank(queueDisplayName)) {
        throw new IllegalArgumentException(
            getMessage("print-queue-invalid", queueDisplayName));
      }

      queues.add(getPrintQueueByServerNamePrinterName(queueDisplayName));
    }
    return queues;
  }

  /**
   * Splits the configured print queues into print release queues and virtual (find-me source)
   * queues. Returns a pair of empty lists if no print queues are configured.
   */
  private Pair<List<PrintQueue>, List<PrintQueue>> getPrintQueuesForTask()
      throws IllegalArgumentException {

    // Null or empty means no queues. A value made only of spaces counts as present here and then
    // fails later as a blank entry.
    if (Strings.isNullOrEmpty(printQueues)) {
      return Pair.from(Collections.emptyList(), Collections.emptyList());
    }
    if (printerManager == null) {
      logger.error("Must pass printer manager to DeviceCreationTaskBuilder to "
          + "configure print queues");
      return Pair.from(Collections.emptyList(), Collections.emptyList());
    }

    List<PrintQueue> queues = processQueueDisplayNames(printQueues);

    List<PrintQueue> printReleaseQueues = new ArrayList<>();
    List<PrintQueue> findMeSourceQueues = new ArrayList<>();
    // Virtual queues become find-me sources and all others print release queues, keeping input
    // order; for srv\Virt;srv\Laser with Virt virtual, the pair is ([Laser], [Virt]).
    for (PrintQueue queue : queues) {
      if (queue.isVirtual()) {
        findMeSourceQueues.add(queue);
      } else {
        printReleaseQueues.add(queue);
      }
    }

    return Pair
        .from(Collections.unmodifiableList(printReleaseQueues),
            Collections.unmodifiableList(findMeSourceQueues));
  }

  /**
   * Find-me target queues must all be non-virtual; one virtual queue rejects the whole value.
   */
  private List<PrintQueue> getFindMeQueuesForTask() throws IllegalArgumentException {

    if (Strings.isNullOrEmpty(findMeQueues)) {
      return Collections.emptyList();
    }
    if (printerManager == null) {
      logger
          .error("Must pass printer manager to DeviceCreationTaskBuilder to configure find-me "
              + "queues");
      return Collections.emptyList();
    }

    List<PrintQueue> queues = processQueueDisplayNames(findMeQueues);
    for (PrintQueue queue : queues) {
      if (queue.isVirtual()) {
        throw new IllegalArgumentException(
            getMessage("find-me-queues-should-not-contain-virtual-queue"));
      }
    }
    return Collections.unmodifiableList(queues);
  }

  /**
   * Expects server\printer with exactly one backslash and non-blank parts, both trimmed before
   * lookup; a null result or an id equal to NOT_FOUND_QUEUE_ID both count as missing. srv1\ splits
   * to one piece, because the trailing empty piece is dropped, and a\b\c splits to three, so both
   * are reported invalid.
   */
  private PrintQueue getPrintQueueByServerNamePrinterName(String serverNamePrinterName) {
    String[] serverNamePrinterNameArray = serverNamePrinterName.split(SERVER_PRINTER_DELIMITER);
    if (serverNamePrinterNameArray.length == VALID_SERVER_PRINTER_SPLIT_SIZE) {
      if (StringUtils.isBlank(serverNamePrinterNameArray[0]) || StringUtils
          .isBlank(serverNamePrinterNameArray[1])) {

        throw new IllegalArgumentException(
            getMessage("print-queue-invalid", serverNamePrinterName));
      }

      PrintQueue pq = printerManager
          .findPrintQueue(serverNamePrinterNameArray[0].trim(),
              serverNamePrinterNameArray[1].trim());
      if (pq == null) {
        throw new IllegalArgumentException(
            getMessage("print-queue-not-exist", serverNamePrinterName));
      }

      if (pq.getId() != NOT_FOUND_QUEUE_ID) {
        return pq;
      } else {
        throw new IllegalArgumentException(
            getMessage("print-queue-not-exist", serverNamePrinterName));
      }
    }
    throw new IllegalArgumentException(
        getMessage("print-queue-invalid", serverNamePrinterName));
  }

  public void setRow(int row) {
    this.row = row;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setDeviceHostnameOrIp(String deviceHostnameOrIp) {
    this.deviceHostnameOrIp = deviceHostnameOrIp;
  }

  public void setDeviceAdminUser(String deviceAdminUser) {
    this.deviceAdminUser = deviceAdminUser;
  }

  public void setDeviceAdminPass(String deviceAdminPass) {
    this.deviceAdminPass = deviceAdminPass;
  }

  public void setSiteServerName(String siteServerName) {
    this.siteServerName = siteServerName;
  }

  public void setPrintQueues(String printQueues) {
    this.printQueues = printQueues;
  }

  public void setFindMeQueues(String findMeQueues) {
    this.findMeQueues = findMeQueues;
  }

  public void setDeploy(String deploy) {
    this.deploy = deploy;
  }

  public void setGroups(String groups) {
    this.groups = groups;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getDeviceType() {
    return this.deviceType;
  }

  public String getDeviceName() {
    return this.deviceName;
  }

  public String getDeviceHostnameOrIp() {
    return this.deviceHostnameOrIp;
  }

  public String getDeviceAdminUser() {
    return this.deviceAdminUser;
  }

  public String getDeviceAdminPass() {
    return this.deviceAdminPass;
  }

  public String getSiteServerName() {
    return this.siteServerName;
  }

  public String getPrintQueues() {
    return this.printQueues;
  }

  public String getFindMeQueues() {
    return this.findMeQueues;
  }

  public String getDeploy() {
    return this.deploy;
  }

  public String getGroups() {
    return this.groups;
  }

  public String getLocation() {
    return this.location;
  }

  public DeviceCreationTaskBuilderError getCsvError() {
    return this.csvError;
  }

  /**
   * True for a null, empty or N deploy value, and for anything else except Y in any case.
   */
  private boolean isDeviceStaged() {
    return !"Y".equalsIgnoreCase(deploy);
  }

  @Autowired
  public void setPrinterManager(PrinterManager printerManager) {
    this.printerManager = printerManager;
  }

  @Autowired
  public void setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
  }

  @Autowired
  public void setUserLocaleManager(UserLocaleManager userLocaleManager) {
    this.userLocaleManager = userLocaleManager;
  }

  /**
   * Looks up the localised message for this class in the current user's locale, filling args into
   * it; userLocaleManager must be set first.
   */
  private String getMessage(String key, String... args) {
    return Messages
        .getString(DeviceCreationTaskBuilder.class, userLocaleManager.getUserLocale(), key, args);
  }
}
