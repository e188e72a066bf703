/*
 * Builds a report of print usage per group and user, with page, job and cost totals and per-job
 * averages, for CSV export or a named Jasper template. getData loads rows from the usage log
 * manager, using a filter built from the request parameters. combineData merges several row lists
 * by regrouping on group and user, summing the totals and then recomputing the averages. The CSV
 * converter reads each row by fixed index, so the Column order and the indexes in convert must
 * match.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PrintSummaryByGroupByUser extends BaseReportDefinition {
	
	public  PrintSummaryByGroupByUser() { }

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {
			
			@Override
			public String[] getFieldNames() {
				// There are twelve headers for the twelve values convert writes per row.
				// Grayscale, simplex and average pages are computed while writing rather than read
				// from the row.
				return new String[]{ "group", "username", "full-name", "color-pages", "grayscale-pages", "duplex-pages", 
									 "simplex-pages", "total-pages", "total-jobs", "avg-pages", "total-cost", "avg-cost" };
			}

			@Override
			@SuppressWarnings("unchecked")
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				for (Object[] row : (List<Object[]>) data ) {
					// { groupName, userName, fullName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLogs, sumOfTotalColorPages, sumOfTotalDuplexPages }
			        w.write(helper.groupName((String)row[0]));
			        w.write((String)row[1]);
			        w.write((String)row[2]);
			        w.writeInteger((Long)row[8]);
			        // Grayscale pages come from color pages (row[8]) and total pages (row[3]), and
			        // simplex pages two lines down come in the same way from duplex pages (row[9])
			        // and the total.
			        w.writeInteger(getGrayScalePagesForCSV((Long)row[8], (Long)row[3]));
			        w.writeInteger((Long)row[9]);
			        w.writeInteger(getSimplexPagesForCSV((Long)row[9], (Long)row[3]));
			        w.writeInteger((Long)row[3]);
			        w.writeInteger((Long)row[7]);
			        // Average pages is recomputed as total pages over job count instead of being
			        // read from row[4]. For example, 25 pages over 4 jobs gives 6.25 before
			        // formatting. A job count of 0 gives NaN or Infinity from this double
			        // division.
			        Double avgPages = ((Number)row[3]).doubleValue() / ((Number)row[7]).doubleValue(); 
					w.write(helper.formatDouble(avgPages, 1));
					w.writeCost((Number)row[5]);
					// Average cost is written as supplied in row[6]; unlike average pages, it is
					// not recomputed here.
					w.writeCost((Number)row[6]);
			        w.newRecord();
				}
			}
		};
	}
	
	
	/**
	 * The ordinals match the row indexes read in convert: 3 is sumOfTotalPages, 7 countOfLog, 8
	 * sumOfTotalColorPages and 9 sumOfTotalDuplexPages.
	 */
	enum Column {groupName, userName, fullName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, 
				sumOfTotalColorPages, sumOfTotalDuplexPages }
	
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Sorting and the row cap come from params, and the -1 argument is passed through
                // unchanged.
                return getUsageLogManager()
					           .getPrintUsageSummaryByGroupByUser(
					        		   getPrintLogFilter(params), 
					        		   params.getSortCol(), 
					        		   params.getSortDescending(), 
					        		   -1, 
					                   params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
			@Override
            public Object combineData(List<Object> results) {
            	// Line data is in same format as getData() results.
            	Iterable<Object[]> resultLists = Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));
            	
            	// { groupName, userName, fullName, { sumOfTotalPages, sumOfUsageCost, countOfLogs, sumOfTotalColorPages, sumOfTotalDuplexPages } }
        		return
    				applyAndTransform(
    						groupAndTransform(columnKey(Column.groupName),
    			        	groupAndAggregate(columnKey(Column.userName),
    							arraySums(
    									Column.sumOfTotalPages, 
    									Column.sumOfUsageCost, 
    									Column.countOfLog, 
    									Column.sumOfTotalColorPages, 
    									Column.sumOfTotalDuplexPages 
        				)))
         			,
    				arrayAvgs(
    						new Column[] {	Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog } ,
    						new Column[] {	Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }
     				))
        			.apply(resultLists);
            }
        };
        
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_user";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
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
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER;
    }

    @Override
    public boolean isCentralReportsCapable() {
    	return true;
    }


}
