/*
 * Builds a report of print usage totals per group, user, paper size and duplex flag, for CSV
 * export or a named Jasper template. getData loads rows from the usage log manager, using a filter
 * built from the request parameters. combineData merges several row lists by regrouping on those
 * four keys and re-summing the totals. The CSV converter reads each row by fixed index, so the
 * Column order and the indexes used in convert must stay aligned.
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PrintSummaryByGroupByUserByJobType extends BaseReportDefinition {

    public PrintSummaryByGroupByUserByJobType () { }

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {
			
			@Override
			public String[] getFieldNames() {
				// Header order differs from row order: color, grayscale and total pages come
				// before jobs and cost, so convert writes row[8] first and row[6] last.
				return new String[]{ "group", "username", "full-name", "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost" };
			}

			@Override
			@SuppressWarnings("unchecked")
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				// The page and job cells are cast to Long, so any other numeric type in those
				// cells throws ClassCastException partway through the output.
				for (Object[] row : (List<Object[]>) data ) {
					// { groupName, userName, fullName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLogs, sumOfTotalColorPages }
			        w.write(helper.groupName((String)row[0]));
			        w.write((String)row[1]);
			        w.write((String)row[2]);
			        w.write(((PaperSizeEnum)row[3]).getName());
			        w.write((Boolean)row[4]);
			        w.writeInteger((Long)row[8]);
			        // Grayscale pages are derived from color pages (row[8]) and total pages
			        // (row[5]) rather than stored in the row.
			        w.writeInteger(getGrayScalePagesForCSV((Long)row[8], (Long)row[5]));
			        w.writeInteger((Long)row[5]);
			        w.writeInteger((Long)row[7]);
					// Cost is cast only to Number, so any numeric type from the query is accepted.
					w.writeCost((Number)row[6]);
			        w.newRecord();
				}
			}
		};
	}
	

	/**
	 * The ordinals equal the row indexes read in convert: 3 is paperSize, 5 sumOfTotalPages, 7
	 * countOfLog and 8 sumOfTotalColorPages.
	 */
	enum Column {groupName, userName, fullName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages }
	
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Sorting and the row cap come from params, and the -1 argument is passed through
                // unchanged.
                return getUsageLogManager()
                			.getPrintUsageSummaryByGroupByUserByJobType(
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
            	
            	// { groupName, userName, fullName, paperSize, duplex, { sumOfTotalPages, sumOfUsageCost, countOfLogs, sumOfTotalColorPages } }
        		return
    				groupAndTransform(columnKey(Column.groupName),
	        		groupAndTransform(columnKey(Column.userName),
	        		groupAndTransform(columnKey(Column.paperSize),
	            	groupAndAggregate(columnKey(Column.duplex),
        				arraySums(
        						Column.sumOfTotalPages, 
        						Column.sumOfUsageCost, 
        						Column.countOfLog, 
        						Column.sumOfTotalColorPages 
        				)))))
        			.apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_user_by_job_type";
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
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
    	return true;
    }

}
