/*
 * Builds a report that compares print totals per group across two date ranges. getData runs the
 * same group summary query twice on one filter object: first with the period-one bounds, then with
 * the period-two bounds. It merges both result sets into one GroupDataForTwoPeriods row per group,
 * zero-filling the period in which a group has no usage. combineData adds up rows with the same
 * group name when several result lists are joined, and the CSV converter writes each row as nine
 * fields. The filter is reused between the two queries, so each period's dates must be applied
 * just before its own query.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PrintSummaryByGroupPeriodComparison extends BaseReportDefinition {

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_GROUP_PERIOD_COMPARISON;
  }

  @Override
  public String getJasperTemplateName() {
    return "print_group_summary_period_comparison";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {

    // The four period dates carry no trailing flags, unlike the filter params below them.
    ParamDefinition[] paramDefs =
        new ParamDefinition[] {
          new ParamDefinition("period-1-from-date", Date.class),
          new ParamDefinition("period-1-to-date", Date.class),
          new ParamDefinition("period-2-from-date", Date.class),
          new ParamDefinition("period-2-to-date", Date.class),
          // Filter params
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("group-name", String.class, true),
          new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
          new ParamDefinition("job-type", PrintJobType.class, true),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };

    // The array is passed through appendCustomPrinterFieldPrams, and its result is what callers
    // see.
    return appendCustomPrinterFieldPrams(paramDefs);
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        // This one filter instance serves both queries below; only its min and max dates are
        // changed between them.
        PrinterUsageLogFilter f = getPrintLogFilter(params);

        if (params.paramExists("period-1-from-date")) {
          f.setMinDate(params.getParamPeriodOneFromDate());
        }

        if (params.paramExists("period-1-to-date")) {
          // Moving the upper bound to the last second of the chosen day makes the to-date
          // inclusive, so jobs printed late on that day still count.
          f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
        }

        // Sort column, direction and maxRows are applied to each period's query separately, so the
        // merged list can hold up to twice maxRows groups before the final sort.
        List<Object[]> groupDataPeriod1 =
            getUsageLogManager()
                .getPrintUsageSummaryByGroup(
                    f,
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());

        List<GroupDataForTwoPeriods> groupData = new ArrayList<GroupDataForTwoPeriods>();

        // Each query row is read by position: [0] group name, [1] cost, [2] pages, [3] jobs and
        // [6] sheets.
        for (Object[] rowPeriod1 : groupDataPeriod1) {
          GroupDataForTwoPeriods groupDataRow = new GroupDataForTwoPeriods();

          groupDataRow.setGroupName((String) rowPeriod1[0]);
          groupDataRow.setTotalPagesPeriod1((Long) rowPeriod1[2]);
          groupDataRow.setTotalCostPeriod1((Double) rowPeriod1[1]);
          groupDataRow.setTotalJobsPeriod1((Long) rowPeriod1[3]);
          groupDataRow.setTotalSheetsPeriod1((Long) rowPeriod1[6]);

          // The Number fields start out null, so period two is zeroed here. Otherwise groups that
          // only appear in period one would reach combineData's longValue() calls and the CSV
          // writer with nulls.
          groupDataRow.setTotalPagesPeriod2(0L);
          groupDataRow.setTotalCostPeriod2(0D);
          groupDataRow.setTotalJobsPeriod2(0L);
          groupDataRow.setTotalSheetsPeriod2(0L);

          groupData.add(groupDataRow);
        }

        // If a period-two date param is absent, the filter keeps the period-one bound set above
        // for that side of the range.
        if (params.paramExists("period-2-from-date")) {
          f.setMinDate(params.getParamPeriodTwoFromDate());
        }

        if (params.paramExists("period-2-to-date")) {
          f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
        }

        List<Object[]> groupDataPeriod2 =
            getUsageLogManager()
                .getPrintUsageSummaryByGroup(
                    f,
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());

        // Each period-two group is matched case-insensitively against the period-one rows. For
        // example, "staff" fills the period-two totals of an existing "Staff" row, which keeps its
        // period-one spelling.
        for (Object[] rowPeriod2 : groupDataPeriod2) {
          GroupDataForTwoPeriods dataRow =
              getExistingGroupRow(groupData, (String) (rowPeriod2[0]));

          if (dataRow != null) {
            dataRow.setTotalPagesPeriod2((Long) rowPeriod2[2]);
            dataRow.setTotalCostPeriod2((Double) rowPeriod2[1]);
            dataRow.setTotalJobsPeriod2((Long) rowPeriod2[3]);
            dataRow.setTotalSheetsPeriod2((Long) rowPeriod2[6]);
          } else {
            // add new row plus zeros for period 1, as its not from period 1
            GroupDataForTwoPeriods newGroupDataRow = new GroupDataForTwoPeriods();

            // A group with no period-one usage gets its own row. Zeroing period one here is needed
            // for the same null-safety reason as the period-two zeroing above.
            newGroupDataRow.setGroupName((String) rowPeriod2[0]);
            newGroupDataRow.setTotalPagesPeriod2((Long) rowPeriod2[2]);
            newGroupDataRow.setTotalCostPeriod2((Double) rowPeriod2[1]);
            newGroupDataRow.setTotalJobsPeriod2((Long) rowPeriod2[3]);
            newGroupDataRow.setTotalSheetsPeriod2((Long) rowPeriod2[6]);

            newGroupDataRow.setTotalPagesPeriod1(0L);
            newGroupDataRow.setTotalCostPeriod1(0D);
            newGroupDataRow.setTotalJobsPeriod1(0L);
            newGroupDataRow.setTotalSheetsPeriod1(0L);

            groupData.add(newGroupDataRow);
          }
        }

        // The final order is always by group name, ignoring case, whatever sort column was passed
        // to the queries. For example, Guests, Staff, Students.
        groupData.sort(
            (GroupDataForTwoPeriods group1, GroupDataForTwoPeriods group2) ->
                group1.getGroupName().compareToIgnoreCase(group2.getGroupName()));

        return groupData;
      }

      // Linear scan that returns the first row whose name equals groupName ignoring case, or null
      // when none does. Each lookup walks the whole list, so the merge grows with the product of
      // the two row counts.
      private GroupDataForTwoPeriods getExistingGroupRow(
          List<GroupDataForTwoPeriods> groupData, String groupName) {

        for (GroupDataForTwoPeriods groupDataRow : groupData) {
          if (groupName.equalsIgnoreCase(groupDataRow.getGroupName())) {
            return groupDataRow;
          }
        }

        return null;
      }

      @Override
      public Object combineData(List<Object> results) {
        // Each element of results is cast to a list of GroupDataForTwoPeriods, as returned by
        // getData, and the lists are chained into one iterable.
        Iterable<GroupDataForTwoPeriods> resultLists =
            Iterables.concat(results.stream().map(o -> (List<GroupDataForTwoPeriods>) o).collect(Collectors.toList()));

        // Rows are keyed by the exact group name string and merged pairwise by summing all eight
        // totals. For example, two lists that each hold "Staff" with 10 pages in period one and 4
        // in period two combine to 20 and 8.
        return groupAndAggregate(
                (Function<GroupDataForTwoPeriods, String>) it -> it.getGroupName(),
                (GroupDataForTwoPeriods o1, GroupDataForTwoPeriods o2) -> {
                  // The merged row takes o1's name; both inputs share that key, so the choice only
                  // matters for identity.
                  GroupDataForTwoPeriods r = new GroupDataForTwoPeriods();
                  r.setGroupName(o1.getGroupName());
                  r.setTotalPagesPeriod1(o1.getTotalPagesPeriod1().longValue() + o2.getTotalPagesPeriod1().longValue());
                  r.setTotalCostPeriod1(o1.getTotalCostPeriod1() + o2.getTotalCostPeriod1());
                  r.setTotalJobsPeriod1(o1.getTotalJobsPeriod1().longValue() + o2.getTotalJobsPeriod1().longValue());
                  r.setTotalSheetsPeriod1(o1.getTotalSheetsPeriod1().longValue() + o2.getTotalSheetsPeriod1().longValue());
                  r.setTotalPagesPeriod2(o1.getTotalPagesPeriod2().longValue() + o2.getTotalPagesPeriod2().longValue());
                  r.setTotalCostPeriod2(o1.getTotalCostPeriod2() + o2.getTotalCostPeriod2());
                  r.setTotalJobsPeriod2(o1.getTotalJobsPeriod2().longValue() + o2.getTotalJobsPeriod2().longValue());
                  r.setTotalSheetsPeriod2(o1.getTotalSheetsPeriod2().longValue() + o2.getTotalSheetsPeriod2().longValue());
                  return r;
                })
            .apply(resultLists);
      }
    };
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new CSVDataConverter() {
      @Override
      public String[] getFieldNames() {
        // These headers follow the write order in convert: pages, jobs, cost, sheets for each
        // period. The getter order differs, so both places must change together.
        return new String[] {
          "group",
          "period-1-total-pages",
          "period-1-total-jobs",
          "period-1-total-cost",
          "period-1-total-sheets",
          "period-2-total-pages",
          "period-2-total-jobs",
          "period-2-total-cost",
          "period-2-total-sheets"
        };
      }

      @Override
      public void convert(Object obj, FieldWriter w, ReportHelper helper) throws IOException {
        List<GroupDataForTwoPeriods> data = (List<GroupDataForTwoPeriods>) obj;

        for (GroupDataForTwoPeriods gData : data) {
          // The group name goes through helper.groupName rather than being written raw.
          w.write(helper.groupName(gData.getGroupName()));
          w.writeInteger(gData.getTotalPagesPeriod1());
          w.writeInteger(gData.getTotalJobsPeriod1());
          w.writeCost(gData.getTotalCostPeriod1());
          w.writeInteger(gData.getTotalSheetsPeriod1());
          w.writeInteger(gData.getTotalPagesPeriod2());
          w.writeInteger(gData.getTotalJobsPeriod2());
          w.writeCost(gData.getTotalCostPeriod2());
          w.writeInteger(gData.getTotalSheetsPeriod2());

          w.newRecord();
        }
      }
    };
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }

  /**
   * One output row: a group name plus pages, jobs, sheets and cost for each of the two periods.
   * Cost is a primitive double that defaults to 0, while the counts are Number objects that stay
   * null until they are set.
   */
  public static class GroupDataForTwoPeriods {
    private String _groupName;

    private double _totalCostPeriod1;
    private Number _totalPagesPeriod1;
    private Number _totalJobsPeriod1;
    private Number _totalSheetsPeriod1;

    private double _totalCostPeriod2;
    private Number _totalPagesPeriod2;
    private Number _totalJobsPeriod2;
    private Number _totalSheetsPeriod2;

    public double getTotalCostPeriod1() {
      return _totalCostPeriod1;
    }

    public void setTotalCostPeriod1(double totalCostPeriod1) {
      this._totalCostPeriod1 = totalCostPeriod1;
    }

    public Number getTotalPagesPeriod1() {
      return _totalPagesPeriod1;
    }

    public void setTotalPagesPeriod1(Number totalPagesPeriod1) {
      this._totalPagesPeriod1 = totalPagesPeriod1;
    }

    public Number getTotalJobsPeriod1() {
      return _totalJobsPeriod1;
    }

    public void setTotalJobsPeriod1(Number totalJobsPeriod1) {
      this._totalJobsPeriod1 = totalJobsPeriod1;
    }

    public Number getTotalSheetsPeriod1() {
      return _totalSheetsPeriod1;
    }

    public void setTotalSheetsPeriod1(Number totalSheetsPeriod1) {
      this._totalSheetsPeriod1 = totalSheetsPeriod1;
    }

    public double getTotalCostPeriod2() {
      return _totalCostPeriod2;
    }

    public void setTotalCostPeriod2(double totalCostPeriod2) {
      this._totalCostPeriod2 = totalCostPeriod2;
    }

    public Number getTotalPagesPeriod2() {
      return _totalPagesPeriod2;
    }

    public void setTotalPagesPeriod2(Number totalPagesPeriod2) {
      this._totalPagesPeriod2 = totalPagesPeriod2;
    }

    public Number getTotalJobsPeriod2() {
      return _totalJobsPeriod2;
    }

    public void setTotalJobsPeriod2(Number totalJobsPeriod2) {
      this._totalJobsPeriod2 = totalJobsPeriod2;
    }

    public Number getTotalSheetsPeriod2() {
      return _totalSheetsPeriod2;
    }

    public void setTotalSheetsPeriod2(Number totalSheetsPeriod2) {
      this._totalSheetsPeriod2 = totalSheetsPeriod2;
    }

    public void setGroupName(String groupName) {
      this._groupName = groupName;
    }

    public String getGroupName() {
      return _groupName;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof GroupDataForTwoPeriods) {
        GroupDataForTwoPeriods rhs = (GroupDataForTwoPeriods) obj;
        // Compares all nine fields through EqualsBuilder, so Number fields are matched with
        // equals. A Long and an Integer holding the same value therefore do not count as equal.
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
    public int hashCode() {
      // Hashes the same nine fields that equals compares, so equal rows always produce equal hash
      // codes.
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
