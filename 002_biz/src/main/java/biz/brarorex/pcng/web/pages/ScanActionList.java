/*
 * Shows the paged list of scan actions with a quick-find box and a "view as" user or group filter,
 * and warns about setup gaps on each render. pageBeginRender drops the cached table model, makes
 * sure a command object exists, then adds warnings about SMTP, integrated scanning, cloud
 * activation and the binary provider. endPageRender clears those warnings afterwards. Both search
 * paths build their query through loadFilter, which the table model and forwardToScanActionDetails
 * share. A lookup with exactly one match opens it in ScanActionDetails. The remaining public
 * methods are per-row helpers that pick a row's icon and target text.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.scan.ScanActionListViewAsTypeEnum;
import biz.brarorex.pcng.domain.scanaction.ScanActionListCmd;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryConfig;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryService;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;

import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScanActionList extends BasePaperCutPage implements PageRenderListener {
  private static final Logger logger = LoggerFactory.getLogger(ScanActionList.class);



  public static final String PAGE_NAME = "ScanActionList";
  /**
   * A leading "!" follows the Tapestry contrib table convention for a column that cannot be
   * sorted, so only label can be sorted.
   */
  private static final String TABLE_COLS = "label, !target, !access";
  /**
   * Maximum length handed to ScanActionUtils when the users and groups of a row are formatted.
   */
  private static final int MAX_VIEW_LENGTH_USER_GROUP = 70;

  /**
   * Built lazily by getTableModel and set back to null at the start of every render, so each
   * render gets a new model and queries the count again.
   */
  @Nullable private IBasicTableModel tableModel;

  public abstract ScanActionManager getScanActionManager();

  public abstract UserManager getUserManager();

  public abstract GroupManager getGroupManager();

  public abstract PrinterManager getPrinterManager();

  public abstract CloudServicesActivation getCloudServicesActivation();

  @Nullable
  public abstract ScanActionListCmd getScanActionListCmd();

  public abstract void setScanActionListCmd(ScanActionListCmd scanActionListCmd);


  public abstract String getQuickFindScanActionName();

  public abstract void setQuickFindScanActionName(String searchTerm);


  @Override
  public void pageBeginRender(PageEvent event) {
    // always reset
    tableModel = null;

    // When no command is set, an empty one is created so that loadFilter can read it without
    // checking for null.
    if (getScanActionListCmd() == null) {
      reinitialiseScanActionListCmd();
    }

    // The SMTP warning appears only when the server setting is blank and at least one email-type
    // scan action exists.
    if (StringUtils
        .isBlank(getConfigManager().getString("notify.smtp.server"))) {
      final int emailTypeScanActions = getScanActionManager()
          .countScanActions(new ScanActionListFilter(ScanActionTypeEnum.EMAIL_TYPE_SCAN_ACTIONS));
      if (emailTypeScanActions > 0) {
        addWarningMessage(
            getMessages().getMessage("no-smtp-configured-warning"));
      }
    }

    // The two flags differ: "support" means some device type can do integrated scanning, and
    // "enabled" means some device has it switched on. The enabled attribute sets both flags and
    // stops the loop; for example, printer A with a capable type and printer B enabled gives no
    // warning.
    boolean anyRegisteredDeviceSupportIntegratedScanning = false;
    boolean anyRegisteredDeviceEnabledIntegratedScanning = false;
    List<Printer> printers =
        getPrinterManager().findDevices(new PrinterFilter(), null, false, -1,
            -1);
    for (Printer printer : printers) {
      if (printer.getAttributes().getBoolean("ext-device.integrated-scanning.enabled", false)) {
        anyRegisteredDeviceSupportIntegratedScanning = true;
        anyRegisteredDeviceEnabledIntegratedScanning = true;
        break;
      }
      // Once a capable type is found, the type lookup is skipped for later printers, but the loop
      // keeps looking for one that is enabled.
      if (!anyRegisteredDeviceSupportIntegratedScanning) {
        ExtDeviceType extDeviceType =
            ExtDeviceTypes.getType(printer.getDeviceType().getName());
        if (extDeviceType != null
            && extDeviceType.supportsIntegratedScanning()) {
          anyRegisteredDeviceSupportIntegratedScanning = true;
        }
      }
    }
    // Only one of these warnings can appear, and "not supported" takes priority over "not
    // enabled".
    if (!anyRegisteredDeviceSupportIntegratedScanning) {
      addWarningMessage(getMessage("integrated-scanning.not-supported"));
    } else if (!anyRegisteredDeviceEnabledIntegratedScanning) {
      addWarningMessage(getMessage("integrated-scanning.not-enabled"));
    }


    // Shown only when cloud services are not activated and at least one CLOUD-type action exists.
    if (!getCloudServicesActivation().isActivated()) {
      if (hasScanCloudAction()) {
        addWarningMessage(getMessage("papercut-cloud-service.disabled"));
      }
    }

    ScanBinaryService sbs = new ScanBinaryService();
    if (!sbs.isCLAScanActionValid(getScanActionManager())) {
      addWarningMessage(getMessage("error-cla-bin-provider"));
    }
  }
  
  private boolean hasScanCloudAction() {
    ScanActionListFilter filter = new ScanActionListFilter(Collections.singleton(ScanActionTypeEnum.CLOUD));
    return getScanActionManager().countScanActions(filter) > 0;
  }


  /**
   * pageBeginRender adds the warnings again on every render, so clearing them here stops them
   * piling up across renders.
   */
  @Override
  public void endPageRender() {
    super.endPageRender();
    clearWarningMessages();
  }


  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessDevicesSection);
  }

  private void reinitialiseScanActionListCmd() {
    ScanActionListCmd scanActionListCmd = new ScanActionListCmd();
    setScanActionListCmd(scanActionListCmd);
  }

  /**
   * The view-as selection takes priority over the quick-find term: once the hidden view-as text is
   * set, the name filter is replaced. The USER type adds the user's group ids, and any other type
   * treats the id as a group id. With neither input set, the result is an unfiltered
   * ScanActionListFilter. The command must be non-null here.
   */
  private ScanActionListFilter loadFilter() {
    ScanActionListFilter scanActionListFilter = null;
    String searchTerm = getQuickFindScanActionName();
    if (StringUtils.isNotBlank(searchTerm)) {
      scanActionListFilter = new ScanActionListFilter(searchTerm);
    }

    ScanActionListCmd cmd = getScanActionListCmd();

    if (StringUtils.isNotBlank(cmd.getViewAsDataHidden())) {
      if (ScanActionListViewAsTypeEnum.USER.getName().equals(
          cmd.getViewAsType())) {
        User user = getUserManager().getUserById(cmd.getViewAsId());
        List<Long> groupIds =
            user.getGroups().stream().map(Group::getId)
                .collect(Collectors.toList());
        // The filter takes the user's id together with the ids of all their groups.
        scanActionListFilter =
            new ScanActionListFilter(cmd.getViewAsId(), groupIds);
      } else
        scanActionListFilter = new ScanActionListFilter(cmd.getViewAsId());
    }
    return scanActionListFilter == null ? new ScanActionListFilter()
        : scanActionListFilter;
  }

  /**
   * The command is reset first so that an earlier view-as choice cannot override the search term
   * in loadFilter. A term made only of spaces passes isNotEmpty, but loadFilter ignores it, so the
   * lookup then runs with no filter.
   */
  public void doQuickFind(IRequestCycle cycle) {
    reinitialiseScanActionListCmd();
    String searchTerm = getQuickFindScanActionName();
    if (StringUtils.isNotEmpty(searchTerm)) {
      logger.debug("Performing quick filter for: " + searchTerm);
      forwardToScanActionDetails(cycle);
    }
  }

  /**
   * Clears the quick-find term so the two searches never combine. There are three cases: empty
   * visible text resets the command; visible text not yet resolved (hidden text blank) tries to
   * match a user or group; resolved text goes on to the single-match lookup.
   */
  public void doViewAsFind(IRequestCycle cycle) {
    setQuickFindScanActionName("");

    ScanActionListCmd cmd = getScanActionListCmd();
    if (StringUtils.isBlank(cmd.getViewAsData())) {
      reinitialiseScanActionListCmd();
    } else if (StringUtils.isBlank(cmd.getViewAsDataHidden())
        && StringUtils.isNotBlank(cmd.getViewAsData())) {
      // On success the command is filled in, and the page renders the filtered list; no details
      // page opens during this request.
      if (!tryToGuessUserOrGroup(cmd)) {
        addErrorMessage(getMessage("scan-action-not-found"));
      }
    } else
      forwardToScanActionDetails(cycle);
  }

  /**
   * Each query asks for at most two results, which is enough to tell one match from several.
   * Groups are searched first, then users by exact card number, and only then by name. The method
   * returns true only when exactly one user or group matched. Two groups, or one group plus one
   * user, give false.
   */
  private boolean tryToGuessUserOrGroup(ScanActionListCmd cmd) {
    String term = cmd.getViewAsData();
    List<Group> groups = new ArrayList<>();
    List<User> users = new ArrayList<>();

    // Look for matching groups first, then users by card number or name
    groups.addAll(getGroupManager().findGroups(term, null, false, 0, 2));
    if (groups.size() < 2) {
      User exactMatch = getUserManager().getUserByCardNumber(term);
      if (exactMatch != null) {
        users.add(exactMatch);
      } else {
        UserListFilter filter = new UserListFilter();
        // Wildcards in the term are escaped so they match literally, and the term is wrapped in %
        // for a contains match.
        filter.setLikeName("%"
            + UserListFilter
                .escapeLikeWildcards(term) + "%");
        users.addAll(getUserManager()
            .getUserList(filter, 0, 2, null, false));
      }
    }

    // Only populate the ScanActionListCmd if a single match occurs
    if (users.size() + groups.size() < 2) {
      if (!users.isEmpty()) {
        User user = users.get(0);
        String localizedLabel =
            ScanActionListViewAsTypeEnum.USER.getLocalizedName(getLocale());
        // Gives "username - full name", or just the username when the full name is blank.
        String description =
            StringUtils.isBlank(user.getFullName()) ? user.getUserName() : user
                .getUserName()
                + " - " + user.getFullName();
        // This text fills both the visible and the hidden field. A non-blank hidden value is what
        // loadFilter and doViewAsFind take as a resolved selection.
        String displayData = localizedLabel + ": " + description;
        initializeScanActionListCmd(cmd, user.getId(),
            ScanActionListViewAsTypeEnum.USER.getName(), displayData);
        return true;
      } else if (!groups.isEmpty()) {
        Group group = groups.get(0);
        String localizedLabel =
            ScanActionListViewAsTypeEnum.GROUP.getLocalizedName(getLocale());
        String description = group.getDisplayName(getLocale());
        description = StringUtils.isBlank(description) ? "" : description;
        String displayData = localizedLabel + ": " + description;
        initializeScanActionListCmd(cmd, group.getId(),
            ScanActionListViewAsTypeEnum.GROUP.getName(), displayData);
        return true;
      }
    }
    return false;
  }

  private void initializeScanActionListCmd(ScanActionListCmd cmd, long id,
      String name, String data) {
    cmd.setViewAsId(id);
    cmd.setViewAsType(name);
    cmd.setViewAsDataHidden(data);
    cmd.setViewAsData(data);
  }

  /**
   * At most two actions are fetched so that one match can be told from several. Only exactly one
   * match is passed to ScanActionDetails.editScanAction. Both search inputs are then reset so the
   * list is unfiltered next time; with zero or several matches the list stays filtered.
   */
  private void forwardToScanActionDetails(IRequestCycle cycle) {
    List<ScanAction> scanActionList =
        getScanActionManager().findScanActions(loadFilter(), null, false, 0, 2);
    if (scanActionList.size() == 1) {
      ScanAction bestMatch = scanActionList.get(0);
      ScanActionDetails scanActionDetails =
          (ScanActionDetails) cycle.getPage("ScanActionDetails");
      scanActionDetails.editScanAction(bestMatch.getId());
      setQuickFindScanActionName(""); // reset so we get a fresh search next time
      reinitialiseScanActionListCmd(); // reset so we get a fresh search next time
    }
  }


  public IBasicTableModel getTableModel() {
    if (tableModel == null) {
      tableModel = new ScanActionListTableModel();
    }
    return tableModel;
  }

  public String getTableCols() {
    return TABLE_COLS;
  }

  /**
   * An inner class, so every query reads the page's current filter through loadFilter. The row
   * count stays cached until getCurrentPageRows sets it back to -1, and the next getRowCount then
   * queries it again.
   */
  class ScanActionListTableModel implements IBasicTableModel {

    private int scanActionCount = -1;

    @Override
    public int getRowCount() {
      if (scanActionCount < 0) {
        scanActionCount =
            getScanActionManager().countScanActions(loadFilter());
      }
      return scanActionCount;
    }

    @Override
    public Iterator<ScanAction> getCurrentPageRows(int nFirst, int nPageSize,
        @Nullable ITableColumn objSortColumn, boolean bSortOrder) {


      String sortColumn =
          objSortColumn == null ? null : objSortColumn.getColumnName();
      scanActionCount = -1;
      return getScanActionManager().findScanActions(
          loadFilter(), sortColumn, bSortOrder, nFirst,
          nPageSize).iterator();
    }
  }

  public String formatScanActionUsers(ScanAction scanAction) {
    return ScanActionUtils.formatScanActionUsers(scanAction,
        MAX_VIEW_LENGTH_USER_GROUP);
  }

  public String formatScanActionGroups(ScanAction scanAction) {
    return ScanActionUtils.formatScanActionGroups(scanAction,
        MAX_VIEW_LENGTH_USER_GROUP);
  }

  /**
   * True only for a "my" type action that is also a copy action.
   */
  public boolean isUsersHomeFolder(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType())
        && ScanActionTypeEnum.isCopyAction(scanAction.getType());
  }

  public boolean isUsersEmailAddress(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType())
        && ScanActionTypeEnum.isEmailAction(scanAction.getType());
  }

  public boolean isCloudScanAction(ScanAction scanAction) {
    return ScanActionTypeEnum.isCloudAction(scanAction.getType());
  }

  public boolean isFaxScanAction(ScanAction scanAction) {
    return ScanActionTypeEnum.isFaxAction(scanAction.getType());
  }

  public boolean isManualFax(ScanAction scanAction) {
    return ScanActionTypeEnum.FAX_MANUAL == scanAction.getType();
  }

  public boolean isBinScanAction(ScanAction scanAction) {
    return ScanActionTypeEnum.isBinAction(scanAction.getType());
  }

  public boolean isMyTypeAction(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType());
  }

  /**
   * True for any "my" type action or for a manual fax.
   */
  public boolean isFixedStringTargetAction(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType())
        || ScanActionTypeEnum.FAX_MANUAL == scanAction.getType();
  }

  /**
   * Checks run in order (email, copy, cloud, fax, bin), and the first type that matches picks the
   * icon. Document processing counts as available when cloud services are activated or the server
   * mode is ON_PREM. For example, an email action that needs document processing, with cloud off
   * and mode not ON_PREM, gets scanActionDisabled. Other types log an error and return null.
   */
  @Nullable
  public IAsset getScanActionIconAsset(ScanAction scanAction) {
    ScanActionTypeEnum type = scanAction.getType();

    boolean cloudServiceEnabled =
        getCloudServicesActivation().isActivated();
    boolean docProcRequired = scanAction.isDocProcRequired();
    boolean docprocServiceEnabled =
        cloudServiceEnabled
            || DocProcServerMode.readFromConfig(getConfigManager()) == DocProcServerMode.ON_PREM;

    if (ScanActionTypeEnum.isEmailAction(type)) {
      return getAsset(docProcRequired && !docprocServiceEnabled ? "scanActionDisabled"
          : "email");
    }
    if (ScanActionTypeEnum.isCopyAction(type)) {
      return getAsset(docProcRequired && !docprocServiceEnabled ? "scanActionDisabled"
          : "folder");
    }
    if (ScanActionTypeEnum.isCloudAction(type)) {
      return getAsset(cloudServiceEnabled ? "cloud" : "scanActionDisabled");
    }
    if (ScanActionTypeEnum.isFaxAction(type)) {
      return getAsset("fax");
    }
    // A bin action shows the cloud icon only when a binary config is found for its file and cloud
    // services are activated.
    if (ScanActionTypeEnum.isBinAction(type)) {
      ScanBinaryService sbs = new ScanBinaryService();
      ScanBinaryConfig s2bConfig =
          sbs.getScanBinaryConfig(ScanActionUtils.getBinFile(scanAction));

      return getAsset(s2bConfig != null && cloudServiceEnabled ? "cloud"
          : "scanActionDisabled");
    }

    logger.error("Can't find asset. Unexpected scan action type: " + type);
    return null;
  }

  public void selectScanAction(IRequestCycle cycle) {
    // The first service parameter must be the scan action id as a Long, or the cast fails.
    Long id = (Long) cycle.getServiceParameters()[0];
    logger.debug("Selected scan action: " + id);
    ScanActionDetails page =
        (ScanActionDetails) cycle.getPage("ScanActionDetails");
    page.editScanAction(id);
  }

  public void createScanAction(IRequestCycle cycle) {
    logger.debug("Creating new scan action.");
    ScanActionDetails page =
        (ScanActionDetails) cycle.getPage("ScanActionDetails");
    page.newScanAction();
  }

}
