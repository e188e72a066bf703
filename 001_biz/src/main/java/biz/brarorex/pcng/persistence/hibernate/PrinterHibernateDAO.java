/*
 * Hibernate data access for Printer rows: single-printer lookups, filtered and paged searches,
 * light projections and counts, all against one printer table whose rows are soft-deleted. Most
 * queries are assembled as HQL text plus a named-parameter map. The filtered searches go through
 * buildHQLAndParams, which writes the select, joins, the where clause from createWhereClause, the
 * ordering and a trailing extra. Projection searches select a fixed column list that
 * basicPrinterMapper turns into BasicPrinter values. The attribute variant can return one row per
 * matched attribute, and mergePrinterAttributes folds those rows back into one result per printer
 * id. Counts and bulk updates run directly on the current Hibernate session.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.PotentialParentPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Registered as the printerDAO repository; the Printer-specific queries sit on the generic filter,
 * count and findQuery support of the base class.
 */
@Repository("printerDAO")
public class PrinterHibernateDAO extends FilterableHibernateDAOBase<Printer, PrinterFilter> implements PrinterDAO {
    private static final Logger logger = LoggerFactory.getLogger(PrinterHibernateDAO.class);

    /**
     * Turns one projection row into a BasicPrinter by position, so the select lists in
     * filteredFindForBasicType and getPrintersByPrinterGroupName must name the same fourteen
     * columns in the same order: id, server, printer and display names, device type string,
     * external function, location, last usage, site server uuid, physical id, printer type,
     * deleted, disabled and disabled-until.
     */
    private final Function<Object[], BasicPrinter> basicPrinterMapper = new Function<>() {
        @Override
        public BasicPrinter apply(Object[] row) {
            return new BasicPrinter(
                    new BasicPrinter.BasicPrinterNameId(
                            (Long) row[0],
                            (String) row[1],
                            (String) row[2]
                    ),
                    (String) row[3],
                    DeviceType.fromString((String) row[4]),
                    (String) row[5],
                    (String) row[6],
                    (Date) row[7],
                    (String) row[8],
                    (String) row[9],
                    (String) row[10],
                    (Boolean) row[11],
                    (Boolean) row[12],
                    (Date) row[13]
            );
        }
    };

    public PrinterHibernateDAO() {
        super(Printer.class);
    }

    @Override
    public Printer getPrinter(String servername, String printername) {
        // Only non-deleted rows match, and the printer name is lowercased before binding; the
        // server name is handled separately below.
        final StringBuilder hql = new StringBuilder(200);
        hql.append("from Printer p ");
        hql.append("where p.printerName = :printerName and ");
        hql.append("p.deleted = 'N' and ");

        Map<String, Object> params = new HashMap<>();
        // A null or empty server name has no parameter and instead matches rows whose server name
        // is empty or null, so printers without a server can still be found.
        if (StringUtils.isEmpty(servername)) {
            hql.append("(p.serverName = '' or p.serverName is null)");
        } else {
            hql.append("p.serverName = :serverName");
            params.put("serverName", servername.toLowerCase());
        }

        params.put("printerName", printername.toLowerCase());

        // The names are passed along only so the duplicate warning can show which printer was
        // meant.
        return getSinglePrinter(servername, printername, findQuery(hql.toString(), params, 0, 0));
    }

    /**
     * Get a single printer. Returns null if none found, or the printer with the lowest id if multiple are found.
     */
    @Nullable
    private Printer getSinglePrinter(String serverName, String printerName, @Nullable List<Printer> list) {
        if (list == null) {
            return null;
        }
        // No rows or a null list give null; with two or more, the loop keeps the lowest id, so ids
        // 7, 3 and 5 give the printer with id 3 and a warning listing all three.
        switch (list.size()) {
            case 0:
                return null;
            case 1:
                return list.getFirst();
            default:
                Printer oldest = list.getFirst();
                for (Printer obj : list) {
                    if (obj.getId() < oldest.getId()) {
                        oldest = obj;
                    }
                }
                logger.warn("Found {} printers with name: {}\\\\{} using id: {} List: {}", list.size(), serverName, printerName, oldest.getId(), list);
                return oldest;
        }
    }

    /**
     * Same match rules as getPrinter, but only the id is selected; the first id returned is used
     * and -1 stands for no match.
     */
    @Override
    public long getPrinterId(String serverName, String printerName) {
        final StringBuilder hql = new StringBuilder(200);
        hql.append("select p.id from Printer p ");
        hql.append("where p.printerName = :printerName and ");
        hql.append("p.deleted = 'N' and ");

        Map<String, Object> params = new HashMap<>();
        if (StringUtils.isEmpty(serverName)) {
            hql.append("(p.serverName = '' or p.serverName is null)");
        } else {
            hql.append("p.serverName = :serverName");
            params.put("serverName", serverName.toLowerCase());
        }

        params.put("printerName", printerName.toLowerCase());

        final List<Long> l = findQuery(Long.class, hql.toString(), params, 0, 0);
        if (!l.isEmpty()) {
            return l.getFirst();
        } else {
            return -1;
        }
    }

    @Override
    public List<Printer> getPrintersByIds(List<Long> ids) {
        // Lists longer than 1000 ids are split so each IN list holds at most 1000 values.
        final int batchSize = 1000;
        if (ids.size() <= batchSize) {
            return getPrintersByIdsInternal(ids);
        }

        final List<Printer> result = Lists.newArrayListWithCapacity(ids.size());
        logger.debug("Requesting lookup of {} printers by id. Break into batches of {}", ids.size(), batchSize);

        // For 2500 ids the batches cover indexes 0 to 999, 1000 to 1999 and 2000 to 2499; the last
        // end index is capped by Math.min. Results are appended in batch order, and deleted or
        // unknown ids simply return nothing, so the result can be shorter than the input.
        for (int batch = 0; batch * batchSize < ids.size(); ++batch) {
            int startIndex = batch * batchSize;
            int endIndex = Math.min(startIndex + batchSize, ids.size());
            // subList is a view of the caller's list, so the list must not change while the
            // batches run.
            List<Long> batchIds = ids.subList(startIndex, endIndex);
            logger.debug("Batch {} - size: {}", batch, batchIds.size());

            result.addAll(getPrintersByIdsInternal(batchIds));
        }

        logger.debug("Total retrieved: {}", result.size());
        return result;
    }

    private List<Printer> getPrintersByIdsInternal(final List<Long> ids) {
        // An empty id list returns at once without running a query with an empty IN list.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }

        final String query = "from Printer p where p.deleted = 'N' and p.id in (:ids)";
        final Map<String, Object> params = new HashMap<>(1);
        params.put("ids", ids);

        return findQuery(query, params, 0, -1);
    }

    @Override
    public List<Printer> getAllPrinters() {
        // Every non-deleted printer, with no ordering given.
        return findQuery("from Printer where deleted = 'N'");
    }

    /**
     * Get an alphabetical list of printer/device names which are not deleted and
     * with no parent printer.
     *
     * @param startIndex the start index
     * @param maxResults the max number of results to retrieve
     * @return the list of names
     */
    @Override
    @Deprecated
    public List<String> getPrinterAndDeviceNames(final int startIndex, final int maxResults) {
        // Only top-level printers count here: child queues, which have a parent, are excluded
        // along with deleted rows.
        final StringBuilder hql = new StringBuilder();
        hql.append("select p.displayName from Printer p");

        final StringBuilder where = new StringBuilder();
        appendWhereClause(where, "p.deleted = 'N'");
        appendWhereClause(where, "p.parentPrinter is null");
        hql.append(where);
        // coalesce gives serverless printers the value '!' instead of null for sorting, and
        // printers on the same server then sort by printer name.
        hql.append("order by coalesce(p.serverName, '!'), p.printerName");

        return findQuery(String.class, hql.toString(), null, startIndex, maxResults);
    }

    /**
     * Soft delete: the row stays and is marked deleted with the current time, which is why nearly
     * every query in this class checks the deleted flag.
     */
    @Override
    public void delete(final Printer printer) {
        printer.setDeleted(true);
        printer.setDeletedDate(new Date());
        save(printer);
    }

    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz, final String selectClause, @Nullable final PrinterFilter filter, @Nullable final String sortField,
                                          final boolean sortDescending, final int startIndex, final int maxResults, @Nullable final String hqlExtra) {
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();

        // The device types come from the filter itself; a null filter or null types add no
        // device-type condition in updateWhereClauseForDeviceTypes.
        final Set<DeviceType> deviceTypes = (filter == null) ? null : filter.getDeviceTypes(); // handled in updateWhereClauseForDeviceTypes

        // No extra join is needed for full-entity and count queries, so the join argument is null.
        buildHQLAndParams(deviceTypes, hql, params, selectClause, filter, sortField, sortDescending, hqlExtra, null);
        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Writes the query in a fixed order: select, FROM with alias p, optional printer-group join,
     * caller's extra join, where clause, order clause, name tie-break, then hqlExtra.
     * createWhereClause refers to the aliases p and pg, so those names must not change.
     */
    private void buildHQLAndParams(final Set<DeviceType> deviceTypes, StringBuilder hql, Map<String, Object> params, String selectClause, @Nullable PrinterFilter filter,
                                   @Nullable String sortField, boolean sortDescending, @Nullable String hqlExtra, @Nullable final String hqlJoinExtra) {
        // A null filter is replaced by a default PrinterFilter so the getters below need no null
        // checks.
        if (filter == null) {
            filter = new PrinterFilter();
        }

        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(domainClass.getName()).append(" p ");
        // The group join is added under the same check that createWhereClause uses for its pg
        // condition, so the alias exists whenever it is referenced.
        if (StringUtils.isNotBlank(filter.getPrinterGroup())) {
            hql.append(" join p.printerGroups pg ");
        }

        if (StringUtils.isNotBlank(hqlJoinExtra)) {
            hql.append(' ').append(hqlJoinExtra).append(' ');
        }

        hql.append(createWhereClause(deviceTypes, filter, params));

        String defaultSort = null;
        // The name default sort is only used when the select is blank or names both name columns;
        // "select p" names neither, so filteredFind relies on its displayName sort field instead.
        if (StringUtils.isBlank(selectClause)
                || (selectClause.contains("p.serverName") && selectClause.contains("p.printerName"))) {
            defaultSort = "coalesce(p.serverName, '!'), p.printerName";
        }

        // Sort field keys such as displayName or pageCost are mapped to HQL expressions before the
        // order clause is built.
        Map<String, String[]> replacements = getPrinterReplacements();
        hql.append(buildOrderClause(null, sortField, replacements, defaultSort, sortDescending));

        // make sure we always sort by name last
        String currentSortLower = StringUtils.substringAfter(StringUtils.lowerCase(hql.toString()), "order by");
        if (StringUtils.isNotBlank(currentSortLower) && !currentSortLower.contains("servername") && !currentSortLower.contains("printername")) {
            hql.append(", coalesce(p.serverName, '!'), p.printerName");
        }

        // hqlExtra is written after the order clause, so a GROUP BY passed here comes last in the
        // query.
        if (StringUtils.isNotEmpty(hqlExtra)) {
            hql.append(' ').append(hqlExtra).append(' ');
        }
    }

    /**
     * Builds the where text and fills params at the same time, so every named parameter written
     * into a clause has a matching entry put under the same key.
     */
    private String createWhereClause(final Set<DeviceType> deviceTypes, @Nullable PrinterFilter filter, final Map<String, Object> params) {
        final StringBuilder where = new StringBuilder();

        if (filter == null) {
            filter = new PrinterFilter();
        }

        // One of the two deleted conditions is always added, so a filtered query never mixes
        // deleted and live printers.
        if (filter.getDeleted()) {
            appendWhereClause(where, "p.deleted = 'Y'");
        } else {
            appendWhereClause(where, "p.deleted = 'N'");
        }

        // The first attribute test has three modes: a non-null attribHasValue checks only whether
        // the value is non-empty; otherwise the value is compared case-sensitively or
        // case-insensitively, depending on the filter.
        if (StringUtils.isNotBlank(filter.getWithAttribName())) {
            final String attribVal = filter.getWithAttribValue();
            final Boolean attribHasValue = filter.getAttribHasValue();

            if (attribHasValue != null) {
                if (attribHasValue) {
                    appendWhereClause(where, "p.printerAttributeMap[:attrName].value <> ''");
                } else {
                    // The subquery reads the attribute for the same printer, and coalesce turns a
                    // missing attribute into an empty string, so printers without the attribute
                    // count as having no value.
                    appendWhereClause(where, "coalesce((select a.value from Printer ps join ps.printerAttributeMap a where ps.id = p.id and key(a) = :attrName), '') = ''");
                }

            } else if (filter.isAttribCaseSensitive()) {
                appendWhereClause(where, "p.printerAttributeMap[:attrName].value = :attrValue");
            } else {
                appendWhereClause(where, "lower(p.printerAttributeMap[:attrName].value) = lower(:attrValue)");
            }

            // The attribute name is always bound, but attrValue is bound only when a value is set.
            params.put("attrName", filter.getWithAttribName());
            if (attribVal != null) {
                params.put("attrValue", filter.getWithAttribValue());
            }
        }

        // The second attribute test is always case-insensitive, and its value is bound only when
        // present.
        if (StringUtils.isNotBlank(filter.getWithAttrib2Name())) {
            appendWhereClause(where, "lower(p.printerAttributeMap[:attrName2].value) = lower(:attrValue2)");
            params.put("attrName2", filter.getWithAttrib2Name());

            final String attrib2Val = filter.getWithAttrib2Value();
            if (attrib2Val != null) {
                params.put("attrValue2", attrib2Val);
            }
        }

        // Device types are applied from the separate argument, not from the filter.
        updateWhereClauseForDeviceTypes(where, deviceTypes, params);

        if (filter.getDisabled() != null) {
            if (filter.getDisabled()) {
                appendWhereClause(where, "p.disabled = 'Y'");
            } else {
                appendWhereClause(where, "p.disabled = 'N'");
            }
        }

        // Filtering on OK matches printers whose status attribute equals OK's name and also
        // printers with no status attribute at all, since coalesce substitutes OK's name; any
        // other status matches only printers that store that exact value.
        if (filter.getStatus() != null) {
            // The status is kept in the printer's "status" attribute; a printer without one is OK.
            appendWhereClause(where, "coalesce((select a.value from Printer ps join ps.printerAttributeMap a"
                    + " where ps.id = p.id and key(a) = :statusAttrName), :statusDefault) = :statusValue");
            params.put("statusAttrName", "status");
            params.put("statusDefault", PrinterStatusEnum.OK.getName());
            params.put("statusValue", filter.getStatus().getName());
        }

        if (StringUtils.isNotBlank(filter.getLikeName())) {
            // The first backslash is replaced with '!', the same separator the clause puts between
            // server and printer name, so "srv\lab" is searched as "srv!lab" within
            // "server!printer". The text is lowercased, as getPrinter also lowercases names before
            // matching.
            String nameFilter = "%" + filter.getLikeName().toLowerCase().replaceFirst("\\\\", "!") + "%";
            appendWhereClause(where, "(p.serverName || '!' || p.printerName) LIKE :nameFilter");
            params.put("nameFilter", "%" + nameFilter + "%");
        }

        // One search text is tried against the combined name, the serial number and the physical
        // id, joined with OR inside one parenthesised condition.
        if (StringUtils.isNotBlank(filter.getLikeNameOrSerialOrPhysicalPrinterID())) {
            String nameOrSerialFilter = "%" + filter.getLikeNameOrSerialOrPhysicalPrinterID().replaceFirst("\\\\", "!") + "%";
            // The opening parenthesis here is closed by the final append below; the two must stay
            // balanced or the OR terms would leak out of the AND chain.
            appendWhereClause(where, "(((p.serverName || '!' || p.printerName) LIKE :nameOrSerialFilter1)");
            params.put("nameOrSerialFilter1", "%" + nameOrSerialFilter.toLowerCase() + "%");
            where.append(" OR (p.serialNumber LIKE :nameOrSerialFilter2)");
            // The serial number is compared against the uppercased text, while the name and
            // physical id use lowercased text.
            params.put("nameOrSerialFilter2", "%" + nameOrSerialFilter.toUpperCase() + "%");
            where.append(" OR (lower(p.physicalPrinterId) LIKE :nameOrSerialFilter3))");
            params.put("nameOrSerialFilter3", "%" + nameOrSerialFilter.toLowerCase() + "%");
        }

        if (filter.getPhysicalPrinterID() != null) {
            // With the prefix modifier, "abc" matches a physical id of exactly "abc" or any id
            // starting with "abc/"; without it, only the exact id matches. Both sides are
            // lowercased.
            if (filter.isPhysicalPrinterIDPrefixModifier()) {
                appendWhereClause(where,
                        "(lower(p.physicalPrinterId) LIKE :physicalPrinterIDWild or lower(p.physicalPrinterId) = :physicalPrinterID)");
                params.put("physicalPrinterIDWild", filter.getPhysicalPrinterID().toLowerCase() + "/%");
                params.put("physicalPrinterID", filter.getPhysicalPrinterID().toLowerCase());
            } else {
                appendWhereClause(where, "lower(p.physicalPrinterId) = :physicalPrinterID");
                params.put("physicalPrinterID", filter.getPhysicalPrinterID().toLowerCase());
            }
        }

        if (StringUtils.isNotBlank(filter.getSerialNumber())) {
            appendWhereClause(where, "p.serialNumber = :serialNum");
            params.put("serialNum", filter.getSerialNumber());
        }

        // The alternate id is a case-insensitive substring match on the printer's "alternate-id"
        // attribute.
        if (StringUtils.isNotBlank(filter.getAlternateId())) {
            appendWhereClause(where, "lower(p.printerAttributeMap[:alternateIdAttrName].value) LIKE :alternateId");
            params.put("alternateIdAttrName", "alternate-id");
            params.put("alternateId", "%" + filter.getAlternateId().toLowerCase() + "%");
        }

        if (StringUtils.isNotBlank(filter.getLikePrinterName())) {
            String printerNameFilter = "%" + filter.getLikePrinterName().toLowerCase() + "%";
            appendWhereClause(where, "p.printerName LIKE :printerNameFilter");
            params.put("printerNameFilter", printerNameFilter);
        }


        // The ids are written into the HQL text rather than bound; an empty list becomes "-1" so
        // the IN list is never empty.
        if (filter.getPrinterList() != null) {
            String printerIds = filter.getPrinterList().isEmpty() ? "-1" : StringUtils.join(filter.getPrinterList(), ',');
            appendWhereClause(where, " p.id in (" + printerIds + ")");
        }

        if (filter.getExcludePrinterId() != null) {
            appendWhereClause(where, " p.id != :excludePrinterId");
            params.put("excludePrinterId", filter.getExcludePrinterId());
        }

        // An exact server name takes precedence; the substring server match is used only when no
        // exact name is given.
        if (StringUtils.isNotBlank(filter.getServerName())) {
            String exactServerNameFilter = filter.getServerName().toLowerCase();
            appendWhereClause(where, "p.serverName = :exactServerNameFilter");
            params.put("exactServerNameFilter", exactServerNameFilter);
        } else if (StringUtils.isNotBlank(filter.getLikeServerName())) {
            String serverNameFilter = "%" + filter.getLikeServerName().toLowerCase() + "%";
            appendWhereClause(where, "p.serverName LIKE :serverNameFilter");
            params.put("serverNameFilter", serverNameFilter);
        }

        if (StringUtils.isNotBlank(filter.getSiteServerUuid())) {
            appendWhereClause(where, "p.siteServerUuid = :serverUuidFilter");
            params.put("serverUuidFilter", filter.getSiteServerUuid());
        }

        if (filter.getWebPrintEnabled() != null) {
            if (filter.getWebPrintEnabled()) {
                appendWhereClause(where, "p.webPrintEnabled = 'Y'");
            } else {
                appendWhereClause(where, "p.webPrintEnabled = 'N'");
            }
        }

        // The template printer, stored under a fixed printer name, is left out unless the filter
        // asks for it.
        if (!filter.isIncludeTemplate()) {
            appendWhereClause(where, "p.printerName != :templatePrinter");
            params.put("templatePrinter", "!!template printer!!");
        }

        if (filter.isExcludeValueLoaders()) {
            // The IS NULL arm keeps printers with no external function, because a != comparison
            // with NULL is not true in SQL.
            appendWhereClause(where, "((p.extDeviceFunction IS NULL) OR p.extDeviceFunction != :funcValueLoader)");
            params.put("funcValueLoader", ExtDeviceFunction.VALUE_LOADER.toString());
        }

        if (StringUtils.isNotBlank(filter.getLikeLocation())) {
            appendWhereClause(where, "lower(p.location) LIKE :printerLocation");
            params.put("printerLocation", "%" + filter.getLikeLocation().toLowerCase() + "%");
        }

        // Relies on the pg alias joined in buildHQLAndParams; the group name is lowercased before
        // the LIKE.
        if (StringUtils.isNotBlank(filter.getPrinterGroup())) {
            appendWhereClause(where, "pg.groupName LIKE :printerGroupName");
            params.put("printerGroupName", filter.getPrinterGroup().toLowerCase());
        }

        // Both usage-date bounds are inclusive, and each one is optional.
        if (filter.getMinLastUsageDate() != null) {
            appendWhereClause(where, "p.lastUsageDate >= :minDate");
            params.put("minDate", filter.getMinLastUsageDate());
        }
        if (filter.getMaxLastUsageDate() != null) {
            appendWhereClause(where, "p.lastUsageDate <= :maxDate");
            params.put("maxDate", filter.getMaxLastUsageDate());
        }

        // Each custom field is a case-insensitive substring match, applied only when its filter
        // value is not blank.
        if (StringUtils.isNotBlank(filter.getCustomField1())) {
            appendWhereClause(where, "lower(p.customField1) LIKE :customField1Value");
            params.put("customField1Value", "%" + filter.getCustomField1().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(filter.getCustomField2())) {
            appendWhereClause(where, "lower(p.customField2) LIKE :customField2Value");
            params.put("customField2Value", "%" + filter.getCustomField2().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(filter.getCustomField3())) {
            appendWhereClause(where, "lower(p.customField3) LIKE :customField3Value");
            params.put("customField3Value", "%" + filter.getCustomField3().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(filter.getCustomField4())) {
            appendWhereClause(where, "lower(p.customField4) LIKE :customField4Value");
            params.put("customField4Value", "%" + filter.getCustomField4().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(filter.getCustomField5())) {
            appendWhereClause(where, "lower(p.customField5) LIKE :customField5Value");
            params.put("customField5Value", "%" + filter.getCustomField5().toLowerCase() + "%");
        }
        if (StringUtils.isNotBlank(filter.getCustomField6())) {
            appendWhereClause(where, "lower(p.customField6) LIKE :customField6Value");
            params.put("customField6Value", "%" + filter.getCustomField6().toLowerCase() + "%");
        }

        if (filter.getGcpEnabled() != null) {
            if (filter.getGcpEnabled()) {
                appendWhereClause(where, "p.gcpEnabled = 'Y'");
            } else {
                appendWhereClause(where, "p.gcpEnabled = 'N'");
            }
        }
        if (StringUtils.isNotBlank(filter.getGcpPrinterId())) {
            appendWhereClause(where, "p.gcpPrinterId = :gcpPrinterId");
            params.put("gcpPrinterId", filter.getGcpPrinterId());
        }

        // Child printers (queues with a parent) are excluded unless the filter includes them.
        if (!filter.isIncludeChildPrinters()) {
            appendWhereClause(where, "p.parentPrinter is null");
        }

        // A parent id restricts the result to that parent's children.
        if (filter.getParentPrinterId().isPresent()) {
            appendWhereClause(where, "p.parentPrinter.id = :parentPrinterId");
            params.put("parentPrinterId", filter.getParentPrinterId().get());
        }

        return where.toString();
    }

    /**
     * Appends a clause which restricts returned values to just those part of the filter.
     */
    private static void updateWhereClauseForDeviceTypes(final StringBuilder where, final Set<DeviceType> deviceTypes, final Map<String, Object> params) {
        // A null set, or the set equal to DeviceType.any(), adds no condition. The "any external
        // device" set is written as NOT IN the printer type names, so it also covers device types
        // that are not printers; any other set is matched with IN on its names.
        if (deviceTypes != null && !deviceTypes.equals(DeviceType.any())) {
            if (deviceTypes.equals(DeviceType.anyExternalDevice())) {
                appendWhereClause(where, "(p.deviceTypeString NOT IN (:deviceTypes))");
                params.put("deviceTypes", DeviceType.asNames(DeviceType.anyPrinter()));
            } else {
                appendWhereClause(where, "(p.deviceTypeString IN (:deviceTypes))");
                params.put("deviceTypes", DeviceType.asNames(deviceTypes));
            }
        }
    }

    /**
     * Maps sort-field keys to the HQL expressions they sort by; some keys expand to several
     * columns, so "pageCost" sorts by charge type and then default cost. A new map is built on
     * each call.
     */
    private Map<String, String[]> getPrinterReplacements() {
        final Map<String, String[]> replacements = new HashMap<>();
        replacements.put("displayName", new String[]{"coalesce(p.serverName, '!')", "p.printerName"});
        replacements.put("location", new String[]{"lower(p.location)"});
        replacements.put("totalJobs", new String[]{"p.printStatistics.totalJobs"});
        replacements.put("totalPages", new String[]{"p.printStatistics.totalPages"});
        replacements.put("pageCost", new String[]{"p.chargeType", "p.defaultCost"});
        replacements.put("lastUsageDate", new String[]{"p.lastUsageDate"});
        return replacements;
    }

    @Override
    public List<Printer> filteredFind(final Set<DeviceType> deviceTypes, @Nullable PrinterFilter filter, @Nullable String orderOn,
                                      boolean orderDescending, int startIndex, int maxResults) {
        // A blank sort field falls back to displayName, which the replacements expand to server
        // name then printer name.
        if (StringUtils.isBlank(orderOn)) {
            orderOn = "displayName";
        }

        // The device types are passed inside the filter, because doFilteredQuery reads them from
        // there.
        return doFilteredQuery(Printer.class, "select p", PrinterFilter.withDeviceTypes(filter, deviceTypes), orderOn, orderDescending, startIndex, maxResults, "");
    }

    @Override
    public List<Printer> filteredFindForPrinters(@Nullable final PrinterFilter filter, @Nullable final String orderOn,
                                                 final boolean orderDescending, final int startIndex, final int maxResults) {
        // toPrinterDeviceTypes rejects a filter that names a single device type.
        return filteredFind(toPrinterDeviceTypes(filter), filter, orderOn, orderDescending, startIndex, maxResults);
    }

    @Override
    public List<Printer> filteredFindForDevices(@Nullable final PrinterFilter filter, @Nullable final String orderOn,
                                                final boolean orderDescending, final int startIndex, final int maxResults) {
        return filteredFind(toExternalDeviceTypes(filter), filter, orderOn, orderDescending, startIndex, maxResults);
    }

    private static Set<DeviceType> toPrinterDeviceTypes(@Nullable final PrinterFilter filter) {
        // A specific device type isn't accepted here: use filteredFindForVirtualPrinters for virtual types
        Preconditions.checkArgument(filter == null || filter.getDeviceType() == null);

        return DeviceType.anyPrinter();
    }

    private static Set<DeviceType> toExternalDeviceTypes(@Nullable final PrinterFilter filter) {
        // A single device type in the filter narrows the search to the device types registered
        // under that type's name; without one, every external device type is searched.
        return filter != null && filter.getDeviceType() != null
                ? DeviceType.namedDeviceTypes(filter.getDeviceType().getName())
                : DeviceType.anyExternalDevice();
    }

    @Override
    public List<Printer> filteredFindForVirtualPrinters(@Nullable final PrinterFilter filter, @Nullable final String orderOn,
                                                        final boolean orderDescending, final int startIndex, final int maxResults) {
        return filteredFind(DeviceType.anyVirtualPrinter(), filter, orderOn, orderDescending, startIndex, maxResults);
    }

    @Override
    public List<BasicPrinter> filteredFindForBasicPrinters(@Nullable final PrinterFilter filter, @Nullable final String sortField,
                                                           final boolean orderDescending, final int startIndex, final int maxResults) {
        return filteredFindForBasicType(toPrinterDeviceTypes(filter), filter, sortField, orderDescending, startIndex, maxResults);
    }

    @Override
    public List<BasicPrinter> filteredFindForBasicDevices(@Nullable final PrinterFilter filter, @Nullable final String orderOn,
                                                          final boolean orderDescending, final int startIndex, final int maxResults) {
        return filteredFindForBasicType(toExternalDeviceTypes(filter), filter, orderOn, orderDescending, startIndex, maxResults);
    }

    @Override
    public List<BasicPrinter> filteredFindForBasicType(final Set<DeviceType> deviceTypes, @Nullable final PrinterFilter filter, @Nullable final String sortField,
                                                       final boolean orderDescending, final int startIndex, final int maxResults) {
        // The column order must match basicPrinterMapper's indexes 0 to 13.
        final String select = "select p.id, p.serverName, p.printerName, p.displayName, p.deviceTypeString, p.extDeviceFunction, p.location, p.lastUsageDate, p.siteServerUuid, p.physicalPrinterId, p.printerType, p.deleted, p.disabled, p.disabledUntil";
        return filteredFindForBasicType(deviceTypes, filter, sortField, orderDescending, startIndex, maxResults, null, select, basicPrinterMapper);
    }

    @Override
    public List<BasicPrinterWithAttributes> filteredFindForBasicTypeWithAttributes(final Set<DeviceType> deviceTypes, @Nullable final PrinterFilter filter,
                                                                                   @Nullable final String sortField, final boolean orderDescending,
                                                                                   final int startIndex, final int maxResults, final String... attribNames) {
        // checkArgument throws IllegalArgumentException when no attribute names are given, since
        // the join condition would otherwise be empty.
        Preconditions.checkArgument(attribNames.length > 0, "At least one attribute needs to be specified");

        StringBuilder withExpression = new StringBuilder();
        withExpression = withExpression.append('(');
        // For names a and b the loop builds "(index(pa1) = 'a' OR index(pa1) = 'b')", with " OR "
        // placed before every name after the first; that condition limits the attribute join to
        // just those keys.
        for (int i = 0; i < attribNames.length; i++) {
            final String attribName = attribNames[i];
            // quotes are doubled so the name stays inside the HQL string literal
            withExpression = withExpression
                    .append((i > 0 && i < attribNames.length) ? " OR " : "")
                    .append("index(pa1) = '")
                    .append(StringUtils.replace(attribName, "'", "''"))
                    .append("'");
        }
        withExpression = withExpression.append(')');

        // The left join keeps printers that have none of the requested attributes; they come back
        // with null attribute columns.
        final String hqlJoinExtra = "left join p.printerAttributeMap pa1 with " + withExpression;

        // Columns 0 to 13 are the basic printer columns read by basicPrinterMapper; column 14 is
        // the attribute key and column 15 the attribute element.
        final String select = "select p.id, p.serverName, p.printerName, p.displayName, p.deviceTypeString, p.extDeviceFunction, p.location, p.lastUsageDate, p.siteServerUuid, " +
                "p.physicalPrinterId, p.printerType, p.deleted, p.disabled, p.disabledUntil, index(pa1), elements(pa1)";

        final List<BasicPrinterWithAttributes> basicPrinters = filteredFindForBasicType(deviceTypes, filter, sortField, orderDescending, startIndex, maxResults, hqlJoinExtra, select,
                (objects) -> basicPrinterMapper.andThen(basicPrinter -> {
                    // A null attribute element, from the left join finding no match, gives an
                    // empty map; otherwise the map holds one key with that attribute's value.
                    final Map<String, String> attributeMap = Optional.ofNullable((PrinterAttribute) objects[15])
                            .map(PrinterAttribute::getValue)
                            .map(attributeValue -> ImmutableMap.of((String) objects[14], attributeValue))
                            .orElse(ImmutableMap.of());
                    return new BasicPrinterWithAttributes(basicPrinter, attributeMap);
                }).apply(objects)
        );
        // A single attribute name gives at most one row per printer, so rows are merged only when
        // several names were asked for; with several names, startIndex and maxResults count joined
        // rows, not printers.
        return attribNames.length > 1 ? mergePrinterAttributes(basicPrinters) : basicPrinters;
    }

    private static List<BasicPrinterWithAttributes> mergePrinterAttributes(final List<BasicPrinterWithAttributes> printers) {
        // LinkedHashMap keeps the ids in first-seen order, so merging keeps the query's sort
        // order.
        final Map<Long, List<BasicPrinterWithAttributes>> printersById = printers.stream().collect(Collectors.groupingBy(
                BasicPrinter::getId, LinkedHashMap::new, Collectors.toList()
        ));

        // The first row of each id supplies the basic printer fields, and the attribute maps of
        // all its rows are combined.
        return printersById.values().stream().map(printersWithId -> new BasicPrinterWithAttributes(printersWithId.getFirst(), mergeAttributeMapFromPrinters(printersWithId)))
                .collect(Collectors.toList());
    }

    private static Map<String, String> mergeAttributeMapFromPrinters(final List<BasicPrinterWithAttributes> printers) {
        final Map<String, String> combinedAttributesForPrinter = new HashMap<>();
        // putAll lets a later row overwrite an earlier one with the same key, though each row
        // carries a different attribute key.
        printers.forEach(inList -> {
            combinedAttributesForPrinter.putAll(inList.attributeMap());
        });
        return combinedAttributesForPrinter;
    }

    private <T extends BasicPrinter> List<T> filteredFindForBasicType(Set<DeviceType> deviceTypes, @Nullable final PrinterFilter filter,
                                                                      @Nullable final String sortField, final boolean orderDescending, final int startIndex, final int maxResults,
                                                                      @Nullable final String hqlJoinExtra, final String select, final Function<Object[], T> basicPrinterMapper) {
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();

        // Device types in the filter override the argument: a non-empty set wins, otherwise a
        // single device type, and if the filter has neither, the argument is kept.
        if (filter != null) {
            if (filter.getDeviceTypes() != null && !filter.getDeviceTypes().isEmpty()) {
                deviceTypes = filter.getDeviceTypes(); // handled in updateWhereClauseForDeviceTypes
            } else if (filter.getDeviceType() != null) {
                deviceTypes = Collections.singleton(filter.getDeviceType());
            }
            logger.debug("filteredFindForBasicType device type from filter: {}", deviceTypes);
        }

        // An empty hqlExtra is passed; the caller's join goes into the join slot, ahead of the
        // where clause.
        buildHQLAndParams(deviceTypes, hql, params, select, filter, sortField, orderDescending, "", hqlJoinExtra);
        final List<Object[]> result = findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);

        // The mapper argument, not the field of the same name, turns each row into the result
        // type.
        return result.stream().map(basicPrinterMapper).collect(Collectors.toList());
    }

    @Override
    @Nullable
    public BasicPrinter getBasicPrinterById(long id) {
        // Loads the full Printer and converts it; null is returned when findById gives null.
        return Optional.ofNullable(findById(id)).map(Printer::toBasicPrinter).orElse(null);
    }

    @Override
    public int countPrinters(@Nullable final PrinterFilter filter) {
        // Counting uses the same filter and device-type rules as filteredFindForPrinters.
        return this.count(PrinterFilter.withDeviceTypes(filter, toPrinterDeviceTypes(filter)));
    }

    @Override
    public int countDevices(@Nullable final PrinterFilter filter) {
        return this.count(PrinterFilter.withDeviceTypes(filter, toExternalDeviceTypes(filter)));
    }

    @Override
    public int countVirtualPrinters(@Nullable final PrinterFilter filter) {
        return this.count(PrinterFilter.withDeviceTypes(filter, DeviceType.anyVirtualPrinter()));
    }

    @Override
    public List<Printer> getPrintersByPhysicalId(String physicalId) {
        // The id is trimmed, and a blank id returns an empty list without a query; the match is
        // exact, with no lowercasing, unlike the physical id filter.
        physicalId = StringUtils.trimToEmpty(physicalId);
        if (physicalId.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("physicalId", physicalId);

        return findQuery("from Printer p where p.physicalPrinterId = :physicalId and p.deleted = 'N'", params, -1, -1);
    }

    @Override
    public List<Printer> getPrintQueues(Printer parentPrinter) {
        final Map<String, Object> params = new HashMap<>();
        params.put("parentPrinter", parentPrinter);
        // Returns the non-deleted children of the given parent printer.
        return findQuery("from Printer p where p.parentPrinter = :parentPrinter and p.deleted = 'N'", params, -1, -1);
    }

    @Override
    public List<Printer> getPrintQueues(Printer parentPrinter, String serverName) {
        final Map<String, Object> params = new HashMap<>();
        params.put("parentPrinter", parentPrinter);
        // Only the server name is lowercased before binding.
        params.put("serverName", serverName.toLowerCase());

        return findQuery("from Printer p where p.parentPrinter = :parentPrinter and p.serverName = :serverName and p.deleted = 'N'", params, -1, -1);
    }

    @Override
    public List<PotentialParentPrinter> getPotentialParentPrintersByPhysicalId(Printer childPrinter, String physicalPrinterId) {

        logger.debug("Matching printer '{}' (id: {}) with physical ID {} to network address: {} using filter",
                childPrinter.getDisplayName(), childPrinter.getId(), childPrinter.getPhysicalPrinterId(), physicalPrinterId);
        // Looks for printers whose physical id equals the given id or starts with it followed by
        // "/", that have the "direct-print-queue" attribute set to "Y", including child queues but
        // leaving out the child printer itself and the template printer.
        final PrinterFilter filter = new PrinterFilter();
        filter.setIncludeTemplate(false);
        filter.setPhysicalPrinterID(physicalPrinterId, true);
        filter.setWithAttribute("direct-print-queue", "Y");
        filter.setIncludeChildPrinters(true);
        filter.setExcludePrinterId(childPrinter.getId());

        StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();
        // Grouping by coalesce(parent id, own id) counts each match under its parent, or under
        // itself when it has none. A parent 10 with matching queues 11 and 12, plus a matching
        // standalone printer 20, gives rows (10, 2) and (20, 1). The select names no name columns,
        // so no name ordering is added before the GROUP BY.
        buildHQLAndParams(DeviceType.anyPhysicalPrinter(), hql, params, "select coalesce(p.parentPrinter.id, p.id), count(*) ",
                filter, null, false, "GROUP BY coalesce(p.parentPrinter.id, p.id)", "");

        final List<PotentialParentPrinter> parents = findQuery(Object[].class, hql.toString(), params, -1, -1)
                .stream()
                .map(r -> Pair.from(((Number) r[0]).longValue(), ((Number) r[1]).intValue()))
                .map(r -> new PotentialParentPrinter(Objects.requireNonNull(getBasicPrinterById(r.get0())), r.get1()))
                .collect(Collectors.toList());

        parents.forEach(p -> logger.debug("'{}' with physical ID: {} matches parent {}: '{}' with {} queues via physical ID: {}",
                childPrinter.getDisplayName(), childPrinter.getPhysicalPrinterId(), p.get().getDeviceType().getName(), p.get().getDisplayName(), p.getQueueCount(),
                physicalPrinterId));
        logger.debug("Found {} parent printers matching by physical address: {}", parents.size(), physicalPrinterId);
        return parents;
    }


    @Override
    public List<BasicPrinter> getPrintersByPrinterGroupName(String printerGroupName) {
        // The column list must match basicPrinterMapper's indexes, and the group name must match
        // exactly.
        final String query = "select p.id, p.serverName, p.printerName, p.displayName, p.deviceTypeString, p.extDeviceFunction, p.location, p.lastUsageDate, " +
                "p.siteServerUuid, p.physicalPrinterId, p.printerType, p.deleted, p.disabled, p.disabledUntil from Printer p join p.printerGroups pg where pg.groupName = :name";
        final Map<String, Object> params = Maps.newHashMap();
        params.put("name", printerGroupName);

        final List<Object[]> result = findQuery(Object[].class, query, params, 0, 0);

        return result.stream().map(basicPrinterMapper).collect(Collectors.toList());
    }

    @Override
    public Collection<Printer> findAllPrinters(final String serverName) {
        // serverName is bound as given, with no lowercasing.
        return findQuery("from Printer where serverName = :serverName", ImmutableMap.of("serverName", serverName), -1, -1);
    }

    @Override
    public List<Printer> findByPrinterNameAndType(final String printerName, final DeviceType type) {
        // The printer name is bound as given; the type is compared by its name string.
        final ImmutableMap<String, Object> params = ImmutableMap.of(
                "printerName", printerName,
                "deviceType", type.getName()
        );
        return findQuery("from Printer where printerName = :printerName and deviceTypeString = :deviceType and deleted = 'N'", params, -1, -1);
    }

    @Override
    public void updateLinkedPrintersDeviceType(final Printer printer) {
        // Children of a printer-with-queues type become PRINTER; children of any other type become
        // VIRTUAL_QUEUE.
        final DeviceType type = printer.getDeviceType().isPrinterWithQueues() ? DeviceType.PRINTER : DeviceType.VIRTUAL_QUEUE;
        // The != condition skips children that already have the target type, so the affected count
        // covers only changed rows. A bulk HQL update does not refresh Printer objects already
        // loaded in the session.
        int affected = this.getCurrentHibernateSession().createMutationQuery("update Printer set deviceTypeString = :type where parentPrinter = :printer and deviceTypeString != :type")
                .setParameter("type", type.getName())
                .setParameter("printer", printer)
                .executeUpdate();
        logger.debug("Updated device type to {} for {} printers linked to {}.", type, affected, printer);
    }

    @Override
    public Long countQueues() {
        // Counts non-deleted child queues, meaning rows that have a parent.
        return (Long) this.getCurrentHibernateSession().createQuery("select count(*) from Printer where deleted = false and parentPrinter is not null").uniqueResult();
    }

    @Override
    public Long countVirtualQueues() {
        return this.getCurrentHibernateSession().createQuery("select count(*) from Printer where deleted = false and parentPrinter is not null and deviceTypeString = :deviceType", Long.class)
                .setParameter("deviceType", DeviceType.VIRTUAL_QUEUE.getName())
                .uniqueResult();
    }

    @Override
    public Long getMaxQueueCount() {
        // Counts the children of each parent, largest group first, and keeps only the first row;
        // with no children there is no row, so the result is 0.
        return Optional.ofNullable((Long) this.getCurrentHibernateSession().createQuery("select count(*) as c from Printer where deleted = 'N' and parentPrinter is not null group by parentPrinter order by c desc")
                .setMaxResults(1).uniqueResult()).orElse(0L);
    }

    @Override
    public Long countDirectPrinters() {
        // Counts non-deleted printers of both with-queues types, physical and virtual.
        return (Long) this.getCurrentHibernateSession().createQuery("select count(*) from Printer where deleted = false and deviceTypeString in :deviceType")
                .setParameterList("deviceType", ImmutableSet.of(DeviceType.PRINTER_WITH_QUEUES.getName(), DeviceType.VIRTUAL_PRINTER_WITH_QUEUES.getName()))
                .uniqueResult();
    }

    @Override
    public Long countDirectVirtualPrinters() {
        return this.getCurrentHibernateSession().createQuery("select count(*) from Printer where deleted = false and deviceTypeString = :deviceType", Long.class)
                .setParameter("deviceType", DeviceType.VIRTUAL_PRINTER_WITH_QUEUES.getName())
                .uniqueResult();
    }

    @Override
    public Collection<String> findServerNamesStartingWith(final String serverNamePrefix, final String printerName) {
        // Returns server names that start with the given prefix and hold a live printer with
        // exactly this name.
        return this.getCurrentHibernateSession().createQuery("select serverName from Printer where serverName like :serverNameExpression " +
                "and printerName = :printerName and deleted = false")
                .setParameter("printerName", printerName, String.class)
                .setParameter("serverNameExpression", serverNamePrefix + '%')
                .list();
    }

    @Override
    public Collection<Printer> getLinkCandidates() {
        // Printers whose parent has exactly one non-deleted linked printer of the plain printer type
        return this.getCurrentHibernateSession().createQuery("from Printer where parentPrinter in " +
                "(select parentPrinter from Printer where deleted = false and deviceTypeString  = :deviceType group by parentPrinter having count(*) = 1)")
                .setParameter("deviceType", DeviceType.PRINTER.getName())
                .list();
    }

    @Override
    public Long countPhysicalPrinters() {
        // Counts top-level, non-deleted physical printers, leaving out the template printer.
        return (Long) this.getCurrentHibernateSession().createQuery("select count(*) from Printer where deleted = " +
                "false and deviceTypeString in :deviceTypes and parentPrinter is null  and printerName != :templatePrinter")
                .setParameterList("deviceTypes", DeviceType.anyPhysicalPrinter().stream().map(DeviceType::getName).collect(Collectors.toList()))
                .setParameter("templatePrinter", "!!template printer!!")
                .uniqueResult();
    }

    @Override
    public List<Printer> getPrintersByModifiedDate(final Date from, final Date to) {
        final Map<String, Object> params = new HashMap<>();
        // Both date bounds are inclusive.
        String hql = "from " + domainClass.getName() + " where modifiedDate >= :fromDate and modifiedDate <= :toDate";
        params.put("fromDate", from);
        params.put("toDate", to);

        return findQuery(hql, params, 0, 0);
    }
}
