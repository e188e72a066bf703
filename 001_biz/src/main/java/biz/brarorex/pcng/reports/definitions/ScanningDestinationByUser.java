/*
 * Builds the per-user scan destination report. getData loads scan usage logs sorted by user and
 * groups them by user name. For each user in sorted name order, it asks PrinterUsageLogUtils for
 * that user's rows against the full list of scan actions. The rows are flattened into nine-element
 * Object[] arrays from ScanDestinationByUserData. The CSV converter reads these by index, so the
 * array layout and the column mapping in convert must change together.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanningDestinationByUser extends BaseReportDefinition {
    private static final Logger logger = LoggerFactory.getLogger(ScanningDestinationByUser.class);

    @Override
    public ReportID getReportID() {
        return ReportID.SCANNING_DESTINATION_BY_USER;
    }

    @Override
    public String getJasperTemplateName() {
        return "scanning_destination_by_user";
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            protected Object getData(DataParams params) {
                PrinterUsageLogFilter filter = getPrintLogFilter(params);
                setMaxDateAsNowIfRequired(filter);
                // This overrides any sort column chosen by the caller and writes it back into
                // params. The query then always sorts by the using user.
                params.setSortCol("usedByUser");
                List<PrinterUsageLog> data = getUsageLogManager().getScanUsageLogsByFilter(filter, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
                // A null result is logged as 0 entries.
                logger.debug("Loaded {} printer usage logs with filter: {}", data != null ? data.size() : 0, filter);

                final Map<String, List<PrinterUsageLog>> dataGroupedByUser = PrinterUsageLogUtils.groupScanUsageLogByUser(data);

                final List<String> userNames;
                if (!dataGroupedByUser.isEmpty()) {
                    // Names use natural String ordering, so "Bob" sorts before "alice". The output
                    // is ordered by user whatever order the map iterates in.
                    userNames = dataGroupedByUser.keySet().stream().sorted().toList();
                } else {
                    // With no logs, the user list is empty and getData returns an empty list.
                    userNames = new ArrayList<>();
                }

                final List<ScanDestinationByUserData> allUsersDataEntries = new ArrayList<>();
                // Scan actions are fetched once and shared by every user's row building, instead
                // of being queried inside the loop.
                final List<ScanAction> allScanActions = getScanActionManager().getAllScanActions();
                for (final String username : userNames) {
                    final List<ScanDestinationByUserData> userData =
                            PrinterUsageLogUtils.getScanReportRowsForUser(
                                    username, dataGroupedByUser.get(username), allScanActions);
                    allUsersDataEntries.addAll(userData);

                }

                // Rows keep user order, and within each user the order returned by
                // getScanReportRowsForUser.
                return allUsersDataEntries.stream().map(ScanDestinationByUserData::getArrayRepresentation).collect(Collectors.toList());
            }
        };



    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                final List<Object[]> rows =  (List<Object[]>) data;
                for (Object[] row : rows) {
                    // Columns are reordered from the array layout: username (0), category from
                    // type (3), id (1), label (2), jobs (5), percent jobs (7), pages (6), percent
                    // pages (8). The category flag at index 4 is not written to the CSV.
                    w.write((String) row[0]);
                    w.write(helper.getScanActionCategory((String) row[3]));
                    w.write(helper.getScanActionID((Number) row[1]));
                    w.write((String) row[2]);
                    w.writeInteger((Integer) row[5]);
                    w.write(helper.formatDouble((Double) row[7], 2));
                    w.writeInteger((Integer) row[6]);
                    w.write(helper.formatDouble((Double) row[8], 2));
                    w.newRecord();
                }
            }

            @Override
            public String[] getFieldNames() {
                return new String[] {
                        "username", "scan-action-category", "scan-action-id", "scan-action-label",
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
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true)
        };
    }


    /**
     * Holds one report row for a user, either for a category or for a specific scan action. Only
     * the percentages can change after construction.
     */
    public static class ScanDestinationByUserData {
        private final String userName;
        /**
         * Boxed Long is unboxed by the scanActionId < 0 comparison in getArrayRepresentation. It
         * is never null, because the constructor always assigns it.
         */
        private final Long scanActionId;
        private final String scanActionLabel;
        private final String scanActionRefType;
        private final int numJobs;
        private final int numPages;
        private double percentJobs;
        private double percentPages;

        /**
         * The argument order is jobs then pages, the reverse of ScanDestinationSummary in the
         * breakdown report.
         */
        public ScanDestinationByUserData(final String userName,
                @Nullable ScanAction scanAction,
                @Nullable ScanActionTypeEnum referenceScanActionTypeEnum,
                final int numJobs,
                final int numPages
                ) {
            this.userName = userName;
            // Without a scan action, the row gets id -1 and an empty label. That negative id later
            // marks it as a category row.
            if (scanAction == null) {
                scanActionId = -1L;
                scanActionLabel = "";
            } else {
                scanActionId = scanAction.getId();
                scanActionLabel = scanAction.getLabel();
            }
            scanActionRefType = referenceScanActionTypeEnum == null ? "" : referenceScanActionTypeEnum.getName();

            this.numJobs = numJobs;
            this.numPages = numPages;
            // Percentages start at 0 and only change through the setters.
            percentJobs = 0;
            percentPages = 0;
        }

        public void setPercentJobs(final double percentJobs) {
            this.percentJobs = percentJobs;
        }

        public void setPercentPages(final double percentPages) {
            this.percentPages = percentPages;
        }

        public Object[] getArrayRepresentation() {
            // Array layout: user, id, label, type name, category flag, jobs, pages, percent jobs,
            // percent pages. The flag comes from the id: -1 gives 1, and an action's id gives 0
            // unless that id is negative.
            return new Object[] { userName, scanActionId, scanActionLabel, scanActionRefType,
                    scanActionId < 0 ? 1 : 0,
                    numJobs, numPages, percentJobs, percentPages };
        }
    }
}
