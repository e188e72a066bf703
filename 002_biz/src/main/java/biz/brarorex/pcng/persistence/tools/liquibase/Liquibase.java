/*
 * Subclass of Liquibase that logs the SQL of each executed change set through the listener from
 * LiquibaseSchema, and lets the meta-data table check be run once and then skipped. The
 * no-argument checkLiquibaseTables() runs the check with empty contexts and labels and then
 * disables it, so later calls to the override do nothing. A DatabaseException during that check is
 * logged at debug level and still disables it. Any other LiquibaseException is wrapped in an
 * ApplicationException.
 */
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

public class Liquibase extends liquibase.Liquibase {
    private static final Logger logger = LoggerFactory.getLogger(Liquibase.class);

    /** Flag cleared by {@link #disableCheckLiquibaseTables()} to skip the test for Liquibase
     * meta-data tables in application DB. */
    private boolean checkLiquibaseTables = true;

    public Liquibase(String changeLogFile, ResourceAccessor resourceAccessor, Database database) throws LiquibaseException {
        super(changeLogFile, resourceAccessor, database);
        // The listener only logs the generated SQL and a summary after a change set has run.
        setChangeExecListener(LiquibaseSchema.sqlLoggingChangeExecListener());
    }

    public Liquibase(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Database database) {
        super(changeLog, resourceAccessor, database);
        setChangeExecListener(LiquibaseSchema.sqlLoggingChangeExecListener());
    }

    public void disableCheckLiquibaseTables() {
        this.checkLiquibaseTables = false;
    }

    /**
     * Overridden to optionally disable the Liquibase meta-data tables check on DB.
     */
    @Override
    public void checkLiquibaseTables(boolean updateExistingNullChecksums, DatabaseChangeLog databaseChangeLog, Contexts contexts, LabelExpression labelExpression) throws LiquibaseException {
        if (checkLiquibaseTables) {
            super.checkLiquibaseTables(updateExistingNullChecksums, databaseChangeLog, contexts, labelExpression);
        }
    }

    void checkLiquibaseTables() {
        logger.info("Checking Liquibase tables");
        try {
            // Passing false means existing null checksums are left as they are.
            checkLiquibaseTables(false, getDatabaseChangeLog(), new Contexts(), new LabelExpression());
            disableCheckLiquibaseTables();
        } catch (LiquibaseException e) {
            // Only database errors are tolerated here; any other Liquibase failure stops the
            // operation.
            if (!(e instanceof DatabaseException)) {
                throw new ApplicationException("Liquibase operation failed", e);
            }
            logger.debug("Check Liquibase tables failed as {}", String.valueOf(e));
            // The check is disabled after a failure as well, so later operations do not retry it.
            disableCheckLiquibaseTables();
        }
    }
}
