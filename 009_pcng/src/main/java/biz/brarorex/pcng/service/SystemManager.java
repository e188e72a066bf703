package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.TaskStatus;

import java.util.Locale;

/**
 * The system manager provides access to db initialization logic, housekeeping functions, and other system wide tasks.
 */
public interface SystemManager {
	String SYSTEM_USER_NAME = "[system]";

	void systemInitialization();

	boolean getDebugMode();

	void setDebugMode(boolean debugMode);

	Locale getDefaultLocale();

	void setDefaultLocale(Locale locale);

	void runDailyMaintenanceTasks();

	String backupDatabase(TaskStatus status);

	/**
	 * This may do nothing. backupDatabaseNow takes no TaskStatus and returns nothing, unlike
	 * backupDatabase.
	 */
	void doScheduledDatabaseBackupIfEnabled();

	void backupDatabaseNow();

}
