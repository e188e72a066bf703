/*
 * Summarizes print usage per device and job type, with page counts, duplex/simplex split, cost and
 * device details. getData asks the usage log manager for a per-device job-type summary built from
 * the request's filter. combineData flattens several such result lists and merges them: first by
 * lower-cased device name, then by job type, summing four numeric columns. The Column enum
 * supplies the row positions that merging relies on, and convert reads the same positions when
 * writing CSV records.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintedEnum;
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JobTypeSummaryByDevice extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                return new String[] { 
                        "device", "job-type",  "color-pages", "grayscale-pages"
                      , "duplex-pages", "simplex-pages" , "total-pages", "total-cost"
                      , "physical-printer-id", "printer-type", "location"
                      };
            }

            // Row layout read here: [0] device name, [1] job type, [2] total pages, [3] cost, [4]
            // color pages, [7] physical printer id, [8] printer type, [9] location, [10] duplex
            // pages.
            public void convert(Object data, FieldWriter w, ReportHelper h)
                    throws IOException {

                @SuppressWarnings("unchecked")
                Iterator<Object[]> results = ((List<Object[]>) data).iterator();

                while (results.hasNext()) {
                    Object[] row = results.next();
                    w.write ((String) row[0]);
                    // The job type arrives as a PrintJobType object; its getName value is what
                    // goes into the CSV.
                    w.write (((PrintJobType) row[1]).getName());
                    w.writeInteger ((Number) row[4]);
                    // Grayscale pages are computed from color pages and total pages by the base
                    // helper.
                    w.writeInteger (getGrayScalePagesForCSV ((Number) row[4], (Number) row[2]));
                    w.writeInteger ((Number) row[10]);
                    // Simplex pages are likewise computed from duplex pages and total pages rather
                    // than read from the row.
                    w.writeInteger (getSimplexPagesForCSV ((Number) row[10], (Number) row[2]));
                    w.writeInteger ((Number) row[2]);
                    w.writeCost ((Number) row[3]);
                    w.write ((String) row[7]);
                    w.write ((String) row[8]);
                    w.write ((String) row[9]);
                    w.newRecord ();
                }
            }
        };
    }

    /**
     * Ordinals 0 to 10 line up with row indices 0 to 10 of each row. Reordering the constants
     * changes their ordinals.
     */
    enum Column {
        /**
         * Positions 5 and 6 are not read by convert or combineData in this class; they keep
         * physicalPrinterId through SumOfTotalDuplexPages at ordinals 7 to 10.
         */
        displayName, jobType, sumOfTotalPages, sumOfUsageCost, sumOfTotalColorPages, unused5, unused6,
        /**
         * SumOfTotalDuplexPages sits at ordinal 10, the index convert reads for duplex pages.
         */
        physicalPrinterId, printerType, location, SumOfTotalDuplexPages
    };

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                return getUsageLogManager().getJobTypeUsageSummaryByDevice(
                        getPrintLogFilter(params)
                      , params.getSortCol()
                      , params.getSortDescending()
                      , -1
                      , params.getMaxRows());
            }

            // Receives one result list per data source; castToList casts each element, and
            // Iterables.concat chains them into a single row sequence without copying.
            @SuppressWarnings("unchecked")
            public Object combineData(List<Object> results) {

                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are grouped by device name in lower case, so "Lab-1" and "lab-1" from two
                // sources fall into one device group. Within each device, rows with the same job
                // type are merged and their total pages, cost, color pages and duplex pages are
                // summed.
                return groupAndTransform(
                          columnLowerCase(Column.displayName)
                        , groupAndAggregate(
                                columnKey(Column.jobType)
                              , arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.sumOfTotalColorPages, Column.SumOfTotalDuplexPages)
                                )
                        ).apply(resultLists);
            }
        };
    }

    public String getJasperTemplateName() {
        return "job_type_device_summary";
    }

    /**
     * The printed parameter carries PrintedEnum.ANY and produced-output carries Boolean.TRUE in
     * their definitions.
     */
    public ParamDefinition[] getParamDefinitions() {
		return new ParamDefinition[] {
		        ParamDefinition.newFromDate()
                , ParamDefinition.newToDate()
                , new ParamDefinition("filter", PrinterUsageLogFilter.class, false)
                , new ParamDefinition("user-name", String.class, true)
                , new ParamDefinition("group-name", String.class, true)
                , new ParamDefinition("department-list", String.class, true)
                , new ParamDefinition("device-job-type", ArrayList.class, true)
                , new ParamDefinition("printer-group", String.class, true)                   
                , new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true)  
                , new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false)                
                , new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false)                
            };
	}

	public ReportID getReportID() {
		return ReportID.JOB_TYPE_SUMMARY_BY_DEVICE;
	}

	/**
	 * Returns true; combineData above is what merges rows gathered from more than one source.
	 */
	public boolean isCentralReportsCapable() {
	    return true;
	}

}
