/*
 * Serves a Tapestry page that lists scan actions in a paged table, filtered by a quick-find name
 * or by a "view as" user or group. At the start of each render, pageBeginRender drops the cached
 * table model, makes sure a ScanActionListCmd exists, and queues warnings about the SMTP setup,
 * integrated scanning, cloud activation and the binary provider. The quick-find and view-as
 * listeners update that command and, when exactly one action matches, open it on
 * ScanActionDetails. The inner table model rebuilds its filter on every call through loadFilter.
 * Warnings are cleared in endPageRender.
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
import biz.brarorex.pcng.service.LicenseUtils;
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

public abstract class ScanActionList
    extends BasePaperCutPage
    implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(ScanActionList.class);

  public static final String PAGE_NAME = "ScanActionList";

  /**
   * In Tapestry's table column syntax a leading ! marks a column as not sortable, so label is the
   * only column whose name can reach getCurrentPageRows as a sort key.
   */
  private static final String TABLE_COLS = "label, !target, !docProc, !access";

  /**
   * Passed as the length limit to both ScanActionUtils formatters used for the users and groups
   * columns.
   */
  private static final int MAX_VIEW_LENGTH_USER_GROUP = 70;

  /**
   * Built lazily by getTableModel and reset to null in pageBeginRender, so each render gets a
   * fresh row count.
   */
  @Nullable
  private IBasicTableModel tableModel;

  public abstract ScanActionManager getScanActionManager();

  public abstract UserManager getUserManager();

  public abstract GroupManager getGroupManager();

  public abstract PrinterManager getPrinterManager();

  public abstract CloudServicesActivation getCloudServicesActivation();

  @Nullable
  public abstract ScanActionListCmd getScanActionListCmd();

  public abstract void setScanActionListCmd(ScanActionListCmd value);

  public abstract String getQuickFindScanActionName();

  public abstract void setQuickFindScanActionName(String value);

  public void pageBeginRender(final PageEvent event) {
    // Dropping the cached model forces the next getTableModel call to build a new one, which
    // counts rows again.
    tableModel = null;

    // The command is a page property that can be null on a first visit; loadFilter dereferences it
    // without a check, so an empty one must exist first.
    if (getScanActionListCmd() == null) {
      reinitialiseScanActionListCmd();
    }

    // This warns only when the SMTP server setting is blank and at least one email-type scan
    // action exists.
    if (StringUtils.isBlank(getConfigManager().getString("notify.smtp.server"))) {
      int emailTypeScanActions =
          getScanActionManager().countScanActions(
              new ScanActionListFilter(ScanActionTypeEnum.EMAIL_TYPE_SCAN_ACTIONS));
      if (emailTypeScanActions > 0) {
        this.addWarningMessage(getMessages().getMessage("no-smtp-configured-warning"));
      }
    }

    // "Support" means some device's type reports integrated scanning; "enabled" means some device
    // has the integrated-scanning attribute set, which also counts as support.
    boolean anyRegisteredDeviceSupportIntegratedScanning = false;
    boolean anyRegisteredDeviceEnabledIntegratedScanning = false;

    // Loads every device with an empty filter, no sort column and -1 for both paging arguments, so
    // the checks below see the whole set.
    final List<Printer> printers = getPrinterManager().findDevices(
        new PrinterFilter(),
        null,
        false,
        -1,
        -1
    );

    for (final Printer printer : printers) {
      // One device with the attribute enabled settles both flags, and neither warning below can
      // then apply, so the loop stops.
      if (printer.getAttributes().getBoolean("ext-device.integrated-scanning.enabled", false)) {
        anyRegisteredDeviceSupportIntegratedScanning = true;
        anyRegisteredDeviceEnabledIntegratedScanning = true;
        break;
      }
      // Once one device type is known to support integrated scanning, the type lookup is skipped
      // for the remaining devices.
      if (!anyRegisteredDeviceSupportIntegratedScanning) {
        ExtDeviceType extDeviceType = ExtDeviceTypes.getType(printer.getDeviceType().getName());

        if (extDeviceType != null && extDeviceType.supportsIntegratedScanning()) {
          anyRegisteredDeviceSupportIntegratedScanning = true;
        }
      }
    }

    // Example: two devices whose type supports integrated scanning but neither has the attribute
    // set give support=true and enabled=false, so only the not-enabled warning is added.
    if (!anyRegisteredDeviceSupportIntegratedScanning) {
      this.addWarningMessage(getMessage("integrated-scanning.not-supported"));
    } else if (!anyRegisteredDeviceEnabledIntegratedScanning) {
      this.addWarningMessage(getMessage("integrated-scanning.not-enabled"));
    }

    // The cloud warning needs both conditions: cloud services are not activated, and at least one
    // CLOUD-type action exists.
    if (!getCloudServicesActivation().isActivated() && hasScanCloudAction()) {
      this.addWarningMessage(getMessage("papercut-cloud-service.disabled"));
    }

    ScanBinaryService sbs = new ScanBinaryService();
    if (!sbs.isCLAScanActionValid(getScanActionManager())) {
      addWarningMessage(getMessage("error-cla-bin-provider"));
    }
  }

  /**
   * Counts only actions whose type is CLOUD. Any count above zero means at least one exists.
   */
  private boolean hasScanCloudAction() {
    ScanActionListFilter filter =
        new ScanActionListFilter(Collections.singleton(ScanActionTypeEnum.CLOUD));
    return getScanActionManager().countScanActions(filter) > 0;
  }

  @Override
  public void endPageRender() {
    super.endPageRender();
    // Warnings queued during pageBeginRender are cleared after the page is rendered, so they do
    // not carry over into the next render.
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
   * Filter precedence is: a resolved view-as selection, then a non-blank quick-find term, then an
   * unfiltered filter. Example: term "pdf" plus view-as user 5 in groups 7 and 9 gives filter(5,
   * [7, 9]), and the term is ignored.
   */
  private ScanActionListFilter loadFilter() {

    ScanActionListFilter scanActionListFilter = null;

    @Nullable final String searchTerm = getQuickFindScanActionName();
    if (StringUtils.isNotBlank(searchTerm)) {
      scanActionListFilter = new ScanActionListFilter(searchTerm);
    }

    ScanActionListCmd cmd = getScanActionListCmd();

    // Non-blank hidden data means a user or group has already been resolved into viewAsId, as
    // initializeScanActionListCmd does.
    if (StringUtils.isNotBlank(cmd.getViewAsDataHidden())) {
      if (ScanActionListViewAsTypeEnum.USER.getName().equals(cmd.getViewAsType())) {
        final User user = getUserManager().getUserById(cmd.getViewAsId());
        // For a user, the filter also carries the ids of the user's groups, so actions granted
        // through group membership are included.
        final List<Long> groupIds =
            user.getGroups().stream().map(Group::getId).collect(Collectors.toList());
        scanActionListFilter = new ScanActionListFilter(cmd.getViewAsId(), groupIds);
      } else {
        scanActionListFilter = new ScanActionListFilter(cmd.getViewAsId());
      }
    }

    if (scanActionListFilter == null) {
      scanActionListFilter = new ScanActionListFilter();
    }

    return scanActionListFilter;
  }

  /**
   * Any view-as selection is discarded first, so the quick-find term is the only criterion. A
   * non-empty term that matches exactly one action opens that action.
   */
  public void doQuickFind(IRequestCycle cycle) {
    reinitialiseScanActionListCmd();

    @Nullable final String searchTerm = getQuickFindScanActionName();
    if (StringUtils.isNotEmpty(searchTerm)) {
      logger.debug("Performing quick filter for: {}", searchTerm);
      forwardToScanActionDetails(cycle);
    }
  }

  public void doViewAsFind(IRequestCycle cycle) {
    setQuickFindScanActionName("");
    ScanActionListCmd cmd = getScanActionListCmd();

    // The view-as text has three cases: cleared text resets the selection; typed but unresolved
    // text is resolved by tryToGuessUserOrGroup; text that is already resolved opens the single
    // matching action, if there is one.
    if (StringUtils.isBlank(cmd.getViewAsData())) {
      reinitialiseScanActionListCmd();
    } else if (StringUtils.isBlank(cmd.getViewAsDataHidden())
        && StringUtils.isNotBlank(cmd.getViewAsData())) {
      if (!tryToGuessUserOrGroup(cmd)) {
        // This is reached when the term matches nothing or matches more than one user or group.
        this.addErrorMessage(getMessage("scan-action-not-found"));
      }
    } else {
      forwardToScanActionDetails(cycle);
    }
  }

  /**
   * Succeeds only when the term identifies exactly one user or group in total. Example: one
   * matching group plus one matching user totals 2, so it fails; no group and one user gives that
   * user.
   */
  private boolean tryToGuessUserOrGroup(ScanActionListCmd cmd) {
    String term = cmd.getViewAsData();

    List<User> users = new ArrayList<>();
    // At most 2 groups are fetched; 2 is enough to know the term is ambiguous.
    List<Group> groups = new ArrayList<>(getGroupManager().findGroups(
        term,
        null,
        false,
        0,
        2
    ));

    // try to guess user only if we have at most one group
    if (groups.size() < 2) {
      // do exact match first - cards etc.
      final User exactMatch = getUserManager().getUserByCardNumber(term);
      // A card-number match wins outright, and the name search is then skipped.
      if (exactMatch != null) {
        users.add(exactMatch);
      } else {
        UserListFilter filter = new UserListFilter();
        // Wildcards in the term are escaped so characters such as % match literally, and the
        // surrounding % turns it into a contains-match. At most 2 users are fetched, for the same
        // ambiguity test.
        filter.setLikeName("%" + UserListFilter.escapeLikeWildcards(term) + "%");

        users.addAll(getUserManager().getUserList(
            filter,
            0,
            2,
            null,
            false
        ));
      }
    }

    // Fewer than 2 in total means at most one list is non-empty, so the user and group branches
    // below cannot both apply.
    if (users.size() + groups.size() < 2) {

      String data;
      String localizedLabel;
      if (!users.isEmpty()) {
        User user = users.getFirst();
        localizedLabel = ScanActionListViewAsTypeEnum.USER.getLocalizedName(getLocale());
        // Example: user "jsmith" with full name "John Smith" becomes "jsmith - John Smith", then
        // gets the localized USER label and ": " in front.
        data = StringUtils.isBlank(user.getFullName())
               ? user.getUserName()
               : user.getUserName() + " - " + user.getFullName();
        data = localizedLabel + ": " + data;

        initializeScanActionListCmd(
            cmd,
            user.getId(),
            ScanActionListViewAsTypeEnum.USER.getName(),
            data
        );

        return true;
      } else if (!groups.isEmpty()) {
        Group group = groups.getFirst();
        localizedLabel = ScanActionListViewAsTypeEnum.GROUP.getLocalizedName(getLocale());
        data = group.getDisplayName(this.getLocale());
        // A blank display name becomes empty text, so the label reads as the group label followed
        // by ": ".
        data = StringUtils.isBlank(data) ? "" : data;
        data = localizedLabel + ": " + data;

        initializeScanActionListCmd(
            cmd,
            group.getId(),
            ScanActionListViewAsTypeEnum.GROUP.getName(),
            data
        );

        return true;
      }
    }

    return false;
  }

  /**
   * Visible and hidden data are set to the same text. A later doViewAsFind then takes its
   * forwarding branch, and loadFilter applies the view-as filter.
   */
  private void initializeScanActionListCmd(ScanActionListCmd cmd, long id, String name,
      String data) {
    cmd.setViewAsId(id);
    cmd.setViewAsType(name);
    cmd.setViewAsDataHidden(data);
    cmd.setViewAsData(data);

  }

  private void forwardToScanActionDetails(IRequestCycle cycle) {
    // Fetching at most 2 rows is enough to tell a unique match apart from several.
    List<ScanAction> scanActionList =
        getScanActionManager().findScanActions(loadFilter(), null, false, 0, 2);
    if (scanActionList.size() == 1) {
      ScanAction bestMatch = scanActionList.getFirst();

      ScanActionDetails scanActionDetails =
          (ScanActionDetails) cycle.getPage("ScanActionDetails");
      // On a unique match, its id goes to the details page, and the list state is reset so the
      // list is unfiltered afterwards. With zero or several matches nothing changes.
      scanActionDetails.editScanAction(bestMatch.getId());

      setQuickFindScanActionName("");
      reinitialiseScanActionListCmd();
    }
  }

  /**
   * One model per render, because pageBeginRender nulls the field.
   */
  public IBasicTableModel getTableModel() {
    if (tableModel == null) {
      tableModel = new ScanActionListTableModel();
    }
    return tableModel;
  }

  public String getTableCols() {
    return TABLE_COLS;
  }

  class ScanActionListTableModel
      implements IBasicTableModel {

    /**
     * -1 means "not counted yet"; getRowCount caches the first count it computes.
     */
    private int scanActionCount = -1;

    @Override
    public int getRowCount() {
      if (scanActionCount < 0) {
        scanActionCount = getScanActionManager().countScanActions(loadFilter());
      }
      return scanActionCount;
    }

    public Iterator<ScanAction> getCurrentPageRows(int nFirst, int nPageSize,
        @Nullable ITableColumn objSortColumn, boolean bSortOrder) {

      // With no sort column chosen, null is passed to findScanActions.
      String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
      // The cached count is reset here, so the next getRowCount call queries again with the
      // current filter.
      scanActionCount = -1;

      return getScanActionManager().findScanActions(
          loadFilter(),
          sortColumn,
          bSortOrder,
          nFirst,
          nPageSize
      ).iterator();
    }
  }

  public String formatDocProcStatus(ScanAction scanAction) {
    // Shows "on" when the action itself requires document processing or either global deskew or
    // despeckle setting is on; it shows "off" only when all three are off.
    boolean isDocProcAction = scanAction.isDocProcRequired();

    boolean isDocProcGlobal = getConfigManager().getBoolean("system.scan.docproc.deskew")
        || getConfigManager().getBoolean("system.scan.docproc.despeckle");

    return (!isDocProcAction && !isDocProcGlobal
           ? getMessages().getMessage("docProcOff")
           : getMessages().getMessage("docProcOn"));
  }

  public String formatScanActionUsers(ScanAction scanAction) {
    return ScanActionUtils.formatScanActionUsers(scanAction, MAX_VIEW_LENGTH_USER_GROUP);
  }

  public String formatScanActionGroups(ScanAction scanAction) {
    return ScanActionUtils.formatScanActionGroups(scanAction, MAX_VIEW_LENGTH_USER_GROUP);
  }

  public boolean isUsersHomeFolder(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType())
        && ScanActionTypeEnum.isCopyAction(scanAction.getType());
  }

  public boolean isUsersEmailAddress(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType())
        && ScanActionTypeEnum.isEmailAction(scanAction.getType());
  }

  public boolean isCloudScanAction(final ScanAction scanAction) {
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
   * A target counts as a fixed string for "my"-type actions and for manual fax, and for no other
   * type.
   */
  public boolean isFixedStringTargetAction(ScanAction scanAction) {
    return ScanActionTypeEnum.isMyTypeAction(scanAction.getType())
        || ScanActionTypeEnum.FAX_MANUAL == scanAction.getType();
  }

  private boolean isCloudScanActionLicensed() {
    return LicenseUtils.isLicenseEligibleForCloudServices(
        LicenseUtils.getLicenceWithoutChecks(getConfigManager()));
  }

  private boolean isCloudDocProcLicensed() {
    return LicenseUtils.isLicenseEligibleForCloudDocProc(
        LicenseUtils.getLicenceWithoutChecks(getConfigManager()));
  }

  /**
   * Example: cloud activated, docproc required but unavailable gives false, whatever the licence
   * says; cloud activated and docproc not required returns the licence result.
   */
  private boolean isScanToCloudEnabled(
      boolean docProcRequired,
      boolean docProcEnabled,
      boolean cloudServiceEnabled,
      boolean cloudActionLicensed
  ) {
    if (!cloudServiceEnabled) {
      return false;
    }

    if (docProcRequired && !docProcEnabled) {
      // The scan to cloud requires docproc to be enabled, but it isn't
      return false;
    }

    return cloudActionLicensed;
  }

  @Nullable
  public IAsset getScanActionIconAsset(ScanAction scanAction) {
    ScanActionTypeEnum type = scanAction.getType();
    boolean cloudServiceEnabled = getCloudServicesActivation().isActivated();
    boolean docProcRequired = scanAction.isDocProcRequired();

    // Document processing is treated as available when cloud services are activated and the
    // licence allows cloud docproc, or when the configured docproc server mode is ON_PREM.
    boolean docprocServiceEnabled = (cloudServiceEnabled && isCloudDocProcLicensed()) ||
                                    DocProcServerMode.ON_PREM.equals(DocProcServerMode.readFromConfig(
                                        getConfigManager()));

    // Email and copy actions show the disabled icon only when they need document processing and it
    // is unavailable.
    if (ScanActionTypeEnum.isEmailAction(type)) {
      return getAsset(docProcRequired && !docprocServiceEnabled
                      ? "scanActionDisabled"
                      : "email");
    }

    if (ScanActionTypeEnum.isCopyAction(type)) {
      return getAsset(docProcRequired && !docprocServiceEnabled
                      ? "scanActionDisabled"
                      : "folder");
    }

    if (ScanActionTypeEnum.isCloudAction(type)) {
      return getAsset(
          isScanToCloudEnabled(
              docProcRequired,
              docprocServiceEnabled,
              cloudServiceEnabled,
              isCloudScanActionLicensed()
          )
          ? "cloud"
          : "scanActionDisabled"
      );
    }

    if (ScanActionTypeEnum.isFaxAction(type)) {
      return getAsset("fax");
    }

    // A binary action shows the cloud icon only when a config is found for its bin file and cloud
    // services are activated.
    if (ScanActionTypeEnum.isBinAction(type)) {
      ScanBinaryService sbs = new ScanBinaryService();
      ScanBinaryConfig s2bConfig = sbs.getScanBinaryConfig(ScanActionUtils.getBinFile(scanAction));

      return getAsset(s2bConfig != null && cloudServiceEnabled ? "cloud" : "scanActionDisabled");
    }

    // Types that fall through every check give null, so no icon asset is returned.
    logger.error("Can't find asset. Unexpected scan action type: {}", type);
    return null;
  }

  public void selectScanAction(IRequestCycle cycle) {
    // The first service parameter is expected to be the selected action's id as a Long.
    final Long id = (Long) cycle.getServiceParameters()[0];
    logger.debug("Selected scan action: {}", id);

    ScanActionDetails page = (ScanActionDetails) cycle.getPage("ScanActionDetails");
    page.editScanAction(id.longValue());
  }

  public void createScanAction(IRequestCycle cycle) {
    logger.debug("Creating new scan action.");

    ScanActionDetails page = (ScanActionDetails) cycle.getPage("ScanActionDetails");
    page.newScanAction();
  }
}
