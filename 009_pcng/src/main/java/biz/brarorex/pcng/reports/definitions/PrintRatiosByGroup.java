/*
 * Defines a report of print page ratios per user group. getData fetches one row per group holding
 * the group name and its total and color page sums. combineData merges rows from several sources
 * by group name, ignoring case. convert writes each group's share of all pages plus its color and
 * grayscale ratios. Rows are read positionally through the Column enum's ordinals.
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintRatiosByGroup extends BaseReportDefinition {
    /**
     * Ordinals are the row indexes: groupName 0, sumOfTotalPages 1, sumOfTotalColorPages 2.
     * Changing the constant order changes which slot each name reads.
     */
    enum Column {
        groupName,
        sumOfTotalPages,
        sumOfTotalColorPages,
    }
    
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_RATIOS_BY_GROUP;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_ratios";
    }

    /**
     * Returns true, and this class overrides combineData below.
     */
    public boolean isCentralReportsCapable() { return true; }
    
    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),                
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),        
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            @Override
            public String[] getFieldNames() {
                return new String[] {
                    "group",
                    "percent-pages",
                    "ratio-color-pages",
                    "ratio-grayscale-pages",
                };
            }           

           @Override
           public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Two iterators over one list: the first pass computes the total page count before
                // the second writes any shares.
                final Iterator<Object[]> rows1 = ((List<Object[]>)data).iterator();
                final Iterator<Object[]> rows2 = ((List<Object[]>)data).iterator();
                // Total pages across all groups. For example, groups with 30 and 70 pages give
                // 100, so the first group's share is computed from (30, 100). An empty list writes
                // no records.
                int totalPages = 0;

                while(rows1.hasNext()) {
                    final Object[] row = rows1.next();
                    totalPages += (Integer)row[Column.sumOfTotalPages.ordinal()];
                }   
                
                while(rows2.hasNext()) {
                    final Object[] row = rows2.next();
                    // The group name goes first, matching the "group" heading.
                    w.write((String)row[Column.groupName.ordinal()]);
                    w.write(helper.formatPercentage((Integer)row[Column.sumOfTotalPages.ordinal()], totalPages));                    
                    // Color pages over that group's own page total, not over the overall total.
                    // The grayscale helper receives the same pair.
                    w.write(helper.formatPercentage((Integer)row[Column.sumOfTotalColorPages.ordinal()], 
                            (Integer)row[Column.sumOfTotalPages.ordinal()]));
                    w.write(helper.formatGrayScalePagesPercentage((Integer)row[Column.sumOfTotalColorPages.ordinal()], 
                            (Integer)row[Column.sumOfTotalPages.ordinal()]));                                                                       
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {

                // Uses the general filter builder, not the shared-account one used by the account
                // ratio report, so allocated-account-type applies here.
                return getUsageLogManager().getPrintUsageRatiosByGroup(getPrintLogFilter(params),
                                                                       params.getSortCol(), 
                                                                       params.getSortDescending(),
                                                                       -1,
                                                                       params.getMaxRows());
            }
            
            @Override
            public Object combineData(List<Object> results) {
                // Each source result is cast to a list, and Guava concatenates them lazily into
                // one iterable for grouping.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                
                // Rows whose group names differ only by case merge into one row with summed page
                // counts. For example, Staff with 10 pages and staff with 5 become one group with
                // 15.
                return groupAndAggregate(
                        columnLowerCase(Column.groupName),
                        arraySums(new Column[] {Column.sumOfTotalPages, Column.sumOfTotalColorPages})
                ).apply(resultLists);
            }
        };
    }
}
