package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scanning Destination Breakdown report (by job count and page count)
 */
public class ScanningDestinationBreakdown extends BaseReportDefinition {
    private static final Logger logger = LoggerFactory.getLogger(ScanningDestinationBreakdown.class);

    @Override
    public ReportID getReportID() {
        return ReportID.SCANNING_DESTINATION_BREAKDOWN;
    }

    @Override
    public String getJasperTemplateName() {
        return "scanning_destination_breakdown";
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            protected Object getData(DataParams params) {
                // Builds the report rows: five category rows in a fixed order, then one row for
                // each scan action in ascending id order.
                PrinterUsageLogFilter filter = getPrintLogFilter(params);
                setMaxDateAsNowIfRequired(filter);

                final List<PrinterUsageLog> data =
                    getUsageLogManager().getScanUsageLogsByFilter(filter, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());

                // data may be null here. The log prints NULL rather than failing, but the summary
                // helpers below still receive the null list.
                logger.debug("Loaded data from {} to {}, found {} entries", filter.getMinDate(), filter.getMaxDate(),
                    data == null ? "NULL" : data.size());

                // Get summary data and build to final result: begin by gathering all email category
                // destinations..
                ScanDestinationSummary allEmailsSummary =
                    PrinterUsageLogUtils.getCategoryScanDestinationSummary(data, ScanActionTypeEnum.EMAIL_MY);
                // ..then all folder category destinations..
                ScanDestinationSummary allFolderSummary =
                    PrinterUsageLogUtils.getCategoryScanDestinationSummary(data, ScanActionTypeEnum.FOLDER_MY);
                // ..then cloud category destinations..
                ScanDestinationSummary allCloudSummary =
                    PrinterUsageLogUtils.getCategoryScanDestinationSummary(data, ScanActionTypeEnum.CLOUD);
                // ..and then fax category destinations..
                ScanDestinationSummary allFaxSummary =
                    PrinterUsageLogUtils.getCategoryScanDestinationSummary(data, ScanActionTypeEnum.FAX_FIXED);
                // ..and finally all native scanning destinations
                ScanDestinationSummary allNativeSummary =
                    PrinterUsageLogUtils.getCategoryScanDestinationSummary(data, null);

                // Now get all of the scan actions..
                List<ScanAction> allScanActions = getScanActionManager().getAllScanActions();
                // ...and build on those calculated category destinations summary data
                List<ScanDestinationSummary> destinationSummariesForScanActions = new ArrayList<>();
                // getAllScanActions must not return null. With no scan actions, only the five
                // category rows are produced.
                if (!allScanActions.isEmpty()) {
                    // Sorting by id keeps the scan action rows in a stable order, whatever order
                    // the manager returns them in.
                    allScanActions.stream().sorted(Comparator.comparing(ScanAction::getId))
                        .forEach(action -> destinationSummariesForScanActions.add(
                            PrinterUsageLogUtils.getScanActionDestinationSummary(data, action)));
                }

                // Row order is part of the output: email, folder, cloud, fax and native category
                // rows come first, then the scan action rows. Every row uses the eight-slot layout
                // of getArrayRepresentationOfScanDestinationSummary.
                List<Object[]> finalResult = new ArrayList<>();
                // Direct lines for the category destinations
                finalResult.add(allEmailsSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allFolderSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allCloudSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allFaxSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allNativeSummary.getArrayRepresentationOfScanDestinationSummary());
                // Add all of the scan action lines in
                destinationSummariesForScanActions.forEach(scanActionSummary -> finalResult
                    .add(scanActionSummary.getArrayRepresentationOfScanDestinationSummary()));

                logger.debug("Final result for data class generation: {}", finalResult);

                return finalResult;
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Slots read are 0 id, 1 type name, 2 label, 3 jobs, 4 pages, 6 percent jobs and 7
                // percent pages. Slot 5, the category flag, is not written. Changing the array
                // layout or its boxed types (Long, String, Integer, Double) breaks these casts at
                // run time.
                for (Object[] row : ((List<Object[]>) data)) {
                    w.write(helper.getScanActionCategory((String) row[1])); // category
                    // Category rows carry id -1 here.
                    w.write(helper.getScanActionID((Number) row[0])); // ID
                    w.write((String) row[2]); // label for action
                    w.writeInteger((Integer) row[3]); // jobs
                    w.write(helper.formatDouble((Double) row[6], 2)); // % total jobs
                    w.writeInteger((Integer) row[4]); // pages
                    w.write(helper.formatDouble((Double) row[7], 2)); // % total pages

                    w.newRecord();
                }
            }

            @Override
            public String[] getFieldNames() {
                // These seven names follow the order of the writes in convert, so both must change
                // together.
                return new String[] {
                    "scan-action-category",
                    "scan-action-id",
                    "scan-action-label",
                    "total-destination-jobs",
                    "percent-scan-jobs",
                    "total-destination-pages",
                    "percent-scan-pages"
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
        return new ParamDefinition[] {
            new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
            ParamDefinition.newFromDate(),
            ParamDefinition.newToDate()
        };
    }


    /**
     * Object representation of a scan destination summary,
     * providing job count, page count and totals as well as destination details
     */
    public static class ScanDestinationSummary {
        private final boolean isCategory;
        private final long scanActionId;
        private final String scanActionLabel;
        private final String scanActionType;
        private final int numPages;
        private final int numJobs;
        // Percentages of total for job count and page count - initially set to 0, must be set
        // (or updated) by using the setter methods
        private double percentPages;
        private double percentJobs;

        /**
         * Constructor for given scan destination, actions type (can be null for native scanning)
         * and numeric representation of pages and jobs
         * This does not perform any totals - percentage data is set separately using the setters
         * after collecting overall data (all destination and scan actions for given data set)
         *
         * @param scanAction the optional scan action for which the summary is created.
         * @param refScanActionType the scan action type for the given scan action. Can be null.
         * @param numPages numeric value of pages (scanned for given scan action)
         * @param numJobs numeric value of jobs (scanned for given scan action)
         */
        public ScanDestinationSummary(@Nullable ScanAction scanAction,
                                      @Nullable ScanActionTypeEnum refScanActionType,
                                      int numPages, int numJobs) {

            // The two nullable arguments are independent. A null action makes a category row with
            // id -1 and an empty label. A null type makes an empty type string, which marks native
            // scanning.
            boolean isNativeScanning = refScanActionType == null;
            this.isCategory = scanAction == null;
            if (isCategory) {
                this.scanActionId = -1L;
                this.scanActionLabel = "";
            } else {
                this.scanActionId = scanAction.getId();
                this.scanActionLabel = scanAction.getLabel();
            }
            // Empty strings rather than null mean the label and type slots of the row never hold
            // null.
            this.scanActionType = isNativeScanning ? "" : refScanActionType.getName();
            // The constructor takes pages before jobs, while the row lists jobs before pages. Both
            // are int, so swapped arguments compile without error.
            this.numPages = numPages;
            this.numJobs = numJobs;
            this.percentPages = 0.0;
            this.percentJobs = 0.0;
        }

        /**
         * Set the percentages before calling getArrayRepresentationOfScanDestinationSummary. The
         * array holds the values current at that moment, and later setter calls do not change it.
         */
        public void setPercentJobs(double percentJobs) {
            this.percentJobs = percentJobs;
        }

        public void setPercentPages(double percentPages) {
            this.percentPages = percentPages;
        }

        /**
         * Gets object array representation (convenience for e.g. individual CSV row)
         * in the format of:
         * - scanActionId
         * - scanActionType
         * - scanActionLabel
         * - numJobs
         * - numPages
         * - isCategory
         * - percentJobs
         * - percentPages
         *
         * @return object array representation of this summary
         */
        public Object[] getArrayRepresentationOfScanDestinationSummary() {
            // isCategory is exported as int 1 or 0 rather than as a boolean.
            return new Object[] {
                scanActionId,
                scanActionType,
                scanActionLabel,
                numJobs,
                numPages,
                isCategory ? 1 : 0,
                percentJobs,
                percentPages
            };
        }
    }
}
