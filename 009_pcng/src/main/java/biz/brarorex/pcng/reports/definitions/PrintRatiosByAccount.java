/*
 * Defines a report of print page ratios per shared account, broken down by parent and sub account.
 * getData fetches aggregated rows whose positions are named by the Column enum. When results come
 * from several sources, combineData merges them before the CSV converter runs. convert makes two
 * passes over the same list. The first sums a page column across all rows to get the total, and
 * the second writes one record per row with that row's share of the total and its color and
 * grayscale ratios.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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

public class PrintRatiosByAccount extends BaseReportDefinition {
     /**
      * Constant order matches the positions in each result row, so ordinal() is the array index:
      * parentName 0, subName 1, parentPin 2, subPin 3, sumOfTotalPages 4, sumOfTotalColorPages 5.
      * Reordering constants changes which slot each name reads.
      */
     enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        sumOfTotalPages,
        sumOfTotalColorPages
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_RATIOS_BY_ACCOUNT;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_ratios";
    }

    /**
     * Returns true, and this class overrides combineData to merge results from several sources.
     */
    public boolean isCentralReportsCapable() { return true; }
    
    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),                
                new ParamDefinition("include-user-accounts", Boolean.class, false),                
                new ParamDefinition("account-name", String.class, true),
                new ParamDefinition("full-account-code", String.class, true),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),  
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("invoiced", InvoicedEnum.class, true),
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
                    "shared-account-parent-name",
                    "shared-account-parent-code",
                    "shared-account-sub-name",
                    "shared-account-sub-code",
                    "percent-pages",
                    "ratio-color-pages",
                    "ratio-grayscale-pages"
                };
            }           

           @Override
           public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Two iterators over the same list are needed because the total must be known
                // before any percentage row can be written.
                final Iterator<Object[]> rows1 = ((List<Object[]>)data).iterator();
                final Iterator<Object[]> rows2 = ((List<Object[]>)data).iterator();
                // The first pass sums index 5 of every row. An empty list leaves this at 0 and
                // writes no records.
                int totalPages = 0;

                while(rows1.hasNext()) {
                    final Object[] row = rows1.next();
                    totalPages += (Integer)row[5];
                }   
                
                while(rows2.hasNext()) {
                    final Object[] row = rows2.next();
                    w.write((String)row[Column.parentName.ordinal()]);
                    // When pins are hidden, empty strings are written instead, so each record
                    // keeps as many fields as the header has names.
                    w.write(helper.isPinVisible() ? (String)row[Column.parentPin.ordinal()] : "");
                    w.write((String)row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String)row[Column.subPin.ordinal()] : "");
                    // For a row holding 25 at index 5 when the summed total is 200,
                    // formatPercentage receives (25, 200).
                    w.write(helper.formatPercentage((Integer)row[5], totalPages));
                    // Index 4 over index 5 of the same row. The grayscale helper below receives
                    // the same pair.
                    w.write(helper.formatPercentage((Integer)row[4], 
                                                    (Integer)row[5]));
                    w.write(helper.formatGrayScalePagesPercentage((Integer)row[4], 
                                                                  (Integer)row[5]));                                                                       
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
                // Uses the shared-account filter builder, so the account name, code and
                // include-user-accounts parameters shape the query.
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);

                return getUsageLogManager().getPrintUsageRatiosByAccount(f,
                                                                         params.getSortCol(), 
                                                                         params.getSortDescending(),
                                                                         -1,
                                                                         params.getMaxRows());
            }
            
            @Override
            public Object combineData(List<Object> results) {
                // Each source result is cast to a list, and Guava concatenates them lazily into
                // one iterable so rows from every source are grouped together.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                
                // group by parent account, merging sub accounts by lower-cased name and summing their page counts
                return groupAndTransform(
                        columnKey(Column.parentName),
                        groupAndAggregate(
                                columnLowerCase(Column.subName),
                                arraySums(new Column[] {Column.sumOfTotalPages, Column.sumOfTotalColorPages})
                        )
                ).apply(resultLists);
            }
        };
    }
}
