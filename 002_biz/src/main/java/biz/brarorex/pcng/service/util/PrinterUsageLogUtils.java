/*
 * Totals scan jobs and pages from printer usage logs and builds per-destination summaries for scan
 * reports. A scan log is one whose job type is SCAN; an integrated scan log is a scan log that
 * also carries a scan action, and native figures are the total minus the integrated ones. Job
 * counts collapse logs sharing a job UID into one job and count each log with a blank UID as its
 * own job. Category summaries take percentages against all scan logs, per-action summaries against
 * integrated logs only. getScanReportRowsForUser combines both into one user's report rows: five
 * category rows followed by one row per scan action in ID order.
 */
package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.reports.definitions.ScanningDestinationBreakdown;
import biz.brarorex.pcng.reports.definitions.ScanningDestinationByUser;

import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterUsageLogUtils {

    private static final Logger logger = LoggerFactory.getLogger( PrinterUsageLogUtils.class );

    /**
     * A null list gives a new empty list; otherwise a new list keeps only SCAN logs in their
     * original order.
     */
    public static List<PrinterUsageLog> getScanJobLogs(
            final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null ) {
            return new ArrayList<>();
        }
        return logs.stream().filter( l -> l.getJobType() == PrintJobType.SCAN ).collect( Collectors.toList() );
    }

    /**
     * Returns the subset of scan logs that have a scan action attached.
     */
    public static List<PrinterUsageLog> getIntegratedScanJobLogs(
            final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null ) {
            return new ArrayList<>();
        }
        return logs.stream()
                .filter( l -> l.getJobType() == PrintJobType.SCAN )
                .filter( l -> l.getScanAction() != null )
                .collect( Collectors.toList() );
    }

    /**
     * Sums getTotalPages over scan logs only; logs of other job types add nothing.
     */
    public static int getTotalScanJobPages( final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        final List<PrinterUsageLog> scanLogs = getScanJobLogs( logs );
        if ( scanLogs.isEmpty() ) {
            return 0;
        }

        int page = 0;
        for ( PrinterUsageLog log: scanLogs ) {
            page += log.getTotalPages();
        }
        return page;
    }

    public static int getTotalIntegratedScanJobPages(
            final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        List<PrinterUsageLog> integratedScanLogs = getIntegratedScanJobLogs( logs );
        if ( integratedScanLogs.isEmpty() ) {
            return 0;
        }

        int page = 0;
        for ( PrinterUsageLog log: integratedScanLogs ) {
            page += log.getTotalPages();
        }
        return page;
    }

    /**
     * Counts distinct scan jobs through countJobs, not scan log entries.
     */
    public static int getTotalScanJobCount( final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        final List<PrinterUsageLog> scanLogs = getScanJobLogs( logs );
        if ( scanLogs.isEmpty() ) {
            return 0;
        }

        return countJobs( scanLogs );
    }

    public static int getTotalIntegratedScanJobCount(
            final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        List<PrinterUsageLog> integratedScanLogs = getIntegratedScanJobLogs( logs );
        if ( integratedScanLogs.isEmpty() ) {
            return 0;
        }

        return countJobs( integratedScanLogs );
    }

    /**
     * Native pages are all scan pages minus integrated pages; with 30 scan pages of which 12 are
     * integrated this gives 18, and Math.max keeps the result at zero or above.
     */
    public static int getTotalNativeScanPages(
            final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        int totalPages = getTotalScanJobPages( logs );
        int totalIntegratedPages = getTotalIntegratedScanJobPages( logs );

        return Math.max( totalPages - totalIntegratedPages, 0 );
    }

    /**
     * Because both totals collapse shared UIDs, a native log and an integrated log with the same
     * UID count once in each total: logs {uid u1, no action} and {uid u1, with action} give 1 - 1
     * = 0 native jobs.
     */
    public static int getTotalNativeScanJobCount(
            final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        int totalJobs = getTotalScanJobCount( logs );
        int totalIntegratedJobs = getTotalIntegratedScanJobCount( logs );

        return Math.max( totalJobs - totalIntegratedJobs, 0 );

    }

    /**
     * Counts distinct non-blank job UIDs plus one per blank-UID log; UIDs a, a, b plus two blank
     * UIDs give 2 + 2 = 4 jobs.
     */
    private static int countJobs( final @Nullable List<PrinterUsageLog> logs ) {
        if ( logs == null || logs.isEmpty() ) {
            return 0;
        }

        final List<String> jobUids = new ArrayList<>();
        int jobCount = 0;
        for ( final PrinterUsageLog log: logs ) {
            if ( StringUtils.isNotBlank( log.getJobUid() ) ) {
                if ( !jobUids.contains( log.getJobUid() ) ) {
                    jobUids.add( log.getJobUid() );
                }
            } else {
                jobCount++;
            }
        }
        jobCount += jobUids.size();

        return jobCount;
    }

    /**
     * A non-null refActionType selects integrated logs in the same destination category; null
     * selects scan logs with no scan action, the native category. Percentages use all scan jobs
     * and pages in logs, so 3 matching jobs out of 12 gives 25.0.
     */
    public static ScanningDestinationBreakdown.ScanDestinationSummary getCategoryScanDestinationSummary(
            final @Nullable List<PrinterUsageLog> logs, final @Nullable ScanActionTypeEnum refActionType ) {
        if ( logs == null || logs.isEmpty() ) {
            return new ScanningDestinationBreakdown.ScanDestinationSummary( null, refActionType, 0, 0 );
        }

        final int totalScanJobs = getTotalScanJobCount( logs );
        final int totalScanPages = getTotalScanJobPages( logs );

        final List<PrinterUsageLog> candidateLogs;
        if ( refActionType != null ) {
            //  use integrated scan logs only when category reporting on email, folder, cloud or fax - integrated scan will create scan actions
            candidateLogs = getIntegratedScanJobLogs( logs ).stream()
                    .filter( l -> isScanActionTypesMatching( l, refActionType ) )
                    .collect( Collectors.toList() );
        } else {
            //  use all native scan logs when category reporting on nativescanner - this includes integrated scan without scan actions
            candidateLogs = getScanJobLogs( logs ).stream()
                    .filter( l -> l.getScanAction() == null )
                    .collect( Collectors.toList() );
        }

        // No matching logs returns a zero summary without setting the percentages.
        if ( candidateLogs.isEmpty() ) {
            return new ScanningDestinationBreakdown.ScanDestinationSummary( null, refActionType, 0, 0 );
        }

        final int pages = getTotalScanJobPages( candidateLogs );
        final int jobs = countJobs( candidateLogs );

        final ScanningDestinationBreakdown.ScanDestinationSummary summary =
                new ScanningDestinationBreakdown.ScanDestinationSummary( null, refActionType, pages, jobs );
        summary.setPercentJobs( totalScanJobs == 0 ? 0 : jobs * 100.0 / totalScanJobs );
        summary.setPercentPages( totalScanPages == 0 ? 0 : pages * 100.0 / totalScanPages );

        return summary;
    }

    /**
     * Two action types match when all four category tests give the same answers, so any email type
     * matches an EMAIL_MY reference, and two types outside all four categories also match each
     * other.
     */
    private static boolean isScanActionTypesMatching(
            final PrinterUsageLog usageLog, final ScanActionTypeEnum refScanActionType ) {
        if ( usageLog == null || usageLog.getScanAction() == null ) {
            return false;
        }
        final ScanActionTypeEnum usageLogActionType = usageLog.getScanAction().getType();

        final boolean emailTypeMatched = ScanActionTypeEnum.isEmailAction( usageLogActionType ) ==
                ScanActionTypeEnum.isEmailAction( refScanActionType );
        final boolean folderTypeMatched = ScanActionTypeEnum.isCopyAction( usageLogActionType ) ==
                ScanActionTypeEnum.isCopyAction( refScanActionType );
        final boolean cloudTypeMatched = ScanActionTypeEnum.isCloudAction( usageLogActionType ) ==
                ScanActionTypeEnum.isCloudAction( refScanActionType );
        final boolean faxTypeMatched = ScanActionTypeEnum.isFaxAction( usageLogActionType ) ==
                ScanActionTypeEnum.isFaxAction( refScanActionType );

        return (emailTypeMatched&&folderTypeMatched&&cloudTypeMatched&&faxTypeMatched);
    }

    /**
     * Percentages here are relative to integrated scan logs only, unlike the category summary, and
     * logs are matched with ScanAction.equals. scanAction must be non-null, since its type is read
     * even when logs are empty.
     */
    public static ScanningDestinationBreakdown.ScanDestinationSummary getScanActionDestinationSummary(
            final @Nullable List<PrinterUsageLog> logs, final ScanAction scanAction ) {
        
        if ( logs == null || logs.isEmpty() ) {
            return new ScanningDestinationBreakdown.ScanDestinationSummary( scanAction, scanAction.getType(), 0, 0 );
        }

        final List<PrinterUsageLog> integratedScanJobLogs = getIntegratedScanJobLogs( logs );
        if ( integratedScanJobLogs.isEmpty() ) {
            return new ScanningDestinationBreakdown.ScanDestinationSummary( scanAction, scanAction.getType(), 0, 0 );
        }

        // These totals are the denominators for the percentages set below.
        final int totalPages = getTotalScanJobPages( integratedScanJobLogs );
        final int totalJobs = countJobs( integratedScanJobLogs );

        final List<PrinterUsageLog> candidateLogs = integratedScanJobLogs.stream()
                .filter( l -> l.getScanAction() != null )
                .filter( l -> l.getScanAction().equals( scanAction ) )
                .collect( Collectors.toList() );

        final int pages = getTotalScanJobPages( candidateLogs );
        final int jobs = countJobs( candidateLogs );

        //  page usages done through integrated scan with the specific scan action
        final ScanningDestinationBreakdown.ScanDestinationSummary summary =
                new ScanningDestinationBreakdown.ScanDestinationSummary( scanAction, scanAction.getType(), pages, jobs );
        summary.setPercentJobs( totalJobs == 0 ? 0 : jobs * 100.0 / totalJobs );
        summary.setPercentPages( totalPages == 0 ? 0 : pages * 100.0 / totalPages );

        return summary;
    }

    /**
     * Reads the summary's array form by position: index 1 is the type name, 3 jobs, 4 pages, 6 and
     * 7 the job and page percentages; the casts depend on that layout. The row uses the scanAction
     * argument, not the action stored in the summary.
     */
    public static ScanningDestinationByUser.ScanDestinationByUserData getUserScanDestinationDataFromSummary(
            final ScanningDestinationBreakdown.ScanDestinationSummary summary, final String userName, final @Nullable ScanAction scanAction ) {
        final Object[] summaryData = summary.getArrayRepresentationOfScanDestinationSummary();
        final String scanActionType = (String)summaryData[1];
        final int numJobs = (int)summaryData[3];
        final int numPages = (int)summaryData[4];
        final double percentJobs = (double)summaryData[6];
        final double percentPages = (double)summaryData[7];
        final ScanningDestinationByUser.ScanDestinationByUserData destinationByUserData =
                new ScanningDestinationByUser.ScanDestinationByUserData( userName, scanAction,
                        ScanActionTypeEnum.getEnum( scanActionType ), numJobs, numPages );
        destinationByUserData.setPercentJobs( percentJobs );
        destinationByUserData.setPercentPages( percentPages );
        return destinationByUserData;
    }

    public static Map<String, List<PrinterUsageLog>> groupScanUsageLogByUser(
            final @Nullable List<PrinterUsageLog> logs ) {
        // A HashMap keeps no order between users, but each user's list keeps the input order of
        // the scan logs.
        Map<String, List<PrinterUsageLog>> groupedData = new HashMap<>();
        if ( logs == null ) {
            return groupedData;
        }

        final List<PrinterUsageLog> newLogs = PrinterUsageLogUtils.getScanJobLogs( logs );
        if ( newLogs.isEmpty() ) {
            return groupedData;
        }

        for ( final PrinterUsageLog log:newLogs ) {
            // Scan logs with a blank username are left out of every group; getUsedByUser must not
            // return null.
            if ( StringUtils.isBlank( log.getUsedByUser().getUserName() ) ) {
                continue;
            }
            if ( !groupedData.containsKey( log.getUsedByUser().getUserName() ) ) {
                groupedData.put( log.getUsedByUser().getUserName(), new ArrayList<>() );
            }
            groupedData.get( log.getUsedByUser().getUserName() ).add( log );
        }

        return groupedData;
    }

    public static List<ScanningDestinationByUser.ScanDestinationByUserData> getScanReportRowsForUser( final String username,
                                                                                                      final List<PrinterUsageLog> logsForUser,
                                                                                                      final List<ScanAction> allScanActions ) {
        // Logs without a scan action are sorted after all others by using Long.MAX_VALUE as their
        // key; the totals computed below do not depend on this order.
        final List<PrinterUsageLog> sortedLogsForUser = logsForUser.stream()
                .sorted( Comparator.comparing( log -> ( log.getScanAction() == null ) ? Long.MAX_VALUE : log.getScanAction().getId() ) )
                .collect( Collectors.toList() );

        final List<ScanningDestinationByUser.ScanDestinationByUserData> dataForUser = new ArrayList<>();

        // The category rows always come in the order email, folder, cloud, fax, native, each using
        // one type as the representative of its category and carrying no scan action.
        final ScanningDestinationBreakdown.ScanDestinationSummary userEmailTypeSummary = getCategoryScanDestinationSummary( sortedLogsForUser, ScanActionTypeEnum.EMAIL_MY );
        final ScanningDestinationByUser.ScanDestinationByUserData userEmailTypeDestinationData =
                getUserScanDestinationDataFromSummary( userEmailTypeSummary, username, null );
        final ScanningDestinationBreakdown.ScanDestinationSummary userFolderTypeSummary = getCategoryScanDestinationSummary( sortedLogsForUser, ScanActionTypeEnum.FOLDER_MY );
        final ScanningDestinationByUser.ScanDestinationByUserData userFolderTypeDestinationData =
                getUserScanDestinationDataFromSummary( userFolderTypeSummary, username, null );
        final ScanningDestinationBreakdown.ScanDestinationSummary userCloudTypeSummary = getCategoryScanDestinationSummary( sortedLogsForUser, ScanActionTypeEnum.CLOUD );
        final ScanningDestinationByUser.ScanDestinationByUserData userCloudTypeDestinationData =
                getUserScanDestinationDataFromSummary( userCloudTypeSummary, username, null );
        final ScanningDestinationBreakdown.ScanDestinationSummary userFaxTypeSummary = getCategoryScanDestinationSummary( sortedLogsForUser, ScanActionTypeEnum.FAX_MANUAL );
        final ScanningDestinationByUser.ScanDestinationByUserData userFaxTypeDestinationData =
                getUserScanDestinationDataFromSummary( userFaxTypeSummary, username, null );
        final ScanningDestinationBreakdown.ScanDestinationSummary userNativeTypeSummary = getCategoryScanDestinationSummary( sortedLogsForUser, null );
        final ScanningDestinationByUser.ScanDestinationByUserData userNativeTypeDestinationData =
                getUserScanDestinationDataFromSummary( userNativeTypeSummary, username, null );

        dataForUser.add( userEmailTypeDestinationData );
        dataForUser.add( userFolderTypeDestinationData );
        dataForUser.add( userCloudTypeDestinationData );
        dataForUser.add( userFaxTypeDestinationData );
        dataForUser.add( userNativeTypeDestinationData );

        final List<ScanningDestinationBreakdown.ScanDestinationSummary> scanActionSummaries = new ArrayList<>();
        // With no scan actions, only the five category rows are returned.
        if ( allScanActions.isEmpty() ) {
            return dataForUser;
        }
        // Actions are processed in ascending ID order, so the per-action rows appear in that order
        // after the category rows.
        allScanActions.stream()
                .sorted( Comparator.comparing( ScanAction::getId ) )
                .forEach( action -> scanActionSummaries.add( getScanActionDestinationSummary( sortedLogsForUser, action ) ) );

        scanActionSummaries.forEach( s -> {
            // Index 0 of the array form holds the summary's scan action ID; the matching action is
            // found again to attach to the row, or null when none matches.
            final Long scanActionID = (Long)s.getArrayRepresentationOfScanDestinationSummary()[0];
            final ScanAction action = allScanActions.stream().filter( scanAction -> scanAction.getId() == scanActionID )
                    .findFirst().orElse( null );
            dataForUser.add( getUserScanDestinationDataFromSummary( s, username, action ) );
        } );

        return dataForUser;
    }

}
