/*
 * Reads and writes printer records through HQL queries run by the base DAO's findQuery, saveObject
 * and getObjectById. Lookups by server and printer name lowercase both names before binding them.
 * Each HQL query written here keeps only rows with deleted = 'N', so deletePrinter hides a printer
 * by flagging it rather than removing the row. The filtered finders share one path:
 * buildHQLAndParams assembles the select, the from, an optional group join, the where clause and
 * parameter map from createWhereClause, and an order clause, and the caller then runs the result.
 * Id lists longer than 1000 are looked up in batches.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.persistence.PrinterDAO;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrinterHibernateDAO extends HibernateDAOBase implements PrinterDAO
{
	private static final Log logger = LogFactory.getLog(PrinterHibernateDAO.class);

	@Override
	public Printer getPrinter(String servername, String printername)
	{
		StringBuilder hql = new StringBuilder(200);

		hql.append("from Printer p where p.printerName = :printerName and p.deleted = 'N' and ");

		final Map<String, Object> params = new HashMap<>();
		// A blank or null server name matches rows whose server column is either empty or null,
		// and no serverName parameter is bound in that case. The printername argument must not be
		// null because it is lowercased.
		if (StringUtils.isEmpty(servername))
		{
			hql.append("(p.serverName = '' or p.serverName is null)");
		}
		else
		{
			hql.append("p.serverName = :serverName");
			params.put("serverName", servername.toLowerCase());
		}
		params.put("printerName", printername.toLowerCase());

		// if more than one printer matches, the one with the lowest id is used
		return getSinglePrinter(servername, printername,
			findQuery(hql.toString(), params, 0, 0));
	}

	/**
	 * Chooses one printer from the query result. A null or empty list gives null and a single row
	 * is returned as is. With two or more rows, the one with the smallest id wins and a warning is
	 * logged with the whole list. For example, ids 7, 3 and 9 give the printer with id 3.
	 */
	private Printer getSinglePrinter(String serverName, String printerName,
			List<Printer> list)
	{
		if (list == null)
		{
			return null;
		}
		if (list.size() == 1)
		{
			return list.get(0);
		}
		if (list.size() == 0)
		{
			return null;
		}
		Printer oldest = list.get(0);
		for(Printer obj : list)
		{
			if (obj.getId() < oldest.getId())
			{
				oldest = obj;
			}
		}
		logger.warn("Found " + list.size() + " printers with name: "
				+ serverName + "\\" + printerName + " using id: "
				+ oldest.getId() + " List: " + list);
		return oldest;
	}

	@Override
	public long getPrinterId(String serverName, String printerName)
	{
		StringBuilder hql = new StringBuilder(200);

		hql.append("select p.id from Printer p where p.printerName = :printerName and p.deleted = 'N' and ");

		final Map<String, Object> params = new HashMap<>();
		if (StringUtils.isEmpty(serverName))
		{
			hql.append("(p.serverName = '' or p.serverName is null)");
		}
		else
		{
			hql.append("p.serverName = :serverName");
			params.put("serverName", serverName.toLowerCase());
		}
		params.put("printerName", printerName.toLowerCase());

		// Returns the first id in the result, or -1 when nothing matched. Unlike getPrinter, it
		// does not scan for the smallest id.
		List<Long> l = findQuery(hql.toString(), params, 0, 0);
		if (l.size() > 0)
		{
			return l.get(0).longValue();
		}
		return -1; // -1 when not found
	}

	@Override
	public Printer getPrinterById(long id)
	{
		return (Printer) getObjectById(id);
	}

	@Override
	public List<Printer> getPrintersByIds(List<Long> ids)
	{
		final int batchSize = 1000;
		// Up to 1000 ids go through in a single query.
		if (ids.size() <= 1000)
		{
			return getPrintersByIdsInternal(ids);
		}
		else
		{
			// look up in batches to keep the number of query parameters small
			final List<Printer> result = Lists.newArrayListWithCapacity(ids.size());

			logger.debug(new StringBuilder()
				.append("Requesting lookup of ")
				.append(ids.size())
				.append(" printers by id. Break into batches of ")
				.append(batchSize)
				.toString());
			// Splits the list into consecutive slices of batchSize. For example, 2500 ids give
			// batches 0, 1 and 2, covering indexes 0–999, 1000–1999 and 2000–2499. Batch 3 stops
			// the loop because 3000 is not below 2500. Each slice is a subList view of the
			// caller's list, and the results are appended in batch order.
			for(int batch = 0;(batch * batchSize) < ids.size(); batch++)
			{
				final int startIndex = batch * batchSize;
				final int endIndex = Math.min(startIndex + batchSize, ids.size());

				final List<Long> batchIds = ids.subList(startIndex, endIndex);
				logger.debug("Batch " + batch + " - size: " + batchIds.size());

				result.addAll(getPrintersByIdsInternal(batchIds));
			}

			logger.debug("Total retrieved: " + result.size());
			return result;
		}
	}

	private List<Printer> getPrintersByIdsInternal(List<Long> ids)
	{
		// An empty id list returns an empty, modifiable list instead of binding an empty
		// collection to the IN clause.
		if (ids.size() == 0)
		{
			return new ArrayList<Printer>(0); // gracefully avoid executing the
												// query
		}

		String query = "from Printer p where p.deleted = 'N' and p.id in (:ids)";
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("ids", ids);
		return findQuery(query, params, 0, -1);
	}

	@Override
	public List getAllPrinters()
	{
		// A null server name sorts as '!', and printer name is the second key. getPrinterNames
		// uses the same order, so paging through names follows this listing.
		return findQuery("select p from Printer p where p.deleted = 'N' order by coalesce(p.serverName, '!'), p.printerName ");
	}

	@Override
	public List<String> getPrinterNames(int startIndex, int maxResults)
	{
		final StringBuilder hql = new StringBuilder();
		hql.append("select p.displayName from Printer p");
		hql.append(" where p.deleted = 'N'");
		hql.append(" order by coalesce(p.serverName, '!'), p.printerName");

		return findQuery(hql.toString(), null, startIndex, maxResults);
	}

	@Override
	public void savePrinter(final Printer printer)
	{
		saveObject(printer);
	}

	@Override
	public void deletePrinter(Printer printer)
	{
		// flag for deletion rather than destroying
		printer.setDeleted(true);
		printer.setDeletedDate(new Date()); // remember when it was deleted
		this.saveObject(printer);
	}

	@Override
	public Class<Printer> getPersistentClass()
	{
		return Printer.class;
	}

	/**
	 * Builds the HQL and parameter map through buildHQLAndParams and runs the query with the
	 * caller's paging arguments. filteredCount passes a count select, so the list it returns holds
	 * the count.
	 */
	private List<Printer> doFilteredQuery(String selectClause,
			PrinterFilter filter, int startIndex, int maxResults,
			String sortField, boolean sortDescending, final String hqlExtra)
	{
		final StringBuilder hql = new StringBuilder();
		final Map<String, Object> params = new HashMap<String, Object>();

		buildHQLAndParams(hql, params, selectClause, filter, sortField,
			sortDescending, hqlExtra);

		return findQuery(hql.toString(), params, startIndex, maxResults);
	}

	/**
	 * Fills hql and params in place. The clause order is fixed: select, from, optional join,
	 * where, order by, secondary name order, then hqlExtra. A null filter is replaced with a
	 * default PrinterFilter so that every check below can read its fields.
	 */
	private void buildHQLAndParams(final StringBuilder hql,
			final Map<String, Object> params, final String selectClause,
			PrinterFilter filter, final String sortField,
			final boolean sortDescending, final String hqlExtra)
	{
		if (filter == null)
		{
			filter = new PrinterFilter();
		}

		hql.append(selectClause);

		hql.append(" FROM ");
		hql.append(getPersistentClass().getName()).append(" p ");

		// The where clause refers to the alias pg whenever a printer group is set, so this join
		// must be added under the same condition as that filter.
		if (StringUtils.isNotBlank(filter.getPrinterGroup()))
		{
			hql.append(" join p.printerGroups pg ");
		}

		hql.append(createWhereClause(filter, params));

		String defaultSort = null;
		// A name sort is the default only when the select is blank or selects both name columns.
		// For example, "select count(*)" gets no default sort, while the basic printer select
		// does. filteredFind, with its "select p", relies on its own displayName default.
		if (StringUtils.isBlank(selectClause)
			|| (selectClause.contains("p.serverName") && selectClause
				.contains("p.printerName")))
		{
			// only order by name if we're querying based on name.
			defaultSort = "coalesce(p.serverName, '!'), p.printerName";
		}
		hql.append(buildOrderClause(null, sortField,
			getPrinterReplacements(), defaultSort, sortDescending));

		// if already ordered on something other than the name, order
		// secondarily on coalesce(p.serverName, '!'), p.printerName.
		String currentSortLower = StringUtils
			.substringAfter(StringUtils.lowerCase(hql.toString()),
				"order by");
		if (StringUtils.isNotBlank(currentSortLower)
			&& !currentSortLower.contains("servername")
			&& !currentSortLower.contains("printername"))
		{
			hql.append(", coalesce(p.serverName, '!'), p.printerName");
		}

		// A null or empty hqlExtra, as filteredCount passes, adds nothing.
		if (StringUtils.isNotEmpty(hqlExtra))
		{
			hql.append(' ').append(hqlExtra)
				.append(' ');
		}
	}

	/**
	 * Builds the where clause and adds one named parameter for each condition it appends. Every
	 * condition is combined with the others through appendWhereClause. The deleted = 'N' condition
	 * always comes first.
	 */
	private String createWhereClause(PrinterFilter filter,
			Map<String, Object> params)
	{
		final StringBuilder where = new StringBuilder();
		appendWhereClause(where, "p.deleted = 'N'");

		if (filter == null)
		{
			filter = new PrinterFilter();
		}

		// The attribute value is bound even when it is null, and only the attribute name decides
		// whether this filter applies.
		if (StringUtils.isNotBlank(filter.getWithAttribName()))
		{
			appendWhereClause(where,
				"p.printerAttributeMap[:attrName] = :attrValue");
			params.put("attrName", filter.getWithAttribName());
			params.put("attrValue", filter.getWithAttribValue());
		}
		if (filter.getDisabled() != null)
		{
			if (filter.getDisabled())
			{
				appendWhereClause(where, "p.disabled = 'Y'");
			}
			else
			{
				appendWhereClause(where, "p.disabled = 'N'");
			}
		}

		if (filter.getStatus() != null)
		{
		}

		// filter name by server\printer
		if (StringUtils.isNotBlank(filter.getLikeName()))
		{
			// note: ! is used as a replacement for \
			final String nameFilter = "%"
				+ filter.getLikeName().toLowerCase()
					.replaceFirst("\\\\", "!")
				+ "%";
			appendWhereClause(where,
				"(p.serverName || '!' || p.printerName) LIKE :nameFilter");
			params.put("nameFilter", "%" + nameFilter + "%");
		}

		// match printers by name, serial number or physical printer id
		if (StringUtils.isNotBlank(filter
			.getLikeNameOrSerialOrPhysicalPrinterID()))
		{
			// note: ! is used as a replacement for \
			final String nameOrSerialFilter = "%"
				+ filter.getLikeNameOrSerialOrPhysicalPrinterID()
					.replaceFirst("\\\\", "!")
				+ "%";
			// The first fragment opens an extra parenthesis, and the last appended fragment closes
			// it. This keeps the three OR alternatives inside one condition, so they don't weaken
			// the other filters. The name alternative is lowercased, the serial alternative
			// uppercased, and the physical id column is lowered before comparing.
			appendWhereClause(where,
				"(((p.serverName || '!' || p.printerName) LIKE :nameOrSerialFilter1)");
			params.put("nameOrSerialFilter1", "%"
				+ nameOrSerialFilter.toLowerCase() + "%");

			// serial numbers are matched in uppercase
			where.append(" OR (p.serialNumber LIKE :nameOrSerialFilter2)");
			params.put("nameOrSerialFilter2", "%"
				+ nameOrSerialFilter.toUpperCase() + "%");

			where.append(" OR (lower(p.physicalPrinterId) LIKE :physicalPrinterID))");
			params.put("physicalPrinterID", "%"
				+ nameOrSerialFilter.toLowerCase() + "%");
		}
		if (StringUtils.isNotBlank(filter.getSerialNumber()))
		{
			appendWhereClause(where, "p.serialNumber = :serialNum");
			params.put("serialNum", filter.getSerialNumber());
		}
		if (StringUtils.isNotBlank(filter.getLikePrinterName()))
		{
			final String printerNameFilter = "%"
				+ filter.getLikePrinterName().toLowerCase() + "%";
			appendWhereClause(where, "p.printerName LIKE :printerNameFilter");
			params.put("printerNameFilter", printerNameFilter);
		}
		// An exact server name takes precedence, and the partial server name is used only when no
		// exact name is given.
		if (StringUtils.isNotBlank(filter.getServerName()))
		{
			final String exactServerNameFilter = filter.getServerName()
				.toLowerCase();
			appendWhereClause(where, "p.serverName = :exactServerNameFilter");
			params.put("exactServerNameFilter", exactServerNameFilter);
		}
		else if (StringUtils.isNotBlank(filter.getLikeServerName()))
		{
			final String serverNameFilter = "%"
				+ filter.getLikeServerName().toLowerCase() + "%";
			appendWhereClause(where,
				"p.serverName LIKE :serverNameFilter");
			params.put("serverNameFilter", serverNameFilter);
		}
		if (filter.getWebPrintEnabled() != null)
		{
			if (filter.getWebPrintEnabled())
			{
				appendWhereClause(where, "p.webPrintEnabled = 'Y'");
			}
			else
			{
				appendWhereClause(where, "p.webPrintEnabled = 'N'");
			}
		}

		if (StringUtils.isNotBlank(filter.getDeviceTypeStr()))
		{
			appendWhereClause(where, "p.deviceType = :deviceType");
			params.put("deviceType", filter.getDeviceTypeStr());
		}

		// exclude template printers
		if (!filter.isIncludeTemplate())
		{
			appendWhereClause(where, "p.printerName != :templatePrinter");
			params.put("templatePrinter", "!!template printer!!");
		}

		if (filter.isExcludeValueLoaders())
		{
			// Rows with a null device function are kept explicitly, because a null column would
			// not satisfy the != comparison.
			appendWhereClause(where,
				"((p.extDeviceFunction IS NULL) OR p.extDeviceFunction != :funcValueLoader)");
			params.put("funcValueLoader", ExtDeviceFunction.VALUE_LOADER.toString());
		}

		// Both device-type filters bind the same two parameter names with the same values.
		if (filter.isExcludeExtDevices())
		{
			appendWhereClause(where,
				"(p.deviceType = :deviceTypePrinter OR p.deviceType = :deviceTypeVirtualQueue)");
			params.put("deviceTypePrinter", "PRINTER");
			params.put("deviceTypeVirtualQueue", "VIRTUAL_QUEUE");
		}

		if (filter.isExtDevicesOnly())
		{
			appendWhereClause(where,
				"(p.deviceType != :deviceTypePrinter AND p.deviceType != :deviceTypeVirtualQueue)");
			params.put("deviceTypePrinter", "PRINTER");
			params.put("deviceTypeVirtualQueue", "VIRTUAL_QUEUE");
		}

		if (StringUtils.isNotBlank(filter.getLikeLocation()))
		{
			appendWhereClause(where, "lower(p.location) LIKE :printerLocation");
			params.put("printerLocation", "%"
				+ filter.getLikeLocation().toLowerCase() + "%");
		}

		if (StringUtils.isNotBlank(filter.getPrinterGroup()))
		{
			appendWhereClause(where, "pg.groupName LIKE :printerGroupName");
			params.put("printerGroupName", filter.getPrinterGroup().toLowerCase());
		}

		if (filter.getMinLastUsageDate() != null)
		{
			appendWhereClause(where, "p.lastUsageDate >= :minDate");
			params.put("minDate", filter.getMinLastUsageDate());
		}
		if (filter.getMaxLastUsageDate() != null)
		{
			appendWhereClause(where, "p.lastUsageDate <= :maxDate");
			params.put("maxDate", filter.getMaxLastUsageDate());
		}

		// search by custom fields
		if (StringUtils.isNotBlank(filter.getCustomField1()))
		{
			appendWhereClause(where, "lower(p.customField1) LIKE :customField1Value");
			params.put("customField1Value", "%"
				+ filter.getCustomField1().toLowerCase() + "%");
		}
		if (StringUtils.isNotBlank(filter.getCustomField2()))
		{
			appendWhereClause(where, "lower(p.customField2) LIKE :customField2Value");
			params.put("customField2Value", "%"
				+ filter.getCustomField2().toLowerCase() + "%");
		}
		if (StringUtils.isNotBlank(filter.getCustomField3()))
		{
			appendWhereClause(where, "lower(p.customField3) LIKE :customField3Value");
			params.put("customField3Value", "%"
				+ filter.getCustomField3().toLowerCase() + "%");
		}
		if (StringUtils.isNotBlank(filter.getCustomField4()))
		{
			appendWhereClause(where, "lower(p.customField4) LIKE :customField4Value");
			params.put("customField4Value", "%"
				+ filter.getCustomField4().toLowerCase() + "%");
		}
		if (StringUtils.isNotBlank(filter.getCustomField5()))
		{
			appendWhereClause(where, "lower(p.customField5) LIKE :customField5Value");
			params.put("customField5Value", "%"
				+ filter.getCustomField5().toLowerCase() + "%");
		}
		if (StringUtils.isNotBlank(filter.getCustomField6()))
		{
			appendWhereClause(where, "lower(p.customField6) LIKE :customField6Value");
			params.put("customField6Value", "%"
				+ filter.getCustomField6().toLowerCase() + "%");
		}

		return where.toString();
	}

	/**
	 * Maps the sort field names that callers use to the HQL expressions to order by. A name that
	 * maps to several entries sorts on each in turn. For example, pageCost orders by charge type
	 * and then by default cost.
	 */
	private Map<String, String[]> getPrinterReplacements()
	{
		final Map<String, String[]> replacements = new HashMap<String, String[]>();
		// displayName sorts by server name, then printer name
		replacements.put("displayName", new String[] {
				"coalesce(p.serverName, '!')", "p.printerName" });
		replacements.put("location", new String[] { "lower(p.location)" });
		replacements.put("totalJobs", new String[] { "p.printStatistics.totalJobs" });
		replacements.put("totalPages", new String[] { "p.printStatistics.totalPages" });
		replacements.put("pageCost", new String[] { "p.chargeType", "p.defaultCost" });
		return replacements;
	}

	@Override
	public List<Printer> filteredFind(PrinterFilter filter, String orderOn,
			boolean orderDescending, int startIndex, int maxResults)
	{
		// A blank sort field becomes displayName, which the replacements map turns into the server
		// and printer name order.
		if (StringUtils.isBlank(orderOn))
		{
			orderOn = "displayName"; // default to ordering by display name
		}

		// see getPrinterReplacements for mapping from fields.name to table
		// columns
		return doFilteredQuery("select p", filter, startIndex, maxResults,
			orderOn, orderDescending, "");
	}

	@Override
	public List<BasicPrinter> filteredFindForBasicPrinters(
			PrinterFilter filter, String sortField, boolean sortDescending,
			int startIndex, int maxResults)
	{
		final StringBuilder hql = new StringBuilder();
		final Map<String, Object> params = new HashMap<String, Object>();

		// The row indexes below depend on the order of the columns in this select, so a change to
		// one needs the same change in the other.
		final String select = "select p.id, p.serverName, p.printerName, p.displayName, p.deviceType, p.extDeviceFunction";
		buildHQLAndParams(hql, params, select, filter, sortField, sortDescending, "");

		final List<Object[]> r = findQuery(hql.toString(), params, startIndex,
			maxResults);
		final List<BasicPrinter> bpl = Lists.newArrayListWithCapacity(r.size());
		for(final Object[] row : r)
		{
			bpl.add(new BasicPrinter(((Long) row[0]).longValue(),
				(String) row[1], (String) row[2], (String) row[3],
				(String) row[4], (String) row[5]));
		}

		return bpl;
	}

	@Override
	public BasicPrinter getBasicPrinterById(final long id)
	{
		// Loads the full printer by id and copies the six summary fields into a BasicPrinter.
		// Returns null when no printer has that id.
		final Printer p = getPrinterById(id);
		if (p == null)
		{
			return null;
		}
		else
		{
			return new BasicPrinter(p.getId(), p.getServerName(),
				p.getPrinterName(), p.getDisplayName(), p.getDeviceType(),
				p.getExtDeviceFunction());
		}
	}

	@Override
	public int filteredCount(PrinterFilter filter)
	{
		// Passes no sort field and a count select, so no default name order is applied.
		return getCountResultFromList(doFilteredQuery("select count(*)",
			filter, 0, 0, null, false, null));
	}

	@Override
	public List<Printer> getPrintersByPhysicalId(String physicalId)
	{
		// Surrounding whitespace is trimmed, and a null or blank id returns an empty immutable
		// list without a query. The match is exact and case-sensitive.
		physicalId = StringUtils.trimToEmpty(physicalId);
		if (physicalId.length() == 0)
		{
			return Collections.emptyList();
		}

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("physicalId", physicalId);

		return findQuery(
			"from Printer p where p.physicalPrinterId = :physicalId and p.deleted = 'N'",
			params, -1, -1);
	}
}
