package biz.brarorex.pcng.persistence.tools.liquibase;

import biz.brarorex.pcng.util.ApplicationException;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liquibase subclass that allows us to (optionally) disable the automated creation of the Liquibase system tables, provides a nice checkLiquibaseTables convenience method and defaults the change listener to record executed DB statements in the pcng application log.
 */
public class Liquibase extends liquibase.Liquibase {
	
	/**
	 * Every instance logs the SQL of executed change sets through the shared listener, set in both
	 * constructors.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Liquibase.class);
	
	private boolean checkLiquibaseTables = true;
	
	public Liquibase(String changeLogFile, ResourceAccessor resourceAccessor, Database database) {
		super(changeLogFile, resourceAccessor, database);
		this.setChangeExecListener(LiquibaseSchema.sqlLoggingChangeExecListener());
	}
	
	public Liquibase(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Database database) {
		super(changeLog, resourceAccessor, database);
		this.setChangeExecListener(LiquibaseSchema.sqlLoggingChangeExecListener());
	}
	
	public void disableCheckLiquibaseTables() {
		this.checkLiquibaseTables = false;
	}
	
	@Override
	public void checkLiquibaseTables(boolean updateExistingNullChecksums, DatabaseChangeLog databaseChangeLog,
			Contexts contexts, LabelExpression labelExpression) throws LiquibaseException {
		// Once disabled, every later call is a no-op for this instance, including the calls
		// Liquibase makes internally during update or rollback.
		if (this.checkLiquibaseTables) {
			super.checkLiquibaseTables(updateExistingNullChecksums, databaseChangeLog, contexts, labelExpression);
		}
	}
	
	/**
	 * Runs the system-table check at most once per instance. Success and DatabaseException both
	 * disable later checks. Any other LiquibaseException is wrapped and the check stays enabled.
	 */
	void checkLiquibaseTables() {
		logger.info("Checking Liquibase tables");
		try {
			this.checkLiquibaseTables(false, this.getDatabaseChangeLog(), new Contexts(), new LabelExpression());
			// Disabled after success so the following update or rollback does not repeat the
			// check.
			this.disableCheckLiquibaseTables();
		} catch (LiquibaseException e) {
			// Database errors are tolerated here: they are logged and the check is disabled; any other failure is rethrown
			if (!(e instanceof DatabaseException)) {
				throw new ApplicationException("Liquibase operation failed", e);
			}
			logger.debug("Check Liquibase tables failed as {}", String.valueOf(e));
			this.disableCheckLiquibaseTables();
		}
	}
}
