/*
 * Builds a report of print usage totals per group, printer, paper size and duplex flag, which can
 * be exported as CSV or rendered through a named Jasper template. getData loads summary rows from
 * the usage log manager, using a filter built from the request parameters. combineData merges
 * several such row lists by regrouping them on the same four keys and re-summing the totals. The
 * CSV converter then reads each row by fixed index, so the row layout, the order of the Column
 * constants and the indexes in convert must stay in step.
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

public class PrintSummaryByGroupByPrinterByJobType extends BaseReportDefinition {
	
	public  PrintSummaryByGroupByPrinterByJobType () { }

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {
			
			@Override
			public String[] getFieldNames() {
				// Header order differs from row order: color, grayscale and total pages come
				// before jobs and cost, so convert writes row[7] before row[4] and row[6] before
				// row[5].
				return new String[]{ "group", "printer-name", "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost" };
			}

			@Override
			@SuppressWarnings("unchecked")
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				// The page and job cells are cast to Long, so a row holding any other numeric type
				// throws ClassCastException and stops the export at that row.
				for (Object[] row : (List<Object[]>) data ) {
					// { groupName, displayName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLogs, sumOfTotalColorPages }
			        w.write(helper.groupName((String)row[0]));
			        w.write((String)row[1]);
			        w.write(((PaperSizeEnum)row[2]).getName());
			        w.write((Boolean)row[3]);
			        w.writeInteger((Long)row[7]);
			        // Grayscale pages are not a row column; this value is derived from color pages
			        // (row[7]) and total pages (row[4]) by the inherited helper.
			        w.writeInteger(getGrayScalePagesForCSV((Long)row[7], (Long)row[4]));
			        w.writeInteger((Long)row[4]);
			        w.writeInteger((Long)row[6]);
					// Cost is cast only to Number, so it accepts whatever numeric type the query
					// returns.
					w.writeCost((Number)row[5]);
			        w.newRecord();
				}
			}
		};
	}


	/**
	 * The constant order mirrors the row layout, so each ordinal is the row index that convert
	 * reads: ordinal 4 is sumOfTotalPages, 6 countOfLog and 7 sumOfTotalColorPages.
	 */
	enum Column {groupName, displayName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages }
	
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Sorting and the row cap come from params, and the -1 argument is passed through
                // unchanged.
                return getUsageLogManager()
                		.getPrintUsageSummaryByGroupByPrinterByJobType(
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
            	
            	// { groupName, displayName, paperSize, duplex, { sumOfTotalPages, sumOfUsageCost, countOfLogs, sumOfTotalColorPages } }
        		return
    				groupAndTransform(columnKey(Column.groupName),
	        		groupAndTransform(columnKey(Column.displayName),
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
        return "print_group_summary_by_printer_by_job_type";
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

			    new ParamDefinition("show-filters-in-header", Boolean.class, true,  true, true),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
    	return true;
    }

}
