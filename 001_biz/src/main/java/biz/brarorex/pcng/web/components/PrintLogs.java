/*
 * Backs a filterable table of print usage log records and decides what each row shows. The
 * abstract filter properties hold the form's values, and loadFilter rebuilds a
 * PrinterUsageLogFilter from them on every call. The inner table model, the thumbnail pager, the
 * audit report parameters and generateReport all get their data through loadFilter. The per-row
 * helpers read a log's refund status, hardware check, archive info and the visit's access rights
 * to choose links, icons and HTML or JavaScript text. The listener methods take the id in service
 * parameter 0 and hand off to another page or a manager. The state shared across these calls is
 * the filter properties, the job list view, the thumbnail page number and the table model's cached
 * row count.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.component.web.PaperSizeModel;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.HardwareCheck;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.YesNoEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportGroupEnum;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportTypeEnum;
import biz.brarorex.pcng.reports.ReportUtils;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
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

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.Resource;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table view for PrinterUsageLogs (The core record going into the DB for a job)
 */
public abstract class PrintLogs extends BaseComponent {

    private static final Logger logger = LoggerFactory.getLogger(PrintLogs.class);

    /**
     * Injected by the container through the jakarta Resource annotation. Its only use is to supply
     * the paper size choices in getPaperSizeModel.
     */
    @Resource
    private PaperSizeModel paperSizeModel;

    /**
     * When non-null, loadFilter restricts every query to this user. It also drops the userName
     * column from getDisplayColumnDefinition and enables the report title.
     */
    @Nullable
    public abstract User getOnlyOnUser();

    /**
     * When true, a null getOnlyOnUser makes loadFilter throw, so no query can run without the user
     * restriction.
     */
    public abstract boolean isRequiresOnlyOnUser();

    /**
     * When non-null, loadFilter passes it as a one-element associated-account list, which limits
     * rows to logs tied to this single account.
     */
    @Nullable
    public abstract Account getOnlyAssociatedAccount();

    /**
     * When non-null, loadFilter restricts the query to this printer. It also removes the printer
     * column and changes which archive settings isDisplayArchiveControls checks.
     */
    @Nullable
    public abstract Printer getOnlyOnPrinter();

    /**
     * loadFilter moves this value to the start of its day before using it as the lower bound.
     */
    @Nullable
    public abstract Date getFilterMinDate();

    public abstract void setFilterMinDate(@Nullable Date minDate);

    /**
     * loadFilter moves this value to the last second of its day, so the whole end day is included.
     */
    @Nullable
    public abstract Date getFilterMaxDate();

    public abstract void setFilterMaxDate(@Nullable Date maxDate);

    /**
     * Comes from getGroupListModel, where the all-users group is listed as an empty string. A
     * blank value is skipped by loadFilter and getFilterApplied, so choosing that group means no
     * group filter.
     */
    @Nullable
    public abstract String getFilterGroupName();

    public abstract void setFilterGroupName(@Nullable String groupName);

    /**
     * Holds one of the keys "", "invoiced" or "not-invoiced" from getInvoicedModel. A blank value
     * means no filter, and any other non-blank value other than "invoiced" filters to not
     * invoiced.
     */
    @Nullable
    public abstract String getFilterInvoiced();

    public abstract void setFilterInvoiced(@Nullable String invoiced);

    /**
     * loadFilter wraps this value in percent wildcards, so it matches anywhere in the comment.
     */
    @Nullable
    public abstract String getFilterComment();

    public abstract void setFilterComment(@Nullable String comment);

    /**
     * Passed to the like-match on user name exactly as typed. No wildcards are added here, unlike
     * the document, client machine and comment filters.
     */
    @Nullable
    public abstract String getFilterUserName();

    public abstract void setFilterUserName(@Nullable String userName);

    /**
     * Passed unchanged to the like-match on server name when it is not blank.
     */
    @Nullable
    public abstract String getFilterServerName();

    public abstract void setFilterServerName(@Nullable String serverName);

    /**
     * Passed unchanged to the like-match on printer name when it is not blank.
     */
    @Nullable
    public abstract String getFilterPrinterName();

    public abstract void setFilterPrinterName(@Nullable String printerName);

    /**
     * Passed to the printer group restriction only when it is not blank.
     */
    @Nullable
    public abstract String getFilterPrinterGroupName();

    public abstract void setFilterPrinterGroupName(@Nullable String printerGroupName);

    /**
     * loadFilter wraps this value in percent wildcards. For example, "rep" becomes "%rep%", which
     * matches "Quarterly report".
     */
    @Nullable
    public abstract String getFilterDocumentName();

    /**
     * Holds a key from getDuplexModel. "duplex" filters to duplex jobs, any other non-blank value
     * such as "simplex" filters to non-duplex jobs, and blank means either.
     */
    @Nullable
    public abstract String getFilterDuplex();

    public abstract void setFilterDuplex(@Nullable String duplex);

    /**
     * Holds a key from getGrayscaleModel. Only the exact key "grayscale" maps to true, and any
     * other non-blank key maps to false.
     */
    @Nullable
    public abstract String getFilterGrayscale();

    public abstract void setFilterGrayscale(@Nullable String grayscale);

    /**
     * A null value leaves paper size unfiltered.
     */
    @Nullable
    public abstract PaperSizeEnum getFilterPaperSize();

    public abstract void setFilterPaperSize(@Nullable PaperSizeEnum paperSize);

    public abstract void setFilterDocumentName(@Nullable String documentName);

    /**
     * loadFilter wraps this value in percent wildcards for a contains-match on the client machine
     * name.
     */
    @Nullable
    public abstract String getFilterClientMachine();

    public abstract void setFilterClientMachine(@Nullable String clientMachine);

    /**
     * Uses the key "paper-status-deselected" rather than an empty string for the unselected state.
     * loadFilter treats that key, or null, as no filter.
     */
    @Nullable
    public abstract String getFilterPaperStatus();

    public abstract void setFilterPaperStatus(@Nullable String paperStatus);

    /**
     * Uses the key "cancelled-deselected" for the unselected state, and loadFilter checks for that
     * key explicitly.
     */
    @Nullable
    public abstract String getFilterCancelled();

    public abstract void setFilterCancelled(@Nullable String cancelled);

    /**
     * Three-state value from getYesNoEitherModel. null means either, and loadFilter inverts any
     * other value into the filter's allowed flag.
     */
    @Nullable
    public abstract Boolean getFilterDenied();

    public abstract void setFilterDenied(@Nullable Boolean denied);

    /**
     * Copied straight onto the filter, so a null value clears any denied-reason restriction.
     */
    @Nullable
    public abstract PrintDeniedReasonEnum getFilterDeniedReason();

    public abstract void setFilterDeniedReason(@Nullable PrintDeniedReasonEnum deniedReason);

    /**
     * A null value leaves the allocated account type (personal or shared) unfiltered.
     */
    @Nullable
    public abstract PersonalOrSharedEnum getFilterAllocatedAccountType();

    /**
     * Should the print job be filtered by whether it is queued for off line
     * processing or not. Null means don't filter by this field.
     */
    @Nullable
    public abstract YesNoEnum getFilterOffline();

    /**
     * A null value means offline queuing is not used as a filter.
     */
    public abstract void setFilterOffline(@Nullable YesNoEnum offline);

    public abstract void setFilterAllocatedAccountType(@Nullable PersonalOrSharedEnum allocatedAccountType);

    /**
     * loadFilter and getFilterApplied ignore this value unless external device integration is
     * enabled in config.
     */
    @Nullable
    public abstract PrintJobType getFilterJobType();

    public abstract void setFilterJobType(@Nullable PrintJobType jobType);

    /**
     * When both page bounds are set, loadFilter swaps them if they were entered in reverse order.
     */
    @Nullable
    public abstract Integer getFilterMaxPages();

    public abstract void setFilterMaxPages(@Nullable Integer maxPages);

    @Nullable
    public abstract Integer getFilterMinPages();

    public abstract void setFilterMinPages(@Nullable Integer minPages);

    /**
     * When set, loadFilter passes it as the refund status and always leaves the separate refunded
     * flag null.
     */
    @Nullable
    public abstract RefundStatusEnum getFilterRefundStatus();

    public abstract void setFilterRefundStatus(@Nullable RefundStatusEnum refundStatus);

    @Nullable
    public abstract String getFilterSignature();

    public abstract void setFilterSignature(@Nullable String signature);

    /**
     * Passed to the filter only when it is not blank.
     */
    @Nullable
    public abstract String getFilterJobID();

    public abstract void setFilterJobID(@Nullable String jobID);

    /**
     * The report type, report group and report format properties are read only by generateReport,
     * which maps the type and group to a report id.
     */
    public abstract ReportTypeEnum getReportType();

    public abstract ReportGroupEnum getReportGroup();

    public abstract ReportExportType getReportFormat();

    /**
     * Holds "HYBRID" or "DETAILS" once prepareForRender has run. HYBRID, when archiving is
     * enabled, adds the thumbnail column to the table.
     */
    public abstract String getJobListView();

    public abstract void setJobListView(String jobListView);

    /**
     * A 1-based page number. The thumbnail query computes its start row as (page - 1) times the
     * records per page.
     */
    public abstract int getThumbsPageNum();

    public abstract void setThumbsPageNum(int num);

    /**
     * The manager accessors are abstract and are called afresh on every use rather than being
     * stored in fields.
     */
    public abstract ArchiveManager getArchiveManager();

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract GroupManager getGroupManager();

    public abstract PrintEventOperationsManager getPrintEventOperationsManager();

    public abstract ServerManager getServerManager();

    public abstract TransactionHelper getTransactionHelper();

    public abstract RefundManager getRefundManager();

    public abstract UsageLogManager getUsageLogManager();

    public abstract UserManager getUserManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    /**
     * Chosen from getProtocolSelectionModel, which offers only three protocols. A null value means
     * no protocol filter.
     */
    public abstract PrintJobProtocol getFilterProtocol();

    public abstract void setFilterProtocol(PrintJobProtocol protocol);

    /**
     * There is one model per component instance. It holds the cached row count shared by
     * getRowCount and getThumbsNumPages.
     */
    private final PrintLogTableModel _tableModel = new PrintLogTableModel();

    /**
     * Looks the bean up from the application context on every call instead of using injection. It
     * is protected so a test subclass can return its own manager.
     */
    @VisibleForTesting
    protected ScanArchiveManager getScanArchiveManager() {
        return ApplicationContextBeanProvider.getBean(ScanArchiveManager.class);
    }

    /**
     * Sets the job list view from the visit's stored preference so the table renders in the right
     * mode.
     */
    @Override
    protected void prepareForRender(IRequestCycle cycle) {
        super.prepareForRender(cycle);

        // Runs only outside rewind. While a form submission is being rewound, the submitted view
        // value must not be replaced by the stored preference.
        if (!cycle.isRewinding()) {
            String jobListView;
            // The thumbnail view is offered only when archive controls are visible. Otherwise the
            // plain DETAILS list is forced whatever was stored.
            if (isDisplayArchiveControls()) {
                Visit visit = (Visit) getPage().getVisit();
                jobListView = visit.getJobListViewPreference();
                if (StringUtils.isBlank(jobListView)) {
                    // If no preference has been stored yet, HYBRID is used as the default.
                    jobListView = "HYBRID";
                }
            } else {
                jobListView = "DETAILS";
            }
            setJobListView(jobListView);
        }
    }

    /**
     * Saves the chosen view for this session in the visit and also persists it. For the built-in
     * admin it goes into a config key, and for other users into a user attribute. If the user
     * lookup returns null, the choice lasts only for the session.
     */
    public void viewSubmit(IRequestCycle cycle) {
        String jobListView = getJobListView();
        logger.debug("Changing job list view to: {}", jobListView);
        Visit visit = (Visit) getPage().getVisit();
        visit.setJobListViewPreference(jobListView);
        String userName = visit.getUserName();
        if (getAuthenticationManager().isBuiltInAdminUser(userName)) {
            getConfigManager().setString("archiving.built-in-admin-default-print-logs-view",
                    jobListView);
        } else {
            User user = getUserManager().getUser(userName);
            if (user != null) {
                user.getAttributes().setString("job-list.view-preference", jobListView);
            }
        }
    }

    /**
     * Clamps the previous page into the range 1 to the page count. For example, page 1 stays 1,
     * and page 7 with only 5 pages becomes 5.
     */
    public int getThumbsPrevPageNum() {
        int prevPageNum = Math.max(getThumbsPageNum() - 1, 1);
        prevPageNum = Math.min(prevPageNum, getThumbsNumPages());
        return prevPageNum;
    }

    /**
     * The link sends the page number it was rendered with. That number is stored first so
     * getThumbsPrevPageNum steps back from it, for example parameter 3 gives page 2.
     */
    public void thumbsPrevPage(IRequestCycle cycle) {
        Integer currentPage = (Integer) cycle.getServiceParameters()[0];
        setThumbsPageNum(currentPage);
        setThumbsPageNum(getThumbsPrevPageNum());
    }

    /**
     * Only the upper bound is clamped. With 5 pages, page 5 stays 5 and page 2 becomes 3.
     */
    public int getThumbsNextPageNum() {
        return Math.min(getThumbsPageNum() + 1, getThumbsNumPages());
    }

    public void thumbsNextPage(IRequestCycle cycle) {
        Integer currentPage = (Integer) cycle.getServiceParameters()[0];
        setThumbsPageNum(currentPage);
        setThumbsPageNum(getThumbsNextPageNum());
    }

    /**
     * Ceiling division of the row count by page size, so 45 rows at 20 per page gives 2.25, which
     * becomes 3 pages. Zero rows still report one page. Calling this may run the count query if
     * the model's cache is empty.
     */
    public int getThumbsNumPages() {
        int rowCount = getTableModel().getRowCount();
        int recordsPerPage = getPaperCutPage().getRecordsPerPage();
        int numPages = (int) Math.ceil(rowCount / (double) recordsPerPage);
        return Math.max(1, numPages);
    }

    public PrintLogTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Builds a plain string model of group display names in the page locale, in the order the
     * manager returns them.
     */
    public IPropertySelectionModel getGroupListModel() {
        List<Group> groupList = getGroupManager().getAllGroups();
        String[] groups = new String[groupList.size()];

        int i = 0;
        for (Group group : groupList) {
            if (group.isAllUsersGroup()) {
                // The all-users group maps to an empty string, which the filter treats as no group
                // restriction.
                groups[i++] = "";
            } else {
                groups[i++] = group.getDisplayName(getPage().getLocale());
            }
        }

        return new org.apache.tapestry.form.StringPropertySelectionModel(groups);
    }

    /**
     * Get a document name for display. If the job is an archived scan job
     * then we return the semicolon-delimited list of file names, otherwise
     * just use the normal document name for the print log stored in the
     * database.
     */
    public String getDisplayDocumentName(PrinterUsageLog log) {
        // Used when the stored document name is null, and also as the fallback when a scan has no
        // archived files.
        String noDocument = getMessage("untitled-document");
        if (shouldReturnDefaultDocumentName(log)) {
            return Objects.toString(log.getDocumentName(), noDocument);
        } else {
            // Print job type is scan
            List<String> files = getScanArchiveManager()
                    .getArchivedFileNames(log.getArchiveInfo().getArchivePath(), log.getJobUid());
            // Files are sorted by trailing page number before .xml and .json metadata files are
            // dropped. For example, "s_2.pdf", "s_1.pdf" and "s.xml" give "s_1.pdf;s_2.pdf". The
            // stream sort is stable, so unnumbered files keep their listed order after the
            // numbered ones.
            List<String> docFiles = files.stream().sorted(Comparator.comparing(PrintLogs::comparingPage))
                    .filter(file -> !isMetadataFile(file)).toList();
            if (!docFiles.isEmpty()) {
                return String.join(";", docFiles);
            }
            // No archived scan documents, display default document name
            return Objects.toString(log.getDocumentName(), noDocument);
        }
    }

    /**
     * Any missing condition selects the stored name. The archive listing is reached only for an
     * archived scan that has both an archive path and a job uid, and short-circuiting means
     * archive info is read only for scan jobs.
     */
    private boolean shouldReturnDefaultDocumentName(PrinterUsageLog log) {
        return !PrintJobType.SCAN.equals(log.getJobType()) || !log.getArchiveInfo().isArchived()
                || StringUtils.isBlank(log.getArchiveInfo().getArchivePath()) || StringUtils.isBlank(log.getJobUid());
    }

    /**
     * The extension check is case-insensitive, so "META.JSON" also counts as metadata.
     */
    private static boolean isMetadataFile(String filename) {
        return filename.toLowerCase().endsWith(".xml") || filename.toLowerCase().endsWith(".json");
    }

    /**
     * Copies the enum list so removals do not change the shared list. NOTHING and
     * SHARED_ACCOUNT_AND_PARENT_ACCOUNT are always removed. On a details page, the groupings by
     * the entity that page already shows are also removed, matched by the exact page name.
     */
    public List<ReportGroupEnum> getReportGroups() {
        List<ReportGroupEnum> enumList = new ArrayList<>(ReportGroupEnum.getEnumList());

        enumList.remove(ReportGroupEnum.NOTHING);
        enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_PARENT_ACCOUNT);

        // if viewing the user details page then the following are not applicable
        if (getPage().getPageName().equals("UserDetails")) {
            enumList.remove(ReportGroupEnum.GROUP);
            enumList.remove(ReportGroupEnum.GROUP_AND_USER);
            enumList.remove(ReportGroupEnum.GROUP_AND_PRINTER);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_USER);
            enumList.remove(ReportGroupEnum.USER);
        } else if (getPage().getPageName().equals("PrinterDetails")) {
            // if viewing a printer then the following are not applicable
            enumList.remove(ReportGroupEnum.GROUP_AND_PRINTER);
            enumList.remove(ReportGroupEnum.PRINTER);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_PRINTER);
        } else if (getPage().getPageName().equals("AccountDetails")) {
            // if viewing a shared account details then the following are not
            // applicable
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_PRINTER);
            enumList.remove(ReportGroupEnum.SHARED_ACCOUNT_AND_USER);
        }

        return enumList;
    }

    /**
     * Builds report parameters from the same filter as the table and sends the browser to the
     * report service. getPrintReportId can return null for unmapped type and group pairs, and that
     * null is passed on as is.
     */
    public void generateReport(IRequestCycle cycle) {
        ReportID id = getPrintReportId(getReportGroup(), getReportType());
        Table table = (Table) getComponent("table");

        PrinterUsageLogFilter filter = loadFilter();
        // The date range comes from the normalized filter, so it already spans whole days.
        DataParams dataParams = new DataParams(filter.getMinDate(), filter.getMaxDate());

        dataParams.setParam("filter", filter);
        // The on-screen table component is passed in so the report can take its sort settings.
        dataParams.getSortParams(table);
        // The row limit comes from config through ReportUtils rather than the table's page size.
        dataParams.setMaxRows(ReportUtils.getMaxRows(getConfigManager()));

        ReportService.redirectAndRunReport(id, dataParams, null, getReportFormat(), getPage().getLocale(),
                ((Visit) getPage().getVisit()).getUserName(), false, cycle);
    }

    /**
     * Sets every filter property that getFilterApplied checks back to null, so afterwards it
     * returns false. The view mode and thumbnail page number are left unchanged.
     */
    public void clearFilter(IRequestCycle cycle) {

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
        setFilterProtocol(null);
        setFilterPrinterGroupName(null);
        setFilterSignature(null);
        setFilterJobID(null);
        setFilterOffline(null);
    }

    public IPropertySelectionModel getDuplexModel() {
        // Labels are looked up from the component's messages by key, and the leading empty key is
        // the "any" choice.
        return new TapestryMessageSelectionModel(new String[] { "", "duplex", "simplex" }, getMessages());
    }

    /**
     * The setter discards what it is given, because the getter builds a new model on every call.
     * The same holds for the other empty model setters below.
     */
    public void setDuplexModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getGrayscaleModel() {
        return new TapestryMessageSelectionModel(new String[] { "", "grayscale", "not-grayscale" }, getMessages());
    }

    public void setGrayscaleModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getInvoicedModel() {
        return new TapestryMessageSelectionModel(new String[] { "", "invoiced", "not-invoiced" }, getMessages());
    }

    public void setInvoicedModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getPaperStatusModel() {
        // Unlike the duplex model, the unselected entry here is a real message key, which
        // loadFilter recognises as no filter.
        return new TapestryMessageSelectionModel(
                new String[] { "paper-status-deselected", "produced-paper", "not-produced-paper" }, getMessages());
    }

    public void setPaperStatusModel(IPropertySelectionModel model) {
    }

    public IPropertySelectionModel getCancelledModel() {
        // The first key is the unselected sentinel that loadFilter checks for.
        return new TapestryMessageSelectionModel(
                new String[] { "cancelled-deselected", "cancelled", "not-cancelled" }, getMessages());
    }

    public void setCancelledModel(IPropertySelectionModel model) {
    }

    /**
     * Discards whatever is written to it.
     */
    public void setRefundedModel(IPropertySelectionModel model) {
    }

    /**
     * The values null, true and false line up with the labels blank, yes and no. Labels come from
     * the shared Messages bundle in the page locale, not from the component messages.
     */
    public IPropertySelectionModel getYesNoEitherModel() {
        Boolean[] values = { null, true, false };
        String[] labels = { "", Messages.getString(Messages.class, getPage().getLocale(), "yes", new String[0]),
                Messages.getString(Messages.class, getPage().getLocale(), "no", new String[0]) };
        return new ValueAndLabelSelectionModel(values, labels);
    }

    public IPropertySelectionModel getPaperSizeModel() {
        return paperSizeModel.getPaperSizeModel();
    }

    public IPropertySelectionModel getAllocatedAccountTypeModel() {
        return new LocalizedEnumPropertySelectionModel(PersonalOrSharedEnum.getEnumList(), getLocale(), true);
    }

    public IPropertySelectionModel getJobTypeModel() {
        return new LocalizedEnumPropertySelectionModel(PrintJobType.getEnumList(), getLocale(), true);
    }

    /**
     * null is added first so there is a no-filter choice. ALLOWED is removed because it is not a
     * denial reason.
     */
    public IPropertySelectionModel getDeniedReasonModel() {
        List<PrintDeniedReasonEnum> deniedReasons = new ArrayList<>();
        deniedReasons.add(null);
        deniedReasons.addAll(PrintDeniedReasonEnum.getEnumList());
        deniedReasons.remove(PrintDeniedReasonEnum.ALLOWED);
        return new LocalizedEnumPropertySelectionModel(deniedReasons, getLocale());
    }

    public IPropertySelectionModel getRefundStatusModel() {
        // Supplies its own label for the unselected entry instead of relying on a blank one.
        return new LocalizedEnumPropertySelectionModel(RefundStatusEnum.getEnumList(), getLocale(), true,
                getMessages().getMessage("refund-status-deselected"));
    }

    public void setDeniedReasonModel(IPropertySelectionModel model) {
    }

    /**
     * Service parameter 0 must be the printer's Long id. The printer details page opens on its
     * summary tab.
     */
    public void selectPrinter(IRequestCycle cycle) {
        Long id = (Long) cycle.getServiceParameters()[0];
        PrinterDetails page = (PrinterDetails) cycle.getPage("PrinterDetails");
        page.editPrinter(id, PrinterDetails.Tab.SUMMARY);
    }

    /**
     * Any exception while resolving the owner is logged at debug level and turned into null, so
     * one row without an owning user does not stop the table rendering.
     */
    @Nullable
    public User getUserAssociatedWithAccount(Account acc) {
        try {
            return acc.getUserAccountOwner();
        } catch (Exception e) {
            logger.debug("Can't find user account: {}", e.getMessage());
            return null;
        }
    }

    public boolean isJobCancelled(PrinterUsageLog log) {
        return log.isCancelled();
    }

    /**
     * Fully printed means paper was produced and the job was not cancelled. A cancelled job that
     * still produced paper counts as partially printed instead.
     */
    public boolean isJobFullyPrinted(PrinterUsageLog log) {
        return log.getProducedPaper() && !log.isCancelled();
    }

    public boolean isJobPartiallyPrinted(PrinterUsageLog log) {
        return log.getProducedPaper() && log.isCancelled();
    }

    public boolean isScanJob(PrinterUsageLog log) {
        return log.getJobType() == PrintJobType.SCAN;
    }

    public boolean isFaxJob(PrinterUsageLog log) {
        return log.getJobType() == PrintJobType.FAX;
    }

    /**
     * A job counts as not charged if its refund status says so or if usage was not allowed, which
     * covers denied jobs.
     */
    public boolean isJobNotCharged(PrinterUsageLog log) {
        return log.getRefundStatus() == RefundStatusEnum.NOT_CHARGED || !log.isUsageAllowed();
    }

    /**
     * A null reason means the job was not denied.
     */
    public boolean isJobDeniedByFilter(PrinterUsageLog log) {
        PrintDeniedReasonEnum deniedReason = log.getDeniedReason();
        return deniedReason != null && deniedReason.isDeniedType();
    }

    /**
     * A cancelled job without a cancellation-type reason is shown as cancelled from the OS queue.
     * In the other branch the stored reason is read directly, so callers need a non-null reason
     * when the job is not cancelled.
     */
    public String deniedReasonDescription(PrinterUsageLog log) {
        if (log.isCancelled() && (log.getDeniedReason() == null || !log.getDeniedReason().isCancellationType())) {
            // if the print event has been cancelled and doesn't already have a
            // cancellation reason then use the OS queue cancellation reason.
            return PrintDeniedReasonEnum.CANCELLED_FROM_OS_QUEUE.getLocalizedName(getLocale());
        } else {
            return log.getDeniedReason().getLocalizedName(getLocale());
        }
    }

    /**
     * Print and copy jobs that produced no paper never get an edit link. Other jobs get one only
     * for a logged-in admin session that holds CanEditPrintLogs.
     */
    public boolean isShowEditLink(PrinterUsageLog log) {
        if (!log.getProducedPaper() && (log.getJobType() == PrintJobType.PRINT || log.getJobType() == PrintJobType.COPY)) {
            return false;
        }

        Visit visit = getPaperCutPage().getPaperCutVisit();
        return visit.isLoggedIn() && (visit.getLoginType() == LoginType.Admin)
                && visit.getAccessRights().hasAccessRight(AccessRight.CanEditPrintLogs);
    }

    /**
     * Checks run in order: usage allowed, no refund action yet, a positive cost, then the rules
     * for the login type. For example, a job that cost 0 returns false before any login check. A
     * User session also needs user refund requests enabled in config, and an Admin needs
     * CanRefundPrintJobs. Login types other than User and Admin reach the final true.
     */
    public boolean isShowRefundLink(PrinterUsageLog log) {
        // only show refund link for "charged" jobs (i.e. those that are not
        // denied)
        if (!log.isUsageAllowed()) {
            return false;
        }

        // only show link if no refund action has taken place
        if (log.getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
            return false;
        }

        // only show link if the print job is charged
        if (log.getUsageCost() <= 0) {
            return false;
        }

        // users can only refund requests if enabled in config
        if (getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.User
                && !getConfigManager().getBoolean("user.refund-requests.enable")) {
            return false;
        }

        if (getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.Admin) {
            return getPaperCutPage().getPaperCutVisit().getAccessRights()
                    .hasAccessRight(AccessRight.CanRefundPrintJobs);
        }

        return true;
    }

    /**
     * A refund status is shown only after some refund action, meaning the status is neither
     * NOT_REFUNDED nor NOT_CHARGED.
     */
    public boolean isShowRefundStatus(PrinterUsageLog log) {
        return log.getRefundStatus() != RefundStatusEnum.NOT_REFUNDED
                && log.getRefundStatus() != RefundStatusEnum.NOT_CHARGED;
    }

    /**
     * Requires both an Archived status and the right to remove archived jobs.
     */
    public boolean isShowRemoveArchiveLink(PrinterUsageLog log) {
        return log.getArchiveInfo().getStatus().equals(ArchiveManager.ArchiveStatus.Archived)
                && getPaperCutPage().getPaperCutVisit().getAccessRights()
                        .hasAccessRight(AccessRight.CanRemoveArchivedJobs);
    }

    public String shortenDocNameForDisplay(String docName) {
        // Uses the project's own StringUtils, written out in full because the imported StringUtils
        // is the commons one.
        return biz.brarorex.pcng.util.StringUtils.shortenDocName(docName);
    }

    /**
     * Custom sizes show their dimensions formatted with the JVM default locale rather than the
     * page locale, and standard sizes show their display name.
     */
    public String paperSizeForDisplay(PrinterUsageLog log) {
        if (log.getPaperSize().equals(PaperSizeEnum.CUSTOM)) {
            return log.dimensionsToString(Locale.getDefault());
        } else {
            return log.getPaperSize().getDisplayName();
        }
    }

    /**
     * A color count is shown only when it was measured, not estimated, and the device reports
     * color at page level or is an external device.
     */
    public boolean displayColorPageCount(PrinterUsageLog log, Printer p) {
        return !log.isColorPagesEstimated()
                && (p.isExternalDevice() || p.getColorDetectionMode() == PrinterColorDetectionMode.COLOR_PAGE_LEVEL);
    }

    public String colorPagesText(int colorPages) {
        return getMessages().format("color-page-count", colorPages);
    }

    public void selectAccount(IRequestCycle cycle) {
        Long id = (Long) cycle.getServiceParameters()[0];
        AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.editAccount(id);
    }

    public boolean isCommentBlank(String comment) {
        return StringUtils.isBlank(comment);
    }

    /**
     * HTML-escapes the comment so markup in it shows as text.
     */
    public String getEncodedComment(PrinterUsageLog log) {
        return StringEscapeUtils.escapeHtml(log.getComment());
    }

    public boolean isEnableExternalDeviceIntegration() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    /**
     * Job ids are shown to admins when debug mode is on, or to everyone when the display setting
     * is on.
     */
    public boolean isShowJobID() {
        return (isEnableAdminFunctions() && getConfigManager().getBoolean("system.enable-debug"))
                || getConfigManager().getBoolean("display.job.show-job-id");
    }

    public boolean isUsersPersonalAccount(User user, Account acc) {
        return user.getBuiltInUserAccount().getId() == acc.getId();
    }

    public boolean isURI(String docName) {
        return StringUtils.isNotBlank(docName) && (docName.startsWith("http://") || docName.startsWith("https://"));
    }

    /**
     * Check if a filter is active. Used to display "edit filter" vs "set filter"
     */
    public boolean getFilterApplied() {
        // Each check mirrors a condition under which loadFilter adds a restriction. The job type
        // check counts only when external device integration is enabled, because loadFilter
        // ignores job type otherwise.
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
        if (getFilterJobType() != null) {
            if (isEnableExternalDeviceIntegration()) {
                return true;
            }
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
        if (getFilterProtocol() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterPrinterGroupName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterSignature())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterInvoiced())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterComment())) {
            return true;
        }
        if (getFilterOffline() != null) {
            return true;
        }
        return StringUtils.isNotBlank(getFilterJobID());
    }

    /**
     * By default the display columns are used for the table definition.
     */
    public String getDisplayColumnDefinition() {
        // Builds the contrib Table column list as a comma-separated string. A leading ! marks a
        // column that cannot be sorted. For example, when restricted to one user in DETAILS view
        // the list is "usageDate, accountName, printerDisplayName, totalPages, usageCost,
        // documentName, !attributes, status".
        StringBuilder cols = new StringBuilder();

        // show Thumbnails if they are enabled
        if (isArchivingEnabled() && "HYBRID".equals(getJobListView())) {
            cols.append("!thumbnail, ");
        }
        cols.append("usageDate, ");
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

    /**
     * Picks the icon from the refund status. Any status other than pending or rejected gets the
     * refunded icon, and a null status is logged with the printed icon as a fallback.
     */
    public IAsset getRefundStatusIconAsset(PrinterUsageLog log) {
        RefundStatusEnum s = log.getRefundStatus();
        if (s == null) {
            // should not happen.
            logger.error("Looked up refund status icon for job with no refund status: {}", log);
            return getAsset("printed");
        } else if (s == RefundStatusEnum.REFUND_REQUEST_PENDING) {
            return getAsset("refundPending");
        } else if (s == RefundStatusEnum.REFUND_REQUEST_REJECTED) {
            return getAsset("refundDenied");
        } else {
            return getAsset("refunded");
        }
    }

    @Nullable
    public String getPrinterLogReportTitle() {
        // The title stays null unless the table is restricted to a single user.
        String reportTitle = null;
        User onlyOnUser = getOnlyOnUser();
        if (onlyOnUser != null) {
            reportTitle = format("print-logs-report-for", onlyOnUser.getUserName());
        }
        return reportTitle;
    }

    /**
     * Get the data parameters for the printer logs that will display in the
     * audit report.
     *
     * @return the data params to be used for rendering an audit report.
     */
    public DataParams getPrinterLogDataParams() {
        // Unlike generateReport, no date range or row limit is set here. The dates still travel
        // inside the filter.
        DataParams params = new DataParams();
        params.getSortParams((Table) getComponent("table"));
        params.setParam("filter", loadFilter());
        return params;
    }

    /**
     * Shows the original cost only for refunded statuses where compareBalance finds the current
     * and original costs differ. For example, a partial refund that left 0.50 of an original 1.00
     * shows it.
     */
    public boolean isOriginalCostVisible(PrinterUsageLog log) {
        return (log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL
                || log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL
                || log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL
                || log.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL)
                && getCreditUtilities().compareBalance(log.getUsageCost(), log.getOriginalUsageCost()) != 0;
    }

    /**
     * Any status not listed above falls through to the rejected caption, including the rejected
     * status itself.
     */
    public String getRefundStatusCaptionText(PrinterUsageLog log) {
        RefundStatusEnum s = log.getRefundStatus();
        String text;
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
     * All four refunded statuses share one "refunded" label, and the pending status has its own
     * label.
     */
    public String getRefundStatusLinkText(PrinterUsageLog log) {
        RefundStatusEnum s = log.getRefundStatus();
        String text;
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
        return log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL
                || log.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL;
    }

    public boolean isRefundPending(PrinterUsageLog log) {
        return log.getRefundStatus() == RefundStatusEnum.REFUND_REQUEST_PENDING;
    }

    /**
     * Returns an HTML fragment with values joined by br tags. A partial auto refund gives an empty
     * string. The rejected branch needs a refund request whose own status is rejected. Anything
     * else is logged as an error and returns an empty string.
     */
    public String getRefundStatusInfoText(PrinterUsageLog log) {
        String text = "";
        RefundStatusEnum s = log.getRefundStatus();
        if (s == RefundStatusEnum.REFUNDED_AUTO_FULL) {
            text = getMessage("amount-refunded") + ": " + formatCost(log.getOriginalUsageCost());
        } else if (s == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
            // do nothing
        } else if (s == RefundStatusEnum.REFUND_REQUEST_PENDING) {
            // The pending branch reads the refund request without a null check, so a pending log
            // is expected to carry one.
            text = getMessage("amount-requested") + ": " + formatCost(log.getRefundRequest().getRequestAmount())
                    + "<br />" + getMessage("refund-reason") + ": " + getRefundRequestReason(log) + "<br />"
                    + getMessage("date-refund-requested") + ": "
                    + formatDateTime(log.getRefundRequest().getRequestDate());
        } else if (s == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
            text = generateApprovedByMessage(log);
        } else if (s == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL) {
            text = generateApprovedByMessage(log);
        } else if (log.getRefundRequest() != null
                && log.getRefundRequest().getStatus() == RefundStatusEnum.REFUND_REQUEST_REJECTED) {
            text = getMessage("amount-requested") + ": " + formatCost(log.getRefundRequest().getRequestAmount())
                    + "<br />" + getMessage("refund-reason") + ": " + getRefundRequestReason(log) + "<br />"
                    + getMessage("rejected-by") + ": " + log.getRefundRequest().getResponseUsername() + "<br />"
                    + getMessage("refund-response") + ": " + getRefundResponseReason(log.getRefundRequest());
        } else {
            logger.error("Unknown refund status: {}", s);
        }
        return text;
    }

    /**
     * The requester's reason is HTML-escaped. If there is no request or the reason is blank, an
     * italic placeholder message is used instead.
     */
    String getRefundRequestReason(final PrinterUsageLog log) {
        StringBuilder sb = new StringBuilder();
        RefundRequest refundRequest = log.getRefundRequest();
        if (refundRequest == null || StringUtils.isBlank(refundRequest.getRequestReason())) {
            sb.append("<em>");
            sb.append(getMessage("no-refund-request-reason"));
            sb.append("</em>");
        } else {
            sb.append(StringEscapeUtils.escapeHtml(refundRequest.getRequestReason()));
        }
        return sb.toString();
    }

    /**
     * Expects a non-null refund request. The requested amount and reason lines appear only when
     * the request has a requesting user. The responder's name is appended as stored.
     */
    String generateApprovedByMessage(final PrinterUsageLog log) {
        StringBuilder sb = new StringBuilder();
        RefundRequest refundRequest = log.getRefundRequest();

        sb.append(getMessage("amount-refunded")).append(": ").append(formatCost(refundRequest.getRefundedAmount()));
        sb.append("<br />");
        if (refundRequest.getRequestUser() != null) {
            sb.append(getMessage("amount-requested")).append(": ");
            sb.append(formatCost(refundRequest.getRequestAmount()));
            sb.append("<br />");
            sb.append(getMessage("refund-reason")).append(": ");
            sb.append(getRefundRequestReason(log));
            sb.append("<br />");
        }
        sb.append(getMessage("approved-by")).append(": ").append(refundRequest.getResponseUsername());
        sb.append("<br />");
        sb.append(getMessage("refund-response")).append(": ");
        sb.append(getRefundResponseReason(refundRequest));
        return sb.toString();
    }

    /**
     * Escapes the response text, or uses an italic placeholder when it is blank.
     */
    private String getRefundResponseReason(final RefundRequest refundRequest) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(refundRequest.getResponseReason())) {
            sb.append(StringEscapeUtils.escapeHtml(refundRequest.getResponseReason()));
        } else {
            sb.append("<em>");
            sb.append(getMessage("no-refund-request-response"));
            sb.append("</em>");
        }
        return sb.toString();
    }

    /**
     * Admins see "refund", users see "request-refund", and an empty string is returned when nobody
     * is logged in.
     */
    public String getRefundLinkName() {
        Visit visit = getPaperCutPage().getPaperCutVisit();
        if (visit.isLoggedIn() && visit.getLoginType() == LoginType.Admin) {
            return getMessages().getMessage("refund");
        } else if (visit.isLoggedIn() && visit.getLoginType() == LoginType.User) {
            return getMessages().getMessage("request-refund");
        } else {
            return "";
        }
    }

    public void requestRefund(IRequestCycle cycle) {
        Visit visit = getPaperCutPage().getPaperCutVisit();
        // Service parameter 0 is the log id as a Long, unboxed here.
        long logId = (Long) cycle.getServiceParameters()[0];
        // Admins refund directly and pass the current page name along with the log id. Users file
        // a request instead. Other login types do nothing.
        if (visit.getLoginType() == LoginType.Admin) {
            PrintLogRefund page = (PrintLogRefund) cycle.getPage("PrintLogRefund");
            page.refundJob(logId, cycle.getPage().getPageName());
        } else if (visit.getLoginType() == LoginType.User) {
            UserRefundRequest page = (UserRefundRequest) cycle.getPage("UserRefundRequest");
            page.refundRequest(logId);
        }
    }

    public void editLog(IRequestCycle cycle) {
        // The listener can run even when no edit link was rendered, so the access right is checked
        // again here.
        if (!getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditPrintLogs)) {
            // user does not have explicit right to edit print logs so do nothing
            return;
        }

        long logId = (Long) cycle.getServiceParameters()[0];
        PrintLogEdit page = (PrintLogEdit) cycle.getPage("PrintLogEdit");
        // The current page name is passed along with the log id to the edit page.
        page.editPrintLog(logId, cycle.getPage().getPageName());
    }

    /**
     * Does nothing on purpose: the request round trip alone re-renders the table with the current
     * filter properties.
     */
    public void refresh(final IRequestCycle cycle) {
        // just refresh
    }

    public boolean isRestrictedToUser() {
        return getOnlyOnUser() != null;
    }

    public boolean isSiteServersEnabled() {
        return getServerManager().isSiteServers();
    }

    public boolean isRestrictedToPrinter() {
        return getOnlyOnPrinter() != null;
    }

    public boolean isRestrictedToAccount() {
        return getOnlyAssociatedAccount() != null;
    }

    public boolean isEnableAdminFunctions() {
        Visit v = getPaperCutPage().getPaperCutVisit();
        return (v.isLoggedIn() && (v.getLoginType() == LoginType.Admin));
    }

    /**
     * Builds a new filter from the current properties on every call, and returns only restrictions
     * for values that are actually set. Restrictions bound to the component (user, account,
     * printer, printer access limits) are applied before the form filters.
     */
    private PrinterUsageLogFilter loadFilter() {
        PrinterUsageLogFilter f = new PrinterUsageLogFilter();
        f.setAllowed(null);

        // Throws before any query when a user restriction is required but no user is bound.
        if (isRequiresOnlyOnUser() && getOnlyOnUser() == null) {
            throw new IllegalAccessError("Unable to access data. Required parameter is not provided.");
        }
        Visit v = (Visit) getPage().getVisit();
        // Admins limited to certain printers get the printer id list as a restriction, in addition
        // to any single-printer restriction.
        if (v.isAdminLimitAccessToPrinters()) {
            List<Long> accessiblePrinterIds = new ArrayList<>(v.getAdminLimitAccessToPrintersAsSet());
            f.setPrinterList(accessiblePrinterIds);
        }
        if (getOnlyOnUser() != null) {
            f.setUser(getOnlyOnUser());
        }
        if (getOnlyAssociatedAccount() != null) {
            List<Account> accountList = new ArrayList<>();
            accountList.add(getOnlyAssociatedAccount());
            f.setAssociatedAccounts(accountList);
        }
        if (getOnlyOnPrinter() != null) {
            f.setPrinter(getOnlyOnPrinter());
        }

        Date minDate = getFilterMinDate();
        if (minDate != null) {
            // Truncates to the start of the day, so a time of 2:30 pm becomes midnight at the
            // start of that same day.
            minDate = DateTimeUtils.truncateTime(minDate); // convert to
            // beginning of
            // day
        }

        f.setMinDate(minDate);
        Date maxDate = getFilterMaxDate();
        if (maxDate != null) {
            // Extends the maximum to the last second of its day, so jobs later on the chosen day
            // are still included.
            maxDate = DateTimeUtils.getLastSecondOfDay(maxDate); // convert to
            // end of day
        }

        f.setMaxDate(maxDate);
        if (StringUtils.isNotBlank(getFilterGroupName())) {
            f.setGroupName(getFilterGroupName());
        }
        if (StringUtils.isNotBlank(getFilterUserName())) {
            f.setLikeUser(getFilterUserName());
        }
        if (StringUtils.isNotBlank(getFilterServerName())) {
            f.setLikeServerName(getFilterServerName());
        }
        if (StringUtils.isNotBlank(getFilterPrinterName())) {
            f.setLikePrinterName(getFilterPrinterName());
        }
        if (StringUtils.isNotBlank(getFilterDocumentName())) {
            // Document name, client machine and comment get wildcards on both sides for a
            // contains-match. The user, server and printer names above do not.
            f.setLikeDocumentName("%" + getFilterDocumentName() + "%");
        }
        if (StringUtils.isNotBlank(getFilterClientMachine())) {
            f.setLikeClientMachine("%" + getFilterClientMachine() + "%");
        }
        if (StringUtils.isNotBlank(getFilterDuplex())) {
            // Any non-blank value other than "duplex" becomes false, so "simplex" filters to
            // non-duplex jobs.
            f.setDuplex("duplex".equals(getFilterDuplex()));
        }
        if (StringUtils.isNotBlank(getFilterGrayscale())) {
            f.setGrayscale("grayscale".equals(getFilterGrayscale()));
        }

        // The sentinel key and null both leave produced-paper unfiltered. "produced-paper" gives
        // true and "not-produced-paper" gives false.
        if (getFilterPaperStatus() != null && !getFilterPaperStatus().equals("paper-status-deselected")) {
            f.setProducedPaper(getFilterPaperStatus().equals("produced-paper"));
        } else {
            f.setProducedPaper(null);
        }

        if (getFilterCancelled() != null && !getFilterCancelled().equals("cancelled-deselected")) {
            f.setCancelled(getFilterCancelled().equals("cancelled"));
        } else {
            f.setCancelled(null);
        }

        // The denied choice is inverted into allowed: true gives allowed false, and false gives
        // allowed true.
        if (getFilterDenied() == null) {
            f.setAllowed(null);
        } else {
            f.setAllowed(!getFilterDenied());
        }
        // Set unconditionally, so a null reason clears any earlier reason restriction.
        f.setDeniedReason(getFilterDeniedReason());

        if (StringUtils.isNotBlank(getFilterInvoiced())) {
            f.setInvoicedOnly("invoiced".equals(getFilterInvoiced()));
        }
        if (StringUtils.isNotBlank(getFilterComment())) {
            f.setLikeComment("%" + getFilterComment() + "%");
        }
        if (getFilterPaperSize() != null) {
            f.setPaperSize(getFilterPaperSize());
        }
        if (getFilterAllocatedAccountType() != null) {
            f.setAssociatedWithType(getFilterAllocatedAccountType());
        }
        // The job type is applied only when external device integration is on, which matches
        // getFilterApplied.
        if (getFilterJobType() != null) {
            if (isEnableExternalDeviceIntegration()) {
                List<PrintJobType> list = new ArrayList<>();
                list.add(getFilterJobType());
                f.setJobTypes(list);
            }
        }
        if (getFilterProtocol() != null) {
            f.setProtocol(getFilterProtocol());
        }
        // When both bounds are given they are ordered before use. For example, min 10 and max 3
        // become min 3 and max 10.
        if (getFilterMinPages() != null && getFilterMaxPages() != null) {
            Integer maxValue = Math.max(getFilterMaxPages(), getFilterMinPages());
            Integer minValue = Math.min(getFilterMaxPages(), getFilterMinPages());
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

        // The refunded flag is always null. Refund filtering goes only through the status.
        if (getFilterRefundStatus() != null) {
            f.setRefunded(null);
            f.setRefundStatus(getFilterRefundStatus());
        } else {
            f.setRefundStatus(null);
            f.setRefunded(null);
        }
        if (StringUtils.isNotBlank(getFilterPrinterGroupName())) {
            f.setPrinterGroup(getFilterPrinterGroupName());
        }
        if (StringUtils.isNotBlank(getFilterSignature())) {
            f.setSignature(getFilterSignature());
        }
        if (StringUtils.isNotBlank(getFilterJobID())) {
            f.setJobID(getFilterJobID());
        }
        if (getFilterOffline() != null) {
            f.setOfflineUsage(getFilterOffline());
        }
        return f;
    }

    /**
     * Maps a group and type pair to a report id, and returns null for pairs with no report.
     * Examples are SHARED_ACCOUNT_AND_PARENT_ACCOUNT with BY_JOB or LOGS, and any group not listed
     * such as NOTHING. The group is dereferenced first, so it must not be null.
     */
    @Nullable
    public static ReportID getPrintReportId(ReportGroupEnum group, ReportTypeEnum type) {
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
                // no report for this combination
            } else if (type.equals(ReportTypeEnum.LOGS)) {
                // no report for this combination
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
        // The job id and signature are inserted into the list markup without escaping.
        return "<ul><li>" + getMessage("job-id") + ": " + log.getJobID() + "</li><li>" + getMessage("signature")
                + ": " + log.getSignature() + "</li></ul>";
    }

    /**
     * is this hwCheckStatus checked to a final state.
     */
    public boolean isJobHardwareChecked(PrinterUsageLog log) {
        HardwareCheckStatus hwStat = log.getHardwareCheckStatus();
        // A null hardware check status counts as not checked.
        return hwStat != null && hwStat != HardwareCheckStatus.NOT_CHECKED;
    }

    public String getHardwareCheckStatusCaption(PrinterUsageLog log) {
        HardwareCheckStatus hwStat = log.getHardwareCheckStatus();
        // Expects a non-null status.
        return hwStat.getLocalizedName(getLocale());
    }

    public boolean isAllowHardwareCheckApply(PrinterUsageLog log) {
        // Denied jobs, and cancelled jobs that produced no paper, can never have an adjustment
        // applied. Otherwise the check must be in CHECKED_NOT_ADJUSTED and the session must hold
        // an edit or refund right.
        if (log.getDeniedReason() != null && log.getDeniedReason() != PrintDeniedReasonEnum.ALLOWED) {
            return false;
        }
        if (log.isCancelled() && !log.getProducedPaper()) {
            // such jobs should be treated as denied in reports
            return false;
        }
        HardwareCheckStatus hwStat = log.getHardwareCheckStatus();
        return hwStat == HardwareCheckStatus.CHECKED_NOT_ADJUSTED && canApplyHardwareCheckAdjustments();
    }

    /**
     * Check if the user has the rights to apply a hardware check adjustment.
     *
     * @return true if the user can apply a hardware check adjustment.
     */
    public boolean canApplyHardwareCheckAdjustments() {
        AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        return rights.hasAccessRight(AccessRight.CanEditPrintLogs)
                || rights.hasAccessRight(AccessRight.CanRefundPrintJobs);
    }

    /**
     * Listener that applies a hardware check adjustment to the log whose id is in service
     * parameter 0.
     */
    public void applyHardwareCheck(IRequestCycle cycle) {
        AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        // Repeats the right check from canApplyHardwareCheckAdjustments, because the listener runs
        // whether or not the apply link was shown.
        if (!rights.hasAccessRight(AccessRight.CanEditPrintLogs)
                && !rights.hasAccessRight(AccessRight.CanRefundPrintJobs)) {
            // user does not have explicit right to edit print logs or refund
            // (hence application of hw check adjustments) so do nothing
            return;
        }

        long logId = (Long) cycle.getServiceParameters()[0];

        PrinterUsageLog log = getUsageLogManager().getPrintLogById(logId);
        if (log == null) {
            // An unknown id is logged and ignored rather than raised.
            logger.error("Cannot apply hardware check because no job found with job id: {}.", logId);
            return;
        }

        // The account modify lock for the job's user and charged account is taken first. The new
        // transaction starts and finishes inside the locked runnable, so the adjustment commits
        // before the lock is released.
        ServiceLocks.runWithModifyAccountLock(log.getUsedByUser().getUserName(), log.getChargedToAccount(),
                (Runnable) () -> getTransactionHelper().runInNewTransaction((TransactionHelper.InTxnRunnable) () -> {
                    getPrintEventOperationsManager().applyHardwareCheckAdjustment(logId);
                    return null;
                }));
    }

    private String cleanJS(String js) {
        // Prepares text for a double-quoted JavaScript string literal: quotes are escaped,
        // carriage returns are dropped and newlines become \n. For example, the text say "hi"
        // followed by a newline becomes say \"hi\"\n.
        return js.replace("'", "\\'").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
    }

    // True if the hardware check is neither unchecked nor a plain confirmation.
    private boolean isAllowDisplayHardwareCheckPopup(PrinterUsageLog log) {
        HardwareCheckStatus hws = log.getHardwareCheckStatus();
        return !(hws == HardwareCheckStatus.NOT_CHECKED || hws == HardwareCheckStatus.CHECKED);
    }

    /**
     * Returns a JavaScript call that opens the hardware check dialog. It returns an empty string
     * when the status is unchecked or a plain confirmation, or when there is no check record.
     */
    public String getHardwareCheckPopupJS(PrinterUsageLog log) {
        if (!isAllowDisplayHardwareCheckPopup(log)) {
            return "";
        }
        HardwareCheck hwc = log.getHardwareCheck();
        if (hwc == null) {
            return "";
        }

        String title = cleanJS(getMessage("hw-check-info") + " - " + getHardwareCheckStatusCaption(log));
        String body = cleanJS(getHardwareCheckPopupBody(log));
        String confirmApplyMsg = "";
        // An extra confirmation message is added when some amount has already been refunded. The
        // refund status must therefore be non-null here.
        if (log.getRefundStatus().isAnyAmountRefunded()) {
            confirmApplyMsg = cleanJS(getMessage("hw-check-apply-already-refunded"));
        }

        // The apply URL is read at click time, with jQuery, from the link whose element id is
        // "applyhwcheck" followed by the log id.
        return "displayHWCheckDialog(\"" + title + "\", \"" + body + "\", \"" + confirmApplyMsg + "\", $('#applyhwcheck"
                + log.getId() + "').attr('href'));";
    }

    /**
     * Builds a paragraph with one of three messages. A color-only difference with equal totals
     * uses the color message, unless the check is a confirmation. A confirmation with color pages
     * uses the confirmed-color message. Every other case compares the original and checked totals.
     */
    public String getHardwareCheckInfoText(PrinterUsageLog log) {

        HardwareCheck hwc = log.getHardwareCheck();
        if (hwc == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<p>");

        if (hwc.getStatus() != HardwareCheckStatus.CHECKED && hwc.getTotalPagesDiff() == 0
                && hwc.getColorPagesDiff() != 0) {
            sb.append(format("hw-check-popup-info-color", formatInteger(hwc.getCheckColorPages()),
                    formatInteger(hwc.getCheckTotalPages())));
        } else if (hwc.getStatus() == HardwareCheckStatus.CHECKED && hwc.getCheckColorPages() > 0) {
            sb.append(format("hw-check-popup-info-color-confirmed", formatInteger(hwc.getOrigTotalPages()),
                    formatInteger(hwc.getCheckTotalPages()), formatInteger(hwc.getCheckColorPages())));
        } else {
            sb.append(format("hw-check-popup-info", formatInteger(hwc.getOrigTotalPages()),
                    formatInteger(hwc.getCheckTotalPages())));
        }

        sb.append("</p>");

        // The "more info" hint is added only when getHardwareCheckPopupJS would actually produce a
        // dialog.
        if (isAllowDisplayHardwareCheckPopup(log)) {
            sb.append("<p>");
            sb.append(getMessage("hw-check-more-info"));
            sb.append("</p>");
        }

        return sb.toString();

    }

    /**
     * A confirmed check reports its totals. Otherwise the total page difference decides the
     * wording, for example -2 gives the "less pages" message with 2. Color pages are considered
     * only when totals match. If both differences are zero the line is empty.
     */
    private String getHardwareCheckSummaryLine(HardwareCheck hwc, PrinterUsageLog log) {
        if (hwc == null) {
            return "";
        }

        HardwareCheckStatus status = hwc.getStatus();

        StringBuilder sb = new StringBuilder();

        if (status == HardwareCheckStatus.CHECKED) {
            if (hwc.getCheckColorPages() > 0) {
                sb.append(format("hw-check-confirmed-color", formatInteger(hwc.getCheckTotalPages()),
                        formatInteger(hwc.getCheckColorPages())));
            } else {
                sb.append(format("hw-check-confirmed", formatInteger(hwc.getCheckTotalPages())));
            }
        } else {

            int totalPageDiff = hwc.getTotalPagesDiff();
            int colorPageDiff = hwc.getColorPagesDiff();

            if (totalPageDiff > 0) {
                sb.append(format("hw-check-more-pages", totalPageDiff));
            } else if (totalPageDiff < 0) {
                sb.append(format("hw-check-less-pages", -totalPageDiff));
            } else {
                // total page counts are the same, consider color pages.

                if (colorPageDiff != 0 && log.isColorPagesEstimated()) {
                    sb.append(format("hw-check-reported", hwc.getCheckTotalPages(), hwc.getCheckColorPages()));
                } else {
                    if (colorPageDiff > 0) {
                        // More
                        sb.append(format("hw-check-more-color", colorPageDiff));
                    } else if (colorPageDiff < 0) {
                        // less
                        sb.append(format("hw-check-less-color", -colorPageDiff));
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * The popup body is HTML: the summary line, a manual link, then for checks that were not
     * simply confirmed the server and printer figures, any applied adjustment and what applying
     * would change.
     */
    public String getHardwareCheckPopupBody(PrinterUsageLog log) {

        HardwareCheck hwc = log.getHardwareCheck();
        if (hwc == null) {
            return "";
        }

        HardwareCheckStatus status = hwc.getStatus();

        StringBuilder sb = new StringBuilder();

        sb.append(getHardwareCheckSummaryLine(hwc, log));
        sb.append(" ");
        sb.append("<a href=\"").append(ManualLink.buildManualLink("applicationserver/printer-hwcheck"))
                .append("\" target=\"blank\">").append(getMessage("hw-check-why")).append("</a>");

        sb.append("<br/>");

        if (status != HardwareCheckStatus.CHECKED) {

            sb.append("<br/>");
            sb.append("<div style=\"margin-left: 15px\">");
            sb.append(getMessage("hw-server-reported"));
            sb.append("<ul>");
            appendLI(sb, format("hw-total-pages", hwc.getOrigTotalPages()));
            // The server's color count is listed only when the printer reported a color count of
            // zero or more.
            if (hwc.getCheckColorPages() >= 0) {
                appendLI(sb, format("hw-color-pages", hwc.getOrigColorPages()));
            }
            appendLI(sb, format("hw-cost", formatCost(hwc.getOrigCost())));
            sb.append("</ul>");

            sb.append("<br/>");
            sb.append(getMessage("hw-printer-reported"));
            sb.append("<ul>");
            // Printer-side figures are listed only when they are zero or more, each followed by
            // its bold more/less note.
            if (hwc.getCheckTotalPages() >= 0) {
                appendLI(sb, format("hw-total-pages", hwc.getCheckTotalPages()) + " "
                        + lessMoreText(hwc.getTotalPagesDiff()));
            }
            if (hwc.getCheckColorPages() >= 0) {
                appendLI(sb, format("hw-color-pages", hwc.getCheckColorPages()) + " "
                        + lessMoreText(hwc.getColorPagesDiff()));
            }

            // A positive difference means the printer-based cost is higher. For example, an
            // original cost of 1.00 and a checked cost of 1.20 give +0.20, and the account
            // adjustment line then shows -0.20.
            double costDiff = hwc.getCheckCost() - hwc.getOrigCost();
            appendLI(sb, format("hw-cost", formatCost(hwc.getCheckCost())) + " " + lessMoreText(costDiff));

            sb.append("</ul>");
            sb.append("</div>");

            if (hwc.getAdjustmentAppliedDate() != null) {
                sb.append("<br/><br/>");

                // Adjustments recorded by a name starting with "[system]" are shown as automatic,
                // without the name.
                if (StringUtils.isNotEmpty(hwc.getAdjustmentAppliedBy())
                        && hwc.getAdjustmentAppliedBy().startsWith("[system]")) {
                    sb.append(format("hw-adjust-applied-auto", formatDateTime(hwc.getAdjustmentAppliedDate())));
                } else {
                    sb.append(format("hw-adjust-applied", hwc.getAdjustmentAppliedBy(),
                            formatDateTime(hwc.getAdjustmentAppliedDate())));
                }
            }

            if (isAllowHardwareCheckApply(log)) {
                sb.append("<br/><br/>");
                sb.append(getMessage("hw-apply-diff-desc"));

                sb.append("<ul>");
                // Cost lines are added only when compareCredit says the costs differ. A page-count
                // line is added when either page difference is non-zero.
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
     * Zero gives no text. Otherwise the absolute value goes into the more or less message in bold
     * parentheses, for example 3 gives "more 3" and -3 gives "less 3".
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
     * Same as the int version but formats a cost. Only an exact 0.0 counts as no difference.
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

    /**
     * The item text is appended as HTML, so markup such as the more/less emphasis is kept.
     */
    private void appendLI(StringBuilder sb, String text) {
        sb.append("<li>").append(text).append("</li>");
    }

    /**
     * True when either print archiving is on in config or the scan archiving feature is enabled.
     */
    public boolean isArchivingEnabled() {
        return getConfigManager().getBoolean("archiving.enabled")
                || getScanArchiveManager().isFeatureAndScanArchivingEnabled();
    }

    /**
     * For Jobs.
     */
    public boolean isPrintArchivingEnabled() {
        // Checks only the print archiving setting. Scan archiving is handled separately by the
        // scan archive manager.
        return getConfigManager().getBoolean("archiving.enabled");
    }

    public boolean isDisplayArchiveControls() {
        // Requires an admin session, archiving enabled and the right to access archived jobs. With
        // a printer restriction, a normal printer also needs print archiving and an external
        // device needs scan archiving. With no printer restriction, the printer check passes.
        return isEnableAdminFunctions() && isArchivingEnabled() && (getOnlyOnPrinter() == null
                || (!getOnlyOnPrinter().isExternalDevice() && isPrintArchivingEnabled())
                || (getOnlyOnPrinter().isExternalDevice())
                        && getScanArchiveManager().isFeatureAndScanArchivingEnabled())
                && getPaperCutPage().getPaperCutVisit().getAccessRights()
                        .hasAccessRight(AccessRight.CanAccessArchivedJobs);
    }

    @Nullable
    public String getThumbnailPath(PrinterUsageLog log) {
        ArchiveManager.ArchiveInfo archiveInfo = log.getArchiveInfo();
        String jobUid = log.getJobUid();
        // A thumbnail path is built only when the log is archived and has both an archive path and
        // a job uid. It always points at page 1 of 1.
        if (archiveInfo.isArchived() && archiveInfo.getArchivePath() != null && jobUid != null) {
            int page = 1;
            int pages = 1;
            return getArchiveManager().constructImageUrl(archiveInfo.getArchivePath(), jobUid, page, pages,
                    200, 500, ArchiveManager.THUMBNAIL_FORMAT);
        } else {
            return null;
        }
    }

    public boolean isFaxCopyJob(PrinterUsageLog log) {
        return log.getJobType() == PrintJobType.FAX || log.getJobType() == PrintJobType.COPY;
    }

    public String getArchiveErrorMessage(PrinterUsageLog log) {
        // Fax and copy jobs always get the unsupported-job-type message, whatever their archive
        // status.
        if (isFaxCopyJob(log)) {
            return getMessage("archiving-preview-not-archived-job-type");
        }
        // The switch expression has no default, so adding a status constant without a case here
        // stops compilation.
        return switch (log.getArchiveInfo().getStatus()) {
            case Archived -> "";
            case ArchivingDisabled -> getMessage("archiving-preview-not-archived-disabled");
            case Deleted -> getMessage("archiving-preview-not-archived-deleted");
            case DiskFull -> getMessage("archiving-preview-not-archived-disk-full");
            case PrinterDisabled -> getMessage("archiving-preview-not-archived-disabled-on-printer");
            case UserDisabled -> getMessage("archiving-preview-not-archived-disabled-on-user");
            case ScriptDisabled -> getMessage("archiving-preview-not-archived-disabled-by-script");
            case UnsupportedJobType -> getMessage("archiving-preview-not-archived-job-type");
            case ScanActionDisabled -> getMessage("archiving-preview-not-archived-disabled-by-scan-action");
            case ArchivingUnavailable, OtherNotArchived -> getMessage("archiving-preview-not-archived");
        };
    }

    public String getNumPagesText(int numPages) {
        // Any count of 1 or less uses the singular message.
        return numPages > 1 ? format("x-pages", numPages) : getMessage("1-page");
    }

    public int getArchivingMaxPreviewPages() {
        // A blank value, the word "default" in any case, or text that does not parse as a number
        // all give 200.
        final int DEFAULT_MAX = 200;

        String s = getConfigManager().getString("archiving.images.viewer.max-pages");
        if (StringUtils.isBlank(s) || s.equalsIgnoreCase("default")) {
            return DEFAULT_MAX;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return DEFAULT_MAX;
        }
    }

    /**
     * Number of pages in the preview. This is calculated as the minimum of:
     * (printed) and (total-pages)/copies
     */
    public int getArchivingPages(PrinterUsageLog log) {
        if (!log.getArchiveInfo().isArchived()) {
            return 0;
        }

        // If an adjustment was applied, the original total is taken from the check record. If the
        // check was not adjusted, the printer's checked total is used as the pages printed.
        HardwareCheckStatus hwCheckStatus = log.getHardwareCheckStatus();
        int origTotalPages;
        if (hwCheckStatus == HardwareCheckStatus.CHECKED_ADJUSTED) {
            origTotalPages = log.getHardwareCheck().getOrigTotalPages();
        } else {
            origTotalPages = log.getTotalPages();
        }

        int pagesPrinted;
        if (hwCheckStatus == HardwareCheckStatus.CHECKED_NOT_ADJUSTED) {
            pagesPrinted = log.getHardwareCheck().getCheckTotalPages();
        } else {
            pagesPrinted = log.getTotalPages();
        }

        // For example, 20 pages over 2 copies gives 10 pages per copy, so the preview shows
        // min(20, 10) = 10. Integer division rounds down, so 21 over 2 also gives 10.
        int copies = log.getCopies();
        int pagesPerCopy;
        if (copies <= 1) {
            pagesPerCopy = origTotalPages;
        } else {
            pagesPerCopy = origTotalPages / copies;
        }
        return Math.min(pagesPrinted, pagesPerCopy);
    }

    /**
     * Serves rows for the contrib Table, with every query using the outer component's current
     * loadFilter result.
     */
    class PrintLogTableModel implements IBasicTableModel {

        /**
         * -1 means no count is cached. Any other value is reused until a page fetch resets it.
         */
        private int _count = -1;

        @Override
        public int getRowCount() {
            // The count query runs at most once between page fetches.
            if (_count < 0) {
                _count = getUsageLogManager().countPrintLogs(loadFilter());
            }
            return _count;
        }

        public Iterator<Object[]> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn,
                boolean bSortOrder) {
            // A missing sort column is passed on as null. The sort direction flag is passed
            // through unchanged.
            String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            // Clears the cached count so the next getRowCount re-queries with the filter used for
            // this page.
            _count = -1;
            List<Object[]> in = getUsageLogManager()
                    .getPrintLogs(loadFilter(), sortColumn, bSortOrder, nFirst, nPageSize);
            return in.iterator();
        }

        /**
         * Thumbnail rows are always sorted by usage date with the direction flag true. For
         * example, page 3 at 20 records per page starts at row 40.
         */
        public List<Object[]> getCurrentPageRowsThumbnails() {
            PrinterUsageLogFilter filter = loadFilter();
            String sortField = "usageDate";
            int startIndex = (getThumbsPageNum() - 1) * getPaperCutPage().getRecordsPerPage();
            int maxResults = getPaperCutPage().getRecordsPerPage();
            logger.debug("Get thumbnails: {} pages: {}, page: {}", startIndex, maxResults, getThumbsPageNum());
            _count = -1;
            return getUsageLogManager().getPrintLogs(filter, sortField, true, startIndex, maxResults);
        }
    }

    public IPropertySelectionModel getProtocolSelectionModel() {
        // Only web print, email printing and mobility print are offered as protocol choices.
        List<PrintJobProtocol> list = Lists.newArrayList(PrintJobProtocol.WEB_PRINT, PrintJobProtocol.EMAIL_PRINTING,
                PrintJobProtocol.MOBILITY_PRINT);
        return new LocalizedEnumPropertySelectionModel(list, getLocale(), true);
    }

    public IPropertySelectionModel getOfflineModel() {
        return new LocalizedEnumPropertySelectionModel(YesNoEnum.getEnumList(), getLocale(), true);
    }

    public boolean showBrokenImage(PrinterUsageLog log) {
        // Shows the broken image when the log is not archived, or when it is an archived scan with
        // no files. The && binds before the ||.
        return !log.getArchiveInfo().isArchived()
                || log.getJobType() == PrintJobType.SCAN && !hasArchivedScanFiles(log);
    }

    public boolean hasArchivedScanFiles(PrinterUsageLog log) {
        return !getArchivedScanFiles(log).isEmpty();
    }

    /**
     * Lists every archived file, metadata included, in page-number order. It returns a new empty
     * list when the archive path or job uid is missing.
     */
    public List<String> getArchivedScanFiles(PrinterUsageLog log) {
        if (log.getArchiveInfo().isArchived() && log.getArchiveInfo().getArchivePath() != null
                && log.getJobUid() != null) {
            List<String> files = getScanArchiveManager().getArchivedFileNames(log.getArchiveInfo().getArchivePath(),
                    log.getJobUid());
            return files.stream().sorted(Comparator.comparing(PrintLogs::comparingPage)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Sort key taken from the part after the last underscore, up to its first dot. For example,
     * "doc_12.pdf" gives 12, while "doc.pdf" and "doc_a.pdf" give Integer.MAX_VALUE and so sort
     * last.
     */
    private static int comparingPage(String filename) {
        String[] parts = filename.split("_");
        if (parts.length > 1) {
            String possiblePage = parts[parts.length - 1];
            if (possiblePage.indexOf('.') >= 0) {
                possiblePage = possiblePage.substring(0, possiblePage.indexOf('.'));
            }
            try {
                return Integer.parseInt(possiblePage);
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    public String generateArchivedFileResourcePath(String jobID, String archivePath, String fileName) {
        // Archive path separators become "-", and the file name is UTF-8 Base64url-encoded and
        // then URL-encoded. On a system using "/", archive path "x/y", job "J1" and file "a.pdf"
        // give "archive/scan/x-y/J1/YS5wZGY%3D".
        String encodedArchivePath = archivePath.replace(File.separator, "-");
        return "archive/scan/" + encodedArchivePath + "/" + jobID + "/" + URLEncoder.encode(Base64.getUrlEncoder()
                .encodeToString(fileName.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public void deleteArchivedFiles(IRequestCycle cycle) {
        Visit visit = (Visit) getPage().getVisit();
        if (!visit.getAccessRights().hasAccessRight(AccessRight.CanRemoveArchivedJobs)) {
            // Direct URL navigation protection layer
            return;
        }

        // Parameter 0 is the job uid, which the log lookup below also uses.
        String jobID = (String) cycle.getServiceParameters()[0];
        // In a transaction, so the job's archive status is saved as deleted with the files.
        boolean deleted = getTransactionHelper().runInTransaction(
                (TransactionHelper.InTxnRunnable<Boolean>) () -> getScanArchiveManager().deleteArchivedScanFiles(jobID));
        if (deleted) {
            // only after the files are deleted is the application log entry written
            getTransactionHelper().runInTransaction(new Runnable() {
                @Override
                public void run() {
                    // The log is looked up by job uid. If it is not found, the date and printer
                    // entries in the application log are left empty.
                    PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobID);
                    getApplicationLogManager().logInfo(this.getClass(),
                            "PrintLogs.removed-archive-scan-job", new String[] { visit.getUserName(),
                            log != null ? Formatter.formatStandardDateTime(log.getUsageDate(), Locale.getDefault()) : "",
                            log != null ? log.getPrinter().getPrinterName() : "", visit.getUserName() });
                }
            });
        }
    }

    public String getShortFileName(String fileName) {
        // Drops only the last extension, so "a.b.pdf" gives "a.b". A name with no dot comes back
        // unchanged.
        return StringUtils.substringBeforeLast(fileName, ".");
    }

    public String getFileExtension(String fileName) {
        // null and empty strings are returned as given. A name with no dot, or one ending in a
        // dot, gives an empty string, and "a.tar.gz" gives "gz".
        if (Strings.isNullOrEmpty(fileName)) {
            return fileName;
        }

        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex == -1 || lastIndex == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(lastIndex + 1);
    }
}
