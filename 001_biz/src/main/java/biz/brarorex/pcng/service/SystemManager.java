/*
 * Declares system-wide operations: startup initialisation, logging setup, scheduled maintenance,
 * report and subscription runs, and database backups.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.TaskStatus;

public interface SystemManager {
    /**
     * A shared constant user name for callers and implementers.
     */
    public static final String SYSTEM_USER_NAME = "[system]";

    public void systemInitialization();

    public void configureServerLogging(boolean fileLogging, int fileLogLevel);

    public void runGrowsTasks();

    public void runDailyMaintenanceTasksIncludingReports();

    public void runDailyMaintenanceTasksExcludingReports();

    public void runScheduledReportTasks();

    public void runSubscriptionsTasks();

    /**
     * Unlike the other two backup methods, this one takes a TaskStatus and returns a String.
     */
    public String backupDatabase(final TaskStatus taskStatus);

    public void doScheduledDatabaseBackupIfEnabled();

    public void backupDatabaseNow();

}
