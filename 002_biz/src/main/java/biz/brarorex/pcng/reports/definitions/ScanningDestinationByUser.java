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

/**
 * Scanning destination breakdown by user report
 */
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
                // This overwrites the caller's sort column on params itself, so logs come back
                // ordered by user, and later readers of params see the change. The descending flag
                // is still taken from params.
                params.setSortCol("usedByUser");

                final List<PrinterUsageLog> data =
                    getUsageLogManager().getScanUsageLogsByFilter(filter, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());

                // data may be null, and in that case the count logs as 0.
                logger.debug("Loaded {} printer usage logs with filter: {}", data != null ? data.size() : 0, filter.toString());

                // Group all of the scanned data by user, and get the unique user names in the set
                Map<String, List<PrinterUsageLog>> dataGroupedByUser =
                    PrinterUsageLogUtils.groupScanUsageLogByUser(data);
                List<String> userNames;

                // Names sort in natural String order, which is case-sensitive, so uppercase comes
                // before lowercase. This order, not the query order, decides the row order of the
                // report. An empty map gives an empty list, so the result is an empty list rather
                // than null.
                if (!dataGroupedByUser.isEmpty()) {
                    userNames = dataGroupedByUser.keySet().stream()
                        .sorted()
                        .collect(Collectors.toList());

                } else {
                    userNames = new ArrayList<>();
                }

                // Loop all of the users, and for each generate a list of destination data entries
                List<ScanDestinationByUserData> allUsersDataEntries = new ArrayList<>();
                // ..get all of the scan actions that we will reference for generating data
                List<ScanAction> allScanActions = getScanActionManager().getAllScanActions();
                for (String username: userNames) {
                    List<ScanDestinationByUserData> userData =
                        PrinterUsageLogUtils.getScanReportRowsForUser(username,
                            dataGroupedByUser.get(username), allScanActions);

                    // Rows stay grouped by user, in the sorted name order.
                    allUsersDataEntries.addAll(userData);
                }

                // Each element is an Object[] in the layout of getArrayRepresentation, which is
                // the shape convert casts to.
                return allUsersDataEntries.stream()
                    .map(ScanDestinationByUserData::getArrayRepresentation)
                    .collect(Collectors.toList());
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Slots read are 0 username, 1 id, 2 label, 3 type, 5 jobs, 6 pages, and 7 and 8
                // the percentages. Slot 4, the no-action flag, is skipped. Label and type sit in
                // the opposite slots from the breakdown report's rows, so the two converters are
                // not interchangeable.
                for (Object[] row : ((List<Object[]>) data)) {
                    w.write((String) row[0]); // username
                    w.write(helper.getScanActionCategory((String) row[3])); // category
                    w.write(helper.getScanActionID((Number) row[1])); // ID
                    w.write((String) row[2]); // label for action
                    w.writeInteger((Integer) row[5]); // jobs
                    w.write(helper.formatDouble((Double) row[7], 2)); // % total jobs
                    w.writeInteger((Integer) row[6]); // pages
                    w.write(helper.formatDouble((Double) row[8], 2)); // % total pages

                    w.newRecord();
                }
            }

            @Override
            public String[] getFieldNames() {
                // These eight names follow the write order of convert, so both must change
                // together.
                return new String[] {
                    "username",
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

    /*
     * Types
     */

    /**
     * The smallest common unit of data pertaining to this scan report - data generated per
     * user, per scan action.
     * This flat object can be configured and created at the user level, and then aggregated for
     * a full data set
     */
    public static class ScanDestinationByUserData {
        private final String userName;
        private final Long scanActionId;
        private final String scanActionLabel;
        private final String scanActionRefType;
        private final int numJobs;
        private final int numPages;
        // Percentages of total for job count and page count - initially set to 0, must be set
        // (or updated) by using the setter methods
        private double percentJobs;
        private double percentPages;

        /**
         * Constructor for populated data object for given user
         *
         * @param userName name of the user
         * @param scanAction the scan action for which the data should be created
         * @param referenceScanActionTypeEnum the type for the scan action
         * @param numJobs numeric value of scan jobs
         * @param numPages numeric value of scan pages
         */
        public ScanDestinationByUserData(String userName, @Nullable ScanAction scanAction,
                                         @Nullable ScanActionTypeEnum referenceScanActionTypeEnum,
                                         int numJobs, int numPages) {
            // Unlike ScanDestinationSummary, jobs come before pages here. Both are int, so swapped
            // arguments compile without error and mislabel the figures.
            this.userName = userName;

            if (scanAction == null) {
               this.scanActionId = -1L;
               this.scanActionLabel = "";
            } else {
                this.scanActionId = scanAction.getId();
                this.scanActionLabel = scanAction.getLabel();
            }

            this.scanActionRefType = referenceScanActionTypeEnum == null
                ? "" : referenceScanActionTypeEnum.getName();
            this.numJobs = numJobs;
            this.numPages = numPages;

            this.percentJobs = 0.0;
            this.percentPages = 0.0;
        }

        /**
         * As with the summary type, set the percentages before taking the array, because it copies
         * the current values.
         */
        public void setPercentJobs(double percentJobs) {
            this.percentJobs = percentJobs;
        }

        public void setPercentPages(double percentPages) {
            this.percentPages = percentPages;
        }

        /**
         * Gets an object array representation of this specific data object instance<br>
         * The fields are as follows:
         * - username (String)<br>
         * - action id (Long) - could be of value '-1' if no action associated<br>
         * - action label (String) - could be empty if no action associated<br>
         * - name of the action's reference type (String) - could be empty if no type given<br>
         * - 1 if no action is associated, otherwise 0<br>
         * - num jobs (int)<br>
         * - num pages (int)<br>
         * - percent jobs (double)<br>
         * - percent pages (double)<br>
         *
         * @return object array representation of data references (for e.g. CSV row)
         */
        public Object[] getArrayRepresentation() {
            // The no-action flag is derived from the id, not stored. It is 1 for the -1 given to a
            // null action, and for any other negative id.
            return new Object[] {
                userName,
                scanActionId,
                scanActionLabel,
                scanActionRefType,
                scanActionId < 0L ? 1 : 0,
                numJobs,
                numPages,
                percentJobs,
                percentPages
            };
        }
    }
}
