/*
 * Renders a filterable, sortable table of print job logs inside an Apache Tapestry page,
 * optionally limited to one user, account or printer passed in as component parameters. The
 * abstract filter properties hold the form state, and loadFilter turns them into a
 * PrinterUsageLogFilter. The inner table model, thumbnail paging, report generation and report
 * data parameters all read that filter, so each view shows the same selection. Listener methods
 * switch views, page thumbnails, start refunds, edits and hardware check adjustments, and usually
 * read a log or entity id from the first service parameter. The other helpers build selection
 * models, column lists and HTML or JavaScript snippets for each row.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.HardwareCheck;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.util.DomainUtils;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportGroupEnum;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportTypeEnum;
import biz.brarorex.pcng.reports.ReportUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.AccountDetails;
import biz.brarorex.pcng.web.pages.PrintLogEdit;
import biz.brarorex.pcng.web.pages.PrintLogRefund;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.pages.UserRefundRequest;
import biz.brarorex.pcng.web.services.ReportService;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.TapestryMessageSelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Print job log component.
 */
public abstract class PrintLogs extends BaseComponent {

    private static final Log logger = LogFactory.getLog(PrintLogs.class);
    /**
     * One model per component instance. It calls back into this component for the filter and the
     * services, and caches its row count between calls, so it is read through getTableModel rather
     * than rebuilt on each request.
     */
    private final PrintLogTableModel _tableModel = new PrintLogTableModel();

    /***************************
     * Tapestry Parameters
     */

    @CheckForNull
    public abstract User getOnlyOnUser();

    /**
     * When true, loadFilter refuses to build a filter unless getOnlyOnUser supplies a user, and
     * throws IllegalAccessError instead of falling back to logs for every user.
     */
    public abstract boolean isRequiresOnlyOnUser();

    /**
     * When set, loadFilter limits the logs to this one account by wrapping it in a single-element
     * associated-accounts list.
     */
    @CheckForNull
    public abstract Account getOnlyAssociatedAccount();

    /**
     * When set, the logs are limited to this printer and getDisplayColumnDefinition drops the
     * printer column. If the printer is an external device, isDisplayArchiveControls also returns
     * false.
     */
    @CheckForNull
    public abstract Printer getOnlyOnPrinter();

    /*****************************
     * Form parameters
     */

    // Date filter
    @CheckForNull
    public abstract Date getFilterMinDate();

    /**
     * Only the day matters: loadFilter truncates the time, so the range starts at the beginning of
     * the chosen day.
     */
    public abstract void setFilterMinDate(@Nullable Date minDate);

    @CheckForNull
    public abstract Date getFilterMaxDate();

    /**
     * loadFilter moves this to the last second of the chosen day, so a max date equal to the min
     * date still covers that whole day.
     */
    public abstract void setFilterMaxDate(@Nullable Date maxDate);

    @CheckForNull
    public abstract String getFilterGroupName();

    /**
     * Values come from getGroupListModel, where the all-users group is an empty string. loadFilter
     * treats that as blank, so choosing it applies no group filter.
     */
    public abstract void setFilterGroupName(@Nullable String groupName);

    // Invoice filter
    @CheckForNull
    public abstract String getFilterInvoiced();

    /**
     * Holds an option key from getInvoicedModel. "invoiced" asks for invoiced logs only, any other
     * non-blank key asks for the rest, and blank or null means no invoice filter.
     */
    public abstract void setFilterInvoiced(@Nullable String invoiced);

    @CheckForNull
    public abstract String getFilterComment();

    /**
     * loadFilter wraps this in % wildcards, so it matches anywhere inside the comment.
     */
    public abstract void setFilterComment(@Nullable String comment);

    @CheckForNull
    public abstract String getFilterUserName();

    /**
     * Passed to setLikeUser as typed, without the % wildcards that document name, client machine
     * and comment get.
     */
    public abstract void setFilterUserName(@Nullable String userName);

    @CheckForNull
    public abstract String getFilterServerName();

    public abstract void setFilterServerName(@Nullable String serverName);

    @CheckForNull
    public abstract String getFilterPrinterName();

    public abstract void setFilterPrinterName(@Nullable String printerName);

    @CheckForNull
    public abstract String getFilterPrinterGroupName();

    /**
     * A non-blank value is passed to setPrinterGroup as it stands. It counts as an applied filter
     * in getFilterApplied and is cleared by clearFilter.
     */
    public abstract void setFilterPrinterGroupName(@Nullable String printerGroupName);

    @CheckForNull
    public abstract String getFilterDocumentName();

    @CheckForNull
    public abstract String getFilterDuplex();

    /**
     * Holds a key from getDuplexModel. "duplex" filters for duplex jobs, any other non-blank key
     * such as "simplex" for non-duplex jobs, and blank means either.
     */
    public abstract void setFilterDuplex(@Nullable String duplex);

    @CheckForNull
    public abstract String getFilterGrayscale();

    /**
     * Holds a key from getGrayscaleModel. "grayscale" gives true, any other non-blank key gives
     * false, and blank leaves the filter off.
     */
    public abstract void setFilterGrayscale(@Nullable String grayscale);

    @CheckForNull
    public abstract PaperSizeEnum getFilterPaperSize();

    /**
     * Null means any paper size. getPaperSizeModel offers null as its first, blank-labelled entry.
     */
    public abstract void setFilterPaperSize(@Nullable PaperSizeEnum paperSize);

    /**
     * loadFilter wraps this in % wildcards. For example, "report" becomes "%report%" and matches
     * any document name containing it.
     */
    public abstract void setFilterDocumentName(@Nullable String documentName);

    @CheckForNull
    public abstract String getFilterClientMachine();

    /**
     * Wrapped in % wildcards like the document name, so part of a machine name is enough.
     */
    public abstract void setFilterClientMachine(@Nullable String clientMachine);

    @CheckForNull
    public abstract String getFilterPaperStatus();

    /**
     * Holds a key from getPaperStatusModel. Null or "paper-status-deselected" leaves the
     * produced-paper filter off, "produced-paper" asks for jobs with paper, and any other key asks
     * for jobs without paper.
     */
    public abstract void setFilterPaperStatus(@Nullable String paperStatus);

    @CheckForNull
    public abstract String getFilterCancelled();

    /**
     * Same scheme as paper status. Null or "cancelled-deselected" means either, "cancelled" means
     * cancelled only, and any other key means not cancelled.
     */
    public abstract void setFilterCancelled(@Nullable String cancelled);

    @CheckForNull
    public abstract Boolean getFilterDenied();

    /**
     * Tri-state. loadFilter inverts a set value into the allowed flag, so TRUE asks for
     * allowed=false, and null leaves allowed unset.
     */
    public abstract void setFilterDenied(@Nullable Boolean denied);

    @CheckForNull
    public abstract PrintDeniedReasonEnum getFilterDeniedReason();

    /**
     * Passed to the filter as it is, so null clears any denied-reason restriction.
     */
    public abstract void setFilterDeniedReason(@Nullable PrintDeniedReasonEnum deniedReason);

    @CheckForNull
    public abstract PersonalOrSharedEnum getFilterAllocatedAccountType();

    /**
     * Null means any account type. A set value becomes the filter's associated-with type.
     */
    public abstract void setFilterAllocatedAccountType(@Nullable PersonalOrSharedEnum allocatedAccountType);

    // Filter by print job type
    @CheckForNull
    public abstract PrintJobType getFilterJobType();

    /**
     * loadFilter and getFilterApplied both ignore this unless external device integration is
     * enabled in the config.
     */
    public abstract void setFilterJobType(@Nullable PrintJobType jobType);

    @CheckForNull
    public abstract Integer getFilterMaxPages();

    /**
     * If both page bounds are set, loadFilter puts the larger value here and the smaller into min,
     * whichever field the user typed them in.
     */
    public abstract void setFilterMaxPages(@Nullable Integer maxPages);

    @CheckForNull
    public abstract Boolean getFilterWebPrint();

    /**
     * Three meanings in loadFilter. TRUE filters by protocol for web print jobs only, FALSE
     * filters by protocol with a null protocol, and null turns protocol filtering off.
     */
    public abstract void setFilterWebPrint(@Nullable Boolean webPrint);

    @CheckForNull
    public abstract Integer getFilterMinPages();

    /**
     * Paired with the max pages value. Either bound may be set on its own.
     */
    public abstract void setFilterMinPages(@Nullable Integer minPages);

    @CheckForNull
    public abstract RefundStatusEnum getFilterRefundStatus();

    /**
     * A set status replaces the refunded flag in the filter. loadFilter clears refunded in both
     * branches, so only the status narrows the results.
     */
    public abstract void setFilterRefundStatus(@Nullable RefundStatusEnum refundStatus);

    @CheckForNull
    public abstract String getFilterSignature();

    /**
     * A non-blank value is passed to setSignature unchanged. getSignatureInfoText shows the stored
     * signature per row.
     */
    public abstract void setFilterSignature(@Nullable String signature);

    @CheckForNull
    public abstract String getFilterJobID();

    /**
     * A non-blank value is passed to setJobID unchanged. It is independent of isShowJobID, which
     * only controls whether the ID is displayed.
     */
    public abstract void setFilterJobID(@Nullable String jobId);

    /**
     * Read by generateReport. Together with getReportGroup it selects the report through
     * getPrintReportId.
     */
    public abstract ReportTypeEnum getReportType();

    /**
     * The choices shown come from getReportGroups, which leaves out NOTHING and
     * SHARED_ACCOUNT_AND_PARENT_ACCOUNT, groupings for which getPrintReportId has no print logs
     * report.
     */
    public abstract ReportGroupEnum getReportGroup();

    /**
     * Passed straight to ReportService as the export format of the generated report.
     */
    public abstract ReportExportType getReportFormat();

    // -- Job List View -- //
    public abstract String getJobListView();

    /**
     * The values this code sets and tests are "HYBRID", which adds the thumbnail column when
     * archiving is on, and "DETAILS". prepareForRender sets it on each non-rewinding render, and
     * viewSubmit persists it.
     */
    public abstract void setJobListView(String jobListView);

    public abstract int getThumbsPageNum();

    /**
     * The page number is 1-based. getCurrentPageRowsThumbnails turns it into a start index of
     * (page - 1) times the records per page.
     */
    public abstract void setThumbsPageNum(int pageNum);

    /**********************
     * Services
     */
    public abstract ArchiveManager getArchiveManager();

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract GroupManager getGroupManager();

    public abstract PrintEventOperationsManager getPrintEventOperationsManager();

    public abstract TransactionHelper getTransactionHelper();

    public abstract UsageLogManager getUsageLogManager();

    public abstract UserManager getUserManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    /*********************************
     * Rendering and Table Model *
     *********************************/
    @Override
    protected void prepareForRender(IRequestCycle cycle) {
        // The base class prepares first. The view is then chosen only on a real render, not while
        // the cycle rewinds to process a submitted form, so a submitted view choice is read rather
        // than reset here.
        super.prepareForRender(cycle);

        if (!cycle.isRewinding()) {
            String jobListView;
            // Only admins allowed to see archive controls get a choice of view. Everyone else gets
            // the plain details list.
            if (isDisplayArchiveControls()) {
                jobListView = ((Visit) getPage().getVisit()).getJobListViewPreference();
                // Blank covers null, empty and whitespace-only preferences, so a visit with no
                // saved preference starts in the hybrid view.
                if (StringUtils.isBlank(jobListView)) {
                    // This is the default view if nothing else
                    jobListView = "HYBRID";
                }
            } else {
                jobListView = "DETAILS";
            }

            setJobListView(jobListView);
        }
    }

    /**
     * Called when the view option changes.
     */
    public void viewSubmit(IRequestCycle cycle) {
        // Listener for the view selector. By this point the form has already written the chosen
        // view into getJobListView.
        final String jobListView = this.getJobListView();
        logger.debug("Changing job list view to: " + jobListView);

        final Visit visit = (Visit) this.getPage().getVisit();

        // Note: This exists on the local visit object only
        visit.setJobListViewPreference(jobListView);

        // Now update the user properties,
        // or in the case of the built-in admin the config setting
        final String userName = visit.getUserName();
        // The built-in admin's preference is kept as a global config setting. Other users keep it
        // in their own user attributes. If getUser finds no user, only the visit keeps the choice.
        if (getAuthenticationManager().isBuiltInAdminUser(userName)) {
            // We change the built-in admin view option
            getConfigManager().setString(
                "archiving.built-in-admin-default-print-logs-view", jobListView);
        } else {
            // Looks the user up again by the visit's user name, the same name read into userName
            // above.
            final User user = getUserManager().getUser(((Visit) this.getPage().getVisit()).getUserName());
            if (user != null) {
                user.getAttributes().setString("job-list.view-preference", jobListView);
            }
        }
    }


    /**
     * Clamps to at least 1, then to at most the page count. For example, page 1 stays 1, and page
     * 5 with 3 pages gives 3.
     */
    public int getThumbsPrevPageNum() {
        int prevPageNum = Math.max(getThumbsPageNum() - 1, 1);
        prevPageNum = Math.min(prevPageNum, getThumbsNumPages());
        return prevPageNum;
    }

    public void thumbsPrevPage(IRequestCycle cycle) {
        // The page the link was rendered for arrives as the first service parameter and is stored
        // first, so the step is taken from the page the user was looking at.
        Integer currentPage = (Integer) cycle.getServiceParameters()[0];
        setThumbsPageNum(currentPage);

        setThumbsPageNum(getThumbsPrevPageNum());
    }

    /**
     * Clamps at the last page, so page 3 of 3 stays 3. getThumbsNumPages returns at least 1, so
     * the result is at least 1 for a current page of 0 or more.
     */
    public int getThumbsNextPageNum() {
        int nextPageNum = Math.min(getThumbsPageNum() + 1, getThumbsNumPages());
        return nextPageNum;
    }

    public void thumbsNextPage(IRequestCycle cycle) {
        // Same pattern as thumbsPrevPage: the rendered page number is stored before the next page
        // number is computed from it.
        Integer currentPage = (Integer) cycle.getServiceParameters()[0];
        setThumbsPageNum(currentPage);

        setThumbsPageNum(getThumbsNextPageNum());
    }

    /**
     * Rounds up. For example, 45 rows at 20 per page gives ceil(2.25) = 3 pages, and 0 rows gives
     * 0, which is raised to 1 so there is still a page to show.
     */
    public int getThumbsNumPages() {
        // Based on the number of job logs returned and the number we display per page...
        final int rowCount = getTableModel().getRowCount();
        final int recordsPerPage = getPaperCutPage().getRecordsPerPage();
        final int numPages = (int) Math.ceil(rowCount / (double) recordsPerPage);
        return Math.max(1, numPages);
    }



    /**
     * Returns the single model created with the component, so its row count cache is shared by the
     * table and the thumbnail paging.
     */
    public PrintLogTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * The array has one slot per group, filled in list order. StringPropertySelectionModel uses
     * each string as both value and label, so the value submitted is the display name itself.
     */
    public IPropertySelectionModel getGroupListModel() {
        List<Group> groupList = getGroupManager().getAllGroups();
        String[] groups = new String[groupList.size()];
        int i = 0;
        for (Group group : groupList) {
            // The all-users group becomes the empty entry, which loadFilter treats as no group
            // filter instead of filtering by that group's name.
            if (group.isAllUsersGroup()) {
                groups[i++] = "";
            } else {
                // Names are localized for the page, and the chosen localized name is what
                // setGroupName receives.
                groups[i++] = group.getDisplayName(getPage().getLocale());
            }
        }
        IPropertySelectionModel model = new org.apache.tapestry.form.StringPropertySelectionModel(groups);
        return model;
    }

    public List<ReportGroupEnum> getReportGroups() {
        // Works on a copy, so the removals below do not change the list returned by getEnumList.
        List<ReportGroupEnum> enumList = new ArrayList<ReportGroupEnum>(ReportGroupEnum.getEnumList());
        enumList.remove(ReportGroupEnum.NOTHING);
        enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_PARENT_ACCOUNT); // We don't show this one

        // The groupings offered depend on the page name. UserDetails loses the user and group
        // groupings and SHARED_ACCOUNT_AND_USER, PrinterDetails loses the printer groupings, and
        // AccountDetails loses the shared-account groupings.
        if (getPage().getPageName().equals("UserDetails")) {
            enumList.remove(ReportGroupEnum.GROUP);
            enumList.remove(ReportGroupEnum.GROUP_AND_USER);
            enumList.remove(ReportGroupEnum.GROUP_AND_PRINTER);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_USER);
            enumList.remove(ReportGroupEnum.USER);
        } else if (getPage().getPageName().equals("PrinterDetails")) {
            enumList.remove(ReportGroupEnum.GROUP_AND_PRINTER);
            enumList.remove(ReportGroupEnum.PRINTER);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_PRINTER);
        } else if (getPage().getPageName().equals("AccountDetails")) {
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_PRINTER);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_USER);
        }

        return enumList;
    }

    /***************************************
     ** Table generation methods
     ***************************************/

    public void generateReport(IRequestCycle cycle) {
        // The selectable groups and types map to report ids in getPrintReportId. getReportGroups
        // already hides the two groups that have no mapping.
        final ReportID id = getPrintReportId(getReportGroup(), getReportType());
        // The live table component supplies its current sort column and order, so the report sorts
        // like the table on screen.
        final Table table = (Table) getComponent("table");
        final PrinterUsageLogFilter filter = loadFilter();
        // The report's date range uses the filter's adjusted dates: the start of the min day and
        // the last second of the max day.
        final DataParams dataParams = new DataParams(filter.getMinDate(), filter.getMaxDate());
        dataParams.setParam("filter", filter);
        dataParams.getSortParams(table);
        // Caps the report at the row limit from the config manager.
        dataParams.setMaxRows(ReportUtils.getMaxRows(getConfigManager()));
        // Run the report
        ReportService.redirectAndRunReport(id, dataParams, null, getReportFormat(), getPage().getLocale(), ((Visit) getPage().getVisit()).getUserName(), false, cycle);
    }


    // Clears all filter settings of the print log list
    public void clearFilter(IRequestCycle cycle) {
        // Resets every form filter to null. The user, account and printer component parameters are
        // not touched, so a restricted view stays restricted. A new filter property needs matching
        // code here, in getFilterApplied and in loadFilter.
        setFilterMinDate(null);
        setFilterMaxDate(null);
        setFilterGroupName(null);
        setFilterUserName(null);
        setFilterServerName(null);
        setFilterPrinterName(null);
        setFilterDocumentName(null);
        setFilterClientMachine(null);
        setFilterDuplex(null);
        setFilterGrayscale(null);
        setFilterPaperStatus(null);
        setFilterCancelled(null);
        setFilterDenied(null);
        setFilterDeniedReason(null);
        setFilterInvoiced(null);
        setFilterComment(null);
        setFilterPaperSize(null);
        setFilterAllocatedAccountType(null);
        setFilterJobType(null);
        setFilterMaxPages(null);
        setFilterMinPages(null);
        setFilterRefundStatus(null);
        setFilterWebPrint(null);
        setFilterPrinterGroupName(null);
        setFilterSignature(null);
        setFilterJobID(null);
    }

    public IPropertySelectionModel getDuplexModel() {
        // The keys are what loadFilter compares against. The empty first key means no filter,
        // because loadFilter skips blank values.
        return new TapestryMessageSelectionModel(new String[]{"", "duplex", "simplex"}, getMessages());
    }

    /**
     * Accepts and ignores the model, because the getter builds a new one on every call.
     */
    public void setDuplexModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getGrayscaleModel() {
        // Same layout as the duplex model. The empty first key means no filter, and "grayscale" is
        // the one key loadFilter maps to true.
        return new TapestryMessageSelectionModel(new String[]{"", "grayscale", "not-grayscale"},
                getMessages());
    }

    public void setGrayscaleModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getInvoicedModel() {
        // Same layout. "invoiced" gives invoicedOnly=true, "not-invoiced" gives false, and the
        // empty key is skipped.
        return new TapestryMessageSelectionModel(new String[]{"", "invoiced", "not-invoiced"},
                getMessages());
    }

    public void setInvoicedModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getPaperStatusModel() {
        // Unlike the duplex model, the "no filter" choice has its own key here, which loadFilter
        // checks for explicitly together with null.
        return new TapestryMessageSelectionModel(new String[]{"paper-status-deselected", "produced-paper",
                "not-produced-paper"}, getMessages());
    }

    public void setPaperStatusModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getCancelledModel() {
        // Like the paper status model, the first key is an explicit deselected marker, which
        // loadFilter treats the same as null.
        return new TapestryMessageSelectionModel(new String[]{"cancelled-deselected", "cancelled",
                "not-cancelled"}, getMessages());
    }

    public void setCancelledModel(IPropertySelectionModel model) {
    }

    /**
     * Empty setter, with no matching getter in this class.
     */
    public void setRefundedModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getYesNoEitherModel() {
        // Null comes first as the "either" choice. That suits the Boolean filters, because
        // loadFilter reads their null as no filter.
        final Boolean[] values = new Boolean[]{
                null,
                Boolean.TRUE,
                Boolean.FALSE
        };

        // Labels line up with the values by index: blank for null, then the localized yes and no.
        final String[] labels = new String[]{
                "",
                Messages.getString(Messages.class, getPage().getLocale(), "yes", new String[0]),
                Messages.getString(Messages.class, getPage().getLocale(), "no", new String[0])
        };
        return new ValueAndLabelSelectionModel(values, labels);
    }

    public IPropertySelectionModel getPaperSizeModel() {
        // Null goes in at index 0 ahead of every enum value, so the first choice means any paper
        // size.
        final List<PaperSizeEnum> paperSizes = new ArrayList<PaperSizeEnum>(PaperSizeEnum.getEnumList().size() + 1);
        paperSizes.add(0, null);
        paperSizes.addAll(1, PaperSizeEnum.getEnumList());

        // Builds labels in the same order as paperSizes, so each label index matches its value
        // index, with an empty label for the null entry.
        final List<String> paperSizeLables = new ArrayList<String>(paperSizes.size());
        for (PaperSizeEnum paperSizeEnum : paperSizes) {
            if (paperSizeEnum == null) {
                paperSizeLables.add("");
            } else {
                paperSizeLables.add(paperSizeEnum.getDisplayName());
            }
        }
        return new ValueAndLabelSelectionModel(paperSizes, paperSizeLables);
    }


    public IPropertySelectionModel getAllocatedAccountTypeModel() {
        // Offers the personal and shared account types. The filter property's null means either
        // type.
        return new LocalizedEnumPropertySelectionModel(PersonalOrSharedEnum.getEnumList(), getLocale(), true);
    }

    public IPropertySelectionModel getJobTypeModel() {
        // The chosen type only takes effect while external device integration is enabled.
        return new LocalizedEnumPropertySelectionModel(PrintJobType.getEnumList(), getLocale(), true);
    }

    public IPropertySelectionModel getDeniedReasonModel() {
        // Starts with a null "any reason" entry, then all reasons except ALLOWED. That leaves only
        // actual denial reasons to pick from.
        final List<PrintDeniedReasonEnum> deniedReasons = new ArrayList<PrintDeniedReasonEnum>();
        deniedReasons.add(null);
        deniedReasons.addAll(PrintDeniedReasonEnum.getEnumList());
        deniedReasons.remove(PrintDeniedReasonEnum.ALLOWED);
        return new LocalizedEnumPropertySelectionModel(deniedReasons, getLocale());
    }

    public IPropertySelectionModel getRefundStatusModel() {
        // Adds a localized "deselected" label for the null choice, which loadFilter reads as no
        // refund status filter.
        return new LocalizedEnumPropertySelectionModel(RefundStatusEnum.getEnumList(), getLocale(), true, getMessages().getMessage("refund-status-deselected"));
    }

    public void setDeniedReasonModel(IPropertySelectionModel model) {
    }

    // Details Methods/Sort Methods

    /**
     * Selects a printer.
     *
     * @param cycle the cycle
     */
    public void selectPrinter(IRequestCycle cycle) {
        // The printer id arrives as the first service parameter of the rendered link. Control then
        // passes to the printer details page.
        Long id = (Long) cycle.getServiceParameters()[0];
        PrinterDetails page = (PrinterDetails) cycle.getPage("PrinterDetails");
        page.editPrinter(id, 0);
    }

    @CheckForNull
    public User getUserAssociatedWithAccount(Account acc) {
        // Any exception while looking up the owner is logged at debug level and turned into null.
        // The caller then gets no user instead of the exception.
        try {
            return acc.getUserAccountOwner();
        } catch (Exception e) {
            logger.debug("Can't find user account: " + e.getMessage());
            return null;
        }
    }

    public boolean isJobCancelled(PrinterUsageLog log) {
        // Reads the log's cancelled flag directly. isJobFullyPrinted and isJobPartiallyPrinted
        // combine it with the produced-paper flag.
        return log.isCancelled();
    }

    public boolean isJobFullyPrinted(PrinterUsageLog log) {
        // Together with isJobPartiallyPrinted, this splits jobs that produced paper by the
        // cancelled flag. A job with no paper is neither fully nor partially printed.
        return log.getProducedPaper() && !log.isCancelled();
    }

    public boolean isJobPartiallyPrinted(PrinterUsageLog log) {
        return log.getProducedPaper() && log.isCancelled();
    }

    public boolean isScanJob(PrinterUsageLog log) {
        // Compares the job type by identity against the SCAN constant. isScanFaxCopyJob groups
        // scan, fax and copy together for archive messages.
        return log.getJobType() == PrintJobType.SCAN;
    }

    public boolean isFaxJob(PrinterUsageLog log) {
        return log.getJobType() == PrintJobType.FAX;
    }

    public boolean isJobNotCharged(PrinterUsageLog log) {
        // A job counts as not charged either through its refund status or because it was denied.
        if (log.getRefundStatus() == RefundStatusEnum.NOT_CHARGED) {
            return true;
        }

        // Any denied job is not charged.
        return !(log.isUsageAllowed());
    }

    public boolean isJobDeniedByFilter(PrinterUsageLog log) {
        // A null reason means the job was not denied, so it cannot be denied by a filter.
        final PrintDeniedReasonEnum deniedReason = log.getDeniedReason();
        if (deniedReason == null) {
            return false;
        }

        return deniedReason.isDeniedType();
    }

    public String deniedReasonDescription(PrinterUsageLog log) {
        // A cancelled job whose stored reason is absent or not a cancellation type is described as
        // cancelled from the OS queue. Otherwise the stored reason's localized name is used.
        if (log.isCancelled() && (log.getDeniedReason() == null || !log.getDeniedReason().isCancellationType())) {
            return PrintDeniedReasonEnum.CANCELLED_FROM_OS_QUEUE.getLocalizedName(getLocale());
        } else {
            return log.getDeniedReason().getLocalizedName(getLocale());
        }
    }

    public boolean isShowEditLink(PrinterUsageLog log) {
        // Print and copy jobs that produced no paper get no edit link. Other job types without
        // paper, such as scan or fax, still go on to the permission check.
        if (!log.getProducedPaper()) {
            // Only interested in logs with paper
            if (log.getJobType() == PrintJobType.PRINT ||
                    log.getJobType() == PrintJobType.COPY) {

                return false;
            }
        }

        // Editing needs a logged-in admin with CanEditPrintLogs. editLog checks the same right
        // again when the link is followed.
        final Visit visit = getPaperCutPage().getPaperCutVisit();
        return visit.isLoggedIn() &&
                visit.getLoginType() == LoginType.Admin &&
                visit.getAccessRights().hasAccessRight(AccessRight.CanEditPrintLogs);
    }

    public boolean isShowRefundLink(PrinterUsageLog log) {
        // Denied jobs are never offered a refund.
        if (!log.isUsageAllowed()) {
            return false;
        }

        // Only jobs not yet refunded and with a positive cost qualify. For example, a job costing
        // 0.00 gets no link even for an admin.
        if (log.getRefundStatus() == RefundStatusEnum.NOT_REFUNDED) {
            if (log.getUsageCost() <= 0.0d) {
                return false;
            }

            // Users also need refund requests enabled in the config, and admins need
            // CanRefundPrintJobs. Any other login type passes with just the checks above.
            if (getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.User) {
                // must be enabled for the user
                if (!getConfigManager().getBoolean("user.refund-requests.enable")) {
                    return false;
                }
            } else if (getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.Admin) {
                // need the refund access right
                if (!getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanRefundPrintJobs)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public boolean isShowRefundStatus(PrinterUsageLog log) {
        // Shows a status for every refund state except NOT_REFUNDED and NOT_CHARGED, which have
        // nothing to report.
        if (log.getRefundStatus() == RefundStatusEnum.NOT_REFUNDED) {
            return false;
        }

        if (log.getRefundStatus() == RefundStatusEnum.NOT_CHARGED) {
            return false;
        }

        return true;
    }

    public boolean isShowRemoveArchiveLink(PrinterUsageLog log) {
        // Requires both an archived job and the right to remove archived jobs.
        return log.getArchiveInfo().getStatus().equals(ArchiveManager.ArchiveStatus.Archived) &&
                getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanRemoveArchivedJobs);
    }


    public String shortenDocNameForDisplay(String docName) {
        // Delegates to DomainUtils.shortenDocName so the table shows the same shortened document
        // names as other screens.
        return DomainUtils.shortenDocName(docName);
    }

    public String paperSizeForDisplay(PrinterUsageLog log) {
        // Custom sizes show the log's own dimensions, formatted with the JVM default locale. Named
        // sizes show the enum's display name.
        if (log.getPaperSize().equals(PaperSizeEnum.CUSTOM)) {
            return log.dimensionsToString(Locale.getDefault());
        } else {
            return log.getPaperSize().getDisplayName();
        }
    }

    public boolean displayColorPageCount(PrinterUsageLog log, Printer p) {
        // Shown only when the color count is not an estimate and the printer either is an external
        // device or detects color at page level.
        return !log.isColorPagesEstimated() &&
                (p.isExternalDevice() ||
                        p.getColorDetectionMode() == PrinterColorDetectionMode.COLOR_PAGE_LEVEL);
    }

    public String colorPagesText(int colorPages) {
        // Formats the count into the "color-page-count" message from this component's messages.
        return getMessages().format("color-page-count", colorPages);
    }

    public void selectAccount(IRequestCycle cycle) {
        // Same pattern as selectPrinter: the account id comes from the first service parameter and
        // the account details page takes over.
        Long id = (Long) cycle.getServiceParameters()[0];
        AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.editAccount(id);
    }

    public boolean isCommentBlank(String comment) {
        // Blank covers null, empty and whitespace-only comments.
        return StringUtils.isBlank(comment);
    }

    public boolean isEnableExternalDeviceIntegration() {
        // Reads the "ext-device.integration-enabled" config flag. The job type filter and its
        // applied check depend on it.
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    public boolean isShowJobID() {
        // Shown to admins when debug is enabled, or to anyone when the display setting asks for
        // it.
        return (isEnableAdminFunctions() && getConfigManager().getBoolean("system.enable-debug")) ||
               getConfigManager().getBoolean("display.job.show-job-id");
    }

    public boolean isUsersPersonalAccount(User user, Account acc) {
        // True when the account is the user's built-in personal account, judged by comparing the
        // two ids.
        return (user.getBuiltInUserAccount().getId() == acc.getId());
    }

    public boolean isURI(String docName) {
        return StringUtils.isNotBlank(docName) && (docName.startsWith("http://") || docName.startsWith("https://"));
    }

    /**
     * Returns true if a filter has been applied.
     */
    public boolean getFilterApplied() {
        // Mirrors loadFilter: each filter counts once it holds a value. The job type counts only
        // while external device integration is on, the same condition under which loadFilter
        // applies it. For example, a min pages of 3 alone returns true.
        if (getFilterMinDate() != null) {
            return true;
        }
        if (getFilterMaxDate() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterGroupName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterUserName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterServerName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterPrinterName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterDocumentName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterClientMachine())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterDuplex())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterGrayscale())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterPaperStatus())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterCancelled())) {
            return true;
        }
        if (getFilterDenied() != null) {
            return true;
        }
        if (getFilterDeniedReason() != null) {
            return true;
        }
        if (getFilterPaperSize() != null) {
            return true;
        }
        if (getFilterAllocatedAccountType() != null) {
            return true;
        }
        if (getFilterJobType() != null && isEnableExternalDeviceIntegration()) {
            return true;
        }
        if (getFilterMaxPages() != null) {
            return true;
        }
        if (getFilterMinPages() != null) {
            return true;
        }
        if (getFilterRefundStatus() != null) {
            return true;
        }
        if (getFilterWebPrint() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterPrinterGroupName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterSignature())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterJobID())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterInvoiced())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterComment())) {
            return true;
        }

        return false;
    }

    /**
     * Returns the column specification.
     *     !=column is not sortable
     */
    public String getDisplayColumnDefinition() {
        // Column names are joined with ", ", and a leading ! marks a column as not sortable. For
        // example, with archiving on, the HYBRID view and a view limited to one user, the result
        // is "!thumbnail, usageDate, accountName, printerDisplayName, totalPages, usageCost,
        // documentName, !attributes, status".
        StringBuilder cols = new StringBuilder();
        
        if (isArchivingEnabled() && getJobListView().equals("HYBRID")) {
            cols.append("!thumbnail, ");
        }
        cols.append("usageDate, ");
        // A view restricted to one user or one printer leaves out that column, because every row
        // would show the same value.
        if (getOnlyOnUser() == null) {
            cols.append("userName, ");
        }
        cols.append("accountName, ");

        if (getOnlyOnPrinter() == null) {
            cols.append("printerDisplayName, ");
        }

        cols.append("totalPages, ");
        cols.append("usageCost, ");
        cols.append("documentName, ");
        cols.append("!attributes, ");
        cols.append("status");

        return cols.toString();
    }


    public IAsset getRefundStatusIconAsset(PrinterUsageLog log) {
        // A missing status is logged as an error and shown with the printed icon. Pending and
        // rejected requests have their own icons, and every other status gets the refunded icon.
        RefundStatusEnum s = log.getRefundStatus();
        if (s == null) {
            logger.error("Looked up refund status icon for job with no refund status: " + log);
            return getAsset("printed");
        }

        if (s == RefundStatusEnum.REFUND_REQUEST_PENDING) {
            return getAsset("refundPending");
        } else if (s == RefundStatusEnum.REFUND_REQUEST_REJECTED) {
            return getAsset("refundDenied");
        } else {
            return getAsset("refunded");
        }
    }

    /**
     * Null unless the component is restricted to a user. In that case the title names that user
     * through the "print-logs-report-for" message.
     */
    @CheckForNull
    public String getPrinterLogReportTitle() {
        String reportTitle = null;

        final User onlyOnUser = this.getOnlyOnUser();
        if (onlyOnUser != null) {
            reportTitle = this.format("print-logs-report-for", onlyOnUser.getUserName());
        }

        return reportTitle;
    }

    public DataParams getPrinterLogDataParams() {
        // Carries the same sort and filter as the table, but unlike generateReport it sets no date
        // range or row limit.
        final DataParams params = new DataParams();
        params.getSortParams((Table) this.getComponent("table"));
        params.setParam("filter", loadFilter());
        return params;
    }

    public boolean isOriginalCostVisible(PrinterUsageLog log) {
        // True only for the four refunded statuses, and only when the current cost differs from
        // the original under compareBalance. For example, an original cost of 2.00 refunded down
        // to 0.50 shows the original.
        return (log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL ||
                log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL ||
                log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL ||
                log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL) &&
                getCreditUtilities().compareBalance(log.getUsageCost(), log.getOriginalUsageCost()) != 0;
    }


    public String getRefundStatusCaptionText(PrinterUsageLog log) {
        // Each refunded status and the pending status has its own caption. Any other status falls
        // to the rejected caption.
        final RefundStatusEnum s = log.getRefundStatus();

        final String text;
        if (s == RefundStatusEnum.REFUNDED_AUTO_FULL) {
            text = getMessage("refund-auto-full");
        } else if (s == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
            text = getMessage("refund-auto-partial");
        } else if (s == RefundStatusEnum.REFUND_REQUEST_PENDING) {
            text = getMessage("refund-pending");
        } else if (s == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
            text = getMessage("refund-manual-full");
        } else if (s == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL) {
            text = getMessage("refund-manual-partial");
        } else {
            text = getMessage("refund-rejected");
        }

        return text;
    }

    /**
     * All four refunded statuses share the plain "refunded" label. Pending has its own label, and
     * anything else gets the rejected label.
     */
    public String getRefundStatusLinkText(PrinterUsageLog log) {
        final RefundStatusEnum s = log.getRefundStatus();

        final String text;
        if (s == RefundStatusEnum.REFUNDED_AUTO_FULL) {
            text = getMessage("refunded");
        } else if (s == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
            text = getMessage("refunded");
        } else if (log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING) {
            text = getMessage("refund-pending");
        } else if (log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
            text = getMessage("refunded");
        } else if (log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL) {
            text = getMessage("refunded");
        } else {
            text = getMessage("refund-rejected");
        }

        return text;
    }

    public boolean isAutomaticallyRefunded(PrinterUsageLog log) {
        return (log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL ||
                log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL);
    }

    public boolean isRefundPending(PrinterUsageLog log) {
        return log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING;
    }

    /**
     * Builds an HTML fragment separated by <br />. Free-text reasons go through escapeHtml, and a
     * blank reason is replaced by an italic placeholder message. Statuses with nothing to show,
     * such as automatic partial refunds, return the empty string.
     */
    public String getRefundStatusInfoText(PrinterUsageLog log) {
        String text = "";
        final RefundStatusEnum s = log.getRefundStatus();
        if (s == RefundStatusEnum.REFUNDED_AUTO_FULL) {
            // A full automatic refund returns the whole original cost, so the original usage cost
            // is shown as the refunded amount.
            text = getMessage("amount-refunded") + ": " + formatCost(log.getOriginalUsageCost());
        } else if (s == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
            // No extra info for partial automatic refunds.
        } else if (s == RefundStatusEnum.REFUND_REQUEST_PENDING) {
            // A pending request shows the amount asked for, the reason and when it was requested.
            // There is no responder yet.
            StringBuffer sb = new StringBuffer();
            sb.append(getMessage("amount-requested") + ": " + formatCost(log.getRefundRequest().getRequestAmount()));
            sb.append("<br />");
            sb.append(getMessage("refund-reason") + ": ");
            if (StringUtils.isNotBlank(log.getRefundRequest().getRequestReason())) {
                sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getRequestReason()));
            } else {
                sb.append("<em>");
                sb.append(getMessage("no-refund-request-reason"));
                sb.append("</em>");
            }

            sb.append("<br />");
            sb.append(getMessage("date-refund-requested") + ": " + formatDateTime(log.getRefundRequest().getRequestDate()));
            text = sb.toString();
        } else if (s == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
            StringBuffer sb = new StringBuffer();
            sb.append(getMessage("amount-refunded") + ": " + formatCost(log.getRefundRequest().getRefundedAmount()));
            sb.append("<br />");
            // The request amount and reason lines appear only when the refund has a requesting
            // user. Without one, the text shows the refunded amount, who approved it and the
            // response.
            if (log.getRefundRequest().getRequestUser() != null) {
                sb.append(getMessage("amount-requested")).append(": ");
                sb.append(formatCost(log.getRefundRequest().getRequestAmount()));
                sb.append("<br />");

                sb.append(getMessage("refund-reason") + ": ");
                if (StringUtils.isNotBlank(log.getRefundRequest().getRequestReason())) {
                    sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getRequestReason()));
                } else {
                    sb.append("<em>");
                    sb.append(getMessage("no-refund-request-reason"));
                    sb.append("</em>");
                }

                sb.append("<br />");
            }

            sb.append(getMessage("approved-by") + ": " + log.getRefundRequest().getResponseUsername());
            sb.append("<br />");

            sb.append(getMessage("refund-response") + ": ");
            if (StringUtils.isNotBlank(log.getRefundRequest().getResponseReason())) {
                sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getResponseReason()));
            } else {
                sb.append("<em>");
                sb.append(getMessage("no-refund-request-response"));
                sb.append("</em>");
            }

            text = sb.toString();
        } else if (s == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL) {
            // Same layout as a full manual refund, with the partial amount taken from
            // getRefundedAmount.
            StringBuffer sb = new StringBuffer();
            sb.append(getMessage("amount-refunded") + ": " + formatCost(log.getRefundRequest().getRefundedAmount()));
            sb.append("<br />");
            if (log.getRefundRequest().getRequestUser() != null) {
                sb.append(getMessage("amount-requested")).append(": ");
                sb.append(formatCost(log.getRefundRequest().getRequestAmount()));
                sb.append("<br />");

                sb.append(getMessage("refund-reason") + ": ");
                if (StringUtils.isNotBlank(log.getRefundRequest().getRequestReason())) {
                    sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getRequestReason()));
                } else {
                    sb.append("<em>");
                    sb.append(getMessage("no-refund-request-reason"));
                    sb.append("</em>");
                }

                sb.append("<br />");
            }

            sb.append(getMessage("approved-by") + ": " + log.getRefundRequest().getResponseUsername());
            sb.append("<br />");

            sb.append(getMessage("refund-response") + ": ");
            if (StringUtils.isNotBlank(log.getRefundRequest().getResponseReason())) {
                sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getResponseReason()));
            } else {
                sb.append("<em>");
                sb.append(getMessage("no-refund-request-response"));
                sb.append("</em>");
            }

            text = sb.toString();

        } else {
            // Log is rejected
            if (log.getRefundRequest() != null && log.getRefundRequest().getStatus() == RefundStatusEnum.REFUND_REQUEST_REJECTED) {
                StringBuffer sb = new StringBuffer();
                sb.append(getMessage("amount-requested") + ": " + formatCost(log.getRefundRequest().getRequestAmount()));
                sb.append("<br />");
                sb.append(getMessage("refund-reason") + ": ");
                if (StringUtils.isNotBlank(log.getRefundRequest().getRequestReason())) {
                    sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getRequestReason()));
                } else {
                    sb.append("<em>");
                    sb.append(getMessage("no-refund-request-reason"));
                    sb.append("</em>");
                }

                sb.append("<br />");

                // Uses "rejected-by" where the approved branches use "approved-by", with the same
                // response user name.
                sb.append(getMessage("rejected-by") + ": " + log.getRefundRequest().getResponseUsername());
                sb.append("<br />");

                sb.append(getMessage("refund-response") + ": ");
                if (StringUtils.isNotBlank(log.getRefundRequest().getResponseReason())) {
                    sb.append(StringEscapeUtils.escapeHtml(log.getRefundRequest().getResponseReason()));
                } else {
                    sb.append("<em>");
                    sb.append(getMessage("no-refund-request-response"));
                    sb.append("</em>");
                }

                text = sb.toString();
            } else {
                logger.error("Unknown refund status: " + s);
            }
        }

        return text;
    }

    public String getRefundLinkName() {
        // An empty name is returned when nobody is logged in or the login type is neither Admin
        // nor User.
        final Visit visit = getPaperCutPage().getPaperCutVisit();
        String linkName = "";
        if (visit.isLoggedIn()) {
            if (visit.getLoginType() == LoginType.Admin) {
                linkName = getMessages().getMessage("refund");
            } else if (visit.getLoginType() == LoginType.User) {
                linkName = getMessages().getMessage("request-refund");
            }
        }

        return linkName;
    }

    public void requestRefund(IRequestCycle cycle) {
        final Visit visit = getPaperCutPage().getPaperCutVisit();
        // The log id arrives boxed as the first service parameter and is unboxed into a long here.
        final long logId = (Long) cycle.getServiceParameters()[0];
        // Admins go to the refund page, which is given this page's name for the return. Users go
        // to the request page. Other login types stay on the current page.
        if (visit.getLoginType() == LoginType.Admin) {
            final PrintLogRefund page = (PrintLogRefund) cycle.getPage("PrintLogRefund");
            page.refundJob(logId, cycle.getPage().getPageName());
        } else if (visit.getLoginType() == LoginType.User) {
            final UserRefundRequest page = (UserRefundRequest) cycle.getPage("UserRefundRequest");
            page.refundRequest(logId);
        }
    }

    /**
     * Edit the log.
     *
     * @param cycle providing the log id as the first service parameter.
     */
    public void editLog(IRequestCycle cycle) {
        // Repeats the access right check that isShowEditLink applies to the link, so the listener
        // itself does nothing without CanEditPrintLogs.
        if (!getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(
                AccessRight.CanEditPrintLogs)) {
            return;
        }

        long logId = (Long) cycle.getServiceParameters()[0];
        PrintLogEdit page = (PrintLogEdit) cycle.getPage("PrintLogEdit");
        // Passes the current page name along so the edit page can return to it.
        page.editPrintLog(logId, cycle.getPage().getPageName());
    }

    /**
     * An empty listener. Submitting through it updates the form properties, and the page then
     * renders again with the new filter.
     */
    public void refresh(IRequestCycle cycle) {
    }

    /**
     * Returns true if the report is restricted to a user.
     */
    public boolean isRestrictedToUser() {
        // Same condition loadFilter uses to add the user to the filter.
        return getOnlyOnUser() != null;
    }

    public boolean isRestrictedToPrinter() {
        return getOnlyOnPrinter() != null;
    }

    public boolean isRestrictedToAccount() {
        return getOnlyAssociatedAccount() != null;
    }

    /**
     * Requires both a logged-in visit and the Admin login type. Several visibility checks build on
     * this.
     */
    public boolean isEnableAdminFunctions() {
        final Visit v = getPaperCutPage().getPaperCutVisit();
        return v.isLoggedIn() && v.getLoginType() == LoginType.Admin;
    }


    // Load the filter using what ever form parameters are currently set
    private PrinterUsageLogFilter loadFilter() {
        // Get filter
        PrinterUsageLogFilter f = new PrinterUsageLogFilter();

        // --Get filter info--
        f.setAllowed(null);

        // Filtered by user
        if (isRequiresOnlyOnUser() && getOnlyOnUser() == null) {
            // A component set to require a user but given none fails here. The table count, page
            // fetches and reports all go through loadFilter, so none of them queries logs without
            // that user.
            throw new IllegalAccessError("Unable to access data. Required parameter is not provided.");
        }

        if (getOnlyOnUser() != null) {
            f.setUser(getOnlyOnUser());
        }

        if (getOnlyAssociatedAccount() != null) {
            List<Account> accountList = new ArrayList<Account>();
            accountList.add(getOnlyAssociatedAccount());
            // The filter takes a list of accounts, so the single account is wrapped in a
            // one-element list.
            f.setAssociatedAccounts(accountList);
        }

        // Filtered by printer
        if (getOnlyOnPrinter() != null) {
            f.setPrinter(getOnlyOnPrinter());
        }

        // Filtered by date
        Date minDate = getFilterMinDate();
        if (minDate != null) {
            // For example, a min date of 14:30 on a given day becomes 00:00 of that same day.
            minDate = DateTimeUtils.truncateTime(minDate);
        }
        f.setMinDate(minDate);

        Date maxDate = getFilterMaxDate();
        if (maxDate != null) {
            // For example, a max date of 09:00 on a given day becomes 23:59:59 of that day, so
            // jobs later that day are included.
            maxDate = DateTimeUtils.getLastSecondOfDay(maxDate);
        }
        f.setMaxDate(maxDate);

        // Filtered by group
        if (StringUtils.isNotBlank(getFilterGroupName())) {
            f.setGroupName(getFilterGroupName());
        }

        // Filtered by user name
        if (StringUtils.isNotBlank(getFilterUserName())) {
            f.setLikeUser(getFilterUserName());
        }

        // Filtered by server name
        if (StringUtils.isNotBlank(getFilterServerName())) {
            f.setLikeServerName(getFilterServerName());
        }

        // Filtered by printer name
        if (StringUtils.isNotBlank(getFilterPrinterName())) {
            f.setLikePrinterName(getFilterPrinterName());
        }

        // Filtered by document name
        if (StringUtils.isNotBlank(getFilterDocumentName())) {
            f.setLikeDocumentName("%" + getFilterDocumentName() + "%");
        }

        // Filtered by machine name
        if (StringUtils.isNotBlank(getFilterClientMachine())) {
            f.setLikeClientMachine("%" + getFilterClientMachine() + "%");
        }

        // Filtered by duplex
        if (StringUtils.isNotBlank(getFilterDuplex())) {
            // Any non-blank value other than "duplex", such as "simplex", gives false.
            f.setDuplex(getFilterDuplex().equals("duplex"));
        }

        // Filtered by grayscale
        if (StringUtils.isNotBlank(getFilterGrayscale())) {
            f.setGrayscale(getFilterGrayscale().equals("grayscale"));
        }

        // Filtered by paper status
        if (getFilterPaperStatus() == null || getFilterPaperStatus().equals("paper-status-deselected")) {
            // Null and the deselected key both leave produced paper unset. Any other key gives
            // true only for "produced-paper".
            f.setProducedPaper(null);
        } else {
            f.setProducedPaper(getFilterPaperStatus().equals("produced-paper"));
        }

        // Filtered by cancelled status
        if (getFilterCancelled() == null || getFilterCancelled().equals("cancelled-deselected")) {
            f.setCancelled(null);
        } else {
            f.setCancelled(getFilterCancelled().equals("cancelled"));
        }

        // Filtered by denied status
        if (getFilterDenied() == null) {
            f.setAllowed(null);
        } else {
            // Inverted because the filter stores allowed rather than denied. Denied TRUE asks for
            // allowed=false.
            f.setAllowed(!getFilterDenied());
        }

        // Set unconditionally, so a null reason clears it as well.
        f.setDeniedReason(getFilterDeniedReason());

        // Filtered by invoiced
        if (StringUtils.isNotBlank(getFilterInvoiced())) {
            f.setInvoicedOnly(getFilterInvoiced().equals("invoiced"));
        }

        // Filter by invoice comment
        if (StringUtils.isNotBlank(getFilterComment())) {
            f.setLikeComment("%" + getFilterComment() + "%");
        }

        // Filter by paper size
        if (getFilterPaperSize() != null) {
            f.setPaperSize(getFilterPaperSize());
        }

        // Filter by allocated account type
        if (getFilterAllocatedAccountType() != null) {
            f.setAssociatedWithType(getFilterAllocatedAccountType());
        }

        // Filter by job type
        if (getFilterJobType() != null && isEnableExternalDeviceIntegration()) {
            // The job type is applied only while external device integration is enabled, matching
            // getFilterApplied.
            f.setJobType(getFilterJobType());
        }

        // Filter by web print protocol
        if (getFilterWebPrint() != null) {
            // Any set value turns protocol filtering on. TRUE then asks for web print jobs, and
            // FALSE asks with a null protocol.
            f.setFilterProtocol(Boolean.TRUE);
            if (getFilterWebPrint()) {
                f.setProtocol(PrintJobProtocol.WEB_PRINT);
            } else {
                f.setProtocol(null);
            }
        } else {
            f.setFilterProtocol(Boolean.FALSE);
        }

        // Handle inverted Max and Min value in the range filter (eg. From: 5 To: 3)
        if (getFilterMinPages() != null && getFilterMaxPages() != null) {
            // Puts the bounds in order. For example, From 5 To 3 becomes min 3 and max 5.
            final Integer maxValue = Math.max(getFilterMaxPages(), getFilterMinPages());
            final Integer minValue = Math.min(getFilterMaxPages(), getFilterMinPages());
            f.setMaxPages(maxValue);
            f.setMinPages(minValue);

        } else {
            if (getFilterMinPages() != null) {
                f.setMinPages(getFilterMinPages());
            }

            if (getFilterMaxPages() != null) {
                f.setMaxPages(getFilterMaxPages());
            }

        }

        // The refunded flag is cleared in both branches. Only a chosen status narrows the results.
        if (getFilterRefundStatus() != null) {
            f.setRefunded(null);
            f.setRefundStatus(getFilterRefundStatus());
        } else {
            f.setRefundStatus(null);
            f.setRefunded(null);
        }

        // Filtered by printer group
        if (StringUtils.isNotBlank(getFilterPrinterGroupName())) {
            f.setPrinterGroup(getFilterPrinterGroupName());
        }
        
        if(StringUtils.isNotBlank(getFilterSignature())) {
            f.setSignature(getFilterSignature());
        }

        if (StringUtils.isNotBlank(getFilterJobID())) {
            f.setJobID(getFilterJobID());
        }

        // The filter is rebuilt on each call from the current properties. Callers that need the
        // same filter twice call this twice.
        return f;
    }

    /*************************
     ** Report related methods.
     *************************/
    @CheckForNull
    public static ReportID getPrintReportId(
            ReportGroupEnum group, ReportTypeEnum type) {

        // Each grouping maps the three report types to report ids. Combinations with no mapping,
        // such as BY_JOB or LOGS for shared account and parent account, or any type not listed,
        // fall through to the final null.
        if (group.equals(ReportGroupEnum.SHARED_ACCOUNT)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_ACCOUNT;
            }
        } else if (group.equals(ReportGroupEnum.GROUP)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_GROUP;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_GROUP;
            }
        } else if (group.equals(ReportGroupEnum.GROUP_AND_PRINTER)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_GROUP_BY_PRINTER;
            }
        } else if (group.equals(ReportGroupEnum.GROUP_AND_USER)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_GROUP_BY_USER;
            }
        } else if (group.equals(ReportGroupEnum.PRINTER)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_PRINTER;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_PRINTER;
            }
        } else if (group.equals(ReportGroupEnum.SHARED_ACCOUNT_AND_PARENT_ACCOUNT)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return null;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                // No print logs report

            }
        } else if (group.equals(ReportGroupEnum.SHARED_ACCOUNT_AND_PRINTER)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PRINTER;
            }
        } else if (group.equals(ReportGroupEnum.SHARED_ACCOUNT_AND_USER)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_ACCOUNT_BY_USER;
            }
        } else if (group.equals(ReportGroupEnum.USER)) {
            if (type.equals(ReportTypeEnum.SUMMARY)) {
                return ReportID.PRINT_SUMMARY_BY_USER;
            } else if (type.equals(ReportTypeEnum.BY_JOB)) {
                return ReportID.PRINT_SUMMARY_BY_USER_BY_JOB_TYPE;
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                return ReportID.PRINT_LOGS_BY_USER;
            }
        }

        return null;
    }

    public String getSignatureInfoText(PrinterUsageLog log) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        // The job ID and signature are HTML-escaped before going into the list markup.
        sb.append("<li>").append(getMessage("job-id")).append(": ").append(StringEscapeUtils.escapeHtml(log.getJobID())).append("</li>");
        sb.append("<li>").append(getMessage("signature")).append(": ").append(StringEscapeUtils.escapeHtml(log.getSignature())).append("</li>");
        sb.append("</ul>");
        return sb.toString();
    }

    /*
     * Hardware Check methods
     */
    public boolean isJobHardwareChecked(PrinterUsageLog log) {
        // Both a missing status and NOT_CHECKED count as not checked.
        final HardwareCheckStatus hwStat = log.getHardwareCheckStatus();
        return (hwStat != null && hwStat != HardwareCheckStatus.NOT_CHECKED);
    }

    public String getHardwareCheckStatusCaption(PrinterUsageLog log) {
        // The caller must ensure the log has a hardware check status. getHardwareCheckPopupJS
        // reaches this only after isAllowDisplayHardwareCheckPopup has excluded NOT_CHECKED and
        // CHECKED.
        final HardwareCheckStatus hwStat = log.getHardwareCheckStatus();
        return hwStat.getLocalizedName(getLocale());
    }

    public boolean isAllowHardwareCheckApply(PrinterUsageLog log) {
        // Jobs denied for any reason cannot have an adjustment applied.
        if (log.getDeniedReason() != null &&
                log.getDeniedReason() != PrintDeniedReasonEnum.ALLOWED) {
            return false;
        }

        // A cancelled job that produced no paper is excluded. A cancelled job that did produce
        // paper may still qualify.
        if (log.isCancelled() && !log.getProducedPaper()) {
            return false;
        }
        
        final HardwareCheckStatus hwStat = log.getHardwareCheckStatus();
        // Only a check that found a difference and has not been applied yet can be applied, and
        // only by a user with the needed rights.
        if (hwStat == HardwareCheckStatus.CHECKED_NOT_ADJUSTED) {
            return canApplyHardwareCheckAdjustments();
        } else {
            return false;
        }
    }

    public boolean canApplyHardwareCheckAdjustments() {
        // Either the edit or the refund right is enough. applyHardwareCheck checks the same pair
        // of rights.
        final AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        return rights.hasAccessRight(AccessRight.CanEditPrintLogs) ||
                rights.hasAccessRight(AccessRight.CanRefundPrintJobs);
    }

    public void applyHardwareCheck(IRequestCycle cycle) {
        // Ensure permissions
        final AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        // Repeats the permission test because the listener may be reached without going through
        // the rendered apply link.
        if (!rights.hasAccessRight(AccessRight.CanEditPrintLogs) &&
            !rights.hasAccessRight(AccessRight.CanRefundPrintJobs)) {
            return;
        }

        // Find the log
        final long logId = (Long) cycle.getServiceParameters()[0];
        
        final PrinterUsageLog log = getUsageLogManager().getPrintLogById(logId);
        // An id with no matching log is logged as an error and ignored.
        if (log == null) {
            logger.error("Cannot apply hardware check because no job found with job id: " + logId + ".");
            return;
        }

        // Determine locks for account, user, printer
        final Object acctLock;
        // Shared accounts are locked by account id. Personal accounts are locked by the owning
        // user's name.
        if (log.getChargedToAccount().isSharedAccount()) {
            acctLock = log.getChargedToAccount().getId();
        } else {
            acctLock = log.getUsedByUser().getUserName();
        }

        // The adjustment then runs in a new transaction while locks are held on the charged
        // account, the user name and the printer's display name.
        final Printer p = log.getPrinter();

        // Now run in lock and transaction context
        ServiceLocks.runWithAccountUserPrinterLocks(acctLock,
                log.getUsedByUser().getUserName(),
                Printer.makeDisplayName(p.getServerName(), p.getPrinterName()),
                new Runnable() {
                    public void run() {
                        getTransactionHelper().runInNewTransaction(new TransactionHelper.InTxnRunnable<Object>() {
                            public Object run() {
                                // logId is final so the anonymous classes can capture it. The
                                // manager loads the log again by id inside the transaction.
                                getPrintEventOperationsManager().applyHardwareCheckAdjustment(logId);
                                return null;
                            }
                        });
                    }
                });
    }

    /**
     * Makes text fit inside a double-quoted JavaScript string. Quotes get a backslash, carriage
     * returns are dropped and line feeds become \n. For example, it's becomes it\'s.
     */
    private String cleanJS(String js) {
        return
                js.replace("'", "\\'").
                        replace("\"", "\\\"").
                        replace("\r", "").
                        replace("\n", "\\n");
    }

    private boolean isAllowDisplayHardwareCheckPopup(PrinterUsageLog log) {
        final HardwareCheckStatus hws = log.getHardwareCheckStatus();
        // The popup is for checks that found a difference. NOT_CHECKED and CHECKED statuses get
        // none.
        return hws != HardwareCheckStatus.NOT_CHECKED &&
               hws != HardwareCheckStatus.CHECKED;
    }

    /**
     * Builds a call to displayHWCheckDialog with the title, body, an optional confirmation text
     * and the href of the apply link. For log id 42, it reads the href of the element with id
     * applyhwcheck42.
     */
    public String getHardwareCheckPopupJS(PrinterUsageLog log) {
        if (!isAllowDisplayHardwareCheckPopup(log)) {
            return "";
        }
        
        final HardwareCheck hwc = log.getHardwareCheck();
        if (hwc == null) {
            return "";
        }

        final String title = cleanJS(getMessage("hw-check-info") + " - " + getHardwareCheckStatusCaption(log));
        final String body = cleanJS(getHardwareCheckPopupBody(log));

        String confirmApplyMsg = "";
        // The extra confirmation text appears only when some amount has already been refunded.
        if (log.getRefundStatus().isAnyAmountRefunded()) {
            confirmApplyMsg = cleanJS(getMessage("hw-check-apply-already-refunded"));
        }

        return new StringBuilder().append("displayHWCheckDialog(\"").
                append(title).
                append("\", ").append("\"").
                append(body).append("\", ").append("\"").
                append(confirmApplyMsg).append("\", ").
                append("$('#applyhwcheck").append(log.getId()).append("').attr('href')").
                append(");").
                toString();
    }

    /**
     * The first paragraph compares page counts, and a second paragraph pointing to more detail is
     * added when the popup is allowed.
     */
    public String getHardwareCheckInfoText(PrinterUsageLog log) {
        final HardwareCheck hwc = log.getHardwareCheck();
        if (hwc == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("<p>");

        // Only the color page count differs
        if (hwc.getStatus() != HardwareCheckStatus.CHECKED &&
            hwc.getTotalPagesDiff() == 0 &&
            hwc.getColorPagesDiff() != 0) {

            // Used when the totals agree but the color counts differ, so the check's color and
            // total counts are shown instead of the totals.
            sb.append(format("hw-check-popup-info-color",
                    formatInteger(hwc.getCheckColorPages()),
                    formatInteger(hwc.getCheckTotalPages())));
        } else {
            sb.append(format("hw-check-popup-info",
                    formatInteger(hwc.getOrigTotalPages()),
                    formatInteger(hwc.getCheckTotalPages())));
        }
        sb.append("</p>");

        if (isAllowDisplayHardwareCheckPopup(log)) {
            sb.append("<p>");
            sb.append(getMessage("hw-check-more-info"));
            sb.append("</p>");
        }

        return sb.toString();
    }
    
    /**
     * A CHECKED result confirms the counts. Otherwise the total page difference is tested first,
     * then the color difference, so a job differing in both reports only the total. For example, a
     * total diff of -3 gives the less-pages message with 3.
     */
    private String getHardwareCheckSummaryLine(HardwareCheck hwc, PrinterUsageLog log) {
        if (hwc == null) {
            return "";
        }

        final HardwareCheckStatus status = hwc.getStatus();

        final StringBuilder sb = new StringBuilder();
        if (status == HardwareCheckStatus.CHECKED) {
            if (hwc.getCheckColorPages() > 0) {
                sb.append(format("hw-check-confirmed-color",
                        formatInteger(hwc.getCheckTotalPages()),
                        formatInteger(hwc.getCheckColorPages())));
            } else {
                sb.append(format("hw-check-confirmed",
                        formatInteger(hwc.getCheckTotalPages())));
            }

        } else {
            final int totalPageDiff = hwc.getTotalPagesDiff();
            final int colorPageDiff = hwc.getColorPagesDiff();
            if (totalPageDiff > 0) {
                sb.append(format("hw-check-more-pages", totalPageDiff));
            } else if (totalPageDiff < 0) {
                sb.append(format("hw-check-less-pages", -totalPageDiff));

            } else if (colorPageDiff != 0 && log.isColorPagesEstimated()) {
                // When only color differs and the log's color count was an estimate, the
                // printer-reported counts are stated instead of a more-or-less message.
                sb.append(format("hw-check-reported", hwc.getCheckTotalPages(), hwc.getCheckColorPages()));
            } else if (colorPageDiff > 0) {
                sb.append(format("hw-check-more-color", colorPageDiff));
            } else if (colorPageDiff < 0) {
                sb.append(format("hw-check-less-color", -colorPageDiff));
            }
        }
        return sb.toString();
    }

    /**
     * Body HTML for the dialog: the summary line and a manual link, then, unless the status is
     * CHECKED, server and printer figures side by side, when an adjustment was applied, and what
     * applying would change.
     */
    public String getHardwareCheckPopupBody(PrinterUsageLog log) {
        final HardwareCheck hwc = log.getHardwareCheck();
        if (hwc == null) {
            return "";
        }

        final HardwareCheckStatus status = hwc.getStatus();
        
        final StringBuilder sb = new StringBuilder();
        sb.append(getHardwareCheckSummaryLine(hwc, log));
        sb.append(" ");
        sb.append("<a href=\"" + ManualLink.buildManualLink("ch-printer-mgmt-hwcheck.html#ch-printer-mgmt-hwcheck-causes", getLocale()) + "\" target=\"blank\">" + getMessage("hw-check-why") + "</a>");
        
        sb.append("<br/>");
        if (status != HardwareCheckStatus.CHECKED) {
            sb.append("<br/>");
            sb.append("<div style=\"margin-left: 15px\">");
                sb.append(getMessage("hw-server-reported"));
                sb.append("<ul>");
                    appendLI(sb, format("hw-total-pages", hwc.getOrigTotalPages()));
                    // The server color row is included only when the check's color count is not
                    // negative.
                    if (hwc.getCheckColorPages() >= 0) {
                        appendLI(sb, format("hw-color-pages", hwc.getOrigColorPages()));
                    }
                    appendLI(sb, format("hw-cost", formatCost(hwc.getOrigCost())));
                sb.append("</ul>");

                sb.append("<br/>");
                sb.append(getMessage("hw-printer-reported"));
                sb.append("<ul>");
                    // Printer-reported rows are added only for non-negative check counts. The
                    // color row also needs a positive original color count.
                    if (hwc.getCheckTotalPages() >= 0) {
                        appendLI(sb, format("hw-total-pages", hwc.getCheckTotalPages()) + " " + lessMoreText(hwc.getTotalPagesDiff()));
                    }
                    if (hwc.getCheckColorPages() >= 0 && hwc.getOrigColorPages() > 0) {
                        appendLI(sb, format("hw-color-pages", hwc.getCheckColorPages()) + " " + lessMoreText(hwc.getColorPagesDiff()));
                    }
                    
                    // For example, an original cost of 1.00 and a checked cost of 1.20 give 0.20,
                    // which is shown as more. The apply text shows the account change as -0.20.
                    final double costDiff = hwc.getCheckCost() - hwc.getOrigCost();
                    appendLI(sb, format("hw-cost", formatCost(hwc.getCheckCost())) + " " + lessMoreText(costDiff));
                sb.append("</ul>");
                
            sb.append("</div>");

            
            if (hwc.getAdjustmentAppliedDate() != null) {
                sb.append("<br/><br/>");
                
                // A name starting with "[system]" marks an automatic adjustment, so no user name
                // is shown.
                if (hwc.getAdjustmentAppliedBy().startsWith("[system]")) {
                    sb.append(format("hw-adjust-applied-auto", formatDateTime(hwc.getAdjustmentAppliedDate())));
                } else {
                    sb.append(format("hw-adjust-applied", hwc.getAdjustmentAppliedBy(), formatDateTime(hwc.getAdjustmentAppliedDate())));
                }
            }
            

            if (isAllowHardwareCheckApply(log)) {
                sb.append("<br/><br/>");
                sb.append(getMessage("hw-apply-diff-desc"));
                sb.append("<ul>");
                // The cost lines appear only when compareCredit finds the two costs different.
                // Count changes are listed separately below.
                if (getCreditUtilities().compareCredit(hwc.getCheckCost(), hwc.getOrigCost()) != 0) {
                    appendLI(sb, format("hw-apply-adjust-cost", formatCost(hwc.getCheckCost())));
                    appendLI(sb, format("hw-apply-adjust-account", formatCost(-costDiff)));
                }

                if (hwc.getTotalPagesDiff() != 0 || hwc.getColorPagesDiff() != 0) {
                    appendLI(sb, getMessage("hw-apply-update-counts"));
                }
                sb.append("</ul>");
            }
        }
        
        return sb.toString();
    }

    /**
     * For example, -3 gives a bold "(less 3)" style message using the absolute value. Zero gives
     * an empty string, so no bracket is shown.
     */
    private String lessMoreText(int diff) {
        if (diff == 0) {
            return "";
        } else if (diff > 0) {
            return " <b>(" + format("hw-more", formatInteger(diff)) + ")</b>";
        } else {
            return " <b>(" + format("hw-less", formatInteger(-diff)) + ")</b>";
        }
    }

    /**
     * The cost overload formats the amount with formatCost. The popup body calls it with a double
     * difference.
     */
    private String lessMoreText(double diff) {
        if (diff == 0.0) {
            return "";
        } else if (diff > 0.0) {
            return " <b>(" + format("hw-more", formatCost(diff)) + ")</b>";
        } else {
            return " <b>(" + format("hw-less", formatCost(-diff)) + ")</b>";
        }
    }

    private void appendLI(StringBuilder sb, String text) {
        sb.append("<li>").append(text).append("</li>");
    }

    /**
     * Based on the config setting.
     */
    public boolean isArchivingEnabled() {
        // Reads the "archiving.enabled" config flag. It affects the thumbnail column and the
        // archive controls.
        return getConfigManager().getBoolean("archiving.enabled");
    }


    /**
     * Returns true if UI controls/functions specific to
     * the feature should display.
     */
    public boolean isDisplayArchiveControls() {
        // Needs an admin session, archiving enabled, the right to access archived jobs, and a
        // printer restriction, if any, that is not an external device.
        return isEnableAdminFunctions() &&
                isArchivingEnabled() &&
                (getOnlyOnPrinter() == null || !getOnlyOnPrinter().isExternalDevice()) &&
                getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanAccessArchivedJobs);
    }

    /**
     * Null unless the job is archived and has a job uid. Only the first page is requested, in the
     * archive thumbnail format.
     */
    @CheckForNull
    public String getThumbnailPath(PrinterUsageLog log) {
        final ArchiveManager.ArchiveInfo archiveInfo = log.getArchiveInfo();
        final String jobUid = log.getJobUid();
        if (archiveInfo.isArchived() && jobUid != null) {
            final int page = 1;
            final int pages = 1;
            return getArchiveManager().constructImageUrl(archiveInfo.getArchivePath(),
                    jobUid,
                    page,
                    pages,
                    200,
                    500,
                    ArchiveManager.THUMBNAIL_FORMAT);
        }
        return null;
    }

    public boolean isScanFaxCopyJob(PrinterUsageLog log) {
        return log.getJobType() == PrintJobType.SCAN ||
                log.getJobType() == PrintJobType.FAX ||
                log.getJobType() == PrintJobType.COPY;
    }

    public String getArchiveErrorMessage(PrinterUsageLog log) {
        // Scan, fax and copy jobs get the job-type message whatever their archive status is.
        if (isScanFaxCopyJob(log)) {
            return getMessage("archiving-preview-not-archived-job-type");
        }

        // An archived job has no error, so the empty string is returned. Statuses without their
        // own message fall to the generic one.
        switch (log.getArchiveInfo().getStatus()) {
            case Archived:
                return "";
            case ArchivingDisabled:
                return getMessage("archiving-preview-not-archived-disabled");
            case Deleted:
                return getMessage("archiving-preview-not-archived-deleted");
            case DiskFull:
                return getMessage("archiving-preview-not-archived-disk-full");
            case PrinterDisabled:
                return getMessage("archiving-preview-not-archived-disabled-on-printer");
            case UserDisabled:
                return getMessage("archiving-preview-not-archived-disabled-on-user");
            case ScriptDisabled:
                return getMessage("archiving-preview-not-archived-disabled-by-script");
            case UnsupportedJobType:
                return getMessage("archiving-preview-not-archived-job-type");
            default:
                return getMessage("archiving-preview-not-archived");
        }
    }

    /**
     * For example, 3 gives the "x-pages" text with 3, and 1 gives the fixed single-page text.
     */
    public String getNumPagesText(int numPages) {
        // 1 page or x pages - i18n text.
        String s = numPages > 1 ? format("x-pages", numPages) : getMessage("1-page");
        return s;
    }

    public int getArchivingMaxPreviewPages() {
        // Blank, "default" or unparsable config values all give the built-in maximum of 200.
        final int DEFAULT_MAX = 200;
        String s = getConfigManager().getString("archiving.images.viewer.max-pages");
        if(StringUtils.isBlank(s) || s.equalsIgnoreCase("default")) {
            return DEFAULT_MAX;
        }

        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return DEFAULT_MAX;
        }
    }

    /**
     * Given the log entry, return the number of pages
     * available in the archive.
     *
     * This accounts for hardware checking, but is global across all
     * copies of the job.
     *
     * @return number of pages for this job archived in the archive.
     */
    public int getArchivingPages(PrinterUsageLog log) {
        // For example, a job of 10 pages in 2 copies whose check reported 4 pages and was not
        // adjusted gives pages per copy of 10/2 = 5 and returns min(4, 5) = 4.
        if (!log.getArchiveInfo().isArchived()) {
            return 0;
        }
        // Adjust for hardware check adjustments etc. We compare the HWC adjusted with the pages
        final HardwareCheckStatus hwCheckStatus = log.getHardwareCheckStatus();
        final int origTotalPages, pagesPrinted;
        // After an adjustment, the log's own counts already reflect the check, so the pre-check
        // total comes from the hardware check record.
        if (hwCheckStatus == HardwareCheckStatus.CHECKED_ADJUSTED) {
            // The adjustment is already represented by the current
            // vanilla page counts so we use the orig from the hardware check
            origTotalPages = log.getHardwareCheck().getOrigTotalPages();
        } else {
            origTotalPages = log.getTotalPages();
        }

        // When a check found a difference but it was not applied, the printer's count is used as
        // the pages actually printed.
        if (hwCheckStatus == HardwareCheckStatus.CHECKED_NOT_ADJUSTED) {
            // If the printer reported different then we only show what was actually printed.
            pagesPrinted = log.getHardwareCheck().getCheckTotalPages();
        } else {
            pagesPrinted = log.getTotalPages();
        }

        // Calculate the number actually in the archive.
        // For multiple copies, we need to apply limits on the number of pages we actually archived.
        final int copies = log.getCopies();
        // Integer division, so 11 pages over 2 copies gives 5 pages per copy. A single copy or
        // fewer uses the whole total.
        final int pagesPerCopy = (copies <= 1) ? origTotalPages : origTotalPages / copies;
        final int pagesToPreview = Math.min(pagesPrinted, pagesPerCopy);

        return pagesToPreview;
    }

    /*****************
     ** Inner classes.
     *****************/
    class PrintLogTableModel implements IBasicTableModel {

        // Cached row count, -1 until counted
        private int _count = -1;

        /**
         * Counts once and caches the result. Each page fetch resets the cache, so a count taken
         * after a fetch reflects the filter used for that fetch.
         */
        public int getRowCount() {
            if (_count < 0) {
                _count = getUsageLogManager().countPrintLogs(loadFilter());
            }
            return _count;
        }

        // Get the current 'page'
        public Iterator<Object[]> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
            // A table with no sort column passes null for the sort column.
            String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            // Clears the cached count so the next getRowCount counts again with the current
            // filter.
            _count = -1; // Reset count.
            Iterator<Object[]> i = getUsageLogManager().getPrintLogs(loadFilter(), sortColumn, bSortOrder,
                    nFirst, nPageSize).iterator();


            return i;
        }

        // Get the current 'page' of thumbnails
        public List<Object[]> getCurrentPageRowsThumbnails() {
            // Thumbnails are sorted newest first by usage date, whatever sort the table uses.
            final PrinterUsageLogFilter filter = loadFilter();
            final String sortField = "usageDate";
            final boolean sortDescending = true;
            // For example, page 3 with 20 records per page starts at index 40 and fetches 20 rows.
            final int startIndex = (getThumbsPageNum() - 1) * getPaperCutPage().getRecordsPerPage();
            final int maxResults = getPaperCutPage().getRecordsPerPage();
            logger.debug("Get thumbnails: " + startIndex + " pages: " + maxResults + ", page: " + getThumbsPageNum());

            // Clears the cached count, as getCurrentPageRows does, so the page count is
            // recalculated with this filter.
            _count = -1; // Reset count.
            List<Object[]> l = getUsageLogManager().getPrintLogs(filter, sortField, sortDescending,
                startIndex, maxResults);

            return l;
        }
    }
}
