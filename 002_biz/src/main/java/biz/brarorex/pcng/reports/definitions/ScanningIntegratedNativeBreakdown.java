/*
 * Builds the report that splits scanning between integrated and native use. The data provider
 * loads scan usage logs for the filter and date range and sums pages and jobs for each kind
 * through PrinterUsageLogUtils. It wraps the four sums in a ScanningStatistics, which works out
 * the totals and the integrated percentages as soon as it is built. The CSV converter casts the
 * provider's result back to ScanningStatistics and writes one row of values in the same order as
 * getFieldNames, so both converter methods depend on that type and that order.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrinterUsageLog;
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
import biz.brarorex.pcng.service.util.PrinterUsageLogUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scanning integrated / native breakdown report
 */
public class ScanningIntegratedNativeBreakdown extends BaseReportDefinition {
    private static final Logger logger = LoggerFactory.getLogger(ScanningIntegratedNativeBreakdown.class);

    @Override
    public ReportID getReportID() {
        return ReportID.SCANNING_INTEGRATED_NATIVE_BREAKDOWN;
    }

    @Override
    public String getJasperTemplateName() {
        return "scanning_integrated_native_breakdown";
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams dataParams) {
                PrinterUsageLogFilter filter = getPrintLogFilter(dataParams);
                setMaxDateAsNowIfRequired(filter);

                final List<PrinterUsageLog> data =
                    getUsageLogManager().getScanUsageLogsByFilter(filter, dataParams.getSortCol(),
                        dataParams.getSortDescending(), -1, dataParams.getMaxRows());

                // The null check only shapes this log message; data is handed on unchanged to the
                // summing helpers below.
                logger.debug("Loaded data from {} to {}, found {} entries", filter.getMinDate(), filter.getMaxDate(),
                    data == null ? "NULL" : data.size());

                // Each of the four totals comes from its own call over the same log list, and all
                // of them are ints.
                int totalNativePages = PrinterUsageLogUtils.getTotalNativeScanPages(data);
                int totalIntegratedPages = PrinterUsageLogUtils.getTotalIntegratedScanJobPages(data);
                int totalNativeJobs = PrinterUsageLogUtils.getTotalNativeScanJobCount(data);
                int totalIntegratedJobs = PrinterUsageLogUtils.getTotalIntegratedScanJobCount(data);

                logger.debug("Total native pages: {}, integrated pages: {}, native jobs: {}, integrated jobs: {}",
                    totalNativePages, totalIntegratedPages, totalNativeJobs, totalIntegratedJobs);

                // The constructor takes native pages, native jobs, integrated pages, integrated
                // jobs, which differs from the order the sums are computed above; because all four
                // are ints, a swapped argument would compile and silently mix the figures.
                return new ScanningStatistics(totalNativePages, totalNativeJobs, totalIntegratedPages, totalIntegratedJobs);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // This cast holds only while getData returns a ScanningStatistics.
                final ScanningStatistics stats = (ScanningStatistics) data;
                // Values go out integrated first, then native, then totals, then percentages,
                // matching getFieldNames position by position; reordering one list without the
                // other mislabels the columns.
                w.write(stats.getNumIntegratedPages());
                w.write(stats.getNumIntegratedJobs());
                w.write(stats.getNumNativePages());
                w.write(stats.getNumNativeJobs());
                w.write(stats.getNumTotalPages());
                w.write(stats.getNumTotalJobs());
                // Percentages are rounded to two decimals and are 0 when the matching total is
                // zero.
                w.write(helper.formatDouble(stats.getPercentIntegratedPages(), 2));
                w.write(helper.formatDouble(stats.getPercentIntegratedJobs(), 2));
            }

            @Override
            public String[] getFieldNames() {
                return new String[]{
                    "total-integrated-pages",
                    "total-integrated-jobs",
                    "total-native-pages",
                    "total-native-jobs",
                    "total-scanned-pages",
                    "total-scan-jobs",
                    "percent-integrated-pages",
                    "percent-integrated-jobs"
                };
            }
        };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
            new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
            ParamDefinition.newFromDate(),
            ParamDefinition.newToDate()
        };
    }

    /**
     * Object type to handle calculating and storing scanning statistics data
     */
    public static class ScanningStatistics {
        /**
         * The four inputs are final; the totals and percentages below are set only by
         * initTotalsAndPercentages, which runs once from the constructor.
         */
        private final int numNativePages;
        private final int numNativeJobs;
        private final int numIntegratedPages;
        private final int numIntegratedJobs;
        private int numTotalPages;
        private int numTotalJobs;
        /**
         * These keep Java's default 0.0 when there are no pages or jobs, because the guarded
         * blocks below then skip the assignment.
         */
        private double percentIntegratedPages;
        private double percentIntegratedJobs;

        /**
         * Constructor accepting total jobs and pages data for native and integrated scanning sources
         *
         * @param numNativePages total number of pages scanned using native scanning
         * @param numNativeJobs total number of jobs scanned using native scanning
         * @param numIntegratedPages total number of pages scanned using integrated scanning
         * @param numIntegratedJobs total number of jobs scanned using integrated scanning
         */
        public ScanningStatistics(int numNativePages, int numNativeJobs, int numIntegratedPages, int numIntegratedJobs) {
            this.numNativePages = numNativePages;
            this.numNativeJobs = numNativeJobs;
            this.numIntegratedPages = numIntegratedPages;
            this.numIntegratedJobs = numIntegratedJobs;

            // Since we have the data to support a quick calculation, set up the derivative data now
            initTotalsAndPercentages();
        }

        /**
         * Initialize derivative data points such as totals and percentages, based on the
         * initial entry data set
         */
        private void initTotalsAndPercentages() {
            this.numTotalPages = (numNativePages + numIntegratedPages);
            this.numTotalJobs = (numNativeJobs + numIntegratedJobs);
            // This guard avoids dividing by zero when nothing was scanned. For example, 30
            // integrated and 90 native pages give 30 / 120 * 100 = 25.0.
            if ((numIntegratedPages + numNativePages) > 0) {
                // Casting the denominator to double keeps the division from truncating; integer
                // division would make any share below the whole equal 0.
                this.percentIntegratedPages =
                    (numIntegratedPages / (double) (numIntegratedPages + numNativePages)) * 100.0;
            }

            // This follows the same rule for jobs. For example, 1 integrated and 3 native jobs
            // give 1 / 4 * 100 = 25.0.
            if ((numIntegratedJobs + numNativeJobs) > 0) {
                this.percentIntegratedJobs =
                    (numIntegratedJobs / (double) (numIntegratedJobs + numNativeJobs)) * 100.0;
            }
        }

        public int getNumNativePages() {
            return numNativePages;
        }

        public int getNumNativeJobs() {
            return numNativeJobs;
        }

        public int getNumIntegratedPages() {
            return numIntegratedPages;
        }

        public int getNumIntegratedJobs() {
            return numIntegratedJobs;
        }

        public int getNumTotalPages() {
            return numTotalPages;
        }

        public int getNumTotalJobs() {
            return numTotalJobs;
        }

        /**
         * The value is on a 0 to 100 scale, not a 0 to 1 fraction, since it is multiplied by 100
         * above.
         */
        public double getPercentIntegratedPages() {
            return percentIntegratedPages;
        }

        public double getPercentIntegratedJobs() {
            return percentIntegratedJobs;
        }
    }
}
