/*
 * Builds the scan destination breakdown. getData loads scan usage logs for the filter and turns
 * them into summary rows. Five category rows come first: email, folder, cloud, fax, and native
 * scanning, which uses a null action type. One row per configured scan action follows, ordered by
 * id. Each row is the eight-element Object[] from ScanDestinationSummary, and the CSV converter
 * reads those arrays by index. Any change to the array layout must also be made in convert.
 */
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
                PrinterUsageLogFilter filter = getPrintLogFilter(params);
                // The max date is adjusted before the query, so the logged range and the loaded
                // data use the same bounds.
                setMaxDateAsNowIfRequired(filter);
                List<PrinterUsageLog> data = getUsageLogManager().getScanUsageLogsByFilter(filter, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
                // A null result is logged as "NULL" rather than a size. The summary utilities then
                // receive that null as it is.
                logger.debug("Loaded data from {} to {}, found {} entries", filter.getMinDate(), filter.getMaxDate(),
                        data == null ? "NULL" : data.size());

                final ScanDestinationSummary allEmailsSummary = PrinterUsageLogUtils.getCategoryScanDestinationSummary(data,
                        ScanActionTypeEnum.EMAIL_MY);
                final ScanDestinationSummary allFolderSummary = PrinterUsageLogUtils.getCategoryScanDestinationSummary(data,
                        ScanActionTypeEnum.FOLDER_MY);
                final ScanDestinationSummary allCloudSummary = PrinterUsageLogUtils.getCategoryScanDestinationSummary(data,
                        ScanActionTypeEnum.CLOUD);
                final ScanDestinationSummary allFaxSummary = PrinterUsageLogUtils.getCategoryScanDestinationSummary(data,
                        ScanActionTypeEnum.FAX_FIXED);
                // A null action type selects the native scanning category. It also gives the empty
                // type string in ScanDestinationSummary.
                final ScanDestinationSummary allNativeSummary = PrinterUsageLogUtils.getCategoryScanDestinationSummary(data, null);

                final List<ScanAction> allScanActions = getScanActionManager().getAllScanActions();
                final List<ScanDestinationSummary> destinationSummariesForScanActions = new ArrayList<>();
                // Actions are sorted by id so the per-action rows keep a stable order between
                // runs, whatever order the manager returns them in.
                if (!allScanActions.isEmpty()) {
                    allScanActions.stream().sorted(Comparator.comparing(ScanAction::getId))
                            .forEach(action -> destinationSummariesForScanActions.add(
                                    PrinterUsageLogUtils.getScanActionDestinationSummary(data, action)));
                }

                // Row order is fixed: email, folder, cloud, fax, native, then scan actions by id.
                // The template and CSV output show rows in this order.
                final List<Object[]> finalResult = new ArrayList<>();
                finalResult.add(allEmailsSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allFolderSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allCloudSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allFaxSummary.getArrayRepresentationOfScanDestinationSummary());
                finalResult.add(allNativeSummary.getArrayRepresentationOfScanDestinationSummary());
                destinationSummariesForScanActions
                        .forEach(scanActionSummary -> finalResult.add(scanActionSummary.getArrayRepresentationOfScanDestinationSummary()));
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
                @SuppressWarnings("unchecked")
                List<Object[]> rows = (List<Object[]>) data;
                for (Object[] row : rows) {
                    // Columns are reordered from the array layout. Category comes from index 1 and
                    // id from index 0, then label, jobs (3), percent jobs (6), pages (4) and
                    // percent pages (7). The category flag at index 5 is not written. The casts
                    // rely on the boxed types from the array: int becomes Integer, double becomes
                    // Double, and long becomes Long, read here as Number.
                    w.write(helper.getScanActionCategory((String) row[1]));
                    w.write(helper.getScanActionID((Number) row[0]));
                    w.write((String) row[2]);
                    w.writeInteger((Integer) row[3]);
                    w.write(helper.formatDouble((Double) row[6], 2));
                    w.writeInteger((Integer) row[4]);
                    w.write(helper.formatDouble((Double) row[7], 2));
                    w.newRecord();
                }
            }

            @Override
            public String[] getFieldNames() {
                return new String[] {
                        "scan-action-category", "scan-action-id", "scan-action-label",
                        "total-destination-jobs", "percent-scan-jobs",
                        "total-destination-pages", "percent-scan-pages"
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
     * Holds one summary row, either for a whole category or for a single scan action. Counts and
     * identity are final, while the two percentages can be set after construction.
     */
    public static class ScanDestinationSummary {
        private final boolean isCategory;
        private final long scanActionId;
        private final String scanActionLabel;
        private final String scanActionType;
        private final int numPages;
        private final int numJobs;
        private double percentPages;
        private double percentJobs;

        /**
         * The argument order is pages then jobs, which is the reverse of
         * ScanDestinationByUserData.
         */
        public ScanDestinationSummary(@Nullable final ScanAction scanAction,
                @Nullable final ScanActionTypeEnum refScanActionType,
                final int numPages,
                final int numJobs) {
            // A null scanAction makes this a category row, with id -1 and an empty label.
            isCategory = scanAction == null;

            // Native scanning depends only on refScanActionType being null, whether or not a
            // scanAction is given.
            final boolean isNativeScanning = (refScanActionType == null);
            if (isCategory) {
                scanActionId = -1L;
                scanActionLabel = "";
            } else {
                scanActionId = scanAction.getId();
                scanActionLabel = scanAction.getLabel();
            }

            scanActionType = isNativeScanning ? "" : refScanActionType.getName();
            this.numPages = numPages;
            this.numJobs = numJobs;
            // Percentages stay 0 until the setters are called; this class never computes them
            // itself.
            this.percentPages = 0;
            this.percentJobs = 0;
        }

        public void setPercentJobs(final double percentJobs) {
            this.percentJobs = percentJobs;
        }

        public void setPercentPages(final double percentPages) {
            this.percentPages = percentPages;
        }

        /**
         * Array layout: id, type name, label, jobs, pages, category flag (1 or 0), percent jobs,
         * percent pages. For example, an email category row with 10 jobs and 25 pages and no
         * percentages set gives {-1L, EMAIL_MY's name, "", 10, 25, 1, 0.0, 0.0}.
         */
        public Object[] getArrayRepresentationOfScanDestinationSummary() {
            return new Object[] { scanActionId, scanActionType, scanActionLabel, numJobs, numPages,
                    isCategory ? 1 : 0, percentJobs, percentPages };
        }
    }
}
