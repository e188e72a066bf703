/*
 * Backs a page for database backups and for the scheduled deletion of old log data.
 * pageBeginRender assigns a task ID and loads config into a session options map, showing an unset
 * or non-positive day count as an unticked box with a 365-day default. backupNow registers the
 * backup under that ID, the same ID that getBackupTaskOnClickJS uses to open the status popup, and
 * then clears it so the next render creates a new one. applySettings writes the map back, storing
 * -1 for each disabled deletion.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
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

/**
 * Options page for the backup and data deletion settings.
 */
public abstract class OptionsBackup extends OptionsPage implements PageRenderListener {

    /**
     * Day count shown, and restored into the form, whenever a deletion is disabled; it is never
     * written to config itself.
     */
    private static final int DEFAULT_DELETE_DAYS = 365;

    /**
     * Declares CanAccessOptionsSection as the single access right for this page.
     */
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessOptionsSection);
    }

    public abstract String getBackupTaskId();

    public abstract void setBackupTaskId( String id );

    public abstract SystemManager getSystemManager();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(Map<String, Object> options);

    public void pageBeginRender(PageEvent event) {
        // The task ID is created lazily so the popup script and the task started by backupNow
        // share it.
        if (getBackupTaskId() == null) {
            setBackupTaskId(TaskStatus.getUniqueTaskID());
        }
        if (getOptions() == null) {
            Map<String, Object> options = new HashMap<String, Object>();
            ConfigManager cm = getConfigManager();

            // Backup settings
            options.put("backupDaysToKeep", cm.getInteger("backup.days-to-keep"));
            options.put("enableWeeklyBackups", cm.getBoolean("backup.enable-automatic-backups"));

            // -1 is the default when unset, and any value of 0 or less counts as disabled: 0 shows
            // unticked with 365 days, while 90 shows ticked with 90.
            int days = cm.getInteger("delete.print-log.days", -1);
            options.put("deletePrintLogData", days > 0);
            options.put("deletePrintLogDays", days > 0 ? days : DEFAULT_DELETE_DAYS);

            days = cm.getInteger("delete.net-log.days", -1);
            options.put("deleteNetLogData", days > 0);
            options.put("deleteNetLogDays", days > 0 ? days : DEFAULT_DELETE_DAYS);

            days = cm.getInteger("delete.acct-txn-log.days", -1);
            options.put("deleteAcctTxnLogData", days > 0);
            options.put("deleteAcctTxnLogDays", days > 0 ? days : DEFAULT_DELETE_DAYS);

            days = cm.getInteger("delete.app-log.days", -1);
            options.put("deleteAppLogData", days > 0);
            options.put("deleteAppLogDays", days > 0 ? days : DEFAULT_DELETE_DAYS);

            setOptions(options);
        }
    }

    public void backupNow(IRequestCycle cycle) {
        // The status object carries the current task ID, so the popup opened through
        // getBackupTaskOnClickJS can follow this run.
        final TaskStatus taskStatus = new TaskStatus(getMessage("backing-up-database"), getBackupTaskId());

        // In demo mode a status that is already complete, holding the explanation, is registered
        // instead, so the popup still finds a task for the ID.
        if( getConfigManager().getBoolean("demo.enabled")) {
            taskStatus.appendStatusMessage( "Running backups is not supported in demo mode." );
            taskStatus.setComplete(true);
            getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
        } else {
            getBackgroundTaskManager().addSingleRunTask( taskStatus, new Runnable() {
                public void run() {
                    // do this in the background
                    getSystemManager().backupDatabase(taskStatus);
                }
            });
        }

        // A new ID is needed for the next task
        setBackupTaskId(null);

        addStatusMessage(getMessage("backup-started"));
    }

    public void applySettings(IRequestCycle cycle) {

        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        if (delegate.getHasErrors()) {
            addErrorMessage( delegate.getFirstError().toString() );
            return;
        }

        Map<String, Object> options = getOptions();
        int daysToKeep = (Integer) options.get("backupDaysToKeep");
        boolean enabledWeeklyBackups = (Boolean) options.get("enableWeeklyBackups");

        ConfigManager cm = getConfigManager();
        // The backup settings are written whatever the deletion choices below turn out to be.
        cm.setInteger("backup.days-to-keep", daysToKeep);
        cm.setBoolean("backup.enable-automatic-backups", enabledWeeklyBackups);

        // Data deletion settings
        Integer days = (Integer) options.get("deletePrintLogDays");
        // A deletion is stored only when it is ticked and has a day count, and for print and
        // network logs only when that module is present. Otherwise -1 is stored and the form is
        // reset, so an unticked print deletion with 30 days saves -1 and redisplays 365.
        if( getPaperCutGlobal().hasPrintModule() && (Boolean) options.get("deletePrintLogData") && days != null) {
            cm.setInteger("delete.print-log.days", days);
        } else {
            cm.setInteger("delete.print-log.days", -1); // disable
            options.put("deletePrintLogDays", DEFAULT_DELETE_DAYS);
            options.put("deletePrintLogData", false);
        }

        days = (Integer) options.get("deleteNetLogDays");
        if( getPaperCutGlobal().hasNetModule() && (Boolean) options.get("deleteNetLogData") && days != null) {
            cm.setInteger("delete.net-log.days", days);
        } else {
            cm.setInteger("delete.net-log.days", -1); // disable
            options.put("deleteNetLogDays", DEFAULT_DELETE_DAYS);
            options.put("deleteNetLogData", false);
        }

        days = (Integer) options.get("deleteAppLogDays");
        // Application and account transaction log deletion have no module check.
        if( (Boolean) options.get("deleteAppLogData") && days != null) {
            cm.setInteger("delete.app-log.days", days);
        } else {
            cm.setInteger("delete.app-log.days", -1); // disable
            options.put("deleteAppLogDays", DEFAULT_DELETE_DAYS);
            options.put("deleteAppLogData", false);
        }

        days = (Integer) options.get("deleteAcctTxnLogDays");
        if( (Boolean) options.get("deleteAcctTxnLogData") && days != null) {
            cm.setInteger("delete.acct-txn-log.days", days);
        } else {
            cm.setInteger("delete.acct-txn-log.days", -1);  // disable
            options.put("deleteAcctTxnLogDays", DEFAULT_DELETE_DAYS);
            options.put("deleteAcctTxnLogData", false);
        }

        addStatusMessage(getMessages().getMessage("save-success"));
    }

    /**
     * Builds the popup script from the LongRunningTaskStatus page for the current task ID, which
     * pageBeginRender sets before rendering.
     */
    public String getBackupTaskOnClickJS() {
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        return page.getPopupJavaScriptForPage(getBackupTaskId());
    }

    public String getBackupLocation() {
        return ServerConfig.getInstance().getBackupDir();
    }

    public Boolean isArchivingEnabled() {
        return getConfigManager().getBoolean("archiving.enabled");
    }

    /**
     * A stored time of 0 or less shows the never-run message; a positive value is read as epoch
     * milliseconds and formatted as a date and time.
     */
    public String getLastRunTime() {
        long lastRunMillis = getConfigManager().getLong( "system.backup.last-run-time" );
        if( lastRunMillis <= 0L ) {
            return getMessages().getMessage("never-run");
        } else {
            return formatDateTime( new Date( lastRunMillis ));
        }
    }
}
