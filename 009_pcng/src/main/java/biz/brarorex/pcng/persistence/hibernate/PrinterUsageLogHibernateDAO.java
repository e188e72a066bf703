/*
 * Queries printer usage log records: single-job lookups, paged lists of log rows, counts, and
 * grouped summaries by account, user group, user, printer, printer group, department, office and
 * paper type. Nearly every query turns a PrinterUsageLogFilter into HQL conditions through
 * createWhereClause, which fills a named-parameter map in step with the placeholders it writes.
 * Most methods pass a select clause, optional sort field and trailing GROUP BY or ORDER BY text to
 * doFilteredQuery, which has buildHQLAndParams assemble the FROM, joins, conditions and ordering.
 * The group and printer-group reports build their FROM and joins inline instead. Several account
 * reports first default the filter to shared accounts, which changes the caller's filter object.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hibernate implementation of the PrinterUsageLogDAO
 */
public class PrinterUsageLogHibernateDAO extends HibernateDAOBase implements PrinterUsageLogDAO {

    /**
     * Every message in the class is logged at debug level, from the single-job lookup and the
     * summary methods.
     */
    private static final Log logger = LogFactory.getLog(PrinterUsageLogHibernateDAO.class);

    /**
     * Counts logs matching the filter using the same FROM, joins and conditions that the
     * row-listing queries use, so for one filter the count covers the same joined rows. No sort
     * field or extra HQL is passed, and 0 and 0 go to findQuery as start index and maximum.
     */
    public int countPrintLogs(final PrinterUsageLogFilter filter) {
        final List<?> list = doFilteredQuery("select count(*)", filter, 0, 0, null, false, null);
        return getCountResultFromList(list);
    }

    /**
     * Returns the newest log that carries the given job UID, or null. A null, empty or
     * whitespace-only UID returns null before any query runs, so the query never binds a blank
     * uid.
     */
    @Override
    public PrinterUsageLog getByJobUid(String jobUid) {
        if (StringUtils.isBlank(jobUid)) {
            return null;
        }
        Map<String, Object> params = Maps.newHashMap();
        params.put("uid", jobUid);
        // Orders by usageDate descending and asks for one row from offset 0. When several logs
        // share a UID, the most recent one is the row returned.
        List<PrinterUsageLog> logs = findQuery("from PrinterUsageLog where jobUid = :uid order by usageDate desc", params, 0, 1);
        // An empty result means no log has this UID. That case is reported as null, not as an
        // exception.
        if (logs.size() > 0) {
            return logs.get(0);
        }
        return null;
    }

    /**
     * Turns each set filter field into one HQL condition. Where a value is bound, it goes into
     * params under the placeholder's name. Conditions are added through appendWhereClause, so
     * nothing is emitted for an unset field. The aliases used here (log, u, assoc_acct, g, pg,
     * ufh_d, ufh_o) must be declared by the caller's FROM part. The caller must run the query with
     * the same params map it passed in.
     */
    private String createWhereClause(PrinterUsageLogFilter filter, Map<String, Object> params) {
        final StringBuilder where = new StringBuilder();
        // A null filter is replaced by a fresh one, so the field checks below read from an object
        // instead of a null reference.
        if (filter == null) {
            filter = new PrinterUsageLogFilter();
        }

        // Accounts are combined with OR inside one parenthesised group, with a numbered
        // placeholder per account. Example: accounts A and B give ' (assoc_acct = :assocAccount0
        // OR assoc_acct = :assocAccount1)', with assocAccount0 bound to A and assocAccount1 bound
        // to B.
        if (filter.getAssociatedAccounts() != null) {
            final StringBuilder orClause = new StringBuilder();
            int numAccount = 0;
            // Accounts
            for (final Account account : filter.getAssociatedAccounts()) {
                // The first account opens the parenthesis and each later account is prefixed with
                // OR. Both branches bind the same numbered key, so numAccount alone keeps the keys
                // distinct.
                if (orClause.length() > 0) {
                    orClause.append(" OR assoc_acct = :assocAccount" + numAccount);
                    params.put("assocAccount" + numAccount, account);
                } else {
                    orClause.append(" (assoc_acct = :assocAccount" + numAccount);
                    params.put("assocAccount" + numAccount, account);
                }
                numAccount++;
            }
            // An empty account list leaves orClause empty and adds no condition. An empty list
            // therefore filters nothing rather than matching nothing.
            if (orClause.length() > 0) {
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }
        }

        // Parent
        if (filter.getAssociatedParentAccount() != null) {
            // Matches on the associated account's parent name only, so every sub-account under
            // that parent qualifies. Only the parent name is read from the filter's account
            // object.
            appendWhereClause(where, "assoc_acct.parentName = :assocParentAccountName");
            params.put("assocParentAccountName", filter.getAssociatedParentAccount().getParentName());
        }

        // Personal or shared account
        if (filter.getAssociatedWithType() != null) {
            final PersonalOrSharedEnum type = filter.getAssociatedWithType();
            // PERSONAL matches any account type that begins with USER, through a LIKE prefix.
            // Every other enum value, not only SHARED, takes the exact SHARED test. Both are
            // literals, so no parameter is bound.
            if (type == PersonalOrSharedEnum.PERSONAL) {
                appendWhereClause(where, "assoc_acct.accountType LIKE 'USER%'");
            } else {
                appendWhereClause(where, "assoc_acct.accountType = 'SHARED'");
            }
        }

        // Job type
        if (filter.getJobType() != null) {
            appendWhereClause(where, "log.jobType = :jobType");
            params.put("jobType", filter.getJobType());
        }

        // Group name
        if (filter.getGroupName() != null) {
            // The g alias exists only when the caller joins the user's groups. buildHQLAndParams
            // adds that join under the same getGroupName() != null test.
            appendWhereClause(where, "g.groupName = :groupName");
            params.put("groupName", filter.getGroupName());
        }

        // Minimum date
        if (filter.getMinDate() != null) {
            // Both date bounds are inclusive. With minDate and maxDate both set, a log stamped
            // exactly on either bound is kept.
            appendWhereClause(where, "log.usageDate >= :minDate");
            params.put("minDate", filter.getMinDate());
        }

        // Maximum date
        if (filter.getMaxDate() != null) {
            appendWhereClause(where, "log.usageDate <= :maxDate");
            params.put("maxDate", filter.getMaxDate());
        }

        // Allowed
        if (filter.getAllowed() != null) {
            appendWhereClause(where, "log.usageAllowed = :allowed");
            params.put("allowed", filter.getAllowed());
        }

        // Refunded
        if (filter.getRefunded() != null) {
            appendWhereClause(where, "log.refunded = :refunded");
            params.put("refunded", filter.getRefunded());
        }

        // Cancelled
        if (filter.getCancelled() != null) {
            appendWhereClause(where, "log.cancelled = :cancelled");
            params.put("cancelled", filter.getCancelled());
        }

        // Produced Paper Only
        if (filter.getProducedPaper() != null) {
            appendWhereClause(where, "log.printed = :printed");
            params.put("printed", filter.getProducedPaper());
        }

        // Invoiced Only
        if (filter.getInvoicedOnly() != null) {
            appendWhereClause(where, "log.invoiced = :invoiced");
            params.put("invoiced", filter.getInvoicedOnly());
        }

        // Like client machine
        if (filter.getLikeClientMachine() != null) {
            // Both sides are lowered, the column in HQL and the value in Java, so the match
            // ignores case. The value is used as the LIKE pattern as given, so any wildcards must
            // already be in the caller's text.
            appendWhereClause(where, "LOWER(log.clientMachine) LIKE :clientMachine");
            params.put("clientMachine", filter.getLikeClientMachine().toLowerCase());
        }

        // Like document name
        if (filter.getLikeDocumentName() != null) {
            // Same lower-on-both-sides LIKE as the client machine test. Wildcards come from the
            // caller's value.
            appendWhereClause(where, "LOWER(log.documentName) LIKE :documentName");
            params.put("documentName", filter.getLikeDocumentName().toLowerCase());
        }

        // Duplex
        if (filter.getDuplex() != null) {
            appendWhereClause(where, "log.duplex = :duplex");
            params.put("duplex", filter.getDuplex());
        }

        // Gray scale
        if (filter.getGrayscale() != null) {
            appendWhereClause(where, "log.grayScale = :grayScale");
            params.put("grayScale", filter.getGrayscale());
        }

        // Paper size
        if (filter.getPaperSize() != null) {
            appendWhereClause(where, "log.paperSize = :paperSize");
            params.put("paperSize", filter.getPaperSize());
        }

        // Comment
        if (filter.getLikeComment() != null) {
            // Comment matching follows the same lower-on-both-sides LIKE pattern as the machine
            // and document name tests.
            appendWhereClause(where, "LOWER(log.comment) LIKE :comment");
            params.put("comment", filter.getLikeComment().toLowerCase());
        }

        // ALLOWED is mapped to a usageAllowed test instead of a deniedReason comparison. Every
        // other reason compares the deniedReason column directly and binds the enum value.
        if (filter.getDeniedReason() != null) {
            if (filter.getDeniedReason() == PrintDeniedReasonEnum.ALLOWED) {
                // If we've got both a denied reason of "allowed" and usageAllowed is null then just use usageAllowed = true.
                if (filter.getAllowed() == null) {
                    // When the allowed flag was already set above, that condition stands and
                    // ALLOWED adds nothing. Example: allowed=false together with reason ALLOWED
                    // leaves only usageAllowed = false in the query.
                    appendWhereClause(where, "log.usageAllowed = :allowed");
                    params.put("allowed", Boolean.TRUE);
                }
            } else {
                appendWhereClause(where, "log.deniedReason = :deniedReason");
                params.put("deniedReason", filter.getDeniedReason());
            }
        }

        // Like printer name
        if (filter.getLikePrinterName() != null) {
            // Printer name, server name and location are reached by path through log.printer, not
            // through the p alias, so these conditions need no join of their own. The name and
            // server values are lower-cased before binding; location is bound as given.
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
        // Exact printer match binds the Printer entity itself, not its id.
        if (filter.getPrinter() != null) {
            appendWhereClause(where, "log.printer = :printer");
            params.put("printer", filter.getPrinter());
        }

        // Like user name
        if (filter.getLikeUser() != null) {
            // The user-name pattern is lower-cased before binding and compared with u.userName,
            // where u is the alias for log.usedByUser.
            appendWhereClause(where, "u.userName LIKE :user");
            params.put("user", filter.getLikeUser().toLowerCase());
        }
        // User
        if (filter.getUser() != null) {
            // Exact user match binds the user entity against the u alias.
            appendWhereClause(where, "u = :user");
            params.put("user", filter.getUser());
        }

        // Refund Status
        if (filter.getRefundStatus() != null) {
            appendWhereClause(where, "log.refundStatus = :refundStatus");
            params.put("refundStatus", filter.getRefundStatus());
        }

        // Department list
        if (filter.getDepartmentList() != null) {
            // Departments are ORed inside parentheses and matched, ignoring case, against the
            // history value under alias ufh_d. Example: ['Sales', 'HR'] gives '
            // (LOWER(ufh_d.fieldValue) LIKE :department0 OR LOWER(ufh_d.fieldValue) LIKE
            // :department1)', with 'sales' and 'hr' bound.
            final StringBuilder orClause = new StringBuilder();
            int numDepartment = 0;
            for (String departmentName : filter.getDepartmentList()) {
                // The first element opens the parenthesis and each later one is prefixed with OR.
                // The counter gives each value its own key.
                orClause.append(orClause.length() > 0 ? " OR " : " (");
                orClause.append("LOWER(ufh_d.fieldValue) LIKE :department" + numDepartment);
                params.put("department" + numDepartment, departmentName.toLowerCase());
                numDepartment++;
            }
            orClause.append(")");
            appendWhereClause(where, orClause.toString());
        }

        // Office list
        if (filter.getOfficeList() != null) {
            // Offices follow the department pattern, using alias ufh_o and keys office0, office1
            // and so on. buildHQLAndParams declares and correlates ufh_o when this list is
            // non-empty.
            final StringBuilder orClause = new StringBuilder();
            int numOffice = 0;
            for (String officeName : filter.getOfficeList()) {
                orClause.append(orClause.length() > 0 ? " OR " : " (");
                orClause.append("LOWER(ufh_o.fieldValue) LIKE :office" + numOffice);
                params.put("office" + numOffice, officeName.toLowerCase());
                numOffice++;
            }
            orClause.append(")");
            appendWhereClause(where, orClause.toString());
        }

        if (filter.getPrinterList() != null) {
            // The printer ids are joined with commas into the IN list. Example: ids 3 and 7 give '
            // log.printer.id in (3,7)'.
            final String printerIds = StringUtils.join(filter.getPrinterList(), ',');
            appendWhereClause(where, " log.printer.id in (" + printerIds + ")");
        }

        // Associated account number for parent
        if (filter.getAssociatedParentAccountCode() != null) {
            // Parent and sub account codes match the parentPin and subPin columns exactly. Setting
            // both narrows the result to one sub-account's code pair.
            appendWhereClause(where, "assoc_acct.parentPin = :assocParentPin");
            params.put("assocParentPin", filter.getAssociatedParentAccountCode());
        }

        // Associated account number for sub account
        if (filter.getAssociatedSubAccountCode() != null) {
            appendWhereClause(where, "assoc_acct.subPin = :assocSubPin");
            params.put("assocSubPin", filter.getAssociatedSubAccountCode());
        }

        // Maximum pages filter
        if (filter.getMaxPages() != null) {
            // Page bounds are inclusive. minPages 2 with maxPages 5 keeps logs whose totalPages is
            // 2, 3, 4 or 5.
            appendWhereClause(where, "log.totalPages <= :maxPages");
            params.put("maxPages", filter.getMaxPages());
        }

        // Minimum pages filter
        if (filter.getMinPages() != null) {
            appendWhereClause(where, "log.totalPages >= :minPages");
            params.put("minPages", filter.getMinPages());
        }

        // If the 'filter by this protocol flag' is set then include the protocol as part of the query:
        if (filter.isFilterProtocol()) {
            // The protocol test applies only while isFilterProtocol is on, which lets a null
            // protocol be a value to match rather than a sign that no protocol filter is wanted.
            // WEB_PRINT and any other non-null protocol produce the same equality test.
            if (filter.getProtocol() == PrintJobProtocol.WEB_PRINT) {
                appendWhereClause(where, "log.protocol = :protocol");
                params.put("protocol", PrintJobProtocol.WEB_PRINT);

            } else if (filter.getProtocol() == null) {
                // A null protocol matches jobs with no recorded protocol.
                appendWhereClause(where, "log.protocol IS NULL");

            } else {
                appendWhereClause(where, "log.protocol = :protocol");
                params.put("protocol", filter.getProtocol());
            }
        }

        // Printer group matches by LIKE on pg.groupName. That alias exists only when the caller
        // joins p.printerGroups under the same not-blank test. The value is lower-cased before
        // binding.
        if (StringUtils.isNotBlank(filter.getPrinterGroup())) {
            appendWhereClause(where, "pg.groupName LIKE :printerGroupName");
            params.put("printerGroupName", filter.getPrinterGroup().toLowerCase());
        }

        // Each of the six printer custom fields is its own case-insensitive LIKE with its own
        // parameter. A field is added only when its value is not blank, so blank strings filter
        // nothing.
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

        // Release outcomes are expressed through deniedReason. ANY accepts either release-station
        // timeout or cancellation, using two differently named parameters. CANCELLED and TIMEOUT
        // each test one value. Any other enum value adds no condition.
        if (filter.getReleaseNotPrintedReason() != null) {
            if (filter.getReleaseNotPrintedReason() == ReleaseNotPrintedReasonEnum.ANY) {
                final StringBuilder orClause = new StringBuilder();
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

        // Signature is matched as a lower-cased LIKE pattern. A blank signature adds no condition.
        if (StringUtils.isNotBlank(filter.getSignature())) {
            appendWhereClause(where, "log.signature LIKE :signature");
            params.put("signature", StringUtils.lowerCase(filter.getSignature()));
        }

        // Job ID is compared exactly after surrounding whitespace is trimmed, so a filter value of
        // ' 42 ' matches a stored '42'.
        if (StringUtils.isNotBlank(filter.getJobID())) {
            appendWhereClause(where, "log.jobID = :jobID");
            params.put("jobID", StringUtils.trimToEmpty(filter.getJobID()));
        }

        if (filter.isProducedOutput()) {
            final StringBuilder specialWhereClause = new StringBuilder();
            // if job type print and printed = true
            specialWhereClause.append("((log.jobType = :jobTypePrint");
            // Produced output keeps PRINT jobs that printed, plus every job whose type is not
            // PRINT. Example: a PRINT job with printed=false is dropped, while a non-PRINT job is
            // kept whatever its printed flag.
            params.put("jobTypePrint", PrintJobType.PRINT);
            specialWhereClause.append(" and log.printed = :printedTrue)");
            params.put("printedTrue", Boolean.TRUE);
            // OR its job type is not print
            specialWhereClause.append(" OR log.jobType != :jobTypePrint)");
            params.put("jobTypePrint", PrintJobType.PRINT);
            appendWhereClause(where, specialWhereClause.toString());
        }

        // Returns all conditions added so far. The params map now holds a value for every named
        // placeholder in this text.
        return where.toString();
    }

    /**
     * Builds a new map from sort keys to the HQL expressions used when ordering row-level
     * (ungrouped) queries. A fresh map on each call lets callers add or replace entries, such as
     * accountName or a lower-cased userName, without affecting other queries. Display and document
     * names are lowered so their ordering ignores case.
     */
    private Map<String, String[]> getPrintLogReplacements() {

        final Map<String, String[]> replacements = new HashMap<String, String[]>();

        replacements.put("usageDate", new String[] {
            "log.usageDate"
        });
        replacements.put("printerDisplayName", new String[] {
            "LOWER(p.displayName)"
        });
        replacements.put("userName", new String[] {
            "u.userName"
        });
        replacements.put("documentName", new String[] {
            "LOWER(log.documentName)"
        });
        replacements.put("totalPages", new String[] {
            "log.totalPages"
        });
        replacements.put("usageCost", new String[] {
            "log.usageCost"
        });
        // The status key orders by four flags in turn: usageAllowed first, then cancelled, printed
        // and refunded as tie-breakers.
        replacements.put("status", new String[] {
                "log.usageAllowed", "log.cancelled", "log.printed", "log.refunded"
        });

        return replacements;

    }

    /**
     * Counterpart map for grouped queries: totalPages and usageCost order by their sums, because a
     * grouped row has no single per-log value. It is also fresh on each call, so callers can add
     * keys such as printerDisplayName.
     */
    private Map<String, String[]> getPrintSummaryReplacements() {

        final Map<String, String[]> replacements = new HashMap<String, String[]>();

        replacements.put("totalPages", new String[] {
            "sum(log.totalPages)"
        });
        replacements.put("usageCost", new String[] {
            "sum(log.usageCost)"
        });

        return replacements;

    }

    /**
     * Assembles the full query into hql and fills params in a fixed order: select clause, FROM
     * with optional user-field-history entries, the log and its joins, the filter's conditions,
     * the history correlation conditions, an optional ORDER BY from sortField, then hqlExtra.
     * hqlExtra comes last, so callers put GROUP BY and their own ORDER BY there to keep them after
     * every WHERE condition.
     */
    private void buildHQLAndParams(final StringBuilder hql, final Map<String, Object> params, final String selectClause, final PrinterUsageLogFilter filter, final String sortField,
            final boolean sortDescending, final String hqlExtra) {

        hql.append(selectClause);
        hql.append(" FROM ");

        // Join the user field history when filtering or grouping by department or office
        final boolean doDepartmentFilter = filter != null && filter.getDepartmentList() != null && filter.getDepartmentList().size() > 0;
        // An empty department or office list counts as no filter when deciding whether to add the
        // history entries.
        final boolean doOfficeFilter = filter != null && filter.getOfficeList() != null && filter.getOfficeList().size() > 0;
        // History entries are also needed when hqlExtra refers to their aliases. Example: the
        // department summary passes 'GROUP BY ufh_d.fieldValue ...', which contains 'ufh_d.' and
        // forces the department entry even when the filter lists no departments.
        final boolean forceDepartmentJoin = hqlExtra != null && hqlExtra.contains("ufh_d.");
        final boolean forceOfficeJoin = hqlExtra != null && hqlExtra.contains("ufh_o.");

        if (doDepartmentFilter || forceDepartmentJoin) {
            // History entities are listed in FROM as comma-separated entries ahead of the log.
            // They are tied to it only by the WHERE conditions appended after the filter's own.
            hql.append(UserFieldHistory.class.getName() + " ufh_d, ");
        }
        if (doOfficeFilter || forceOfficeJoin) {
            hql.append(UserFieldHistory.class.getName() + " ufh_o, ");
        }

        hql.append(getPersistentClass().getName());
        hql.append(" log");
        // Inner joins to printer, user, charged account and associated account leave out any log
        // that lacks one of these links. Callers' select clauses rely on the aliases p, u, a and
        // assoc_acct declared here.
        hql.append(" JOIN log.printer p");
        hql.append(" JOIN log.usedByUser u");
        hql.append(" JOIN log.chargedToAccount a ");
        hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        // The user's group links are joined only for a group-name filter. The join yields one row
        // per group of the user, and the g.groupName condition narrows that back to the matching
        // group.
        if (filter != null && filter.getGroupName() != null) {
            hql.append(" JOIN u.groupLinks gl ");
            hql.append(" JOIN gl.group g ");
        }
        // The printer group join uses the same not-blank test as the pg condition in
        // createWhereClause, so the alias is declared exactly when it is referenced.
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        // The filter's conditions follow the joins. The department and office tests below go
        // through the same helper, so they extend the same WHERE.
        hql.append(createWhereClause(filter, params));

        if (forceDepartmentJoin || doDepartmentFilter) {
            // Ties each department history row to the log: same user, DEPARTMENT type, and a
            // validity window that contains the usage time. With a row valid from S to E, a log at
            // time t matches when S <= t < E. At t = E the following row applies, so a log picks
            // one value when the windows do not overlap.
            appendWhereClause(hql, "ufh_d.fieldType = 'DEPARTMENT'");
            appendWhereClause(hql, "ufh_d.user.id = log.usedByUser.id");
            appendWhereClause(hql, "ufh_d.startDate <= log.usageDate");
            appendWhereClause(hql, "ufh_d.endDate > log.usageDate");
        }

        if (forceOfficeJoin || doOfficeFilter) {
            // Same correlation for OFFICE rows under the separate ufh_o alias, so department and
            // office can be filtered or grouped together.
            appendWhereClause(hql, "ufh_o.fieldType = 'OFFICE'");
            appendWhereClause(hql, "ufh_o.user.id = log.usedByUser.id");
            appendWhereClause(hql, "ufh_o.startDate <= log.usageDate");
            appendWhereClause(hql, "ufh_o.endDate > log.usageDate");
        }

        // Used only when a caller passes a sortField. Most callers pass null and carry their
        // ordering inside hqlExtra instead.
        if (StringUtils.isNotEmpty(sortField)) {
            final Map<String, String[]> replacements = getPrintLogReplacements();
            hql.append(buildOrderClause(null, sortField, replacements, null, sortDescending));
        }

        // Spaces on both sides keep the extra text from running into the token before it.
        if (StringUtils.isNotEmpty(hqlExtra)) {
            hql.append(' ').append(hqlExtra).append(' ');
        }
    }

    /**
     * Runs the assembled query and returns the result as a List. The element type follows the
     * select clause: a single entity or value per row, or Object[] rows when several items are
     * selected.
     */
    @SuppressWarnings("unchecked")
    private List<?> doFilteredQuery(final String selectClause, final PrinterUsageLogFilter filter, final int startIndex, final int maxResults, final String sortField,
            final boolean sortDescending, final String hqlExtra) {
        // Each call builds a fresh params map, so bound values never carry over from one query to
        // the next.
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();
        buildHQLAndParams(hql, params, selectClause, filter, sortField, sortDescending, hqlExtra);
        return findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Same assembly as doFilteredQuery, but the query is run through findQueryAsIterator and an
     * Iterator over the results is returned instead of a List.
     */
    private Iterator doFilteredQueryAsIterator(final String selectClause, final PrinterUsageLogFilter filter, final int startIndex, final int maxResults, final String sortField,
            final boolean sortDescending, final String hqlExtra) {
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();
        buildHQLAndParams(hql, params, selectClause, filter, sortField, sortDescending, hqlExtra);
        return findQueryAsIterator(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * This will get the most recent printer usage log entry for the specified printer with the given id, and that is newer than the newerThan Date
     * parameter.
     * 
     * @param printer
     *            The printer that we are search for a PrinterUsageLog (should not be null)
     * @param jobId
     *            The job id that we are searching for a PrinterUsageLog (should not be null)
     * @param newerThan
     *            The date that we want to get a PrinterUsageLog
     * @return the most recent printer usage log entry for the specified printer with the given id, and that is newer than the newerThan Date parameter.
     */
    public PrinterUsageLog getMostRecentLogForPrinterWithId(final Printer printer, final String jobId, final Date newerThan) {
        // All three arguments are bound as parameters. newerThan is an inclusive lower bound, so a
        // log stamped exactly at newerThan is still a candidate.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("printer", printer);
        params.put("jobID", jobId);
        params.put("newerThan", newerThan);

        final StringBuilder hql = new StringBuilder();
        hql.append(" from ");
        hql.append(getPersistentClass().getName());
        hql.append(" log where log.printer = :printer and log.jobID = :jobID and log.usageDate >= :newerThan");
        // Ordering by id after date breaks ties between logs with the same timestamp, so the entry
        // with the higher id comes first.
        hql.append(" order by log.usageDate desc, log.id desc");

        // Passes -1 for both start and maximum; only the first row of the ordered result is used.
        @SuppressWarnings("unchecked")
        final List<PrinterUsageLog> l = (List<PrinterUsageLog>) findQuery(hql.toString(), params, -1, -1);
        if (l.size() == 0) {
            return null;
        } else {
            // The debug message reports how many logs matched, which shows when the same job id
            // recurs on one printer after newerThan.
            if (logger.isDebugEnabled()) {
                logger.debug("Found " + l.size() + " recent jobs, returning latest: " + l.get(0));
            }
            return l.get(0);
        }
    }

    /**
     * Entity class named in the FROM part by buildHQLAndParams and by
     * getMostRecentLogForPrinterWithId.
     */
    public Class<PrinterUsageLog> getPersistentClass() {
        return PrinterUsageLog.class;
    }

    /**
     * Used by the account reports. A null filter becomes a new one, and a missing account type is
     * set to SHARED; an explicit PERSONAL is left alone. The caller's filter object is changed in
     * place, so a later query that reuses it is also limited to shared accounts.
     */
    private PrinterUsageLogFilter setupSharedAccountDefaults(PrinterUsageLogFilter filter) {

        if (filter == null) {
            filter = new PrinterUsageLogFilter();
        }

        if (filter.getAssociatedWithType() == null) {
            filter.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
        }
        return filter;
    }

    /**
     * Shared body of the list and iterator forms. It selects each log with its printer, user,
     * charged account and associated account, with usage date as the default ordering. The order
     * string travels as hqlExtra while sortField is passed as null, so buildHQLAndParams skips its
     * own ordering step and this is the only ORDER BY.
     */
    private Object getPrintLogs(final PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults,
            final boolean resultsAsIterator) {

        final String selectClause = "SELECT log, p, u, a, assoc_acct";

        final Map<String, String[]> replacements = getPrintLogReplacements();
        // accountName orders by account type, then the lower-cased parent and sub name columns of
        // the associated account.
        replacements.put("accountName", new String[] {
                "assoc_acct.accountType", "assoc_acct.parentNameLower", "assoc_acct.subNameLower"
        });

        // log.usageDate is passed as the default sort expression, together with the sort field and
        // the extended replacement map.
        final String order = buildOrderClause(null, sortField, replacements, "log.usageDate", sortDescending);

        // The flag chooses between list and iterator execution. The public wrappers cast the
        // Object result back to the type they return.
        if (resultsAsIterator) {
            return doFilteredQueryAsIterator(selectClause, filter, startIndex, maxResults, null, sortDescending, order.toString());
        } else {
            return doFilteredQuery(selectClause, filter, startIndex, maxResults, null, sortDescending, order.toString());
        }
    }

    /**
     * Works like the list form of getPrintLogs, with the same accountName mapping and usage-date
     * default, but selects only the log entity. The result is therefore a list of PrinterUsageLog
     * objects rather than tuples.
     */
    public List getCustomSharedAccountPrintLogsForSouzaCescon( // NO_UCD
            final PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String selectClause = "SELECT log ";

        final Map<String, String[]> replacements = getPrintLogReplacements();
        replacements.put("accountName", new String[] {
                "assoc_acct.accountType", "assoc_acct.parentNameLower", "assoc_acct.subNameLower"
        });

        final String order = buildOrderClause(null, sortField, replacements, "log.usageDate", sortDescending);

        return doFilteredQuery(selectClause, filter, startIndex, maxResults, null, sortDescending, order.toString());
    }

    /**
     * Returns Object[] rows of [log, printer, user, charged account, associated account].
     */
    @SuppressWarnings("unchecked")
    public List getPrintLogs(final PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        return (List) getPrintLogs(filter, sortField, sortDescending, startIndex, maxResults, false);
    }

    /**
     * Returns the same rows as getPrintLogs, delivered through an Iterator.
     */
    public Iterator getPrintLogsAsIterator(final PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        return (Iterator) getPrintLogs(filter, sortField, sortDescending, startIndex, maxResults, true);
    }

    /**
     * Returns one aggregate row: [total sheets, total pages, total cost, log count, total colour
     * pages] over all logs matching the filter.
     */
    public List getHoldReleasePaperSavingTotalSummary(final PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, // NO_UCD
            final int maxResults) {

        final String select = "SELECT sum(log.totalSheets), sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final List results = doFilteredQuery(select, filter, -1, -1, null, true, null);
        return results;
    }

    /**
     * Returns the per-log page average from buildIntegerAverageExpression as a double. The result
     * is 0 when the average comes back null (no matching logs) or when the query does not return
     * exactly one row.
     */
    public double getPrintLogsAvgPagesPerDoc(final PrinterUsageLogFilter filter) {
        final String select = "SELECT " + this.buildIntegerAverageExpression("log.totalPages");

        final List results = doFilteredQuery(select, filter, -1, -1, null, true, null);

        if (results.size() == 1) {
            final Number avg = (Number) results.get(0);
            if (avg != null) {
                return avg.doubleValue();
            }
            return 0;
        } else {
            logger.debug("query return an invalid number of objects" + results.size());
            return 0;
        }
    }

    /**
     * Gathers totals and averages for the filter, then runs separate counts for grayscale, duplex,
     * cancelled, refunded and denied jobs. Returns null when the first query yields no usable row.
     * The filter passed in is changed along the way: producedPaper, allowed and refunded are
     * cleared, and allowed is finally set to false.
     */
    public PrinterUsageSummaryStatistics getPrintLogsDetailedSummary(final PrinterUsageLogFilter filter) {
        final PrinterUsageSummaryStatistics ret = new PrinterUsageSummaryStatistics();

        // The result row is read by position below: 0 is the sum of pages, 1 the integer average
        // of pages, 2 the sum of cost, 3 the average cost, 4 the sum of document size in KB, 5 the
        // row count.
        final String select =
            new StringBuilder().append("SELECT sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append("sum(log.usageCost), avg(log.usageCost), sum(log.documentSizeKB), count(*)").toString();

        final List results = doFilteredQuery(select, filter, -1, -1, null, true, null);

        Object[] result = null;

        if (results.size() == 1) {
            result = (Object[]) results.get(0);
        }

        int i = 0;

        // A null first column means the sums saw no rows; sums over nothing are null, while
        // count(*) would be 0.
        if ((result != null) && (result[0] != null)) {

            // i advances once per read, so each setter takes the next select column in order.
            ret.setTotalPages((Integer) result[i++]);
            ret.setAveragePages(((Number) result[i++]).doubleValue());

            ret.setTotalCost((Double) result[i++]);
            ret.setAverageCost((Double) result[i++]);
            // Document size arrives as an Integer sum and is widened to double for the statistics
            // object.
            ret.setTotalDocumentSize(((Integer) result[i++]).doubleValue());
            // count(*) of the matching logs becomes the printed total.
            ret.setTotalPrinted((Integer) result[i++]);
            // Grayscale and duplex are counted under the caller's full filter, before any field is
            // cleared.
            ret.setTotalGrayScale(getTrueOrFalseCount(true, "grayScale", filter));
            ret.setTotalDuplex(getTrueOrFalseCount(true, "duplex", filter));
            // Clearing produced-paper, allowed and refunded lets the cancelled and refunded counts
            // include jobs those flags would have excluded. Example: with refunded=false still
            // set, the refunded count would always be zero.
            filter.setProducedPaper(null);
            filter.setAllowed(null);
            filter.setRefunded(null);
            ret.setTotalCancelled(getTrueOrFalseCount(true, "cancelled", filter));
            ret.setTotalRefunded(getTrueOrFalseCount(true, "refunded", filter));
            // Denied jobs are counted by reusing the filter with allowed forced to false. The
            // count is every matching log with usageAllowed false.
            filter.setAllowed(false);
            final int denied = getCountResultFromList(doFilteredQuery("select count(*)", filter, -1, -1, null, false, null));
            ret.setTotalDenied(denied);

        } else {
            logger.debug("query return no matches");
            return null;
        }

        return ret;
    }

    /**
     * Returns rows of [usage day, total pages, log count], one per day. They come in ascending day
     * order from the GROUP BY and ORDER BY text passed as hqlExtra.
     */
    public List<Object[]> getPrintLogsSummaryGroupedByDay(final PrinterUsageLogFilter filter) {
        final String select = "SELECT log.usageDay, sum(log.totalPages), count(log)";
        @SuppressWarnings("unchecked")
        final List<Object[]> results = (List<Object[]>) doFilteredQuery(select, filter, -1, -1, "log.usageDay", true, "GROUP BY log.usageDay order by log.usageDay asc");

        return results;
    }

    /**
     * Returns rows of [hour of usage, total pages], one per hour of the day present among matching
     * logs, in ascending order. An hour with no logs produces no row.
     */
    @SuppressWarnings("unchecked")
    public List<Object[]> getPrintLogsSummaryGroupedByHour(final PrinterUsageLogFilter filter) {
        final String select = "SELECT hour(log.usageDate), sum(log.totalPages)";
        final List<Object[]> result = (List<Object[]>) doFilteredQuery(select, filter, -1, -1, "hour(log.usageDate)", true, "GROUP BY hour(log.usageDate) order by hour(log.usageDate) asc");
        return result;
    }

    /**
     * Returns the sum of pages for the filter as an int. A null sum (no matching logs) or a result
     * that is not exactly one row yields 0.
     */
    public int getPrintLogsTotalPageSummary(final PrinterUsageLogFilter filter) {

        final String select = "SELECT sum(log.totalPages)";

        final List results = doFilteredQuery(select, filter, -1, -1, null, true, null);

        if (results.size() == 1) {
            final Integer pages = (Integer) results.get(0);
            if (pages != null) {
                return pages.intValue();
            }
            return 0;
        } else {
            logger.debug("query return an invalid number of objects" + results.size());
            return 0;
        }
    }

    /**
     * Lists log rows arranged by account, after defaulting the filter to shared accounts. Order is
     * account type, parent name, sub name, then oldest usage first within each account.
     */
    public List getPrintUsageLogsByAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, assoc_acct.parentNameLower, assoc_acct.subNameLower");

        // For a descending accountName sort, ' desc' is added to the base order right after
        // subNameLower.
        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        // The base order, ending in usage date, is passed together with sortField and the
        // row-level replacement map.
        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);

        return doFilteredQuery("SELECT log, p, u, a, assoc_acct", filter, startIndex, maxResults, null, sortDescending, order);
    }
    
    /**
     * Builds the query inline rather than through buildHQLAndParams. It joins printer, user,
     * charged account and associated account, plus printer groups when a printer-group filter is
     * set. Rows are [log, printer, user, charged account, associated account], ordered by
     * lower-cased parent and sub name, then parent and sub pin, then usage date ascending.
     */
    @Override
    public List<Object[]> getPrintUsageLogsByAccountByParentAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending,
            final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        StringBuilder hql = new StringBuilder();

        final String select = "SELECT log, p, u, a, assoc_acct";

        hql.append("SELECT log, p, u, a, assoc_acct");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" JOIN log.printer p");
        hql.append(" JOIN log.usedByUser u");
        hql.append(" JOIN log.chargedToAccount a ");
        hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        // Conditions and their parameters come from the same builder as every other query, so each
        // bound name matches a placeholder in the text.
        final StringBuilder where = new StringBuilder(createWhereClause(filter, params));

        hql.append(where);

        final StringBuilder baseOrder = new StringBuilder("LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName), assoc_acct.parentPin, assoc_acct.subPin ");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);

        hql.append(order);

        // The cast is unchecked; each row is an Object[] because five items are selected.
        return (List<Object[]>) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Returns the same result as getPrintUsageSummaryByAccountByJobType for the same arguments. No
     * parent-specific grouping is added.
     */
    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByParentAccountByJobType(PrinterUsageLogFilter filter, String sortField, boolean sortDescending,
            int startIndex, int maxResults) {
        return getPrintUsageSummaryByAccountByJobType(filter, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Row-level listing for shared accounts by default, ordered by parent and sub name, then
     * printer display name, then usage date. Each row carries the log, the printer, user name and
     * full name, and the four account name and pin columns, rather than whole user and account
     * entities.
     */
    @Override
    public List getPrintUsageLogsByAccountByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.parentNameLower, assoc_acct.subNameLower, LOWER(p.displayName)");

        // A descending printerDisplayName sort adds ' desc' directly after the printer name column
        // in the base order.
        if ("printerDisplayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);

        return doFilteredQuery("SELECT log, p, u.userName, u.fullName, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin", filter, startIndex, maxResults,
                null, sortDescending, order);
    }

    /**
     * Same shape as the account-by-printer listing, but ordered by user name within each account.
     * Rows carry the same eight columns.
     */
    @Override
    public List getPrintUsageLogsByAccountByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.parentNameLower, assoc_acct.subNameLower, u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);

        return doFilteredQuery("SELECT log, p, u.userName, u.fullName, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin", filter, startIndex, maxResults,
                null, sortDescending, order);
    }

    /**
     * Lists each log once per group of the user who printed it, because the query inner-joins the
     * user's group links. A user in groups X and Y contributes every log twice, once under each
     * group name. Rows are [log, printer, user name, group name], ordered by lower-cased group
     * name, then usage date.
     */
    @Override
    public List getPrintUsageLogsByGroup(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT log, p, u.userName, g.groupName ");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN log.usedByUser u ");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        // assoc_acct is joined only when the filter sets an account type or an account list, the
        // two fields whose conditions use that alias.
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        final StringBuilder where = new StringBuilder(createWhereClause(filter, params));
        // Rows for the group named '!!All Users!!' are left out of this listing.
        this.appendWhereClause(where, "g.groupName != '!!All Users!!'");

        hql.append(where);

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);
        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Same group fan-out as the group listing, ordered by group, then printer name, then usage
     * date. Rows are [log, printer, user name, full name, group name], with '!!All Users!!'
     * excluded.
     */
    @Override
    public List getPrintUsageLogsByGroupByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT log, p, u.userName, u.fullName, g.groupName ");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN log.usedByUser u ");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        final StringBuilder where = new StringBuilder(createWhereClause(filter, params));
        this.appendWhereClause(where, "g.groupName != '!!All Users!!'");

        hql.append(where);

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName), LOWER(p.displayName)");

        if ("printerDisplayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);
        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Ordered by group, then user name, then usage date. It has the same row shape and '!!All
     * Users!!' exclusion as the group-by-printer listing.
     */
    @Override
    public List getPrintUsageLogsByGroupByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT log, p, u.userName, u.fullName, g.groupName ");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN log.usedByUser u ");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        final StringBuilder where = new StringBuilder(createWhereClause(filter, params));
        this.appendWhereClause(where, "g.groupName != '!!All Users!!'");
        hql.append(where);

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName), u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);
        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Returns rows of [log, printer, user] ordered by lower-cased printer name, then oldest usage
     * first.
     */
    @Override
    public List getPrintUsageLogsByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");

        if ("printerDisplayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.usageDate asc");

        final Map<String, String[]> replacements = this.getPrintLogReplacements();
        // userName is remapped to the lower-cased column, so a user-name sort ignores case in this
        // listing only.
        replacements.put("userName", new String[] {
            "LOWER(u.userName)"
        });

        final String order = buildOrderClause(baseOrder.toString(), sortField, replacements, null, sortDescending);

        return doFilteredQuery("SELECT log, p, u", filter, startIndex, maxResults, null, sortDescending, order);
    }

    /**
     * Returns rows of [log, printer, user] ordered by user name, then usage date. Unlike the
     * printer listing, a descending sort adds no suffix to the base order.
     */
    public List getPrintUsageLogsByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder baseOrder = new StringBuilder("u.userName");
        baseOrder.append(", log.usageDate asc");

        final Map<String, String[]> replacements = this.getPrintLogReplacements();
        replacements.put("printerDisplayName", new String[] {
            "LOWER(p.displayName)"
        });

        final String order = buildOrderClause(baseOrder.toString(), sortField, replacements, null, sortDescending);

        return doFilteredQuery("SELECT log, p, u", filter, startIndex, maxResults, null, sortDescending, order);
    }

    /**
     * One row per associated account, shared accounts by default: [parent name, sub name, parent
     * pin, sub pin, total pages, integer average pages, total cost, average cost, log count, total
     * colour pages]. Rows are Object[] in select order, so reordering the select changes what each
     * position holds.
     */
    public List getPrintUsageSummaryByAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select =
            new StringBuilder().append("SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append("sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages)").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        replacements.put("accountName", new String[] {
                "assoc_acct.accountType", "LOWER(assoc_acct.parentName)", "LOWER(assoc_acct.subName)"
        });

        // The default sort keeps account types together, then orders names without regard to case.
        // accountType appears in the GROUP BY although it is not selected, because a grouped query
        // can only order by grouped or aggregated expressions.
        final String defaultSort = "assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)";

        final String order = buildOrderClause(null, sortField, replacements, defaultSort, sortDescending);

        // GROUP BY and the ORDER BY text travel together as hqlExtra, so they land after every
        // WHERE condition.
        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin"
                        + order);
    }

    /**
     * Account totals split by job type: [parent name, sub name, parent pin, sub pin, job type,
     * total pages, total cost, total colour pages]. Each account appears once per job type it
     * used. Unlike most account summaries here, the filter is not defaulted to shared accounts.
     */
    public List getPrintAndCopyUsageSummaryByAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, // NO_UCD
            final int maxResults) {

        final String select = "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin," + "log.jobType, sum(log.totalPages), sum(log.usageCost), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, log.jobType"
                        + order);
    }

    /**
     * Per-account inputs for a colour ratio: [parent name, sub name, parent pin, sub pin, colour
     * pages, total pages]. The query returns both sums and computes no ratio itself.
     */
    public List<Object[]> getPrintUsageRatiosByAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select = "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, sum(log.totalColorPages), sum(log.totalPages)";

        final StringBuilder baseOrder = new StringBuilder("LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");

        // No replacement map is passed, so only the base name order and sortField reach
        // buildOrderClause.
        final String order = buildOrderClause(baseOrder.toString(), sortField, null, null, sortDescending);

        final List<Object[]> result =
            (List<Object[]>) doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                    "GROUP BY assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin " + order);

        return result;
    }

    /**
     * Account totals broken down by paper size and duplex: [parent name, sub name, parent pin, sub
     * pin, paper size, duplex, total pages, total cost, log count, colour pages]. Example: an
     * account that printed A4 simplex and A4 duplex gets two rows.
     */
    public List getPrintUsageSummaryByAccountByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select =
            "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, log.paperSize,"
                + "log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, log.paperSize, log.duplex"
                        + order);
    }

    /**
     * Per-account summary ordered by parent then sub name, ignoring case. Both averages come from
     * buildIntegerAverageExpression, so cost is averaged the same way as pages here.
     */
    public List getPrintUsageSummaryByAccountByParentAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, // NO_UCD
            final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select = "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, sum(log.totalPages), " + this.buildIntegerAverageExpression("log.totalPages")
                + ", sum(log.usageCost), " + this.buildIntegerAverageExpression("log.usageCost") + ", count(log), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("LOWER(assoc_acct.parentName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(assoc_acct.subName)");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending, "GROUP BY assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin" + order);
    }

    /**
     * One row per account and printer display name: [parent name, sub name, parent pin, sub pin,
     * printer name, total pages, integer average pages, total cost, average cost, log count,
     * colour pages].
     */
    public List getPrintUsageSummaryByAccountByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select =
            new StringBuilder().append("SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, p.displayName, sum(log.totalPages), ").append(
                    this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    "sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages)").toString();

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(assoc_acct.subName), LOWER(p.displayName)");

        // A descending printerDisplayName sort marks the printer column. A descending accountName
        // sort has already marked the parent name column above.
        if (StringUtils.isNotBlank(sortField) && sortField.equals("printerDisplayName") && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, p.displayName" + order);
    }

    /**
     * The account-by-printer summary further split by paper size and duplex, which become the last
     * sort keys. The row carries sums and the count but no averages.
     */
    public List getPrintUsageSummaryByAccountByPrinterByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, // NO_UCD
            final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select =
            "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, p.displayName,"
                + " log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(assoc_acct.subName), LOWER(p.displayName)");

        if (StringUtils.isNotBlank(sortField) && sortField.equals("printerDisplayName") && sortDescending) {
            baseOrder.append(" desc");
        }

        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, p.displayName, log.paperSize, log.duplex" + order);
    }

    /**
     * One row per account and user: user name and full name follow the four account columns, with
     * the same aggregates as the account summary.
     */
    public List getPrintUsageSummaryByAccountByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select =
            new StringBuilder().append("SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, u.userName, u.fullName, sum(log.totalPages), ").append(
                    this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    "sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages)").toString();

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(assoc_acct.subName), u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, "
                        + "u.userName, u.fullName" + order);
    }

    /**
     * Account-by-user totals split by paper size and duplex: sums of pages and cost, the log count
     * and colour pages, without averages.
     */
    public List getPrintUsageSummaryByAccountByUserByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final String select =
            "SELECT assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, u.userName,"
                + " u.fullName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, LOWER(assoc_acct.parentName)");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(assoc_acct.subName), u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, "
                        + "u.userName, u.fullName, log.paperSize, log.duplex" + order);
    }

    /**
     * One row per user group: [group name, total cost, total pages, log count, integer average
     * pages, average cost, total sheets, colour pages]; cost comes before pages here. Each log
     * counts in every group its user belongs to, so group totals can add up to more than the
     * overall total.
     */
    public List getPrintUsageSummaryByGroup(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, sum(log.usageCost), sum(log.totalPages), count(log),");
        hql.append(this.buildIntegerAverageExpression("log.totalPages")).append(", avg(log.usageCost)");
        hql.append(", sum(log.totalSheets), sum(log.totalColorPages)");
        hql.append(" FROM " + this.getPersistentClassName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            // The printer-group path goes through log.printer.printerGroups, because this query
            // declares no p alias.
            hql.append(" JOIN log.printer.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        // GROUP BY follows the conditions and comes before the ordering that is appended next.
        hql.append(" GROUP BY g.groupName");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Group totals split by job type: [group name, job type, total pages, total cost, colour
     * pages], ordered by group, then job type.
     */
    public List getPrintAndCopyUsageSummaryByGroup(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, // NO_UCD
            final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, log.jobType, sum(log.totalPages), sum(log.usageCost), sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        // assoc_acct is joined only when the filter sets an account type.
        if (filter != null && filter.getAssociatedWithType() != null) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY g.groupName, log.jobType");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.jobType");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Per-group inputs for a colour ratio: [group name, total pages, colour pages]. Pages come
     * before colour, the reverse of the account ratio query.
     */
    public List<Object[]> getPrintUsageRatiosByGroup(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, sum(log.totalPages), sum(log.totalColorPages)");
        hql.append(" FROM " + this.getPersistentClassName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && filter.getAssociatedWithType() != null) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN log.printer.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        final StringBuilder where = new StringBuilder();

        where.append(createWhereClause(filter, params));
        // Rows for the group named '!!All Users!!' are left out, as in the group listings.
        this.appendWhereClause(where, "g.groupName != '!!All Users!!'");

        hql.append(where.toString());

        hql.append(" GROUP BY g.groupName");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        final String order = buildOrderClause(baseOrder.toString(), sortField, null, null, sortDescending);

        hql.append(order);

        return (List<Object[]>) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Group totals split by paper size and duplex: [group name, paper size, duplex, total pages,
     * total cost, log count, colour pages].
     */
    public List getPrintUsageSummaryByGroupByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN log.printer.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY g.groupName, log.paperSize, log.duplex");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Group-by-printer summary with the printer's serial number as the last column.
     */
    public List getPrintUsageSummaryByGroupByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, p.displayName, sum(log.totalPages), ");
        hql.append(this.buildIntegerAverageExpression("log.totalPages")).append(", ");
        hql.append(" sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages), p.serialNumber");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        // Serial number is part of the GROUP BY, so two printers with the same display name but
        // different serial numbers stay in separate rows.
        hql.append(" GROUP BY g.groupName, p.displayName, p.serialNumber");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(p.displayName)");

        if (StringUtils.isNotBlank(sortField) && sortField.equals("printerDisplayName") && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Group-by-printer totals split by paper size and duplex, ordered by group, printer name, then
     * size and duplex.
     */
    public List getPrintUsageSummaryByGroupByPrinterByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, p.displayName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN p.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY g.groupName, p.displayName, log.paperSize, log.duplex");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", LOWER(p.displayName)");

        if ("printerDisplayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * One row per group and user: [group name, user name, full name, total pages, integer average
     * pages, total cost, average cost, log count, colour pages].
     */
    public List getPrintUsageSummaryByGroupByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, u.userName, u.fullName, sum(log.totalPages), ");
        hql.append(this.buildIntegerAverageExpression("log.totalPages")).append(", ");
        hql.append(" sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN log.printer.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY g.groupName, u.userName, u.fullName");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Group-by-user totals split by paper size and duplex, ordered by group, user name, then size
     * and duplex.
     */
    public List getPrintUsageSummaryByGroupByUserByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT g.groupName, u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        if (filter != null && (filter.getAssociatedWithType() != null || filter.getAssociatedAccounts() != null)) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN log.printer.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY g.groupName, u.userName, u.fullName, log.paperSize, log.duplex");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Group-by-account summary. The associated account is always joined here, because its columns
     * are selected.
     */
    public List getPrintUsageSummaryByGroupByAccount(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();
        hql.append("SELECT g.groupName, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin, sum(log.totalPages), ");
        hql.append(this.buildIntegerAverageExpression("log.totalPages")).append(", ");
        hql.append(" sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalColorPages) ");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");
        hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        if (filter != null && StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" JOIN log.printer.printerGroups pg ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        // accountType is grouped although not selected, so the base order can start each group's
        // accounts by type.
        hql.append(" GROUP BY g.groupName,assoc_acct.accountType, assoc_acct.parentName, assoc_acct.subName, assoc_acct.parentPin, assoc_acct.subPin ");

        final StringBuilder baseOrder = new StringBuilder("LOWER(g.groupName)");

        if ("groupName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", assoc_acct.accountType, LOWER(assoc_acct.parentName), LOWER(assoc_acct.subName)");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Totals per paper size and duplex: [paper size, duplex, total pages, total cost, log count].
     * The grouping and base order also include grayScale.
     */
    public List getPrintUsageSummaryByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select = "SELECT log.paperSize,  log.duplex, sum(log.totalPages), sum(log.usageCost), count(log)";

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();

        final String order = buildOrderClause("log.paperSize, log.grayScale, log.duplex", sortField, replacements, null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY log.paperSize, log.grayScale, log.duplex" + order);
    }

    /**
     * One row per printer identity, grouped on display name, server, printer name, physical id,
     * type and location. Columns are [display name, total pages, integer average pages, total
     * cost, average cost, log count, server, printer name, physical printer id, printer type,
     * location, total sheets, colour pages], sorted by lower-cased display name by default.
     */
    public List<Object[]> getPrintUsageSummaryByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        final String select =
            new StringBuilder().append("SELECT p.displayName, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    " sum(log.usageCost), avg(log.usageCost), count(log), p.serverName, p.printerName," + " p.physicalPrinterId,  p.printerType, p.location, sum(log.totalSheets),").append(
                    " sum(log.totalColorPages)").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        replacements.put("printerDisplayName", new String[] {
            "LOWER(p.displayName)"
        });

        final String order = buildOrderClause(null, sortField, replacements, "LOWER(p.displayName)", sortDescending);

        final List<Object[]> result =
            (List<Object[]>) doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                    "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId,  p.printerType, p.location " + order);
        return result;
    }

    /**
     * Builds its own FROM and repeats buildHQLAndParams' department and office history entries and
     * correlation conditions, so those filters also work here. Rows are [printer group display
     * name, total pages, colour pages, total cost, log count]. A printer in two groups counts
     * under both.
     */
    public List<Object[]> getPrintUsageSummaryByPrinterGroup(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT pg.displayName, sum(log.totalPages), sum(log.totalColorPages),"
                + "   sum(log.usageCost), count(log)");
        hql.append(" FROM ");

        final boolean doDepartmentFilter = filter != null && filter.getDepartmentList() != null && filter.getDepartmentList().size() > 0;
        final boolean doOfficeFilter = filter != null && filter.getOfficeList() != null && filter.getOfficeList().size() > 0;
        if (doDepartmentFilter) {
            hql.append(UserFieldHistory.class.getName() + " ufh_d, ");
        }
        if (doOfficeFilter) {
            hql.append(UserFieldHistory.class.getName() + " ufh_o, ");
        }

        hql.append(PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p");
        hql.append(" INNER JOIN p.printerGroups pg ");
        if (filter != null && filter.getAssociatedWithType() != null) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }
        // User and group joins are added only for a group-name filter.
        if (filter != null && filter.getGroupName() != null) {
            hql.append(" JOIN log.usedByUser u");
            hql.append(" JOIN u.groupLinks gl ");
            hql.append(" JOIN gl.group g ");
        }

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        // The history correlation is appended after createWhereClause, so it extends the same
        // WHERE and comes before GROUP BY.
        if (doDepartmentFilter) {
            this.appendWhereClause(hql, "ufh_d.fieldType = 'DEPARTMENT'");
            this.appendWhereClause(hql, "ufh_d.user.id = log.usedByUser.id");
            this.appendWhereClause(hql, "ufh_d.startDate <= log.usageDate");
            this.appendWhereClause(hql, "ufh_d.endDate > log.usageDate");
        }

        if (doOfficeFilter) {
            this.appendWhereClause(hql, "ufh_o.fieldType = 'OFFICE'");
            this.appendWhereClause(hql, "ufh_o.user.id = log.usedByUser.id");
            this.appendWhereClause(hql, "ufh_o.startDate <= log.usageDate");
            this.appendWhereClause(hql, "ufh_o.endDate > log.usageDate");
        }

        // The lower-cased printer group name is passed as the default sort expression.
        hql.append(" GROUP BY pg.displayName");
        final String order = buildOrderClause(null, sortField, replacements, "LOWER(pg.displayName)", sortDescending);

        hql.append(order);

        final List<Object[]> result = (List<Object[]>) findQuery(hql.toString(), params, startIndex, maxResults);

        return result;
    }

    /**
     * Printer-group totals split by paper size and duplex: [group display name, paper size,
     * duplex, total pages, total cost, log count, colour pages].
     */
    public List getPrintUsageSummaryByPrinterGroupByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT pg.displayName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), " + "sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN p.printerGroups pg ");
        if (filter != null && filter.getAssociatedWithType() != null) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY pg.displayName, log.paperSize, log.duplex");

        final StringBuilder baseOrder = new StringBuilder("LOWER(pg.displayName)");

        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Printer-group-by-printer totals: [group display name, printer display name, total pages,
     * total cost, log count, colour pages], ordered by group name, then printer name.
     */
    public List getPrintUsageSummaryByPrinterGroupByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final StringBuilder hql = new StringBuilder();

        hql.append("SELECT pg.displayName, p.displayName, sum(log.totalPages), sum(log.usageCost), count(log), "
                + "sum(log.totalColorPages)");
        hql.append(" FROM " + PrinterUsageLog.class.getName() + " log ");
        hql.append(" INNER JOIN log.printer p ");
        hql.append(" INNER JOIN p.printerGroups pg ");
        if (filter != null && filter.getAssociatedWithType() != null) {
            hql.append(" JOIN log.associatedWithAccount assoc_acct ");
        }

        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(createWhereClause(filter, params));

        hql.append(" GROUP BY pg.displayName, p.displayName");

        final StringBuilder baseOrder = new StringBuilder("LOWER(pg.displayName)");

        baseOrder.append(", LOWER(p.displayName)");

        if (StringUtils.isNotBlank(sortField) && sortField.equals("printerDisplayName") && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        hql.append(order);

        return (List) findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Returns raw [log, printer] rows ordered by lower-cased printer display name. The query
     * computes no aggregates.
     */
    public List getPrintUsageSummaryByPrinterByPaperArea(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select = "SELECT log, p";

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        replacements.put("printerDisplayName", new String[] {
            "LOWER(p.displayName)"
        });

        final String order = buildOrderClause("LOWER(p.displayName)", sortField, replacements, null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending, order);
    }

    /**
     * Returns raw [log, associated account] rows for shared accounts by default, ordered by
     * account type and names.
     */
    public List getPrintUsageSummaryByAccountByPaperArea(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        filter = this.setupSharedAccountDefaults(filter);

        final StringBuilder baseOrder = new StringBuilder("assoc_acct.accountType, assoc_acct.parentNameLower, assoc_acct.subNameLower");

        if ("accountName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintLogReplacements(), null, sortDescending);

        return doFilteredQuery("SELECT log, assoc_acct ", filter, startIndex, maxResults, null, sortDescending, order);
    }

    /**
     * Runs a summary of printer usage data grouped by physical printer and returns it as a List.
     */
    public List getPrintUsageSummaryByPhysicalPrinterID(final PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        // Grouped by physical printer id, type and serial number, so logs from printer records
        // that share all three fall into one row: [physical id, type, serial, total pages, total
        // cost, log count, colour pages].
        final String select = "SELECT p.physicalPrinterId,  p.printerType, p.serialNumber, sum(log.totalPages), " + " sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();

        final String order = buildOrderClause(null, sortField, replacements, "p.physicalPrinterId", sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY p.physicalPrinterId, p.printerType, p.serialNumber " + order);
    }

    /**
     * Per-printer inputs for a colour ratio: [display name, total pages, colour pages, server,
     * printer name], sorted by lower-cased display name by default.
     */
    public List<Object[]> getPrintUsageRatiosByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select = "SELECT p.displayName, sum(log.totalPages), sum(log.totalColorPages), p.serverName,  p.printerName";

        final String order = buildOrderClause(null, sortField, null, "LOWER(p.displayName)", sortDescending);

        final List<Object[]> result =
            (List<Object[]>) doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending, "GROUP BY p.displayName, p.serverName, p.printerName" + order);
        return result;
    }

    /**
     * One row per printer identity and user. Server, printer name, physical id and type follow the
     * count, and colour pages come last.
     */
    public List getPrintUsageSummaryByPrinterByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select =
            new StringBuilder().append("SELECT p.displayName, u.userName, u.fullName, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    "sum(log.usageCost), avg(log.usageCost), count(log), p.serverName, ").append(
                    "p.printerName, p.physicalPrinterId, p.printerType, sum(log.totalColorPages)").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        replacements.put("userName", new String[] {
            "u.userName"
        });

        final StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");

        if ("displayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, replacements, "u.userName", sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId, p.printerType, u.userName, u.fullName" + order);
    }

    /**
     * Printer-by-user totals split by paper size and duplex, ordered by printer name, user name,
     * then size and duplex.
     */
    public List getPrintUsageSummaryByPrinterByUserByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select =
            "SELECT p.displayName, u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), "
                + "sum(log.totalColorPages), p.serverName, p.printerName, p.physicalPrinterId, p.printerType";

        final StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");

        if ("printerDisplayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(",log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY p.displayName, p.serverName, p.printerName, p.physicalPrinterId, p.printerType, u.userName, u.fullName, log.paperSize, log.duplex" + order);
    }

    /**
     * Groups by user, printer and the user's department, and orders by lower-cased user name with
     * printer display name passed as the default. Rows begin with the printer name even though
     * ordering starts with the user.
     */
    public List getPrintUsageSummaryByUserByPrinter(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select =
            new StringBuilder().append("SELECT p.displayName, u.userName, u.fullName, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    "sum(log.usageCost), avg(log.usageCost), count(log), p.serverName, ").append(
                    "p.printerName, u.department, sum(log.totalColorPages) ").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        replacements.put("printerDisplayName", new String[] {
            "LOWER(p.displayName)"
        });

        final StringBuilder baseOrder = new StringBuilder("LOWER(u.userName)");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, replacements, "LOWER(p.displayName)", sortDescending);

        return doFilteredQuery(
                select,
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY u.userName, u.fullName, p.displayName, p.serverName, p.printerName, u.department" + order);
    }

    /**
     * Printer totals split by paper size and duplex, with physical printer id and type as the last
     * two columns.
     */
    public List getPrintUsageSummaryByPrinterByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select =
            "SELECT p.displayName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages),p.physicalPrinterId, p.printerType";

        final StringBuilder baseOrder = new StringBuilder("LOWER(p.displayName)");

        if ("printerDisplayName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY p.displayName, p.physicalPrinterId, p.printerType, log.paperSize, log.duplex" + order);
    }

    /**
     * One row per user: [user name, full name, total pages, integer average pages, total cost,
     * average cost, log count, total sheets, colour pages, department, office, card number].
     * Department, office and card number are attributes of the user entity, so grouping by them
     * keeps one row per user.
     */
    public List<Object[]> getPrintUsageSummaryByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        final String select =
            new StringBuilder().append("SELECT u.userName, u.fullName, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    " sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalSheets), sum(log.totalColorPages), ").append(" u.department, u.office, u.cardNumber").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();
        replacements.put("userName", new String[] {
            "u.userName"
        });
        // Adds a sort mapping for the total-sheets column that this summary selects.
        replacements.put("totalSheets", new String[] {
            "sum(log.totalSheets)"
        });

        final String order = buildOrderClause(null, sortField, replacements, "u.userName", sortDescending);

        final List<Object[]> result =
            (List<Object[]>) doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                    "GROUP BY u.userName, u.fullName, u.department, u.office, u.cardNumber" + order);

        return result;
    }

    /**
     * User totals split by job type: [user name, full name, job type, total pages, total cost,
     * colour pages].
     */
    public List getPrintAndCopyUsageSummaryByUser(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select = "SELECT u.userName, u.fullName, log.jobType, sum(log.totalPages), sum(log.usageCost), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending, "GROUP BY u.userName, u.fullName, log.jobType" + order);
    }

    /**
     * Department totals use the user field history valid at each log's time, not a current user
     * attribute. The 'ufh_d.' in the GROUP BY text makes buildHQLAndParams join and correlate the
     * history even with no department filter. Rows are [department value, total pages, integer
     * average pages, total cost, average cost, log count, total sheets, colour pages].
     */
    public List getPrintUsageSummaryByDepartment(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        final String select =
            new StringBuilder().append("SELECT ufh_d.fieldValue, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    " sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalSheets), sum(log.totalColorPages)").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();

        final String order = buildOrderClause(null, sortField, replacements, "ufh_d.fieldValue", sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending, "GROUP BY ufh_d.fieldValue " + order);
    }

    /**
     * Department totals split by paper size and duplex. The history join is forced in the same
     * way, through 'ufh_d.' in the GROUP BY text.
     */
    public List getPrintUsageSummaryByDepartmentByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select = "SELECT ufh_d.fieldValue, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("ufh_d.fieldValue");
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY ufh_d.fieldValue, log.paperSize, log.duplex" + order);
    }

    /**
     * Office totals split by paper size and duplex. 'ufh_o.' in the GROUP BY text triggers the
     * office history join and correlation.
     */
    public List getPrintUsageSummaryByOfficeByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select = "SELECT ufh_o.fieldValue, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), sum(log.totalColorPages)";

        final StringBuilder baseOrder = new StringBuilder("ufh_o.fieldValue");
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY ufh_o.fieldValue, log.paperSize, log.duplex" + order);
    }

    /**
     * Office totals from the history valid at each log's time, with the same columns as the
     * department summary.
     */
    public List getPrintUsageSummaryByOffice(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {
        final String select =
            new StringBuilder().append("SELECT ufh_o.fieldValue, sum(log.totalPages), ").append(this.buildIntegerAverageExpression("log.totalPages")).append(", ").append(
                    " sum(log.usageCost), avg(log.usageCost), count(log), sum(log.totalSheets), sum(log.totalColorPages)").toString();

        final Map<String, String[]> replacements = this.getPrintSummaryReplacements();

        final String order = buildOrderClause(null, sortField, replacements, "ufh_o.fieldValue", sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending, "GROUP BY ufh_o.fieldValue " + order);
    }

    /**
     * User totals split by paper size and duplex, with card number, department and office appended
     * to each row.
     */
    public List getPrintUsageSummaryByUserByJobType(PrinterUsageLogFilter filter, final String sortField, final boolean sortDescending, final int startIndex, final int maxResults) {

        final String select =
            "SELECT u.userName, u.fullName, log.paperSize, log.duplex, sum(log.totalPages), sum(log.usageCost), count(log), "
                + "sum(log.totalColorPages), u.cardNumber, u.department, u.office ";

        final StringBuilder baseOrder = new StringBuilder("u.userName");

        if ("userName".equals(sortField) && sortDescending) {
            baseOrder.append(" desc");
        }
        baseOrder.append(", log.paperSize, log.duplex");

        final String order = buildOrderClause(baseOrder.toString(), sortField, this.getPrintSummaryReplacements(), null, sortDescending);

        return doFilteredQuery(select, filter, startIndex, maxResults, null, sortDescending,
                "GROUP BY u.userName, u.fullName, log.paperSize, log.duplex, u.cardNumber, u.department, u.office " + order);
    }

    // =============================================================================================
    // Count methods
    // =============================================================================================

    private int getTrueOrFalseCount(final boolean typeToCount, final String field, final PrinterUsageLogFilter filter) {
        // Counts logs matching the filter whose given boolean column holds 'Y', or 'N' when
        // typeToCount is false. The fragment travels as hqlExtra, so buildHQLAndParams appends it
        // after the filter's conditions and it extends that WHERE. Example: field duplex with
        // typeToCount true gives " AND log.duplex = 'Y'".
        final StringBuffer sb = new StringBuffer(" AND log.");
        sb.append(field);
        if (typeToCount) {
            sb.append(" = 'Y'");
        } else {
            sb.append(" = 'N'");
        }
        // No sort field is passed, so only the department or office correlation tests can come
        // between the filter's conditions and the appended fragment.
        return getCountResultFromList(doFilteredQuery("select count(*)", filter, -1, -1, null, false, sb.toString()));
    }

}
