/*
 * Backs the backup and data-retention options page: it shows where backups go and when one last
 * ran, starts a backup on request, and saves backup and log-deletion settings to ConfigManager.
 * pageBeginRender prepares a background task id and, on first render, an options map read from
 * config. The form binds to that map, and applySettings writes it back. backupNow hands the work
 * to BackgroundTaskManager under the same task id that getBackupTaskOnClickJS gives the status
 * popup, then clears the id so the next render makes a new one.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.util.TaskStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class OptionsBackup extends OptionsPage implements PageRenderListener {

    /**
     * Day count shown in a retention field whose deletion is off, so the field holds a value once
     * its checkbox is ticked.
     */
    private static final int DEFAULT_DELETE_DAYS = 365;

    public abstract String getBackupTaskId();

    public abstract void setBackupTaskId(String backupTaskId);

    public abstract SystemManager getSystemManager();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(Map<String, Object> options);

    /**
     * Builds the options map only when none is held yet, so values typed into the form survive
     * later renders.
     */
    public void pageBeginRender(final PageEvent event) {
        if (getBackupTaskId() == null) {
            setBackupTaskId(TaskStatus.getUniqueTaskID());
        }
        if (getOptions() == null) {
            Map<String, Object> options = new HashMap<>();
            ConfigManager cm = getConfigManager();
            options.put("backupDaysToKeep", cm.getInteger("backup.days-to-keep"));
            options.put("enableWeeklyBackups", cm.getBoolean("backup.enable-automatic-backups"));
            options.put("enableDeleteAssociated",
                    cm.getBoolean("delete.print-log.delete-associated-data"));
            // Zero or less, including the -1 default for an unset key, means deletion is off. For
            // example, delete.print-log.days of 90 shows the box ticked with 90, while an unset
            // key shows it unticked with 365.
            int days = cm.getInteger("delete.print-log.days", -1);
            options.put("deletePrintLogData", (days > 0));
            options.put("deletePrintLogDays", (days > 0 ? days : DEFAULT_DELETE_DAYS));

            days = cm.getInteger("delete.acct-txn-log.days", -1);
            options.put("deleteAcctTxnLogData", (days > 0));
            options.put("deleteAcctTxnLogDays", (days > 0 ? days : DEFAULT_DELETE_DAYS));

            days = cm.getInteger("delete.app-log.days", -1);
            options.put("deleteAppLogData", (days > 0));
            options.put("deleteAppLogDays", (days > 0 ? days : DEFAULT_DELETE_DAYS));

            setOptions(options);
        }
    }

    public void backupNow(final IRequestCycle cycle) {
        // The status uses the id the popup script was rendered with, so the popup tracks this run.
        final TaskStatus taskStatus = new TaskStatus(getMessage("exporting-database"), getBackupTaskId());
        // In demo mode no backup runs; a completed status with an explanation is registered
        // directly, so the popup still has something to show.
        if (getConfigManager().getBoolean("demo.enabled")) {
            taskStatus.appendStatusMessage("Running backups is not supported in demo mode.");
            taskStatus.setComplete(true);
            getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
        } else {

            getBackgroundTaskManager().addSingleRunTask(taskStatus,
                    () -> getSystemManager().backupDatabase(taskStatus));
        }

        // A null id makes pageBeginRender create a fresh one, so the next backup gets its own
        // status.
        setBackupTaskId(null);
        addStatusMessage(getMessage("export-started"));
    }

    public void applySettings(final IRequestCycle cycle) {

        // A validation error stops the save before any config key is written.
        ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        final Map<String, Object> options = getOptions();
        final int daysToKeep = (Integer)options.get("backupDaysToKeep");
        final boolean enableDeleteAssociated = (Boolean)options.get("enableDeleteAssociated");
        final boolean enabledWeeklyBackups = (Boolean)options.get("enableWeeklyBackups");
        final ConfigManager cm = getConfigManager();
        cm.setInteger("backup.days-to-keep", daysToKeep);
        cm.setBoolean("delete.print-log.delete-associated-data", enableDeleteAssociated);
        cm.setBoolean("backup.enable-automatic-backups", enabledWeeklyBackups);

        Integer days = (Integer)options.get("deletePrintLogDays");
        // Print-log deletion is kept only with the print module present, the box ticked and a day
        // count given. Otherwise -1 is stored and the form is reset to unticked with 365 days,
        // matching what pageBeginRender shows for -1.
        if (getPaperCutGlobal().hasPrintModule() && (Boolean)options.get("deletePrintLogData")
                && (days != null)) {
            cm.setInteger("delete.print-log.days", days);
        } else {
            cm.setInteger("delete.print-log.days", -1);
            options.put("deletePrintLogDays", DEFAULT_DELETE_DAYS); //Default before checkbox is checked
            options.put("deletePrintLogData", false);
        }

        // App-log and account-transaction-log deletion follow the same rule, without the
        // print-module check.
        days = (Integer)options.get("deleteAppLogDays");
        if ((Boolean)options.get("deleteAppLogData") && (days != null)) {
            cm.setInteger("delete.app-log.days", days);
        } else {
            cm.setInteger("delete.app-log.days", -1);
            options.put("deleteAppLogDays", DEFAULT_DELETE_DAYS); //Default before checkbox is checked
            options.put("deleteAppLogData", false);
        }

        days = (Integer)options.get("deleteAcctTxnLogDays");
        if ((Boolean)options.get("deleteAcctTxnLogData") && (days != null)) {
            cm.setInteger("delete.acct-txn-log.days", days);
        } else {
            cm.setInteger("delete.acct-txn-log.days", -1);
            options.put("deleteAcctTxnLogDays", DEFAULT_DELETE_DAYS); //Default before checkbox is checked
            options.put("deleteAcctTxnLogData", false);
        }

        addStatusMessage(getMessages().getMessage("save-success"));
    }

    /**
     * Script for the backup button that opens the LongRunningTaskStatus popup for the current task
     * id.
     */
    public String getBackupTaskOnClickJS() {
        final IRequestCycle cycle = getPage().getRequestCycle();
        final LongRunningTaskStatus page =
                (LongRunningTaskStatus)cycle.getPage("LongRunningTaskStatus");
        return page.getPopupJavaScriptForPage(getBackupTaskId());

    }

    public String getBackupLocation() {
        return ServerConfig.getInstance().getBackupDir();
    }

    public Boolean isArchivingEnabled() {
        return getConfigManager().getBoolean("archiving.enabled");
    }

    public String getLastRunTime() {
        long lastRunMillis = getConfigManager().getLong("system.backup.last-run-time");
        // A stored time of zero or less, as when no backup has run, shows the never-run message
        // instead of a date.
        if (lastRunMillis <= 0) {
            return getMessages().getMessage("never-run1"); //$NON-NLS-1$
        }
        return formatDateTime(new Date(lastRunMillis));
    }
}
