/*
 * Lists devices on an admin page, with filtering, quick find, sorting, paging and license
 * warnings. The filter properties feed loadFilter, which builds a PrinterFilter.
 * DeviceListTableModel loads the matching definitions, drops devices without advanced fax when
 * that filter is set, and pairs each device with its status and deployment status. It then sorts
 * the rows and returns one page of them. pageBeginRender adds license warnings and caches the
 * site-servers flag that showServerName and getDisplayColumnDefinition read. Quick find and
 * selectDevice open DeviceDetails for value loaders and PrinterDetails for every other device.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.DeviceTypeModel;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class DeviceList extends BasePaperCutPage implements PageRenderListener {

  public static final String PAGE_NAME = "DeviceList";

  /**
   * One model per page instance; it holds loaded rows only between a getRowCount call and the next
   * getCurrentPageRows call.
   */
  private final IBasicTableModel _tableModel = new DeviceListTableModel();

  // flag to whether server is in site servers mode or not
  private boolean _isSiteServers;
  @Resource
  private DeviceTypeModel deviceTypeModel;

  // The filter properties

  public abstract ExtDeviceType getFilterDeviceType();

  /**
   * Abstract accessors, so the framework supplies the property storage. A null value means this
   * criterion is unset, and clearFilters sets every filter property back to null.
   */
  public abstract void setFilterDeviceType(@Nullable ExtDeviceType filterType);

  /**
   * loadFilter and getFilterApplied read this type name, not the ExtDeviceType property. A blank
   * name counts as unset.
   */
  public abstract String getFilterDeviceTypeName();

  public abstract void setFilterDeviceTypeName(@Nullable String filterTypeName);

  public abstract PrinterStatusEnum getFilterStatus();

  public abstract void setFilterStatus(@Nullable PrinterStatusEnum filterStatus);

  /**
   * Tri-state: null matches enabled and disabled devices alike, matching the empty option of
   * getYesNoEitherModel.
   */
  public abstract Boolean getFilterPrinterDisabledStatus();

  public abstract void setFilterPrinterDisabledStatus(@Nullable Boolean b);

  public abstract String getFilterLocation();

  public abstract void setFilterLocation(@Nullable String filterLocation);

  public abstract String getFilterPrinterGroup();

  public abstract void setFilterPrinterGroup(@Nullable String filterPrinterGroup);

  /**
   * Taken as is as a lower bound; loadFilter widens only the upper bound to the end of its day.
   */
  public abstract Date getFilterMinLastUsageDate();

  public abstract void setFilterMinLastUsageDate(@Nullable Date date);

  public abstract Date getFilterMaxLastUsageDate();

  public abstract void setFilterMaxLastUsageDate(@Nullable Date date);

  public abstract String getFilterAlternateId();

  public abstract void setFilterAlternateId(@Nullable String value);

  public abstract String getFilterCustomField1();

  public abstract void setFilterCustomField1(@Nullable String text);

  public abstract String getFilterCustomField2();

  public abstract void setFilterCustomField2(@Nullable String text);

  public abstract String getFilterCustomField3();

  public abstract void setFilterCustomField3(@Nullable String text);

  public abstract String getFilterCustomField4();

  public abstract void setFilterCustomField4(@Nullable String text);

  public abstract String getFilterCustomField5();

  public abstract void setFilterCustomField5(@Nullable String text);

  public abstract String getFilterCustomField6();

  public abstract void setFilterCustomField6(@Nullable String text);

  /**
   * Any non-null value, TRUE or FALSE, makes loadFilter require advanced fax. getYesEitherModel
   * offers only null and TRUE.
   */
  public abstract Boolean getFilterAdvancedFax();

  public abstract void setFilterAdvancedFax(@Nullable Boolean advancedFax);

  public abstract ExtDeviceManager getExtDeviceManager();

  public abstract LicenseManager getLicenseManager();

  public abstract ServerManager getServerManager();

  public abstract UserManager getUserManager();

  public abstract PrinterManager getPrinterManager();

  public abstract ScanActionManager getScanActionManager();

  public abstract DeviceDeploymentManager getDeviceDeploymentManager();

  /**
   * The same name drives doQuickFind's direct jump and the name criterion of loadFilter, so the
   * list shows the matches when no single device is found.
   */
  public abstract void setQuickFindName(String searchName);

  public abstract String getQuickFindName();

  public void pageBeginRender(PageEvent event) {
    // Skipped while the request is rewinding, so warnings are added only on a real render.
    if (!event.getRequestCycle().isRewinding()) {
      LicenseManager.License license = getLicenseManager().getLicenceWithoutChecks();
      // A non-null grace expiry means the device count has passed the license. After expiry a hard
      // warning is shown; before it, the days remaining are shown.
      if (license.getGracePeriodDevicesExpiry() != null) {
        if (license.hasGracePeriodDevicesExpired()) {
          String messageKey = license.isSubscriptionMode() ? "entitled-devices-exceeded" : "license-devices-exceeded";
          addWarningMessage(getMessage(messageKey));
        } else {
          addWarningMessage(
              format("license-devices-exceeded-grace-period", license.getGracePeriodDevicesDaysRemaining()));
        }
      }

      // check for fax licensing if there are scan actions that use advanced fax
      if (ScanActionUtils.getNumberOfAdvancedFaxScanActions(getScanActionManager()) > 0) {
        // Defaults to 0 when the entitlement has no extra value. For example, 3 advanced fax
        // devices with a limit of 1 warn that 2 are over.
        int limitAdvancedFaxDevices = license.getAvailableExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), 0);
        int numAdvancedFaxDevices = getExtDeviceManager().findNumberOfAdvancedFaxDevices();
        if (numAdvancedFaxDevices > limitAdvancedFaxDevices) {
          addWarningMessage(format("license-scan-to-fax-advanced-devices-exceeded",
                  numAdvancedFaxDevices - limitAdvancedFaxDevices));
        }
      }
    }

    // get whether we are in site servers mode or not
    _isSiteServers = getServerManager().isSiteServers();
  }

  /**
   * The device id comes from the first service parameter and is cast to Long.
   */
  public void selectDevice(IRequestCycle cycle) {
    Long id = (Long) cycle.getServiceParameters()[0];

    ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(id);
    // Existence is checked before access, so an unknown id reports an error rather than access
    // denied.
    if (def == null) {
      //Popup error message if device not found
      addErrorMessage("No device with id: " + id);
      return;
    }

    if (!getPaperCutVisit().canAccessDevice(id)) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    // Value loaders have their own details page; every other device opens on the summary tab of
    // PrinterDetails.
    if (def.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
      DeviceDetails details = (DeviceDetails) cycle.getPage("DeviceDetails");
      details.showDevice(id);
    } else {
      PrinterDetails page = (PrinterDetails) cycle.getPage("PrinterDetails");
      page.editPrinter(id, PrinterDetails.Tab.SUMMARY);
    }
  }

  /**
   * The built-in admin is the user whose name equals the configured admin name, ignoring case. For
   * that user the flag is a global config value; other users keep it as a user attribute. An
   * unknown user changes nothing.
   */
  public void removeUpsellInfo(IRequestCycle cycle) {
    String loggedInUser = getPaperCutVisit().getUserName();
    boolean isInternalAdminLoggedIn = StringUtils.equalsIgnoreCase(loggedInUser,
      ServerConfig.getInstance().getAdminUserName());
    if (isInternalAdminLoggedIn) {
      getConfigManager().setBoolean("admin.show-highlight-devices-window", false);
    } else {
      User u = getUserManager().getUser(loggedInUser);
      if (u != null) {
        u.getAttributes().setBoolean("close-upsell-window", false);
        getUserManager().saveUser(u);
      }
    }
  }

  /**
   * The prompt is shown only while device integration is off.
   */
  public boolean isDisplayUpsellInfo() {
    if (!getConfigManager().getBoolean("ext-device.integration-enabled")) {
      String loggedInUser = getPaperCutVisit().getUserName();
      boolean isInternalAdminLoggedIn = StringUtils.equalsIgnoreCase(loggedInUser,
        ServerConfig.getInstance().getAdminUserName());
      if (isInternalAdminLoggedIn) {
        return getConfigManager().getBoolean("admin.show-highlight-devices-window");
      } else {
        User u = getUserManager().getUser(loggedInUser);
        // The attribute defaults to true, so a user who never closed the window still sees it. A
        // user who cannot be found sees nothing.
        return u != null && u.getAttributes().getBoolean("close-upsell-window", true);
      }
    }
    return false;
  }

  public void doQuickFind(IRequestCycle cycle) {
    if (StringUtils.isNotBlank(getQuickFindName())) {
      PrinterFilter f = new PrinterFilter(normalizeDeviceName(getQuickFindName()));
      Visit v = (Visit) getPage().getVisit();
      if (v.isAdminLimitAccessToDevices()) {
        // Applies the same device access limit as loadFilter, so quick find cannot reach devices
        // that the list would hide.
        f.setPrinterList(new ArrayList(v.getAdminLimitAccessToDevicesAsSet()));
      }
      // Requests at most two matches, which is enough to tell exactly one from several. With zero
      // or several matches the page stays, and the list shows them through loadFilter.
      List<ExtDeviceDefinition> extDevices = getExtDeviceManager().findExtDeviceDefinitions(f, 0, 2);
      if (extDevices.size() == 1) {
        ExtDeviceDefinition def = extDevices.get(0);
        if (def.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
          DeviceDetails details = (DeviceDetails) cycle.getPage("DeviceDetails");
          details.showDevice(def.getDeviceId());
        } else {
          PrinterDetails deviceDetails = (PrinterDetails) cycle.getPage("PrinterDetails");
          deviceDetails.editPrinter(def.getDeviceId(), PrinterDetails.Tab.SUMMARY);
        }
      }
    }
  }

  /**
   * Drops everything up to and including the first backslash. For example, "srv\printer1" gives
   * "printer1" and "a\b\c" gives "b\c". Null or blank input comes back unchanged.
   */
  public String normalizeDeviceName(String quickFindName) {
    if (StringUtils.isNotBlank(quickFindName)) {
      int slashIndex = quickFindName.indexOf('\\');
      if (slashIndex >= 0) {
        return quickFindName.substring(slashIndex + 1);
      } else {
        return quickFindName;
      }
    }
    return quickFindName;
  }

  public IPropertySelectionModel getDeviceTypeModel() {
    return deviceTypeModel.getDeviceTypeModel();
  }

  public String getDeviceStatusText(ExtDeviceStatus status) {
    // Demo mode replaces real status text with a fixed, unlocalized label.
    if (isDemoMode()) {
      return "Demo Mode";
    }
    return status.getShortDisplayString(getLocale());
  }

  public boolean hasDetailedStatus(ExtDeviceDefinition device, ExtDeviceStatus status) {
    // A device that is disabled indefinitely always has details to show, even when its status has
    // none.
    return device.isIndefinitelyDisabled() || status.hasDetailedStatus();
  }

  public String getDeviceStatusText(ExtDeviceDefinition device, ExtDeviceStatus status) {
    if (isDemoMode()) {
      return "Demo Mode";
    }
    // Unlike the single-argument form, the not-licensed disabled message takes precedence over the
    // live status.
    if (device.isIndefinitelyDisabled()) {
      return getMessage("device-state-disabled-indefinitely-not-licensed");
    } else {
      return status.getShortDisplayString(getLocale());
    }
  }

  public String getStatusDetailsText(ExtDeviceDefinition device, ExtDeviceStatus status) {
    // Builds an HTML list for a status popup. Only the list tags are raw; appendListItem escapes
    // each item, so device names and status text cannot add markup.
    StringBuilder sb = new StringBuilder("<ul>");

    appendListItem(sb, getMessage("deviceName") + ": " + device.getDisplayName());
    if (device.isIndefinitelyDisabled()) {
      appendListItem(sb, getMessage("device-state-disabled-indefinitely"));
    }
    if (!status.isLicensed()) {
      appendListItem(sb, getMessage("device-state-no-entitlement-available"));
    }
    // Uses the single-argument form so the live status is still listed, while the disabled state
    // gets its own item above.
    appendListItem(sb, getMessage("status") + ": " + getDeviceStatusText(status));
    if (!isDemoMode()) {
      if (StringUtils.isNotBlank(status.getStatusDescription())) {
        // Carriage returns are removed and only the first line is kept. For example,
        // "Offline\r\nCheck cable" shows "Offline".
        String desc = status.getStatusDescription().replace("\r", "");
        String[] lines = desc.split("\n");
        appendListItem(sb, getMessage("status-details") + ": " + lines[0]);
      } else {
        // The not-licensed description is used only when the device reports no status description.
        String notLicensedDesc = status.getNotLicensedDescription(getLocale());
        if (StringUtils.isNotBlank(notLicensedDesc)) {
          appendListItem(sb, getMessage("status-details") + ": " + notLicensedDesc);
        }
      }
      if (StringUtils.isNotBlank(status.getErrorDescription())) {
        appendListItem(sb, getMessage("last-error") + ": " + status.getErrorDescription());
      }
    }
    long lastUpdated = status.getStatusUpdateTime();
    // A time of zero or less is treated as never updated, and the item is left out.
    if (lastUpdated > 0) {
      appendListItem(sb, getMessage("last-updated") + ": " + formatDateTime(new Date(lastUpdated)));
    }
    sb.append("</ul>");
    return sb.toString();
  }

  private void appendListItem(StringBuilder sb, String item) {
    sb.append("<li>").append(StringEscapeUtils.escapeHtml(item)).append("</li>");
  }

  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessDevicesSection);
  }

  public IPropertySelectionModel getYesNoEitherModel() {
    // The null value with an empty label means either, so the filter stays unset.
    Boolean[] values = new Boolean[]{null, Boolean.TRUE, Boolean.FALSE};
    String[] labels;
    labels = new String[]{"", Messages.getString(Messages.class, getPage().getLocale(), "yes"),
      Messages.getString(Messages.class, getPage().getLocale(), "no")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getYesEitherModel() {
    Boolean[] values = new Boolean[]{null, Boolean.TRUE};
    String[] labels;
    labels = new String[]{"", Messages.getString(Messages.class, getPage().getLocale(), "yes")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public Boolean isCustomFieldVisible(final int fieldNum) {
    // A custom field is visible only when a non-blank name is configured for that number.
    return StringUtils.isNotBlank(getPrinterManager().getCustomPrinterFieldName(fieldNum));
  }

  public Boolean isCustomPrinterFieldEnable() {
    return getPrinterManager().isCustomPrinterFieldEnable();
  }

  public String getCustomPrinterFieldName(final int fieldNum) {
    return getPrinterManager().getCustomPrinterFieldName(fieldNum);
  }

  /**
   * The quick find name is not cleared here, so a name search stays in force after the filters are
   * reset.
   */
  public void clearFilters(IRequestCycle cycle) {
    setFilterStatus(null);
    setFilterDeviceTypeName(null);
    setFilterDeviceType(null);
    setFilterPrinterDisabledStatus(null);
    setFilterLocation(null);
    setFilterPrinterGroup(null);
    setFilterMinLastUsageDate(null);
    setFilterMaxLastUsageDate(null);
    setFilterAlternateId(null);
    setFilterAdvancedFax(null);

    setFilterCustomField1(null);
    setFilterCustomField2(null);
    setFilterCustomField3(null);
    setFilterCustomField4(null);
    setFilterCustomField5(null);
    setFilterCustomField6(null);
  }

  public boolean getFilterApplied() {
    if (getFilterStatus() != null) return true;
    // The type name counts only when non-blank; the other text filters count when non-null, even
    // if empty.
    if (StringUtils.isNotBlank(getFilterDeviceTypeName())) return true;
    if (getFilterAlternateId() != null) return true;
    if (getFilterPrinterDisabledStatus() != null) return true;
    if (getFilterAdvancedFax() != null) return true;

    if (getFilterLocation() != null) return true;
    if (getFilterPrinterGroup() != null) return true;
    if (getFilterMinLastUsageDate() != null) return true;
    if (getFilterMaxLastUsageDate() != null) return true;

    if (getFilterCustomField1() != null) return true;
    if (getFilterCustomField2() != null) return true;
    if (getFilterCustomField3() != null) return true;
    if (getFilterCustomField4() != null) return true;
    if (getFilterCustomField5() != null) return true;
    if (getFilterCustomField6() != null) return true;

    return false;
  }

  protected PrinterFilter loadFilter() {
    // Builds a fresh filter on each call. The table model and the export both use it, so an export
    // matches what the table shows.
    PrinterFilter f = new PrinterFilter(normalizeDeviceName(getQuickFindName()));

    Visit v = (Visit) getPage().getVisit();
    if (v.isAdminLimitAccessToDevices()) {
      f.setPrinterList(new ArrayList(v.getAdminLimitAccessToDevicesAsSet()));
    }

    if (StringUtils.isNotBlank(getFilterDeviceTypeName())) {
      f.setDeviceType(DeviceType.fromString(getFilterDeviceTypeName()));
    }
    if (getFilterStatus() != null) {
      f.setStatus(getFilterStatus());
    }
    if (getFilterAlternateId() != null) {
      f.setAlternateId(getFilterAlternateId());
    }
    if (getFilterPrinterDisabledStatus() != null) {
      f.setDisabled(getFilterPrinterDisabledStatus());
    }
    if (getFilterLocation() != null) {
      f.setLikeLocation(getFilterLocation());
    }
    if (getFilterPrinterGroup() != null) {
      f.setPrinterGroup(getFilterPrinterGroup());
    }

    if (getFilterMinLastUsageDate() != null) {
      // Specifies devices with any last usage on or after the given date
      f.setMinLastUsageDate(getFilterMinLastUsageDate());
    }
    if (getFilterMaxLastUsageDate() != null) {
      // Specifies devices with any last usage up to and on the given date
      f.setMaxLastUsageDate(DateTimeUtils.getLastSecondOfDay(getFilterMaxLastUsageDate()));
    }

    if (getFilterCustomField1() != null) {
      f.setCustomField1(getFilterCustomField1());
    }
    if (getFilterCustomField2() != null) {
      f.setCustomField2(getFilterCustomField2());
    }
    if (getFilterCustomField3() != null) {
      f.setCustomField3(getFilterCustomField3());
    }
    if (getFilterCustomField4() != null) {
      f.setCustomField4(getFilterCustomField4());
    }
    if (getFilterCustomField5() != null) {
      f.setCustomField5(getFilterCustomField5());
    }
    if (getFilterCustomField6() != null) {
      f.setCustomField6(getFilterCustomField6());
    }

    if (getFilterAdvancedFax() != null) {
      // this is a special attribute filter that takes into account the device
      // manipulation and checks the fax device settings
      f.setWithAttribute("ext-device.scan-to-fax.advanced.enabled", StringDataUtils.booleanToString(true), false);
    }

    return f;
  }

  public String formatFunctionSet(Set<ExtDeviceFunction> functions) {
    String functionText = "";
    // Joins the localized names with ", " in the set's iteration order; an empty set gives "".
    for (ExtDeviceFunction function : functions) {
      functionText += (StringUtils.isBlank(functionText) ? "" : ", ") + function.getLocalizedName(getLocale());
    }

    return functionText;
  }

  /**
   * Each row is an Object[] of the definition, its ExtDeviceStatus and its deployment status; the
   * comparators below rely on indexes 0 and 1.
   */
  protected class DeviceListTableModel implements IBasicTableModel {

    @Nullable
    private List<Object[]> _devices;

    public int getRowCount() {
      // Loads lazily so that the row count and the page rows of one render share a single load.
      if (_devices == null) {
        loadDevices();
      }
      return _devices.size();
    }

    public Iterator getCurrentPageRows(
        int nFirst, int nPageSize, @Nullable ITableColumn objSortColumn, boolean bSortOrder) {
      if (_devices == null) {
        loadDevices();
      }
      List<Object[]> devices = _devices;
      // Clears the cache after taking the rows, so the next request reloads and reflects changes
      // made meanwhile.
      _devices = null;

      // With no sort column, the default comparator below sorts by display name.
      String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();

      Comparator<Object[]> cmp;
      if ("function".equals(sortColumn)) {
        cmp = (o1, o2) -> {
          if (o1 == o2) {
            return 0;
          }
          // Compares the comma-joined function lists, ignoring case.
          return StringUtils.join(((ExtDeviceDefinition) o1[0]).getFunctions(), ',').compareToIgnoreCase(
            StringUtils.join(((ExtDeviceDefinition) o2[0]).getFunctions(), ','));
        };
      } else if ("type".equals(sortColumn)) {
        cmp = (o1, o2) -> {
          if (o1 == o2) {
            return 0;
          }
          return ((ExtDeviceDefinition) o1[0]).getDeviceType().getDisplayName()
            .compareToIgnoreCase(((ExtDeviceDefinition) o2[0]).getDeviceType().getDisplayName());
        };
      } else if ("status".equals(sortColumn)) {
        cmp = (o1, o2) -> {
          if (o1 == o2) {
            return 0;
          }
          return ((ExtDeviceStatus) o1[1]).getShortDisplayString(getLocale())
            .compareToIgnoreCase(((ExtDeviceStatus) o2[1]).getShortDisplayString(getLocale()));
        };
      } else if ("serverName".equals(sortColumn)) {
        cmp = (o1, o2) -> {
          if (o1 == o2) {
            return 0;
          }
          return getServerDisplayName((ExtDeviceDefinition) o1[0])
            .compareToIgnoreCase(getServerDisplayName((ExtDeviceDefinition) o2[0]));
        };
      } else if ("hostname".equals(sortColumn)) {
        cmp = (o1, o2) -> {
          if (o1 == o2) {
            return 0;
          }
          return ((ExtDeviceDefinition) o1[0]).getHostName()
            .compareToIgnoreCase(((ExtDeviceDefinition) o2[0]).getHostName());
        };
      } else {
        cmp = (o1, o2) -> {
          if (o1 == o2) {
            return 0;
          }
          return ((ExtDeviceDefinition) o1[0]).getDisplayName()
            .compareToIgnoreCase(((ExtDeviceDefinition) o2[0]).getDisplayName());
        };
      }

      // A true sort order reverses the ascending comparator.
      if (bSortOrder) {
        cmp = ComparatorUtils.reversedComparator(cmp);
      }

      Collections.sort(devices, cmp);

      // Both ends are clamped to the list size. For example, with 25 rows, nFirst 20 and page size
      // 10 gives rows 20 to 25, and nFirst 30 gives an empty list.
      int fromIndex = Math.min(nFirst, devices.size());
      int toIndex = Math.min(nFirst + nPageSize, devices.size());
      return devices.subList(fromIndex, toIndex).iterator();
    }

    private boolean faxFilter(PrinterFilter filter, ExtDeviceDefinition def) {
      // Applies only when the filter carries the advanced fax attribute set by loadFilter. In that
      // case only device types that report ADVANCED_FAX under the current config pass; any other
      // filter lets every device through.
      if ("ext-device.scan-to-fax.advanced.enabled".equals(filter.getWithAttribName()) && StringDataUtils.booleanToString(true)
        .equals(filter.getWithAttribValue())) {
        return def.getDeviceType().supportsScanToFax(getConfigManager()) == ExtDeviceType.FaxSupport.ADVANCED_FAX;
      }

      // does not apply to filter
      return true;
    }

    private void loadDevices() {
      // Read once per load and passed to each status lookup.
      boolean showSiteServerStatus = getConfigManager().getBoolean("display.device-list.show-site-server-status");
      PrinterFilter filter = loadFilter();
      // Passes -1 for both paging arguments and pages in memory in getCurrentPageRows. Each device
      // costs one status lookup and one deployment lookup.
      _devices = getExtDeviceManager().findExtDeviceDefinitions(filter, -1, -1)
        .stream()
        .filter(def -> faxFilter(filter, def))
        .map(def -> new Object[]{
          def,
          getExtDeviceManager().getDeviceStatus(def.getDeviceId(), showSiteServerStatus, def.getSiteServerUuid(), def.getDeviceType()),
          getDeviceDeploymentManager().getDeviceDeploymentStatus(def.getDeviceId())
        })
        .collect(Collectors.toList());
    }
  }

  public DataParams getExportDataParams() {
    // Takes the sort order from the table component named "table" and the filter from loadFilter,
    // so the export follows the current view.
    DataParams params = getReportSortDataParamsFromTable();

    Table table = (Table) getComponent("table");
    params.getSortParams(table);

    PrinterFilter filter = loadFilter();
    params.setParam("filter", filter);

    return params;
  }

  public IBasicTableModel getTableModel() {
    return _tableModel;
  }

  public void copyPrinterSettings(IRequestCycle cycle) {
    PrinterCopySettings page = (PrinterCopySettings) cycle.getPage("PrinterCopySettings");
    // Opens the copy-settings page in its "ExtDevices" mode.
    page.showPage("ExtDevices");
  }

  /**
   * @return whether server is in multi server topology
   */
  public boolean isSiteServers() {
    // Holds the value cached by the last pageBeginRender; it is false until that has run.
    return _isSiteServers;
  }

  /**
   * @return {@code true} if we are in site servers mode and config to show server name in device list page is turned on, {@code false} otherwise
   */
  public boolean showServerName() {
    return isSiteServers()
      && getConfigManager().getBoolean("display.device-list.show-site-servers");
  }


  /**
   * Get display column definition / order for the device list table
   */
  public String getDisplayColumnDefinition() {
    // Example: with site servers and the config on, this gives "deviceName, function, type,
    // serverName, hostname, status"; otherwise serverName is left out. The names match the sort
    // branches in the table model.
    return "deviceName, function, type, " + (showServerName() ? "serverName, " : "") + "hostname, status";
  }

  /**
   * Gets the server display name for the server hosting the device
   * @param device
   * @return the server display name for the server hosting the device or "Primary Server" if the server hosting the device cannot be found
   */
  public String getServerDisplayName(ExtDeviceDefinition device) {
    Server server = null;
    String uuid = device.getSiteServerUuid();
    // A null UUID, or one the server manager cannot find, falls back to the localized
    // primary-server label.
    if (uuid != null) {
      server = getServerManager().getServerByUuid(uuid);
    }
    return server != null ? server.getDisplayName() : getMessage("primary-server");
  }
}
