/*
 * Builds a report that sets each group's print totals for one date period beside its totals for a
 * second period. getData runs the group summary query twice with one shared filter, moving only
 * its date bounds between runs. It merges the two result sets into GroupDataForTwoPeriods rows
 * matched by group name, ignoring case, and sorts them by name. combineData folds lists from
 * several sources into one row per group by summing every field, and the CSV converter writes each
 * row as one record.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PrintSummaryByGroupPeriodComparison extends BaseReportDefinition
{
	@Override
	public ReportID getReportID()
	{
		return ReportID.PRINT_SUMMARY_BY_GROUP_PERIOD_COMPARISON;
	}

	@Override
	public String getJasperTemplateName()
	{
		return "print_group_summary_period_comparison";
	}

	@Override
	public ParamDefinition[] getParamDefinitions()
	{
		// Four Date parameters bound the two periods. The other parameters narrow the usage log,
		// and because a single filter object serves both queries, they apply equally to both
		// periods.
		ParamDefinition[] paramDefs = new ParamDefinition[] { new ParamDefinition("period-1-from-date", Date.class), new ParamDefinition("period-1-to-date", Date.class), new ParamDefinition("period-2-from-date", Date.class), new ParamDefinition("period-2-to-date", Date.class), new ParamDefinition("filter", PrinterUsageLogFilter.class, false), new ParamDefinition("group-name", String.class, true), new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true), new ParamDefinition("job-type", PrintJobType.class, true), new ParamDefinition("server-name", String.class, true), new ParamDefinition("printer-name", String.class, true), new ParamDefinition("printer-list", ArrayList.class, true), new ParamDefinition("printer-group", String.class, true), new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true) };

		return appendCustomPrinterFieldPrams(paramDefs);
	}

	@Override
	public DataProvider getDataProvider()
	{
		return new DataProvider() {
			@Override
			public Object getData(DataParams params)
			{
				// This filter is shared by both queries, so the period-one query must run before
				// the period-two dates overwrite its bounds. If a period-two date parameter is
				// absent, the matching period-one bound stays in force for the second query.
				final PrinterUsageLogFilter f = getPrintLogFilter(params);

				if (params.paramExists("period-1-from-date"))
					f.setMinDate(params.getParamPeriodOneFromDate());

				if (params.paramExists("period-1-to-date"))
					f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));

				// Each result row is read by position: index 0 is the group name, 1 is the cost as
				// a Double, and 2, 3 and 6 are pages, jobs and sheets as Integers. Sort column and
				// row limit are applied to each period's query separately, before any merging.
				List<Object[]> groupDataPeriod1 = getUsageLogManager().getPrintUsageSummaryByGroup(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
				List<GroupDataForTwoPeriods> groupData = new ArrayList<GroupDataForTwoPeriods>();

				for (final Object[] rowPeriod1 : groupDataPeriod1)
				{
					final GroupDataForTwoPeriods groupDataRow = new GroupDataForTwoPeriods();

					groupDataRow.setGroupName((String) rowPeriod1[0]);

					groupDataRow.setTotalPagesPeriod1(((Integer) rowPeriod1[2]));

					groupDataRow.setTotalCostPeriod1(((Double) rowPeriod1[1]));
					groupDataRow.setTotalJobsPeriod1(((Integer) rowPeriod1[3]));
					groupDataRow.setTotalSheetsPeriod1(((Integer) rowPeriod1[6]));

					// Period-two totals start at zero and are filled in only if the group also
					// appears in the second result set.
					groupDataRow.setTotalPagesPeriod2(0);
					groupDataRow.setTotalCostPeriod2(0);
					groupDataRow.setTotalJobsPeriod2(0);
					groupDataRow.setTotalSheetsPeriod2(0);

					groupData.add(groupDataRow);
				}

				if (params.paramExists("period-2-from-date"))
					f.setMinDate(params.getParamPeriodTwoFromDate());

				if (params.paramExists("period-2-to-date"))
					f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));

				List<Object[]> groupDataPeriod2 = getUsageLogManager().getPrintUsageSummaryByGroup(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

				for (Object[] rowPeriod2 : groupDataPeriod2)
				{
					// A group matches regardless of case. For example, "Staff" from period one and
					// "staff" from period two share one row, and the row keeps the period-one
					// spelling.
					final GroupDataForTwoPeriods dataRow = getExistingGroupRow(groupData, (String) rowPeriod2[0]);

					if (dataRow != null)
					{
						dataRow.setTotalPagesPeriod2(((Integer) rowPeriod2[2]));
						dataRow.setTotalCostPeriod2(((Double) rowPeriod2[1]));
						dataRow.setTotalJobsPeriod2(((Integer) rowPeriod2[3]));
						dataRow.setTotalSheetsPeriod2(((Integer) rowPeriod2[6]));
					}
					else
					{
						// A group seen only in period two is appended with zero period-one totals.
						// Without this it would drop out of the comparison.
						final GroupDataForTwoPeriods newGroupDataRow = new GroupDataForTwoPeriods();

						newGroupDataRow.setGroupName((String) rowPeriod2[0]);
						newGroupDataRow.setTotalPagesPeriod2(((Integer) rowPeriod2[2]));
						newGroupDataRow.setTotalCostPeriod2(((Double) rowPeriod2[1]));
						newGroupDataRow.setTotalJobsPeriod2(((Integer) rowPeriod2[3]));
						newGroupDataRow.setTotalSheetsPeriod2(((Integer) rowPeriod2[6]));

						newGroupDataRow.setTotalPagesPeriod1(0);
						newGroupDataRow.setTotalCostPeriod1(0);
						newGroupDataRow.setTotalJobsPeriod1(0);
						newGroupDataRow.setTotalSheetsPeriod1(0);

						groupData.add(newGroupDataRow);
					}
				}

				// Rows from the second pass are appended at the end, so this sort sets the final
				// order alphabetically, ignoring case, whatever the query's sort column. A null
				// group name would make compareToIgnoreCase throw.
				Collections.sort(groupData, new Comparator<GroupDataForTwoPeriods>() {
					@Override
					public int compare(GroupDataForTwoPeriods group1, GroupDataForTwoPeriods group2)
					{
						return group1.getGroupName().compareToIgnoreCase(group2.getGroupName());
					}
				});

				return groupData;
			}

			// Linear scan returning the first row whose name equals groupName ignoring case, or
			// null if there is none. groupName must be non-null because it is the receiver of
			// equalsIgnoreCase.
			private GroupDataForTwoPeriods getExistingGroupRow(List<GroupDataForTwoPeriods> groupData, final String groupName)
			{
				for (final GroupDataForTwoPeriods groupDataRow : groupData)
					if (groupName.equalsIgnoreCase(groupDataRow.getGroupName()))
						return groupDataRow;

				return null;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object combineData(List<Object> results)
			{
				// Each partial result is cast to a list of rows, and the lists are chained into a
				// single iterable without copying the elements.
				Iterable<GroupDataForTwoPeriods> resultLists = Iterables.concat(Lists.transform(results, new Function<Object, List<GroupDataForTwoPeriods>>() {
					@Override
					public List<GroupDataForTwoPeriods> apply(Object o)
					{
						return (List<GroupDataForTwoPeriods>) o;
					}
				}));

				// Rows are keyed by their exact stored group name. The combiner below turns two
				// rows with the same key into one.
				return groupAndAggregate(new Function<GroupDataForTwoPeriods, String>() {
					@Override
					public String apply(GroupDataForTwoPeriods input)
					{
						return input._groupName;
					}
				}, new DataProvider.Function2<GroupDataForTwoPeriods, GroupDataForTwoPeriods, GroupDataForTwoPeriods>() {
					@Override
					public GroupDataForTwoPeriods apply(GroupDataForTwoPeriods a, GroupDataForTwoPeriods b)
					{
						// The combiner builds a fresh row rather than changing either input, and
						// keeps the first row's name. For example, period-one pages of 10 and 5
						// become 15, and each of the other seven totals is added the same way.
						GroupDataForTwoPeriods result = new GroupDataForTwoPeriods();

						result.setGroupName(a.getGroupName());

						result.setTotalPagesPeriod1(a.getTotalPagesPeriod1() + b.getTotalPagesPeriod1());
						result.setTotalCostPeriod1(a.getTotalCostPeriod1() + b.getTotalCostPeriod1());
						result.setTotalJobsPeriod1(a.getTotalJobsPeriod1() + b.getTotalJobsPeriod1());
						result.setTotalSheetsPeriod1(a.getTotalSheetsPeriod1() + b.getTotalSheetsPeriod1());

						result.setTotalPagesPeriod2(a.getTotalPagesPeriod2() + b.getTotalPagesPeriod2());
						result.setTotalCostPeriod2(a.getTotalCostPeriod2() + b.getTotalCostPeriod2());
						result.setTotalJobsPeriod2(a.getTotalJobsPeriod2() + b.getTotalJobsPeriod2());
						result.setTotalSheetsPeriod2(a.getTotalSheetsPeriod2() + b.getTotalSheetsPeriod2());

						return result;
					}
				}).apply(resultLists);
			}

		};
	}

	@Override
	public CSVDataConverter getCsvDataConverter()
	{
		return new CSVDataConverter() {

			@Override
			public String[] getFieldNames()
			{
				// The column order here is the order convert writes in: name, then pages, jobs,
				// cost and sheets for period one, then the same four for period two.
				return new String[] { "group", "period-1-total-pages", "period-1-total-jobs", "period-1-total-cost", "period-1-total-sheets", "period-2-total-pages", "period-2-total-jobs", "period-2-total-cost", "period-2-total-sheets" };
			}

			@Override
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException
			{
				// The data must be the list of GroupDataForTwoPeriods built by getData or
				// combineData; the cast is unchecked.
				for (Iterator<GroupDataForTwoPeriods> rows = ((List<GroupDataForTwoPeriods>) data).iterator(); rows.hasNext();)
				{
					GroupDataForTwoPeriods gData = rows.next();

					// The group name goes through helper.groupName, while the counts and costs use
					// the writer's typed methods.
					w.write(helper.groupName(gData.getGroupName()));
					w.writeInteger(gData.getTotalPagesPeriod1());
					w.writeInteger(gData.getTotalJobsPeriod1());
					w.writeCost(gData.getTotalCostPeriod1());
					w.writeInteger(gData.getTotalSheetsPeriod1());
					w.writeInteger(gData.getTotalPagesPeriod2());
					w.writeInteger(gData.getTotalJobsPeriod2());
					w.writeCost(gData.getTotalCostPeriod2());
					w.writeInteger(gData.getTotalSheetsPeriod2());

					// Ends the record after its nine fields, so each group becomes exactly one CSV
					// line.
					w.newRecord();
				}
			}
		};
	}

	public boolean isCentralReportsCapable()
	{
		return true;
	}

	/**
	 * Holds one group's cost, pages, jobs and sheets for each of the two periods. Being a
	 * non-static inner class, every instance is bound to an enclosing report-definition instance.
	 * equals and hashCode both use all nine fields.
	 */
	public class GroupDataForTwoPeriods
	{
		private String _groupName;
		private double _totalCostPeriod1;
		private int _totalPagesPeriod1;
		private int _totalJobsPeriod1;
		private int _totalSheetsPeriod1;
		private double _totalCostPeriod2;
		private int _totalPagesPeriod2;
		private int _totalJobsPeriod2;
		private int _totalSheetsPeriod2;

		public GroupDataForTwoPeriods()
		{
		}

		public double getTotalCostPeriod1()
		{
			return _totalCostPeriod1;
		}

		public void setTotalCostPeriod1(double totalCostPeriod1)
		{
			_totalCostPeriod1 = totalCostPeriod1;
		}

		public int getTotalPagesPeriod1()
		{
			return _totalPagesPeriod1;
		}

		public void setTotalPagesPeriod1(int totalPagesPeriod1)
		{
			_totalPagesPeriod1 = totalPagesPeriod1;
		}

		public int getTotalJobsPeriod1()
		{
			return _totalJobsPeriod1;
		}

		public void setTotalJobsPeriod1(int totalJobsPeriod1)
		{
			_totalJobsPeriod1 = totalJobsPeriod1;
		}

		public int getTotalSheetsPeriod1()
		{
			return _totalSheetsPeriod1;
		}

		public void setTotalSheetsPeriod1(int totalSheetsPeriod1)
		{
			_totalSheetsPeriod1 = totalSheetsPeriod1;
		}

		public double getTotalCostPeriod2()
		{
			return _totalCostPeriod2;
		}

		public void setTotalCostPeriod2(double totalCostPeriod2)
		{
			_totalCostPeriod2 = totalCostPeriod2;
		}

		public int getTotalPagesPeriod2()
		{
			return _totalPagesPeriod2;
		}

		public void setTotalPagesPeriod2(int totalPagesPeriod2)
		{
			_totalPagesPeriod2 = totalPagesPeriod2;
		}

		public int getTotalJobsPeriod2()
		{
			return _totalJobsPeriod2;
		}

		public void setTotalJobsPeriod2(int totalJobsPeriod2)
		{
			_totalJobsPeriod2 = totalJobsPeriod2;
		}

		public int getTotalSheetsPeriod2()
		{
			return _totalSheetsPeriod2;
		}

		public void setTotalSheetsPeriod2(int totalSheetsPeriod2)
		{
			_totalSheetsPeriod2 = totalSheetsPeriod2;
		}

		public void setGroupName(String groupName)
		{
			_groupName = groupName;
		}

		public String getGroupName()
		{
			return _groupName;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof GroupDataForTwoPeriods)
			{
				final GroupDataForTwoPeriods rhs = (GroupDataForTwoPeriods) obj;
				return new EqualsBuilder()
						.append(_groupName, rhs._groupName)
						.append(_totalCostPeriod1, rhs._totalCostPeriod1)
						.append(_totalPagesPeriod1, rhs._totalPagesPeriod1)
						.append(_totalJobsPeriod1, rhs._totalJobsPeriod1)
						.append(_totalSheetsPeriod1, rhs._totalSheetsPeriod1)
						.append(_totalCostPeriod2, rhs._totalCostPeriod2)
						.append(_totalPagesPeriod2, rhs._totalPagesPeriod2)
						.append(_totalJobsPeriod2, rhs._totalJobsPeriod2)
						.append(_totalSheetsPeriod2, rhs._totalSheetsPeriod2)
						.isEquals();
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
					.append(_groupName)
					.append(_totalCostPeriod1)
					.append(_totalPagesPeriod1)
					.append(_totalJobsPeriod1)
					.append(_totalSheetsPeriod1)
					.append(_totalCostPeriod2)
					.append(_totalPagesPeriod2)
					.append(_totalJobsPeriod2)
					.append(_totalSheetsPeriod2)
					.toHashCode();
		}

	}

}
