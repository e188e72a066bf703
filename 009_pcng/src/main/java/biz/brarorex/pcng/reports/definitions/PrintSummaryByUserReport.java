/*
 * Builds the per-user print summary report. It declares the report's parameters and template,
 * fetches per-user summary rows from the usage log manager, and merges row lists from several
 * sources into one row per user. It then writes each row as a CSV record. Each row is an Object
 * array whose positions follow the Column enum order, and the hard-coded indexes in convert rely
 * on that order.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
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
import java.util.List;

public class PrintSummaryByUserReport extends BaseReportDefinition {

	public ReportID getReportID() {
		return ReportID.PRINT_SUMMARY_BY_USER;
	}

	public String getJasperTemplateName() {
		return "print_user_summary";
	}

	/**
	 * Parameters are a date range, a PrinterUsageLogFilter, and user, group, department, office,
	 * account-type, job-type, server, printer and printer-group criteria. The printer list is
	 * typed as ArrayList rather than String.
	 */
	public ParamDefinition[] getParamDefinitions() {
		return new ParamDefinition[] {
				ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
				new ParamDefinition("filter", PrinterUsageLogFilter.class, false),

				new ParamDefinition("user-name", String.class, true),
				new ParamDefinition("group-name", String.class, true),
				new ParamDefinition("department-list", String.class, true),
				new ParamDefinition("office-list", String.class, true),
				new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),

				new ParamDefinition("job-type", PrintJobType.class, true),

				new ParamDefinition("server-name", String.class, true),
				new ParamDefinition("printer-name", String.class, true),

				new ParamDefinition("printer-list", ArrayList.class, true),

				new ParamDefinition("printer-group", String.class, true),
				new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
		};
	}
	
	/**
	 * The ordinal order mirrors each row's array positions: userName 0, fullName 1,
	 * sumOfTotalPages 2, avgOfTotalPages 3, sumOfUsageCost 4, avgOfUsageCost 5, countOfLog 6,
	 * sumOfTotalSheets 7, sumOfTotalColorPages 8, department 9, office 10, cardNumber 11.
	 * Reordering it would break the fixed indexes in convert.
	 */
	enum Column {
		userName, fullName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalSheets, sumOfTotalColorPages, department, office, cardNumber
	}

	public DataProvider getDataProvider() {
		return new DataProvider() {
			public Object getData(DataParams params) {
				// Passes -1 as the start row, as the inline note says, so only the sort settings
				// and maxRows shape the result.
				return getUsageLogManager().getPrintUsageSummaryByUser(
						getPrintLogFilter(params),
						params.getSortCol(),
						params.getSortDescending(),
						-1, // no start
						params.getMaxRows()
				);
			}
			
			@Override
			public Object combineData(List<Object> results) {
				// Flattens the list of per-source results into a single stream of rows, using
				// castToList to view each result as a list of Object arrays.
				Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

				// Groups the rows by the lower-cased user name and sums pages, cost, job count,
				// sheets and color pages. It then rebuilds both averages from the merged sums and
				// counts instead of combining the per-source averages. For example, 10 pages over
				// 2 jobs and 20 pages over 3 jobs merge to 30 pages over 5 jobs, an average of 6.
				return applyAndTransform(groupAndAggregate(
						columnLowerCase(Column.userName),
						arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalSheets, Column.sumOfTotalColorPages)),
						arrayAvgs(
								new Column[]{ Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
								new Column[]{ Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog })
				).apply(resultLists);

			}
		};
	}

	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {

			@Override
			public String[] getFieldNames() {
				// The header order differs from the row order, and convert writes fields in this
				// header order, picking row indexes to match.
				return new String[] {
						"username",
						"full-name",
						"department",
						"office",
						"card-number",
						
						"color-pages",
						"grayscale-pages",
						"total-pages",
						"total-jobs",
						"avg-pages",

						"total-cost",
						"avg-cost"
				};
			}

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper)
                    throws IOException {
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]);   // username
                    w.write((String) row[1]);    // full-name
                    w.write((String) row[9]);    // department
                    w.write((String) row[10]);    // office
                    w.write((String) row[11]);    // cardNumber
                    w.write((Integer) row[8]);   // Color pages
                    // The grayscale value is derived from the color page count (index 8) and the
                    // total page count (index 2) by getGrayScalePagesForCSV.
                    w.writeInteger(getGrayScalePagesForCSV((Integer)row[8], (Integer)row[2])); // Gray scale pages
                    w.writeInteger((Integer) row[2]);   // total pages
                    w.writeInteger((Integer) row[6]);   // print jobs
                    // The page average is recomputed from total pages over job count rather than
                    // read from index 3. Because this is double division, zero jobs yields NaN or
                    // Infinity instead of an exception. For example, 30 pages over 5 jobs gives
                    // 6.0, formatted to one decimal place.
                    Double avgPages = ((Number) row[2]).doubleValue() / ((Number) row[6]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1)); // avg pages
                    
                    w.writeCost((Number) row[4]);       // total cost
                    // The cost average comes from index 5, which combineData rebuilt from summed
                    // cost over summed job count.
                    w.writeCost((Number) row[5]);       // avg cost
                    w.newRecord();
                }
            }
		};
	}

    /**
     * Unlike the printer attributes and configuration reports in this package, this report answers
     * true.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }
}
