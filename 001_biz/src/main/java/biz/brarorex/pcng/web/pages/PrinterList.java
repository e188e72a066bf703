/*
 * Backs the admin printer list page. It offers a quick-find box that jumps straight to a single
 * match, a set of optional list filters held in abstract page properties, row actions that open
 * the printer details page on a chosen tab, and a bulk reset of print counts. loadFilter turns the
 * quick-find name, the admin's printer access limit and each non-null filter property into one
 * PrinterFilter. The inner table model, the row count and the export parameters all reuse that
 * filter. The table model fetches one page of printers at a time, drops its cached row count on
 * each fetch, and records queue counts only for the printers on that page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IEngine;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Page listing printers, with quick find and list filters.
 */
public abstract class PrinterList extends BasePaperCutPage
{
  protected static final Logger logger = LoggerFactory.getLogger(PrinterList.class);

  public static final String PAGE_NAME = "PrinterList";

  // Printers list context information
  @Nullable
  private PrinterTableModel tableModel;

  @Autowired
  private ApplicationLogManager applicationLogManager;

  @Autowired
  private PrinterManager printerManager;

  public abstract String getQuickFindName();

  public abstract void setQuickFindName(String _name);

  /* storage locations for list filters */
  @Nullable
  public abstract PrinterStatusEnum getFilterStatus();

  public abstract void setFilterStatus(@Nullable PrinterStatusEnum _status);

  @Nullable
  public abstract String getFilterServerName();

  public abstract void setFilterServerName(@Nullable String _serverName);

  @Nullable
  public abstract Boolean getFilterPrinterDisabledStatus();

  public abstract void setFilterPrinterDisabledStatus(@Nullable Boolean _printerDisabledStatus);

  @Nullable
  public abstract String getFilterLocation();

  public abstract void setFilterLocation(@Nullable String _location);

  @Nullable
  public abstract String getFilterPrinterGroup();

  public abstract void setFilterPrinterGroup(@Nullable String _printerGroup);

  @Nullable
  public abstract Boolean getFilterPublishedToGcp();

  public abstract void setFilterPublishedToGcp(@Nullable Boolean _publishedToGcp);

  @Nullable
  public abstract Date getFilterMinLastUsageDate();

  public abstract void setFilterMinLastUsageDate(@Nullable Date _minLastUsageDate);

  @Nullable
  public abstract Date getFilterMaxLastUsageDate();

  public abstract void setFilterMaxLastUsageDate(@Nullable Date _maxLastUsageDate);

  @Nullable
  public abstract String getFilterAlternateId();

  public abstract void setFilterAlternateId(@Nullable String _alternateId);

  @Nullable
  public abstract String getFilterCustomField1();

  public abstract void setFilterCustomField1(@Nullable String _customField1);

  @Nullable
  public abstract String getFilterCustomField2();

  public abstract void setFilterCustomField2(@Nullable String _customField2);

  @Nullable
  public abstract String getFilterCustomField3();

  public abstract void setFilterCustomField3(@Nullable String _customField3);

  @Nullable
  public abstract String getFilterCustomField4();

  public abstract void setFilterCustomField4(@Nullable String _customField4);

  @Nullable
  public abstract String getFilterCustomField5();

  public abstract void setFilterCustomField5(@Nullable String _customField5);

  @Nullable
  public abstract String getFilterCustomField6();

  public abstract void setFilterCustomField6(@Nullable String _customField6);

  @Nullable
  public abstract Boolean getFilterEmailPrintingEnabled();

  public abstract void setFilterEmailPrintingEnabled(@Nullable Boolean _emailPrintingEnabled);

  @Override
  public void attach(final IEngine _engine)
  {
    super.attach(_engine);
  }

  @Override
  public AccessRightList getPageAccessRights()
  {
    return new AccessRightList(AccessRight.CanAccessPrintersSection);
  }

  /**
   * Asks PrinterManager for at most two matches, which is enough to tell one match from several,
   * and opens that printer's summary tab only when exactly one comes back. With no match or
   * several it does nothing more, and because loadFilter seeds its filter with the same quick-find
   * name, the list then narrows to those matches. A blank name is ignored.
   */
  public void doQuickFind(@Nonnull
  final IRequestCycle _cycle)
  {

    String name = getQuickFindName();

    if (StringUtils.isNotBlank(name))
    {
      PrinterFilter f = new PrinterFilter(name);

      // Value loaders are left out, and the admin's printer access list is applied as in
      // loadFilter, so the search covers the same printers the list does.
      f.setExcludeValueLoaders(true);
      if (getPaperCutVisit().isAdminLimitAccessToPrinters())
      {
        f.setPrinterList(new ArrayList<Long>(getPaperCutVisit().getAdminLimitAccessToPrintersAsSet()));
      }
      List<Printer> printers = printerManager.findPrinters(f, null, true, 0, 2);

      if (printers.size() == 1)
      {
        Printer p = printers.getFirst();
        PrinterDetails printerDetails = (PrinterDetails) _cycle.getPage("PrinterDetails");

        printerDetails.editPrinter(p.getId(), PrinterDetails.Tab.SUMMARY);
      }
    }
  }

  /**
   * Values and labels pair by position: null with an empty label means no filter, followed by yes
   * and no in the page locale.
   */
  public IPropertySelectionModel getYesNoEitherModel()
  {

    Boolean[] values =
    { null, Boolean.TRUE, Boolean.FALSE };

    String[] labels =
    { "", Messages.getString(Messages.class, getPage().getLocale(), "yes"), Messages.getString(Messages.class, getPage().getLocale(), "no") };

    return new ValueAndLabelSelectionModel(values, labels);
  }

  /**
   * Sets every filter property back to null, the state that loadFilter and getFilterApplied treat
   * as unfiltered; the quick-find name is left as it is.
   */
  public void clearFilters(IRequestCycle _cycle)
  {
    setFilterStatus(null);
    setFilterServerName(null);
    setFilterPrinterDisabledStatus(null);
    setFilterLocation(null);
    setFilterPrinterGroup(null);
    setFilterPublishedToGcp(null);
    setFilterMinLastUsageDate(null);
    setFilterMaxLastUsageDate(null);
    setFilterAlternateId(null);
    setFilterCustomField1(null);
    setFilterCustomField2(null);
    setFilterCustomField3(null);
    setFilterCustomField4(null);
    setFilterCustomField5(null);
    setFilterCustomField6(null);
    setFilterEmailPrintingEnabled(null);
  }

  /**
   * Returns true as soon as one filter property is non-null. The email-printing filter counts only
   * while email printing is enabled, matching loadFilter, which ignores it otherwise; for example,
   * a stored value of true with the feature off gives false here when nothing else is set.
   */
  public boolean getFilterApplied()
  {

    if (getFilterStatus() != null)
    {
      return true;
    }
    if (getFilterServerName() != null)
    {
      return true;
    }
    if (getFilterPrinterDisabledStatus() != null)
    {
      return true;
    }
    if (getFilterLocation() != null)
    {
      return true;
    }
    if (getFilterPrinterGroup() != null)
    {
      return true;
    }
    if (getFilterAlternateId() != null)
    {
      return true;
    }
    if (getFilterMinLastUsageDate() != null)
    {
      return true;
    }
    if (getFilterMaxLastUsageDate() != null)
    {
      return true;
    }
    if (getFilterCustomField1() != null)
    {
      return true;
    }
    if (getFilterCustomField2() != null)
    {
      return true;
    }
    if (getFilterCustomField3() != null)
    {
      return true;
    }
    if (getFilterCustomField4() != null)
    {
      return true;
    }
    if (getFilterCustomField5() != null)
    {
      return true;
    }
    if (getFilterCustomField6() != null)
    {
      return true;
    }
    return (getFilterEmailPrintingEnabled() != null && isEmailPrintingEnabled());
  }

  /**
   * Load printers filter as defined by the storage locations for list filters
   */
  protected PrinterFilter loadFilter()
  {
    // Built fresh on each call from the current property values, so the row count, each page fetch
    // and the export all use the filter as it stands; the quick-find name goes in even when blank.
    PrinterFilter f = new PrinterFilter(getQuickFindName());

    // Apply any printer ACL filters.
    Visit v = (Visit) getPage().getVisit();
    if (v.isAdminLimitAccessToPrinters())
    {
      // The access set is copied into a new list; when the admin has no printer limit, the filter
      // gets no printer list at all.
      List<Long> accessiblePrinterIds = new ArrayList<Long>(v.getAdminLimitAccessToPrintersAsSet());
      f.setPrinterList(accessiblePrinterIds);
    }

    if (getFilterStatus() != null)
    {
      f.setStatus(getFilterStatus());
    }
    if (getFilterServerName() != null)
    {
      f.setServerName(getFilterServerName());
    }
    if (getFilterAlternateId() != null)
    {
      f.setAlternateId(getFilterAlternateId());
    }
    if (getFilterPrinterDisabledStatus() != null)
    {
      f.setDisabled(getFilterPrinterDisabledStatus());
    }
    if (getFilterLocation() != null)
    {
      f.setLikeLocation(getFilterLocation());
    }
    if (getFilterPrinterGroup() != null)
    {
      f.setPrinterGroup(getFilterPrinterGroup());
    }
    if (getFilterMinLastUsageDate() != null)
    {
      // The minimum last-usage date is passed on as entered. The maximum is moved to the last
      // second of the chosen day.
      f.setMinLastUsageDate(getFilterMinLastUsageDate());
    }
    if (getFilterMaxLastUsageDate() != null)
    {
      // Moving the upper bound to the day's last second keeps usage from later in the chosen day
      // inside the range, rather than cutting the range off at the time the entered date carries.
      f.setMaxLastUsageDate(DateTimeUtils.getLastSecondOfDay(getFilterMaxLastUsageDate()));
    }
    if (getFilterCustomField1() != null)
    {
      f.setCustomField1(getFilterCustomField1());
    }
    if (getFilterCustomField2() != null)
    {
      f.setCustomField2(getFilterCustomField2());
    }
    if (getFilterCustomField3() != null)
    {
      f.setCustomField3(getFilterCustomField3());
    }
    if (getFilterCustomField4() != null)
    {
      f.setCustomField4(getFilterCustomField4());
    }
    if (getFilterCustomField5() != null)
    {
      f.setCustomField5(getFilterCustomField5());
    }
    if (getFilterCustomField6() != null)
    {
      f.setCustomField6(getFilterCustomField6());
    }

    // Applied only while email printing is enabled; the chosen yes or no is passed on as whether
    // the email-printing.email attribute must have a value.
    if (getFilterEmailPrintingEnabled() != null && isEmailPrintingEnabled())
    { //NOSONAR
      f.setAttribHasValue("email-printing.email", getFilterEmailPrintingEnabled());
    }

    return f;
  }

  /**
   * The leading null entry lets the status drop-down offer "no status filter".
   */
  public IPropertySelectionModel getStatusModel()
  {
    List<PrinterStatusEnum> statuses = new ArrayList<PrinterStatusEnum>();
    statuses.add(null);
    statuses.addAll(PrinterStatusEnum.getEnumList());

    return new LocalizedEnumPropertySelectionModel(statuses, getLocale());
  }

  public boolean isDeviceIntegrationEnabled()
  {
    return getConfigManager().getBoolean(
      "ext-device.integration-enabled");
  }

  /**
   * A custom field number counts as visible only when a non-blank name is configured for it.
   */
  public Boolean isCustomFieldVisible(int fieldNum)
  {
    return StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(fieldNum));
  }

  public Boolean isCustomPrinterFieldEnable()
  {
    return printerManager.isCustomPrinterFieldEnable();
  }

  public String getCustomPrinterFieldName(int fieldNum)
  {
    return printerManager.getCustomPrinterFieldName(fieldNum);
  }

  /**
   * Each of these row actions opens the details page on a fixed tab, and all of them go through
   * selectPrinter(IRequestCycle, Tab) and its access check.
   */
  public void selectPrinter(IRequestCycle _cycle)
  {
    selectPrinter(_cycle, PrinterDetails.Tab.SUMMARY);
  }

  public void selectPrinterCost(IRequestCycle _cycle)
  {
    selectPrinter(_cycle, PrinterDetails.Tab.CHARGING);
  }

  public void selectPrinterFilters(IRequestCycle _cycle)
  {
    selectPrinter(_cycle, PrinterDetails.Tab.FILTERS);
  }

  public void selectPrinterLogs(IRequestCycle _cycle)
  {
    selectPrinter(_cycle, PrinterDetails.Tab.JOB_LOG);
  }

  /**
   * Adds the sizes of the two lists the printer returns; for example, two conversions and one
   * filter give the filters-enabled message with 3, and a total of zero gives filters-none.
   */
  public String getFiltersEnabledText(Printer _printer)
  {
    List<PrintEventFilter> conversions = _printer.getPrintEventConversions(true, false);
    List<PrintEventFilter> filters = _printer.getPrintEventFilters(true);

    int totalEnabled = conversions.size() + filters.size();

    return (totalEnabled > 0) ? format("filters-enabled", String.valueOf(totalEnabled)) : getMessage("filters-none");
  }

  /**
   * Picks the icon from whether the printer is disabled right now.
   */
  public IAsset getPrinterIcon(Printer printer)
  {
    if (printer.isCurrentlyDisabled())
    {
      return getAsset("printerDisabled");
    }
    else
    {
      return getAsset("printerSmall");
    }
  }

  /**
   * The tooltip is empty for a printer not marked disabled. Otherwise it reads "indefinitely" when
   * there is no end date, or shows the formatted end date and time.
   */
  public String getPrinterIconTitle(Printer printer)
  {
    if (!printer.isDisabled())
    {
      return "";
    }
    return printer.getDisabledUntil() == null
        ? getMessages().getMessage("disabled-indefinitely")
        : getMessages().format("disabled-until", formatDateTime(printer.getDisabledUntil()));
  }

  /**
   * Reads the count cached for the current page; printers without direct queues, or not on that
   * page, show 0.
   */
  public String getPrinterQueueCount(Printer printer)
  {
    return String.valueOf(getTableModel().getPrintQueueCount(printer));
  }

  /**
   * Uses the plural message only above one; for example, 3 gives printer-with-multiple-queues,
   * while both 1 and 0 give printer-with-queue.
   */
  public String getPrinterQueueCountTitle(Printer printer)
  {
    int printQueueCount = getTableModel().getPrintQueueCount(printer);
    return getMessages().format(printQueueCount > 1
        ? "printer-with-multiple-queues"
        : "printer-with-queue", Integer.valueOf(printQueueCount));
  }

  /**
   * Returns an empty title when the printer has no email address, otherwise the address set inside
   * the localised title.
   */
  public String getPrinterEmailIconTitle(Printer printer)
  {
    String email = printer.getEmail().orElse("");
    if (!email.isEmpty())
    {
      email = getMessages().format("email-printing-enabled-icon-title", email);
    }
    return email;
  }

  /**
   * Works the same way for the guest address: empty when the printer has none.
   */
  public String getGuestPrinterEmailIconTitle(Printer printer)
  {
    String guestEmail = printer.getGuestEmail().orElse("");
    if (!guestEmail.isEmpty())
    {
      guestEmail = getMessages().format("guest-email-printing-enabled", guestEmail);
    }
    return guestEmail;
  }

  /**
   * The first service parameter must be the printer id as a Long. When the admin's printer access
   * is limited and the id falls outside that set, a warning is shown and the list stays; for
   * example, with access limited to ids 3 and 7, a request for 5 is refused while 7 opens the
   * given tab.
   */
  public void selectPrinter(IRequestCycle _cycle, PrinterDetails.Tab activeTab)
  {
    Long id = (Long) _cycle.getServiceParameters()[0];

    if (getPaperCutVisit().isAdminLimitAccessToPrinters()
      && !getPaperCutVisit().getAdminLimitAccessToPrintersAsSet().contains(id))
    {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(_cycle));
    }
    else
    {
      PrinterDetails page = (PrinterDetails) _cycle.getPage("PrinterDetails");
      page.editPrinter(id, activeTab);
    }
  }

  /**
   * Needs either the edit-printers or the edit-devices right. An admin with a printer access limit
   * resets only the ids they can reach: the union of the printer set and the device set for the
   * rights they hold. Otherwise every printer is reset through PrinterManager. Both success paths
   * show a status message and write an application log entry with the user name.
   */
  public void resetAllCounts(IRequestCycle _cycle)
  {
    // Check for the correct access rights
    AccessRightList rights = getPaperCutVisit().getAccessRights();
    if (!rights.hasAnyAccessRight(new AccessRightList(AccessRight.CanEditPrinters, AccessRight.CanEditDevices)))
    {
      logger.debug("Admin denied access to reset counts on all printers");
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(_cycle));

    }
    else if (getPaperCutVisit().isAdminLimitAccessToPrinters())
    {
      logger.debug("Resetting counts on ACL limited set of printers");
      Set<Long> limitPrinterIds = new HashSet<>();
      if (rights.hasAccessRight(AccessRight.CanEditPrinters))
      {
        // A null set counts as empty, so a missing printer or device set adds nothing instead of
        // failing.
        limitPrinterIds.addAll(Optional.ofNullable(getPaperCutVisit().getAdminLimitAccessToPrintersAsSet())
            .orElse(Collections.emptySet()));
      }
      if (rights.hasAccessRight(AccessRight.CanEditDevices))
      {
        limitPrinterIds.addAll(Optional.ofNullable(getPaperCutVisit().getAdminLimitAccessToDevicesAsSet())
            .orElse(Collections.emptySet()));
      }
      resetStatistics(limitPrinterIds);
      // The reported count is the number of ids requested, including any that resetStatistics
      // skips because no printer has that id.
      addStatusMessage(getMessages().format("reset-limit-success", String.valueOf(limitPrinterIds.size())));
      applicationLogManager.logInfo(
        this.getClass(),
        "PrinterList.reset-limit-printers",
          new String[]
            {String.valueOf(limitPrinterIds.size()), getLoggedInUserName()});
    }
    else
    {
      logger.debug("Resetting counts on all printers");
      // Reset the counts
      printerManager.resetCountsOnAllPrinters(getLoggedInUserName());
      // Give the user more info
      addStatusMessage(getMessages().getMessage("reset-all-success"));
      applicationLogManager.logInfo(this.getClass(), "PrinterList.reset-all-printers", new String[]
        {getLoggedInUserName()});
    }
  }

  /**
   * Resets each id's own statistics and, for a printer with direct print queues, the statistics of
   * each queue's unwrapped printer too, all under the visit's user name. Ids with no printer are
   * skipped.
   */
  void resetStatistics(final Set<Long> limitPrinterIds)
  {
    final String currentUserName = getPaperCutVisit().getUserName();
    for (Long id : limitPrinterIds)
    {
      Printer p = printerManager.getPrinterById(id);
      if (p != null)
      {
        p.getPrintStatistics().resetAllCounts(currentUserName);
        if (p.hasDirectPrintQueues())
        {
          printerManager.getQueues(id).stream()
                        .map(PrintQueue::unwrap)
                        .map(Printer::getPrintStatistics)
                        .forEach(s -> s.resetAllCounts(currentUserName));
        }
      }
    }
  }

  /**
   * A helper method that obtains the logged-in user name.
   *
   * @return the user name.
   **/
  String getLoggedInUserName()
  {
    // Throws IllegalStateException through Guava Preconditions when the visit has no user name.
    String userName = ((Visit) getVisit()).getUserName();
    Preconditions.checkState(userName != null, "No user logged in");
    return userName;
  }

  public void copyPrinterSettings(IRequestCycle _cycle)
  {
    PrinterCopySettings page = (PrinterCopySettings) _cycle.getPage("PrinterCopySettings");
    page.showPage("printers");
  }

  /**
   * Created on first use and then kept for this page instance, so the row count and queue counts
   * cached inside it are shared across the calls of one render.
   */
  public PrinterTableModel getTableModel()
  {
    if (tableModel == null)
    {
      tableModel = new PrinterTableModel();
    }

    return tableModel;
  }

  public String getPrinterPageCost(Printer printer)
  {
    return printer.getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
  }

  /**
   * Combines the table's current sort, which requires a component with id "table", with
   * loadFilter's result, so an export follows the same order and filter the list shows.
   */
  public DataParams getExportDataParams()
  {
    DataParams params = getReportSortDataParamsFromTable();
    params.getSortParams((Table) getComponent("table"));
    params.setParam("filter", loadFilter());

    return params;
  }

  public boolean isEmailPrintingEnabled()
  {
    return getConfigManager().getBoolean("email-printing.enabled");
  }

  public boolean isWebPrintEnabled()
  {
    return getConfigManager().getBoolean("user.web-print.enable");
  }

  /**
   * Table model used for displaying the list of printers.
   */
  protected class PrinterTableModel implements IBasicTableModel
  {
    /**
     * Row count.
     */
    private int rowCount = -1;

    /**
     * Queue counts for the printers on the page last fetched; each getCurrentPageRows replaces
     * this map rather than merging into it.
     */
    private Map<Printer, Integer> parentPrinterToPrintQueueCount = new HashMap<>();

    /**
     * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getRowCount()
     */
    @Override
    public int getRowCount()
    {
      // -1 means no count is cached, so the first call after a fetch asks PrinterManager to count
      // using a fresh filter.
      if (rowCount < 0)
      {
        rowCount = printerManager.countPrinters(loadFilter());
      }

      return rowCount;
    }

    /**
     * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getCurrentPageRows(int, int, ITableColumn, boolean)
     */
    public Iterator<Printer> getCurrentPageRows(
        int _firstRow,
        int _pageSize,
        @Nullable ITableColumn _sortColumn,
        boolean _sortOrder)
    {
      // Clearing the cached count here makes the next getRowCount recount, so filter changes since
      // the last page show up in paging.
      rowCount = -1;

      // With no sort column, a null name is passed to findPrinters.
      String sortColumnName = (_sortColumn == null ? null : _sortColumn.getColumnName());

      List<Printer> printers = printerManager.findPrinters(
          loadFilter(),
          sortColumnName,
          _sortOrder,
          _firstRow,
          _pageSize);
      parentPrinterToPrintQueueCount = createParentPrinterToPrintQueueCount(printers);
      return printers.iterator();
    }

    private Map<Printer, Integer> createParentPrinterToPrintQueueCount(
        final List<Printer> printers)
    {
      // Only printers with direct queues get an entry. Each entry costs one count query over the
      // printers whose parent is that printer, with child printers included.
      return printers.stream()
                     .filter(Printer::hasDirectPrintQueues)
                     .collect(Collectors.toMap(printer -> printer, printer -> {
                       PrinterFilter printerFilter = new PrinterFilter();
                       printerFilter.setParentPrinterId(Optional.of(printer.getId()));
                       printerFilter.setIncludeChildPrinters(true);
                       return printerManager.countPrinters(printerFilter);
                     }));
    }

    public int getPrintQueueCount(Printer printer)
    {
      return parentPrinterToPrintQueueCount.getOrDefault(printer, 0);
    }

  }
}
