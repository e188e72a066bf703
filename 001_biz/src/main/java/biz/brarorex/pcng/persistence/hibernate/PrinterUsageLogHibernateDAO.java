/*
 * Reads, reports on and updates printer usage log rows through Hibernate HQL. Most reads go
 * through doFilteredQuery. It has buildHQLAndParams assemble the FROM list, the joins, the WHERE
 * text from createWhereClause and any trailing GROUP BY or ORDER BY text, filling a parameter map
 * that belongs to that exact query string. If the database rejects the query with
 * InvalidDataAccessResourceUsageException, the query is built again with every join present and
 * run once more. Group-based reports and a few others write their HQL by hand but reuse
 * createWhereClause, so their FROM and JOIN text must declare the aliases its clauses name. Writes
 * go either through save, which adjusts the entity first, or through bulk HQL updates issued after
 * a session flush.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.YesNoEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.util.ScanEventRetrofitUtils;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.ConfigManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.stereotype.Repository;

/**
 * Registered as the Spring repository bean printerUsageLogDAO. Helpers such as findQuery,
 * findQueryAsIterator, appendWhereClause, buildOrderClause, buildIntegerAverageExpression and
 * getCountResultFromList are not declared here and come from the supertypes.
 */
@Repository("printerUsageLogDAO")
public class PrinterUsageLogHibernateDAO extends FilterableHibernateDAOBase<PrinterUsageLog, PrinterUsageLogFilter> implements PrinterUsageLogDAO {

  /**
   * A device job ID equal to this value, ignoring case, marks a test job. For such a job, save
   * skips the device log update that other qualifying jobs get. The field is protected, so code in
   * the same package or a subclass can use the same marker.
   */
  protected static final String TEST_USE_DEVICE_JOB_ID = "test_device_job_id";

  /**
   * Read for two settings: whether reports use conditional joins (default on) and whether SQL
   * Server max dates move back one millisecond (default off). buildHQLAndParams dereferences it on
   * every filtered query, so it must be injected before any report runs.
   */
  private ConfigManager configManager;

  /**
   * Handed to the scan event matching that save performs for scan jobs that lack a job UID or a
   * scan action.
   */
  private ScanActionManager scanActionManager;

  /**
   * Gives the base class the entity type. The domainClass value that several queries use to name
   * the entity in HQL is read from the base.
   */
  public PrinterUsageLogHibernateDAO() {
    super(PrinterUsageLog.class);
  }

  /**
   * Spring injects this through the setter; the field stays null until that happens.
   */
  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setScanActionManager(ScanActionManager scanActionManager) {
    this.scanActionManager = scanActionManager;
  }

  private static final Logger logger = LoggerFactory.getLogger(PrinterUsageLogHibernateDAO.class);

  /**
   * Finds the newest log for a job UID. Rows with that UID are sorted by usageDate descending and
   * only one row is fetched (start 0, max 1). Several logs can share a UID, so the older ones are
   * never returned here.
   */
  @Override
  public PrinterUsageLog getByJobUid(String jobUid) {
    // A null, empty or whitespace-only UID returns null without touching the database, which is
    // the same answer as a UID with no logs.
    if (StringUtils.isBlank(jobUid)) {
      return null;
    }
    Map<String, Object> params = Maps.newHashMap();
    params.put("uid", jobUid);
    List<PrinterUsageLog> logs =
        findQuery("from PrinterUsageLog where jobUid = :uid order by usageDate desc", params, 0, 1);
    if (!logs.isEmpty()) {
      return logs.getFirst();
    }
    return null;
  }

  /**
   * Builds the WHERE text for a filter and stores each bound value in params under the name its
   * clause uses, so the text only works together with that map. The clauses refer to the aliases
   * log, u, g, pg, assoc_acct, ufh_d and ufh_o. The caller's FROM and JOIN text must declare every
   * alias that a produced clause uses. Each condition is added through appendWhereClause, in the
   * fixed order below, and only for filter values that are set.
   */
  private String createWhereClause(
      final Set<DeviceType> deviceTypes,
      @Nullable PrinterUsageLogFilter filter,
      final Map<String, Object> params) {
    StringBuilder where = new StringBuilder();

    // Replacing a null filter here spares every check below a null test. The new filter is local
    // and the caller never sees it.
    if (filter == null) {
      filter = new PrinterUsageLogFilter();
    }

    // Each account gets its own numbered parameter. Two accounts give ' (assoc_acct =
    // :assocAccount0 OR assoc_acct = :assocAccount1)'. The closing parenthesis added after the
    // loop keeps the OR from mixing with the other conditions. An empty list is skipped by the
    // test, so a lone ')' is never written.
    if (filter.getAssociatedAccounts() != null && !filter.getAssociatedAccounts().isEmpty()) {
      final StringBuilder orClause = new StringBuilder();
      int numAccount = 0;
      for (Account account : filter.getAssociatedAccounts()) {
        if (!orClause.isEmpty()) {
          orClause.append(" OR assoc_acct = :assocAccount").append(numAccount);
          params.put("assocAccount" + numAccount, account);
        } else {
          orClause.append(" (assoc_acct = :assocAccount").append(numAccount);
          params.put("assocAccount" + numAccount, account);
        }
        numAccount++;
      }
      orClause.append(")");
      appendWhereClause(where, orClause.toString());
    }
    // Matches on the parent account's name, so every sub account under a parent with that name is
    // included.
    if (filter.getAssociatedParentAccount() != null) {
      appendWhereClause(where, "assoc_acct.parentName = :assocParentAccountName");
      params.put("assocParentAccountName", filter.getAssociatedParentAccount().getParentName());
    }
    // PERSONAL matches every account type that starts with USER. Any other value, SHARED included,
    // matches SHARED exactly.
    if (filter.getAssociatedWithType() != null) {
      final PersonalOrSharedEnum type = filter.getAssociatedWithType();
      if (type == PersonalOrSharedEnum.PERSONAL) {
        appendWhereClause(where, "assoc_acct.accountType LIKE 'USER%'");
      } else {
        appendWhereClause(where, "assoc_acct.accountType = 'SHARED'");
      }
    }
    // Uses the same numbered OR pattern as the accounts: job types PRINT then SCAN give '
    // (log.jobType = :jobType0 OR log.jobType = :jobType1)'. The ternary writes ' (' for the first
    // entry and ' OR ' before each later one.
    if (filter.getJobTypes() != null && !filter.getJobTypes().isEmpty()) {
      final StringBuilder orClause = new StringBuilder();
      int numjobType = 0;
      for (PrintJobType jobType : filter.getJobTypes()) {
        orClause.append(!orClause.isEmpty() ? " OR " : " (");
        orClause.append("log.jobType = :jobType").append(numjobType);
        params.put("jobType" + numjobType, jobType);
        numjobType++;
      }
      orClause.append(")");
      appendWhereClause(where, orClause.toString());
    }
    // Alias g exists only if the query joins the user's group links. buildHQLAndParams adds those
    // joins whenever a group name is set.
    if (filter.getGroupName() != null) {
      appendWhereClause(where, "g.groupName = :groupName");
      params.put("groupName", filter.getGroupName());
    }
    // Both date bounds are inclusive.
    if (filter.getMinDate() != null) {
      appendWhereClause(where, "log.usageDate >= :minDate");
      params.put("minDate", filter.getMinDate());
    }
    // The max date may be moved back first. That change is made on the filter object itself, so
    // the shifted value is what gets bound and what the filter holds afterward.
    if (filter.getMaxDate() != null) {
      adjustFilterMaxDateForMssqlServer(filter);
      appendWhereClause(where, "log.usageDate <= :maxDate");
      params.put("maxDate", filter.getMaxDate());
    }
    // Allowed, refunded, cancelled, printed and invoiced each bind a Boolean directly. A null
    // value puts no condition on that flag.
    if (filter.getAllowed() != null) {
      appendWhereClause(where, "log.usageAllowed = :allowed");
      params.put("allowed", filter.getAllowed());
    }
    if (filter.getRefunded() != null) {
      appendWhereClause(where, "log.refunded = :refunded");
      params.put("refunded", filter.getRefunded());
    }
    if (filter.getCancelled() != null) {
      appendWhereClause(where, "log.cancelled = :cancelled");
      params.put("cancelled", filter.getCancelled());
    }
    if (filter.getProducedPaper() != null) {
      appendWhereClause(where, "log.printed = :printed");
      params.put("printed", filter.getProducedPaper());
    }
    if (filter.getInvoicedOnly() != null) {
      appendWhereClause(where, "log.invoiced = :invoiced");
      params.put("invoiced", filter.getInvoicedOnly());
    }
    // Column and value are both lowercased, so the match ignores case. No % wildcards are added
    // here, so a value without % or _ matches only that exact text.
    if (filter.getLikeClientMachine() != null) {
      appendWhereClause(where, "LOWER(log.clientMachine) LIKE :clientMachine");
      params.put("clientMachine", filter.getLikeClientMachine().toLowerCase());
    }
    if (filter.getLikeDocumentName() != null) {
      appendWhereClause(where, "LOWER(log.documentName) LIKE :documentName");
      params.put("documentName", filter.getLikeDocumentName().toLowerCase());
    }
    if (filter.getDuplex() != null) {
      appendWhereClause(where, "log.duplex = :duplex");
      params.put("duplex", filter.getDuplex());
    }
    if (filter.getGrayscale() != null) {
      appendWhereClause(where, "log.grayScale = :grayScale");
      params.put("grayScale", filter.getGrayscale());
    }
    if (filter.getPaperSize() != null) {
      appendWhereClause(where, "log.paperSize = :paperSize");
      params.put("paperSize", filter.getPaperSize());
    }
    if (filter.getLikeComment() != null) {
      appendWhereClause(where, "LOWER(log.comment) LIKE :comment");
      params.put("comment", filter.getLikeComment().toLowerCase());
    }
    // ALLOWED is not a stored denied reason, so it becomes usageAllowed = true. If the allowed
    // flag is already set, its own clause was added above and nothing more is written here, which
    // also leaves the single 'allowed' parameter as it was.
    if (filter.getDeniedReason() != null) {
      if (filter.getDeniedReason() == PrintDeniedReasonEnum.ALLOWED) {
        if (filter.getAllowed() == null) {
          appendWhereClause(where, "log.usageAllowed = :allowed");
          params.put("allowed", Boolean.TRUE);
        }
      } else {
        appendWhereClause(where, "log.deniedReason = :deniedReason");
        params.put("deniedReason", filter.getDeniedReason());
      }
    }
    // The printer name, server name and user name patterns are lowercased before binding. The
    // printer location pattern is bound as given.
    if (filter.getLikePrinterName() != null) {
      appendWhereClause(where, "log.printer.printerName LIKE :printerName");
      params.put("printerName", filter.getLikePrinterName().toLowerCase());
    }
    if (filter.getLikeServerName() != null) {
      appendWhereClause(where, "log.printer.serverName LIKE :serverName");
      params.put("serverName", filter.getLikeServerName().toLowerCase());
    }
    if (filter.getLikePrinterLocation() != null) {
      appendWhereClause(where, "log.printer.location LIKE :printerLocation");
      params.put("printerLocation", filter.getLikePrinterLocation());
    }

    // Added in the middle of the filter clauses. With DeviceType.any() it writes nothing and adds
    // no parameter.
    updateWhereClauseForDeviceTypes(where, deviceTypes, params);

    if (filter.getPrinter() != null) {
      appendWhereClause(where, "log.printer = :printer");
      params.put("printer", filter.getPrinter());
    }
    if (filter.getLikeUser() != null) {
      appendWhereClause(where, "u.userName LIKE :user");
      params.put("user", filter.getLikeUser().toLowerCase());
    }
    if (filter.getUser() != null) {
      appendWhereClause(where, "u = :user");
      params.put("user", filter.getUser());
    }
    // Refund status is matched exactly against the enum value.
    if (filter.getRefundStatus() != null) {
      appendWhereClause(where, "log.refundStatus = :refundStatus");
      params.put("refundStatus", filter.getRefundStatus());
    }
    // Matched against ufh_d, the department history row that buildHQLAndParams cross joins and
    // limits to the row in force at the log's usage date. Names are lowercased on both sides and
    // each one gets a numbered parameter. For example, two names give ' (LOWER(ufh_d.fieldValue)
    // LIKE :department0 OR LOWER(ufh_d.fieldValue) LIKE :department1)'.
    if (filter.getDepartmentList() != null && !filter.getDepartmentList().isEmpty()) {
      final StringBuilder orClause = new StringBuilder();
      int numDepartment = 0;
      for (String departmentName : filter.getDepartmentList()) {
        orClause.append(!orClause.isEmpty() ? " OR " : " (");
        orClause.append("LOWER(ufh_d.fieldValue) LIKE :department").append(numDepartment);
        params.put("department" + numDepartment, departmentName.toLowerCase());
        numDepartment++;
      }
      orClause.append(")");
      appendWhereClause(where, orClause.toString());
    }
    // Office names follow the department pattern against the ufh_o history alias, with parameters
    // office0, office1 and so on.
    if (filter.getOfficeList() != null && !filter.getOfficeList().isEmpty()) {
      final StringBuilder orClause = new StringBuilder();
      int numOffice = 0;
      for (String officeName : filter.getOfficeList()) {
        orClause.append(!orClause.isEmpty() ? " OR " : " (");
        orClause.append("LOWER(ufh_o.fieldValue) LIKE :office").append(numOffice);
        params.put("office" + numOffice, officeName.toLowerCase());
        numOffice++;
      }
      orClause.append(")");
      appendWhereClause(where, orClause.toString());
    }
    // Printer IDs are written into the text rather than bound. The list [3, 7] gives '
    // log.printer.id in (3,7)'. An empty list writes -1, so the IN list never comes out empty. A
    // null list adds no condition at all.
    if (filter.getPrinterList() != null) {
      String printerIds =
          filter.getPrinterList().isEmpty()
              ? "-1"
              : StringUtils.join(filter.getPrinterList(), ',');
      appendWhereClause(where, " log.printer.id in (" + printerIds + ")");
    }
    // Parent and sub account codes are matched exactly against the pins of the associated account.
    if (filter.getAssociatedParentAccountCode() != null) {
      appendWhereClause(where, "assoc_acct.parentPin = :assocParentPin");
      params.put("assocParentPin", filter.getAssociatedParentAccountCode());
    }
    if (filter.getAssociatedSubAccountCode() != null) {
      appendWhereClause(where, "assoc_acct.subPin = :assocSubPin");
      params.put("assocSubPin", filter.getAssociatedSubAccountCode());
    }
    // Both page bounds are inclusive. Set together they form a range; for example, min 2 and max 5
    // keep jobs of 2 to 5 pages.
    if (filter.getMaxPages() != null) {
      appendWhereClause(where, "log.totalPages <= :maxPages");
      params.put("maxPages", filter.getMaxPages());
    }
    if (filter.getMinPages() != null) {
      appendWhereClause(where, "log.totalPages >= :minPages");
      params.put("minPages", filter.getMinPages());
    }
    // STANDARD jobs are stored with no protocol, so they are found with IS NULL and bind no
    // parameter. Any other protocol is matched by value.
    if (filter.getProtocol() != null) {
      if (filter.getProtocol() == PrintJobProtocol.STANDARD) {
        appendWhereClause(where, "log.protocol IS NULL");
      } else {
        appendWhereClause(where, "log.protocol = :protocol");
        params.put("protocol", filter.getProtocol());
      }
    }
    // Uses pg, which the callers join from the printer's groups whenever this value is not blank.
    if (StringUtils.isNotBlank(filter.getPrinterGroup())) {
      appendWhereClause(where, "pg.groupName LIKE :printerGroupName");
      params.put("printerGroupName", filter.getPrinterGroup().toLowerCase());
    }
    // All six printer custom fields follow the same rule. A non-blank value adds a
    // case-insensitive LIKE on its own column with its own parameter, and a blank or null value
    // adds nothing.
    if (StringUtils.isNotBlank(filter.getPrinterCustomField1())) {
      appendWhereClause(where, "lower(log.printer.customField1) LIKE :customField1Value");
      params.put("customField1Value", filter.getPrinterCustomField1().toLowerCase());
    }
    if (StringUtils.isNotBlank(filter.getPrinterCustomField2())) {
      appendWhereClause(where, "lower(log.printer.customField2) LIKE :customField2Value");
      params.put("customField2Value", filter.getPrinterCustomField2().toLowerCase());
    }
    if (StringUtils.isNotBlank(filter.getPrinterCustomField3())) {
      appendWhereClause(where, "lower(log.printer.customField3) LIKE :customField3Value");
      params.put("customField3Value", filter.getPrinterCustomField3().toLowerCase());
    }
    if (StringUtils.isNotBlank(filter.getPrinterCustomField4())) {
      appendWhereClause(where, "lower(log.printer.customField4) LIKE :customField4Value");
      params.put("customField4Value", filter.getPrinterCustomField4().toLowerCase());
    }
    if (StringUtils.isNotBlank(filter.getPrinterCustomField5())) {
      appendWhereClause(where, "lower(log.printer.customField5) LIKE :customField5Value");
      params.put("customField5Value", filter.getPrinterCustomField5().toLowerCase());
    }
    if (StringUtils.isNotBlank(filter.getPrinterCustomField6())) {
      appendWhereClause(where, "lower(log.printer.customField6) LIKE :customField6Value");
      params.put("customField6Value", filter.getPrinterCustomField6().toLowerCase());
    }

    // ANY matches either release-station outcome: '(log.deniedReason = :deniedReason1 OR
    // log.deniedReason = :deniedReason2)' with timeout and cancelled bound. CANCELLED and TIMEOUT
    // each match one reason. A value outside these three adds no condition.
    if (filter.getReleaseNotPrintedReason() != null) {
      if (filter.getReleaseNotPrintedReason() == ReleaseNotPrintedReasonEnum.ANY) {
        StringBuilder orClause = new StringBuilder();
        orClause.append("(log.deniedReason = :deniedReason1");
        params.put("deniedReason1", PrintDeniedReasonEnum.RELEASE_STATION_TIMEOUT);
        orClause.append(" OR log.deniedReason = :deniedReason2");
        params.put("deniedReason2", PrintDeniedReasonEnum.RELEASE_STATION_CANCELLED);
        orClause.append(")");
        appendWhereClause(where, orClause.toString());
      } else if (filter.getReleaseNotPrintedReason() == ReleaseNotPrintedReasonEnum.CANCELLED) {
        appendWhereClause(where, "log.deniedReason = :deniedReason");
        params.put("deniedReason", PrintDeniedReasonEnum.RELEASE_STATION_CANCELLED);
      } else if (filter.getReleaseNotPrintedReason() == ReleaseNotPrintedReasonEnum.TIMEOUT) {
        appendWhereClause(where, "log.deniedReason = :deniedReason");
        params.put("deniedReason", PrintDeniedReasonEnum.RELEASE_STATION_TIMEOUT);
      }
    }

    // The filter holds a YES/NO enum but binds a Boolean: YES binds true and anything else binds
    // false.
    if (filter.getOfflineUsage() != null) {
      appendWhereClause(where, "log.offlineUsage = :isOffline");
      params.put("isOffline", YesNoEnum.YES == filter.getOfflineUsage());
    }

    // Only the value is lowercased. A blank signature adds nothing.
    if (StringUtils.isNotBlank(filter.getSignature())) {
      appendWhereClause(where, "log.signature LIKE :signature");
      params.put("signature", StringUtils.lowerCase(filter.getSignature()));
    }

    // A blank job ID adds nothing. A non-blank ID has surrounding whitespace trimmed and is
    // matched exactly.
    if (StringUtils.isNotBlank(filter.getJobID())) {
      appendWhereClause(where, "log.jobID = :jobID");
      params.put("jobID", StringUtils.trimToEmpty(filter.getJobID()));
    }

    // Keeps print jobs that produced paper and every job of another type. A PRINT job with printed
    // false is dropped, while a SCAN job is kept whatever its printed flag says.
    if (filter.isProducedOutput()) {
      StringBuilder specialWhereClause = new StringBuilder();
      specialWhereClause.append("((log.jobType = :jobTypePrint");
      params.put("jobTypePrint", PrintJobType.PRINT);
      specialWhereClause.append(" and log.printed = :printedTrue)");
      params.put("printedTrue", Boolean.TRUE);
      specialWhereClause.append(" OR log.jobType != :jobTypePrint)");
      params.put("jobTypePrint", PrintJobType.PRINT);
      appendWhereClause(where, specialWhereClause.toString());
    }

    // An empty string comes back when no condition applied.
    return where.toString();
  }

  /**
   * Narrows the logs by the printer's device type name. The full set adds nothing. The
   * external-device set is written as NOT IN the printer type names, so every device whose type is
   * not a printer type passes. Any other set is written as IN its own names.
   */
  private static void updateWhereClauseForDeviceTypes(
      final StringBuilder where,
      final Set<DeviceType> deviceTypes,
      final Map<String, Object> params) {
    if (!deviceTypes.equals(DeviceType.any())) {
      if (deviceTypes.equals(DeviceType.anyExternalDevice())) {
        appendWhereClause(where, "(log.printer.deviceTypeString NOT IN (:deviceTypes))");
        params.put("deviceTypes", DeviceType.asNames(DeviceType.anyPrinter()));
      } else {
        appendWhereClause(where, "(log.printer.deviceTypeString IN (:deviceTypes))");
        params.put("deviceTypes", DeviceType.asNames(deviceTypes));
      }
    }
  }

  /**
   * Maps the sort field names callers pass to the HQL expressions used to order by them. A new map
   * is built on each call, so a caller can add or replace keys for one query without affecting any
   * other.
   */
  private Map<String, String[]> getPrintLogReplacements() {
    Map<String, String[]> replacements = new HashMap<>();
    replacements.put("usageDate", new String[] {"log.usageDate"});
    replacements.put("printerDisplayName", new String[] {"LOWER(p.displayName)"});
    replacements.put("userName", new String[] {"u.userName"});
    replacements.put("documentName", new String[] {"LOWER(log.documentName)"});
    replacements.put("totalPages", new String[] {"log.totalPages"});
    replacements.put("usageCost", new String[] {"log.usageCost"});
    // One sort key can expand to several columns. Status orders by the allowed, cancelled, printed
    // and refunded flags, in that order.
    replacements.put(
        "status",
        new String[] {"log.usageAllowed", "log.cancelled", "log.printed", "log.refunded"});
    return replacements;
  }

  /**
   * In grouped reports the sortable totals are aggregates, so totalPages orders by
   * sum(log.totalPages) rather than by the per-row column.
   */
  private Map<String, String[]> getPrintSummaryReplacements() {
    Map<String, String[]> replacements = new HashMap<>();
    replacements.put("totalPages", new String[] {"sum(log.totalPages)"});
    replacements.put("usageCost", new String[] {"sum(log.usageCost)"});
    return replacements;
  }

  /**
   * Appends a whole query to hql, in this order: the select text, a FROM list that may start with
   * user field history cross joins, the log entity as alias log, the joins, the filter's WHERE
   * text, the history time conditions, an ORDER BY from sortField, and finally hqlExtra. With
   * useConditionalJoins true and the config setting on, u, p, a and assoc_acct are each joined
   * only when some text uses them; otherwise all four are joined. params is filled along the way
   * and must be bound to this hql.
   */
  private void buildHQLAndParams(
      final StringBuilder hql,
      final Map<String, Object> params,
      final String selectClause,
      final Set<DeviceType> deviceTypes,
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      @Nullable String hqlExtra,
      final boolean useConditionalJoins) {
    hql.append(selectClause);
    hql.append(" FROM ");
    // The replacement filter is local; reassigning the parameter does not reach the caller.
    if (filter == null) {
      filter = new PrinterUsageLogFilter();
    }
    // Department and office filters need the user field history.
    boolean doDepartmentFilter =
        filter.getDepartmentList() != null && !filter.getDepartmentList().isEmpty();
    boolean doOfficeFilter = filter.getOfficeList() != null && !filter.getOfficeList().isEmpty();

    // Hunt for department/office aliases in the extra hql string
    boolean forceDepartmentJoin =
        hqlExtra != null
            && hqlExtra.contains(
                "ufh_d."); // Be careful about adding other alias to join statements here.
    // Only hqlExtra is scanned, not the select text. Department and office reports select ufh_d or
    // ufh_o fields, but they also name those aliases in the GROUP BY they pass as hqlExtra, and
    // that match is what brings in the cross join they need.
    boolean forceOfficeJoin = hqlExtra != null && hqlExtra.contains("ufh_o.");

    // Cross join the user field history for the department/offices
    if (doDepartmentFilter || forceDepartmentJoin) {
      // The history entity is listed with a comma, which makes it a cross join placed ahead of the
      // log alias. Every history row pairs with every log until the conditions appended after the
      // WHERE text keep only the matching user's row for the usage date.
      hql.append(UserFieldHistory.class.getName()).append(" ufh_d, ");
    }
    if (doOfficeFilter || forceOfficeJoin) {
      hql.append(UserFieldHistory.class.getName()).append(" ufh_o, ");
    }

    // domainClass comes from the base class and names the entity here.
    hql.append(this.domainClass.getName());
    hql.append(" log");

    // Do WHERE clause early so we can check for need to join other
    // tables
    final String whereClause = createWhereClause(deviceTypes, filter, params);

    // Conditional joins need both the reports.use-conditional-joins setting, which defaults to
    // true, and the caller's flag. The retry in doFilteredQuery passes false to force every join.
    if (configManager.getBooleanWithDefault("reports.use-conditional-joins", true)
        && useConditionalJoins) {
      // A group name filter joins u even if no text names it, because the gl and g joins below
      // start from u. A printer group likewise forces p for the pg join.
      if (filter.getGroupName() != null
          || shouldAddJoinStatement("u", hqlExtra, selectClause, whereClause)) {
        hql.append(" JOIN log.usedByUser u");
      }
      if (StringUtils.isNotBlank(filter.getPrinterGroup())
          || shouldAddJoinStatement("p", hqlExtra, selectClause, whereClause)) {
        hql.append(" JOIN log.printer p");
      }
      // The charged-to account is joined only when 'a' appears as its own alias. The boundary
      // characters in shouldAddJoinStatement keep it from matching inside assoc_acct.
      if (shouldAddJoinStatement("a", hqlExtra, selectClause, whereClause)) {
        hql.append(" JOIN log.chargedToAccount a ");
      }
      if (shouldAddJoinStatement("assoc_acct", hqlExtra, selectClause, whereClause)) {
        hql.append(" JOIN log.associatedWithAccount assoc_acct ");
      }
    } else {
      hql.append(" JOIN log.usedByUser u");
      hql.append(" JOIN log.printer p");
      hql.append(" JOIN log.chargedToAccount a ");
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    // Group joins fan out: a user in three groups yields three rows per log before the group name
    // condition picks one.
    if (filter.getGroupName() != null) {
      hql.append(" JOIN u.groupLinks gl ");
      hql.append(" JOIN gl.group g ");
    }
    if (StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }
    hql.append(whereClause);
    // The history rows are limited by user and by time. A row must belong to the log's user and be
    // valid at the usage date, with startDate inclusive and endDate exclusive. A row valid from
    // time 10 to 20 covers a log at 10 or at 15 but not one at 20, so at most one of two
    // back-to-back rows matches.
    if (forceDepartmentJoin || doDepartmentFilter) {
      appendWhereClause(hql, "ufh_d.fieldType = 'DEPARTMENT'");
      appendWhereClause(hql, "ufh_d.user.id = log.usedByUser.id");
      appendWhereClause(hql, "ufh_d.startDate <= log.usageDate");
      appendWhereClause(hql, "ufh_d.endDate > log.usageDate");
    }
    // Offices use the same user and time conditions on the ufh_o alias.
    if (forceOfficeJoin || doOfficeFilter) {
      appendWhereClause(hql, "ufh_o.fieldType = 'OFFICE'");
      appendWhereClause(hql, "ufh_o.user.id = log.usedByUser.id");
      appendWhereClause(hql, "ufh_o.startDate <= log.usageDate");
      appendWhereClause(hql, "ufh_o.endDate > log.usageDate");
    }

    // Ordering from sortField uses the per-log replacements with no base order and no default.
    // Most callers in this class pass null here and put their own ORDER BY text inside hqlExtra,
    // so only one ordering is written.
    if (StringUtils.isNotEmpty(sortField)) {
      final Map<String, String[]> replacements = getPrintLogReplacements();
      hql.append(buildOrderClause(null, sortField, replacements, null, sortDescending));
    }

    // hqlExtra is added last and padded with spaces, so GROUP BY or ORDER BY text follows the
    // WHERE conditions and cannot run into them.
    if (StringUtils.isNotEmpty(hqlExtra)) {
      hql.append(' ').append(hqlExtra).append(' ');
    }
  }

  /**
   * Decides whether alias tableName appears in any of the three clause texts. For 'u' it looks for
   * ' u.', ' u,', '(u.', '(u)', ' u ' and '(u '. Given only the select 'SELECT log, assoc_acct '
   * and alias 'a', none of these match, so the charged-to account join is left out. The method is
   * package-private, so same-package code can call it directly.
   */
  boolean shouldAddJoinStatement(
      final String tableName,
      @Nullable final String hqlExtra,
      final String selectClause,
      final String whereClause) {
    // A select containing '*' can refer to any joined entity, so every join is added.
    if (selectClause.contains("*")) {
      // Always join when selecting everything.
      return true;
    }

    boolean tableNameFound =
        Stream.of(
                " " + tableName + ".",
                " " + tableName + ",",
                "(" + tableName + ".",
                "(" + tableName + ")",
                " " + tableName + " ",
                "(" + tableName + " ")
            .anyMatch(t -> isTableInstanceInClause(t, hqlExtra, selectClause, whereClause));

    // A select list may end with the bare alias, as in 'SELECT log, p, u', where no character
    // follows the alias to match a pattern. trim removes trailing spaces before the endsWith test.
    if (!tableNameFound) {
      tableNameFound = selectClause.trim().endsWith(" " + tableName);
    }

    return tableNameFound;
  }

  /** Checks whether any of the non-null clauses contains the given table instance. */
  private boolean isTableInstanceInClause(
      final String tableInstance,
      @Nullable final String hqlExtra,
      final String selectClause,
      final String whereClause) {
    return Stream.of(hqlExtra, selectClause, whereClause)
        .filter(Objects::nonNull)
        .anyMatch(c -> c.contains(tableInstance));
  }

  /**
   * Entry point used by the base class. It covers every device type and passes the arguments on in
   * the private overload's order, where paging comes before sorting.
   */
  @Override
  protected <U> List<U> doFilteredQuery(
      final Class<U> clazz,
      final String selectClause,
      @Nullable final PrinterUsageLogFilter filter,
      @Nullable final String sortField,
      final boolean sortDescending,
      final int startIndex,
      final int maxResults,
      @Nullable final String hqlExtra) {
    return doFilteredQuery(
        clazz,
        selectClause,
        DeviceType.any(),
        filter,
        startIndex,
        maxResults,
        sortField,
        sortDescending,
        hqlExtra);
  }

  /**
   * Builds the query with conditional joins and runs it. If the database rejects it with
   * InvalidDataAccessResourceUsageException, the query is built again with every join and that
   * result is returned. Other exceptions propagate, and so does any failure of the second attempt.
   */
  private <U> List<U> doFilteredQuery(
      Class<U> clazz,
      String selectClause,
      final Set<DeviceType> deviceTypes,
      @Nullable PrinterUsageLogFilter filter,
      int startIndex,
      int maxResults,
      @Nullable String sortField,
      boolean sortDescending,
      @Nullable String hqlExtra) {

    StringBuilder hql = new StringBuilder();
    Map<String, Object> params = new HashMap<>();

    buildHQLAndParams(
        hql,
        params,
        selectClause,
        deviceTypes,
        filter,
        sortField,
        sortDescending,
        hqlExtra,
        true);

    try {
      return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    } catch (InvalidDataAccessResourceUsageException e) {
      logger.warn(
          "Fast search for report generation failed! Retrying using slow search.");

      // New builders are needed because the first hql and params still hold the rejected query.
      hql = new StringBuilder();
      params = new HashMap<>();

      buildHQLAndParams(
          hql,
          params,
          selectClause,
          deviceTypes,
          filter,
          sortField,
          sortDescending,
          hqlExtra,
          false);

      return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }
  }

  /**
   * Uses the same two-step build as doFilteredQuery, but the rows come back through
   * findQueryAsIterator and every device type is covered. The fallback only catches an exception
   * thrown during the findQueryAsIterator call itself.
   */
  private <U> Iterator<U> doFilteredQueryAsIterator(
      Class<U> clazz,
      String selectClause,
      @Nullable PrinterUsageLogFilter filter,
      int startIndex,
      int maxResults,
      @Nullable String sortField,
      boolean sortDescending,
      String hqlExtra) {

    StringBuilder hql = new StringBuilder();
    Map<String, Object> params = new HashMap<>();

    buildHQLAndParams(
        hql,
        params,
        selectClause,
        DeviceType.any(),
        filter,
        sortField,
        sortDescending,
        hqlExtra,
        true);

    try {
      return findQueryAsIterator(clazz, hql.toString(), params, startIndex, maxResults);
    } catch (InvalidDataAccessResourceUsageException e) {
      logger.warn(
          "Fast search for report generation failed! Retrying using slow search");

      hql = new StringBuilder();
      params = new HashMap<>();

      buildHQLAndParams(
          hql,
          params,
          selectClause,
          DeviceType.any(),
          filter,
          sortField,
          sortDescending,
          hqlExtra,
          false);

      return findQueryAsIterator(clazz, hql.toString(), params, startIndex, maxResults);
    }
  }

  /**
   * Returns the newest log for a queue and device job ID at or after newerThan, or null if there
   * is none. Ties on usageDate are broken by id descending, so the higher id wins.
   */
  @Override
  public PrinterUsageLog getMostRecentLogForPrinterWithId(
      PrintQueue queue, String jobId, Date newerThan) {
    // Guava's ImmutableMap.of rejects null values, so a null jobId or newerThan throws before any
    // query runs.
    Map<String, Object> params =
        ImmutableMap.of("queue", queue.unwrap(), "jobID", jobId, "newerThan", newerThan);
    String hql =
        "from "
            + domainClass.getName()
            + " where printQueue = :queue and jobID = :jobID and usageDate >= :newerThan "
            + "order by usageDate desc, id desc";
    // Passes -1 for both paging arguments and then uses only the first row.
    List<PrinterUsageLog> matchingLogs = findQuery(hql, params, -1, -1);
    if (matchingLogs.isEmpty()) {
      return null;
    }
    logger.debug(
        "Found {} recent jobs, returning latest: {}", matchingLogs.size(), matchingLogs.getFirst());
    return matchingLogs.getFirst();
  }

  /**
   * Account reports call this first. A missing filter becomes a new one, and an unset account type
   * becomes SHARED, so personal accounts are left out unless the caller set the type. The caller's
   * filter object is changed, not copied.
   */
  private PrinterUsageLogFilter setupSharedAccountDefaults(
      @Nullable PrinterUsageLogFilter filter) {
    if (filter == null) {
      filter = new PrinterUsageLogFilter();
    }
    // If not set, configure the filter for shared accounts
    if (filter.getAssociatedWithType() == null) {
      filter.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
    }
    return filter;
  }

  /**
   * Shared by the list and iterator forms of the print log query. Each row holds the log, printer,
   * user, charged account and associated account. accountName is added as a sort key that orders
   * by account type, then by the lowercased parent and sub names. With no sort field, the order
   * falls back to log.usageDate. The select and order text are then handed to queryMethod.
   */
  private <R> R getPrintLogsInternal(
      @Nullable String sortField,
      boolean sortDescending,
      BiFunction<String, String, R> queryMethod) {
    String selectClause = "SELECT log, p, u, a, assoc_acct";
    Map<String, String[]> replacements = getPrintLogReplacements();
    replacements.put(
        "accountName",
        new String[] {
          "assoc_acct.accountType", "assoc_acct.parentNameLower", "assoc_acct.subNameLower"
        });
    String order = buildOrderClause(null, sortField, replacements, "log.usageDate", sortDescending);
    return queryMethod.apply(selectClause, order);
  }

  @Override
  public List<Object[]> getPrintLogs(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    // The order text goes in as hqlExtra and sortField is null, so buildHQLAndParams writes no
    // second ORDER BY. The direction is already inside the order text.
    return getPrintLogsInternal(
        sortField,
        sortDescending,
        (selectClause, order) ->
            doFilteredQuery(
                Object[].class,
                selectClause,
                filter,
                null,
                sortDescending,
                startIndex,
                maxResults,
                order));
  }

  /** Returns the print logs as an iterator over the query results. */
  @Override
  public Iterator<Object[]> getPrintLogsAsIterator(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    // The private iterator method takes paging before the null sort field, unlike the list form,
    // so the argument order differs here.
    return getPrintLogsInternal(
        sortField,
        sortDescending,
        (selectClause, order) ->
            doFilteredQueryAsIterator(
                Object[].class,
                selectClause,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                order));
  }

  /**
   * Selects only the log entity, so each row is a PrinterUsageLog rather than an array. Sorting
   * uses the same accountName mapping as the print log list. The filter is used as given, without
   * the shared-account default.
   */
  @Override
  public List<?> getCustomSharedAccountPrintLogsForSouzaCescon(
      @Nullable PrinterUsageLogFilter filter,
      String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    String selectClause = "SELECT log ";
    Map<String, String[]> replacements = getPrintLogReplacements();
    replacements.put(
        "accountName",
        new String[] {
          "assoc_acct.accountType", "assoc_acct.parentNameLower", "assoc_acct.subNameLower"
        });
    String order = buildOrderClause(null, sortField, replacements, "log.usageDate", sortDescending);
    return doFilteredQuery(
        Object.class, selectClause, filter, null, sortDescending, startIndex, maxResults,
        order);
  }

  /**
   * Returns one totals row: sheet sum, page sum, cost sum, job count and color page sum, in that
   * order. The sort and paging arguments are not used; both paging values are passed as -1.
   */
  @Override
  public List<Object[]> getHoldReleasePaperSavingTotalSummary(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT sum(log.totalSheets), sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";
    return doFilteredQuery(
        Object[].class, select, filter, null, true, -1, -1, null);
  }

  /**
   * Returns the average pages per job over the filtered logs. An average over no rows is null in
   * SQL, so no matching logs gives 0. A result that is not exactly one row also gives 0, after a
   * debug log.
   */
  @Override
  public double getPrintLogsAvgPagesPerDoc(@Nullable PrinterUsageLogFilter filter) {
    List<Number> results =
        doFilteredQuery(
            Number.class,
            "SELECT " + buildIntegerAverageExpression("log.totalPages"),
            filter,
            null,
            true,
            -1,
            -1,
            null);
    if (results.size() == 1) {
      Number avg = results.getFirst();
      if (avg != null) {
        return avg.doubleValue();
      }
      return 0;
    }
    logger.debug("query return an invalid number of objects{}", results.size());
    return 0;
  }

  /**
   * Fills the statistics from one aggregate row, then runs five more count queries. Gray-scale and
   * duplex use the caller's filter. Cancelled and refunded run with produced, allowed and refunded
   * cleared. Denied runs with allowed set to false. Returns null when no single row comes back or
   * its page sum is null, as with no matching logs. The caller's filter ends up changed.
   */
  @Override
  public @Nullable PrinterUsageSummaryStatistics getPrintLogsDetailedSummary(
      @Nullable PrinterUsageLogFilter filter) {
    PrinterUsageSummaryStatistics ret = new PrinterUsageSummaryStatistics();
    final String select =
        "SELECT sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), avg(log.usageCost), sum(log.documentSizeKB), count(*)";
    List<Object[]> results =
        doFilteredQuery(
            Object[].class, select, filter, null, true, -1, -1, null);

    Object[] result = null;

    if (results.size() == 1) {
      result = results.getFirst();
    }

    // i walks the columns in select order: 0 page sum, 1 average pages, 2 cost sum, 3 average
    // cost, 4 document size sum, 5 row count. Reordering the select means reordering these reads.
    int i = 0;
    if (result != null && result[0] != null) {
      ret.setTotalPages(((Number) result[i++]).intValue());
      ret.setAveragePages(((Number) result[i++]).doubleValue());
      // The cost aggregates are cast straight to Double, so they must come back as Double. The
      // other columns go through Number and accept any numeric type.
      ret.setTotalCost((Double) result[i++]);
      ret.setAverageCost((Double) result[i++]);
      ret.setTotalDocumentSize(((Number) result[i++]).doubleValue());
      ret.setTotalPrinted(((Number) result[i++]).intValue());

      // Each flag count is its own query with the same filter, counting rows whose flag column
      // holds 'Y'.
      ret.setTotalGrayScale(getTrueOrFalseCount(true, "grayScale", filter));
      ret.setTotalDuplex(getTrueOrFalseCount(true, "duplex", filter));

      // Clear the produced, allowed and refunded filters so the cancelled and refunded
      // counts are not restricted by them.
      if (filter == null) {
        filter = new PrinterUsageLogFilter();
      }
      if (filter != null) {
        filter.setProducedPaper(null);
        filter.setAllowed(null);
        filter.setRefunded(null);

        ret.setTotalCancelled(getTrueOrFalseCount(true, "cancelled", filter));
        ret.setTotalRefunded(getTrueOrFalseCount(true, "refunded", filter));

        // Now filter by denied jobs only for the denied count.
        filter.setAllowed(false);
      }
    } else {
      logger.debug("query return no matches");
      return null;
    }

    // Runs with the filter as left above: allowed false, produced and refunded cleared, and every
    // other filter value as the caller set it.
    int denied =
        getCountResultFromList(
            doFilteredQuery(
                Number.class,
                "select count(*)",
                filter,
                null,
                false,
                -1,
                -1,
                null));
    ret.setTotalDenied(denied);

    return ret;
  }

  /**
   * Returns per-printer totals of pages, sheets, distinct users and jobs, grouped by printer id
   * and display name and ordered by name ascending.
   */
  @Override
  public List<Object[]> getPrintLogsSummaryForPaperCutGrows(
      @Nullable PrinterUsageLogFilter filter) {
    final String select =
        "SELECT p.id as printerId, p.displayName as printerName, sum(log.totalPages) as pages, sum(log.totalSheets) as sheets, count(distinct log.usedByUser.id) as users, count(log) as jobs";
    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        true,
        -1,
        -1,
        "GROUP BY p.id, p.displayName ORDER BY p.displayName ASC");
  }

  /**
   * Returns one row per usage day with its page sum and job count, days ascending.
   */
  @Override
  public List<Object[]> getPrintLogsSummaryGroupedByDay(@Nullable PrinterUsageLogFilter filter) {
    final String select = "SELECT log.usageDay, sum(log.totalPages), count(log)";
    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        "log.usageDay",
        true,
        -1,
        -1,
        "GROUP BY log.usageDay order by log.usageDay asc");
  }

  /**
   * Returns one row per hour of the day with its page sum. Logs from different days with the same
   * hour fall into one row.
   */
  @Override
  public List<Object[]> getPrintLogsSummaryGroupedByHour(@Nullable PrinterUsageLogFilter filter) {
    final String select = "SELECT hour(log.usageDate), sum(log.totalPages)";
    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        "hour(log.usageDate)",
        true,
        -1,
        -1,
        "GROUP BY hour(log.usageDate) order by hour(log.usageDate) asc");
  }

  /**
   * Returns total pages for the filter. A null sum, as with no matching logs, or a result that is
   * not one row gives 0. The sum is narrowed with intValue, so a total beyond the int range does
   * not fit.
   */
  @Override
  public int getPrintLogsTotalPageSummary(@Nullable PrinterUsageLogFilter filter) {
    List<Number> results =
        doFilteredQuery(
            Number.class, "SELECT sum(log.totalPages)", filter, null, true, -1, -1, null);

    if (results.size() == 1) {
      Number pages = results.getFirst();
      if (pages != null) {
        return pages.intValue();
      }
      return 0;
    }
    logger.debug("query return an invalid number of objects{}", results.size());
    return 0;
  }

  /**
   * Lists single logs ordered by account, with the filter defaulted to shared accounts. The order
   * is account type, parent name, sub name, then usage date ascending. For accountName descending,
   * ' desc' is attached after the sub name. In SQL it applies only to that expression, so account
   * type and parent name stay ascending.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);
    StringBuilder baseOrder =
        new StringBuilder(
            "assoc_acct.accountType, assoc_acct.parentNameLower, assoc_acct.subNameLower");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        "SELECT log, p, u, a, assoc_acct",
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        order);
  }

  /**
   * Builds its HQL directly and always joins printer, user, charged account and associated
   * account, so there is no fallback retry. Rows are ordered by lowercased parent and sub names,
   * then pins, then usage date.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByAccountByParentAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    StringBuilder hql = new StringBuilder();
    final String select = "SELECT log, p, u, a, assoc_acct";
    hql.append(select);
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" JOIN log.printer p");
    hql.append(" JOIN log.usedByUser u");
    hql.append(" JOIN log.chargedToAccount a ");
    hql.append(" JOIN log.associatedWithAccount assoc_acct ");

    // The filter's printer group clause uses pg, which only this join provides.
    if (StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    StringBuilder baseOrder =
        new StringBuilder(
            "LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName), assoc_acct.parentPin, assoc_acct.subPin ");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Runs exactly the by-account-by-job-type summary, so rows and order are the same.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByParentAccountByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    return getPrintUsageSummaryByAccountByJobType(
        filter, sortField, sortDescending, startIndex, maxResults);
  }

  /**
   * Lists single logs per account and printer. Each row carries the log, the printer, the user's
   * name and full name, and the account's parent name, sub name and pins, rather than whole user
   * and account entities.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByAccountByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);
    StringBuilder baseOrder =
        new StringBuilder(
            "assoc_acct.parentNameLower, assoc_acct.subNameLower, LOWER(p.displayName)");
    // A printerDisplayName descending request flips only the printer column, the last one before
    // the usage date.
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        "SELECT log, p, u.userName, u.fullName, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin",
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        order);
  }

  /**
   * Uses the same row shape as the by-printer list, ordered by account names, then user name, then
   * usage date. A userName descending request flips only the user name.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByAccountByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);
    StringBuilder baseOrder =
        new StringBuilder("assoc_acct.parentNameLower, assoc_acct.subNameLower, u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        "SELECT log, p, u.userName, u.fullName, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin",
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        order);
  }

  /**
   * Lists single logs with their user's group names. The query inner joins through the user's
   * group links, so a log appears once for each group its user belongs to, and users with no group
   * drop out. Rows for the literal group name in the WHERE text are left out.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByGroup(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append("SELECT log, p, u.userName, g.groupName ");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");

    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN log.usedByUser u ");

    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");

    // assoc_acct is joined only when the filter sets an account type or an account list, both of
    // which add conditions on that alias.
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    StringBuilder where = new StringBuilder(createWhereClause(DeviceType.any(), filter, params));
    // The group exclusion is added after the filter's own conditions and compares against the
    // literal exactly.
    appendWhereClause(where, "g.groupName != '!!All Users!!'");

    hql.append(where);

    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Runs the same query as the by-group list with the user's full name added. It is ordered by
   * group, then printer display name, both lowercased. A printerDisplayName descending request
   * flips only the printer column.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByGroupByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append("SELECT log, p, u.userName, u.fullName, g.groupName ");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");

    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN log.usedByUser u ");

    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");

    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    StringBuilder where = new StringBuilder(createWhereClause(DeviceType.any(), filter, params));
    appendWhereClause(where, "g.groupName != '!!All Users!!'");

    hql.append(where);

    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName), LOWER(p.displayName)");
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Runs the same query as the by-group-by-printer list, ordered by group name then user name. A
   * userName descending request flips only the user name.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByGroupByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append("SELECT log, p, u.userName, u.fullName, g.groupName ");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");

    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN log.usedByUser u ");

    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");

    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    StringBuilder where = new StringBuilder(createWhereClause(DeviceType.any(), filter, params));
    appendWhereClause(where, "g.groupName != '!!All Users!!'");

    hql.append(where);

    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName), u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Lists logs with printer and user, ordered by lowercased printer display name then usage date.
   * The userName sort key is remapped to the lowercased user name in this report's own fresh copy
   * of the map.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.usageDate asc");
    final Map<String, String[]> replacements = getPrintLogReplacements();
    replacements.put("userName", new String[] {"LOWER(u.userName)"});
    final String order =
        buildOrderClause(baseOrder.toString(), sortField, replacements, null, sortDescending);

    return doFilteredQuery(
        Object[].class, "SELECT log, p, u", filter, null, sortDescending, startIndex, maxResults,
        order);
  }

  /**
   * Lists logs ordered by user name, then usage date ascending. The printerDisplayName key is put
   * again with the same lowercased expression the shared map already holds.
   */
  @Override
  public List<Object[]> getPrintUsageLogsByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final Map<String, String[]> replacements = getPrintLogReplacements();
    replacements.put("printerDisplayName", new String[] {"LOWER(p.displayName)"});
    final String order =
        buildOrderClause(
            "u.userName, log.usageDate asc", sortField, replacements, null, sortDescending);

    return doFilteredQuery(
        Object[].class, "SELECT log, p, u", filter, null, sortDescending, startIndex, maxResults,
        order);
  }

  /**
   * Returns one row per account, shared by default. Each row holds names, pins, page sum, average
   * pages, cost sum, average cost, job count, color pages, duplex pages and notes. Account type is
   * grouped though not selected, which lets the default order sort by it.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, "
            + "sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages), "
            + "sum(log.duplexPages), assoc_acct.notes";
    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put(
        "accountName",
        new String[] {
          "assoc_acct.accountType", "LOWER(assoc_acct.parentName)", "LOWER(assoc_acct.subName)"
        });
    // Used only when no sort field is given. accountName maps to the same three expressions.
    final String defaultSort =
        "assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)";
    final String order =
        buildOrderClause(null, sortField, replacements, defaultSort, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName,"
            + " assoc_acct.parentPin, assoc_acct.subPin, assoc_acct.notes"
            + order);
  }

  /**
   * Returns totals per account and job type. Unlike the other account summaries, the filter is
   * used as given, without the shared-account default.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummaryByAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin,"
            + "log.jobType, sum(log.totalPages), sum(log.usageCost), sum(log.totalColorPages), "
            + "sum(log.duplexPages),  count(log)";

    StringBuilder baseOrder =
        new StringBuilder(
            "assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName,"
            + " assoc_acct.parentPin, assoc_acct.subPin, log.jobType"
            + order);
  }

  /**
   * Runs exactly the print and copy by-account summary.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummaryByAccountByParentAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    return getPrintAndCopyUsageSummaryByAccount(
        filter, sortField, sortDescending, startIndex, maxResults);
  }

  /**
   * Returns color and total page sums per account for ratio reports; the ratio itself is not
   * computed here. No replacement map is passed, so sort keys are handled by buildOrderClause
   * alone.
   */
  @Override
  public List<Object[]> getPrintUsageRatiosByAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);
    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, sum(log.totalColorPages), sum(log.totalPages)";

    final String baseOrder = "LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)";
    final String order = buildOrderClause(baseOrder, sortField, null, null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin,"
            + " assoc_acct.subPin "
            + order);
  }

  /**
   * Returns totals per account, paper size and duplex setting, grouped and ordered in that
   * sequence with the account type first.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);
    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, log.paperSize,log.duplex, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages)";
    StringBuilder baseOrder =
        new StringBuilder(
            "assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName,"
            + " assoc_acct.parentPin, assoc_acct.subPin, log.paperSize, log.duplex"
            + order);
  }

  /**
   * Returns per-account totals with integer averages for both pages and cost. Account type is
   * neither grouped nor sorted here, so the order runs by lowercased parent name, then sub name.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByParentAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);
    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), "
            + buildIntegerAverageExpression("log.usageCost")
            + ", count(log), sum(log.totalColorPages), sum(log.duplexPages)";
    StringBuilder baseOrder = new StringBuilder("LOWER(assoc_acct.parentName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(assoc_acct.subName)");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin"
            + order);
  }

  /**
   * Returns totals per account and printer. A descending request on accountName flips the parent
   * name, and one on printerDisplayName flips the printer name, each being the column just before
   * the added ' desc'. For printerDisplayName descending, the base order ends with
   * 'LOWER(p.displayName) desc'.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, p.displayName, "
            + "sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), "
            + "avg(log.usageCost), count(log), sum(log.totalColorPages), sum(log.duplexPages)";

    StringBuilder baseOrder =
        new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(assoc_acct.subName), LOWER(p.displayName)");
    if (StringUtils.isNotBlank(sortField)
        && sortField.equals("printerDisplayName")
        && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin, p.displayName"
            + order);
  }

  /**
   * Adds paper size and duplex to the per-account-and-printer grouping; they become the last two
   * sort columns.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByPrinterByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, p.displayName, log.paperSize, log.duplex, sum(log.totalPages), "
            + "sum(log.usageCost), count(log), sum(log.totalColorPages)";

    StringBuilder baseOrder =
        new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(assoc_acct.subName), LOWER(p.displayName)");
    if (StringUtils.isNotBlank(sortField)
        && sortField.equals("printerDisplayName")
        && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");

    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin, p.displayName, log.paperSize, log.duplex"
            + order);
  }

  /**
   * Returns totals per account and user. User name and full name are both grouped, so each
   * selected user column is covered by the GROUP BY.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, u.userName, u.fullName, "
            + "sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), "
            + "avg(log.usageCost), count(log), sum(log.totalColorPages), sum(log.duplexPages)";
    StringBuilder baseOrder =
        new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(assoc_acct.subName), u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin, u.userName, u.fullName"
            + order);
  }

  /**
   * Adds paper size and duplex after the account and user columns, in both the grouping and the
   * order.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByUserByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    final String select =
        "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, "
            + "u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), "
            + "sum(log.usageCost), count(log), sum(log.totalColorPages)";
    StringBuilder baseOrder =
        new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(assoc_acct.subName), u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");

    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin, u.userName, u.fullName, log.paperSize, log.duplex"
            + order);
  }

  /**
   * Builds its own HQL. Group totals fan out like the group lists: a log counts once in each group
   * its user belongs to, so group totals can add up to more than the overall total.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroup(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append("SELECT g.groupName, sum(log.usageCost), sum(log.totalPages), count(log),");
    hql.append(buildIntegerAverageExpression("log.totalPages")).append(", avg(log.usageCost)");
    hql.append(", sum(log.totalSheets), sum(log.totalColorPages), sum(log.duplexPages)");
    hql.append(" FROM ").append(domainClass.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    // No printer alias is joined here, so the printer group join goes through the log's printer
    // path and still yields pg for the filter's printer group clause.
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    // GROUP BY is written before the order text, so sorting works on the group name or the
    // aggregates.
    hql.append(" GROUP BY g.groupName");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group and job type, ordered by lowercased group name, then job type.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummaryByGroup(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT g.groupName, log.jobType, sum(log.totalPages), sum(log.usageCost), "
            + "sum(log.totalColorPages), sum(log.duplexPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null && filter.getAssociatedWithType() != null) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(" GROUP BY g.groupName, log.jobType");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.jobType");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns page and color page sums per group for ratio reports, leaving out the literal group.
   */
  @Override
  public List<Object[]> getPrintUsageRatiosByGroup(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append("SELECT g.groupName, sum(log.totalPages), sum(log.totalColorPages)");
    hql.append(" FROM ").append(domainClass.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null && filter.getAssociatedWithType() != null) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    StringBuilder where = new StringBuilder();
    where.append(createWhereClause(DeviceType.any(), filter, params));
    appendWhereClause(where, "g.groupName != '!!All Users!!'");

    hql.append(where);

    hql.append(" GROUP BY g.groupName");
    // No replacement map is passed, so the sort field reaches buildOrderClause without any
    // mapping.
    hql.append(buildOrderClause("LOWER(g.groupName)", sortField, null, null, sortDescending));

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group, paper size and duplex setting.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroupByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT g.groupName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(" GROUP BY g.groupName, log.paperSize, log.duplex");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group and printer. The serial number is selected, so it is also grouped.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroupByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT g.groupName, p.displayName, sum(log.totalPages), ");
    hql.append(buildIntegerAverageExpression("log.totalPages")).append(", ");
    hql.append(
        " sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages), "
            + "p.serialNumber,  sum(log.duplexPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(" GROUP BY g.groupName, p.displayName, p.serialNumber");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(p.displayName)");
    if (StringUtils.isNotBlank(sortField)
        && "printerDisplayName".equals(sortField)
        && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group, printer, paper size and duplex setting.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroupByPrinterByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT g.groupName, p.displayName, log.paperSize, log.duplex, sum(log.totalPages), "
            + "sum(log.usageCost), count(log), sum(log.totalColorPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN p.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(" GROUP BY g.groupName, p.displayName, log.paperSize, log.duplex");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", LOWER(p.displayName)");
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group and user.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroupByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append("SELECT g.groupName, u.userName, u.fullName, sum(log.totalPages), ");
    hql.append(buildIntegerAverageExpression("log.totalPages")).append(", ");
    hql.append(
        " sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages), "
            + "sum(log.duplexPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(" GROUP BY g.groupName, u.userName, u.fullName");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group, user, paper size and duplex setting.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroupByUserByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT g.groupName, u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), "
            + "sum(log.usageCost), count(log), sum(log.totalColorPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    if (filter != null
        && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(" GROUP BY g.groupName, u.userName, u.fullName, log.paperSize, log.duplex");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per group and account. assoc_acct is always joined because the select and
   * grouping use it. Account type is grouped and sorted though not selected.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByGroupByAccount(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT g.groupName, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, "
            + "assoc_acct.subPin, sum(log.totalPages), ");
    hql.append(buildIntegerAverageExpression("log.totalPages")).append(", ");
    hql.append(
        " sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages), "
            + " sum(log.duplexPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.usedByUser u");
    hql.append(" INNER JOIN u.groupLinks gl ");
    hql.append(" INNER JOIN gl.group g ");
    hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
      hql.append(" JOIN log.printer.printerGroups pg ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append(
        " GROUP BY g.groupName,assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, "
            + "assoc_acct.parentPin, assoc_acct.subPin ");
    StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");
    if ("groupName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(
        ", assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per paper size and duplex setting. grayScale is grouped and ordered but not
   * selected, so two rows may share paper size and duplex and differ only in the hidden gray-scale
   * value.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT log.paperSize,  log.duplex, sum(log.totalPages), sum(log.usageCost), count(log)";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    final String order =
        buildOrderClause(
            "log.paperSize, log.grayScale, log.duplex",
            sortField,
            replacements,
            null,
            sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY log.paperSize, log.grayScale, log.duplex" + order);
  }

  /**
   * Returns per-printer totals with server, printer name, physical ID, type and location; every
   * non-aggregate selected column is grouped. Rows are ordered by lowercased display name when no
   * sort field is given.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.displayName, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ",  sum(log.usageCost), avg(log.usageCost), count(log), p.serverName, p.printerName, "
            + "p.physicalPrinterId,  p.printerType, p.location, sum(log.totalSheets), sum("
            + "log.totalColorPages), sum(log.duplexPages)";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put("printerDisplayName", new String[] {"LOWER(p.displayName)"});
    final String order =
        buildOrderClause(null, sortField, replacements, "LOWER(p.displayName)", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId,"
            + "  p.printerType, p.location "
            + order);
  }

  /**
   * Returns totals per printer group. The printer groups are always inner joined, so a log on a
   * printer in two groups counts in both, and a printer in no group contributes nothing. This
   * query does its own department and office cross joins, mirroring buildHQLAndParams but checking
   * only the filter lists.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterGroup(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT pg.displayName, sum(log.totalPages), sum(log.totalColorPages),   sum(log.usageCost), "
            + "count(log), sum(log.duplexPages)");
    hql.append(" FROM ");

    boolean doDepartmentFilter =
        filter != null && filter.getDepartmentList() != null && !filter.getDepartmentList().isEmpty();
    boolean doOfficeFilter =
        filter != null && filter.getOfficeList() != null && !filter.getOfficeList().isEmpty();

    // Cross join the user field history for the department/offices
    if (doDepartmentFilter) {
      hql.append(UserFieldHistory.class.getName()).append(" ufh_d, ");
    }
    if (doOfficeFilter) {
      hql.append(UserFieldHistory.class.getName()).append(" ufh_o, ");
    }

    hql.append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.printer p");
    hql.append(" INNER JOIN p.printerGroups pg ");
    // The account alias is joined when the filter sets an account type or an account list.
    if ((filter != null && filter.getAssociatedWithType() != null)
        || (filter != null && filter.getAssociatedAccounts() != null)) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    // User and group joins are added only for a group name filter. The department and office
    // conditions reach the user through log.usedByUser.id instead.
    if (filter != null && filter.getGroupName() != null) {
      hql.append(" JOIN log.usedByUser u");
      hql.append(" JOIN u.groupLinks gl ");
      hql.append(" JOIN gl.group g ");
    }

    final Map<String, String[]> replacements = getPrintSummaryReplacements();

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));
    // Applies the same user and time conditions as buildHQLAndParams: startDate inclusive, endDate
    // exclusive.
    if (doDepartmentFilter) {
      appendWhereClause(hql, "ufh_d.fieldType = 'DEPARTMENT'");
      appendWhereClause(hql, "ufh_d.user.id = log.usedByUser.id");
      appendWhereClause(hql, "ufh_d.startDate <= log.usageDate");
      appendWhereClause(hql, "ufh_d.endDate > log.usageDate");
    }
    if (doOfficeFilter) {
      appendWhereClause(hql, "ufh_o.fieldType = 'OFFICE'");
      appendWhereClause(hql, "ufh_o.user.id = log.usedByUser.id");
      appendWhereClause(hql, "ufh_o.startDate <= log.usageDate");
      appendWhereClause(hql, "ufh_o.endDate > log.usageDate");
    }

    hql.append(" GROUP BY pg.displayName");

    final String order =
        buildOrderClause(null, sortField, replacements, "LOWER(pg.displayName)", sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per printer group, paper size and duplex setting.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterGroupByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT pg.displayName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN p.printerGroups pg ");
    if (filter != null && filter.getAssociatedWithType() != null) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append("GROUP BY pg.displayName, log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            "LOWER(pg.displayName), log.paperSize, log.duplex",
            sortField,
            getPrintSummaryReplacements(),
            null,
            sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns totals per printer group and printer. A printerDisplayName descending request flips
   * only the printer column.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterGroupByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    StringBuilder hql = new StringBuilder();
    hql.append(
        "SELECT pg.displayName, p.displayName, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages), sum(log.duplexPages)");
    hql.append(" FROM ").append(PrinterUsageLog.class.getName()).append(" log ");
    hql.append(" INNER JOIN log.printer p ");
    hql.append(" INNER JOIN p.printerGroups pg ");
    if (filter != null && filter.getAssociatedWithType() != null) {
      hql.append(" JOIN log.associatedWithAccount assoc_acct ");
    }

    Map<String, Object> params = new HashMap<>();
    hql.append(createWhereClause(DeviceType.any(), filter, params));

    hql.append("GROUP BY pg.displayName, p.displayName");

    StringBuilder baseOrder =
        new StringBuilder("LOWER(pg.displayName)");
    baseOrder.append(", LOWER(p.displayName)");
    if (StringUtils.isNotBlank(sortField)
        && sortField.equals("printerDisplayName")
        && sortDescending) {
      baseOrder.append(" desc");
    }

    final String order =
        buildOrderClause(
            baseOrder.toString(),
            sortField,
            getPrintSummaryReplacements(),
            null,
            sortDescending);
    hql.append(order);

    return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
  }

  /**
   * Returns single logs with their printer, ordered by lowercased printer display name; no
   * aggregation is done in the query.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterByPaperArea(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select = "SELECT log, p";
    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put("printerDisplayName", new String[] {"LOWER(p.displayName)"});
    final String order =
        buildOrderClause("LOWER(p.displayName)", sortField, replacements, null, sortDescending);

    return doFilteredQuery(
        Object[].class, select, filter, null, sortDescending, startIndex, maxResults, order);
  }

  /**
   * Returns single logs with their associated account. The filter is defaulted to shared accounts,
   * and rows are ordered by account type and names.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByAccountByPaperArea(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    filter = setupSharedAccountDefaults(filter);

    StringBuilder baseOrder =
        new StringBuilder(
            "assoc_acct.accountType, assoc_acct.parentNameLower, assoc_acct.subNameLower");
    if ("accountName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintLogReplacements(), null, sortDescending);

    return doFilteredQuery(
      Object[].class, "SELECT log, assoc_acct ",
      filter, null, sortDescending, startIndex, maxResults, order);
  }

  /**
   * Returns totals per physical printer ID, printer type and serial number, ordered by physical
   * printer ID when no sort field is given.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPhysicalPrinterID(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.physicalPrinterId,  p.printerType, p.serialNumber, sum(log.totalPages),  sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages), sum(log.duplexPages)";
    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    final String order =
        buildOrderClause(null, sortField, replacements, "p.physicalPrinterId", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY p.physicalPrinterId, p.printerType, p.serialNumber " + order);
  }

  /**
   * Returns page and color page sums per printer for ratio reports; no replacement map is used.
   */
  @Override
  public List<Object[]> getPrintUsageRatiosByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.displayName, sum(log.totalPages), sum(log.totalColorPages), p.serverName,  p.printerName";
    final String order =
        buildOrderClause(null, sortField, null, "LOWER(p.displayName)", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY p.displayName, p.serverName, p.printerName" + order);
  }

  /**
   * Returns totals per printer and user. The userName key maps to the plain user name, and user
   * name is the default order when no sort field is given.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.displayName, u.userName, u.fullName, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), avg(log.usageCost), count(log), p.serverName, p.printerName, "
            + "p.physicalPrinterId, p.printerType, sum(log.totalColorPages), sum(log.duplexPages)";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put("userName", new String[] {"u.userName"});
    StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(baseOrder.toString(), sortField, replacements, "u.userName", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId, p.printerType,"
            + " u.userName, u.fullName"
            + order);
  }

  /**
   * Adds paper size and duplex after the printer and user columns.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterByUserByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.displayName, u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), "
            + "sum(log.usageCost), count(log), sum(log.totalColorPages), p.serverName, p.printerName, "
            + "p.physicalPrinterId, p.printerType";

    StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(",log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId, p.printerType,"
            + " u.userName, u.fullName, log.paperSize, log.duplex"
            + order);
  }

  /**
   * Returns totals per user and printer, including the user's department field. The base order is
   * the lowercased user name, with the printer name as the default.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByUserByPrinter(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.displayName, u.userName, u.fullName, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ", sum(log.usageCost), avg(log.usageCost), count(log), p.serverName, p.printerName, "
            + "u.department, sum(log.totalColorPages), sum(log.duplexPages) ";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put("printerDisplayName", new String[] {"LOWER(p.displayName)"});
    StringBuilder baseOrder = new StringBuilder("LOWER(u.userName)");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, replacements, "LOWER(p.displayName)", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY u.userName, u.fullName, p.displayName, p.serverName, p.printerName, u.department"
            + order);
  }

  /**
   * Returns totals per printer, paper size and duplex setting, with physical ID and type.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByPrinterByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT p.displayName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages),p.physicalPrinterId, p.printerType";

    StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");
    if ("printerDisplayName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY p.displayName, p.physicalPrinterId, p.printerType, log.paperSize, log.duplex"
            + order);
  }

  /**
   * Returns per-user totals with sheets, department, office and card number. totalSheets is added
   * as a sort key over its sum.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT u.userName, u.fullName, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ",  sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalSheets), sum"
            + "(log.totalColorPages),  u.department, u.office, u.cardNumber, sum(log.duplexPages)";
    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put("userName", new String[] {"u.userName"});
    replacements.put("totalSheets", new String[] {"sum(log.totalSheets)"});
    final String order =
        buildOrderClause(null, sortField, replacements, "u.userName", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY u.userName, u.fullName, u.department, u.office, u.cardNumber" + order);
  }

  /**
   * Returns totals per user and job type, ordered by user name.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummaryByUser(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT u.userName, u.fullName, log.jobType, sum(log.totalPages), sum(log.usageCost), "
            + "sum(log.totalColorPages), sum(log.duplexPages)";

    StringBuilder baseOrder = new StringBuilder("u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY u.userName, u.fullName, log.jobType" + order);
  }

  /**
   * Returns page totals per job type over all matching logs.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummary(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select = "SELECT log.jobType, sum(log.totalPages) ";

    String baseOrder = "log.jobType";
    final String order =
        buildOrderClause(baseOrder, sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY log.jobType" + order);
  }

  /**
   * Returns totals per department and job type. The department value is the history row in force
   * at each log's usage date, not the user's current department. The ufh_d in the GROUP BY text is
   * what triggers the cross join.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummaryByDepartment(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT ufh_d.fieldValue, log.jobType, sum(log.totalPages), sum(log.usageCost), "
            + "sum(log.totalColorPages), sum(log.duplexPages)";

    String baseOrder = "ufh_d.fieldValue";
    final String order =
        buildOrderClause(baseOrder, sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY ufh_d.fieldValue, log.jobType" + order);
  }

  /**
   * Returns per-department totals, using the department in force at each usage date. The 'ufh_d.'
   * in the GROUP BY text passed as hqlExtra makes buildHQLAndParams add the history cross join,
   * even when the filter has no department list.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByDepartment(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT ufh_d.fieldValue, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ",  sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalSheets), "
            + "sum(log.totalColorPages),  sum(log.duplexPages)";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    final String order =
        buildOrderClause(null, sortField, replacements, "ufh_d.fieldValue", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY ufh_d.fieldValue " + order);
  }

  /**
   * Returns totals per department, paper size and duplex setting.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByDepartmentByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT ufh_d.fieldValue, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages)";

    final String order =
        buildOrderClause(
            "ufh_d.fieldValue, log.paperSize, log.duplex",
            sortField,
            getPrintSummaryReplacements(),
            null,
            sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY ufh_d.fieldValue, log.paperSize, log.duplex" + order);
  }

  /**
   * Returns totals per office, paper size and duplex setting, with the office taken from the ufh_o
   * history row at each usage date.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByOfficeByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT ufh_o.fieldValue, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), "
            + "count(log), sum(log.totalColorPages)";

    final String order =
        buildOrderClause(
            "ufh_o.fieldValue, log.paperSize, log.duplex",
            sortField,
            getPrintSummaryReplacements(),
            null,
            sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY ufh_o.fieldValue, log.paperSize, log.duplex" + order);
  }

  /**
   * Returns per-office totals. The 'ufh_o.' in the GROUP BY text brings in the office history
   * cross join.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByOffice(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT ufh_o.fieldValue, sum(log.totalPages), "
            + buildIntegerAverageExpression("log.totalPages")
            + ",  sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalSheets), "
            + "sum(log.totalColorPages), sum(log.duplexPages)";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    final String order =
        buildOrderClause(null, sortField, replacements, "ufh_o.fieldValue", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY ufh_o.fieldValue " + order);
  }

  /**
   * Returns totals per office and job type.
   */
  @Override
  public List<Object[]> getPrintAndCopyUsageSummaryByOffice(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT ufh_o.fieldValue, log.jobType, sum(log.totalPages), sum(log.usageCost), "
            + "sum(log.totalColorPages), sum(log.duplexPages)";

    String baseOrder = "ufh_o.fieldValue";
    final String order =
        buildOrderClause(baseOrder, sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY ufh_o.fieldValue, log.jobType" + order);
  }

  /**
   * Returns totals per device and job type, limited to external device types, so devices whose
   * type is a printer type are left out.
   */
  @Override
  public List<Object[]> getJobTypeUsageSummaryByDevice(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    String select =
        "SELECT p.displayName, log.jobType, sum(log.totalPages),  sum(log.usageCost), "
            + "sum(log.totalColorPages), p.serverName, p.printerName, p.physicalPrinterId,  p"
            + ".printerType, p.location, sum(log.duplexPages)";

    final Map<String, String[]> replacements = getPrintSummaryReplacements();
    replacements.put("printerDisplayName", new String[] {"LOWER(p.displayName)"});
    final String order =
        buildOrderClause(null, sortField, replacements, "LOWER(p.displayName)", sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        DeviceType.anyExternalDevice(),
        filter,
        startIndex,
        maxResults,
        null,
        sortDescending,
        "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId,"
            + "  p.printerType, p.location, log.jobType"
            + order);
  }

  /**
   * Returns totals per user, paper size and duplex setting, with card number, department and
   * office.
   */
  @Override
  public List<Object[]> getPrintUsageSummaryByUserByJobType(
      @Nullable PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    final String select =
        "SELECT u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), "
            + "sum(log.usageCost), count(log), sum(log.totalColorPages), u.cardNumber, "
            + "u.department, u.office ";

    StringBuilder baseOrder = new StringBuilder("u.userName");
    if ("userName".equals(sortField) && sortDescending) {
      baseOrder.append(" desc");
    }
    baseOrder.append(", log.paperSize, log.duplex");
    final String order =
        buildOrderClause(
            baseOrder.toString(), sortField, getPrintSummaryReplacements(), null, sortDescending);

    return doFilteredQuery(
        Object[].class,
        select,
        filter,
        null,
        sortDescending,
        startIndex,
        maxResults,
        "GROUP BY u.userName, u.fullName, log.paperSize, log.duplex, u.cardNumber, u.department, u.office "
            + order);
  }

  /**
   * Points every log of a queue at a new printer with one bulk HQL update.
   */
  @Override
  public void associateLogsOfQueueToPrinter(long printQueueId, long newPrinterId) {
    Session currentSession = getCurrentHibernateSession();
    // Making sure all updates to printer usage log have been
    // flushed to the DB before doing the update within this transaction
    currentSession.flush();

    // The update goes straight to the database and does not change log entities already loaded in
    // this session.
    currentSession.createMutationQuery(
            "UPDATE PrinterUsageLog log SET log.printer.id = :printerId WHERE"
                + " log.printQueue.id = :printQueueId")
        .setParameter("printerId", newPrinterId)
        .setParameter("printQueueId", printQueueId)
        .executeUpdate();
  }

  /**
   * A blank uuid is logged and skipped. Pending changes are flushed only inside a transaction, and
   * a failure is logged, not thrown. It runs in the caller's transaction, whose session stays open.
   */
  @Override
  public void updateArchiveStatusByUUID(String uuid, ArchiveManager.ArchiveInfo archiveInfo) {
    if (StringUtils.isBlank(uuid)) {
      logger.debug("UUID is required for updating archive status.");
      return;
    }
    Session session = null;
    try {
      session = getCurrentHibernateSession();
      // When a transaction is active, pending changes are written first so the bulk update also
      // reaches rows saved earlier in that transaction.
      if (session.isJoinedToTransaction()) {
        session.flush();
      }
      // Every log carrying this UID is updated, not just the newest one that getByJobUid returns.
      session.createMutationQuery(
              "UPDATE PrinterUsageLog log SET log.archiveStatusFromDB = :archiveStatus WHERE log"
                  + ".jobUid = :uid")
          .setParameter(
              "archiveStatus",
              PrinterUsageLog.getArchiveStatusFromInfo(archiveInfo),
              StandardBasicTypes.STRING)
          .setParameter("uid", uuid, StandardBasicTypes.STRING)
          .executeUpdate();
    } catch (Exception e) {
      // Failures are only logged so they don't halt the print job process
      logger.error("Error updating printer usage log for entry UUID: {}: ", uuid, e);
    }
  }

  @Override
  public void updateUsageLogDocumentNameByUid(String uuid, String docName) {
    // Both values must be non-blank; otherwise the call is logged at debug and returns.
    if (StringUtils.isBlank(uuid) || StringUtils.isBlank(docName)) {
      logger.debug(
          "Invalid parameters for updating the document name of a printer usage log. UUID: {}, doc name: {}",
          uuid,
          docName);
      return;
    }
    Session session = null;

    try {
      session = getCurrentHibernateSession();
      if (session.isJoinedToTransaction()) {
        session.flush();
      }
      // Follows the same flush-then-bulk-update sequence as the archive status update; every log
      // with the UID gets the new name.
      session
          .createMutationQuery(
              "UPDATE PrinterUsageLog log SET log.documentName = :docName WHERE log.jobUid = :uid")
          .setParameter("docName", docName, StandardBasicTypes.STRING)
          .setParameter("uid", uuid, StandardBasicTypes.STRING)
          .executeUpdate();
    } catch (Exception e) {
      // Failures are only logged so they don't halt the print job process
      logger.error("Error updating printer usage log for entry UUID: {}: ", uuid, e);
    }
  }

  /**
   * Counts logs whose flag column holds 'Y' (true) or 'N' (false). The condition goes in the
   * filter of count(*), so it needs no WHERE text and joins as the other counts do, and a single
   * count row is fetched.
   */
  private int getTrueOrFalseCount(
      boolean typeToCount, String field, @Nullable PrinterUsageLogFilter filter) {
    // For example, field grayScale with true builds 'select count(*) filter (where log.grayScale =
    // 'Y')'. field is written into the text unbound, so it must be a property name of the log
    // entity.
    StringBuilder sb = new StringBuilder("select count(*) filter (where log.");
    sb.append(field);
    if (typeToCount) {
      sb.append(" = 'Y'");
    } else {
      sb.append(" = 'N'");
    }
    sb.append(")");
    // Paging values 0 and 1 fetch only the single count row.
    return getCountResultFromList(
        doFilteredQuery(
            Number.class, sb.toString(), filter, null, false, 0, 1, null));
  }

  /**
   * Returns logs with usageDate between the two dates, both ends inclusive, in no stated order.
   */
  @Override
  public List<PrinterUsageLog> getPrinterUsageLogsByDate(Date from, Date to) {
    Map<String, Object> params = new HashMap<>();
    String hql = "from " + this.domainClass.getName()
        + " where usageDate >= :fromDate and usageDate <= :toDate";
    params.put("fromDate", from);
    params.put("toDate", to);

    return this.findQuery(hql, params, 0, 0);
  }

  /**
   * Returns logs matching the filter on external device types only. sortField is handed to
   * buildHQLAndParams, which orders through the per-log replacement map.
   */
  @Override
  public List<PrinterUsageLog> getPrinterUsageLogsByFilter(
      PrinterUsageLogFilter filter,
      @Nullable String sortField,
      boolean sortDescending,
      int startIndex,
      int maxResults) {
    List<PrinterUsageLog> logs =
        doFilteredQuery(
            PrinterUsageLog.class,
            "SELECT log",
            DeviceType.anyExternalDevice(),
            filter,
            startIndex,
            maxResults,
            sortField,
            sortDescending,
            null);
    logger.debug("Retrieved {} printer usage logs with given filter: {}",
      logs.size(), filter);
    return logs;
  }

  /**
   * The document name is trimmed and scan matching is done before the base save, so the stored row
   * carries both adjustments.
   */
  @Override
  public void save(PrinterUsageLog obj) {
    fixSQLServerLongDocNamesIfRequired(obj);
    matchScanJobUidIfRequired(obj);
    super.save(obj);
  }

  private void matchScanJobUidIfRequired(PrinterUsageLog obj) {
    // Only scan jobs missing a job UID or a scan action are matched against the job event store.
    if (PrintJobType.SCAN.equals(obj.getJobType())
        && (StringUtils.isBlank(obj.getJobUid()) || obj.getScanAction() == null)) {
      ScanEventRetrofitUtils.matchPrinterUsageLogGeneral(
          JobEventStore.getInstance(), obj, scanActionManager);
    }

    // equalsIgnoreCase on the constant returns false for a null job ID, so a missing ID counts as
    // a real job.
    String deviceJobId = obj.getJobID();
    boolean isTesting = TEST_USE_DEVICE_JOB_ID.equalsIgnoreCase(deviceJobId);
    if (shouldCheckSharpOsaLogs(obj, isTesting)) {
      ScanEventRetrofitUtils.updateSharpOsaJobLogIfRequired(obj);
    }
  }

  /** Sharp OSA device logs are checked for updates unless this is a test job. */
  protected boolean shouldCheckSharpOsaLogs(PrinterUsageLog obj, boolean isTesting) {
    // A test job returns false before the device type name is read.
    if (isTesting) {
      return false;
    }
    // The name is lowercased before the substring test, so the marker matches in any case and
    // anywhere inside a longer name.
    return obj.getDeviceTypeName()
        .toLowerCase()
        .contains("ext_sharp_osa");
  }

  /**
   * Trims a log's document name to at most 255 UTF-8 bytes, and only when the database is SQL
   * Server; other databases keep the name as it is.
   */
  private void fixSQLServerLongDocNamesIfRequired(PrinterUsageLog log) {
    if (log.getDocumentName() != null && getDatabaseType() == SupportedDatabases.SQLSERVER) {
      String documentName = log.getDocumentName();
      Preconditions.checkState(
          documentName != null, "Document name expected to be set for usage log: %s", log);
      // Bytes are counted in UTF-8, so each character outside ASCII uses more than one byte.
      int docNameBytesAsUTF8 = documentName.getBytes(Charsets.UTF_8).length;

      // The loop cuts ten characters per round. For example, 300 ASCII characters take five rounds
      // to reach 250 bytes. 120 three-byte characters (360 bytes) take four rounds to reach 80
      // characters, or 240 bytes, so the result can fall somewhat under 255.
      if (docNameBytesAsUTF8 > 255) {
        // Only trim down document name to 255 bytes as UTF-8
        while (documentName.getBytes(Charsets.UTF_8).length > 255) {
          // Reduce it by 10 chars at a time trying to find it's below limit...
          // supports multibyte chars
          documentName = StringUtils.substring(documentName, 0, -10);
        }
        // The shortened name is written back to the log before it is saved.
        log.setDocumentName(documentName);
        logger.debug(
            "Found long document name while using SQL Server. Trimmed {} bytes as UTF-8 down to"
                + " {}",
            docNameBytesAsUTF8,
            documentName.getBytes(Charsets.UTF_8).length);
      }
    }
  }

  /**
   * When running on SQL Server and the millisecond accuracy option is enabled, moves the filter's
   * max date back by one millisecond.
   */
  private void adjustFilterMaxDateForMssqlServer(PrinterUsageLogFilter filter) {
    // The setting defaults to false, so the max date only moves when it is turned on and the
    // database is SQL Server. The database type here is read from ServerConfig.
    if (ServerConfig.getInstance().getDatabaseType() == SupportedDatabases.SQLSERVER
      && configManager.getBooleanWithDefault("reports.print-usage-logs.mssql-millis-accuracy",
      false)) {
      // For example, a max date of 5000 ms since the epoch becomes 4999. The new Date is set on
      // the filter and replaces the old value.
      filter.setMaxDate(new Date(filter.getMaxDate().getTime() - 1L));
    }
  }

}
